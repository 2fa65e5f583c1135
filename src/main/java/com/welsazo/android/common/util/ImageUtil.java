package com.welsazo.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A convenient util for resizing a camera photo.
 */
public final class ImageUtil {

	private static final String[] exifTags = {
			ExifInterface.TAG_MAKE,
			ExifInterface.TAG_MODEL,
			ExifInterface.TAG_DATETIME, 
			ExifInterface.TAG_FLASH,
			ExifInterface.TAG_ORIENTATION,
			ExifInterface.TAG_WHITE_BALANCE,
			ExifInterface.TAG_IMAGE_WIDTH,
			ExifInterface.TAG_IMAGE_LENGTH,
			ExifInterface.TAG_GPS_LATITUDE,
			ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF };

	private static final String[] exifCopyTags = {
		ExifInterface.TAG_MAKE,
		ExifInterface.TAG_MODEL,
		ExifInterface.TAG_GPS_LATITUDE,
		ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE,
		ExifInterface.TAG_GPS_LONGITUDE_REF };

	
	/**
	 * Saves reduced size image of input file and returns true on success.
	 */
	public static boolean saveScaledImage(String inSrc, int reqSize, float inRotate, String inDst) {
		Bitmap aResizedBitmap = null;
		Bitmap aBitmap = null;
		OutputStream aFOS = null;
		boolean isSuccess = false;
		try {
        	// Calculate inSampleSize
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	// This pass reads only outWidth and outHeight and allocates no pixels, so a large
        	// photo can be measured before its sample size is picked.
        	opts.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(inSrc, opts);

        	int aImageW = opts.outWidth;
        	int aImageH = opts.outHeight;
        	
        	// Find the sample size by halving the image until it gets close to reqSize.
        	int aScale = 1;
	        while (true) {
	            // A reqSize of zero or less stops at once, so the image is decoded at full size
	            // and never scaled. Otherwise counting stops when either half would drop below
	            // reqSize. Example: 4000x3000 with reqSize 800 halves once to 2000x1500, then
	            // stops because 750 < 800, leaving aScale 2.
	            if ((reqSize <= 0) || ((aImageW / 2) < reqSize) || ((aImageH / 2) < reqSize)) {
	                break;
	            }
	            aImageW /= 2;
	            aImageH /= 2;
	            aScale *= 2;
	        }
			
            // Decode to bitmap. Sample size hould close to the max image size.
            BitmapFactory.Options aOpts = new BitmapFactory.Options();
            aOpts.inSampleSize = aScale;
            aOpts.inDither = false; //!< If dither is true, the decoder will attempt to dither the decoded image.
            aOpts.inScaled = false; 
			aBitmap = android.graphics.BitmapFactory.decodeFile(inSrc, aOpts);
			
			if(aBitmap!=null) {
				int aBitmapW = aBitmap.getWidth();
				int aBitmapH = aBitmap.getHeight();
							
				// Rotate.
				Matrix aMatrix = new Matrix();
				
				// Scale (maintain aspect ratio).
				if((reqSize > 0) && (aBitmapW > reqSize || aBitmapH > reqSize)) {
					float aScaleX = reqSize*1.0f/aBitmapW;
					// The longer side decides the factor, so both sides fit reqSize. Example:
					// 1200x1600 with reqSize 800 gives 0.5, which is 600x800.
					if(aBitmapH > aBitmapW) aScaleX = reqSize*1.0f/aBitmapH;
					aMatrix.preScale(aScaleX, aScaleX);
				}
				
				aMatrix.postRotate(inRotate);
				
				aResizedBitmap = Bitmap.createBitmap(
						aBitmap, 0, 0, aBitmapW, aBitmapH, aMatrix, true);
				
				if(aResizedBitmap!=null) {
					aFOS = new FileOutputStream(inDst);
					
					if(inDst.toLowerCase().endsWith("jpg") || inDst.toLowerCase().endsWith("jpeg")) {
						isSuccess = aResizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, aFOS);
					} else if(inDst.toLowerCase().endsWith("png")) {
						isSuccess = aResizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, aFOS);
					}
					aResizedBitmap = BitmapUtils.recycleBitmap(aResizedBitmap);
				}
				
				aBitmap = BitmapUtils.recycleBitmap(aBitmap);
				
				// Copying must come before the orientation reset below. The copied list includes
				// the source orientation, which would otherwise claim a second rotation on pixels
				// that are already turned.
				if(isSuccess) {
					copyExifAttributes(inSrc, inDst, exifTags);
				}
				// The pixels are already rotated, so reset the orientation tag.
				try {
					ExifInterface aExifIntf = new ExifInterface(inDst);
					aExifIntf.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
					// The copied size tags describe the source, so write the output's own size.
					BitmapFactory.Options aDstOpts = new BitmapFactory.Options();
					aDstOpts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(inDst, aDstOpts);
					if(aDstOpts.outWidth > 0 && aDstOpts.outHeight > 0) {
						aExifIntf.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(aDstOpts.outWidth));
						aExifIntf.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(aDstOpts.outHeight));
					}
					aExifIntf.saveAttributes();
				} catch (Exception e) { }
			}
		} catch (FileNotFoundException e) {
            
		} finally {
			// The stream is closed on every path, including when no format matched.
			try {
			    if(aFOS!=null) aFOS.close();
			} catch (Exception e) { }
			aBitmap = BitmapUtils.recycleBitmap(aBitmap);
			aResizedBitmap = BitmapUtils.recycleBitmap(aResizedBitmap);
		}
		return isSuccess;
	}
	
	/**
	 * Given an image w,h, returns the image resized to cover a thumbnail area of about 60x60 and cropped to fit it.
	 * 
	 * Bitmap creation is expensive! Users are responsible for caching and reclaiming memory!
	 * @param inOriginal The original image
	 * @return A thumbnail created from the inOriginal image or null if inOriginal is null
	 */
	public static Bitmap createThumbnail(Bitmap inOriginal) {
		Bitmap aScaledBitmap = null;
		if(inOriginal != null) {
			int aImageW = inOriginal.getWidth();
			int aImageH = inOriginal.getHeight();
			
			// We want to make sure that the image covers the whole output area
			// and the image is in the center.
			// So we calculate what the scale factor has to convert it to,
			// then crop the scaled image around its center.
			
			// Landscape images get 60x59, portrait images 59x60.
			int aThumbnailW = 60;
			int aThumbnailH = 59;
			if (aImageW < aImageH) {
				aThumbnailW = 59;
				aThumbnailH = 60;
			} else if (aImageW > aImageH) {
			} else {
				// it is square, use 60x60.
				aThumbnailH = 60;
			}
			// Taking the larger factor makes the scaled image cover the whole target, and the
			// excess is cropped. Example: 236x118 aims at 60x59. The factors are 0.254 and 0.5, so
			// 0.5 gives 118x59, and the crop starts at x = (118 - 60) / 2 = 29.
			float aScaleFactor = Math.max(aThumbnailW*1.0f/aImageW, aThumbnailH*1.0f/aImageH);
			int aScaledW = (int)(aImageW * aScaleFactor);
			int aScaledH = (int)(aImageH * aScaleFactor);
			aScaledBitmap = Bitmap.createScaledBitmap(inOriginal, aScaledW, aScaledH, true);
			
			// Crop the image (centered).
			// At this point width and/or height of the image may be too big, we need to clip off the boundaries.
			aScaledW = aScaledBitmap.getWidth();
			aScaledH = aScaledBitmap.getHeight();
			int aOffsetX = (aScaledW - aThumbnailW) / 2;
			// The int casts above can leave a side a pixel short of the target, so offsets and
			// sizes are clamped to keep the crop inside the scaled bitmap.
			if (aOffsetX < 0) aOffsetX = 0;
			int aOffsetY = (aScaledH - aThumbnailH) / 2;
			if (aOffsetY <0) aOffsetY = 0;
			if (aThumbnailW > aScaledW) aThumbnailW = aScaledW;
			if (aThumbnailH > aScaledH) aThumbnailH = aScaledH;

			Bitmap croppedBitmap = Bitmap.createBitmap(aScaledBitmap, aOffsetX, aOffsetY, aThumbnailW, aThumbnailH);
			// The intermediate is freed only when it is neither the result nor the caller's
			// original. createScaledBitmap can hand back its source when the size is unchanged.
			if(croppedBitmap != aScaledBitmap && aScaledBitmap != inOriginal) {
				aScaledBitmap = BitmapUtils.recycleBitmap(aScaledBitmap);
			}
			aScaledBitmap = croppedBitmap;
		}
		return aScaledBitmap;
	}
	
	/**
	 * Decode image file to bitmap with size of reqSize.
	 * If no rotation is given, it rotates and flips the bitmap according to its exif orientation.
	 * @throws OutOfMemoryError When we run out of memory so the caller may properly deal with the situation.
	 */
	public static Bitmap decodeSampledBitmap(String inSrc, int reqSize, float inRotate, boolean isMirror)
		throws OutOfMemoryError {
        Bitmap decodedBitmap = null;
        Bitmap aBitmap = null;
        try {
        	// Calculate inSampleSize
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	opts.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(inSrc, opts);

        	int aImageW = opts.outWidth;
        	int aImageH = opts.outHeight;
        	Log.d("Streamzoo", "Original image w,h:" + aImageW + "," + aImageH);
        	
        	// Find the sample size by halving the image until it gets close to reqSize.
        	int aScale = 1;
	        while (true) {
	            if ((aImageW / 2) < reqSize || (aImageH / 2) < reqSize) {
	                break;
	            }
	            aImageW /= 2;
	            aImageH /= 2;
	            aScale *= 2;
	        }
            
            // Decode to bitmap. Sample size hould close to the max image size.
            BitmapFactory.Options aOpts = new BitmapFactory.Options();
            aOpts.inSampleSize = aScale;
            aOpts.inDither = false; //!< If dither is true, the decoder will attempt to dither the decoded image.
            aOpts.inScaled = false; 
            // Every pixel takes four bytes, so a 2000x1500 result needs about 12 MB. That is why
            // OutOfMemoryError is handled separately below.
            aOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodedBitmap = BitmapFactory.decodeFile(inSrc, aOpts);
            
            // If decoding failed, decodedBitmap is null, and the exception this raises is caught
            // below, returning null.
            int aBitmapW = decodedBitmap.getWidth();
            int aBitmapH = decodedBitmap.getHeight();
            
            // Scale down so the longer side fits reqSize; the image is never enlarged.
			float aScaleFactor = reqSize*1.0f/(aBitmapW*1.0f);
			if(aBitmapH > aBitmapW) {
				aScaleFactor = reqSize*1.0f/(aBitmapH*1.0f);
			}
			if(aScaleFactor > 1) {
				aScaleFactor = 1;
			}
			
        	// Rotate.
			float aXflip = 1.0f;
			float aYflip = 1.0f;
			float aRotation = inRotate;
			// EXIF is read only when inRotate is exactly 0. Any other value replaces the EXIF
			// rotation and its flips.
			if(aRotation == 0) {
				ExifInterface aExifIntf = new ExifInterface(inSrc);
				int aRotationDegs = aExifIntf.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch(aRotationDegs) {
				case ExifInterface.ORIENTATION_NORMAL:
					aXflip = 1.0f;
					aYflip = 1.0f;
					aRotation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					aXflip = 1.0f;
					aYflip = 1.0f;
					aRotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					aXflip = 1.0f;
					aYflip = 1.0f;
					aRotation = -180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					aXflip = 1.0f;
					aYflip = 1.0f;
					aRotation = -90;
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					aXflip = -1.0f;
					aYflip = 1.0f;
					aRotation = 0;
					break;							
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					aXflip = -1.0f;
					aYflip = 1.0f;
					aRotation = 180;							
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					aXflip = -1.0f;
					aYflip = 1.0f;
					aRotation = 90;							
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					aXflip = -1.0f;
					aYflip = 1.0f;
					aRotation = -90;							
					break;
				default:
					aXflip = 1.0f;
					aYflip = 1.0f;
					aRotation = 0;	
				}
			}
			
			Matrix aMatrix = new Matrix();
			// Flip (mirror).
			if(isMirror == true) {
				// Mirroring negates the x factor on top of the EXIF flip, so a mirrored request on
				// a flipped orientation cancels out to no flip.
				aMatrix.preScale(-aXflip * aScaleFactor, aYflip * aScaleFactor);
			} else {
				aMatrix.preScale(aXflip * aScaleFactor, aYflip * aScaleFactor);
			}
			
			aMatrix.postRotate(aRotation, aBitmapW/2, aBitmapH/2);
			aBitmap = Bitmap.createBitmap(
					decodedBitmap, 0, 0, aBitmapW, aBitmapH, aMatrix, true);
			// createBitmap can return its source for an identity matrix. The source is then the
			// result and must not be recycled.
			if (decodedBitmap != aBitmap) {
				decodedBitmap = BitmapUtils.recycleBitmap(decodedBitmap);
			}
						
		} catch (OutOfMemoryError oome) {
			//The image can be too big to fit in memory.
			//FIXME:We can display an error to the user telling them the image was too large.
			decodedBitmap = BitmapUtils.recycleBitmap(decodedBitmap);
			aBitmap = BitmapUtils.recycleBitmap(aBitmap);
			// Memory is released before rethrowing so the caller can recover.
			throw oome;
        } catch (Exception e) {
        	//Bad Filename related exception. Ignoring.
        	decodedBitmap = BitmapUtils.recycleBitmap(decodedBitmap);
        	aBitmap = BitmapUtils.recycleBitmap(aBitmap);
        	return null;
        } finally {
        	// The decoded bitmap is freed on every path unless it is itself the bitmap being
        	// returned.
        	if(aBitmap != decodedBitmap) {
        		decodedBitmap = BitmapUtils.recycleBitmap(decodedBitmap);
        	}
        } 
        return aBitmap;
	}
	
	/**
	 * Copy exif attributes.
	 */
	private static void copyExifAttributes(String inSrc, String inDst, String[] inTagList) {
		try {
			boolean isAnyValueSet = false;
			ExifInterface aSrcIntf = new ExifInterface(inSrc);
			ExifInterface aDstIntf = new ExifInterface(inDst);
			
			for(int i=0; i<inTagList.length; i++) {
				String aTagValue = aSrcIntf.getAttribute(inTagList[i]);
				// Blank source values are skipped, so any value already in the destination
				// survives.
				if(StringUtil.isNotBlank(aTagValue)) {
					aDstIntf.setAttribute(inTagList[i], aTagValue);
					isAnyValueSet = true;
				}
			}
			
			// The destination is rewritten only when at least one tag was set.
			if(isAnyValueSet == true) {
				aDstIntf.saveAttributes();
			}
			
		} catch (IOException e) {
			// Error accessing Exif file... Ignoring.
		}
	}
	
    /**
     * Copy exif info.
     */
	public static void copyExif(String inSrc, String inDst) {
		copyExifAttributes(inSrc, inDst, exifCopyTags);
	}
	
	public static boolean isImageType(String mimeType){
		return 	mimeType != null && mimeType.startsWith("image");
	}
	public static boolean isVideoType(String mimeType){
		return 	mimeType != null && mimeType.startsWith("video");
	}
	public static String getMimeType(String filePath){
		String mime = null;
		
		// Only a lowercase ".jpg" ending or a "3gp" ending is recognised. Anything else, including
		// null, yields null.
		if(filePath != null && filePath.endsWith(".jpg"))
			mime = "image/jpeg";
		else if (filePath != null && filePath.endsWith("3gp"))
			mime = "video/3gpp";
		
		return mime;
	}
}
