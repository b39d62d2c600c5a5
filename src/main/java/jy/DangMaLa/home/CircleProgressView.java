/*
 * Draws a progress ring with its percentage as centred text. setPercent clamps the value and asks
 * for a redraw. onDraw fits the largest circle the view allows, draws a full ring in the line
 * colour, then the accent arc over it, then the text.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jy.DangMaLa.R;
import jy.DangMaLa.utils.Utils;

/**
 * A ring filled clockwise from the top to the given percent, with the percent written inside.
 */
public class CircleProgressView extends View {

    private int mPercent;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(Utils.dp2px(context, 4));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(getResources().getColor(R.color.accent_color));
        mTextPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * @param percent 0 to 100
     * @param type what the percent scores (callers pass "product" for a product's rating)
     */
    public void setPercent(int percent, String type) {
        // Clamped to the range 0 to 100: -5 draws 0% and 150 draws 100%.
        mPercent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers a 64dp square; resolveSize keeps it within an AT_MOST limit and gives way to an
        // EXACTLY size.
        int size = Utils.dp2px(getContext(), 64);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = mRingPaint.getStrokeWidth();
        // The stroke is centred on the arc's path, so the circle shrinks by one stroke width to
        // stay inside the view. A 64px view with a 4px stroke gets a 60px circle, inset by 2px.
        float diameter = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - diameter) / 2f;
        float top = (getHeight() - diameter) / 2f;
        mRect.set(left, top, left + diameter, top + diameter);

        mRingPaint.setColor(getResources().getColor(R.color.line));
        // The full ring is drawn first so the progress arc paints over it.
        canvas.drawArc(mRect, 0, 360, false, mRingPaint);
        mRingPaint.setColor(getResources().getColor(R.color.accent_color));
        // The arc starts at -90 degrees, the top, and sweeps clockwise; 25% sweeps 90 degrees, to
        // the right-hand side.
        canvas.drawArc(mRect, -90, 360 * mPercent / 100f, false, mRingPaint);

        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down and centres the text vertically.
        float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mPercent + "%", getWidth() / 2f, baseline, mTextPaint);
    }
}
