package jp.co.valvavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_tab_menu;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests and the start command: runs the content-server stand-in, starts
 * the launcher activity as Android's launcher would, follows each activity the app starts and
 * lets time and the network run.
 */
public class AppRunner {
    public static ContentServer server;
    /** The app logs every request and answer in full; the start command shows only what the server received. */
    static final java.util.logging.Logger OKHTTP_LOG = java.util.logging.Logger.getLogger("okhttp3");

    static {
        OKHTTP_LOG.setLevel(java.util.logging.Level.WARNING);
    }

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Intent> external = new ArrayList<>();
    final List<Intent> forResult = new ArrayList<>();

    /** Starts the content-server stand-in once per test JVM. */
    public static ContentServer startServer() throws Exception {
        if (server == null) server = ContentServer.start(8765, new File("stubs/server/data"));
        // On a device Retrofit finds Dalvik and answers on the main thread; it looks once, when
        // its Platform class starts, and OkHttp must keep seeing the JVM.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform", true, AppRunner.class.getClassLoader());
        System.setProperty("java.vm.name", vm);
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what the manifest asks for, as a user who allows it, and starts MAIN/LAUNCHER. */
    public Activity launch() throws Exception {
        startServer();
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ActivityInfo launcher = app().getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setComponent(new ComponentName(launcher.packageName, launcher.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(launch);
        return settle();
    }

    /** From the launcher to the main screen: terms agreed before, the questionnaire answered as it comes. */
    public Activity toMain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("start_terms", true).commit();
        launch();
        return click("btnAnswer");
    }

    /** Opens the tab of that url (HOME, NEWS, ...) with its button in the tab pager, as a user would. */
    public Activity openTab(String url) throws Exception {
        SQLiteDatabase db = new DBHelper(app()).getReadableDatabase();
        D_tab_menu[] tabs = new D_tab_menu().getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
        db.close();
        int index = 0;
        while (!tabs[index].getUrl().equals(url)) index++;
        ViewPager2 pager = current().findViewById(R.id.viewPagerTab);
        pager.setCurrentItem(index / 6, false);
        settle();
        // the button with that id (the pager's own views have generated ids 1, 2, ... too)
        tabButton(pager, index).performClick();
        return settle();
    }

    static View tabButton(View view, int id) {
        if (view instanceof android.widget.Button && view.getId() == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tabButton(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Builds and shows the activity of an intent, which gets the window focus; the one below loses it and is paused and stopped. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty() && top().get().getClass() == cls && app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            // singleTop: the activity on top takes the intent itself
            return top().windowFocusChanged(false).pause().newIntent(intent).resume().windowFocusChanged(true).get();
        }
        if (!stack.isEmpty()) hide(top().windowFocusChanged(false).pause().stop());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup().windowFocusChanged(true);
        return controller.get();
    }

    /** A window no longer shown is not drawn, so its view animations stop, as on a device (Robolectric would run them on). */
    static ActivityController<? extends Activity> hide(ActivityController<? extends Activity> controller) {
        stopAnimations(controller.get().getWindow().getDecorView());
        return controller;
    }

    static void stopAnimations(View view) {
        Object runner = ReflectionHelpers.getField(Shadow.extract(view), "animationRunner");
        if (runner != null) ReflectionHelpers.setField(runner, "canceled", true);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) stopAnimations(((ViewGroup) view).getChildAt(i));
    }

    ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity on top, or null once every activity has finished. */
    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /**
     * Lets the main looper, its delayed tasks and animations, and the network run, until nothing
     * has started or finished and the server has heard nothing for 8 s of the app's time and 1 s of
     * real time.
     */
    public Activity settle() throws Exception {
        long seen = server.lastRequest;
        for (int i = 0, quiet = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            boolean busy = follow() | server.lastRequest != seen;
            seen = server.lastRequest;
            quiet = busy ? 0 : quiet + 1;
            if (quiet >= 80 && System.currentTimeMillis() - seen > 1000) break;
        }
        return current();
    }

    /** Starts what the app asked to start, and drops finished activities; true if anything changed. */
    boolean follow() throws Exception {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            changed = true;
            // Robolectric also lists each start with its request code, in the same order.
            if (!stack.isEmpty() && shadowOf(current()).getNextStartedActivityForResult().requestCode >= 0) forResult.add(next);
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            } else {
                external.add(next);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                changed = true;
                boolean wasTop = i == stack.size() - 1;
                ActivityController<? extends Activity> done = hide(stack.remove(i).pause().stop().destroy());
                if (wasTop && !stack.isEmpty()) {
                    // As on a device: a result asked for reaches the caller before it resumes, and its window gets the focus back.
                    top().restart();
                    if (forResult.remove(done.getIntent())) shadowOf(top().get()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    top().resume().windowFocusChanged(true);
                }
            }
        }
        return changed;
    }

    /** Clicks the view of that id name on the top screen, "tab:URL" the tab of that url, or, for "positive"/"negative"/"neutral", the open dialog's button. */
    public Activity click(String name) throws Exception {
        if (name.startsWith("tab:")) return openTab(name.substring(4));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && name.matches("positive|negative|neutral")) {
            int which = name.equals("positive") ? AlertDialog.BUTTON_POSITIVE : name.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            int id = app().getResources().getIdentifier(name, "id", app().getPackageName());
            View view = current().getWindow().getDecorView().findViewById(id);
            if (view == null) throw new IllegalArgumentException("no view " + name + " on " + current().getClass().getSimpleName());
            view.performClick();
        }
        return settle();
    }

    /** The texts a screen shows: its visible text views, then an open dialog's message and the latest toast. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.add("[dialog] " + shadowOf(dialog).getTitle());
            if (dialog instanceof AlertDialog) out.add("[dialog] " + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.add("[toast] " + ShadowToast.getTextOfLatestToast());
        return out;
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Draws the screen into a PNG (needs native graphics). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
