/*
 * Displays an OpenGL ES 2 surface that RinpocheGLRenderer draws only on demand, and turns touch
 * input into gesture messages posted through NativeAPI. onTouchEvent posts a touch-began control
 * message on the first event after a sequence ends. It then hands every event to a
 * GestureDetector, whose listener posts Touch2 records for single taps, double taps, long presses,
 * flings and scrolls. On up or cancel it posts an empty pan record and re-arms the began flag.
 * After a long press, onTouchEvent itself posts raw move events as pans. Camera, photo and pause
 * or resume calls are passed on to the renderer.
 */
package com.talverix.rinpoche;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class RinpocheGLView extends GLSurfaceView
{
    private final String _TAG = "Rinpoche.GLView";

    private NativeAPI m_nativeAPI = null;
    private GestureDetector m_gesture_detector = null;
    /**
     * True between touch sequences. Starting true makes the very first event post the touch-began
     * message, and up or cancel sets it back.
     */
    private boolean m_gesture_is_end = true;

    /**
     * Set by onLongPress and cleared on up or cancel. While it is set, onTouchEvent forwards each
     * move as a pan, because the detector reports no scrolls once it has signalled a long press.
     */
    private boolean m_is_longpress = false;

    // Pointerstatus
    private final int _PS_0_DOWN = 1;
    /**
     * Each bit is 1 shifted by a pointer id, the same bits postGesturePanMessage sets. Ids 2 and 3
     * match the upper two of Touch2's four location slots.
     */
    private final int _PS_1_DOWN = 2;
    private final int _PS_01_DOWN = 3;
    private final int _PS_2_DOWN = 4;
    private final int _PS_3_DOWN = 8;

    private final RinpocheGLRenderer m_glRenderer;

    public RinpocheGLView(Context context, NativeAPI _nativeApi)
    {
        super(context);

        m_nativeAPI = _nativeApi;

        // Create an OpenGL ES 2 context
        setEGLContextClientVersion(2);

        // Set the Renderer for drawing on the GLSurfaceView
        m_glRenderer = new RinpocheGLRenderer(m_nativeAPI, this);
        setRenderer(m_glRenderer);

        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Lets the EGL context be dropped on pause, so GL resources from before a pause may be
        // gone when the surface is recreated.
        setPreserveEGLContextOnPause(false);

        // Built in the constructor because onTouchEvent uses the detector on every event without a
        // null check.
        installGestureDetectors();
    }

    /**
     * Posts one pan message for one or two pointers; with more pointers it posts nothing and
     * returns false. Each location slot index is used as a pointer id, so ids 0 and 1 both down
     * give m_pointer_status 3, and id 1 alone gives 2. Ids that are not found leave their slot
     * null and their bit clear.
     */
    private boolean postGesturePanMessage(MotionEvent e)
    {
        boolean _handled = true;

        int _count = e.getPointerCount();

        if( _count <= 2 )
        {
            // Pan records leave m_gesture_status at GS_UNKNOWN.
            Touch2 _touch = new Touch2();
            _touch.m_gesture_category = Touch2.GC_PAN_GESTURE;
            // Event time in milliseconds becomes seconds, e.g. 12345 ms gives 12.345.
            _touch.m_timestamp = e.getEventTime()/1000.0;

            // All four slots are probed. With two pointers of ids 0 and 2, the bits are 1|4 = 5
            // and slot 1 stays null.
            for( int i=0; i<_touch.m_locations.length; ++i )
            {
                int _pointerIndex = e.findPointerIndex(i);
                if( _pointerIndex >= 0 )
                {
                    float _x = e.getX( _pointerIndex );
                    float _y = e.getY( _pointerIndex );

                    _touch.m_locations[i] = new PointF(_x, _y);
                    _touch.m_pointer_status |= (1<<i);
                }
            }
            m_nativeAPI.postMessage(NativeAPI.DJ3D_GESTURE, 0, _touch);
        } else {
            _handled = false;
        }
        return _handled;
    }

    private void installGestureDetectors()
    {
        m_gesture_detector = new GestureDetector( getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e)
            {
                // Only single-finger long presses are posted. The location is looked up for
                // pointer id 0, so a lone finger with another id posts nothing.
                int _count = e.getPointerCount();
                if( 1 == _count )
                {
                    int _pointerIndex = e.findPointerIndex(0);
                    if( _pointerIndex >= 0 )
                    {
                        float _x = e.getX( _pointerIndex );
                        float _y = e.getY( _pointerIndex );

                        Touch2 _touch = new Touch2();
                        _touch.m_gesture_category = Touch2.GC_ONE_FINGER_LONG_PRESS;
                        _touch.m_gesture_status = Touch2.GS_BEGAN;
                        _touch.m_pointer_status = _PS_0_DOWN;
                        _touch.m_timestamp = e.getEventTime()/1000.0;
                        _touch.m_locations[0] = new PointF( _x, _y );

                        m_nativeAPI.postMessage( NativeAPI.DJ3D_GESTURE, 0, _touch );

                        // Arms move forwarding in onTouchEvent until the finger lifts or the
                        // sequence is cancelled.
                        m_is_longpress = true;
                    }
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // Sends only the positions from the latest move event e2. distanceX and distanceY
                // are dropped, so the record carries positions, not deltas.
                return postGesturePanMessage(e2);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                boolean _handled = false;

                // Pointers are counted on e1, the down event that started the fling, and the
                // posted point is where the finger went down, not where it lifted.
                int _count = e1.getPointerCount();

                if( 1 == _count )
                {
                    // A fling whose velocities are both exactly zero posts nothing.
                    if( !( 0.0f == velocityX && 0.0f == velocityY ) )
                    {
                        int _pointerIndex = e1.findPointerIndex(0);
                        if( _pointerIndex >= 0 )
                        {
                            float _x = e1.getX( _pointerIndex );
                            float _y = e1.getY( _pointerIndex );

                            Touch2 _touch = new Touch2();
                            _touch.m_gesture_category = Touch2.GC_ONE_FINGER_FLICK;
                            _touch.m_gesture_status = Touch2.GS_BEGAN;
                            _touch.m_pointer_status = _PS_0_DOWN;
                            _touch.m_timestamp = e1.getEventTime()/1000.0;
                            _touch.m_locations[0] = new PointF(_x, _y);
                            // Slot 1 holds the fling velocity in pixels per second, not a screen
                            // position.
                            _touch.m_locations[1] = new PointF(velocityX, velocityY);

                            m_nativeAPI.postMessage( NativeAPI.DJ3D_GESTURE, 0, _touch );
                            _handled = true;
                        }
                    }
                }

                return _handled;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                int _count = e.getPointerCount();
                if( 1 == _count )
                {
                    int _pointerIndex = e.findPointerIndex(0);
                    if( _pointerIndex >= 0 )
                    {
                        float _x = e.getX( _pointerIndex );
                        float _y = e.getY( _pointerIndex );

                        Touch2 _touch = new Touch2();
                        _touch.m_gesture_category = Touch2.GC_ONE_FINGER_DOUBLE_TAP;
                        _touch.m_gesture_status = Touch2.GS_BEGAN;
                        _touch.m_timestamp = e.getEventTime()/1000.0;
                        _touch.m_locations[0] = new PointF(_x, _y);
                        _touch.m_pointer_status = _PS_0_DOWN;

                        m_nativeAPI.postMessage( NativeAPI.DJ3D_GESTURE, 0, _touch );
                    }
                }
                // onTouchEvent ignores the detector's result, so returning false here or true
                // below changes nothing in this view.
                return false;
            }

            // Runs only after the double-tap timeout passes with no second tap, so a double tap
            // posts its own record without a single-tap record first.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                int _count = e.getPointerCount();
                if( 1 == _count )
                {
                    int _pointerIndex = e.findPointerIndex(0);
                    if( _pointerIndex >= 0 )
                    {
                        float _x = e.getX( _pointerIndex );
                        float _y = e.getY( _pointerIndex );

                        Touch2 _touch = new Touch2();
                        _touch.m_gesture_category = Touch2.GC_ONE_FINGER_SINGLE_TAP;
                        _touch.m_gesture_status = Touch2.GS_BEGAN;
                        _touch.m_timestamp = e.getEventTime()/1000.0;
                        _touch.m_locations[0] = new PointF(_x, _y);
                        _touch.m_pointer_status = _PS_0_DOWN;

                        m_nativeAPI.postMessage( NativeAPI.DJ3D_GESTURE, 0, _touch );
                    }
                }

                return true;
            }
        } );
    }

    public void setFlashType(RinpocheCameraBase.FlashType flashType)
    {
        if(m_glRenderer != null)
        {
            m_glRenderer.setFlashType(flashType);
        }
    }

    public void turnOnRearFacingCamera(int rotation)
    {
        if(m_glRenderer != null)
        {
            m_glRenderer.turnOnCamera(RinpocheCameraBase.CameraIdentity.CAMERA_IDENTITY_REAR_FACING,
                    rotation);
        }
    }

    public void turnOnFrontFacingCamera(int rotation)
    {
        if(m_glRenderer != null)
        {
            m_glRenderer.turnOnCamera(RinpocheCameraBase.CameraIdentity.CAMERA_IDENTITY_FRONT_FACING,
                    rotation);
        }
    }

    public void turnOffCamera()
    {
        if(m_glRenderer != null)
        {
            m_glRenderer.turnOffCamera();
        }
    }

    public void takePhoto()
    {
        if(m_glRenderer != null)
        {
            m_glRenderer.takePhoto();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(m_glRenderer != null)
        {
            m_glRenderer.onResume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(m_glRenderer != null)
        {
            m_glRenderer.onPause();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if( m_gesture_is_end )
        {
            m_gesture_is_end = false;
            // Control id TOUCH_BEGAN with no payload is posted before the detector sees this
            // event, so it precedes any gesture record of the sequence.
            m_nativeAPI.postMessage( NativeAPI.DJ3D_GESTURE, NativeAPI.DJ3D_GESTURE_CTRLID_TOUCH_BEGAN, null );
        }

        // Fed before the action switch, so any record the detector posts for this event, such as a
        // fling on lift, comes before the end record below.
        m_gesture_detector.onTouchEvent(event);

        switch( event.getActionMasked() )
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                m_gesture_is_end = true;

                // A pan record with no locations and pointer bits 0 marks the end of the touch
                // sequence.
                Touch2 _touch = new Touch2();
                _touch.m_gesture_category = Touch2.GC_PAN_GESTURE;
                _touch.m_timestamp = event.getEventTime()/1000.0;
                m_nativeAPI.postMessage( NativeAPI.DJ3D_GESTURE, 0, _touch );

                if(m_is_longpress)
                {
                    m_is_longpress = false;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                // Movement after a long press reaches the native side only through this call.
                if(m_is_longpress)
                {
                    postGesturePanMessage(event);
                }
            }
            break;
        }

        // Returning true for every action, including down, keeps this view receiving the rest of
        // each sequence.
        return true;
    }
}
