// The start of the app here, where Robolectric stands in for the device: starts the API server
// stand-in, points the app at it (system property api.server), runs MainActivity until the home
// feed has loaded and prints what the home screen shows. Run by the README's start command.
package jy.DangMaLa.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jy.DangMaLa.R;
import jy.DangMaLa.home.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ApiStubServer server = ApiStubServer.start(0);
        System.setProperty("api.server", server.getUrl());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView feeds = (ListView) activity.findViewById(R.id.feed_list_view);
            long end = System.currentTimeMillis() + 20000;
            while (feeds.getAdapter().getCount() <= feeds.getHeaderViewsCount() + feeds.getFooterViewsCount()
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("==== home screen ====");
            print(activity.getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    /** Prints the visible texts of the view tree; list rows are taken from their adapters. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "- item " + i);
                print(adapter.getView(i, null, list), indent + "    ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (group.getChildCount() > 1 ? "  " : ""));
            }
        }
    }
}
