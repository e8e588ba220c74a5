/*
 * Exercises push handling: a new token is posted to the server's registration endpoint and kept in
 * preferences, and each data message becomes a notification and an AlertDialogActivity whose
 * buttons lead to the main screen. Services are built with Robolectric, messages come from one
 * builder that varies only type, id, free page and thumbnail, and the keyguard is set locked where
 * a test needs the lock-screen path. Notifications are read back from the shadow
 * NotificationManager, and dialogs through ShadowDialog's latest dialog.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.tab3d.MainActivity;
import jp.co.valvavio.util.MyFirebaseMessagingService;

/** Push: token registration, data message -> notification and dialog over the lock screen -> main screen on the news tab. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * Shared by all tests in the class; its shadow keeps every notification posted and not
     * cancelled.
     */
    private final NotificationManager notifications = (NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE);

    /** The service as the messaging library creates it. */
    private static MyFirebaseMessagingService service() {
        // create() runs the service's onCreate, so it is ready for onNewToken and
        // onMessageReceived.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Title, content and publish time are the same for every message, so the dialog and
     * notification checks hold whatever the arguments.
     */
    private static RemoteMessage message(String type, String id, String freePageId, String thumbnail) {
        return new RemoteMessage.Builder("x").addData("type", type).addData("id", id)
                .addData("title", "新台入替").addData("content", "新宿西口店に新台が入ります").addData("freePageId", freePageId)
                .addData("thumbnail", thumbnail).addData("publishdate", "2026-12-17 10:30:00").build();
    }

    /**
     * Sets both the keyguard-locked flag and the restricted-input flag that KeyguardManager
     * reports.
     */
    private void lock() {
        KeyguardManager keyguard = (KeyguardManager) AppRunner.app().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setInRestrictedInputMode(true);
    }

    /**
     * Texts of the views in the newest dialog, in the order collect walks its view tree.
     */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        AppRunner.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static Fragment tab(Activity main) {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    @Test
    public void tokenIsRegisteredAndAMessageWhileLockedNotifiesShowsTheDialogAndOpensTheNewsTab() throws Exception {
        AppRunner runner = new AppRunner();
        Activity main = runner.toMain();
        MyFirebaseMessagingService service = service();
        // a release build writes no token to the log
        List<String> logged = new ArrayList<>();
        Handler okhttp = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // The OkHttp logger is raised to ALL only around the token call and set back to WARNING,
        // so the check covers everything the client would log for it.
        AppRunner.OKHTTP_LOG.setLevel(Level.ALL);
        AppRunner.OKHTTP_LOG.addHandler(okhttp);
        service.onNewToken("token-1");
        runner.settle();
        AppRunner.OKHTTP_LOG.removeHandler(okhttp);
        AppRunner.OKHTTP_LOG.setLevel(Level.WARNING);
        assertFalse(logged.toString().contains("token-1"));
        assertTrue(AppRunner.server.received("registration").contains("terminal=0123456789abcdef os=0 reg=token-1"));
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(main).getString("registration_id", ""));

        // Locked, the message must both post a notification and start the dialog activity shown
        // over the lock screen.
        lock();
        service.onMessageReceived(message("NEWS", "4", "0", "http://localhost:8765/data/image/info1.png"));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("新台入替", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新宿西口店に新台が入ります", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap is kept and sent only after the dialog has been closed.
        PendingIntent tap = notification.contentIntent;

        Activity alert = runner.settle();
        assertEquals(AlertDialogActivity.class, alert.getClass());
        assertTrue(shadowOf(alert).getShowWhenLocked());
        // The dialog shows the reformatted publish time, the content, then the close and OK
        // buttons.
        assertEquals(List.of("配信日：2026年12月17日 10:30", "新宿西口店に新台が入ります", "閉じる", "OK"), dialogTexts());
        // the screen turned off and on again keeps the one dialog
        runner.top().pause().stop().restart().resume();
        runner.settle();
        assertEquals(1, ((FragmentActivity) alert).getSupportFragmentManager().getFragments().size());
        ImageView thumbnail = ShadowDialog.getLatestDialog().findViewById(R.id.thumbnail);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());

        // Close finishes the dialog activity and leaves the same main screen on top.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        assertEquals(main, runner.settle());
        assertTrue(alert.isFinishing());

        // Sending the kept tap opens the news tab of that main screen and writes the message id,
        // 4, to push_log.
        tap.send();
        assertEquals(main, runner.settle());
        assertTrue(tab(main) instanceof NewsFragment);
        SQLiteDatabase db = new DBHelper(main).getReadableDatabase();
        Cursor log = db.rawQuery("select * from `push_log`", null);
        assertTrue(log.moveToFirst());
        assertEquals(4, log.getInt(0));
        log.close();
        db.close();
    }

    @Test
    public void confirmOpensTheNewsTabAndTheFreePage() throws Exception {
        AppRunner runner = new AppRunner();
        runner.toMain();
        // An empty thumbnail leaves the image view gone; free page 3 makes confirm open that page.
        service().onMessageReceived(message("NEWS", "2", "3", ""));
        runner.settle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.thumbnail).getVisibility());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        Activity web = runner.settle();
        assertEquals(WebActivity.class, web.getClass());
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=3", web.getIntent().getStringExtra("url"));
        // The entry just below the web page in the runner's stack is the main screen, already on
        // the news tab.
        Activity main = runner.stack.get(runner.stack.size() - 2).get();
        assertTrue(tab(main) instanceof NewsFragment);
    }

    @Test
    public void idZeroOrTheIdShownWhileLockedPostsNothing() throws Exception {
        MyFirebaseMessagingService service = service();
        // Id 0 and an id that is not a number both post no notification and start no activity.
        service.onMessageReceived(message("NEWS", "0", "0", ""));
        service.onMessageReceived(message("NEWS", "x", "0", ""));
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());

        // unlocked, the same id shows again
        service.onMessageReceived(message("NEWS", "5", "0", ""));
        notifications.cancelAll();
        service.onMessageReceived(message("NEWS", "5", "0", ""));
        assertEquals(1, shadowOf(notifications).size());

        // Locked, a repeat of the id already shown is dropped: no notification and no activity
        // start follow.
        lock();
        service.onMessageReceived(message("NEWS", "6", "0", ""));
        notifications.cancelAll();
        shadowOf(AppRunner.app()).clearNextStartedActivities();
        service.onMessageReceived(message("NEWS", "6", "0", ""));
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
    }

    @Test
    public void theMainScreenGetsTheTypeAsAKeyWithTheIdAndFreePage() throws Exception {
        MyFirebaseMessagingService service = service();
        service.onMessageReceived(message("NEWS", "2", "3", ""));
        // The intent wrapped in the notification's PendingIntent, which is what a tap would
        // deliver.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The type becomes a true boolean extra under its own name, while id and freePageId arrive
        // as ints parsed from the message strings.
        assertTrue(tap.getBooleanExtra("NEWS", false));
        assertEquals(2, tap.getIntExtra("id", 0));
        assertEquals(3, tap.getIntExtra("freePageId", 0));

        // another type does not turn to the news tab
        service.onMessageReceived(message("INFO", "7", "0", ""));
        tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertFalse(tap.getBooleanExtra("NEWS", false));
        assertTrue(tap.getBooleanExtra("INFO", false));
    }
}
