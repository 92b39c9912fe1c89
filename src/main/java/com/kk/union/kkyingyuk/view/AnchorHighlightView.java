/*
 * Dims the whole window with a translucent black layer and cuts a rounded-rectangle hole over an
 * anchor area, with white text lines drawn just above it. show() scales the anchor's coordinates
 * by scaleX and scaleY, shifts them down by the layout view's vertical position in the window,
 * adds this view to the activity's decor view and starts a background thread. That thread redraws
 * the surface every 20 ms, widening the hole outward from the anchor's horizontal center until it
 * spans the anchor's scaled left and right edges. A touch removes the view and notifies the
 * dismiss listener.
 */
package com.kk.union.kkyingyuk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.kk.union.util.UiUtil;
import com.kk.union.kkyingyuk.bean.Anchor;

/**
 * The view is its own surface callback, touch listener and animation task; running and showing are
 * shared between the UI thread and the animation thread.
 */
public class AnchorHighlightView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, Runnable {
    /**
     * Anchor bounds stay unscaled and every use multiplies x by scaleX and y by scaleY; paddingX
     * is the per-frame widening step on each side, and cornerRadius rounds the hole.
     */
    private int anchorLeft, anchorTop, anchorRight, anchorBottom, paddingX, cornerRadius;
    private RectF highlightRect;
    private SurfaceHolder holder;
    private boolean running;

    private Paint textPaint;

    // 文字内容
    private String[] lines;
    private HighlightDismissListener dismissListener;
    private boolean showing;
    private float scaleX, scaleY;
    /**
     * Window y of the layout view, added to each scaled anchor y so it matches this view's
     * coordinates inside the decor view.
     */
    private int offsetY;

    public AnchorHighlightView(Context context) {
        super(context);
        // A transparent background, on-top z order and translucent format let pixels cleared to
        // transparent show the app beneath.
        setBackgroundColor(0x0); // 背景透明
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        holder = getHolder();
        holder.addCallback(this);

        setOnTouchListener(this);

        paddingX = UiUtil.dpToPx(getContext(), 12);
        cornerRadius = UiUtil.dpToPx(getContext(), 8);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(40);
        textPaint.setColor(Color.WHITE);
    }

    /**
     * @param anctor           锚点
     * @param lines            内容
     * @param dismissListener  消失监听
     */
    public void show(View layoutView, Anchor anctor, String[] lines, float scaleX, float scaleY, HighlightDismissListener dismissListener) {
        // A second call while visible or animating is ignored, which also keeps a second animation
        // thread from starting.
        if (isShowing() || running) return;
        this.lines = lines;
        running = true;
        this.dismissListener = dismissListener;
        anchorLeft = anctor.x1;
        anchorTop = anctor.y1;
        anchorRight = anctor.x2;
        anchorBottom = anctor.y2;

        //-----------从中间开始------------
        highlightRect = new RectF();
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        int[] locs = new int[2];
        layoutView.getLocationInWindow(locs);
        offsetY = locs[1];

        // Both edges start at the scaled center. Example: anchor x 100..301 with scaleX 1.5 gives
        // (201)/2 = 100 in integer math, so both edges start at 300, a zero-width hole.
        highlightRect.set((anchorLeft + (anchorRight - anchorLeft) / 2) * this.scaleX, anchorTop * this.scaleY + offsetY,
                (anchorLeft + (anchorRight - anchorLeft) / 2) * this.scaleX, anchorBottom * this.scaleY + offsetY);
        //-----------结束------------

        attachToWindow();
        new Thread(this).start(); // 开始动画
    }

    public boolean isShowing() {
        return showing;
    }

    private void attachToWindow() {
        showing = true;
        if (getParent() == null) {
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            decor.addView(this);
        }
    }

    @Override
    public void run() {
        while (running) {
            // The stop check runs before this frame's widening, so the fully open hole is drawn
            // once more. Example: paddingX 36, scaled anchor 150..450, start 300: frames 264-336,
            // 228-372, 192-408, 156-444, then 150-450 after clamping, then one repeat and the loop
            // ends.
            SystemClock.sleep(20);
            if (highlightRect.left <= anchorLeft * scaleX && highlightRect.right >= anchorRight * scaleX) {
                running = false;
            }

            // Both edges grow by paddingX and are clamped to the scaled anchor edges, so the hole
            // never exceeds the anchor.
            float left = highlightRect.left - paddingX;
            float right = highlightRect.right + paddingX;

            if (left <= anchorLeft * scaleX) {
                left = anchorLeft * scaleX;
            }
            if (right >= anchorRight * scaleX) {
                right = anchorRight * scaleX;
            }
            highlightRect.set(left, anchorTop * scaleY + offsetY, right, anchorBottom * scaleY + offsetY);

            drawFrame();
        }
    }

    private Rect measureText(String s) {
        Rect r = new Rect();
        textPaint.getTextBounds(s, 0, s.length(), r);
        return r;
    }

    /**
     * Each frame clears the surface, fills it with translucent black, draws the text, then clears
     * the hole last, so any text overlapping the hole is erased.
     */
    private void drawFrame() {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xCC000000);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawRect(0, 0, getWidth(), getHeight(), p); // 背景 80% 黑

            // 画文字
            if (lines != null && lines.length > 0) {
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    Rect r = measureText(line);
                    // Text aligns with the anchor's scaled left edge and is pushed left only when
                    // it would run past the view's right edge.
                    int left = (int) (anchorLeft * scaleX);
                    if (left + r.width() > getWidth()) left = getWidth() - r.width();
                    // Baselines stack upward from the hole's top: the last line sits its own
                    // bounds height above the hole, and line i is a further (n-1-i) font spacings
                    // higher.
                    canvas.drawText(line, left, highlightRect.top - r.height() - (lines.length - 1 - i) * textPaint.getFontSpacing(), textPaint);
                }
            }

            // 清除圆角矩形区域
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRoundRect(highlightRect, cornerRadius, cornerRadius, p);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping the loop and clearing showing lets a later show() start again.
        running = false;
        showing = false;
    }

    /**
     * Only clears the flag and detaches from the decor view; the listener is called by onTouch,
     * not here.
     */
    public void dismiss() {
        showing = false;
        if (getParent() != null) {
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            decor.removeView(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event dismisses and calls the listener, and returning true keeps touches
        // from reaching views below.
        dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        return true; // 拦截事件
    }

    public interface HighlightDismissListener {
        void onDismiss();
    }
}
