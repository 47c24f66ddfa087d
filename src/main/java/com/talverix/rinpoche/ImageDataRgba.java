/*
 * Copies a bitmap's pixels into a row-major int array, one colour int per pixel as
 * Bitmap.getPixels returns them. A null bitmap leaves width and height 0 and data null. Loading
 * the class runs nativeInit once.
 */
package com.talverix.rinpoche;

import android.graphics.Bitmap;

public class ImageDataRgba
{
	private int[]  m_data   = null;
	private int    m_width  = 0;
	private int    m_height = 0;

	static private native void nativeInit();
	static
	{
		nativeInit();
	}

	public ImageDataRgba(Bitmap bmp)
	{
		if (bmp == null)
		{
			m_data = null;
		}
		else
		{
			m_width  = bmp.getWidth();
			m_height = bmp.getHeight();
			m_data   = new int[m_width * m_height];
			bmp.getPixels(m_data, 0, m_width, 0, 0, m_width, m_height);
		}
	}

	public int getWidth()
	{
		return m_width;
	}

	public int getHeight()
	{
		return m_height;
	}

	public int[] getData()
	{
		return m_data;
	}

}
