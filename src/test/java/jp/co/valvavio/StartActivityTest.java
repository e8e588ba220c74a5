/*
 * Robolectric tests run the app's start-up through AppRunner with the terms already agreed. They
 * then check the database tables, the files saved under the cache directory, the default
 * preferences and the requests the local server received. Most tests launch once to get the
 * downloaded data, change a preference, a table or a file, and launch a fresh AppRunner to see how
 * the next start reacts. Names added to the server's down list make those requests fail. count and
 * cached read back what the app left behind.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.UpdateController;
import jp.co.valvavio.tab3d.MainActivity;
import jp.co.valvavio.util.MyApplication;

/** Start-up (version and data check, download, registration, opening), questionnaire and the data clear on upgrade. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The default preferences, the same store the app writes "lastUpdate", "app_version" and
     * "registeredEnquete" to, so tests can both set up and check them.
     */
    private SharedPreferences sp;
    private AppRunner runner;

    @Before
    public void setUp() {
        sp = PreferenceManager.getDefaultSharedPreferences(AppRunner.app());
        // With "start_terms" stored, launch lands on StartActivity instead of TermsActivity.
        // commit writes synchronously, so the flag is stored before the launch reads it.
        sp.edit().putBoolean("start_terms", true).commit();
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        // The server is static and shared across tests, so failures a test added are removed here;
        // otherwise they would break requests in later tests.
        if (AppRunner.server != null) AppRunner.server.down.clear();
    }

    /**
     * Opens a fresh helper on each call and closes it in finally, so the count sees what the app
     * has committed; an empty table gives 0.
     */
    static long count(String table) {
        SQLiteDatabase db = new DBHelper(AppRunner.app()).getReadableDatabase();
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    /**
     * Resolves a path under the app's internal cache directory, where the downloaded files land
     * under "data/".
     */
    static File cached(String name) {
        return new File(AppRunner.app().getCacheDir(), name);
    }

    @Test
    public void firstStartDownloadsRegistersAndAsksTheQuestionnaire() throws Exception {
        Activity start = runner.launch();
        assertEquals(StartActivity.class, start.getClass());
        for (String table : new String[]{"side_menu", "tab_menu", "setting", "opening", "information", "play_type",
                "branch", "area", "news", "enquete", "camera", "alarm", "flyer"}) {
            assertTrue(table, count(table) > 0);
        }
        assertTrue(cached("data/tab/t01_default.png").isFile());
        assertTrue(cached("data/sound/alarm1.wav").isFile());
        assertFalse(sp.getString("lastUpdate", "").isEmpty());
        // the area question lists the first area's branches, all checked
        List<String> texts = AppRunner.texts(start);
        assertTrue(texts.contains("新宿エリア"));
        // Branch rows are shown prefixed with the etc_dot string; a branch of another area is
        // absent because only the first area's branches are listed.
        assertTrue(texts.contains(start.getString(R.string.etc_dot) + "新宿西口店"));
        assertFalse(texts.contains(start.getString(R.string.etc_dot) + "渋谷駅前店"));
    }

    @Test
    public void unchangedStampSkipsTheDownloadAndANewOneFetchesAgain() throws Exception {
        runner.launch();
        String stamp = sp.getString("lastUpdate", "");
        SQLiteDatabase db = new DBHelper(AppRunner.app()).getWritableDatabase();
        db.execSQL("delete from branch");
        db.close();

        // The stored stamp still matches the server's, so nothing is fetched and the emptied
        // branch table stays empty.
        new AppRunner().launch();
        assertEquals(0, count("branch"));

        // Any stamp unlike the server's forces a fetch: the 6 branches come back and "lastUpdate"
        // is set to the server's stamp again.
        sp.edit().putString("lastUpdate", "older").commit();
        new AppRunner().launch();
        assertEquals(6, count("branch"));
        assertEquals(stamp, sp.getString("lastUpdate", ""));
    }

    @Test
    public void anOutdatedVersionIsSentToTheStore() throws Exception {
        // Lowering the installed versionCode to 2 makes the version check fail. Its dialog shows
        // before any data is fetched, so branch stays empty.
        shadowOf(AppRunner.app().getPackageManager()).getInternalMutablePackageInfo(AppRunner.app().getPackageName()).versionCode = 2;
        Activity start = runner.launch();
        assertTrue(AppRunner.texts(start).contains("[dialog] " + start.getString(R.string.dialog_message_check_version)));
        assertEquals(0, count("branch"));

        // The positive button sends an outside intent to the store page for the app's own package
        // and finishes the start screen; runner.external holds the intents sent out of the app.
        runner.click("positive");
        Intent store = runner.external.get(0);
        assertEquals("market://details?id=jp.co.valvavio", store.getDataString());
        assertTrue(start.isFinishing());
    }

    @Test
    public void questionnaireNeedsABranchThenStoresAndSendsTheAnswers() throws Exception {
        Activity start = runner.launch();
        int sent = AppRunner.server.received("send_enquete").size();
        // with the three branches of the chosen area unchecked the warning shows and nothing is sent
        for (int index = 0; index < 3; index++) start.findViewById(index).performClick();
        runner.click("btnAnswer");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(StartActivity.class, runner.current().getClass());
        assertEquals(sent, AppRunner.server.received("send_enquete").size());

        // Ticking only the box with view id 1 stores one favourite area and one favourite branch.
        // The sent answers name area 1 and branch 2.
        start.findViewById(1).performClick();
        Activity main = runner.click("btnAnswer");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(1, count("favorite_area"));
        assertEquals(1, count("favorite_branch"));
        List<String> enquete = AppRunner.server.received("send_enquete");
        assertTrue(enquete.get(enquete.size() - 1).contains("1:よく行くエリア=1(新宿エリア)"));
        List<String> favorite = AppRunner.server.received("send_favorite");
        assertTrue(favorite.get(favorite.size() - 1).contains("branch=2(新宿西口店)"));
        assertTrue(sp.getBoolean("registeredEnquete", false));

        // closed, the app's next start goes through the opening to the main screen
        main.finish();
        // settle lets the finish take effect before the next launch.
        runner.settle();
        assertEquals(MainActivity.class, new AppRunner().launch().getClass());
        assertEquals(main.getString(R.string.toast_message_enquete_answered), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void upgradeFromAnOldVersionClearsTheCachedFilesAndFetchesThemAgain() throws Exception {
        runner.launch();
        File stale = cached("data/stale.png");
        stale.createNewFile();
        sp.edit().putInt("app_version", AppRunner.app().getResources().getInteger(R.integer.oldVersion)).commit();

        new AppRunner().launch();
        assertFalse(stale.exists());
        assertTrue(cached("data/tab/t01_default.png").isFile());
        assertNotEquals(0, sp.getInt("app_version", 0));
    }

    @Test
    public void failedDownloadsEndTheCheckOnceWithoutRegistering() throws Exception {
        runner.launch();
        // the sounds can't be saved (a file stands where their folder goes) and an icon answers 503
        for (File sound : cached("data/sound").listFiles()) sound.delete();
        cached("data/sound").delete();
        cached("data/sound").createNewFile();
        cached("data/tab/t01_default.png").delete();
        // Names in server.down make those requests fail. The "older" stamp forces the next start
        // to fetch again.
        AppRunner.server.down.add("data/tab/t01_default.png");
        sp.edit().putString("lastUpdate", "older").commit();

        Activity start = new AppRunner().launch();
        List<String> texts = AppRunner.texts(start);
        // The area question appears exactly once, so the check ended a single time. "lastUpdate"
        // stays "older" because nothing was registered, and the next start will retry.
        assertEquals(1, Collections.frequency(texts, "よく行くエリア"));
        assertFalse(texts.contains("[dialog] " + start.getString(R.string.dialog_message_getdata)));
        assertEquals("older", sp.getString("lastUpdate", ""));
    }

    @Test
    public void serverErrorsGoOnWithTheLocalDataAndStoreNothingAsDone() throws Exception {
        // the version check: on to the local data, none yet
        AppRunner.server.down.add("check_version");
        Activity start = runner.launch();
        // A failed version check shows the geterror dialog and goes on with local data.
        assertTrue(AppRunner.texts(start).contains("[dialog] " + start.getString(R.string.dialog_message_geterror)));

        // the data: no stamp stored, so the next start fetches it
        AppRunner.server.down.clear();
        AppRunner.server.down.add("getdata_json");
        new AppRunner().launch();
        // When getdata_json fails, no stamp is stored, which leaves the next start free to fetch.
        assertEquals("", sp.getString("lastUpdate", ""));

        // the answers: the next start asks again
        AppRunner.server.down.clear();
        AppRunner.server.down.add("send_enquete");
        // A new runner, so the click reaches the screen this launch opened.
        runner = new AppRunner();
        runner.launch();
        runner.click("btnAnswer");
        assertFalse(sp.getBoolean("registeredEnquete", false));
    }

    @Test
    public void aFeedMissingAKeyRegistersNothingAndKeepsTheData() throws Exception {
        runner.launch();
        UpdateController update = new UpdateController(AppRunner.app());
        update.parseJson("{\"side_menu\": [], \"tab_menu\": [], \"setting\": [{\"id\": 1}]}");
        assertFalse(update.registerDb());
        assertEquals(6, count("branch"));
    }

    @Test
    public void withoutAnAreaQuestionAnAreaOpeningNeedsNoFavourite() throws Exception {
        runner.launch();
        SQLiteDatabase db = new DBHelper(AppRunner.app()).getWritableDatabase();
        // option is quoted with backticks because it is an SQL keyword. With no TABLE_AREA
        // question and the answers marked registered, launch reaches MainActivity.
        db.execSQL("delete from enquete where `option`='TABLE_AREA'");
        db.close();
        sp.edit().putBoolean("registeredEnquete", true).commit();
        assertEquals(MainActivity.class, new AppRunner().launch().getClass());
    }

    @Test
    public void startsWithoutSharedStorage() {
        MyApplication app = new MyApplication() {
            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, AppRunner.app()));
        app.onCreate();
    }
}
