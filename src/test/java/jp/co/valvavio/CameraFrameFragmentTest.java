/*
 * Tests of the CAMERA tab: frames shown as swipeable pages with a dot indicator and a swipe sound,
 * a photo taken in SnapActivity, the photo framed and saved into the media store, and gallery
 * picks shown in ImageViewActivity. Further tests cover how the photo is fitted on the frame, a
 * frame whose image is missing, and the permission flow. setUp declares a camera and reaches the
 * main screen. jpeg and size build and measure test images. snap drives the camera screen,
 * tapFrame taps the frame on the current page, and drawn reads where the photo was placed from the
 * log.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import jp.co.valvavio.camera.ImageViewActivity;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.camera.SnapActivity;

/** The CAMERA tab: frames as pages, a photo taken and framed into the media store, gallery picks shown. */
@RunWith(RobolectricTestRunner.class)
public class CameraFrameFragmentTest {
    /**
     * The app's default preferences; the app keeps the path of the current photo under "snapFile".
     */
    private SharedPreferences sp;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        // Without this feature flag the camera path would not be offered.
        sp = PreferenceManager.getDefaultSharedPreferences(AppRunner.app());
        // The host is a phone with a camera.
        shadowOf(AppRunner.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        runner = new AppRunner();
        runner.toMain();
    }

    /** A JPEG of that size, as the host's camera or gallery hands it over. */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty bitmap compressed at quality 90; only its width and height matter to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Returns {width, height} of an encoded image and closes the stream it is given.
     */
    static int[] size(InputStream image) throws Exception {
        try (InputStream in = image) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding bounds only reads the header, so no pixels are allocated; outWidth and
            // outHeight are -1 if the stream cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            return new int[]{options.outWidth, options.outHeight};
        }
    }

    /** The camera button, then the shutter: Robolectric's camera hands over no bytes, so the host's picture is given. */
    Activity snap(int width, int height) throws Exception {
        // The camera button must open SnapActivity, which itself implements
        // Camera.PictureCallback.
        Activity snap = runner.click("btnCamera");
        assertEquals(SnapActivity.class, snap.getClass());
        ((Camera.PictureCallback) snap).onPictureTaken(jpeg(width, height), null);
        // After the shutter the app stores the photo and returns to the main screen, which settle
        // hands back.
        return runner.settle();
    }

    /** Taps the frame shown on the current page. */
    static void tapFrame(Activity main) {
        ViewPager2 pager = main.findViewById(R.id.viewPagerFrame);
        // A ViewPager2 FragmentStateAdapter tags its page fragments "f" plus the item id, and by
        // default that id is the position.
        Fragment page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        ((ViewGroup) page.getView().findViewById(R.id.cameraFrameLayout)).getChildAt(0).performClick();
    }

    @Test
    public void framesSwipeTakeComposeStoreAndGalleryShowsPicks() throws Exception {
        Activity main = runner.openTab("CAMERA");
        ViewPager2 pager = main.findViewById(R.id.viewPagerFrame);
        ViewGroup dots = main.findViewById(R.id.cameraFramePosition);
        // One frame page per row of the camera table, and the indicator has two dots, the first
        // red.
        assertEquals(StartActivityTest.count("camera"), pager.getAdapter().getItemCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.dot_red, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        // Moving to page 1 moves the red dot to the second indicator and greys the first.
        pager.setCurrentItem(1);
        runner.settle();
        assertEquals(R.drawable.dot_red, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dot_lightgray, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        Fragment tab = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        // The tab's SoundPool is read by reflection to check that the cached swipe sound was
        // played.
        SoundPool sound = ReflectionHelpers.getField(tab, "sound");
        assertTrue(shadowOf(sound).wasPathPlayed(StartActivityTest.cached("data/sound/swipe.wav").getAbsolutePath()));

        main = snap(200, 100);
        // The 200x100 photo has been written to the path kept under snapFile.
        String file = sp.getString("snapFile", "");
        assertTrue(new File(file).exists());
        // After the photo, a dialog asks the user to pick a frame.
        assertTrue(AppRunner.texts(main).contains("[dialog] " + main.getString(R.string.comment_cameraframe_select)));
        runner.click("positive");
        tapFrame(main);
        runner.settle();
        // Tapping a frame composes the photo onto it and shows the saved toast.
        assertEquals(main.getString(R.string.comment_camera_saved), ShadowToast.getTextOfLatestToast());
        // The composed image is the frame's 60x80 size and overwrites the photo at snapFile.
        assertArrayEquals(new int[]{60, 80}, size(new FileInputStream(file)));
        // The media store row carries the file's name, and its stored image is also 60x80.
        try (Cursor row = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_display_name"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(new File(file).getName(), row.getString(1));
            Uri stored = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0));
            assertArrayEquals(new int[]{60, 80}, size(main.getContentResolver().openInputStream(stored)));
        }

        runner.click("btnGallery");
        // AppRunner records intents sent outside the app; the last one is the gallery pick.
        Intent pick = runner.external.get(runner.external.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(main.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(jpeg(120, 90));
        }
        // The host's gallery hands back the picked image. Its Uri is a bare path: with the legacy graphics
        // of SDK 35, Robolectric's ImageDecoder cannot open file or content Uris (a device can).
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked.getPath())));
        // A result of RESULT_OK with the image opens the viewer, which shows the 120-pixel-wide
        // picked image.
        Activity viewer = runner.settle();
        assertEquals(ImageViewActivity.class, viewer.getClass());
        assertEquals(120, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image_view)).getDrawable()).getBitmap().getWidth());

        // Closing the viewer returns to main and sends exactly one more pick request, so the
        // gallery is asked again.
        int asked = runner.external.size();
        assertEquals(main, runner.click("btn_close"));
        assertEquals(asked + 1, runner.external.size());
        assertEquals(Intent.ACTION_PICK, runner.external.get(asked).getAction());
    }

    @Test
    public void photoIsFittedAndCentredOnTheFrame() throws Exception {
        Activity main = runner.openTab("CAMERA");
        main = snap(200, 100);
        runner.click("positive");
        // On the 60x80 frame: a wide photo fills the width, centred top to bottom ...
        ShadowLog.clear();
        tapFrame(main);
        // 200x100 onto 60x80: scale 60/200 = 0.3 gives height 30, centred at y = (80 - 30) / 2 =
        // 25.
        assertTrue(drawn().endsWith("cameraBmp 0,25,60,30"));

        // ... a tall one fills the height, centred left to right.
        File tall = new File(main.getFilesDir(), "tall.jpg");
        try (FileOutputStream out = new FileOutputStream(tall)) {
            out.write(jpeg(100, 400));
        }
        // commit writes synchronously, so the next tap composes the tall photo.
        sp.edit().putString("snapFile", tall.getPath()).commit();
        // The log is cleared so drawn reads this tap's line only.
        ShadowLog.clear();
        tapFrame(main);
        // 100x400: scale 80/400 = 0.2 gives width 20, centred at x = (60 - 20) / 2 = 20; the file
        // is then rewritten at 60x80.
        assertTrue(drawn().endsWith("cameraBmp 20,0,20,80"));
        assertArrayEquals(new int[]{60, 80}, size(new FileInputStream(tall)));
    }

    @Test
    public void frameWhoseImageFailedToLoadOnlyHighlights() throws Exception {
        SQLiteDatabase db = new DBHelper(AppRunner.app()).getWritableDatabase();
        // Every frame row now points at an image that does not exist.
        db.execSQL("update camera set image = 'data/camera/missing.png'");
        db.close();
        runner.openTab("CAMERA");
        Activity main = snap(200, 100);
        runner.click("positive");
        // Reset so that a null below means this tap showed no toast.
        ShadowToast.reset();
        tapFrame(main);
        runner.settle();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The photo keeps its 200x100 size, so nothing was composed.
        assertArrayEquals(new int[]{200, 100}, size(new FileInputStream(sp.getString("snapFile", ""))));
    }

    @Test
    public void cameraAsksForStorageTooWhenOnlyCameraIsAllowed() throws Exception {
        Activity main = runner.openTab("CAMERA");
        shadowOf(AppRunner.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied the camera does not open and main stays in front.
        assertEquals(main, runner.click("btnCamera"));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Camera and storage are requested together in one request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // denied once: the next tap gives the reason, and its OK asks again
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        runner.click("btnCamera");
        runner.click("positive");
        // Arguments are evaluated left to right, so the old request is compared with the new one
        // before the variable is reassigned.
        assertNotSame(asked, asked = shadowOf(main).getLastRequestedPermission());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // the user allows storage: the camera opens
        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand, since Robolectric does not answer the request itself.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(SnapActivity.class, runner.settle().getClass());
    }

    /** Where goseiSnap drew the photo (x, y, width, height), as it logs it: the tests' legacy graphics draw no pixels. */
    static String drawn() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FrameSelectFragment");
        // The last line logged under that tag; fails if nothing was logged.
        return logs.get(logs.size() - 1).msg;
    }
}
