/*
 * Extends Volley's NetworkImageView and replaces its drawing when the loaded drawable is a bitmap.
 * A BitmapShader fills a circle, and an optional stroked circle frames it. Border width and colour
 * are read from XML attributes at construction. Any other drawable is drawn by the parent
 * unchanged.
 */
package com.kk.union.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;

/**
 * A network image drawn as a circle (centre-cropped), with a ring of border_width in
 * border_color around it.
 */
public class CircleImageView extends NetworkImageView {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private int borderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        // When the attributes are absent, there is no border and the colour is opaque white
        // (0xffffffff).
        borderWidth = ta.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        borderPaint.setColor(ta.getColor(R.styleable.CircleImageView_border_color, 0xffffffff));
        ta.recycle();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The border is subtracted so that the ring still fits inside the shorter side of the
        // view.
        float radius = Math.min(cx, cy) - borderWidth;
        // Scaling the shorter bitmap side to the diameter crops the longer side. For example, a
        // 100×80 view with border 4 gives cx 50, cy 40 and radius 36. A 200×100 bitmap then gets
        // scale 0.72 (144×72) and is moved by (-22, 4) to centre it.
        float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
        // A new shader is built on each draw, so it always follows the current bitmap. CLAMP only
        // matters for pixels outside the scaled image.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        bitmapPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, bitmapPaint);
        if (borderWidth > 0) {
            // A stroke is centred on its path, so radius + borderWidth/2 makes the ring cover
            // radius to radius + borderWidth, reaching the shorter view edge.
            canvas.drawCircle(cx, cy, radius + borderWidth / 2f, borderPaint);
        }
    }
}
