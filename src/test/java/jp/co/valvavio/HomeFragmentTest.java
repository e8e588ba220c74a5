/*
 * Tests of the home tab. The carousel shows current information of the favourite branches. Tapping
 * an item opens the branch's flyer, the item's web page, or the branch's content page, depending
 * on what the item has. The new-machine search URL lists the favourite branch ids, and with no
 * favourites the carousel is hidden and a message points to My Page. A background that arrives
 * after the app has ended is dropped.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.valvavio.tab3d.carousel.Carousel;

/** Home tab: information carousel of the favourite branches, flyer or detail, new-machine search. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private AppRunner runner;
    private Activity main;

    @Before
    public void toMain() throws Exception {
        runner = new AppRunner();
        main = runner.toMain();
    }

    /**
     * Taps a carousel item, keeps the intent that was started, then finishes that screen and
     * settles so main is in front for the next tap.
     */
    private Intent tapItem(int position) throws Exception {
        Carousel carousel = main.findViewById(R.id.carousel);
        ((ViewGroup) carousel.getChildAt(0)).getChildAt(position).performClick();
        Intent started = runner.settle().getIntent();
        runner.current().finish();
        runner.settle();
        return started;
    }

    @Test
    public void carouselShowsTheFavouriteBranchesInformationAndOpensFlyerOrPage() throws Exception {
        // favourites are branches 1-3: the current items of branches 1 and 2 (that of 3 has ended)
        Carousel carousel = main.findViewById(R.id.carousel);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        // Two items, in order of branch; the third favourite's item has ended and is not shown.
        assertEquals(2, carousel.getInformationData().length);
        assertEquals("新宿東口店 新台入替", carousel.getInformationData()[0].getTitle());
        assertEquals("新宿西口店 イベント", carousel.getInformationData()[1].getTitle());

        // branch 1 has a flyer
        Intent flyer = tapItem(0);
        assertEquals(ChirashiActivity.class.getName(), flyer.getComponent().getClassName());
        // The flyer screen gets the flyer image path and the branch id 1.
        assertEquals("data/flyer/flyer1.png", flyer.getStringExtra("image"));
        assertEquals(1, flyer.getIntExtra("branchId", 0));
        // branch 2 has none: the information's page
        Intent page = tapItem(1);
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=1", page.getStringExtra("url"));
        // Opening branch 2's page is also logged with its id and name.
        assertTrue(MainActivityTest.last("send_branch_log").contains(" 2(新宿西口店)@"));

        runner.click("btnNewMachineBranch");
        // br carries the favourite ids 1, 2 and 3 with URL-encoded commas.
        assertEquals("http://localhost:8765/search_newmachinebranch?db=valvavio&br=1%2C2%2C3", runner.current().getIntent().getStringExtra("url"));
    }

    @Test
    public void informationWithoutFlyerOrPageShowsTheBranchAndNoFavouriteNamesMyPage() throws Exception {
        // A new favourite, branch 5, whose information has neither flyer nor page.
        MainActivityTest.sql("insert into `favorite_branch` values(5,'渋谷宮益坂店','',1,0)");
        // Leaving and reopening HOME rebuilds the tab, so the carousel reads the table again.
        runner.openTab("NEWS");
        main = runner.openTab("HOME");
        Carousel carousel = main.findViewById(R.id.carousel);
        assertEquals("渋谷宮益坂店 営業時間変更", carousel.getInformationData()[0].getTitle());
        Intent content = tapItem(0);
        assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("渋谷宮益坂店", content.getStringExtra("title"));
        // The content page is built from the branch's address and phone, joined with HTML line
        // breaks.
        assertTrue(content.getStringExtra("content").startsWith("東京都渋谷区渋谷1-1-1<br>03-0000-0005<br><br>"));

        MainActivityTest.sql("delete from `favorite_branch`");
        runner.openTab("NEWS");
        main = runner.openTab("HOME");
        // With no favourites the carousel is hidden and the message is shown.
        assertEquals(View.GONE, main.findViewById(R.id.carousel).getVisibility());
        assertTrue(AppRunner.texts(main).contains("お気に入り店舗がありません。「マイページ」から登録してください。"));
    }

    @Test
    public void backgroundArrivingAfterTheAppEndedIsDropped() throws Exception {
        // home is opened while its background is still loading, and the app is ended from it
        ImageLoader.getInstance().pause();
        runner.openTab("NEWS");
        runner.openTab("HOME");
        // Back on main asks whether to end the app, and positive confirms.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        runner.click("positive");
        ImageLoader.getInstance().resume();
        // Resuming delivers the late background, and settle returning null means no activity is
        // left.
        assertNull(runner.settle());
    }
}
