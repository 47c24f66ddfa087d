/*
 * One gesture record sent with DJ3D_GESTURE messages: category and status codes, a bit set of down
 * pointers, a time in seconds and up to four points. Loading the class runs nativeInit.
 * RinpocheGLView stores fling velocity in the second point, and an all-default pan record marks a
 * touch end.
 */
package com.talverix.rinpoche;

import android.graphics.PointF;

public class Touch2
{
	public static final int GC_UNKNOWN = 0;
    public static final int GC_ONE_FINGER_SINGLE_TAP = 4;
    public static final int GC_ONE_FINGER_DOUBLE_TAP = 8;
    public static final int GC_ONE_FINGER_LONG_PRESS = 12;
    public static final int GC_ONE_FINGER_FLICK = 16;
    public static final int GC_ONE_FINGER_PAN  = 20;
    public static final int GC_TWO_FINGER_PAN = 21;
    public static final int GC_TWO_FINGER_PINCH = 25;
    public static final int GC_TWO_FINGER_ROTATE = 29;
    	
    public static final int GC_PAN_GESTURE = 33;
    
    public static final int GS_UNKNOWN = 0;
    public static final int GS_BEGAN = 1;
    public static final int GS_CONTINUED = 2;
    public static final int GS_ENDED = 3;
    
	
	public int m_gesture_category = GC_UNKNOWN;
	public int m_gesture_status = GS_UNKNOWN;
	
	public int m_pointer_status = 0;	
	public double m_timestamp = 0.0f;	
	public PointF[] m_locations = new PointF[4];
	
	private static native void nativeInit();
	static
	{
		nativeInit();
	}
}
