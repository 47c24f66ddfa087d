/*
 * Hands out album ids for bucket id strings, starting at 100 and adding one for each new bucket,
 * so a repeated bucket gets its first id back. Reverse lookup scans every entry and returns null
 * for an unknown album id.
 */
package com.talverix.rinpoche;

import java.util.HashMap;
import java.util.Map;

class BucketIdMap
{
	private Map<String, Integer> m_map;
	private int m_album_id_index;

	public BucketIdMap()
	{
		m_map = new HashMap<String, Integer>();
		m_album_id_index = 100;
	}

	public synchronized int getAlbumId(String a_bucket_id)
	{
		int _ret;
		if (m_map.containsKey(a_bucket_id))
		{
			_ret = m_map.get(a_bucket_id);
		}
		else
		{
			_ret = m_album_id_index;
			m_map.put(a_bucket_id, m_album_id_index);
			++m_album_id_index;
		}
		return _ret;
	}

	public synchronized String getBucketId(int a_album_id)
	{
		String _ret = null;
		for (String _bucket_id : m_map.keySet())
		{
			if (a_album_id == m_map.get(_bucket_id))
			{
				_ret = _bucket_id;
				break;
			}
		}
		return _ret;
	}
}
