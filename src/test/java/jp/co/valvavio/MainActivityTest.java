/*
 * Drives the main screen through AppRunner and checks the tab pager, side menu, header, banner,
 * back key, news ticker, news fetch and the usage logs posted to the runner's server. Each test
 * starts on the main screen through toMain in the @Before method. The helpers open a fresh
 * DBHelper connection for each read or write of the app's tables, find the fragment placed in the
 * main layout, and click or press and then settle the runner, so every effect of an action is in
 * place before the next assertion. The news, favourite and log rows the tests count are those the
 * database and server hold when a test begins.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_news;
import jp.co.valvavio.shushikanri.ShushiKanriActivity;
import jp.co.valvavio.sidemenu.ScrollerLinearLayout;
import jp.co.valvavio.tab3d.HomeFragment;
import jp.co.valvavio.tab3d.MainActivity;

/** Main screen (tab pager, side menu, header, banner, back key), news ticker and fetch, usage logs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built anew before each test; the tests read server requests and opened activities through
     * it.
     */
    private AppRunner runner;
    /**
     * The main screen returned by toMain, reassigned when settle hands it back after another
     * activity has closed.
     */
    private MainActivity main;

    @Before
    public void toMain() throws Exception {
        runner = new AppRunner();
        main = (MainActivity) runner.toMain();
    }

    /**
     * Opens and closes a writable connection for the one statement, so a test can change rows
     * between app actions without holding the database open.
     */
    static void sql(String sql) {
        SQLiteDatabase db = new DBHelper(AppRunner.app()).getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * The argument is pasted in front of the ordering, so it must be empty or a whole where
     * clause; rows come back sorted by id, so index 0 is the lowest id.
     */
    static D_news[] news(String where) {
        SQLiteDatabase db = new DBHelper(AppRunner.app()).getWritableDatabase();
        D_news[] news = new D_news().getFromDb(db, "select * from news " + where + " order by `id`");
        db.close();
        return news;
    }

    /**
     * The tests tell which tab is showing by the class of the fragment currently placed in the
     * main layout.
     */
    static Fragment shown(Activity main) {
        return ((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    /**
     * Resource id the page dot's drawable was created from; the dot of the current page is
     * expected to be dot_white and every other dot dot_darkgray.
     */
    static int dot(LinearLayout dots, int page) {
        return shadowOf(((ImageView) dots.getChildAt(page)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Both the down and the up event are sent, then the runner settles so the fragment change or
     * dialog that back triggers is in place.
     */
    private void pressBack() throws Exception {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runner.settle();
    }

    /**
     * The menu is opened first and the row is clicked through the view its adapter builds;
     * position counts from the top, so 0 opens the news tab, 2 a web page and 3 a content page.
     */
    private void sideRow(int position) throws Exception {
        runner.click("header_btn_side");
        ListView side = main.findViewById(R.id.sideMenuList);
        side.performItemClick(side.getAdapter().getView(position, null, side), position, position);
        runner.settle();
    }

    @Test
    public void mainScreenShowsTabsSideMenuHeaderBannerAndBackKey() throws Exception {
        // home opens at start, its tab selected; 15 tabs on 3 pages of six, with icons and colours
        assertTrue(shown(main) instanceof HomeFragment);
        ViewPager2 pager = main.findViewById(R.id.viewPagerTab);
        assertEquals(3, pager.getAdapter().getItemCount());
        // tabButton counts buttons across all pages, so 5 is the last button of page one and 14
        // the last of page three.
        Button home = (Button) AppRunner.tabButton(pager, 0);
        assertEquals("ホーム", home.getText().toString());
        assertTrue(home.isSelected());
        assertTrue(home.getBackground() instanceof StateListDrawable);
        assertEquals(Color.parseColor("#FFCC00"), home.getCurrentTextColor());
        assertEquals("マイページ", ((Button) AppRunner.tabButton(pager, 5)).getText().toString());
        assertNotNull(((ImageView) main.findViewById(R.id.header_text)).getDrawable());

        // page dots follow the page
        LinearLayout dots = main.findViewById(R.id.tabPosition);
        assertEquals(3, dots.getChildCount());
        // Moving to the third page must turn its dot white and the first dot gray, which shows the
        // dots follow the pager and not the initial selection.
        pager.setCurrentItem(2);
        runner.settle();
        assertEquals(R.drawable.dot_white, dot(dots, 2));
        assertEquals(R.drawable.dot_darkgray, dot(dots, 0));
        assertEquals("ご利用案内", ((Button) AppRunner.tabButton(pager, 14)).getText().toString());

        // the side menu opens from the header button; its rows open a tab, a web page or a content page
        ScrollerLinearLayout scroller = main.findViewById(R.id.scrollMainLayout);
        runner.click("header_btn_side");
        // Opening the menu scrolls the main layout left by exactly the menu list's width; the
        // second tap scrolls it back to 0.
        assertEquals(-main.findViewById(R.id.sideMenuList).getWidth(), scroller.getScrollX());
        runner.click("header_btn_side");
        assertEquals(0, scroller.getScrollX());
        // The row closes the menu as it opens the news tab and also selects tab button 1, so the
        // menu and the tab bar agree.
        sideRow(0);
        assertEquals(0, scroller.getScrollX());
        assertTrue(shown(main) instanceof NewsFragment);
        assertTrue(AppRunner.tabButton(pager, 1).isSelected());
        sideRow(2);
        assertEquals(WebActivity.class, runner.current().getClass());
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=2", runner.current().getIntent().getStringExtra("url"));
        // Each page opened from the menu is finished and settled so the next row is clicked on the
        // main screen again.
        runner.current().finish();
        runner.settle();
        sideRow(3);
        assertEquals(ContentActivity.class, runner.current().getClass());
        assertEquals("会社概要", runner.current().getIntent().getStringExtra("title"));
        runner.current().finish();
        runner.settle();

        // the settings button opens my page; back goes home, back on home asks to end
        runner.click("header_btn_setting");
        assertEquals(MyPageFragment.class, shown(main).getClass());
        // The first back returns from my page to home; back asks to end the app only once home is
        // showing.
        pressBack();
        assertTrue(shown(main) instanceof HomeFragment);
        pressBack();
        assertTrue(AppRunner.texts(main).contains("[dialog] " + main.getString(R.string.dialog_message_end)));
        // Confirms the end dialog; the test expects click to return null here.
        assertNull(runner.click("positive"));
    }

    @Test
    public void tickerRunsThroughTheNewsAndOpensThemAndTheFetchStoresTheServersNews() throws Exception {
        TextView ticker = main.findViewById(R.id.marqueeText);
        List<String> seen = new ArrayList<>();
        // Advances the main looper 100 ms at a time and keeps each distinct ticker text, so the
        // loop ends once four different items have passed.
        while (seen.size() < 4) {
            if (!seen.contains(ticker.getText().toString())) seen.add(ticker.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(seen.containsAll(List.of("渋谷駅前店 本日のイベント", "新宿西口店 新台情報", "新宿東口店 リニューアル", "アプリを公開しました")));

        // an item with a free page opens it
        while (!ticker.getText().toString().equals("新宿東口店 リニューアル")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ticker.performClick();
        runner.settle();
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=3", runner.current().getIntent().getStringExtra("url"));

        // back on the main screen the news are fetched again: the server answers by the favourites it
        // holds, now branch 3 only, which has none of its own: the news of all branches
        sql("delete from news");
        sql("delete from favorite_branch where `id`<>3");
        main.sendFavorite();
        runner.settle();
        // Finishing the web page brings the main screen back, which fetches the news again; settle
        // returns that screen for the checks below.
        runner.current().finish();
        main = (MainActivity) runner.settle();
        D_news[] fetched = news("");
        // A single stored row with id 1 is the all-branch item, the server's answer for a branch
        // that has no news of its own.
        assertEquals(1, fetched.length);
        assertEquals(1, fetched[0].getId());

        // an item without one slides up the panel with its content, which closes
        ticker = main.findViewById(R.id.marqueeText);
        assertEquals("アプリを公開しました", ticker.getText().toString());
        ticker.performClick();
        runner.settle();
        // The slide-up panel must show with the clicked item's title and content and be gone again
        // after its close button.
        View panel = main.findViewById(R.id.pushLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("アプリを公開しました", ((TextView) main.findViewById(R.id.push_title)).getText().toString());
        assertEquals("全店舗のお知らせを配信します。", ((TextView) main.findViewById(R.id.push_content)).getText().toString());
        runner.click("push_header_btn_close");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void logsArePostedOnPauseAndClearedOnceTheServerAnswered() throws Exception {
        // Counts the tab-log posts made so far, so the check below looks only at the one post this
        // test's pause adds.
        int tabLogs = AppRunner.server.received("send_log").size();
        // A push log row for news 2 stamped now; the push-log post must name it by the news title.
        sql("insert into `push_log` values(2,datetime('now','localtime'))");
        runner.openTab("NEWS");
        ((LinearLayout) main.findViewById(R.id.newsLayout)).getChildAt(0).performClick();
        runner.openTab("HOME");
        runner.click("header_btn_side");
        ListView side = main.findViewById(R.id.sideMenuList);
        // Row 3 opens a content page, which pauses the main screen and makes it post every log.
        side.performItemClick(side.getAdapter().getView(3, null, side), 3, 3);
        runner.settle();

        // the content page paused the main screen: every log went out
        List<String> tab = AppRunner.server.received("send_log");
        assertEquals(tabLogs + 1, tab.size());
        // Each tab visit is written as index(label)@time, in the order visited.
        assertTrue(tab.get(tab.size() - 1).matches(".* 1\\(ホーム\\)@.* 2\\(ニュース\\)@.* 1\\(ホーム\\)@.*"));
        assertTrue(last("send_push_log").contains(" 2(新宿東口店 リニューアル)@"));
        assertTrue(last("send_news_log").contains(" 3(渋谷駅前店 本日のイベント)@"));
        // While the main screen is paused the news log row is still stored.
        assertEquals(1, StartActivityTest.count("news_log"));

        // back on it the sent logs are gone; only the tab shown is logged anew
        runner.current().finish();
        runner.settle();
        // On return the push and news logs are empty, while the tab log holds a single new row for
        // the tab then shown.
        assertEquals(0, StartActivityTest.count("push_log") + StartActivityTest.count("news_log"));
        assertEquals(1, StartActivityTest.count("tab_memu_log"));
    }

    /**
     * Latest body posted to that endpoint; lines.get throws if nothing was posted there.
     */
    static String last(String endpoint) {
        List<String> lines = AppRunner.server.received(endpoint);
        return lines.get(lines.size() - 1);
    }

    @Test
    public void tabsAreRoutedByTheirUrl() throws Exception {
        // without a camera its tab says so and home stays the tab selected: a second tap says it again
        String notUsed = "[dialog] " + main.getString(R.string.dialog_message_not_used);
        runner.openTab("CAMERA");
        assertTrue(AppRunner.texts(main).contains(notUsed));
        runner.click("negative");
        runner.openTab("CAMERA");
        assertTrue(AppRunner.texts(main).contains(notUsed));
        runner.click("negative");
        assertTrue(shown(main) instanceof HomeFragment);

        // setSelectedTabIndex takes the overall tab index and places the fragment matching that
        // tab: my page tagged with its index, a web fragment for a page url, a content fragment
        // for an image.
        TabFragmentAdapter tabs = main.getTabPagerAdapter();
        tabs.setSelectedTabIndex(5);
        assertEquals(MyPageFragment.class, shown(main).getClass());
        assertEquals("5", shown(main).getTag());
        tabs.setSelectedTabIndex(11);
        assertEquals("http://localhost:8765/stuff_vote?db=valvavio", shown(main).getArguments().getString("url"));
        tabs.setSelectedTabIndex(13);
        assertEquals(WebFragment.class, shown(main).getClass());
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=1", shown(main).getArguments().getString("url"));
        tabs.setSelectedTabIndex(14);
        assertEquals(ContentFragment.class, shown(main).getClass());
        assertEquals("data/image/tab_guide.png", shown(main).getArguments().getString("image"));

        // the balance table is a screen of its own; the main screen comes back to home
        tabs.setSelectedTabIndex(9);
        runner.settle();
        assertEquals(ShushiKanriActivity.class, runner.current().getClass());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("selectedMainIndex", -1));
    }

    @Test
    public void fetchedNewsAreStoredAndThoseStartedOverThirtyDaysAgoDropped() throws Exception {
        // Start dates 31 and 29 days back sit on either side of the thirty-day limit; both end 5
        // days ahead, so only the start date decides which item is kept.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String old = LocalDateTime.now().minusDays(31).format(f), recent = LocalDateTime.now().minusDays(29).format(f);
        String end = LocalDateTime.now().plusDays(5).format(f);
        // Item 1 is already stored and gets the new title; item 20 is new but started 31 days ago,
        // so it is not stored.
        main.updateNews("[{\"id\":1,\"branch\":0,\"title\":\"changed\",\"content\":\"\",\"startdate\":\"" + recent + "\",\"enddate\":\"" + end + "\",\"modified\":\"\",\"free_page_url\":\"\"},"
                + "{\"id\":20,\"branch\":0,\"title\":\"old\",\"content\":\"\",\"startdate\":\"" + old + "\",\"enddate\":\"" + end + "\",\"modified\":\"\",\"free_page_url\":\"\"}]");
        assertEquals("changed", news("where `id`=1")[0].getTitle());
        assertEquals(0, news("where `id`=20").length);

        // a reply that is no JSON array changes nothing, nor does one with an item lacking a field
        int stored = news("").length;
        main.updateNews("<html>error</html>");
        assertEquals(stored, news("").length);
        main.updateNews("[{\"id\":21,\"title\":\"no branch\"},{\"id\":22,\"branch\":0,\"title\":\"new\",\"content\":\"\",\"startdate\":\"" + recent + "\",\"enddate\":\"" + end + "\",\"modified\":\"\",\"free_page_url\":\"\"}]");
        assertEquals(stored, news("").length);
    }
}
