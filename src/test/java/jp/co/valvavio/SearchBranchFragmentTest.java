/*
 * Robolectric tests of the branch search tab. Each test starts the app, opens SEARCH_BRANCH and
 * drives the spinners, the keyword field or the GPS button. The search helper returns the URL that
 * WebActivity loaded, and WebActivityTest.page supplies the page served for it, so result counts
 * and branch names can be checked. Picking a single branch opens a flyer screen, a free page or a
 * content screen instead, depending on the branch. The GPS tests cover a ten-second wait with no
 * location, a location arriving, the app ending during the wait, and asking again after a
 * permission denial.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Branch search tab: area and branch pick, play type, keyword, GPS. */
@RunWith(RobolectricTestRunner.class)
public class SearchBranchFragmentTest {
    /**
     * Every search URL asserted here starts with this base and adds its query parameters after it.
     */
    private static final String SEARCH = "http://localhost:8765/search_branch?db=valvavio";
    private AppRunner runner;
    private Activity main;

    @Before
    public void toTab() throws Exception {
        runner = new AppRunner();
        runner.toMain();
        main = runner.openTab("SEARCH_BRANCH");
    }

    private void select(int spinner, int position) throws Exception {
        ((Spinner) main.findViewById(spinner)).setSelection(position);
        // Settling after a selection lets the spinner's listener run, for example the area spinner
        // refilling the branch list.
        runner.settle();
    }

    private String search() throws Exception {
        // The click returns the screen that came up, which must be WebActivity for a plain search.
        Activity web = runner.click("btn_search_branch");
        assertEquals(WebActivity.class, web.getClass());
        return WebActivityTest.shadowWeb(web).getLastLoadedUrl();
    }

    @Test
    public void areaListsItsBranchesAndSearchOpensThePageOfTheMatchingBranches() throws Exception {
        // Area position 2 fills the branch spinner with a prompt entry at position 0, followed by
        // that area's three branches.
        select(R.id.searchBranchArea, 2);
        Spinner list = main.findViewById(R.id.searchBranchList);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) items.add(list.getItemAtPosition(i));
        assertEquals(Arrays.asList("店舗を選択", "渋谷駅前店", "渋谷宮益坂店", "渋谷道玄坂店"), items);

        select(R.id.searchBranchPlayType, 3);
        String url = search();
        // pt is the play type position 3, ar is area 2, and kw stays empty because nothing was
        // typed.
        assertEquals(SEARCH + "&pt=3&ar=2&kw=", url);
        String page = WebActivityTest.page(url);
        // Two of the area's three branches offer play type 3, so the page reports two results and
        // leaves out the third branch.
        assertTrue(page.contains("<p>2件</p>") && page.contains("渋谷駅前店") && page.contains("渋谷道玄坂店"));
        assertFalse(page.contains("渋谷宮益坂店"));
    }

    @Test
    public void keywordSearchesAllAreas() throws Exception {
        ((EditText) main.findViewById(R.id.searchBranchKeyword)).setText("西口");
        String url = search();
        // The keyword is sent as UTF-8 percent-encoding. With both spinners on position 0, pt and
        // ar are 0 and every area is searched, so exactly one branch (branch2) matches.
        assertEquals(SEARCH + "&pt=0&ar=0&kw=%E8%A5%BF%E5%8F%A3", url);
        assertTrue(WebActivityTest.page(url).contains("<p>1件</p><ul><li class=\"branch\" id=\"branch2\">"));
    }

    @Test
    public void chosenBranchOpensItsFlyerPageOrContent() throws Exception {
        // In area 1 the first branch opens ChirashiActivity with its id as the branchId extra, the
        // second opens a free page in WebActivity, and the third opens ContentActivity showing the
        // branch name.
        select(R.id.searchBranchArea, 1);
        select(R.id.searchBranchList, 1);
        Activity flyer = runner.click("btn_search_branch");
        assertEquals(ChirashiActivity.class, flyer.getClass());
        assertEquals(1, flyer.getIntent().getIntExtra("branchId", 0));
        runner.click("web_btn_close");

        select(R.id.searchBranchArea, 1);
        select(R.id.searchBranchList, 2);
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=4", search());
        runner.click("web_btn_close");

        select(R.id.searchBranchArea, 1);
        select(R.id.searchBranchList, 3);
        Activity content = runner.click("btn_search_branch");
        assertEquals(ContentActivity.class, content.getClass());
        assertTrue(AppRunner.texts(content).contains("新宿南口店"));
    }

    @Test
    public void gpsOpensThePageNearTheFixOrSaysThereIsNone() throws Exception {
        // tapped twice (the wait cancelled in between): no location updates are left running after
        main.findViewById(R.id.btn_search_gps).performClick();
        // Cancelling the dialog ends the first wait, and the second tap starts a new one, so both
        // waits' listeners must be removed for the check below.
        ShadowDialog.getLatestDialog().cancel();
        main.findViewById(R.id.btn_search_gps).performClick();
        // Advancing the main looper ten seconds with no location delivered ends the wait with the
        // "cannot get location" dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(AppRunner.texts(runner.settle()).contains("[dialog] " + main.getString(R.string.dialog_message_cannot_get_location)));
        assertTrue(shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        runner.click("positive");

        main.findViewById(R.id.btn_search_gps).performClick();
        // The location is stamped with the current wall-clock and elapsed-realtime times, then
        // delivered to the listener that the third tap registered.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6595);
        fix.setLongitude(139.7012);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Activity web = runner.settle();
        String url = WebActivityTest.shadowWeb(web).getLastLoadedUrl();
        // The coordinates are passed as latlng in the same form they were given.
        assertEquals(SEARCH + "&latlng=35.6595,139.7012", url);
        // nearest first
        assertTrue(WebActivityTest.page(url).contains("<p>6件</p><ul><li class=\"branch\" id=\"branch4\">"));
    }

    @Test
    public void endingTheAppDuringTheGpsWaitLeavesNothingToRun() throws Exception {
        main.findViewById(R.id.btn_search_gps).performClick();
        // within the 10 s the user backs out: back closes the wait's dialog, goes home, then asks to end
        ShadowDialog.getLatestDialog().cancel();
        for (int i = 0; i < 2; i++) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        // The positive button of the end prompt closes the app, so the click finds no activity and
        // returns null.
        assertNull(runner.click("positive"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After the rest of the wait elapses, no screen has come up.
        assertNull(runner.settle());
    }

    @Test
    public void gpsAsksAgainForTheLocationOnceDenied() throws Exception {
        shadowOf(AppRunner.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With the permission denied and a rationale wanted, the GPS button shows the explanation
        // dialog; its positive button asks for fine location again.
        runner.click("btn_search_gps");
        assertTrue(AppRunner.texts(main).contains("[dialog] " + main.getString(R.string.dialog_message_permission)));
        runner.click("positive");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
