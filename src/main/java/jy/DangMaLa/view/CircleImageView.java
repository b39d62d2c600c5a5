/*
 * Draws the view's picture clipped to the largest circle centred in the view, then strokes an
 * optional ring over the circle's edge. Only the constructor that takes attributes reads the
 * ring's width and colour from the layout, once. onDraw rebuilds the clip circle from the current
 * size on every frame, so a resize needs no extra call.
 */
package jy.DangMaLa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import jy.DangMaLa.R;

/**
 * ImageView drawn inside a circle, with an optional ring of border_width in border_color.
 */
public class CircleImageView extends ImageView {

    /**
     * Ring thickness in pixels. The default of 0, also used when the attribute is missing, draws
     * no ring.
     */
    private int mBorderWidth;
    /**
     * Opaque white in ARGB, kept when the layout gives no colour.
     */
    private int mBorderColor = 0xFFFFFFFF;
    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Reads no attributes, so a view built in code has no ring.
     */
    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, mBorderColor);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle fits the shorter side. For example, a 200×100 view gives a centre of (100,
        // 50) and a radius of 50.
        float radius = Math.min(cx, cy);

        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save/restore limits the clip to the picture, so the ring drawn afterwards is not clipped
        // by it.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();

        if (mBorderWidth > 0) {
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            mBorderPaint.setColor(mBorderColor);
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the ring inside the view. With a width of 8 and a radius of 50, the ring spans 42 to
            // 50.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
