/*
 * Shows a semi-transparent mask over an image and lets the user scratch it away with a finger.
 * setCoverBitmap must run first: it allocates the mask, path and save bitmaps at the cover's size,
 * creates the shared paint, and posts the view-to-bitmap scale computation. Each ACTION_MOVE
 * clears a line on the mask, draws the same line on the path bitmap, copies the matching square of
 * the source into saveBitmap, and records the point in bitmap coordinates. getSaveBitmap later
 * crops saveBitmap to the bounding box of those points. resetDrawing restores every layer, and
 * recycleBitmaps frees them, including the caller's cover bitmap.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.kk.union.R;
import com.kk.union.util.Logger2;

import java.util.ArrayList;

/**
 *可接受触摸事件的 View
 **/
public class ImageTouchView extends ImageView {

    /**
     * Holds the previous touch position in view coordinates; it is divided by the scale only when
     * a line is drawn.
     */
    private PointF lastPoint = new PointF();

    private Bitmap maskBitmap = null;  //最上层蒙版
    private Bitmap pathBitmap = null;  //手绘的path
    private Bitmap saveBitmap = null;  //最终保存的图片
    private Bitmap sourceBitmap = null;  //传入的源图片

    private Canvas maskCanvas = null; //蒙版画布
    private Canvas pathCanvas = null; //path画布
    private Canvas saveCanvas = null; //最终保存图的画布
    /**
     * Created in setCoverBitmap and reconfigured both on every move and in mergeBitmaps, so no
     * setting carries over from one use to the next.
     */
    private Paint paint;

    private int eraserWidth; //橡皮擦宽
    private int penWidth ; //画笔宽

    private Context context;

    /**画布的缩放比例**/
    private float scaleX = 1;
    /**
     * Each scale is view size divided by bitmap size, and dividing a touch coordinate by it gives
     * bitmap coordinates. For example, a 540px-wide view over a 1080px bitmap gives 0.5, so touch
     * x 270 maps to bitmap x 540.
     */
    private float scaleY = 1;
    private boolean touchable = true;  //是否可以触碰

    private String TAG = "APP";


    /**
     * Collects every touch-down and move point in bitmap coordinates; computeBounds derives the
     * crop box from it, and resetDrawing clears it.
     */
    private ArrayList<Point> points = new ArrayList<>();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Both constructors set the stroke widths.
     */
    public ImageTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        penWidth = 48;
        eraserWidth = 48;

        Log.i(TAG,"ImageTouchView(Context context, AttributeSet attrs)=>");
    }

    public ImageTouchView(Context context) {
        super(context);
        this.context = context;
        penWidth = 48;
        eraserWidth = 48;
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when not touchable lets the gesture pass to views beneath. Otherwise
        // every event is consumed with true, so the MOVE and UP events of the gesture keep
        // arriving here.
        if (!touchable) return false;
        // ACTION_MASK strips the pointer index, so events from extra fingers fall to the default
        // case and draw nothing.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {  //获取event的动作掩码
            //***若有按下事件则记录按下时的点的数据***
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(event.getX(), event.getY()); //记录按下时的点的数据
                points.add(new Point((int) (event.getX() / scaleX), (int) (event.getY() / scaleY)));
                break;

            //***若是移动事件***
            case MotionEvent.ACTION_MOVE:
                // maskCanvas, pathCanvas, saveCanvas, sourceBitmap and paint are all null until
                // setCoverBitmap runs, so a move before that call throws.
                float[] src = new float[]{lastPoint.x, lastPoint.y}; //记录前一点
                float[] dest = new float[]{event.getX(), event.getY()}; //记录后一点
                paint.reset();
                paint.setColor(Color.TRANSPARENT);
                paint.setAntiAlias(false);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setAlpha(0);
                // DST_IN keeps the destination only where the source is opaque. A source alpha of
                // 0 therefore clears the ARGB mask pixels under the stroke, making the image below
                // visible.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                //橡皮擦
                paint.setStrokeWidth(eraserWidth);
                maskCanvas.drawLine(src[0] / scaleX, src[1] / scaleY, dest[0] / scaleX, dest[1] / scaleY, paint); //直接在Bitmap画布上划线(两固定的点)
                //画笔
                paint.setStrokeWidth(penWidth);
                pathCanvas.drawLine(src[0] / scaleX, src[1] / scaleY, dest[0] / scaleX, dest[1] / scaleY, paint); //直接在Bitmap画布上划线(两固定的点)
                
                setImageBitmap(maskBitmap);
                lastPoint.set(dest[0], dest[1]); //记录后一点为前一点
                points.add(new Point((int) (event.getX() / scaleX), (int) (event.getY() / scaleY)));

                // Builds a square reaching penWidth from the current bitmap point on each side.
                // For example, point (200,300) with penWidth 48 gives left 152, top 252, right
                // 248, bottom 348, which is wider than the penWidth/2 padding that computeBounds
                // adds.
                int left = (int) (event.getX() / scaleX) - penWidth;
                int right = (int) (event.getX() / scaleX) + penWidth;
                int top = (int) (event.getY() / scaleY) - penWidth;
                int bottom = (int) (event.getY() /scaleY) + penWidth;

                Rect rec = new Rect(left,top,right,bottom);
                             Rect rec2 = new Rect(left,top,right,bottom);
                // The source and destination rectangles are equal, so source pixels are copied to
                // the same position in saveBitmap, building up the revealed image piece by piece.
                saveCanvas.drawBitmap(sourceBitmap, rec2, rec, null);

                break;


            case MotionEvent.ACTION_UP: //若为松开了
            {
                Log.i(TAG, "ACTION_UP=>.");

                // callback is used without a null check, so setmCallback must be called before the
                // first finger lift.
                callback.onStateChanged(true);


                break;
            }


            default:
                break;
        }
        invalidate();
        return true;
    }


    /**
     * 获取保存后的图像
     */
    public Bitmap getSaveBitmap() {

        //两层合并生成一张
        if (saveBitmap != null) {
            // setCoverBitmap always allocates saveBitmap, so after that call this branch crops the
            // copied source pixels to the stroke bounds. With no recorded points, it falls through
            // to return null.
            CropBounds cb = computeBounds(points);
            if (cb != null) {
                return Bitmap.createBitmap(saveBitmap, cb.left, cb.top, cb.width, cb.height);
            }
        } else if (saveBitmap != null) { //主动调用了getBitmap 不需要重复调用mergeBitmaps
            return saveBitmap;
        } else {
            // Runs when saveBitmap is null. Path and source are cropped,
            // merged and kept as the new saveBitmap.
            CropBounds cb = computeBounds(points);
            if (cb != null) {
                Bitmap pathCrop = Bitmap.createBitmap(pathBitmap, cb.left, cb.top, cb.width, cb.height);
                Bitmap image = Bitmap.createBitmap(sourceBitmap, cb.left, cb.top, cb.width, cb.height);
                saveBitmap = mergeBitmaps(image, pathCrop);
                return saveBitmap;
            }
        }
        return null;
    }

    /**
     * 计算坐标剪切范围
     * <p/>
     * 传入坐标集合，输出自动填入的画笔宽度上限 left top right bottom
     * <p/>
     * 如果传入坐标不在绘图范围内则会截取到绘图范围
     *
     * @param points 填充笔划的坐标列表
     * @return 最小范围矩形坐标
     */
    private CropBounds computeBounds(ArrayList<Point> points) {
        // No points means nothing was drawn, so callers get null instead of an empty crop.
        if (points == null || points.size() == 0) {
            return null;
        }
        Point xy = points.get(0);
        CropBounds cb = new CropBounds();
        cb.left = xy.x;
        cb.right = xy.x;
        cb.top = xy.y;
        cb.bottom = xy.y;
        // Starts from the first point and widens the box over all points, visiting the first point
        // again harmlessly.
        for (Point p : points) {
            if (p.x < cb.left) {
                cb.left = p.x;
            }
            if (p.x > cb.right) {
                cb.right = p.x;
            }
            if (p.y < cb.top) {
                cb.top = p.y;
            }
            if (p.y > cb.bottom) {
                cb.bottom = p.y;
            }
        }

        // Padding by half the pen width covers the stroke's edge. For example, points (100,50) and
        // (140,80) with penWidth 48 give left 76, top 26, right 164, bottom 104, width 88 and
        // height 78. Edges are clamped to the path bitmap, which has the same size as saveBitmap
        // and the source.
        cb.left -= penWidth / 2;
        if (cb.left < 0) {
            cb.left = 0;
        }
        cb.top -= penWidth / 2;
        if (cb.top < 0) {
            cb.top = 0;
        }
        cb.right += penWidth / 2;
        if (cb.right > pathBitmap.getWidth()) {
            cb.right = pathBitmap.getWidth();
        }
        cb.bottom += penWidth / 2;
        if (cb.bottom > pathBitmap.getHeight()) {
            cb.bottom = pathBitmap.getHeight();
        }

        cb.width = cb.right - cb.left;
        cb.height = cb.bottom - cb.top;
        // A negative size occurs only when every point lies more than penWidth/2 beyond the far
        // bitmap edge, for example x greater than the width plus 24.
        if (cb.width < 0 || cb.height < 0) {
            return null;
        } else {
            return cb;
        }

    }


    /**
     * 剪切范围
     * <p/>
     * left top width height
     */
    private class CropBounds {
        int left;
        int right;
        int top;
        int bottom;
        int width;
        int height;
    }


    /**
     * 合并背景图和目标图
     *
     * @param baseBitmap   背景
     * @param targetBitmap 目标图
     * @return 合并后的图像
     */
    private Bitmap mergeBitmaps(Bitmap baseBitmap, Bitmap targetBitmap) {
        // A null target gives null, and a null base returns the target unchanged. Otherwise both
        // are drawn onto a new RGB_565 bitmap sized to the base, with the target on top.
        if (targetBitmap != null) {
            if (baseBitmap == null) {
                return targetBitmap;
            }
            int baseWidth = baseBitmap.getWidth();
            int baseHeight = baseBitmap.getHeight();
            int targetWidth = targetBitmap.getWidth();
            int targetHeight = targetBitmap.getHeight();

            if (baseWidth != targetWidth || baseHeight != targetHeight) {
                //宽高不相等时，图片裁切问题
                Logger2.warn();
            }

            Bitmap combineBitmap = Bitmap.createBitmap(baseWidth, baseHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(combineBitmap);
            canvas.drawBitmap(baseBitmap, new Rect(0, 0, baseWidth, baseBitmap.getHeight())
                    , new Rect(0, 0, baseWidth, baseBitmap.getHeight()), null);
            // The target is drawn with the base's dimensions, so only its top-left, base-sized
            // area is used.
            canvas.drawBitmap(targetBitmap, new Rect(0, 0, baseWidth, baseHeight)
                    , new Rect(0, 0, baseWidth, baseHeight), null);
            paint.reset();
            paint.setColor(Color.TRANSPARENT);
            paint.setAntiAlias(false);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAlpha(0);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            //橡皮擦
            paint.setStrokeWidth(eraserWidth);
            if(points != null && points.size() != 0) {
                int size = points.size();
                for (int i = 0; i < size; i++) {

                }
            }
            return combineBitmap;
        } else {
            return null;
        }
    }



    /***
     *  设置展示的图片
     *
     */
    public void setCoverBitmap(final Bitmap coverBitmap) {

        // The size is read now because the posted task runs later and needs the cover dimensions.
        final int width = coverBitmap.getWidth();
        final int height = coverBitmap.getHeight();

        // Posted to run on the UI thread after pending layout. A zero result from an unmeasured
        // view is replaced by 1, so touch coordinates are never divided by zero; until the task
        // runs, touches use the previous scale, initially 1.
        post(new Runnable() {
            @Override
            public void run() {
                scaleX = (float) getViewWidth() / width;
                scaleY = (float) getViewHeight() / height;
                if(scaleX == 0) {
                    scaleX = 1;
                }
                if(scaleY == 0) {
                    scaleY = 1;
                }
            }
        });


        paint = new Paint();  //新建一个画笔
        //***创建一个maskBitmap画布***
        maskBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);  //背景透明便于作为遮罩层
        maskCanvas = new Canvas();
        maskCanvas.setBitmap(maskBitmap);  //在此画布上绘图
        // Filling the ARGB mask with the resource colour hides the image until strokes clear it.
        maskBitmap.eraseColor(context.getResources().getColor(R.color.ocr_mengceng_color)); //初始化画布的颜色屏幕颜色

        //****创建一个手绘轨迹的path画布
        pathBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.RGB_565);
        pathCanvas = new Canvas();
        pathCanvas.setBitmap(pathBitmap);  //在此画布上绘图
        pathBitmap.eraseColor(Color.WHITE); //初始化画布的颜色屏幕颜色

        //****创建最终保存的画布
        saveBitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.RGB_565);
        saveCanvas = new Canvas();
        saveCanvas.setBitmap(saveBitmap);  //在此画布上绘图

        // The cover is held, not copied, and recycleBitmaps recycles it, so the caller must not
        // use it after that.
        sourceBitmap = coverBitmap;
        setImageBitmap(maskBitmap);
        // The int overload of ImageView.setAlpha sets the image alpha on a 0 to 255 scale, so 60
        // leaves the mask layer mostly see-through.
        this.setAlpha(60);
    }

    private int getViewWidth() {
        return getWidth();
    }

    private int getViewHeight() {
        return getHeight();
    }


    /**
     * The fields keep pointing at the recycled bitmaps, so the view must not take touches, draw
     * strokes or call getSaveBitmap afterwards.
     */
    public void recycleBitmaps() {
        if (maskBitmap != null) {
            maskBitmap.recycle();
        }

        if (pathBitmap != null) {
            pathBitmap.recycle();
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }

        if (saveBitmap != null) {
            saveBitmap.recycle();
        }


    }

    /**
     * 重绘
     */
    public void resetDrawing() {
        // saveBitmap is cleared in place, so saveCanvas keeps drawing into it.
        callback.onStateChanged(false);
        // Restores the mask colour, the white path and the black save layer, and clears points, so
        // the next crop starts from an empty box.
        maskBitmap.eraseColor(context.getResources().getColor(R.color.ocr_mengceng_color)); //初始化画布的颜色屏幕颜色
        setImageBitmap(maskBitmap);
        points.clear();
        if (pathBitmap != null) {
            pathBitmap.eraseColor(Color.WHITE); //初始化画布的颜色屏幕颜色
        }
        if (saveBitmap != null) {
            saveBitmap.eraseColor(Color.BLACK);
        }
    }

    private TouchCallback callback;


    public interface TouchCallback {
        void onStateChanged(boolean drawState);
    }

    public void setmCallback(TouchCallback callback) {
        this.callback = callback;
    }


    /**
     * When false, onTouchEvent returns false at once, so nothing is drawn or recorded.
     */
    public void setmTouchable(boolean touchable) {
        this.touchable = touchable;
    }
}
