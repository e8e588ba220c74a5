/*
 * Robolectric tests that drive the app to its main screen through AppRunner and then check the
 * news tab: the unread count on the NEWS tab's badge, the order of the news list and its "new"
 * markers, and what tapping an item does. Each test starts from a fresh AppRunner in toMain, so
 * the badge counts and rows it sees are the ones seeded at start-up. The second test edits news
 * rows with SQL and refreshes the pager adapter, so the badge is recounted after each change.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.co.valvavio.tab3d.MainActivity;

/** News tab: list, open/close, mark read, and the NEWS tab's badge. */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {
    private AppRunner runner;
    private MainActivity main;

    @Before
    public void toMain() throws Exception {
        runner = new AppRunner();
        main = (MainActivity) runner.toMain();
    }

    /** The count on the NEWS tab's button (index 1), or "" when hidden. */
    private String badge() {
        // The badge is taken as the second child of the button's parent, so the button and its
        // badge must stay siblings in that order; otherwise the cast or the lookup fails.
        View button = AppRunner.tabButton(main.findViewById(R.id.viewPagerTab), 1);
        TextView badge = (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
        // drawn over the button, not under it
        assertTrue(badge.getZ() >= button.getZ());
        // A hidden badge reads as "", so a count of zero and a hidden badge compare the same in
        // the assertions.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void newsListsNewestFirstOpensClosesAndReadingLowersTheBadge() throws Exception {
        // Before anything is read, three seeded items count as unread.
        assertEquals("3", badge());
        runner.openTab("NEWS");
        // switching tabs plays the menu sound fetched at start-up
        SoundPool sound = ReflectionHelpers.getField(main.getTabPagerAdapter(), "sound");
        // The adapter's private "sound" field is read by name, so renaming it breaks this test;
        // the expected path lies under the app's cache directory.
        assertTrue(shadowOf(sound).wasPathPlayed(new File(main.getCacheDir(), "data/sound/menu.wav").getPath()));
        LinearLayout list = main.findViewById(R.id.newsLayout);
        String[] titles = {"渋谷駅前店 本日のイベント", "新宿西口店 新台情報", "新宿東口店 リニューアル", "アプリを公開しました"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.news_title));
            // new for three days
            assertEquals(i < 3 ? View.VISIBLE : View.INVISIBLE, list.getChildAt(i).findViewById(R.id.news_new).getVisibility());
        }

        // Opening the first item shows its content and a toast hint for closing it. It also clears
        // its "new" marker, sets is_new to 0 on row 3, adds one news_log row and lowers the badge
        // from 3 to 2.
        View item = list.getChildAt(0);
        item.performClick();
        runner.settle();
        assertEquals(View.VISIBLE, item.findViewById(R.id.news_content).getVisibility());
        assertEquals("本日イベント開催。", text(item, R.id.news_content));
        assertEquals(main.getString(R.string.toast_message_close_article), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, item.findViewById(R.id.news_new).getVisibility());
        // The first listed item is the row stored with id 3.
        assertEquals(0, MainActivityTest.news("where `id`=3")[0].getIsNew());
        assertEquals(1, StartActivityTest.count("news_log"));
        assertEquals("2", badge());

        // closing it logs nothing more
        item.performClick();
        runner.settle();
        assertEquals(View.GONE, item.findViewById(R.id.news_content).getVisibility());
        assertEquals(1, StartActivityTest.count("news_log"));

        // an item with a free page opens it
        list.getChildAt(2).performClick();
        runner.settle();
        // The third item's free page reaches the next screen as its "url" extra, and opening it
        // counts as a read, so the badge drops to 1.
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=3", runner.current().getIntent().getStringExtra("url"));
        assertEquals("1", badge());
    }

    @Test
    public void badgeCountsUnreadCurrentNewsOfTheLastThreeDays() throws Exception {
        ViewPager2 pager = main.findViewById(R.id.viewPagerTab);
        String[] changes = {
                "update news set `startdate`=datetime('now','localtime','-4 days') where `id`=4",
                "update news set `is_new`=0 where `id`=3",
                "update news set `enddate`=datetime('now','localtime','-1 minutes') where `id`=2"};
        // Starting from 3, each change removes one item from the count. A start date four days
        // back falls outside the three-day window (2), is_new=0 marks an item read (1), and an end
        // date a minute ago ends the last one (0, badge hidden, so "").
        String[] counts = {"2", "1", ""};
        for (int i = 0; i < changes.length; i++) {
            MainActivityTest.sql(changes[i]);
            // The adapter is refreshed and the runner settled so the tab strip is rebuilt and the
            // badge recounted from the database.
            pager.getAdapter().notifyDataSetChanged();
            runner.settle();
            // The SQL of the step is the assertion message, so a failure names the change that
            // caused it.
            assertEquals(changes[i], counts[i], badge());
        }
    }
}
