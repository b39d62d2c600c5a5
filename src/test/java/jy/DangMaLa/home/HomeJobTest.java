/*
 * Covers MainActivity's home screen: carousel banners, category shortcuts, the baby-state prompt
 * shown for a logged-in user, double-back-to-exit and push extras that open a feed or a web page
 * on start. A second test drives MyWebActivity's title, back, forward and refresh through
 * ShadowWebView, filling its history by hand.
 */
package jy.DangMaLa.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import jy.DangMaLa.*;
import jy.DangMaLa.details.FeedDetailsActivity;
import jy.DangMaLa.find.CategoryActivity;
import jy.DangMaLa.product.ProductListActivity;

public class HomeJobTest extends ServerTest {

    @Test
    public void bannersCategoriesBackBabyPromptAndPushExtras() throws Exception {
        // A stored token makes the prompt dialog appear, so the test waits for both the banner
        // pages and the dialog.
        Config.saveToken(RuntimeEnvironment.getApplication(), "tk-demo-0002");
        MainActivity a = start(new Intent());
        ViewPager pager = (ViewPager) a.findViewById(R.id.carousel_view_pager);
        idleUntil(() -> pager.getChildCount() >= 2 && getLatestAlertDialog() != null);
        pager.getChildAt(0).performClick();
        // The first banner opens feed 2, and the second opens its web page.
        assertEquals(2, started(a, FeedDetailsActivity.class).getIntExtra("feed_id", 0));
        pager.getChildAt(1).performClick();
        assertEquals("http://shop.example/Wap/activity", started(a, MyWebActivity.class).getStringExtra("url"));
        view(a, "全部").performClick();
        started(a, CategoryActivity.class);
        view(a, "纸尿裤").performClick();
        assertEquals(2, started(a, ProductListActivity.class).getIntExtra("category_id", 0));

        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive answer the stored user info changes once the server replies;
        // changestate becomes 2 and babystate takes the server's value.
        idleUntil(() -> Config.getUserInfo(a).changestate == 2);
        assertEquals(1, Config.getUserInfo(a).babystate); // the server's answer, stored

        // The sleeps are 1100 ms and then 100 ms. After the first, the second back press is too
        // late and only toasts again; after the second, the third press comes soon enough to
        // finish.
        for (int i = 0; i < 2; i++) {
            a.onBackPressed();
            assertEquals("再按一次退出当妈啦", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            Thread.sleep(1100 - 1000 * i); // the app reads the real clock
        }
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // Push extras: type tip opens the feed whose id is in data, and type url opens data in
        // MyWebActivity.
        Intent tip = new Intent().putExtra("type", "tip").putExtra("data", "3");
        assertEquals(3, started(start(tip), FeedDetailsActivity.class).getIntExtra("feed_id", 0));
        Intent url = new Intent().putExtra("type", "url").putExtra("data", "http://shop.example/x");
        assertEquals("http://shop.example/x", started(start(url), MyWebActivity.class).getStringExtra("url"));
    }

    @Test
    public void webPageLoadsWithItsTitleAndGoesBackForwardAndReloads() {
        String page = "http://shop.example/Wap/activity", next = "http://shop.example/Wap/item";
        MyWebActivity a = Robolectric.buildActivity(MyWebActivity.class,
                new Intent().putExtra("url", page).putExtra("title", "夏季囤货节")).setup().get();
        WebView web = (WebView) a.findViewById(R.id.myweb_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(page, shadow.getLastLoadedUrl());
        assertEquals("夏季囤货节", ((TextView) a.findViewById(R.id.title_text)).getText().toString());
        a.findViewById(R.id.back).performClick();
        // With no history, back only shows a toast.
        assertEquals("已经是第一页了", ShadowToast.getTextOfLatestToast());
        // Robolectric's WebView keeps no history of its own
        shadow.pushEntryToHistory(page);
        shadow.pushEntryToHistory(next);
        a.findViewById(R.id.back).performClick();
        // Back moves to the first page and forward returns to the next.
        assertEquals(page, web.getUrl());
        a.findViewById(R.id.forward).performClick();
        assertEquals(next, web.getUrl());
        a.findViewById(R.id.refresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());
    }

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
