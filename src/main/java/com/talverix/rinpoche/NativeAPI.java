/*
 * Bridges the native library and the Java side through integer message ids. Event ids in the OS_*
 * range reach onNativeMessage, which does one of three things with most of them. It turns them
 * into CMD_* messages for the registered handler, hands album and photo requests straight to
 * AndroidGallery, or answers the sharing-app query itself by posting OS_SHARING_APP_RESPONSE back
 * through postMessage. The single instance comes from getNativeAPI, and the static block loads the
 * native libraries before any native method can run. The handler and the sharing-apps map must be
 * set before the events that use them arrive.
 */
package com.talverix.rinpoche;

import android.os.Handler;
import android.os.Message;

import java.util.Iterator;
import java.util.Map;

//JNI API
public class NativeAPI {

	/**
	 * Message ids are offsets from a base, so each group stays in its own numeric range;
	 * MSG_CAMERA_INFO_RESPONSE, for example, is 21005.
	 */
	public final static int RINPOCHE_MSG_BASE = 21000;

	public final static int MSG_TAKING_PHOTO_DONE = RINPOCHE_MSG_BASE+1;
	public final static int MSG_TAKING_PHOTO_CANCELLED = RINPOCHE_MSG_BASE+2;
	public final static int MSG_PHOTO_CANDIDATE_READY = RINPOCHE_MSG_BASE+3;
    public final static int MSG_CAMERA_OPENED = RINPOCHE_MSG_BASE+4;
    public final static int MSG_CAMERA_INFO_RESPONSE = RINPOCHE_MSG_BASE+5;

	/**
	 * Command codes placed in the what field of messages sent to the handler set by
	 * setUIThreadMessageHandler. They must stay distinct from each other; CMD_PROCESS_BACK_PRESSED
	 * takes 110, the value between 109 and 111.
	 */
	public final static int CMD_LOAD_PICTURE = 100;
	public final static int CMD_TAKE_PHOTO = 101;
	public final static int CMD_SHOW_MSG_BOX = 102;
    public final static int CMD_SAVE_IMAGE = 103;
    public final static int CMD_SEND_TO_WECHAT = 104;
    public final static int CMD_SEND_TO_TIMELINE = 105;
    public final static int CMD_SEND_TO_WEIBO = 106;
    public final static int CMD_SEND_TO_QQ = 107;
    public final static int CMD_SEND_TO_QQZONE = 108;
    public final static int CMD_SEND_TO_FACEBOOK = 109;

    public final static int CMD_OPEN_CAMERA = 111;
    public final static int CMD_CLOSE_CAMERA = 112;

    public final static int CMD_TAKE_PHOTO2 = 113;

    public final static int CMD_TURN_OFF_FLASH = 114;

    public final static int CMD_TURN_ON_AUTO_FLASH = 115;

    public final static int CMD_TURN_ON_TORCH_FLASH = 116;

    public final static int CMD_QUERY_CAMERA_INFO = 117;

    public final static int CMD_RESUME_CAMERA = 118;

    public final static int CMD_SHOW_NOTIFICATION = 119;

    public final static int CMD_PROCESS_BACK_PRESSED = 110;

	//msgs from OS

	public final static int RINPOCHE_OS_MSG_BASE = 31000;

	/**
	 * Event ids that onNativeMessage switches on, counting up from 31001; OS_SHOW_NOTIFICATION,
	 * the last, is 31038.
	 */
	public final static int OS_TAKE_PHOTO = RINPOCHE_OS_MSG_BASE+1;
	public final static int OS_LOAD_PICTURE = RINPOCHE_OS_MSG_BASE+2;
	public final static int OS_SYSTEM_INITIALIZED = RINPOCHE_OS_MSG_BASE+3;
	public final static int OS_SHARING_APP_QUERY = RINPOCHE_OS_MSG_BASE+4;
	public final static int OS_SHARING_APP_RESPONSE = RINPOCHE_OS_MSG_BASE+5;
    public final static int OS_SAVE_TO_LOCAL = RINPOCHE_OS_MSG_BASE+6;
    public final static int OS_SHARE_TO_WECHAT = RINPOCHE_OS_MSG_BASE+7;
    public final static int OS_SHARE_TO_TIMELINE = RINPOCHE_OS_MSG_BASE+8;
    public final static int OS_SHARE_TO_WEIBO = RINPOCHE_OS_MSG_BASE+9;
    public final static int OS_SHARE_TO_QQ = RINPOCHE_OS_MSG_BASE+10;
    public final static int OS_SHARE_TO_QQZONE = RINPOCHE_OS_MSG_BASE+11;
    public final static int OS_SHARE_TO_FACEBOOK = RINPOCHE_OS_MSG_BASE+12;
    public final static int OS_SHARE_TO_TWITTER = RINPOCHE_OS_MSG_BASE+13;
    public final static int OS_SHARE_TO_INSTAGRAM = RINPOCHE_OS_MSG_BASE+14;
    public final static int OS_BACK_BUTTON_TAPPED = RINPOCHE_OS_MSG_BASE+15;
    public final static int OS_BACK_BUTTON_HANDLED = RINPOCHE_OS_MSG_BASE+16;
    public final static int OS_PICTURE_LOADED = RINPOCHE_OS_MSG_BASE+17;
    public final static int OS_MESSAGE_BOX_YES = RINPOCHE_OS_MSG_BASE+18;
    public final static int OS_MESSAGE_BOX_NO = RINPOCHE_OS_MSG_BASE+19;
    public final static int OS_SHOW_MESSAGE_BOX = RINPOCHE_OS_MSG_BASE+20;
    public final static int OS_ENUM_ALBUMS = RINPOCHE_OS_MSG_BASE+21;
    public final static int OS_ALBUMS_RECYCLE_MEMORY = RINPOCHE_OS_MSG_BASE+22;
    public final static int OS_ALBUM_UPDATED = RINPOCHE_OS_MSG_BASE+23;
    public final static int OS_ALBUM_THUMBNAIL_UPDATED = RINPOCHE_OS_MSG_BASE+24;
    public final static int OS_FETCH_PHOTO_THUMBNAILS = RINPOCHE_OS_MSG_BASE+25;
    public final static int OS_PHOTO_THUMBNAILS_FETCHED = RINPOCHE_OS_MSG_BASE+26;
    public final static int OS_FETCH_PHOTO = RINPOCHE_OS_MSG_BASE+27;
    public final static int OS_CANCEL_FETCHING = RINPOCHE_OS_MSG_BASE+28;
    public final static int OS_ALBUM_DELETED = RINPOCHE_OS_MSG_BASE+29;
    public final static int OS_FETCH_ALBUM_THUMBNAIL = RINPOCHE_OS_MSG_BASE+30;
    public final static int OS_CAMERA_OPEN = RINPOCHE_OS_MSG_BASE+31;
    public final static int OS_CAMERA_CLOSE = RINPOCHE_OS_MSG_BASE+32;
    public final static int OS_CAMERA_RESUME = RINPOCHE_OS_MSG_BASE+33;
    public final static int OS_CAMERA_TORCH = RINPOCHE_OS_MSG_BASE+34;
    public final static int OS_QUERY_CAMERA_INFO = RINPOCHE_OS_MSG_BASE+35;
    public final static int OS_CAMERA_TAKE_PHOTO = RINPOCHE_OS_MSG_BASE+36;
    public final static int OS_CAMERA_SET_FLASH = RINPOCHE_OS_MSG_BASE+37;
    public final static int OS_SHOW_NOTIFICATION = RINPOCHE_OS_MSG_BASE+38;

	//DJ3D msgs
	public final static int DJ3D_GESTURE = 103;
	public final static int DJ3D_RELAYOUT = 105;

	public final static int DJ3D_GESTURE_CTRLID_TOUCH_BEGAN = 35423;
	public final static int DJ3D_GESTURE_CTRLID_TOUCH_ENDED = 35424;

	//sharing app ids
	public final static String APP_LOCAL = "share-album";
	public final static String APP_WEIBO = "share-weibo";
	public final static String APP_QQ = "share-qq";
    public final static String APP_QQZONE = "share-qq-zone";
    public final static String APP_WECHAT = "share-wechat";
    public final static String APP_TIMELINE = "share-timeline";
    public final static String APP_FACEBOOK = "share-facebook";
    public final static String APP_TWITTER = "share-twitter";
    public final static String APP_INSTAGRAM = "share-instagram";

	/**
	 * Must be set through setUIThreadMessageHandler before any event that onNativeMessage forwards
	 * arrives.
	 */
	private Handler m_uiThread_handler = null;

	/**
	 * Maps sharing app names to flags. Each OS_SHARING_APP_QUERY reads the whole map, so it must
	 * be set before the first query.
	 */
	private Map<String, Boolean> m_apps_map = null;

	private native int appIO(int cmd, int intParam1, int intParam2);

    /**
     * Synchronized on this instance, so calls from different threads enter appIO one at a time.
     */
    public synchronized int AppIO(int cmd, int intParam1, int intParam2)
    {
        return appIO(cmd, intParam1, intParam2);
    }


    private static native void nativeInit();
	public native void initApplication(String apkPath, String dataPath, String cachePath, String libPath, String extraPath,
			String devId, float width, float height, int screenDpi,int screenScale, boolean debugApp);

    public native String getTempJpgFileName();
    public native String getTempPngFileName();
    public native String createUUIDString();

	public native void setLocalString(String localId);
	public native void postMessage(int msgid, int param1, Object objParam2);

	public native void onResume(String resList);
	public native String onPause(boolean saveAppdata);

	/**
	 * Stores the caller's map reference itself, so later changes to that map show up in the next
	 * query answer.
	 */
	public void setSharingAppsMap(Map<String, Boolean> appsMap)
	{
		m_apps_map = appsMap;
	}

	/**
	 * Private, so the only instance comes from getNativeAPI.
	 */
	private NativeAPI()
	{
	}

	/**
	 * Runs once when the class is initialized, before any instance exists. Both libraries are
	 * loaded before nativeInit, so the native method can be bound.
	 */
	static 
	{
		System.loadLibrary("rinpoche");
		System.loadLibrary("weibosdkcore");
		NativeAPI.nativeInit();
	}

	/**
	 * Forwarded messages are delivered on this handler's looper thread.
	 */
	public void setUIThreadMessageHandler(Handler _handler)
	{
		m_uiThread_handler = _handler;
	}

	/**
	 * Translates one event id. Where a case uses them, control_id and objParam2 are passed on
	 * unchanged as the message's arg1 and obj.
	 */
	public void onNativeMessage(int event_id, int control_id, Object objParam2)
	{
		switch(event_id)
		{
		case OS_TAKE_PHOTO:
            // The payload reaches the handler as msg.obj.
            Message.obtain(m_uiThread_handler, CMD_TAKE_PHOTO, 0, 0, objParam2).sendToTarget();
		break;

		case OS_LOAD_PICTURE:
            // Carries only the command code, with no arguments or payload.
            Message.obtain(m_uiThread_handler, CMD_LOAD_PICTURE).sendToTarget();
        break;

		// Recognized, but does nothing.
		case OS_SYSTEM_INITIALIZED:
			break;

		case OS_SHARING_APP_QUERY:
        {
            // Answered synchronously on the calling thread rather than through the handler. Each
            // map entry is copied into the pack, which is then posted back as
            // OS_SHARING_APP_RESPONSE; an empty map yields an empty pack.
            SharingAppInfoPack _pack = new SharingAppInfoPack();

            Iterator<Map.Entry<String, Boolean>>  _it = m_apps_map.entrySet().iterator();
            while (_it.hasNext())
            {
                Map.Entry<String, Boolean>  _item = _it.next();
                _pack.addAppStatus(_item.getKey(), _item.getValue());
            }

            postMessage(NativeAPI.OS_SHARING_APP_RESPONSE, 0, _pack);
        }
        break;

        // The save event and each share event forward objParam2 unchanged as msg.obj under the
        // matching CMD_* code.
        case OS_SAVE_TO_LOCAL:
            Message.obtain(m_uiThread_handler, CMD_SAVE_IMAGE, 0, 0, objParam2).sendToTarget();
        break;

        case OS_SHARE_TO_WECHAT:
            Message.obtain(m_uiThread_handler, CMD_SEND_TO_WECHAT, 0, 0, objParam2).sendToTarget();
        break;

        case OS_SHARE_TO_TIMELINE:
            Message.obtain(m_uiThread_handler, CMD_SEND_TO_TIMELINE, 0, 0, objParam2).sendToTarget();
        break;

        case OS_SHARE_TO_WEIBO:
            Message.obtain(m_uiThread_handler, CMD_SEND_TO_WEIBO, 0, 0, objParam2).sendToTarget();
        break;

        case OS_SHARE_TO_QQ:
            Message.obtain(m_uiThread_handler, CMD_SEND_TO_QQ, 0, 0, objParam2).sendToTarget();
        break;

        case OS_SHARE_TO_QQZONE:
            Message.obtain(m_uiThread_handler, CMD_SEND_TO_QQZONE, 0, 0, objParam2).sendToTarget();
        break;

        case OS_SHARE_TO_FACEBOOK:
            Message.obtain(m_uiThread_handler, CMD_SEND_TO_FACEBOOK, 0, 0, objParam2).sendToTarget();
        break;

        case OS_BACK_BUTTON_HANDLED:
            // Only a control id of 0 forwards CMD_PROCESS_BACK_PRESSED; any other value is
            // dropped.
            if (0 == control_id)
                Message.obtain(m_uiThread_handler, CMD_PROCESS_BACK_PRESSED).sendToTarget();
        break;

        case OS_ENUM_ALBUMS:
            // Gallery work runs directly on the calling thread, and this instance is passed along
            // to the gallery call.
            AndroidGallery.getGallery().enumAlbums(this);
            break;

        case OS_FETCH_PHOTO_THUMBNAILS:
            {
                // A non-null payload of any other type throws ClassCastException here.
                AlbumPhotoThumbnailRequest _request = (AlbumPhotoThumbnailRequest)objParam2;
                AndroidGallery.getGallery().fetchPhotoThumbnails(_request, this);
            }
            break;

        case OS_FETCH_PHOTO:
            {
                PhotoFetchingRequest _request = (PhotoFetchingRequest)objParam2;
                // A null request is skipped, and nothing is fetched.
                if (_request != null)
                    AndroidGallery.getGallery().fetchPhoto(_request, this);
            }
            break;

        case OS_FETCH_ALBUM_THUMBNAIL:
            {
                // The album is picked by control_id; no payload is used.
                AndroidGallery.getGallery().fetchAlbumThumbnail(control_id, this);
            }
            break;

        case OS_SHOW_MESSAGE_BOX:
            // control_id rides along as arg1 and objParam2 as obj.
            Message.obtain(m_uiThread_handler, CMD_SHOW_MSG_BOX, control_id, 0, objParam2).sendToTarget();
            break;

        case OS_CAMERA_OPEN:
            // Camera open and close pass control_id as arg1 and carry no payload.
            Message.obtain(m_uiThread_handler, CMD_OPEN_CAMERA, control_id, 0, null).sendToTarget();
        break;

        case OS_CAMERA_CLOSE:
            Message.obtain(m_uiThread_handler, CMD_CLOSE_CAMERA, control_id, 0, null).sendToTarget();
        break;

        case OS_CAMERA_RESUME:
            Message.obtain(m_uiThread_handler, CMD_RESUME_CAMERA, 0, 0, null).sendToTarget();
        break;

        case OS_QUERY_CAMERA_INFO:
            Message.obtain(m_uiThread_handler, CMD_QUERY_CAMERA_INFO, 0, 0, null).sendToTarget();
            break;

        case OS_CAMERA_TAKE_PHOTO:
            // control_id goes to the handler as arg1.
            Message.obtain(m_uiThread_handler, CMD_TAKE_PHOTO2, control_id, 0, null).sendToTarget();
            break;

        case OS_CAMERA_SET_FLASH:
            // control_id selects the flash mode: 0 off, 1 auto, 2 torch. Any other value sends
            // nothing.
            switch (control_id)
            {
                case 0:
                    Message.obtain(m_uiThread_handler, CMD_TURN_OFF_FLASH, 0, 0, null).sendToTarget();
                break;

                case 1:
                    Message.obtain(m_uiThread_handler, CMD_TURN_ON_AUTO_FLASH, 0, 0, null).sendToTarget();
                break;

                case 2:
                    Message.obtain(m_uiThread_handler, CMD_TURN_ON_TORCH_FLASH, 0, 0, null).sendToTarget();
                break;
            }
            break;

        case OS_SHOW_NOTIFICATION:
            Message.obtain(m_uiThread_handler, CMD_SHOW_NOTIFICATION, 0, 0, objParam2).sendToTarget();
            break;

		// Event ids without a case, including several of the declared OS_* values, are ignored.
		default:
			break;
		}
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards; the null check
	 * runs without a lock.
	 */
	public static NativeAPI getNativeAPI()
	{
		if(s_native_api == null)
			s_native_api = new NativeAPI();
		return s_native_api;
	}

	private static NativeAPI s_native_api = null;
}
