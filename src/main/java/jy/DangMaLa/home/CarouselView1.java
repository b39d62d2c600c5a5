/*
 * Wraps a single CategoryGridLayout in a white frame. setupView runs before the grid is added, so
 * the tiles are in place before the first layout. The grid spans the full width and is as high as
 * its content.
 */
package jy.DangMaLa.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jy.DangMaLa.R;
import jy.DangMaLa.find.CategoryGridLayout;

/**
 * The home screen's category strip: one tile per entry of the category_name / category_id
 * arrays. Tile 全部 (id 0) opens all categories, the others their product list.
 */
public class CarouselView1 extends FrameLayout {

    public CarouselView1(Context context) {
        this(context, null);
    }

    public CarouselView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.white));
        CategoryGridLayout gridLayout = new CategoryGridLayout(context);
        gridLayout.setupView();
        addView(gridLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
