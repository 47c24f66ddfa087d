/*
 * Wraps one gallery image path and id, and produces from it either a full bitmap capped at 2048
 * pixels per edge or a 256-pixel square JPEG thumbnail written to a temporary file. Thumbnail
 * paths are cached per image id in a map shared by all instances. The constructor therefore picks
 * up a thumbnail made earlier for the same id, and getThumbnail only regenerates one when that
 * file is missing. Both paths decode through loadPhoto or loadThumbnail and then
 * correctOrientation, which rotates pixels to match the file's Exif orientation tag. Decoding
 * failures are swallowed and reported as a null result.
 */
package com.talverix.rinpoche;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AndroidGalleryPhoto
{
	private String           m_image_id;
	private String           m_image_path;
	private String           m_thumbnail;

	private static PhotoThumbnailMap    m_photo_thumbnail_map = new PhotoThumbnailMap();

	private static final int ThumbnailEdgeLength = 256;
	/**
	 * Power-of-two sample sizes; loadThumbnail rounds its edge ratio down to one of these.
	 */
	private static final int[] ZoomLevels = {
		1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048
	};

	// getPhoto加载照片时，photo最长边不能大于2048
	public static final int MaxPhotoEdgeLength   = 2048;

	private AndroidGalleryPhoto(String a_image_path, String a_image_id)
	{
		m_image_path      = a_image_path;
		m_image_id        = a_image_id;
		// The cached path may name a file that has since disappeared, so isThumbnailValid checks
		// it before reuse.
		m_thumbnail       = m_photo_thumbnail_map.queryThumbnail(m_image_id);
	}

	public static AndroidGalleryPhoto MakePhoto(String a_image_path, String a_image_id)
	{
		return new AndroidGalleryPhoto(a_image_path, a_image_id);
	}

	public String getImageId()
	{
		return m_image_id;
	}

	public String getImagePath()
	{
		return m_image_path;
	}

	public boolean isPhotoValid()
	{
		if (m_image_path == null) return false;

		File _file = new File(m_image_path);
		return (_file.exists() && _file.isFile());
	}

	public boolean isThumbnailValid()
	{
		if (m_thumbnail == null) return false;

		File _file = new File(m_thumbnail);
		return (_file.exists() && _file.isFile());
	}

	/**
	 * Returns null when the file is missing or decoding throws; otherwise returns the image scaled
	 * so neither edge exceeds MaxPhotoEdgeLength.
	 */
	public Bitmap getPhoto()
	{
		Bitmap _bmp = null;
		if (isPhotoValid())
		{
			try
			{
				_bmp = loadPhotoWithSizeLimit(m_image_path,
					MaxPhotoEdgeLength, MaxPhotoEdgeLength);
			}
			catch(Exception e)
			{}
		}
		return _bmp;
	}

	public String getThumbnail(NativeAPI a_native_api)
	{
		if (!isPhotoValid())
		{
			Log.d("Rinpoche", "AndroidGalleryPhoto getThumbnail quit due to invalid photo");
			return null;
		}

		if (!isThumbnailValid())
		{
			do
			{
				try
				{
					Bitmap _bmp = loadThumbnail(m_image_path);
					if (_bmp == null)
					{
						Log.d("Rinpoche", "AndroidGalleryPhoto getThumbnail failed in loading photo!!");
						break;
					}

					String _thumbnail_file = a_native_api.getTempJpgFileName();
					OutputStream _out = new FileOutputStream(_thumbnail_file);
					try
					{
						// The path is stored and shared only after compress succeeds, so a failed
						// write leaves m_thumbnail unchanged, possibly null.
						if (_bmp.compress(Bitmap.CompressFormat.JPEG, 95, _out))
						{
							_out.flush();
							m_thumbnail = _thumbnail_file;
							m_photo_thumbnail_map.setThumbnail(m_image_id, m_thumbnail);
						}
					}
					finally
					{
						_out.close();
					}
				}
				catch (Exception e)
				{
					Log.e("Rinpoche", e.toString());
				}
				break;
			}while(false);
		}

		return m_thumbnail;
	}

	private Bitmap loadThumbnail(String a_file_name)
	{
		Bitmap _bmp = null;
		do
		{
			try
			{
				// 先只读取尺寸，按短边/ThumbnailEdgeLength选取不大于它的2的幂作为采样率，
				// 再裁成正方形并缩放到ThumbnailEdgeLength
				BitmapFactory.Options _options = new BitmapFactory.Options();
				// This bounds-only pass fills outWidth and outHeight without allocating pixels, so
				// the sample size can be chosen before the real decode.
				_options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(a_file_name, _options);

				int _zoom_level;
				if (_options.outWidth < _options.outHeight)
				{
					_zoom_level = _options.outWidth / ThumbnailEdgeLength;
				}
				else
				{
					_zoom_level = _options.outHeight / ThumbnailEdgeLength;
				}

				// Example: a short edge of 3000 gives 3000/256 = 11; ZoomLevels[4] = 16 exceeds
				// 11, so 8 is used. Ratios of 2048 or more match no entry and stay unrounded.
				// Values of 0 or 1 pass through, and BitmapFactory treats sample sizes of 1 or
				// less as 1.
				if (_zoom_level > 1)
				{
					for (int i = 0; i < ZoomLevels.length - 1; ++i)
					{
						if (ZoomLevels[i + 1] > _zoom_level)
						{
							_zoom_level = ZoomLevels[i];
							break;
						}
					}
				}

				_options.inJustDecodeBounds = false;
				_options.inSampleSize = _zoom_level;
				_bmp = BitmapFactory.decodeFile(a_file_name, _options);
				if (_bmp == null) break;

				int _w = _bmp.getWidth();
				int _h = _bmp.getHeight();
				// Centre crop to a square on the shorter edge, e.g. 400x300 keeps columns 50 to
				// 349.
				if (_w > _h)
				{
					_bmp = Bitmap.createBitmap(_bmp, (_w - _h) / 2, 0, _h, _h);
				}
				else if (_w < _h)
				{
					_bmp = Bitmap.createBitmap(_bmp, 0, (_h - _w) / 2, _w, _w);
				}

				if (_w != ThumbnailEdgeLength
					|| _h != ThumbnailEdgeLength)
				{
					_bmp = Bitmap.createScaledBitmap(_bmp,
						ThumbnailEdgeLength, ThumbnailEdgeLength, false);
				}

				_bmp = correctOrientation(_bmp, a_file_name);
			}
			catch (Exception | Error e)
			{
				_bmp = null;
			}
			break;
		}while(false);
		return _bmp;
	}

	public static Bitmap loadPhotoWithSizeLimit(String a_file_name,
		int a_max_width, int a_max_height)
	{
		Bitmap _bmp = null;
		do
		{
			_bmp = loadPhoto(a_file_name);
			if (_bmp == null) break;

			int _w = _bmp.getWidth();
			int _h = _bmp.getHeight();
			// Returns the decoded bitmap unscaled when either size has no area or it already fits.
			if (_w * _h <= 0
				|| a_max_width * a_max_height <= 0
				|| (_w <= a_max_width && _h <= a_max_height))
			{
				break;
			}

			// Fits the image inside the box while keeping its aspect ratio. Example: 4000x3000 has
			// ratio 1.333, so width becomes 2048 and height 2048/1.333 = 1536. A 3000x4000 image
			// takes the else branch and becomes 1536x2048. Square images also go to the
			// height-first branch.
			float _ratio = (float)_w / (float)_h;
			if (_ratio > 1)
			{
				_w = a_max_width;
				_h = (int)((float)_w / _ratio);
				if (_h > a_max_height)
				{
					_h = a_max_height;
					_w = (int)((float)_h * _ratio);
				}
			}
			else
			{
				_h = a_max_height;
				_w = (int)((float)_h * _ratio);
				if (_w > a_max_width)
				{
					_w = a_max_width;
					_h = (int)((float)_w / _ratio);
				}
			}
			if (_w > 0 && _h > 0)
			{
				_bmp = Bitmap.createScaledBitmap(_bmp, _w, _h, true);
			}
			break;
		}while(false);
		return _bmp;
	}

	public static Bitmap loadPhoto(String a_file_name)
	{
		Bitmap _bmp = null;
		do
		{
			try
			{
				BitmapFactory.Options _options = new BitmapFactory.Options();
				_options.inJustDecodeBounds = true;
				// This bounds pass only feeds the log line; the full decode below has no sample
				// size, so the whole image is loaded at native resolution.
				BitmapFactory.decodeFile(a_file_name, _options);

				Log.d("Rinpoche", String.format("AndroidGalleryPhoto::loadPhoto, photo name = \"%s\", width = %d, height = %d",
					a_file_name, _options.outWidth, _options.outHeight));

				_bmp = BitmapFactory.decodeFile(a_file_name);
				if (_bmp == null) break;

				_bmp = correctOrientation(_bmp, a_file_name);
			}
			catch (Exception e)
			{}
			catch (Error e)
			{}
			break;
		}while(false);
		return _bmp;
	}

	/**
	 * Only the three rotation codes change pixels; the flip, transpose and transverse codes are
	 * just logged and the bitmap is returned as is. For 90 and 270 degrees, width and height swap.
	 * If the Exif data cannot be read, the input bitmap is returned unchanged.
	 */
	public static Bitmap correctOrientation(Bitmap _bmp, String a_file_name)
	{
		if (_bmp == null) return _bmp;

		try
		{
			ExifInterface exifInterface = new ExifInterface(a_file_name);
			if (exifInterface != null)
			{
				int _orientation_code = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch(_orientation_code)
				{
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					Log.d("Rinpoche", "ExifInterface.ORIENTATION_FLIP_HORIZONTAL");
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					Log.d("Rinpoche", "ExifInterface.ORIENTATION_FLIP_VERTICAL");
					break;
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
				{
					Matrix _mat = new Matrix();
					_mat.postRotate(180);
					_bmp = Bitmap.createBitmap(_bmp, 0, 0, _bmp.getWidth(), _bmp.getHeight(), _mat, true);
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_270:
				{
					Matrix _mat = new Matrix();
					_mat.postRotate(270);
					_bmp = Bitmap.createBitmap(_bmp, 0, 0, _bmp.getWidth(), _bmp.getHeight(), _mat, true);
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_90:
				{
					Matrix _mat = new Matrix();
					_mat.postRotate(90);
					_bmp = Bitmap.createBitmap(_bmp, 0, 0, _bmp.getWidth(), _bmp.getHeight(), _mat, true);
					break;
				}
				case ExifInterface.ORIENTATION_TRANSPOSE:
					Log.d("Rinpoche", "ExifInterface.ORIENTATION_TRANSPOSE");
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					Log.d("Rinpoche", "ExifInterface.ORIENTATION_TRANSVERSE");
					break;
				default:
					break;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("Rinpoche", String.format(
				">>> Exif detection failed on file \"%s\"\n", a_file_name));
		}
		return _bmp;
	}

}
