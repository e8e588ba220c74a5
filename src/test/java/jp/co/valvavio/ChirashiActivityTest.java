/*
 * Tests of the flyer screen reached from the branch search. flyerOf picks area index 2 and a
 * branch, taps search and expects ChirashiActivity. One test checks a flyer that has link buttons
 * and whose web button is hidden; a link opens a web page, and each close steps back one screen.
 * The other test checks a flyer without links, whose web button opens the branch's content page.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.valvavio.tab3d.MainActivity;

/** Flyers, reached from the branch search: the flyer image and its link buttons, or the branch's content. */
@RunWith(RobolectricTestRunner.class)
public class ChirashiActivityTest {
    private AppRunner runner;

    @Before
    public void toMain() throws Exception {
        runner = new AppRunner();
        runner.toMain();
    }

    /** Picks a branch of 渋谷エリア in the branch search. */
    private Activity flyerOf(int branch) throws Exception {
        Activity main = runner.openTab("SEARCH_BRANCH");
        ((Spinner) main.findViewById(R.id.searchBranchArea)).setSelection(2);
        // Settling after the area choice lets the branch list refill before a branch is picked.
        runner.settle();
        ((Spinner) main.findViewById(R.id.searchBranchList)).setSelection(branch);
        runner.settle();
        Activity flyer = runner.click("btn_search_branch");
        assertEquals(ChirashiActivity.class, flyer.getClass());
        return flyer;
    }

    @Test
    public void flyerShowsItsImageAndLinkButtonsAndCloses() throws Exception {
        Activity flyer = flyerOf(1);
        assertEquals("http://localhost:8765/data/flyer/flyer2.png", WebActivityTest.shadowWeb(flyer).getLastLoadedUrl());
        // This flyer has link buttons, so the web button is hidden.
        assertEquals(View.GONE, flyer.findViewById(R.id.chirashi_btn_web).getVisibility());
        assertTrue(AppRunner.texts(flyer).containsAll(java.util.Arrays.asList("イベント", "機種検索")));

        Activity web = runner.click("chirashi_btn_link2");
        assertEquals("http://localhost:8765/search_machine?db=valvavio&pt=0&mt=-1&kw=&ar=2", WebActivityTest.shadowWeb(web).getLastLoadedUrl());
        // Each close steps back one screen: first to the flyer, then to main.
        assertEquals(flyer, runner.click("web_btn_close"));
        assertEquals(MainActivity.class, runner.click("web_btn_close").getClass());
    }

    @Test
    public void flyerWithoutLinksOpensTheBranchContent() throws Exception {
        // Branch index 3 has a flyer with no links, so its web button leads to the content page.
        Activity flyer = flyerOf(3);
        assertEquals("http://localhost:8765/data/flyer/flyer1.png", WebActivityTest.shadowWeb(flyer).getLastLoadedUrl());
        Activity content = runner.click("chirashi_btn_web");
        assertEquals(ContentActivity.class, content.getClass());
        ContentActivityTest.assertContent(content.findViewById(R.id.mainLayout), "渋谷道玄坂店",
                "東京都渋谷区道玄坂2-1-1\n03-0000-0006\n坂の上。");
    }
}
