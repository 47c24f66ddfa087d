package com.talverix.rinpoche;

/**
 * Called with the index of the photo and whether syncing it succeeded.
 */
interface ISyncResult
{
	void onSyncDone(int a_photo_index, boolean a_success);
}
