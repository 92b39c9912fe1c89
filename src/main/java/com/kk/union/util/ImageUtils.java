/*
 * Bitmap helpers for writing a PNG file, downscaling to a longest side, and shrinking JPEG output
 * under a size limit. Others turn a photo upright from its EXIF orientation and pick a
 * power-of-two decode sample size. rotateByExif chains readExifRotation into rotateBitmap, which
 * builds through applyMatrix; scaleToMaxSide builds through scaleBitmap. Caught failures come back
 * as return values: an empty path, a null bitmap or a 0 rotation.
 */
package com.kk.union.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.kk.union.log.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    public static String saveAsPng(Bitmap bitmap,String filePath) {
        File file = new File(filePath);
        // An existing file is deleted first; the result of delete is not checked, and the stream
        // then overwrites the path anyway.
        if(file.exists()){
            file.delete();
        }
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(filePath);
            if (null != outStream) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
            }
        } catch (FileNotFoundException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            filePath = "";
        } catch (IOException e) {
            // The FileOutputStream constructor throws only FileNotFoundException, which is caught
            // above, so this IOException comes from flush or close and outStream is non-null here.
            try {
                outStream.close();
            } catch (IOException ignored) {
            }
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            filePath = "";
        }
        // An empty string tells the caller the save failed; on success the input path is returned.
        return filePath;
    }

    public static Bitmap scaleToMaxSide(Bitmap bitmap, int maxSide) {

        // Example: a 2000x1000 bitmap with maxSide 800 gives maxLen 2000, scale 2.5 and an 800x400
        // result; when the longer side already fits, the same bitmap instance is returned.
        int maxLen = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
        Bitmap scaleBitmap = bitmap;
        if (maxLen > maxSide) {
            float scale = maxLen / (float) maxSide;
            scaleBitmap = scaleBitmap(bitmap,
                    (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale));
        }

        return scaleBitmap;
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, double toWidth, double toHeight) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Separate x and y factors map the full source onto toWidth by toHeight, and filter false
        // skips smoothing when the pixels are resampled.
        matrix.postScale((float) toWidth / width, (float) toHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, false);
    }

    public static byte[] compressToLimit(Bitmap bitmap, float maxSize, boolean forcePng) {
        if (bitmap == null) {
            return null;
        }
        // A full-quality JPEG encode is tried first and returned as is when it already fits within
        // maxSize * 1024 bytes, so maxSize is in kilobytes.
        byte[] pngBytes = toJpegBytes(bitmap);
        // 小于最小限制，直接压缩到Jpeg
        if (pngBytes == null || pngBytes.length <= 1024 * maxSize) {
            return pngBytes;
        }

        int maxSide = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();
        // 小于大尺寸800直接从100%进行压缩，否则从10%开始压缩
        int quality = maxSide < 800 ? 100 : 10;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Quality drops by 3 per pass and the loop stops once it reaches 0 or below, returning the
        // last encoding even if it is still over the limit. Starting at 10 it tries 10, 7, 4 and
        // 1, then -2 ends the loop; starting at 100 it tries 100 down to 1.
        while (baos.toByteArray().length / 1024f > maxSize) {
            // 每次多压缩3%
            quality -= 3;
            if (quality <= 0) {
                // 退出循环
                break;
            }
            // reset reuses one buffer so each size check measures only the newest encoding.
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }

    private static byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    public static Bitmap rotateByExif(File file, Bitmap sourceBitmap) {
        // Orientations other than 90, 180 or 270 give 0, which makes rotateBitmap return the input
        // bitmap unchanged.
        int degree = readExifRotation(file);
        return rotateBitmap(sourceBitmap, degree);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float rotation) {
        if (bitmap == null) {
            return null;
        }

        // Rotation 0 returns the same instance. Otherwise the result is a new bitmap, or null if
        // applyMatrix ran out of memory twice.
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = applyMatrix(bitmap, m);
        }
        return bitmap;
    }

    public static Bitmap applyMatrix(Bitmap source, Matrix m) {
        Bitmap bitmap = null;
        try {
            // filter true smooths the transformed pixels, and a null source gives null without
            // calling createBitmap.
            bitmap = source == null ?
                    null : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            // System.gc() 在发现OutOfMemoryError之前永远不应该调用，除非知道哪里有可回收的对象，然后再调用System.gc即可
            System.gc();
            // One retry after the collection; a second OutOfMemoryError leaves bitmap null for the
            // caller.
            try {
                bitmap = source == null ?
                        null : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
            } catch (OutOfMemoryError ex) {
            }
        }
        return bitmap;
    }

    public static int readExifRotation(File photoFile) {
        int rotation = 0;
        if (photoFile != null && photoFile.exists()) {
            int exifRotation = ExifInterface.ORIENTATION_NORMAL;
            try {
                // If the EXIF read fails, the orientation stays ORIENTATION_NORMAL and the result
                // is 0; a missing file, a null file and flipped or transposed orientations also
                // give 0.
                ExifInterface exifInterface = new ExifInterface(photoFile.getAbsolutePath());
                exifRotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION
                        , ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
            }
            switch (exifRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        }
        return rotation;
    }

    /**
     * 参考 {@link android.graphics.BitmapFactory.Options#inSampleSize}使用 截取大图缩小以节约内存
     */
    public static int calculateInSampleSize(int originWith, int originHeight, int expectWith, int expectHeight) {
        // The smaller ratio decides, so neither side falls below its expected size. The result is
        // the largest power of two not above that ratio, and at least 1. Example: 4000x3000 to
        // 1000x1000 gives ratios 4 and 3, so the minimum is 3; the size doubles from 1 to 2, stops
        // because 4 > 3, and returns 2.
        double ratio = Math.min((double) originWith / expectWith, (double) originHeight / expectHeight);
        float inSampleSize = 1f;
        while (inSampleSize * 2 <= ratio) {
            inSampleSize *= 2;
        }
        return (int) inSampleSize;
    }
}
