/*
 * Replaces ImageView's own drawing with a circle. onDraw optionally fills the circle, then paints
 * the image through a BitmapShader whose matrix scales and centres it to cover the circle.
 * getBitmap turns the current drawable into a bitmap and rebuilds the shader only when the
 * drawable object changes.
 */
package com.zenradex.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Draws its image center-cropped into a circle, over a circle of the fill color (none by default).
 */
public class CircleImageView extends AppCompatImageView {

    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private Drawable shaderDrawable;
    private Bitmap bitmap;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.TRANSPARENT);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The circle fits the padded content area: 100x80 with no padding gives radius 40, centred
        // at (50, 40).
        float radius = Math.min(width, height) / 2;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        if (radius <= 0)
            return;
        // A fill of exactly transparent, the default, is skipped.
        if (fillPaint.getColor() != Color.TRANSPARENT)
            canvas.drawCircle(cx, cy, radius, fillPaint);

        Bitmap image = getBitmap();
        if (image == null)
            return;
        // The larger ratio makes the image cover the circle, as with centre-crop: a 200x100 image
        // at radius 40 scales by max(0.4, 0.8) = 0.8 to 160x80, and the translation centres it.
        float scale = Math.max(2 * radius / image.getWidth(), 2 * radius / image.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(cx - image.getWidth() * scale / 2, cy - image.getHeight() * scale / 2);
        // The shader is non-null here, since getBitmap sets it whenever it returns a bitmap.
        imagePaint.getShader().setLocalMatrix(matrix);
        canvas.drawCircle(cx, cy, radius, imagePaint);
    }

    /** The drawable as a bitmap, with the image paint's shader made from it. */
    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        // Cached by drawable identity: only a new drawable object triggers the rasterization and
        // the shader rebuild.
        if (drawable != shaderDrawable) {
            shaderDrawable = drawable;
            bitmap = null;
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            imagePaint.setShader(bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        return bitmap;
    }
}
