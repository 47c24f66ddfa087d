package com.talverix.rinpoche;

/**
 * Called with the id of the album and whether syncing it changed its photos.
 */
interface ISyncResult
{
	void onSyncDone(int a_album_id, boolean a_modified);
}
