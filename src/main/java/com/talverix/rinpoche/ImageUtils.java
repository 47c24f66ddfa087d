/*
 * Holds one bitmap that load, rotate, flip and scale replace in turn, and that crop, getBitmap and
 * the save methods read without changing. Both load overloads cap the longer edge at
 * MAX_IMAGE_SIZE while keeping the aspect ratio. The static getOrientation works apart from any
 * instance. It walks the JPEG segments in a byte array to the Exif block and maps its orientation
 * tag to a rotation in degrees, using pack to read big- or little-endian integers.
 */
package com.talverix.rinpoche;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageUtils
{
	private Bitmap m_bmp = null;

	private static final String EXIF_TAG = "Rinpoche.Exif";

	public ImageUtils()
	{
		m_bmp = null;
	}

	public ImageUtils(Bitmap bmp)
	{
		m_bmp = bmp;
	}

	public boolean load(String fileName)
	{
		boolean success = false;
		m_bmp = null;
		do
		{
			try
			{
				m_bmp = BitmapFactory.decodeFile(fileName);
				if (m_bmp == null) break;

				int _width  = m_bmp.getWidth();
				int _height = m_bmp.getHeight();
				if (_width <= 0 || _height <= 0) break;

				// Example: 3000x1500 has ratio 2, so it becomes 2048x1024; a square or portrait
				// image takes the else branch and gets height 2048.
				if (_width > MAX_IMAGE_SIZE || _height > MAX_IMAGE_SIZE)
				{
					float _ratio = (float)_width / (float)_height;
					if (_ratio > 1)
					{
						_width  = MAX_IMAGE_SIZE;
						_height = (int)((float)_width / _ratio);
					}
					else
					{
						_height = MAX_IMAGE_SIZE;
						_width  = (int)((float)_height * _ratio);
					}
					m_bmp   = Bitmap.createScaledBitmap(m_bmp, _width, _height, true);
				}

				success = (m_bmp != null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				m_bmp   = null;
			}
			break;
		}while(false);
		return success;
	}

	public boolean load(byte[] data)
	{
		boolean success = false;
		m_bmp = null;
		do
		{
			try
			{
				m_bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (m_bmp == null) break;

				int _width  = m_bmp.getWidth();
				int _height = m_bmp.getHeight();
				if (_width <= 0 || _height <= 0) break;

				if (_width > MAX_IMAGE_SIZE || _height > MAX_IMAGE_SIZE)
				{
					float _ratio = (float)_width / (float)_height;
					if (_ratio > 1)
					{
						_width  = MAX_IMAGE_SIZE;
						_height = (int)((float)_width / _ratio);
					}
					else
					{
						_height = MAX_IMAGE_SIZE;
						_width  = (int)((float)_height * _ratio);
					}
					m_bmp   = Bitmap.createScaledBitmap(m_bmp, _width, _height, true);
				}

				success = (m_bmp != null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				m_bmp   = null;
			}
			break;
		}while(false);
		return success;
	}

	public boolean rotate(int degree)
	{
		boolean success = false;
		do
		{
			if (m_bmp == null) break;
			if (m_bmp.getWidth() <= 0 || m_bmp.getHeight() <= 0) break;
			// Any multiple of 360, including negatives such as -360, counts as success without
			// making a new bitmap.
			if ((degree % 360) == 0)
			{
				success = true;
				break;
			}

			Matrix _mat = new Matrix();
			_mat.postRotate(degree);
			m_bmp = Bitmap.createBitmap(m_bmp, 0, 0, m_bmp.getWidth(), m_bmp.getHeight(), _mat, true);
			if (m_bmp == null) break;

			success = true;
			break;
		}while(false);
		return success;
	}

	public boolean flip(boolean horizontal, boolean vertical)
	{
		boolean success = false;
		do
		{
			if (m_bmp == null) break;
			if (m_bmp.getWidth() <= 0 || m_bmp.getHeight() <= 0) break;
			if (!horizontal && !vertical)
			{
				success = true;
				break;
			}

			Matrix _mat = new Matrix();
			float _x = 1, _y = 1;
			if (horizontal) { _x = -1; }
			if (vertical) { _y = -1; }
			// A scale of -1 on an axis mirrors it; with both flags set, the result equals a
			// 180-degree turn.
			_mat.preScale(_x, _y);
			m_bmp = Bitmap.createBitmap(m_bmp, 0, 0, m_bmp.getWidth(), m_bmp.getHeight(), _mat, true);
			if (m_bmp == null) break;

			success = true;
			break;
		}while(false);
		return success;
	}

	public boolean scale(int newWidth, int newHeight)
	{
		boolean success = false;
		do
		{
			if (m_bmp == null) break;
			if (newWidth <= 0 || newHeight <= 0) break;
			if (m_bmp.getWidth() != newWidth || m_bmp.getHeight() != newHeight)
			{
				m_bmp = Bitmap.createScaledBitmap(m_bmp, newWidth, newHeight, true);
			}

			success = true;
			break;
		}while(false);
		return success;
	}

	public Bitmap getBitmap()
	{
		return m_bmp;
	}

	/**
	 * Returns a new bitmap and leaves m_bmp untouched; a rectangle outside the image makes
	 * createBitmap throw, which yields null.
	 */
	public Bitmap crop(int left, int top, int width, int height)
	{
		Bitmap bitmap = null;
		do
		{
			if (m_bmp == null) break;
			try
			{
				bitmap = Bitmap.createBitmap(m_bmp, left, top, width, height);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		} while (false);
		return bitmap;
	}

	public boolean saveAsJpeg(String fileName)
	{
		boolean saved = false;
		do
		{
			if (m_bmp == null) break;
			try
			{
				OutputStream _out = new FileOutputStream(fileName);
				if (m_bmp.compress(Bitmap.CompressFormat.JPEG, 95, _out))
				{
					_out.flush();
					_out.close();
					saved   = true;
				}
				else
				{
					_out.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		} while (false);
		return saved;
	}

	public boolean saveAsPng(String fileName)
	{
		boolean saved = false;
		do
		{
			if (m_bmp == null) break;
			try
			{
				OutputStream _out = new FileOutputStream(fileName);
				// PNG is lossless, so the quality argument 0 does not lower image quality.
				if (m_bmp.compress(Bitmap.CompressFormat.PNG, 0, _out))
				{
					_out.flush();
					_out.close();
					saved   = true;
				}
				else
				{
					_out.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		} while (false);
		return saved;
	}

	public static final int     MAX_IMAGE_SIZE         = 2048;

	private static final int    EXIF_MARKER            = 0xE1;

	private static final int    TAG_SIZE               = 12;

	private static final short  TAG_ORIENTATION        = 0x112;

	private static final int    TIFF_BIG_ENDIAN        = 0x4D4D002A;

	private static final int    TIFF_LITTLE_ENDIAN     = 0x49492A00;

	public static int getOrientation(byte[] jpeg)
	{
		if (jpeg != null)
		{
			int offset = 0;
			int length = 0;

			// Each segment starts with 0xFF, and extra 0xFF bytes are fill that gets skipped.
			// Markers 0xD8 and 0x01 carry no length. 0xD9 and 0xDA end the search, since only
			// image data or the end follows them.
			while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF)
			{
				int marker = jpeg[offset] & 0xFF;

				if (marker == 0xFF)
				{
					continue;
				}
				offset++;

				if (marker == 0xD8 || marker == 0x01)
				{
					continue;

				}
				if (marker == 0xD9 || marker == 0xDA)
				{
					break;
				}

				// The segment length is big-endian and counts its own two bytes, so offset +
				// length lands on the next marker.
				length = pack(jpeg, offset, 2, false);
				if (length < 2 || offset + length > jpeg.length)
				{
					Log.e(EXIF_TAG, "Invalid length");
					return 0;
				}
				// For the Exif segment, the 8 bytes skipped are the 2-byte length and a 6-byte
				// identifier, which leaves offset at the TIFF header.
				if (marker == (EXIF_MARKER & 0xFF) && length >= 8 &&
					pack(jpeg, offset + 2, 4, false) == 0x45786966 &&
					pack(jpeg, offset + 6, 2, false) == 0)
				{
					offset += 8;
					length -= 8;
					break;
				}

				offset += length;
				length = 0;
			}

			// Length still holds the remaining Exif bytes only when that segment was found; every
			// other exit from the loop leaves it at 0.
			if (length > 8)
			{

				int tag = pack(jpeg, offset, 4, false);
				if (tag != TIFF_BIG_ENDIAN && tag != TIFF_LITTLE_ENDIAN)
				{
					Log.e(EXIF_TAG, "Invalid byte order");
					return 0;
				}
				boolean littleEndian = (tag == TIFF_LITTLE_ENDIAN);

				// The first directory offset is relative to the TIFF header; adding 2 moves past
				// its 2-byte entry count, which is read back at offset - 2.
				final int ifdOffset = pack(jpeg, offset + 4, 4, littleEndian) + 2;
				if (ifdOffset < 10 || ifdOffset > length)
				{
					Log.e(EXIF_TAG, "Invalid offset");
					return 0;
				}
				offset += ifdOffset;
				length = length - ifdOffset;

				int tagOffset = -1;
				int count = pack(jpeg, offset - 2, 2, littleEndian);
				// Entries are 12 bytes, with the tag in the first two and the value 8 bytes in.
				// Scanning stops after count entries or when fewer than 12 bytes remain.
				while (count-- > 0 && length >= TAG_SIZE)
				{
					tag = pack(jpeg, offset, 2, littleEndian);
					if (tag == TAG_ORIENTATION)
					{
						tagOffset = offset + 8;
						break;
					}
					offset += TAG_SIZE;
					length -= TAG_SIZE;
				}

				if (tagOffset != -1)
				{
					int orient = pack(jpeg, tagOffset, 2, littleEndian);
					// Orientation codes other than 1, 3, 6 and 8 are reported as 0, as are all
					// parse failures.
					switch (orient)
					{
						case 1:
							return 0;
						case 3:
							return 180;
						case 6:
							return 90;
						case 8:
							return 270;
					}
					Log.i(EXIF_TAG, "Unsupported orientation");
					return 0;
				}
			}
			Log.i(EXIF_TAG, "Orientation not found");
		}

		return 0;
	}

	/**
	 * Reads length bytes as an unsigned big-endian integer, or from the last byte backwards for
	 * little-endian. For example, bytes 12 34 give 0x1234, or 0x3412 when littleEndian is set.
	 * Lengths above 4 drop the high bytes.
	 */
	private static int pack(byte[] bytes, int offset, int length, boolean littleEndian)
	{
		int step = 1;
		if (littleEndian)
		{
			offset += length - 1;
			step = -1;
		}

		int value = 0;
		while (length-- > 0)
		{
			value = (value << 8) | (bytes[offset] & 0xFF);
			offset += step;
		}

		return value;
	}
}
