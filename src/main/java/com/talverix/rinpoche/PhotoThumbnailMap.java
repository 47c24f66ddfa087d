/*
 * Maps image ids to thumbnail strings, with both methods synchronized on the instance.
 * setThumbnail ignores null or empty ids, and a query for an unknown id returns null.
 */
package com.talverix.rinpoche;

import java.util.HashMap;
import java.util.Map;

class PhotoThumbnailMap {

    synchronized String queryThumbnail(String image_id)
    {
        return m_map.get(image_id);
    }

    synchronized void setThumbnail(String image_id, String thumbnail)
    {
        if (image_id != null && !image_id.isEmpty())
            m_map.put(image_id, thumbnail);
    }

    private Map<String, String> m_map = new HashMap<String, String>();
}
