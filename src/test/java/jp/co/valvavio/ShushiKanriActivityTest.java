/*
 * Robolectric tests of the balance table activity and the screens it opens. Helpers find a
 * calendar cell by its date text and a "true" tag, move the calendar by one month and tap a day.
 * Results can be saved through ShushiInputActivity before the table is opened, so the table shows
 * them when it starts. The tests cover signed totals, a year picker that lists only years with
 * results, the year and month detail screens, CalendarAdapter's month grid, and a day's news list
 * with its web screen.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import jp.co.valvavio.shushikanri.CalendarAdapter;
import jp.co.valvavio.shushikanri.NewsActivity;
import jp.co.valvavio.shushikanri.ShushiDetailActivity;
import jp.co.valvavio.shushikanri.ShushiInputActivity;
import jp.co.valvavio.shushikanri.ShushiKanriActivity;

/** The balance table: calendar, entry, year and month totals, year pick, detail and day news. */
@RunWith(RobolectricTestRunner.class)
public class ShushiKanriActivityTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own runner.
     */
    private final AppRunner runner = new AppRunner();

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id1, int id2) {
        // The two texts are joined with a space, as in "03/05 -300".
        return ((TextView) v.findViewById(id1)).getText() + " " + ((TextView) v.findViewById(id2)).getText();
    }

    static String getString(int id, Object... args) {
        return AppRunner.app().getString(id, args);
    }

    /** The grid cell of that day of the shown month. */
    static View cell(Activity a, int day) {
        GridView grid = a.findViewById(R.id.calendarMain);
        // The loop has no bound and ends only on a match; if the day is missing, getChildAt
        // returns null and the lookup throws. The "true" tag picks days of the shown month, so a
        // trailing "1" of the next month is skipped.
        for (int i = 0; ; i++) {
            TextView date = grid.getChildAt(i).findViewById(R.id.calendar_date);
            if (date.getText().equals("" + day) && date.getTag().equals("true")) return grid.getChildAt(i);
        }
    }

    /** Shows the month of that day (the current month or one next to it) and taps the day. */
    Activity tap(Calendar day) throws Exception {
        Calendar now = Calendar.getInstance();
        // The month difference works across years: for today in January 2026 and a day in December
        // 2025 it is -12 + 11 - 0 = -1. Only one click is made, so the day must be within one
        // month.
        int months = (day.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        if (months != 0) runner.click(months < 0 ? "shushi_calendar_prev" : "shushi_calendar_next");
        GridView grid = runner.current().findViewById(R.id.calendarMain);
        View cell = cell(runner.current(), day.get(Calendar.DATE));
        // The click is given the cell's index in the grid, just as a tap on the grid would pass
        // it.
        grid.performItemClick(cell, grid.indexOfChild(cell), 0);
        return runner.settle();
    }

    static boolean bold(View cell) {
        Typeface face = ((TextView) cell.findViewById(R.id.calendar_date)).getTypeface();
        // getTypeface can be null when no typeface was set, which counts as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    static Calendar daysFromToday(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, n);
        return c;
    }

    /** A result entered on ShushiInputActivity for that date (yyyy-MM-dd). */
    void enter(String date, int bet, int refund) throws Exception {
        // The date extra uses the yyyy-MM-dd form, and the click on save stores the result.
        Activity input = runner.start(new Intent(AppRunner.app(), ShushiInputActivity.class).putExtra("date", date));
        ((EditText) input.findViewById(R.id.shushi_input_bet)).setText("" + bet);
        ((EditText) input.findViewById(R.id.shushi_input_refund)).setText("" + refund);
        runner.click("shushi_btn_save");
    }

    Activity openTable() throws Exception {
        AppRunner.startServer();
        runner.start(new Intent(AppRunner.app(), ShushiKanriActivity.class));
        return runner.settle();
    }

    @Test
    public void resultEnteredForTodayIsCounted() throws Exception {
        runner.toMain();
        Activity table = runner.openTab("BALANCE_TABLE");
        assertEquals(ShushiKanriActivity.class, table.getClass());
        // A total of zero is shown as "±0".
        assertEquals("±0", text(table, R.id.shushi_funds_month));
        // The input button stays disabled until a day is tapped.
        assertFalse(table.findViewById(R.id.shushi_btn_input).isEnabled());

        tap(daysFromToday(0));
        assertTrue(table.findViewById(R.id.shushi_btn_input).isEnabled());
        Activity input = runner.click("shushi_btn_input");
        assertEquals(ShushiInputActivity.class, input.getClass());
        ((EditText) input.findViewById(R.id.shushi_input_branch_name)).setText("新宿東口店");
        ((EditText) input.findViewById(R.id.shushi_input_bet)).setText("1200");
        ((EditText) input.findViewById(R.id.shushi_input_refund)).setText("1500");

        // Saving must return to the same table instance, not a new one.
        assertEquals(table, runner.click("shushi_btn_save"));
        // A refund of 1500 on a bet of 1200 gives 300, which is shown with a plus sign.
        assertEquals("+300", text(table, R.id.shushi_funds_year));
        assertEquals("+300", text(table, R.id.shushi_funds_month));
        // The dot marks a day that has a result.
        assertEquals(View.VISIBLE, cell(table, daysFromToday(0).get(Calendar.DATE)).findViewById(R.id.calendar_dot).getVisibility());
        Activity detail = runner.click("shushi_btn_detail_month");
        assertTrue(AppRunner.texts(detail).contains("新宿東口店\n"));
        assertEquals("+300", text(detail, R.id.detial_funds));
    }

    @Test
    public void totalsAreSignedAndTheYearPickListsYearsWithResults() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // Last year's balances are 1200 - 1500 = -300 on March 5, 0 on March 20 and +1000 on July
        // 1, for +700 in all; three years ago has -500. The table opens on the current year, so it
        // shows ±0.
        enter(year + "-03-05", 1500, 1200);
        enter(year + "-03-20", 100, 100);
        enter(year + "-07-01", 1000, 2000);
        enter((year - 2) + "-01-10", 500, 0);
        Activity table = openTable();
        assertEquals("±0", text(table, R.id.shushi_funds_year));
        assertEquals("±0", text(table, R.id.shushi_funds_month));

        runner.click("shushi_btn_select_year");
        ListView years = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Only years with results are listed, newest first; the current year has none, so it is
        // left out.
        assertEquals(Arrays.asList(year + "", (year - 2) + ""), Arrays.asList(years.getAdapter().getItem(0).toString(), years.getAdapter().getItem(1).toString()));
        assertEquals(2, years.getAdapter().getCount());
        // The second entry is the year with -500, and the first is last year with +700, whose
        // label then reads as that year followed by 年.
        years.performItemClick(null, 1, 0);
        assertEquals("-500", text(table, R.id.shushi_funds_year));
        runner.click("shushi_btn_select_year");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("+700", text(table, R.id.shushi_funds_year));
        assertEquals(year + "年", text(table, R.id.shushi_btn_select_year));

        Activity detail = runner.click("shushi_btn_detail_year");
        LinearLayout months = detail.findViewById(R.id.mainLayout);
        assertEquals(12, months.getChildCount());
        assertEquals("+700", text(detail, R.id.shushi_detail_funds_total));
        // In the year detail, a zero month is shown as "0", not "±0".
        String[] expected = {"0", "0", "-300", "0", "0", "0", "+1000", "0", "0", "0", "0", "0"};
        for (int i = 0; i < 12; i++) {
            assertEquals(expected[i], ((TextView) months.getChildAt(i).findViewById(R.id.detial_funds_month)).getText().toString());
        }
        // January has no results, so tapping it stays on the detail screen.
        months.getChildAt(0).findViewById(R.id.detial_btn_month).performClick();
        assertEquals(detail, runner.settle());
        // March opens a month detail whose total is -300, with one row per entry; there a zero row
        // is shown as "±0".
        months.getChildAt(2).findViewById(R.id.detial_btn_month).performClick();
        Activity march = runner.settle();
        assertEquals(getString(R.string.label_shushi_yyyymm, year, 3), text(march, R.id.shushi_label_detail_date));
        assertEquals("-300", text(march, R.id.shushi_detail_funds_total));
        LinearLayout rows = march.findViewById(R.id.mainLayout);
        assertEquals(2, rows.getChildCount());
        assertEquals("03/05 -300", text(rows.getChildAt(0), R.id.detail_date, R.id.detial_funds));
        assertEquals("03/20 ±0", text(rows.getChildAt(1), R.id.detail_date, R.id.detial_funds));
    }

    @Test
    public void calendarShowsWholeWeeksSundayFirstAndChangesMonth() throws Exception {
        Activity table = openTable();
        Calendar month = Calendar.getInstance();
        month.set(2026, Calendar.FEBRUARY, 10);
        CalendarAdapter feb = new CalendarAdapter(table, month);
        // February 2026 starts on a Sunday and has 28 days, so the grid is exactly four weeks with
        // no days from other months.
        assertEquals(28, feb.days.length);
        assertEquals("1", feb.days[0]);
        assertFalse(feb.outDays[0] || feb.outDays[27]);
        month.set(2026, Calendar.DECEMBER, 17);
        CalendarAdapter dec = new CalendarAdapter(table, month);
        // December 2026 starts on a Tuesday, so November's 29th and 30th lead the grid. 31 days
        // then fill 33 cells, and 35 are reached with January 1 and 2, the last flagged in
        // outDays.
        assertArrayEquals(new String[]{"29", "30", "1"}, Arrays.copyOf(dec.days, 3));
        assertTrue(dec.outDays[1] && !dec.outDays[2]);
        assertEquals(35, dec.days.length);
        assertEquals("2", dec.days[34]);
        assertTrue(dec.outDays[34] && !dec.outDays[32]);
        month.set(2026, Calendar.MAY, 1);
        // May 2026 starts on a Friday: 5 leading days + 31 = 36 cells, which rounds up to six rows
        // of 42.
        assertEquals(42, new CalendarAdapter(table, month).days.length);
        // where weeks start on Monday too: November 2025 starts on a Saturday and needs six rows
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            month = Calendar.getInstance();
            month.set(2025, Calendar.NOVEMBER, 1);
            CalendarAdapter nov = new CalendarAdapter(table, month);
            assertEquals(42, nov.days.length);
            // Index 35 holding the 30th means six leading cells, so the grid still starts on
            // Sunday under a Monday-first locale.
            assertEquals("30", nov.days[35]);
            assertFalse(nov.outDays[35]);
        } finally {
            Locale.setDefault(locale);
        }

        int today = Calendar.getInstance().get(Calendar.DATE);
        assertTrue(bold(cell(table, today)));
        // Only today's date is bold; another day of the month (1, or 2 when today is the 1st) is
        // checked to be plain.
        assertFalse(bold(cell(table, today == 1 ? 2 : 1)));
        Calendar shown = Calendar.getInstance();
        runner.click("shushi_calendar_prev");
        shown.add(Calendar.MONTH, -2);
        runner.click("shushi_calendar_prev");
        // After two previous-month clicks, the header shows the month two back.
        assertEquals(getString(R.string.label_shushi_yyyymm, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1), text(table, R.id.shushi_select_month));
        GridView grid = table.findViewById(R.id.calendarMain);
        long t = SystemClock.uptimeMillis();
        // 60 dp is converted to pixels, and a right-to-left swipe of that length moves forward one
        // month, from two back to one back.
        float swipe = 60 * table.getResources().getDisplayMetrics().density;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10 + swipe, 50, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 50, 0));
        shown.add(Calendar.MONTH, 1);
        assertEquals(getString(R.string.label_shushi_yyyymm, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1), text(table, R.id.shushi_label_yyyymm));
        shown.set(Calendar.DATE, 1);
        CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
        // With a Sunday-first grid, the 1st sits at index DAY_OF_WEEK - 1, for example 0 for a
        // Sunday.
        assertEquals("1", adapter.days[shown.get(Calendar.DAY_OF_WEEK) - 1]);

        runner.click("shushi_btn_close");
        table = openTable();
        tap(daysFromToday(1));
        // The input button stays disabled for a future day, even after reopening the table.
        assertFalse(table.findViewById(R.id.shushi_btn_input).isEnabled());
    }

    @Test
    public void dayNewsAreMarkedListedAndOpened() throws Exception {
        Activity table = openTable();
        Calendar page = daysFromToday(-2);
        tap(page);
        // the day before tapped, then this day again, before any answer came: only this day's news
        Calendar before = daysFromToday(-1);
        // If yesterday falls in another month, the same day is tapped twice so that both cells
        // exist in the shown grid.
        if (before.get(Calendar.MONTH) != page.get(Calendar.MONTH)) before = page;
        GridView grid = table.findViewById(R.id.calendarMain);
        for (Calendar day : new Calendar[]{before, page}) {
            View cell = cell(table, day.get(Calendar.DATE));
            grid.performItemClick(cell, grid.indexOfChild(cell), 0);
        }
        runner.settle();
        // The news marker shows on the tapped day.
        assertEquals(View.VISIBLE, cell(table, page.get(Calendar.DATE)).findViewById(R.id.calendar_news).getVisibility());
        Calendar none = daysFromToday(-3);
        // The day three back is checked for no marker only when it is in the shown month.
        if (none.get(Calendar.MONTH) == page.get(Calendar.MONTH))
            assertEquals(View.INVISIBLE, cell(table, none.get(Calendar.DATE)).findViewById(R.id.calendar_news).getVisibility());
        assertTrue(AppRunner.texts(table).contains("新宿東口店 リニューアル"));
        LinearLayout news = table.findViewById(R.id.newsLayout);
        assertEquals(1, news.getChildCount());
        news.getChildAt(0).findViewById(R.id.news_item).performClick();
        Activity opened = runner.settle();
        assertEquals(NewsActivity.class, opened.getClass());
        // The news item opens NewsActivity with the free page of id 3 as its "url" extra.
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=3", opened.getIntent().getStringExtra("url"));
        WebView view = WebActivityTest.webView(opened.getWindow().getDecorView());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // a phone link goes to the dialer, not into the WebView; with no dialer the screen says so
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0300000001"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(AppRunner.app()).getNextStartedActivity().getAction());
        // With activity checking on, starting an intent that nothing handles fails, so the second
        // phone link shows the error toast; checking is turned off again afterwards.
        shadowOf(AppRunner.app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0300000001"));
        assertEquals(getString(R.string.toast_message_activity_error), ShadowToast.getTextOfLatestToast());
        shadowOf(AppRunner.app()).checkActivities(false);
        // the bridge and the location serve the app's own pages only
        NewsActivity appweb = (NewsActivity) shadowOf(view).getJavascriptInterface("appweb");
        // While the app's own page is loaded, the bridge call starts an activity. After a page
        // from another site starts, the same call starts nothing and that site is refused
        // location.
        appweb.youtube("http://www.youtube.com/watch?v=1");
        assertNotNull(shadowOf(AppRunner.app()).getNextStartedActivity());
        client.onPageStarted(view, "http://www.example.com/", null);
        appweb.youtube("http://www.youtube.com/watch?v=1");
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
        assertFalse(WebActivityTest.locationAllowed(view, "http://www.example.com/"));
        runner.click("web_btn_close");

        runner.click("shushi_btn_close");
        table = openTable();
        // After reopening, five days ago is tapped, and its first news item opens a screen showing
        // the message for all branches.
        tap(daysFromToday(-5));
        news = table.findViewById(R.id.newsLayout);
        news.getChildAt(0).findViewById(R.id.news_item).performClick();
        opened = runner.settle();
        assertTrue(AppRunner.texts(opened).contains("全店舗のお知らせを配信します。"));
    }
}
