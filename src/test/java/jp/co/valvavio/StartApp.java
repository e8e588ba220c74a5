package jp.co.valvavio;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app as its launcher would, clicks the views named in
 * -Dclicks (id names, or positive/negative for a dialog's buttons) one after another, and for every
 * screen reached prints the activity's name and texts and saves a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screen;

    @Test
    public void run() throws Exception {
        AppRunner runner = new AppRunner();
        show(runner.launch(), "start");
        String clicks = System.getProperty("clicks", "").trim();
        for (String name : clicks.isEmpty() ? new String[0] : clicks.split("[ ,]+")) {
            show(runner.click(name), name);
        }
    }

    private void show(Activity activity, String step) throws Exception {
        System.out.println("== " + step + " -> " + (activity == null ? "(app closed)" : activity.getClass().getName()));
        if (activity == null) return;
        for (String text : AppRunner.texts(activity)) System.out.println("   " + text);
        File png = new File("target/screens/" + String.format("%02d", screen++) + "-" + activity.getClass().getSimpleName() + ".png");
        AppRunner.screenshot(activity, png);
        System.out.println("   (" + png + ")");
    }
}
