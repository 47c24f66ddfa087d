package stubs.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the JPEG stream that a Camera2 device writes into an ImageReader, which
 * Robolectric's reader cannot be fed: a picture that ShadowCaptureSession delivers to the
 * reader's surface is announced to the reader's listener, and acquireLatestImage hands it on as a
 * one-plane JPEG image (null when there is none).
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowJpegImageReader extends ShadowNativeImageReader {

    private static final Map<Surface, ImageReader> s_readers = Collections.synchronizedMap(new WeakHashMap<>());

    private final Queue<byte[]> m_pictures = new ConcurrentLinkedQueue<>();

    @Override
    @Implementation
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        s_readers.put(surface, reader());
        return surface;
    }

    static void deliver(Surface target, byte[] jpeg) {
        ImageReader reader = s_readers.get(target);
        if (reader != null && jpeg != null) {
            ShadowJpegImageReader shadow = Shadow.extract(reader);
            shadow.m_pictures.add(jpeg);
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(reader)));
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        byte[] latest = null;
        for (byte[] picture; (picture = m_pictures.poll()) != null; ) {
            latest = picture;
        }
        return latest == null ? null : new JpegImage(latest, reader().getWidth(), reader().getHeight());
    }

    /** The reader this shadows, as Robolectric hands it to the parent shadow. */
    private ImageReader reader() {
        return ReflectionHelpers.getField(this, "realImageReader");
    }

    private static final class JpegImage extends Image {
        private final Plane[] m_planes;
        private final int m_width;
        private final int m_height;

        JpegImage(final byte[] jpeg, int width, int height) {
            m_width = width;
            m_height = height;
            m_planes = new Plane[] { new Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(jpeg);
                }
            } };
        }

        @Override
        public int getFormat() {
            return ImageFormat.JPEG;
        }

        @Override
        public int getWidth() {
            return m_width;
        }

        @Override
        public int getHeight() {
            return m_height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return m_planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }
}
