/*
 * Dims the window and cuts a growing circular hole centered on an anchor view, with white text
 * lines placed above or below the circle. show() records the anchor's center in window coordinates
 * and a target radius of half its shorter side, adds this view to the activity's decor view and
 * starts a thread that redraws the surface every 20 ms. Each frame enlarges the radius by 8 px
 * until it reaches the target. A touch-down removes the overlay and notifies the listener;
 * positions are taken once in show(), so later anchor movement is not followed.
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
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 圆形镂空的引导遮罩，圆心为锚点中心
 */
public class CircleTipView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, Runnable {

    public interface OverlayDismissListener {
        void onDismiss();
    }

    private final SurfaceHolder holder;
    private View anchorView;
    /**
     * centerX and centerY are window coordinates, matching the decor view this overlay joins;
     * radius is the animated value and maxRadius its limit.
     */
    private int centerX, centerY, radius, maxRadius;
    private boolean running;
    private final Paint textPaint;

    // 文字内容
    private String[] lines;
    private boolean textAbove;
    private OverlayDismissListener dismissListener;
    private boolean showing;
    private int padding;
    private int[] location;

    public CircleTipView(Context context) {
        super(context);
        // A transparent background, on-top z order and translucent format let cleared pixels
        // reveal the app beneath.
        setBackgroundColor(0x0);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        holder = getHolder();
        holder.addCallback(this);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(40);
        textPaint.setColor(Color.WHITE);

        setOnTouchListener(this);
    }

    /**
     * 展示遮罩
     * @param anchor 锚点
     * @param lines 文字
     * @param textAbove 是否在圆的上方展示文字
     * @param dismissListener dismiss监听
     */
    public void show(View anchor, String[] lines, boolean textAbove, int padding, OverlayDismissListener dismissListener) {
        // Ignored while visible, while an animation thread runs, or when no anchor is given.
        if (isShowing() || anchor == null || running) return;
        this.dismissListener = dismissListener;
        this.padding = padding;
        this.lines = lines;
        this.textAbove = textAbove;
        // Resetting radius makes every show start the circle from a point.
        radius = 0;
        running = true;
        anchorView = anchor;

        location = new int[2];
        anchorView.getLocationInWindow(location);
        centerX = location[0] + anchor.getWidth() / 2;
        centerY = location[1] + anchor.getHeight() / 2;
        // Example: a 100x70 anchor gives maxRadius 35, reached in five frames: 8, 16, 24, 32, then
        // 40 clamped to 35.
        maxRadius = Math.min(anchor.getWidth() / 2, anchor.getHeight() / 2);

        attachToWindow();
        new Thread(this).start();
    }

    public boolean isShowing() {
        return showing;
    }

    private Rect measureText(String s) {
        Rect r = new Rect();
        textPaint.getTextBounds(s, 0, s.length(), r);
        return r;
    }

    private void attachToWindow() {
        showing = true;
        if (getParent() == null) {
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            decor.addView(this);
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void run() {
        while (running) {
            SystemClock.sleep(20);
            // Growth is a fixed 8 px per frame, and the final frame is clamped so radius never
            // exceeds maxRadius.
            radius += 8;
            if (radius >= maxRadius) {
                radius = maxRadius;
                running = false;
            }
            drawFrame();
        }
    }

    /**
     * Each frame clears the surface, fills it with translucent black, draws text, then clears the
     * circle last, so text inside the circle is erased.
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
            int fontHeight = 0;
            if (lines != null && lines.length > 0) {
                int i = 0;
                for (String line : lines) {
                    Rect r = measureText(line);
                    fontHeight = r.height();
                    // Text is centered on the circle horizontally, then clamped to stay within the
                    // view's left and right edges.
                    int left = centerX - r.width() / 2;
                    if (left < 0) left = 0;
                    if (left + r.width() > getWidth()) left = getWidth() - r.width();

                    if (textAbove) {
                        // Baselines sit 1.5 line heights apart, with the last line nearest the
                        // circle. With 30 px lines, centerY 500 and maxRadius 60, two lines land
                        // at 365 and 410.
                        int top = centerY - maxRadius - r.height() - ((lines.length - 1 - i) * fontHeight + (fontHeight * (lines.length - 1 - i)) / 2);
                        canvas.drawText(line, left, top, textPaint);
                    } else {
                        // Below the circle, line i's baseline is its height plus 8 dp under the
                        // circle's bottom, plus 1.5 line heights per earlier line. With 30 px
                        // lines, centerY 500, maxRadius 60 and 8 dp as 24 px, two lines land at
                        // 614 and 659.
                        int top = centerY + maxRadius + r.height() + dpToPx(8) + (fontHeight * i) + (fontHeight * i) / 2;
                        canvas.drawText(line, left, top, textPaint);
                    }
                    i++;
                }
            }

            // 清除圆形区域
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // The hole is 5 dp larger than radius; text positions use maxRadius, so text stays
            // still while the circle grows.
            canvas.drawCircle(centerX, centerY, radius + dpToPx(5), p);
        } catch (Exception e) {
            // An exception during a frame is printed and that frame skipped; a locked canvas is
            // still posted.
            e.printStackTrace();
        } finally {
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {}
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Stopping the loop and clearing showing lets a later show() start again.
        running = false;
        showing = false;
    }

    public void dismiss() {
        showing = false;
        if (getParent() != null) {
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            // Exceptions from removing the view are ignored.
            if (null != decor) {
                try {
                    decor.removeView(this);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN dismisses, so the listener fires once at the start of a gesture, while
        // all events are still consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        }
        return true; // 拦截事件
    }
}
