/*
 * Hosts a single GL view and ties it to a native engine reached through NativeAPI. Lifecycle
 * events go to the native side as AppIO codes and as onResume and onPause calls. On pause the
 * native side hands back a project string, which is kept across resume and saved instance state; a
 * null string means a fresh start, and the working folders are cleared. Native commands arrive as
 * messages on a main-looper handler, which shows dialogs, starts the gallery or camera app, saves
 * or shares bitmaps, and drives the in-view camera. Results go back through postMessage, while a
 * timer polls the engine and asks the view to render when a frame is due.
 */
package com.talverix.rinpoche;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Also receives WeChat and Weibo share callbacks through the two SDK handler interfaces it
 * implements.
 */
public class RinpocheActivity extends Activity implements IWXAPIEventHandler, IWeiboHandler.Response
{
    /**
     * Longest edge, in pixels, of any picked or captured picture handed to the native side; larger
     * images are scaled down to fit, keeping their aspect ratio.
     */
    private final int MAX_IMAGE_EDGE = 1536;

    /**
     * Shared native bridge: the same object gets lifecycle calls here, is given the UI handler in
     * onCreate, and receives every result through postMessage.
     */
    private NativeAPI m_nativeAPI = NativeAPI.getNativeAPI();

    private RinpocheGLView m_glView;
    /**
     * Makes the size report in the global layout listener happen once, after the view first has a
     * nonzero width and height; onDestroy clears it again.
     */
    private boolean m_initialized = false;

    /**
     * Bundle keys. The first holds the native project string and the second holds the file path of
     * the pending camera capture.
     */
    private final String DATA_KEY_RINPOCHE = "DATA_KEY_RINPOCHE";
    private final String URI_KEY_RINPOCHE = "URI_KEY_RINPOCHE";
    /**
     * Returned by the native onPause and passed back to the native onResume. It is also saved in
     * the instance state when non-empty. A null value in onCreate counts as a fresh start and
     * clears the working directories.
     */
    private String m_project_string;

    /**
     * Passed to the native onPause. It becomes true only when the user confirms the exit dialog or
     * dismisses the permission-exit dialog, just before finish().
     */
    private boolean m_exit_flag = false;

    private String m_app_dir;
    /**
     * Render-poll timer. It is non-null only between an onResume that passed the permission checks
     * and the next onPause, which cancels and drops it.
     */
    private Timer m_gl_timer;

    private RinpocheShare m_share_holder;

    private CameraDevice m_camera = null;

    /**
     * Private message codes sent to m_message_handler alongside the NativeAPI commands. Because
     * all of them are case labels in one switch, a value equal to any NativeAPI command constant
     * would not compile as a duplicate label.
     */
    private final int READ_PERMISSION_DENIED = 1201;
    private final int WRITE_PERMISSION_DENIED = 1202;

    /**
     * Poll period in milliseconds: 1000 / 17 gives about 58 polls per second, so at most that many
     * render requests.
     */
    private final long m_rendering_interval = 17;

    /**
     * Created in onResume only after the storage permissions are granted; the QQ share cases do
     * nothing while it is still null.
     */
    private RinpocheSharedFolder m_shared_folder = null;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int CHOOSE_PHOTO = 300;
    private static final int TAKE_PHOTO = 400;

    /**
     * Bound to the main looper, so every command, even one posted from a native or render thread,
     * runs on the UI thread where dialogs, toasts and activity starts are allowed.
     */
    private Handler m_message_handler = new RinpocheHandler(Looper.getMainLooper());
    /**
     * Where the external camera app was told to write its picture. It is kept in the saved state
     * so that TAKE_PHOTO can still find the file if the activity is recreated while the camera app
     * is open.
     */
    private Uri m_uri_for_taking_photo = null;

    /**
     * Dispatches native commands by msg.what. msg.obj carries the payload (a file name, a message
     * text or a Bitmap) and arg1 carries a small integer such as a dialog id or a camera choice.
     */
    private class RinpocheHandler extends Handler {

        public RinpocheHandler(Looper looper) {
            super(looper);
    }

        /**
         * Builds <external storage>/Pictures/<app name>. It returns null only when the path is not
         * already a directory and mkdirs fails; an existing directory is reused without a mkdirs
         * call.
         */
        private String getAlbumDirectory() {
            String dir = String.format("%s/%s/%s",
                    Environment.getExternalStorageDirectory().getAbsolutePath(),
                    Environment.DIRECTORY_PICTURES,
                    RinpocheActivity.this.getResources().getString(R.string.app_name));
            File directory = new File(dir);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return null;
            }
            return directory.getAbsolutePath();
        }

        /**
         * Any what value not matched below goes to the base Handler, so unknown commands are
         * ignored instead of failing.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NativeAPI.CMD_LOAD_PICTURE: {
                    RinpocheActivity.this.loadPicture();
                } break;

                // msg.obj is the target file path for the external camera app; see takePhoto.
                case NativeAPI.CMD_TAKE_PHOTO: {
                    String fileName = (String) msg.obj;
                    RinpocheActivity.this.takePhoto(fileName);
                } break;

                // arg1 is an id chosen by the native side and echoed back with the Yes or No
                // reply.
                case NativeAPI.CMD_SHOW_MSG_BOX: {
                    String message = (String) msg.obj;
                    RinpocheActivity.this.showMessageBox(message, msg.arg1);
                } break;

                // A null bitmap is ignored silently. When the album directory cannot be made,
                // nothing is written and no toast is shown either.
                case NativeAPI.CMD_SAVE_IMAGE: {
                    Bitmap processedBitmap = (Bitmap)msg.obj;
                    if (processedBitmap != null) {
                        try {
                            String savedPath = this.getAlbumDirectory();
                            if (savedPath != null && savedPath.length() > 0) {
                                // A random UUID name keeps repeated saves from overwriting each
                                // other in the album folder.
                                File file = new File(String.format("%s/%s.png",
                                        savedPath,
                                        UUID.randomUUID().toString()));
                                FileOutputStream stream = new FileOutputStream(file);
                                processedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.flush();
                                stream.close();
                                // Registers the new file with MediaStore by its absolute path, so
                                // the following query by that same path can find the row.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                                values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
                                RinpocheActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                // Reads the bucket id of the row just inserted. If no row matches,
                                // bucketId stays null and the gallery sync is skipped.
                                String bucketId = null;
                                String []projection = { MediaStore.Images.Media.BUCKET_ID };
                                String selection = MediaStore.Images.Media.DATA + "=?";
                                String []selectionArgs = { file.getAbsolutePath() };
                                final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                // The cursor is closed whether or not it had rows; a null cursor
                                // is skipped.
                                Cursor cursor = RinpocheActivity.this.getContentResolver().query(contentUri, projection, selection, selectionArgs, "");
                                if (cursor!=null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    bucketId = cursor.getString(0);
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                                if (bucketId != null && !bucketId.isEmpty()) {
                                    AndroidGallery.getGallery().syncByBucketId(RinpocheActivity.this.getContentResolver(), bucketId);
                                }
                                Toast.makeText(RinpocheActivity.this, RinpocheActivity.this.getString(R.string.image_saved), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (Exception ex) {
                            // Any failure while writing, inserting or querying ends up here, and
                            // the user sees the not-saved toast instead of the saved one.
                            ex.printStackTrace();
                            Toast.makeText(RinpocheActivity.this, RinpocheActivity.this.getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show();
                        }
                    }
                } break;

                case NativeAPI.CMD_SEND_TO_WECHAT: {
                    Bitmap bmp = (Bitmap)msg.obj;
                    if (bmp != null) {
                        // The WeChat, Timeline and Weibo shares pass the bitmap through ImageUtils
                        // first; the Facebook share passes it unchanged.
                        ImageUtils imgUtils = new ImageUtils(bmp);
                        if (m_share_holder.shareToWeChat(imgUtils.getBitmap())) {
                            Log.d("Rinpoche", "Image sent to Wechat");
                        }
                    }
                } break;

                case NativeAPI.CMD_SEND_TO_TIMELINE: {
                    Bitmap bmp = (Bitmap)msg.obj;
                    if (bmp != null) {
                        ImageUtils imgUtils = new ImageUtils(bmp);
                        if (m_share_holder.shareToTimeline(imgUtils.getBitmap())) {
                            Log.d("Rinpoche", "Image sent to Wechat");
                        }
                    }
                } break;

                case NativeAPI.CMD_SEND_TO_WEIBO: {
                    Bitmap bmp = (Bitmap)msg.obj;
                    if (bmp != null) {
                        ImageUtils imgUtils = new ImageUtils(bmp);
                        if (m_share_holder.shareToWeibo(imgUtils.getBitmap())) {
                            Log.d("Rinpoche", "Image sent to Weibo");
                        }
                    }
                } break;

                // Unlike the WeChat shares, QQ takes a file path, so the bitmap is first written
                // as a JPEG into the shared folder.
                case NativeAPI.CMD_SEND_TO_QQ: {
                    Bitmap bmp = (Bitmap)msg.obj;
                    if (bmp != null) {
                        try {
                            if (m_shared_folder != null) {
                                String sharedFolder = m_shared_folder.getSharedFolder();
                                // A null folder means it is not writable. The user is told so, and
                                // the break leaves the whole switch, so nothing is shared.
                                if (sharedFolder == null) {
                                    RinpocheActivity.this.showNotification(RinpocheActivity.this.getString(R.string.write_permission_request));
                                    break;
                                }
                                // Random name per share, for example <shared>/<uuid>.jpg, so
                                // earlier shared files are not overwritten; shareToQQ runs only if
                                // the JPEG save reports success.
                                String fileName = String.format("%s/%s.jpg", sharedFolder, UUID.randomUUID().toString());
                                ImageUtils imgUtils = new ImageUtils(bmp);
                                if (imgUtils.saveAsJpeg(fileName)) {
                                    m_share_holder.shareToQQ(fileName);
                                }
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } break;

                // Same flow as CMD_SEND_TO_QQ, but the file goes to the QQ Zone share.
                case NativeAPI.CMD_SEND_TO_QQZONE: {
                    Bitmap bmp = (Bitmap)msg.obj;
                    if (bmp != null) {
                        try {
                            if (m_shared_folder != null) {
                                String sharedFolder = m_shared_folder.getSharedFolder();
                                if (sharedFolder == null) {
                                    RinpocheActivity.this.showNotification(RinpocheActivity.this.getString(R.string.write_permission_request));
                                    break;
                                }
                                String fileName = String.format("%s/%s.jpg", sharedFolder, UUID.randomUUID().toString());
                                ImageUtils imgUtils = new ImageUtils(bmp);
                                if (imgUtils.saveAsJpeg(fileName)) {
                                    m_share_holder.shareToQQZone(fileName);
                                }
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } break;

                // The bitmap goes to the Facebook share as received, with no ImageUtils step and
                // no temp file.
                case NativeAPI.CMD_SEND_TO_FACEBOOK: {
                    Bitmap bmp = (Bitmap)msg.obj;
                    if (bmp != null) {
                        if (m_share_holder.shareToFacebook(bmp)) {
                            Log.d("Rinpoche", "Image sent to Facebook");
                        }
                    }
                } break;

                // Null or empty notes are dropped without showing a dialog.
                case NativeAPI.CMD_SHOW_NOTIFICATION: {
                    String note = (String) msg.obj;
                    if (note != null && !note.isEmpty()) {
                        RinpocheActivity.this.showNotification(note);
                    }
                } break;

                // Reached only after onBackPressed has told the native side and the native side
                // sends this command back; the confirmation dialog is shown here.
                case NativeAPI.CMD_PROCESS_BACK_PRESSED: {
                    RinpocheActivity.this._processBackPressed();
                } break;

                // The current camera is turned off first, so that switching between rear and front
                // releases the open one before the other starts.
                case NativeAPI.CMD_OPEN_CAMERA: {
                    Log.d("Rinpoche", "Rinpoche Activity received NativeAPI.CMD_OPEN_CAMERA");
                    m_glView.turnOffCamera();
                    int rotation = RinpocheActivity.this.getWindowManager().getDefaultDisplay().getRotation();
                    // arg1 == 0 selects the rear camera and any other value selects the front one;
                    // the display rotation is passed along so the preview can be oriented.
                    if (msg.arg1 == 0) {
                        m_glView.turnOnRearFacingCamera(rotation);
                    }
                    else {
                        m_glView.turnOnFrontFacingCamera(rotation);
                    }
                } break;

                // Capture inside the GL view's own camera, as opposed to CMD_TAKE_PHOTO, which
                // hands off to an external camera app.
                case NativeAPI.CMD_TAKE_PHOTO2: {
                    Log.d("Rinpoche", "Rinpoche Activity received NativeAPI.CMD_TAKE_PHOTO2");
                    Log.d("Rinpoche", String.format("Device orientation is %d", RinpocheActivity.this.getWindowManager().getDefaultDisplay().getRotation()));
                    m_glView.takePhoto();
                } break;

                case NativeAPI.CMD_CLOSE_CAMERA: {
                    Log.d("Rinpoche", "Rinpoche Activity received NativeAPI.CMD_CLOSE_CAMERA");
                    m_glView.turnOffCamera();
                } break;

                // These three flash commands only change the view's flash type; they do not open
                // or close the camera.
                case NativeAPI.CMD_TURN_OFF_FLASH: {
                    m_glView.setFlashType(RinpocheCameraBase.FlashType.FLASH_OFF);
                } break;

                case NativeAPI.CMD_TURN_ON_AUTO_FLASH: {
                    m_glView.setFlashType(RinpocheCameraBase.FlashType.FLASH_AUTO);
                } break;

                case NativeAPI.CMD_TURN_ON_TORCH_FLASH: {
                    m_glView.setFlashType(RinpocheCameraBase.FlashType.FLASH_TORCH);
                } break;

                // The reply always goes out as MSG_CAMERA_INFO_RESPONSE: arg 1 with the list when
                // one was built, arg 0 with null otherwise.
                case NativeAPI.CMD_QUERY_CAMERA_INFO: {
                    ArrayList<RinpocheCameraInfo> cameraInfos = null;
                    // The camera2 path reads its data from CameraManager. The older path is given
                    // the view's current width and height instead.
                    if (RinpocheCameraBase.IsCamera2Available()) {
                        CameraManager manager = (CameraManager) RinpocheActivity.this.getSystemService(Context.CAMERA_SERVICE);
                        cameraInfos = RinpocheCamera.getCameraInfo(manager);
                    }
                    else {
                        cameraInfos = RinpocheCameraDeprecated.getCameraInfo(m_glView.getWidth(), m_glView.getHeight());
                    }
                    if (cameraInfos != null) {
                        NativeAPI.getNativeAPI().postMessage(NativeAPI.MSG_CAMERA_INFO_RESPONSE, 1, cameraInfos);
                    }
                    else {
                        NativeAPI.getNativeAPI().postMessage(NativeAPI.MSG_CAMERA_INFO_RESPONSE, 0, null);
                    }
                } break;

                // Only asks the GL view for one more frame.
                case NativeAPI.CMD_RESUME_CAMERA: {
                    m_glView.requestRender();
                } break;

                // Both denial codes end in a dialog whose OK button sets the exit flag and
                // finishes the activity.
                case READ_PERMISSION_DENIED: {
                    RinpocheActivity.this.showNotificationAndExit(RinpocheActivity.this.getString(R.string.read_permission_request));
                } break;

                case WRITE_PERMISSION_DENIED: {
                    RinpocheActivity.this.showNotificationAndExit(RinpocheActivity.this.getString(R.string.write_permission_request));
                } break;

                default: {
                    super.handleMessage(msg);
                } break;
            }
        }
    }


    /**
     * Returns the text after the last dot: "photo.jpg" gives "jpg" and "a.tar.gz" gives "gz". With
     * no dot lastIndexOf gives -1, so substring(0) returns the whole name. A null name throws, the
     * exception is caught, and "" is returned.
     */
    private String getFileExtName(String fileName) {
        String result = "";
        try {
            int i = fileName.lastIndexOf('.');
            result = fileName.substring(i+1);
        }
        catch(Exception e) {
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Rinpoche", "--- onCreate ---");
        super.onCreate(savedInstanceState);

        m_exit_flag = false;

        Fabric.with(this, new Crashlytics());

        boolean _debugMode = false;

        // getRealSize measures the full display, including system bars; xdpi and ydpi are the
        // physical pixel densities passed to the engine.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float _dpi_h = metrics.xdpi;
        float _dpi_v = metrics.ydpi;

        // Stores the size portrait-first whatever the current rotation: a 1920x1080 landscape
        // reading becomes {1080, 1920}.
        if (size.x > size.y) {
            int tmp = size.x;
            size.x = size.y;
            size.y = tmp;
        }
        Log.d("Rinpoche", String.format("Rinpoche screen size = {%d, %d}", size.x, size.y));

        m_share_holder = new RinpocheShare(this);

        // On recreation, the project string and the pending capture path come back from the
        // bundle. The Uri is rebuilt from the stored file path, because onSaveInstanceState saved
        // only getPath().
        if (savedInstanceState != null) {
            Log.d("Rinpoche", "--- onCreate --- with savedInstanceState ");
            m_project_string = savedInstanceState.getString(DATA_KEY_RINPOCHE);
            String _fileNameForTakingPhoto = savedInstanceState.getString(URI_KEY_RINPOCHE);
            if (_fileNameForTakingPhoto != null && _fileNameForTakingPhoto.length() > 0 && m_uri_for_taking_photo == null) {
                m_uri_for_taking_photo = Uri.fromFile(new File(_fileNameForTakingPhoto));
            }
        }
        else {
            m_project_string = null;
        }

        // Must come before the native code can post commands, since commands are delivered through
        // this handler.
        m_nativeAPI.setUIThreadMessageHandler(m_message_handler);

        // dataDir is the app's private data root; the shader, layout, font and tmp paths below are
        // all built from it.
        try {
            PackageManager pkgMgr = getPackageManager();
            String pkgName = getPackageName();
            PackageInfo packageInfo = pkgMgr.getPackageInfo(pkgName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            m_app_dir = appInfo.dataDir;
        } catch (NameNotFoundException e) {
            Log.e("Rinpoche Failure", "Cannot get the application directory",e);
        }

        // The GL view fills a vertical LinearLayout that is the whole content view.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        m_glView = new RinpocheGLView(this, m_nativeAPI);
        layout.addView(m_glView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // App-specific Pictures/<app name> folder. Only a fresh start (no project string) passes
        // it to createCleanDir when it already exists; it is created afterwards if still missing.
        File sdDir = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        if (m_project_string == null && sdDir.exists()) {
            ResourceDocker.createCleanDir(sdDir.getAbsolutePath());
        }
        if (!sdDir.exists()) {
            sdDir.mkdir();
        }
        String _sd_path = sdDir.getAbsolutePath();

        AndroidGallery.destroyGallery();

        // Same rule for <dataDir>/tmp: it goes through createCleanDir only when no project string
        // was restored.
        if (m_project_string == null) {
            ResourceDocker.createCleanDir(m_app_dir + "/tmp");
        }
        String _shadersDir = m_app_dir + "/appdata/shaders";
        String _layoutDir = m_app_dir + "/appdata";
        String _fontDir = m_app_dir + "/appdata/fonts";
        // Public Pictures/<app name> folder; its path is passed to the engine as the last
        // directory argument.
        File pubdir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
        if (!pubdir.exists()) {
            pubdir.mkdir();
        }
        String _pubDir = pubdir.getAbsolutePath();
        // Called once per onCreate with the directories, DPI values and portrait-ordered screen
        // size. The view's real pixel size follows later, from the layout listener.
        m_nativeAPI.initApplication(m_app_dir, _shadersDir, _layoutDir, _sd_path, _fontDir, _pubDir, _dpi_h, _dpi_v, size.x, size.y, _debugMode);

        // The view has no size during onCreate, so the size is reported from the first layout pass
        // that gives nonzero width and height, for example AppIO(5, 1080, 1920).
        m_glView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!m_initialized && m_glView.getWidth() > 0 && m_glView.getHeight() > 0) {
                    m_nativeAPI.AppIO(5, m_glView.getWidth(), m_glView.getHeight());
                    m_initialized = true;
                }
            }
        });
    }


    @Override
    public void onStart() {
        Log.d("Rinpoche", "--- onStart ---");
        super.onStart();

        // AppIO code 4 is also sent from onRestart and from onResume once permissions are present.
        m_nativeAPI.AppIO(4, 0, 0);

        new Touch2();
    }


    @Override
    public void onResume() {
        Log.d("Rinpoche", "--- onResume ---");
        super.onResume();

        // Below API 23 permissions are granted at install, so only API 23 and newer devices check
        // all three at runtime. If any one is missing, the request runs with code 1 and the rest
        // of resume (native resume, GL resume, timer) is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {

            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                //这里可以写个对话框之类的项向用户解释为什么要申请权限，并在对话框的确认键后续再次申请权限.它在用户选择"拒绝过一次"后返回true，而拒绝且选择"下次不要再显示"或者是设备策略禁止相应权限返回false
            }
            // The system permission dialog pauses the activity, so onResume runs again after it
            // closes and repeats this check.
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE }
                    , 1);//注意，这里可以一次性申请多个权限，所以是数组。
        }
        else {
            // The shared folder is made only once permissions are present. If it is still
            // unusable, resume stops here and the posted WRITE_PERMISSION_DENIED message leads to
            // the exit dialog.
            m_shared_folder = new RinpocheSharedFolder(this.getApplicationContext().getPackageName());
            if (m_shared_folder.getSharedFolder() == null) {
                Message.obtain(m_message_handler, WRITE_PERMISSION_DENIED, 0, 0, null).sendToTarget();
                return;
            }

            // Refreshes the gallery from MediaStore on every full resume, so images added while
            // paused become visible.
            AndroidGallery.getGallery().reload(this.getContentResolver());

            // Update share action status

            Map<String, Boolean> sharingAppsMap = new HashMap<>();
            // Tells the native side which share targets to enable. Local saving is always enabled,
            // and the Weibo and Facebook entries copy their installed checks.
            sharingAppsMap.put(NativeAPI.APP_LOCAL, true);
            if (m_share_holder.isWeChatInstalled()) {
                sharingAppsMap.put(NativeAPI.APP_WECHAT, true);
                sharingAppsMap.put(NativeAPI.APP_TIMELINE, true);
            }
            else {
                sharingAppsMap.put(NativeAPI.APP_WECHAT, true);
                sharingAppsMap.put(NativeAPI.APP_TIMELINE, true);
            }
            if (m_share_holder.isQQInstalled()) {
                sharingAppsMap.put(NativeAPI.APP_QQ, true);
                sharingAppsMap.put(NativeAPI.APP_QQZONE, true);
            }
            else {
                sharingAppsMap.put(NativeAPI.APP_QQ, false);
                sharingAppsMap.put(NativeAPI.APP_QQZONE, false);
            }
            sharingAppsMap.put(NativeAPI.APP_WEIBO, m_share_holder.isWeiboAppInstalled());
            sharingAppsMap.put(NativeAPI.APP_FACEBOOK, m_share_holder.isFacebookInstalled());
            m_nativeAPI.setSharingAppsMap(sharingAppsMap);
            // Update local string
            m_nativeAPI.setLocalString(Locale.getDefault().toString());

            // Native resume gets the string kept from the last pause or restore; it is null on a
            // fresh start.
            m_nativeAPI.onResume(m_project_string);
            m_glView.onResume();

            m_nativeAPI.AppIO(4, 0, 0);

            // Setup rendering timer
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's own thread. A positive AppIO(2) result means a frame is
                    // due, and only then is a render requested.
                    if( RinpocheActivity.this.m_nativeAPI.AppIO(2, 0, 0) > 0) {
                        RinpocheActivity.this.m_glView.requestRender();
                    }
                }
            };
            // A daemon timer will not keep the process alive; the first poll comes after 1000 ms
            // and then one every m_rendering_interval.
            m_gl_timer = new Timer(true);
            m_gl_timer.schedule(task, 1000, m_rendering_interval);
        }
    }

    @Override
    public void onPause() {
        Log.d("Rinpoche", "--- onPause ---");
        super.onPause();

        // The timer is stopped before the GL view pauses, so no render request arrives after the
        // view has been paused.
        if (m_gl_timer != null) {
            m_gl_timer.cancel();
            m_gl_timer.purge();
            m_gl_timer = null;
        }
        if (m_glView != null) {
            m_glView.onPause();
        }
        // The string returned here is what onSaveInstanceState stores and what the next onResume
        // gives back to the engine.
        m_project_string = m_nativeAPI.onPause(m_exit_flag);
    }

    @Override
    public void onStop() {
        Log.d("Rinpoche", "--- onStop ---");
        super.onStop();
    }

    @Override
    public void onRestart() {
        Log.d("Rinpoche", "--- onRestart ---");
        super.onRestart();

        m_nativeAPI.AppIO(4, 0, 0);
    }

    @Override
    public void onDestroy() {
        Log.d("Rinpoche", "--- onDestroy ---");
        // Native teardown code 1 is sent before the base class destroys the activity.
        m_nativeAPI.AppIO(1, 0, 0);
        // Reset the initialized flag so the layout listener initializes the application again
        m_initialized = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is written only when a non-empty project string exists. Without one, a recreated
        // activity sees a null string and starts fresh, clearing its folders.
        if (m_project_string != null && m_project_string.length() > 0) {
            outState.putString(DATA_KEY_RINPOCHE, m_project_string);
            if (m_uri_for_taking_photo != null) {
                outState.putString(URI_KEY_RINPOCHE, m_uri_for_taking_photo.getPath());
            }
            else {
                outState.putString(URI_KEY_RINPOCHE, null);
            }
        }
    }

    /**
     * Opens any app that can return an openable image; the result comes back as CHOOSE_PHOTO.
     */
    public void loadPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, CHOOSE_PHOTO);
    }

    /**
     * The Uri is stored in the field before the camera app starts, because onActivityResult reads
     * the file from it rather than from the returned intent.
     */
    public void takePhoto(String fileName) {
        Uri uri = Uri.fromFile(new File(fileName));
        if (uri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            m_uri_for_taking_photo = uri;
            intent.putExtra(MediaStore.EXTRA_OUTPUT, m_uri_for_taking_photo);
            startActivityForResult(intent, TAKE_PHOTO);
        }
        else {
            m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, null);
        }
    }

    /**
     * Non-cancelable, so the user has to press one of the two buttons. Each button posts its
     * answer with the same user_id, letting the native side match the reply to its request.
     */
    public void showMessageBox(String msg, final int user_id) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.app_name));
        dlg.setMessage(msg);
        dlg.setCancelable(false);

        dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RinpocheActivity.this.m_nativeAPI.postMessage(NativeAPI.OS_MESSAGE_BOX_YES, user_id, null);
            }
        });

        dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RinpocheActivity.this.m_nativeAPI.postMessage(NativeAPI.OS_MESSAGE_BOX_NO, user_id, null);
            }
        });

        dlg.show();
    }

    /**
     * Single OK button that only dismisses; nothing is sent back to the native side.
     */
    public void showNotification(String msg) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.app_name));
        dlg.setMessage(msg);
        dlg.setCancelable(false);

        dlg.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}});

        dlg.show();
    }

    /**
     * Unlike showNotification, pressing OK sets the exit flag and finishes, so the following
     * onPause tells the native side this is a real exit.
     */
    private void showNotificationAndExit(String msg) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.app_name));
        dlg.setMessage(msg);
        dlg.setCancelable(false);

        dlg.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_exit_flag = true;
                        RinpocheActivity.this.finish();
                    }});

        dlg.show();
    }

    /**
     * Reads the MediaStore DATA column from the first row the query returns. The result is null
     * when there is no row, no such column, or any exception; the cursor is closed whenever a row
     * check ran.
     */
    private String _uri2Path(Uri uri, String selection) {
        String path = null;
        try {
            Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex >= 0) {
                        path = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
        }
        catch(Exception e) {
            Log.e("Rinpoche", "Failed in _uri2Path, exception = %s" + e.toString());
            path = null;
        }
        return path;
    }

    /**
     * Caps the longest edge at MAX_IMAGE_EDGE and writes a temp file whose name comes from
     * NativeAPI: PNG when the bitmap has alpha, JPEG at quality 95 otherwise. The result is the
     * temp path, or "" for a null bitmap, a failed compress, or an exception thrown before the
     * path was set.
     */
    private String _scaleBitmapForRinpoche(Bitmap bitmap) {
        String outputFile = null;
        try {
            outputFile = "";
            if (bitmap != null) {
                // scale it if the size is too large
                int width = bitmap.getWidth(), height = bitmap.getHeight();
                // Only oversized images are scaled. 4000x3000 has ratio 1.333, so it becomes
                // 1536x1152; 3000x4000 has ratio 0.75, so it becomes 1152x1536.
                if (width > MAX_IMAGE_EDGE || height > MAX_IMAGE_EDGE) {
                    float ratio = (float) width / (float) height;
                    // A square image has ratio 1 and takes the else branch: 2000x2000 becomes
                    // 1536x1536.
                    if (ratio > 1) {
                        width = MAX_IMAGE_EDGE;
                        height = (int) ((float) width / ratio);
                    }
                    else {
                        height = MAX_IMAGE_EDGE;
                        width = (int) ((float) height * ratio);
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
                // PNG keeps transparency and JPEG does not, so only bitmaps without alpha go to
                // the smaller JPEG format.
                if (bitmap.hasAlpha()) {
                    // Save temp file as PNG
                    String _strTmpFileName = m_nativeAPI.getTempPngFileName();
                    OutputStream outStream = new FileOutputStream(_strTmpFileName);
                    try {
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
                            outStream.flush();
                            outputFile = _strTmpFileName;
                        }
                    }
                    finally {
                        outStream.close();
                    }
                }
                else {
                    // Save temp file as JPEG
                    String _strTmpFileName = m_nativeAPI.getTempJpgFileName();
                    OutputStream outStream = new FileOutputStream(_strTmpFileName);
                    try {
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outStream)) {
                            outStream.flush();
                            outputFile = _strTmpFileName;
                        }
                    }
                    finally {
                        outStream.close();
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return outputFile;
    }

    /**
     * Reads the EXIF orientation from filePath and returns a rotated copy for 90, 180 and 270.
     * Every other value, the flip and transpose cases included, returns the original bitmap; those
     * cases are only logged. A null bitmap or any exception also returns the original.
     */
    Bitmap _correctOrientation(Bitmap original, String filePath) {
        Bitmap result = original;
        try {
            if (original != null) {
                ExifInterface exif = new ExifInterface(filePath);
                if (exif != null) {
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL: {
                        } break;

                        case ExifInterface.ORIENTATION_ROTATE_90: {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            // A 90 or 270 rotation swaps the dimensions: a 4000x3000 bitmap comes
                            // out as 3000x4000. Filtering is enabled, so the result is smoothed.
                            result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                        } break;

                        case ExifInterface.ORIENTATION_ROTATE_180: {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(180);
                            result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                        } break;

                        case ExifInterface.ORIENTATION_ROTATE_270: {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(270);
                            result = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                        } break;

                        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                            Log.d("Rinpoche", "ExifInterface.ORIENTATION_FLIP_HORIZONTAL");
                        } break;

                        case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                            Log.d("Rinpoche", "ExifInterface.ORIENTATION_FLIP_VERTICAL");
                        } break;

                        case ExifInterface.ORIENTATION_TRANSPOSE: {
                            Log.d("Rinpoche", "ExifInterface.ORIENTATION_TRANSPOSE");
                        } break;

                        case ExifInterface.ORIENTATION_TRANSVERSE: {
                            Log.d("Rinpoche", "ExifInterface.ORIENTATION_TRANSVERSE");
                        } break;
                    }
                }
            }
        }
        catch (Exception ex) {
            result = original;
        }
        return result;
    }

    /**
     * Turns a picker or camera result into a scaled temp file and reports it with
     * OS_PICTURE_LOADED. Success posts the temp path; a cancel, a failed decode or an unresolved
     * path posts null.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Rinpoche", "-- onActivityRequest --");
        switch (requestCode) {
            case CHOOSE_PHOTO: {
                if (Activity.RESULT_OK == resultCode) {
                    String filePath = null;
                    // Before API 19 the returned Uri is a plain content Uri, so it is queried
                    // directly.
                    if (Build.VERSION.SDK_INT < 19) {
                        filePath = _uri2Path(data.getData(), null);
                    }
                    else {
                        Uri uri = data.getData();
                        //4.4后返回的是虚拟地址，需要作特殊处理
                        if (DocumentsContract.isDocumentUri(this, uri)) {
                            String docId = DocumentsContract.getDocumentId(uri);
                            // Media document ids look like "image:1234". The part after the colon
                            // is the MediaStore row id, so the selection becomes "_id=1234"
                            // against the external images table.
                            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                                String id = docId.split(":")[1];
                                String selection = MediaStore.Images.Media._ID + "=" + id;
                                filePath = _uri2Path(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                            }
                            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                                // A download document id is parsed as a number and appended to the
                                // public downloads URI. Any other id leaves the path unresolved.
                                try {
                                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                                    filePath = _uri2Path(contentUri, null);
                                }
                                catch (NumberFormatException e) {
                                }
                            }
                        }
                        else if ("content".equalsIgnoreCase(uri.getScheme())) {
                            filePath = _uri2Path(uri, null);
                        }
                        else if ("file".equalsIgnoreCase(uri.getScheme())) {
                            // A file Uri already carries the path, so no query is needed.
                            filePath = uri.getPath();
                        }
                    }
                    if (filePath != null) {
                        try {
                            // Decoding and rotation go through the path so that EXIF data can be
                            // read. A decode failure yields a null bitmap and a null reply.
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            bitmap = _correctOrientation(bitmap, filePath);
                            if (bitmap != null) {
                                String _strTmpFileName = _scaleBitmapForRinpoche(bitmap);
                                m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, _strTmpFileName);
                            }
                            else {
                                m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, null);
                            }
                        } catch (Exception ex) {
                            m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, null);
                        }
                    }
                    else {
                        // A URI whose path cannot be resolved is answered like a cancel.
                        m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, null);
                    }
                } else {
                    m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, null);
                }
            } break;

            // The camera app wrote into m_uri_for_taking_photo, so the picture is read from there,
            // and its path is used for the EXIF lookup before scaling.
            case TAKE_PHOTO: {
                if (Activity.RESULT_OK == resultCode) {
                    try {
                        InputStream inStream = getContentResolver().openInputStream(m_uri_for_taking_photo);
                        Bitmap bitmap = BitmapFactory.decodeStream(inStream);
                        inStream.close();
                        bitmap = _correctOrientation(bitmap, m_uri_for_taking_photo.getPath());
                        String _strTmpFileName = _scaleBitmapForRinpoche(bitmap);
                        m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, _strTmpFileName);
                    }
                    catch (Exception ex) {
                        m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, null);
                    }
                }
                else {
                    m_nativeAPI.postMessage(NativeAPI.OS_PICTURE_LOADED, 0, null);
                }
            } break;
        }
    }

    /**
     * Yes sets the exit flag and finishes the activity; Cancel only closes the dialog and leaves
     * the app running.
     */
    private void _processBackPressed() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.app_name));
        dlg.setMessage(getString(R.string.confirm_exit));
        dlg.setCancelable(false);

        dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RinpocheActivity.this.m_exit_flag = true;
                RinpocheActivity.this.finish();
            }
        });

        dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dlg.show();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity here. It is forwarded to the native side, and the exit
        // confirmation is shown only when CMD_PROCESS_BACK_PRESSED arrives.
        m_nativeAPI.postMessage(NativeAPI.OS_BACK_BUTTON_TAPPED, 0, null);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // The only branch is the default one, which is empty, so incoming WeChat requests cause no
        // action.
        switch (req.getType()) {
            default:
                break;
        }
    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        // Android 分享微信 -- 分享回调 - S
        switch (resp.errCode) {
            // Every errCode branch is empty, so share results are not passed back to the native
            // side.
            case BaseResp.ErrCode.ERR_OK:
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                break;
            default:
                break;
        }
        // Android 分享微信 -- 分享回调 - E
    }

    // 微博实现的方法
    @Override
    public void onResponse(BaseResponse baseResp) {
        // Android 分享微博 -- 分享回调 - S
        switch (baseResp.errCode) {
            // Weibo responses likewise end in an empty default branch and cause no action.
            default:
                break;
        }
        // Android 分享微博 -- 分享回调 - E
    }



}
