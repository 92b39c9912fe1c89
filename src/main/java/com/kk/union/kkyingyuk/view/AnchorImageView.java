/*
 * ImageView for a textbook page that stretches the page image over the view and maps anchor
 * rectangles from image pixels to view pixels. bindPage stores the page's anchors and asks
 * ImageManager to load the image; setAnchorImage issues the load through an ImageLoader and, on
 * success, records the image size in imageWidth and imageHeight. scaleX and scaleY are derived
 * from that size and the view size, and onDraw and onTouchEvent both go through anchorRect, so
 * until an image has loaded no anchor is drawn or hit. recycle and release clear this state before
 * reuse.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.kk.union.kkyingyuk.bean.Anchor;
import com.kk.union.kkyingyuk.bean.PageInfo;
import com.kk.union.kkyingyuk.image.ImageLoader;
import com.kk.union.kkyingyuk.image.UrlUtils;
import com.kk.union.net.queue.ImageManager;

/**
 * One textbook page: the page image fitted to the view, with its anchors (the sentence areas,
 * in image pixels) outlined when shown and the clicked one filled. A tap inside an anchor goes
 * to the OnAnchorClickListener.
 */
public class AnchorImageView extends ImageView {

    public interface OnAnchorClickListener {
        /**
         * anchorIndex is the anchor's position in the page's array; x and y are the tap point in
         * view pixels.
         */
        void onAnchorClick(Anchor anchor, int anchorIndex, int sentenceId, float x, float y);
    }

    private OnAnchorClickListener anchorClickListener;
    private Anchor[] anchors = new Anchor[0];
    private Anchor currentAnchor;
    private boolean showAnchor;
    private boolean localBook;
    private int defaultImageResId;
    private int viewWidth, viewHeight;
    /** Size of the page image in pixels, which the anchor coordinates refer to. */
    private int imageWidth, imageHeight;
    private ImageLoader.ImageContainer container;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public AnchorImageView(Context context) {
        super(context);
        // FIT_XY stretches the image to the whole view, so the horizontal and vertical scales can
        // differ, which is why scaleX and scaleY are computed separately.
        setScaleType(ScaleType.FIT_XY);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setColor(Color.rgb(0x2e, 0xb8, 0x72));
        // The fill is the frame's green at alpha 0x50, so the text under the clicked anchor stays
        // readable.
        fillPaint.setColor(Color.argb(0x50, 0x2e, 0xb8, 0x72));
    }

    public void setOnAnchorClickListener(OnAnchorClickListener listener) {
        anchorClickListener = listener;
    }

    /**
     * These become the size bounds passed to loader.loadImage, so they need to be set before an
     * image is loaded.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setIshowAnchor(boolean show) {
        showAnchor = show;
        invalidate();
    }

    public void setDefaultImageResId(int resId) {
        defaultImageResId = resId;
    }

    /**
     * Shows a page: its anchors, and its image from the book database (local book, keyed by page
     * id) or from its URL (the same resolved URL that PageActivity loads ahead).
     */
    public void bindPage(String resourceName, boolean isLocalBook, PageInfo pageInfo) {
        // currentAnchor is cleared so a highlight from the previous page does not carry over;
        // localBook is set here, before the load starts, because setAnchorImage passes it to the
        // loader.
        anchors = pageInfo.anchors != null ? pageInfo.anchors : new Anchor[0];
        currentAnchor = null;
        localBook = isLocalBook;
        String key = isLocalBook ? String.valueOf(pageInfo.pageId) : UrlUtils.resolveImageUrl(pageInfo.imgUri);
        ImageManager.getInstance().displayAnchorImage(key, defaultImageResId, resourceName, this, defaultImageResId);
    }

    /**
     * Loads url (a page id for a local book) through loader; resourceName names the book database.
     */
    public void setAnchorImage(String url, int defaultIcon, String resourceName, ImageLoader loader) {
        if (container != null) {
            // Cancelling the earlier request keeps a slow response for a previous page from
            // replacing the current image.
            container.cancelRequest();
        }
        if (defaultIcon != 0) {
            setImageResource(defaultIcon);
        }
        container = loader.loadImage(localBook, resourceName, url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.bitmap != null) {
                    // The size reported by the loader is used when positive; the bitmap's own size
                    // is the fallback.
                    imageWidth = response.width > 0 ? response.width : response.bitmap.getWidth();
                    imageHeight = response.height > 0 ? response.height : response.bitmap.getHeight();
                    setImageBitmap(response.bitmap);
                }
            }

            @Override
            public void onError(VolleyError error) {
                showError();
            }
        }, viewWidth, viewHeight);
    }

    public void showError() {
        if (defaultImageResId != 0) {
            setImageResource(defaultImageResId);
        }
    }

    public Anchor[] getAnchors() {
        return anchors;
    }

    public int getAnchorSize() {
        return anchors.length;
    }

    public void setCurrentClickAnchor(Anchor anchor) {
        currentAnchor = anchor;
        invalidate();
    }

    public void clearAnchorHighlights() {
        setCurrentClickAnchor(null);
    }

    /**
     * Before the view is reused for another page.
     */
    public void recycle() {
        if (container != null) {
            container.cancelRequest();
            container = null;
        }
        setImageDrawable(null);
        anchors = new Anchor[0];
        currentAnchor = null;
        // Zeroing the size makes onDraw and onTouchEvent skip anchors until the next image
        // arrives.
        imageWidth = imageHeight = 0;
    }

    public void release() {
        recycle();
        anchorClickListener = null;
    }

    /** View pixels per image pixel across; 0 before the image has loaded. */
    public float scaleX() {
        // Example: a 1000-pixel-wide image in a 500-pixel-wide view gives 0.5, so an anchor with
        // x1 = 200 starts at view x 100.
        return imageWidth > 0 ? (float) getWidth() / imageWidth : 0;
    }

    public float scaleY() {
        return imageHeight > 0 ? (float) getHeight() / imageHeight : 0;
    }

    private void anchorRect(Anchor anchor) {
        // Writes into the shared rect field instead of allocating, so each caller must use rect
        // before the next anchorRect call.
        rect.set(anchor.x1 * scaleX(), anchor.y1 * scaleY(), anchor.x2 * scaleX(), anchor.y2 * scaleY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageWidth == 0) {
            return;
        }
        for (Anchor anchor : anchors) {
            anchorRect(anchor);
            // The clicked anchor is filled even when showAnchor is off; the others are outlined
            // only when it is on.
            if (anchor == currentAnchor) {
                canvas.drawRect(rect, fillPaint);
            } else if (showAnchor) {
                canvas.drawRect(rect, framePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && anchorClickListener != null && imageWidth > 0) {
            // Anchors are tested in array order and the first one containing the tap wins, so of
            // two overlapping anchors the earlier one is reported; a tap outside every anchor
            // falls through to ImageView's own handling.
            for (int i = 0; i < anchors.length; i++) {
                anchorRect(anchors[i]);
                if (rect.contains(event.getX(), event.getY())) {
                    anchorClickListener.onAnchorClick(anchors[i], i, anchors[i].sentenceId, event.getX(), event.getY());
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
