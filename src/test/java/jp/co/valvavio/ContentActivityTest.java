/*
 * Checks that content pages lay out title, image and HTML text as three children, both in a
 * content tab (ContentFragment) and on a side-menu page (ContentActivity). It also checks that
 * closing the side-menu page returns to main and destroys the page. A page given only content,
 * whether as a fragment argument or as an intent extra, shows that text as its first child.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.valvavio.tab3d.MainActivity;

/** Content pages: a content tab (ContentFragment) and a side-menu page (ContentActivity). */
@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {

    /** Title, image and HTML content, in that order. */
    static void assertContent(ViewGroup layout, String title, String text) {
        // Exactly three children, in a fixed order: title text, image, then text.
        assertEquals(3, layout.getChildCount());
        assertEquals(title, ((TextView) layout.getChildAt(0)).getText().toString());
        assertTrue(layout.getChildAt(1) instanceof ImageView);
        assertEquals(text, ((TextView) layout.getChildAt(2)).getText().toString());
    }

    @Test
    public void contentTabAndSideMenuPageShowTitleImageAndHtmlAndClose() throws Exception {
        AppRunner runner = new AppRunner();
        Activity main = runner.toMain();
        // An empty tab name opens the content tab in mainLayout.
        runner.openTab("");
        ContentFragment tab = (ContentFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        // Text is compared as rendered from the HTML, trailing newlines included.
        assertContent(tab.getView().findViewById(R.id.mainLayout), "ご利用案内", "アプリの使い方をご案内します。\n\n");

        ListView side = main.findViewById(R.id.sideMenuList);
        // Clicks the fourth side-menu row, passing position 3 and id 3.
        side.performItemClick(side.getChildAt(3), 3, 3);
        Activity content = runner.settle();
        assertEquals(ContentActivity.class, content.getClass());
        assertContent(content.findViewById(R.id.mainLayout), "会社概要", "会社概要\n東京都内で店舗を運営しています。");
        assertEquals(MainActivity.class, runner.click("web_btn_close").getClass());
        // Closing ends the content activity instead of just hiding it.
        assertTrue(content.isDestroyed());

        // a page given no title shows the rest
        Bundle args = new Bundle();
        args.putString("content", "本文");
        ContentFragment untitled = new ContentFragment();
        untitled.setArguments(args);
        ((MainActivity) main).getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, untitled).commitNow();
        assertEquals("本文", ((TextView) ((ViewGroup) untitled.getView().findViewById(R.id.mainLayout)).getChildAt(0)).getText().toString());
        // The same untitled case, started as an activity with an intent extra.
        content = runner.start(new Intent(main, ContentActivity.class).putExtra("content", "本文"));
        assertEquals("本文", ((TextView) ((ViewGroup) content.findViewById(R.id.mainLayout)).getChildAt(0)).getText().toString());
    }
}
