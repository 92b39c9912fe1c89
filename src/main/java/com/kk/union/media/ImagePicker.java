/*
 * A subclass supplies the activity. startCamera or startGallery launches an outside activity with
 * its own request code, and the activity must pass its onActivityResult calls on to
 * handleActivityResult. A camera result goes straight to cropping; a gallery result is first
 * copied into the same picture file and then cropped; a crop result gives the listener a file Uri
 * for the cropped image. Both files have fixed names in the temp cache folder, so each pick
 * overwrites the previous one.
 */
package com.kk.union.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.kk.union.activity.ImageCropActivity;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture from the camera or the gallery for the activity of getActivity() and lets the
 * user crop it in ImageCropActivity. The cropped picture is handed to the listener as a file Uri in
 * the temp cache folder; the activity passes its results on to handleActivityResult.
 */
public abstract class ImagePicker {

    /**
     * The three request codes tell the results apart in handleActivityResult, so the host activity
     * must not use these numbers for other requests.
     */
    private static final int REQUEST_CAMERA = 3001;
    private static final int REQUEST_GALLERY = 3002;
    private static final int REQUEST_CROP = 3003;

    /**
     * While this is null, handleActivityResult returns straight away and every result is dropped.
     */
    private OnImageSelectedListener listener;

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    protected abstract Activity getActivity();

    public void setSelectListener(OnImageSelectedListener listener) {
        this.listener = listener;
    }

    protected void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A content address that the camera may write, through the manifest's FileProvider.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                getActivity().getPackageName() + ".fileprovider", pictureFile()));
        // Gives the camera app write access to the content Uri, so it can save the photo to
        // pictureFile.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getActivity().startActivityForResult(intent, REQUEST_CAMERA);
    }

    protected void startGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        getActivity().startActivityForResult(intent, REQUEST_GALLERY);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result ends the flow with no callback at all, unlike the copy
        // failure below.
        if (resultCode != Activity.RESULT_OK || listener == null) {
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            // The camera has already written pictureFile through EXTRA_OUTPUT, so the returned
            // data is not read.
            startCrop();
        } else if (requestCode == REQUEST_CROP) {
            // The crop activity writes its output to the croppedFile path that startCrop passed to
            // it.
            listener.onImageSelected(Uri.fromFile(croppedFile()));
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            File file = pictureFile();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = getActivity().getContentResolver().openInputStream(data.getData());
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // The streams are closed before startCrop so the copy is complete on disk before
                // the crop activity reads it. The second close in finally does nothing for the
                // file stream.
                out.close();
                in.close();
                startCrop();
            } catch (Exception e) {
                Logger2.logError(e);
                // Any failure while opening or copying gives the listener a null Uri, so listeners
                // must accept null.
                listener.onImageSelected(null);
            } finally {
                closeQuietly(out);
                closeQuietly(in);
            }
        }
    }

    private void startCrop() {
        Intent intent = new Intent(getActivity(), ImageCropActivity.class);
        // The crop activity reads the picture file and is told where to write the cropped result.
        intent.putExtra(ImageCropActivity.IMAGE_PATH_KEY, pictureFile().getPath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedFile().getPath());
        getActivity().startActivityForResult(intent, REQUEST_CROP);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private File croppedFile() {
        // The folder path is joined to the file name without a separator, so getTempCacheDir must
        // return a path that ends with one.
        return new File(AppConfig.getTempCacheDir() + "cropped_image.png");
    }

    private File pictureFile() {
        return new File(AppConfig.getTempCacheDir() + "picked_image.jpg");
    }
}
