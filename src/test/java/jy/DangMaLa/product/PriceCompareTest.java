/*
 * Starts PriceCompareActivity with no extras and checks its frame: the title bar shows the app
 * name with the right view hidden, the page under it is empty, and tapping the left view finishes
 * the activity.
 */
package jy.DangMaLa.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import jy.DangMaLa.R;
import jy.DangMaLa.ServerTest;

public class PriceCompareTest extends ServerTest {

    @Test
    public void opensWithTheTitleBarOverAnEmptyPageAndBackCloses() {
        PriceCompareActivity activity = Robolectric.buildActivity(PriceCompareActivity.class).setup().get();
        TextView title = (TextView) activity.findViewById(R.id.title_text);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.right_view).getVisibility());
        // The page is reached by position: the title bar's grandparent's second child, then its
        // first child, so reordering that layout breaks the lookup.
        ViewGroup content = (ViewGroup) ((ViewGroup) title.getParent().getParent()).getChildAt(1);
        FrameLayout page = (FrameLayout) content.getChildAt(0);
        assertEquals(0, page.getChildCount());

        activity.findViewById(R.id.left_view).performClick();
        assertTrue(activity.isFinishing());
    }
}
