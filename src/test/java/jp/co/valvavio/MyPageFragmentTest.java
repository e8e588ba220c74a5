/*
 * Checks my page: favourite areas and branches shown as rows with notify toggles, the selection
 * lists opened by the add buttons, deletion, and the favourites uploaded when another tab is
 * opened. Each test opens the MY_PAGE tab first, finds rows by the text they show, and judges the
 * effects by table counts and by the last body posted to send_favorite.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My page: favourite areas and branches, notify toggles, selection lists, delete, upload. */
@RunWith(RobolectricTestRunner.class)
public class MyPageFragmentTest {
    private AppRunner runner;
    private Activity main;

    @Before
    public void toMyPage() throws Exception {
        runner = new AppRunner();
        runner.toMain();
        main = runner.openTab("MY_PAGE");
    }

    /** The row of a list whose text view shows that text. */
    private ViewGroup row(int list, String text) {
        // Only a row's direct children are compared, so text nested deeper is not found.
        LinearLayout rows = main.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView && ((TextView) row.getChildAt(j)).getText().toString().equals(text)) return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private String lastUpload() {
        return MainActivityTest.last("send_favorite");
    }

    @Test
    public void favouritesAreListedAddedRemovedAndUploadedOnLeaving() throws Exception {
        // Rows are used by child position: 0 is clicked to check an item in a selection list, 1 is
        // the notify toggle, 2 the delete button.
        assertTrue(((ToggleButton) row(R.id.favoriteAreaListLayout, "新宿エリア").getChildAt(1)).isChecked());
        assertTrue(((ToggleButton) row(R.id.favoriteBranchListLayout, "新宿南口店").getChildAt(1)).isChecked());
        assertEquals(3, ((LinearLayout) main.findViewById(R.id.favoriteBranchListLayout)).getChildCount());
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals("ID: 0123456789abcdef v" + version, ((TextView) main.findViewById(R.id.androidid)).getText().toString());

        // checking an area adds it and its branches
        runner.click("mypage_btn_show_area");
        // The show button reads close while its list is open and add again once it is closed.
        assertEquals(main.getString(R.string.btn_close), ((TextView) main.findViewById(R.id.mypage_btn_show_area)).getText().toString());
        // Checking an area adds its branches as well: areas go from 1 to 2 and branches from 3 to
        // 6.
        row(R.id.favoriteAreaListLayout, "渋谷エリア").getChildAt(0).performClick();
        runner.settle();
        assertEquals(2, StartActivityTest.count("favorite_area"));
        assertEquals(6, StartActivityTest.count("favorite_branch"));
        row(R.id.favoriteBranchListLayout, "渋谷駅前店");
        runner.click("mypage_btn_show_area");
        assertEquals(main.getString(R.string.btn_add), ((TextView) main.findViewById(R.id.mypage_btn_show_area)).getText().toString());

        // checking a branch removes or adds it
        runner.click("mypage_btn_show_branch");
        // Names in the selection list carry the etc_dot prefix; clicking the same row twice
        // removes and then re-adds the branch, 6 to 5 to 6.
        View southExit = row(R.id.favoriteBranchListLayout, main.getString(R.string.etc_dot) + "新宿南口店").getChildAt(0);
        southExit.performClick();
        assertEquals(5, StartActivityTest.count("favorite_branch"));
        southExit.performClick();
        assertEquals(6, StartActivityTest.count("favorite_branch"));
        row(R.id.favoriteBranchListLayout, main.getString(R.string.etc_dot) + "渋谷道玄坂店").getChildAt(0).performClick();
        runner.click("mypage_btn_show_branch");

        // delete removes
        row(R.id.favoriteAreaListLayout, "新宿エリア").getChildAt(2).performClick();
        assertEquals(1, StartActivityTest.count("favorite_area"));
        row(R.id.favoriteBranchListLayout, "渋谷駅前店").getChildAt(2).performClick();
        assertEquals(4, StartActivityTest.count("favorite_branch"));

        // in the order of the favourites' sort: the branch checked again came last
        runner.openTab("HOME");
        // branch lists ids and then names in the favourites' sort order, push_branch only the ids
        // with notify on; branch 3, checked again, comes last in both.
        assertTrue(lastUpload().contains(" area=2(渋谷エリア) push_area=2 branch=1,2,5,3(新宿東口店,新宿西口店,渋谷宮益坂店,新宿南口店) push_branch=1,2,5,3 "));
    }

    @Test
    public void uploadNamesOnlyTheFavouritesToNotify() throws Exception {
        ((ToggleButton) row(R.id.favoriteAreaListLayout, "新宿エリア").getChildAt(1)).performClick();
        ((ToggleButton) row(R.id.favoriteBranchListLayout, "新宿西口店").getChildAt(1)).performClick();
        runner.openTab("NEWS");
        assertTrue(lastUpload().contains(" area=1(新宿エリア) push_area= branch=1,2,3(新宿東口店,新宿西口店,新宿南口店) push_branch=1,3 "));
    }
}
