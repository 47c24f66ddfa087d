/*
 * Sends images to WeChat chats and timeline, Weibo, QQ, QZone and Facebook through their SDKs, and
 * reports which of those apps are installed. The constructor creates and registers each SDK client
 * against the activity, and the check and share methods depend on it having run. Bitmap shares to
 * WeChat and Weibo first shrink the image with scaleBitmap so its longest edge fits a limit, then
 * build a thumbnail the same way. QQ shares take a file path instead. Share methods are
 * synchronized on the instance, and a true result means the request was sent or handed off, not
 * that the user finished sharing.
 */
package com.talverix.rinpoche;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class RinpocheShare
{
	// TODO: replace it with your own
	// WeChat
	private static final String APP_ID_WECHAT = "YOUR_WECHAT_APP_ID";
    // Weibo
    private static final String APP_ID_WEIBO = "YOUR_WEIBO_APP_ID";
	// QQ, QZone
	private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
	
	private static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
	
    // Facebook
    private static final String[] FB_PACKAGE_NAMES = { "com.facebook.android", "com.facebook.katana" };

	/**
	 * Longest-edge limits in pixels passed to scaleBitmap: the full image is reduced to 1024 and
	 * its thumbnail to 120.
	 */
	private static final int WX_IMAGE_MAX_SIZE = 1024;
    private static final int WX_IMAGE_THUMB_SIZE = 120;

    private static final int WEIBO_IMAGE_MAX_SIZE = 1024;
    private static final int WEIBO_IMAGE_THUMB_SIZE = 120;

	private RinpocheActivity m_base_activity = null;
	private IWXAPI m_wechat_api = null;
    private IWeiboShareAPI m_weibo_api = null;

	private Tencent m_tencent_api = null;
	
	/**
	 * PNG is lossless, so the quality argument 100 has no effect. The result holds the whole
	 * encoded image.
	 */
	private byte[] _bmpToByteArray( Bitmap bmp) 
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);

        byte[] result = output.toByteArray();
        try 
        {
            output.close();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }

        return result;
    }
    
    /**
     * Returns src itself when it is null or both edges fit. Otherwise it returns a new filtered
     * bitmap whose longer edge equals maxEdgeLength and whose shorter edge keeps the aspect ratio,
     * truncated to an int.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxEdgeLength)
    {
    	if(src != null && (src.getWidth() > maxEdgeLength || src.getHeight() > maxEdgeLength))
		{
			float _ratio = ((float)src.getWidth())/((float)src.getHeight());
			int _scaledWidth;
			int _scaledHeight;
			if(_ratio > 1.0f)
			{
				_scaledWidth = maxEdgeLength;
				// E.g. 2048x1024 with limit 1024: the ratio 2.0 gives 1024x512, and a thumbnail of
				// that at 120 gives 120x60.
				_scaledHeight = (int) (maxEdgeLength/_ratio);
			}
			else
			{
				// Square and portrait images land here, e.g. 1000x2000 at 1024: the ratio 0.5
				// gives 512x1024.
				_scaledWidth = (int) (_ratio*maxEdgeLength);
				_scaledHeight = maxEdgeLength;
			}
			src = Bitmap.createScaledBitmap(src, _scaledWidth, _scaledHeight, true);
		}
    	return src;
    }

	public RinpocheShare(RinpocheActivity baseActivity)
	{
		m_base_activity = baseActivity;

		// Each SDK client is created and registered here with the activity, and the check and
		// share methods read these fields.
		m_wechat_api = WXAPIFactory.createWXAPI(m_base_activity, APP_ID_WECHAT);
		m_wechat_api.registerApp(APP_ID_WECHAT);

        m_weibo_api = WeiboShareSDK.createWeiboAPI(m_base_activity, APP_ID_WEIBO);
        m_weibo_api.registerApp();

		m_tencent_api = Tencent.createInstance(APP_ID_QQ, m_base_activity);

		initFacebook(m_base_activity);
    }
	
	/**
	 * Static, so it can run without a RinpocheShare instance. It initializes the SDK with the
	 * application context and activates app event logging.
	 */
	public static void initFacebook(Activity _activity)
	{
		FacebookSdk.sdkInitialize( _activity.getApplicationContext() );
		AppEventsLogger.activateApp(_activity.getApplication() );
	}

	public boolean isQQInstalled() 
    {
        boolean _is_installed = false;
		ApplicationInfo _info;
		try 
		{
			// GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept. A
			// missing package throws and leaves the result false.
			_info = m_base_activity.getPackageManager().getApplicationInfo(QQ_PACKAGE_NAME, PackageManager.GET_UNINSTALLED_PACKAGES);
			if( _info != null )
			{
				_is_installed = true;
			}
		} 
		catch (PackageManager.NameNotFoundException e) {}
		return _is_installed;
	}

    public boolean isFacebookInstalled()
    {
        boolean _is_installed = false;
        // True as soon as any listed package is found. Each missing one throws, and the loop moves
        // on to the next name.
        for( String name : FB_PACKAGE_NAMES )
        {
            try
            {
                ApplicationInfo _info = m_base_activity.getPackageManager().getApplicationInfo(name, PackageManager.GET_UNINSTALLED_PACKAGES);
                if( _info != null )
                {
                    _is_installed = true;
                    break;
                }
            }
            catch ( PackageManager.NameNotFoundException e )
            {
                continue;
            }
        }
        return _is_installed;
    }
	
	public boolean isWeChatInstalled() 
    {
        boolean _is_installed = false;
		if( m_wechat_api != null )
		{
			if( m_wechat_api.isWXAppInstalled() )
			{
				_is_installed = true;
			}			
		}		
		return _is_installed;
	}

    public boolean isWeiboAppInstalled()
    {
        boolean _is_installed = false;
        if( m_weibo_api != null )
        {
            if( m_weibo_api.isWeiboAppInstalled() )
            {
                _is_installed = true;
            }
        }
        return _is_installed;
    }
	
	public synchronized boolean shareToWeChat(Bitmap bmp) 
    {
        boolean _done = false;
		if( bmp != null )
		{
            // The image is scaled once to 1024, and the thumbnail is scaled from that already
            // scaled bitmap and sent as PNG bytes.
            bmp = scaleBitmap(bmp, WX_IMAGE_MAX_SIZE);
			WXImageObject _img = new WXImageObject(bmp);
			WXMediaMessage _message = new WXMediaMessage();
			_message.mediaObject = _img;			
			Bitmap _thumbnail = scaleBitmap(bmp, WX_IMAGE_THUMB_SIZE);
			_message.thumbData = _bmpToByteArray(_thumbnail);

			SendMessageToWX.Req _req = new SendMessageToWX.Req();
			// The transaction is a per-request label built from the current time in milliseconds.
			_req.transaction = "img" + String.valueOf(System.currentTimeMillis());
			// Chat session scene. shareToTimeline differs only in using WXSceneTimeline.
			_req.scene = SendMessageToWX.Req.WXSceneSession;
			_req.message = _message;
			// The result is the SDK's own send result.
			_done = m_wechat_api.sendReq(_req);
		}
        return _done;
	}
	
	public synchronized boolean shareToTimeline(Bitmap bmp) 
	{
		boolean _done = false;
		if( bmp != null )
		{
            bmp = scaleBitmap(bmp, WX_IMAGE_MAX_SIZE);
            WXImageObject _img = new WXImageObject(bmp);
			WXMediaMessage _message = new WXMediaMessage();
			_message.mediaObject = _img;			
			Bitmap _thumbnail = scaleBitmap(bmp, WX_IMAGE_THUMB_SIZE);
			_message.thumbData = _bmpToByteArray(_thumbnail);

			SendMessageToWX.Req _req = new SendMessageToWX.Req();
			_req.transaction = "img" + String.valueOf(System.currentTimeMillis());
			_req.scene = SendMessageToWX.Req.WXSceneTimeline;
			_req.message = _message;

			_done = m_wechat_api.sendReq(_req);
		}
		
		return _done;
	}
	
	public synchronized boolean shareToWeibo(Bitmap bmp)
	{
        boolean _done = false;
        if( bmp != null )
        {
            bmp = scaleBitmap(bmp, WEIBO_IMAGE_MAX_SIZE);
            WeiboMultiMessage _message = new WeiboMultiMessage();

            ImageObject _img = new ImageObject();
            _img.setImageObject(bmp);
            // Here the thumbnail is set as a Bitmap, not as encoded bytes as in the WeChat path.
            _img.setThumbImage( scaleBitmap(bmp, WEIBO_IMAGE_THUMB_SIZE) );
            _message.mediaObject = _img;

            SendMultiMessageToWeiboRequest _request = new SendMultiMessageToWeiboRequest();
            _request.transaction = String.valueOf( System.currentTimeMillis() );
            _request.multiMessage = _message;

            // Unlike the WeChat send, this request needs the activity.
            _done = m_weibo_api.sendRequest(m_base_activity, _request);
        }
        return _done;
	}
	
	/**
	 * Takes a local image file path instead of a bitmap. It returns true when the SDK call returns
	 * without an exception, and false when the client is missing or the call throws.
	 */
	public synchronized boolean shareToQQ(String fileName)
	{
        boolean _done = false;
        try
        {
            if( m_tencent_api != null )
            {
                Bundle _params = new Bundle();
                _params.putString( "imageLocalUrl", fileName );
                _params.putString( "appName", m_base_activity.getString(R.string.app_name) );
                _params.putInt( "req_type", 5 );
                _params.putInt( "cflag", 2 );

                m_tencent_api.shareToQQ(m_base_activity, _params, null);
                _done = true;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return _done;
	}

    public synchronized boolean shareToQQZone( String fileName )
    {
        boolean _done = false;
        try
        {
            if( m_tencent_api != null )
            {
                Bundle _params = new Bundle();
                _params.putInt( "req_type", 3 );
                _params.putString( "summary", m_base_activity.getString(R.string.app_name) );
                _params.putString( "appName", m_base_activity.getString(R.string.app_name) );
                ArrayList<String> imageUrls = new ArrayList<String>();
                // The single file path is sent as a one-element image list.
                imageUrls.add(fileName);
                _params.putStringArrayList( "imageUrl", imageUrls );

                m_tencent_api.publishToQzone( m_base_activity, _params, null );
                _done = true;
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return _done;
    }

    /**
     * The bitmap is passed unscaled and shown in native dialog mode. Any exception from building
     * or showing the dialog yields false with nothing logged.
     */
    public synchronized boolean shareToFacebook( Bitmap bmp )
    {
        boolean _done = false;
        try
        {
            SharePhoto _photo = new SharePhoto.Builder().setBitmap( bmp ).build();
            SharePhotoContent _content = new SharePhotoContent.Builder().addPhoto( _photo ).build();
            ShareDialog _shareDialog = new ShareDialog( m_base_activity );
            _shareDialog.show( _content, ShareDialog.Mode.NATIVE );

            _done = true;
        }
        catch( Exception e ) {}

        return _done;
    }
}
