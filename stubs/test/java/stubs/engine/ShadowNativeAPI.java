package stubs.engine;

import com.talverix.rinpoche.NativeAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native engine (library rinpoche) that NativeAPI's native methods reach: a
 * renderer and engine that is not rebuilt here. It keeps what the app hands it, records every
 * AppIO call and every postMessage in order (the app's output), and answers the back key as the
 * engine does when none of its screens takes it.
 */
@Implements(NativeAPI.class)
public class ShadowNativeAPI {

    /** One postMessage call: code, arg and object. */
    public static final class Message {
        public final int code;
        public final int arg;
        public final Object obj;

        Message(int code, int arg, Object obj) {
            this.code = code;
            this.arg = arg;
            this.obj = obj;
        }
    }

    public static final List<Message> messages = new CopyOnWriteArrayList<>();
    /** Each AppIO call as {cmd, param1, param2}. */
    public static final List<int[]> appIO = new CopyOnWriteArrayList<>();
    public static volatile String[] initPaths;
    public static volatile String localString;
    public static volatile String resumedWith;
    public static volatile boolean resumed;
    public static volatile Boolean pausedWithSave;
    /** The project string, as the engine returns it from onPause. */
    public static volatile String project;

    @RealObject
    private NativeAPI m_real;

    public static void reset() {
        messages.clear();
        appIO.clear();
        initPaths = null;
        localString = null;
        resumedWith = null;
        resumed = false;
        pausedWithSave = null;
        project = null;
    }

    @Implementation
    protected int appIO(int cmd, int intParam1, int intParam2) {
        appIO.add(new int[] { cmd, intParam1, intParam2 });
        // 6 asks for the camera preview's texture.
        return cmd == 6 ? 1 : 0;
    }

    @Implementation
    protected void initApplication(String apkPath, String dataPath, String cachePath, String libPath,
            String extraPath, String devId, float width, float height, int screenDpi, int screenScale,
            boolean debugApp) {
        initPaths = new String[] { apkPath, dataPath, cachePath, libPath, extraPath, devId };
    }

    @Implementation
    protected String getTempJpgFileName() {
        return tempFileName(".jpg");
    }

    @Implementation
    protected String getTempPngFileName() {
        return tempFileName(".png");
    }

    private static String tempFileName(String extension) {
        return initPaths[0] + "/tmp/" + UUID.randomUUID() + extension;
    }

    @Implementation
    protected String createUUIDString() {
        return UUID.randomUUID().toString();
    }

    @Implementation
    protected void setLocalString(String localId) {
        localString = localId;
    }

    @Implementation
    protected void postMessage(int msgid, int param1, Object objParam2) {
        messages.add(new Message(msgid, param1, objParam2));
        if (msgid == NativeAPI.OS_BACK_BUTTON_TAPPED) {
            m_real.onNativeMessage(NativeAPI.OS_BACK_BUTTON_HANDLED, 0, null);
        }
    }

    @Implementation
    protected void onResume(String resList) {
        resumedWith = resList;
        resumed = true;
        project = resList;
    }

    @Implementation
    protected String onPause(boolean saveAppdata) {
        pausedWithSave = saveAppdata;
        if (project == null) {
            project = "project-" + UUID.randomUUID();
        }
        return project;
    }
}
