/*
 * A single Robolectric test of the machine search tab. It sets the play type, machine type and
 * keyword, searches in the chosen areas and then in all areas, and checks both the URL that
 * WebActivity loaded and the page served for it.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Machine search tab: play type, machine type and keyword, in the favourite areas or all. */
@RunWith(RobolectricTestRunner.class)
public class SearchMachineFragmentTest {

    @Test
    public void searchOpensTheMachinePageForTheFavouriteAreasOrAll() throws Exception {
        AppRunner runner = new AppRunner();
        runner.toMain();
        Activity main = runner.openTab("SEARCH_MACHINE");
        ((Spinner) main.findViewById(R.id.searchMachinePlayType)).setSelection(1);
        ((Spinner) main.findViewById(R.id.searchMachineType)).setSelection(1);
        EditText keyword = main.findViewById(R.id.searchMachineKeyword);
        keyword.setText("ドラゴン");
        // a touch to move the cursor keeps what was typed
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at (5,5) land inside the keyword field.
        keyword.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        keyword.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));

        Activity web = runner.click("btn_search_machine_area");
        String url = WebActivityTest.shadowWeb(web).getLastLoadedUrl();
        // Spinner position 1 gives pt=1 but mt=0, so the machine type is sent as position minus
        // one. The keyword is UTF-8 percent-encoded, and the area search adds ar=1.
        assertEquals("http://localhost:8765/search_machine?db=valvavio&pt=1&mt=0&kw=%E3%83%89%E3%83%A9%E3%82%B4%E3%83%B3&ar=1", url);
        String page = WebActivityTest.page(url);
        assertTrue(page.contains("<p>1件</p>") && page.contains("ドラゴンの谷 (パチンコ / 4円パチンコ)<br>新宿南口店 30台</li>"));
        assertFalse(page.contains("渋谷道玄坂店"));
        // Closing the web screen returns to the tab before the second search.
        runner.click("web_btn_close");

        web = runner.click("btn_search_machine_all");
        url = WebActivityTest.shadowWeb(web).getLastLoadedUrl();
        // The all-areas search sends pt=0, mt=-1 and empty kw and ar whatever was chosen above,
        // and it finds six results.
        assertEquals("http://localhost:8765/search_machine?db=valvavio&pt=0&mt=-1&kw=&ar=", url);
        assertTrue(WebActivityTest.page(url).contains("<p>6件</p>"));
    }
}
