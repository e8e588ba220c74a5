/*
 * Robolectric tests drive the app through AppRunner to bookmark a web page, check the row written
 * to the bookmark table, and then list, open and delete it from the BOOKMARK tab. A second test
 * checks that one URL is stored only once and that another page can still be added. Each test
 * starts on the main screen. The loaded helper fires the page-finished callback before the add
 * button is tapped. The rows helper reads the table straight from the database so the app's writes
 * can be compared.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.valvavio.db.DBHelper;

/** Bookmarks: added from a web page, listed in their tab, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFragmentTest {
    /**
     * The local page bookmarked by both tests; the first test expects it stored as is and reloaded
     * as is.
     */
    private static final String EVENT = "http://localhost:8765/freepage?db=valvavio&id=1";
    private AppRunner runner;

    @Before
    public void toMain() throws Exception {
        runner = new AppRunner();
        // Each test starts from the main activity with a fresh runner.
        runner.toMain();
    }

    /** The page has loaded, as the WebView tells its client. */
    private static WebView loaded(WebView view) {
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand
        // with the last requested URL, as if the page had finished; the same view is returned for
        // chaining.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        return view;
    }

    private static String rows() {
        // A separate helper on the app's database, so the test reads what the app itself wrote.
        SQLiteDatabase db = new DBHelper(AppRunner.app()).getReadableDatabase();
        StringBuilder b = new StringBuilder();
        // Ordering by id keeps insertion order, so the expected text is fixed: each row is "title
        // url" plus a newline, and an empty table gives "".
        try (Cursor c = db.rawQuery("select title, url from bookmark order by id", null)) {
            while (c.moveToNext()) b.append(c.getString(0)).append(" ").append(c.getString(1)).append("\n");
        }
        db.close();
        return b.toString();
    }

    @Test
    public void addFromAPageThenListOpenAndDelete() throws Exception {
        // A tab opened with a URL shows that page in the main activity's mainLayout.
        Activity main = runner.openTab(EVENT);
        WebView view = loaded(WebActivityTest.webView(main.findViewById(R.id.mainLayout)));
        runner.click("web_btn_favorite_add");
        // AppRunner.texts reports a toast's text with the "[toast] " prefix.
        assertTrue(AppRunner.texts(main).contains("[toast] " + main.getString(R.string.dialog_message_bookmark)));
        // Expected is exactly one row: the page title, a space, EVENT and a newline.
        assertEquals(view.getTitle() + " " + EVENT + "\n", rows());

        runner.openTab("BOOKMARK");
        ViewGroup list = main.findViewById(R.id.bookmarkListLayout);
        assertEquals(1, list.getChildCount());
        // Each list row holds the title view first and the delete control second, which the delete
        // step below uses.
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals(view.getTitle(), ((TextView) row.getChildAt(0)).getText().toString());
        row.getChildAt(0).performClick();
        // Tapping the title opens the web screen on the stored URL; settle returns the activity
        // now in front.
        assertEquals(EVENT, WebActivityTest.shadowWeb(runner.settle()).getLastLoadedUrl());
        runner.click("web_btn_close");

        // The list is looked up again after the web screen has closed.
        list = main.findViewById(R.id.bookmarkListLayout);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        // Delete first asks for confirmation in a dialog.
        assertTrue(AppRunner.texts(runner.settle()).contains("[dialog] " + main.getString(R.string.comment_delete_bookmark)));
        runner.click("positive");
        assertEquals("", rows());
        // The same list view is checked, so the row has been removed in place and not just from
        // the table.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void aStoredUrlCannotBeAddedAgainButAnotherCan() throws Exception {
        runner.openTab(EVENT);
        loaded(WebActivityTest.webView(runner.current().findViewById(R.id.mainLayout)));
        runner.click("web_btn_favorite_add");
        runner.click("web_btn_favorite_add");
        // A second tap on the same page adds no second row.
        assertEquals(1, StartActivityTest.count("bookmark"));

        // the same page opened again: its button is disabled
        runner.openTab("NICONANA");
        // Leaving for another tab and reopening the page rebuilds the web screen, so the button
        // state is worked out again from the table.
        runner.openTab(EVENT);
        // The button is fetched before the page finishes, so the test sees the state set by the
        // finish callback.
        TextView add = runner.current().findViewById(R.id.web_btn_favorite_add);
        loaded(WebActivityTest.webView(runner.current().findViewById(R.id.mainLayout)));
        assertEquals(AppRunner.app().getColor(R.color.text_button_disable), add.getCurrentTextColor());
        // Tapping the greyed button still stores nothing.
        runner.click("web_btn_favorite_add");
        assertEquals(1, StartActivityTest.count("bookmark"));

        // another page can be added
        runner.openTab("NICONANA");
        loaded(WebActivityTest.webView(runner.current().findViewById(R.id.mainLayout)));
        runner.click("web_btn_favorite_add");
        assertEquals(2, StartActivityTest.count("bookmark"));
    }
}
