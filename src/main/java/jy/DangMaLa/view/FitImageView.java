/*
 * Measures an ImageView to the full width offered and to a height scaled by the drawable's own
 * proportions, plus vertical padding. Without a usable size it measures as a plain ImageView.
 */
package jy.DangMaLa.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView taking the full width it is given, with a height that keeps the image's aspect
 * ratio. Without an image it measures as a plain ImageView.
 */
public class FitImageView extends ImageView {

    public FitImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // The height can't be derived with no drawable, a drawable with no intrinsic size, or a
        // width with no bound, so these fall back to the default measure.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int imageWidth = width - getPaddingLeft() - getPaddingRight();
        // Integer arithmetic truncates, and the height spec is ignored. Example: width 300 with 10
        // px of padding on each side leaves 280; a 400×200 image then gives 140 plus the top and
        // bottom padding.
        int height = imageWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }
}
