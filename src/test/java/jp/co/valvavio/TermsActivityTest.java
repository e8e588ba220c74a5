/*
 * Tests the screen the launcher opens while "start_terms" is unset. Agreeing stores the flag,
 * finishes the terms screen and moves to StartActivity. Dissenting asks in a dialog whose positive
 * button closes the app without storing the flag. Once the flag is stored, a launch goes straight
 * to StartActivity.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @Test
    public void launcherShowsTermsAndAgreeGoesOnToStartUp() throws Exception {
        AppRunner runner = new AppRunner();
        Activity terms = runner.launch();
        assertEquals(TermsActivity.class, terms.getClass());
        assertTrue(terms.findViewById(R.id.termsAgreeBtn).isShown());

        assertEquals(StartActivity.class, runner.click("termsAgreeBtn").getClass());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(terms).getBoolean("start_terms", false));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void dissentAsksAndYesClosesTheApp() throws Exception {
        AppRunner runner = new AppRunner();
        runner.launch();
        runner.click("termsDissentBtn");
        assertEquals(TermsActivity.class, runner.current().getClass());
        assertTrue(AppRunner.texts(runner.current()).contains("[dialog] " + runner.current().getString(R.string.dialog_message_dissent)));

        // click returns null once no activity is left, that is, the app closed.
        assertNull(runner.click("positive"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getBoolean("start_terms", false));
    }

    @Test
    public void secondLaunchSkipsTheTerms() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit().putBoolean("start_terms", true).commit();
        AppRunner runner = new AppRunner();
        assertEquals(StartActivity.class, runner.launch().getClass());
    }
}
