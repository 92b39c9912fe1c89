/*
 * Lets the user pan and pinch-zoom a picture from the image_path extra inside a square frame as
 * wide as the screen, then saves the framed area as PNG to the path in the MediaStore.EXTRA_OUTPUT
 * extra. onCreate decodes a downsampled bitmap and computes the starting matrix, a fit matrix for
 * resets, a zoom matrix at three times that scale, and the frame bounds. onTouch changes
 * imageMatrix during a gesture and, when the last finger lifts, snaps it back to the fit or zoom
 * matrix or shifts it so the image covers the frame. Saving copies the frame area from the
 * ImageView's drawing cache and sets RESULT_OK only when the PNG was written.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.ImageUtils;
import com.kk.union.util.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageCropActivity extends BaseActivity implements View.OnClickListener,View.OnTouchListener {

	public static final String IMAGE_PATH_KEY = "image_path";
	
	private static final int MODE_NONE = 0;  
    private static final int MODE_DRAG = 1;  
    private static final int MODE_ZOOM = 2;  
    /**
     * decodeSampledBitmap keeps shrinking its size estimate until one side would fall under this
     * value.
     */
    private static final int MAX_SIZE = 640;
    
    private View screenShotLayout;
    private ImageButton backButton;
	private TextView saveButton;
	private TextView cancelButton;
	private ImageView imageView;
	private Bitmap bitmap;
	
	/**
	 * imageMatrix is what the view shows; fitMatrix and zoomMatrix are the snap targets below
	 * minScale and above maxScale; savedMatrix holds imageMatrix as it was when the gesture began.
	 */
	private Matrix imageMatrix;
	private Matrix zoomMatrix;
	private Matrix fitMatrix;
	private int mode;
	private PointF startPoint;
	private Matrix savedMatrix;
	/**
	 * Finger spacing when the second pointer went down; pinch scale is the current spacing divided
	 * by this.
	 */
	private float oldDistance;
	private PointF touchMid;
	
	private float minScale;
	private float maxScale;
	private float bitmapWidth;
	private float bitmapHeight;
    /**
     * Frame bounds in view coordinates: the full width, and a screenWidth-tall band centred in the
     * height left after the status bar and the 48dp title bar.
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;
    
    private String imagePath;
    private String outputPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_crop);
		
		imagePath = getIntent().getStringExtra(IMAGE_PATH_KEY);
		outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
		bitmap = loadBitmap(imagePath);
		// loadBitmap gives null for a missing file or any decode failure, and the screen closes.
		if(bitmap == null) {
			Logger2.trace();
			finish();
			return;
		}

		// The status bar height is kept in AppConfig and measured here only when it has not been
		// set yet.
		if(AppConfig.statusBarHeight <= 0) {
		    AppConfig.statusBarHeight = DisplayUtils.getStatusBarHeight(this);
        }

		backButton = (ImageButton)findViewById(R.id.image_back);
		backButton.setOnClickListener(this);
		TextView titleView = (TextView)findViewById(R.id.title_text);
		titleView.setText(R.string.edit_portrait_crop);
        imageView = (ImageView)findViewById(R.id.screenshot_img);
        screenShotLayout = findViewById(R.id.screenShot);
		saveButton = (TextView)findViewById(R.id.screenshot_img_save);
		cancelButton = (TextView)findViewById(R.id.screenshot_img_cancel);
		imageView.setImageBitmap(bitmap);
		imageView.setOnTouchListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		mode = MODE_NONE;

		imageMatrix = new Matrix();
		fitMatrix = new Matrix();
		zoomMatrix = new Matrix();
		savedMatrix = new Matrix();
		startPoint = new PointF();
		touchMid = new PointF();
		  
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		int screenWidth = DisplayUtils.getScreenWidth(this);
		int screenHeight = DisplayUtils.getScreenHeight(this);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(screenWidth, screenWidth);
        screenShotLayout.setLayoutParams(lps);
        float scaleSize = 0.0f;
        // The shorter side is scaled to the screen width so the image covers the square frame;
        // e.g. a 1000x800 bitmap on a 1080-wide screen takes the first branch, 1080/800 = 1.35,
        // giving 1350x1080 and an x offset of (1080-1350)/2 = -135.
        if(bitmapWidth >= bitmapHeight) {
        	scaleSize = screenWidth / bitmapHeight;
        } else {
        	scaleSize = screenWidth / bitmapWidth;
        }
        /*居中时可用高度需减去状态栏和标题栏*/
        float scaleW = bitmapWidth * scaleSize;
        float scaleH = bitmapHeight * scaleSize;
        float actionBarHeight = DisplayUtils.dpToPx(this, 48);
        // With screenHeight 1920, a 72 px status bar, a title bar of 144 px from dpToPx and scaleH
        // 1080, postY is (1920-72-144-1080)/2 = 312.
        float postY = (screenHeight - AppConfig.statusBarHeight - actionBarHeight - scaleH) / 2;
        imageMatrix.postScale(scaleSize, scaleSize);
        imageMatrix.postTranslate((screenWidth-scaleW)/2, postY);
        imageView.setImageMatrix(imageMatrix);
        // The starting scale is the smallest allowed; a gesture ending below it restores
        // fitMatrix.
        minScale = scaleSize;
        //fit matrix
        postY = (screenHeight - AppConfig.statusBarHeight - actionBarHeight - scaleH) / 2;
        fitMatrix.postScale(scaleSize, scaleSize);
        fitMatrix.postTranslate((screenWidth-scaleW)/2, postY);
        //zoom matrix
        scaleSize = 3*scaleSize;
        scaleW = bitmapWidth * scaleSize;
        scaleH = bitmapHeight * scaleSize;
        postY = (screenHeight - AppConfig.statusBarHeight - actionBarHeight - scaleH) / 2;
        float postX = (screenWidth - scaleW) / 2;
        zoomMatrix.postScale(scaleSize, scaleSize);
        zoomMatrix.postTranslate(postX, postY);
        maxScale = scaleSize;
        
        minX = 0;
        maxX = screenWidth;
        // With the numbers above, minY = 312 and maxY = (1920-72-144+1080)/2 = 1392; the band is
        // 1080 tall, equal to screenWidth.
        minY = (screenHeight - AppConfig.statusBarHeight - actionBarHeight - screenWidth) / 2;
        maxY = ((screenHeight - AppConfig.statusBarHeight - actionBarHeight + screenWidth)) / 2;
	}
    
	/**
	 * Returns null when the file does not exist or when anything throws; a null path throws in the
	 * File constructor and also ends in null.
	 */
	public Bitmap loadBitmap(String imgpath) {
		Bitmap bitmap=null;  
        try {  
            File imageFile = new File(imgpath);  
            if (imageFile.exists()) {  
                bitmap = decodeSampledBitmap(imageFile);  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        } 
        return bitmap;
	}
	
	/**
	 * Reads the image size first with inJustDecodeBounds, then decodes with a power-of-two
	 * inSampleSize. Returns null on a missing file, OutOfMemoryError or any other exception.
	 */
	private Bitmap decodeSampledBitmap(File imageFile) {
		Bitmap bitmap = null;
		try {  
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            
            float tmpWidth = (float) options.outWidth;
            float tmpHeight = (float) options.outHeight;
            float outPutRatio = 0.8f;  //降采样策略
            float sampleSize = 1;  //降采样比率
            boolean requireSampling = false;
            // Each step multiplies both sides by 0.8 and sampleSize by 1.25, and stops when the
            // next step would take either side under MAX_SIZE. For 4000x3000 there are six steps,
            // ending near 1049x786 with sampleSize about 3.81.
            while(true) {
            	if((tmpWidth * outPutRatio < MAX_SIZE) ||
            		(tmpHeight * outPutRatio < MAX_SIZE)) {
            		break;
            	}
            	requireSampling = true;
            	sampleSize /= outPutRatio;
            	tmpWidth *= outPutRatio;
            	tmpHeight *= outPutRatio;
            }
            if(requireSampling) {
            	// Rounds up to the power of two above the whole part of log2: log2(3.81) is about
            	// 1.93, so 2^(1+1) = 4 and the 4000x3000 image decodes at about 1000x750. An image
            	// that never entered the loop keeps inSampleSize 1.
            	sampleSize = (int)Math.pow(2, (int)(Math.log(sampleSize) / Math.log(2)) + 1);
            }
            BitmapFactory.Options options_ = new BitmapFactory.Options();
            options_.inSampleSize = (int)sampleSize;
            fis = new FileInputStream(imageFile);
            try {
                bitmap = BitmapFactory.decodeStream(fis, null, options_);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
        	StackTraceElement place = new Throwable().getStackTrace()[0];
    		String msg = place.getFileName() + ":" + place.getLineNumber();
            e.printStackTrace();
        } catch(OutOfMemoryError oom) {
        	StackTraceElement place = new Throwable().getStackTrace()[0];
    		String msg = place.getFileName() + ":" + place.getLineNumber();
            oom.printStackTrace();
        } catch (Exception e) {
        	StackTraceElement place = new Throwable().getStackTrace()[0];
    		String msg = place.getFileName() + ":" + place.getLineNumber();
            e.printStackTrace();
        }
		return bitmap;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The drawable is cleared before recycle so the view does not draw a recycled bitmap.
		imageView.setImageDrawable(null);
		bitmap.recycle();
		bitmap = null;
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The back button only finishes; cancel also clears and recycles the bitmap first.
		if(v.equals(backButton)) {
			finish();
		} else if(v.equals(cancelButton)) {
			if(bitmap != null) {
				imageView.setImageDrawable(null);
				bitmap.recycle();
				bitmap = null;
			}
			finish();
		} else if(v.equals(saveButton)) {
		    try {
                // The drawing cache holds the ImageView as shown, with the current matrix applied,
                // so the copy holds the user's pan and zoom.
                imageView.setDrawingCacheEnabled(true);
                if(imageView.getDrawingCache().isRecycled()) {
                    return;
                }
                Bitmap screenShot = Bitmap.createBitmap(imageView.getDrawingCache());
                int bitmapWidth = screenShotLayout.getWidth();
                int bitmapHeight = screenShotLayout.getHeight();
                int screenShotLeft = screenShotLayout.getLeft();
                int screenShotRight = screenShotLayout.getRight();
                int screenShotTop = screenShotLayout.getTop();
                int screenShotBottom = screenShotLayout.getBottom();
                Bitmap output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                // The frame layout's left, top, right and bottom in its parent pick the source
                // area, which is scaled into an output bitmap of the frame's width and height.
                Rect srcRect = new Rect(screenShotLeft, screenShotTop, screenShotRight, screenShotBottom);
                Rect dstRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
                canvas.drawBitmap(screenShot, srcRect, dstRect, null);

                // An empty path back means the PNG was not written, so no result is handed on.
                boolean saved = !ImageUtils.saveAsPng(output, outputPath).isEmpty();
                output.recycle();
                screenShot.recycle();
                if(bitmap != null) {
                    imageView.setImageDrawable(null);
                    bitmap.recycle();
                }
                bitmap = null;
                // The result is set only when saved is true; any exception is swallowed and the
                // screen closes without setting a result.
                Intent dataIntent = new Intent();
                dataIntent.putExtra("isSave", true);
                if(saved) {
                    setResult(RESULT_OK, dataIntent);
                }
            } catch(Exception e) {}
			finish();
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean captured = false;
		if(v.equals(imageView)) {
			ImageView view = (ImageView)v;
			// ACTION_MASK removes the pointer index bits so the pointer-down and pointer-up
			// actions of a second finger match these cases.
			switch(event.getAction()&MotionEvent.ACTION_MASK) {
			  case MotionEvent.ACTION_DOWN:  
				  // Snapshot taken at touch start; each MOVE rebuilds from it, so movements do not
				  // add up from one event to the next.
				  savedMatrix.set(imageMatrix);  
                  startPoint.set(event.getX(), event.getY());
                  mode = MODE_DRAG;
				  break;
			  case MotionEvent.ACTION_POINTER_DOWN:  
				  oldDistance = spacing(event);  
                  // Fingers closer than 10 px are ignored, which keeps the later division by
                  // oldDistance away from tiny values.
                  if(oldDistance > 10f) {  
                      savedMatrix.set(imageMatrix);  
                      computeMidPoint(touchMid, event);  
                      mode = MODE_ZOOM;  
                  } 
			      break;
			  case MotionEvent.ACTION_POINTER_UP:
				  mode = MODE_NONE;
				  break;
			  case MotionEvent.ACTION_MOVE:
				  if(mode == MODE_DRAG) {
					  imageMatrix.set(savedMatrix);
					  imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				  } else if(mode == MODE_ZOOM) {
					  float newDistance = spacing(event);
					  if(newDistance > 10f) {
						  imageMatrix.set(savedMatrix);
						  // Scale is relative to the snapshot, e.g. fingers 200 px apart at start
						  // and 300 px now give 1.5 around the midpoint.
						  float scale = newDistance / oldDistance;
						  imageMatrix.postScale(scale, scale, touchMid.x, touchMid.y);
					  }
				  }
				  break;
			  case MotionEvent.ACTION_UP:
				  mode = MODE_NONE;
				  float[] value = new float[9];
				  imageMatrix.getValues(value);
				  float tmpDx = 0f, tmpDy = 0f;
				  // Only MSCALE_X is read because every scale here is uniform, so it also stands
				  // for the vertical scale.
				  if(value[Matrix.MSCALE_X] < minScale) {
					 imageMatrix.set(fitMatrix);
				  } else if(value[Matrix.MSCALE_X] > maxScale) {
					 imageMatrix.set(zoomMatrix);
				  } else {
					  // A left edge right of minX moves back by the gap, e.g. MTRANS_X 50 gives dx
					  // -50; a right edge left of maxX moves the other way, and that later check
					  // wins when both hold. The vertical checks work the same way against minY
					  // and maxY.
					  if (value[Matrix.MTRANS_X] > minX) {
		                    tmpDx = minX - value[Matrix.MTRANS_X];
		              }
		              if ((value[Matrix.MTRANS_X] + bitmapWidth * value[Matrix.MSCALE_X]) < maxX) {
		                    tmpDx = maxX - value[Matrix.MTRANS_X] - bitmapWidth * value[Matrix.MSCALE_X];
		              }
		              if (value[Matrix.MTRANS_Y] > minY) {
		                    tmpDy = minY - value[Matrix.MTRANS_Y];
		              }
		              if ((value[Matrix.MTRANS_Y] + bitmapHeight * value[Matrix.MSCALE_X]) < maxY) {
		                    tmpDy = maxY - bitmapHeight * value[0] - value[Matrix.MTRANS_Y];
		              }
		              imageMatrix.postTranslate(tmpDx, tmpDy);
				  }
				  break;
			  default:break;
			}  
            // The matrix is reapplied after every event, and true is returned so the view keeps
            // getting the rest of the gesture.
            view.setImageMatrix(imageMatrix);  
			captured = true;
		}
		return captured;
	}
	
	/**
	 * Distance between the first two pointers; only called when a second pointer is down.
	 */
	private float spacing(MotionEvent e){
		float x = e.getX(0) - e.getX(1);
		float y = e.getY(0) - e.getY(1);
		return FloatMath.sqrt(x*x + y*y);
	}
	 
	/**
	 * The midpoint is written into the PointF passed in, which onTouch reuses as touchMid.
	 */
	private void computeMidPoint(PointF center, MotionEvent e) {  
        float x = e.getX(0) + e.getX(1);  
        float y = e.getY(0) + e.getY(1);  
        center.set(x / 2, y / 2);  
	} 
}
