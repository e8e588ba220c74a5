/*
 * Tests the alarm tab by tapping through its list, time picker, weekday and date dialogs and sound
 * panel. It checks the alarm_data rows through rows() and the alarms set in the shadow
 * AlarmManager through scheduled(). In the asserted request codes, a weekly alarm has one alarm
 * per ticked weekday with code 10 × id + weekday (0 Sunday), and a one-time alarm uses its id:
 * alarm 2 on weekdays 2 and 4 gives 22 and 24. Each MediaPlayer the app creates is kept, so the
 * sound test and the ringing can be checked.
 */
package jp.co.valvavio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.valvavio.AppRunner;
import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.tab3d.MainActivity;

/** Alarm tab: list, create, edit, delete, sound test, ringing and the weekly re-set. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFragmentTest {
    private final AppRunner runner = new AppRunner();
    /**
     * Players in creation order; last() is the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // The host plays any sound file (an hour long: the shadow player stalls the looper when a
        // looping sound wraps round): each player the app makes is kept to look at.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3_600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        runner.toMain();
        // main is MainActivity with the alarm tab open; the helpers look up views in it.
        main = runner.openTab("ALARM");
    }

    @Test
    public void weeklyAlarmIsCreatedRingsAndIsSetAgainAWeekLater() throws Exception {
        assertTrue(AppRunner.texts(main).contains("新規作成"));
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs 1 to 7 from Sunday, so subtracting 1 gives the 0-Sunday index used by
        // the day dialog and the dayofweek array.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        // the create row starts at the current time; today is ticked and the second sound tried
        row(0);
        days(today);
        runner.click("btnSelectSound");
        clickText("チャイム");
        // Clicking the view with id 101 starts a player, and saving the panel ends it.
        main.findViewById(101).performClick();
        assertEquals(State.STARTED, shadowOf(last()).getState());
        runner.click("btnAlarmSoundSave");
        assertEquals(State.END, shadowOf(last()).getState());
        runner.click("btnAlarmSave");

        TimePicker picker = main.findViewById(R.id.alarmTimePicker);
        // Formats the picker time as the list shows it, e.g. 7:05 becomes "07:05".
        String time = String.format("%02d:%02d", picker.getHour(), picker.getMinute());
        List<String> texts = AppRunner.texts(main);
        assertTrue(texts.toString(), texts.containsAll(List.of(time, "チャイム",
                "毎週(" + main.getResources().getStringArray(R.array.dayofweek)[today] + ")", "新規作成")));
        // the set time is now, so the first alarm is a week ahead: it rings as it would then
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Only alarm 1 exists, so its code is 10 + today and no second alarm is set.
        assertEquals(10 + today, shadowOf(alarm.operation).getRequestCode());
        assertNull(alarms.peekNextScheduledAlarm());
        // Firing the pending intent opens the ringing screen with the chosen sound, played
        // looping.
        alarm.operation.send();
        Activity ring = runner.settle();
        assertEquals(EndAlarmActivity.class, ring.getClass());
        assertEquals("data/sound/alarm2.wav", ring.getIntent().getStringExtra("sound"));
        MediaPlayer sound = last();
        assertEquals(State.STARTED, shadowOf(sound).getState());
        assertTrue(sound.isLooping());
        // Ringing sets the alarm again a week on, at the set time with seconds and milliseconds
        // zeroed: set at Wednesday 10:30:42, it is next set for the following Wednesday at
        // 10:30:00.
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, picker.getHour());
        next.set(Calendar.MINUTE, picker.getMinute());
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.DAY_OF_MONTH, 7);
        assertEquals(Map.of(10 + today, next.getTimeInMillis()), scheduled());

        // Stopping returns to the main screen and ends the player.
        assertEquals(MainActivity.class, runner.click("btnAlarmStop").getClass());
        assertEquals(State.END, shadowOf(sound).getState());
    }

    @Test
    public void reopenedSoundPanelShowsTheSoundThatIsSaved() throws Exception {
        row(0);
        days(1);
        runner.click("btnSelectSound");
        clickText("チャイム");
        runner.click("btnAlarmSoundSave");
        runner.click("btnSelectSound");
        RadioGroup sounds = main.findViewById(R.id.alarmSoundListLayout);
        String shown = null;
        for (int i = 0; i < sounds.getChildCount(); i++) {
            // Child 1 of each row is its radio button; the checked one is the sound the panel
            // shows, and the saved alarm's list text must name it.
            RadioButton sound = (RadioButton) ((ViewGroup) sounds.getChildAt(i)).getChildAt(1);
            if (sound.isChecked()) shown = sound.getText().toString();
        }
        runner.click("btnAlarmSoundSave");
        runner.click("btnAlarmSave");
        assertTrue(AppRunner.texts(main).contains(shown));
    }

    @Test
    public void weekdayTimeIsTheNextOneAfterNow() throws Exception {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        int tomorrow = (today + 1) % 7;
        // 23:59 today is still ahead, so alarm 1's days fall today and tomorrow. 00:00 today has
        // passed, so alarm 2 is set 7 days on.
        create(23, 59, today, tomorrow);
        create(0, 0, today);
        Map<Integer, Long> minutes = new TreeMap<>();
        // Times are compared in minutes, because at() keeps now's seconds.
        scheduled().forEach((code, at) -> minutes.put(code, at / 60000));
        assertEquals(Map.of(
                10 + today, at(now, 0, 23, 59),
                10 + tomorrow, at(now, 1, 23, 59),
                20 + today, at(now, 7, 0, 0)), minutes);
    }

    @Test
    public void deleteCancelsItsAlarmsAndEditAfterADeleteChangesThatAlarm() throws Exception {
        create(7, 0, 1);
        create(8, 0, 2, 4);
        assertEquals(List.of(11, 22, 24), new ArrayList<>(scheduled().keySet()));

        // On an existing alarm the cancel button reads "削除" and deletes it, cancelling code 11.
        row(0);
        assertEquals("削除", ((TextView) main.findViewById(R.id.btnAlarmCancel)).getText().toString());
        runner.click("btnAlarmCancel");
        assertEquals(List.of(22, 24), new ArrayList<>(scheduled().keySet()));

        // the second alarm is now the first row: move it to 9:15 on Tuesday only
        row(0);
        setTime(9, 15);
        runner.click("btnRepeat");
        // Clicking 4 again unticks Thursday, so Tuesday is left; alarm 2 keeps its id, so it keeps
        // code 22.
        tick(4);
        runner.click("positive");
        runner.click("btnAlarmSave");
        // The next new alarm gets id 3, so Thursday gives 35.
        create(6, 30, 5);
        assertEquals(List.of("2 9:15 ,0,1,0,0,0,0,0", "3 6:30 ,0,0,0,0,1,0,0"), rows());
        assertEquals(List.of(22, 35), new ArrayList<>(scheduled().keySet()));
    }

    @Test
    public void weeklyAlarmTurnedOneTimeLosesItsWeekdayAlarms() throws Exception {
        // Next year, so the date is in the future.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        create(7, 0, 1);
        create(8, 0, 2);
        // the first becomes a one-time alarm and is saved; the second is switched, then deleted
        row(0);
        runner.click("btnOnce");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, 2, 4);
        runner.click("positive");
        runner.click("btnAlarmSave");
        // row(1) is alarm 2. It is switched to one-time with the dialog's default date and then
        // deleted, so its code 22 is cancelled and only alarm 1's code 1 stays.
        row(1);
        runner.click("btnOnce");
        runner.click("positive");
        runner.click("btnAlarmCancel");
        assertEquals(List.of(1), new ArrayList<>(scheduled().keySet()));
    }

    @Test
    public void saveNeedsADayOrADateNotInThePast() throws Exception {
        row(0);
        // Saving with no weekday and no date shows the dayofweek error.
        runner.click("btnAlarmSave");
        assertEquals(main.getString(R.string.toast_message_alarm_error_dayofweek), ShadowToast.getTextOfLatestToast());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        once(year - 1);
        assertEquals(main.getString(R.string.toast_message_alarm_error_date), ShadowToast.getTextOfLatestToast());
        // yesterday is refused too
        ShadowToast.reset();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        once(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        assertEquals(main.getString(R.string.toast_message_alarm_error_date), ShadowToast.getTextOfLatestToast());
        // The refused saves store no row and set no alarm.
        assertEquals(List.of(), rows());
        assertTrue(scheduled().isEmpty());

        ShadowToast.reset();
        once(year + 1);
        assertNull(ShadowToast.getTextOfLatestToast());
        // rows() prints numbers unpadded (8:00 shows as "8:0"), while the type column holds the
        // date for a one-time alarm.
        assertEquals(List.of("1 8:0 " + (year + 1) + "/03/04,0,0,0,0,0,0,0"), rows());
        Calendar date = Calendar.getInstance();
        date.clear();
        // clear() first zeroes seconds and milliseconds, so the expected trigger is exactly 8:00
        // on March 4th.
        date.set(year + 1, 2, 4, 8, 0);
        assertEquals(Map.of(1, date.getTimeInMillis()), scheduled());
        assertTrue(AppRunner.texts(main).contains("1回(" + (year + 1) + "/03/04)"));
    }

    /** A one-time alarm at 8:00 on March 4th of that year, from the create row. */
    private void once(int year) throws Exception {
        once(year, 2, 4);
    }

    private void once(int year, int month, int day) throws Exception {
        // The create row comes after one row per alarm, so its position equals the number of
        // stored alarms.
        row(rows().size());
        setTime(8, 0);
        runner.click("btnOnce");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        runner.click("positive");
        runner.click("btnAlarmSave");
    }

    private void create(int hour, int minute, int... weekdays) throws Exception {
        row(rows().size());
        setTime(hour, minute);
        days(weekdays);
        runner.click("btnAlarmSave");
    }

    /** Ticks the weekdays (0 Sunday) in the day dialog and closes it with its positive button. */
    private void days(int... weekdays) throws Exception {
        runner.click("btnRepeat");
        tick(weekdays);
        runner.click("positive");
    }

    private void tick(int... weekdays) throws Exception {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds a row view for that position, because performItemClick needs one; the
        // position and the id are both the weekday index.
        for (int day : weekdays) list.performItemClick(list.getAdapter().getView(day, null, list), day, day);
    }

    private void setTime(int hour, int minute) {
        TimePicker picker = main.findViewById(R.id.alarmTimePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /** Taps a row of the alarm list (the last one creates). */
    private void row(int position) throws Exception {
        // The list is the first child of alarmRegisteredLayout. settle lets the editor the tap
        // opens appear.
        ListView list = (ListView) ((ViewGroup) main.findViewById(R.id.alarmRegisteredLayout)).getChildAt(0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        runner.settle();
    }

    private void clickText(String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the string, ignoring case; the first match is clicked,
        // and none found throws.
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        runner.settle();
    }

    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    /** Request code -> trigger time of each alarm set. */
    private Map<Integer, Long> scheduled() {
        // A TreeMap keeps the codes ascending, so keySet compares in order with List.of.
        Map<Integer, Long> out = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            out.put(shadowOf(a.operation).getRequestCode(), a.triggerAtTime);
        }
        return out;
    }

    /** The minute (since the epoch) of that time, days after now's date. */
    private static long at(Calendar now, int days, int hour, int minute) {
        // Works on a clone, so now is unchanged; dividing by 60000 drops the seconds carried over
        // from now.
        Calendar c = (Calendar) now.clone();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis() / 60000;
    }

    /** Each alarm_data row: "id hour:min type,mon..sun". */
    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = new DBHelper(AppRunner.app()).getReadableDatabase();
        // Ordered by id; the cursor is closed by try-with-resources and the database after it.
        try (Cursor c = db.rawQuery("select id, hour, min, type, date_mon, date_tue, date_wed, date_thu, date_fri, date_sat, date_sun from alarm_data order by id", null)) {
            while (c.moveToNext()) {
                StringBuilder s = new StringBuilder(c.getInt(0) + " " + c.getInt(1) + ":" + c.getInt(2) + " " + c.getString(3));
                // Columns 4 to 10 are the seven day flags, Monday first.
                for (int i = 4; i < 11; i++) s.append(",").append(c.getInt(i));
                out.add(s.toString());
            }
        }
        db.close();
        return out;
    }
}
