/*
 * Robolectric tests of the QR reader tab. Setup declares a camera with autofocus on the shadow
 * package manager before the app starts, then opens the QR_READER tab. The scan helper launches
 * the reader, fires its preview surface callbacks and runs the focus callback if one was
 * requested. It then feeds the camera a synthetic NV21 frame with a QR code drawn in it and
 * settles back to MainActivity with the reader destroyed. The tests check the result shown for a
 * web link and for other text, reading with a fixed-focus camera, and the repeated permission
 * request after a denial.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import jp.co.valvavio.tab3d.MainActivity;

/** QR reader tab: the reader decodes a camera preview frame, the tab shows a web link or no result. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeFragmentTest {
    private AppRunner runner;

    @Before
    public void toTab() throws Exception {
        // the device has a camera with autofocus
        shadowOf(AppRunner.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(AppRunner.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        runner = new AppRunner();
        runner.toMain();
        runner.openTab("QR_READER");
    }

    /** Scans a QR code of that text with the reader and returns to the tab. */
    private Activity scan(String text) throws Exception {
        // the device turns its display as the reader's manifest entry asks
        ComponentName reads = new ComponentName(AppRunner.app(), QRCodeReaderActivity.class);
        // The reader's manifest orientation is read, and the emulated display is switched to
        // landscape to match; "+port" is set again before returning to the main screen.
        if (AppRunner.app().getPackageManager().getActivityInfo(reads, 0).screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        Activity reader = runner.click("qrReader");
        assertEquals(QRCodeReaderActivity.class, reader.getClass());
        SurfaceView preview = reader.findViewById(R.id.preview_view);
        // The fake surface holder does not create a surface by itself, so each registered callback
        // is called by hand before the reader's camera is read from its private myCamera field.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(reader, "myCamera");
        // a camera that can focus is asked to first, and its focus pass asks for the frame
        if (shadowOf(camera).hasRequestedAutoFocus()) shadowOf(camera).invokeAutoFocusCallback(true, camera);

        // an NV21 preview frame: white, with the code in the middle of its luminance plane
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is rendered into a 140×140 matrix, which must fit inside the preview size for
        // the centring below to stay in bounds.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 140, 140);
        // An NV21 frame holds width×height luminance bytes followed by half as many chroma bytes;
        // a 640×480 preview, for example, gives 307,200 + 153,600 = 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // The code is centred: for a 640×480 preview, left = (640-140)/2 = 250 and top =
        // (480-140)/2 = 170.
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // The index is row-major in the luminance plane, and each dark module is written
                // as 0 (black) on the white fill.
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        // Handing the frame to the preview callback is what makes the reader decode and hand the
        // result back to the tab.
        shadowOf(camera).invokePreviewCallback(frame);
        RuntimeEnvironment.setQualifiers("+port");
        Activity main = runner.settle();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(reader.isDestroyed());
        return main;
    }

    @Test
    public void webLinkIsShownAndOpensInTheWebScreen() throws Exception {
        String url = "http://localhost:8765/freepage?db=valvavio&id=2";
        Activity main = scan(url);
        TextView result = main.findViewById(R.id.resultView);
        assertEquals(url, result.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.resultComment).getVisibility());

        long now = SystemClock.uptimeMillis();
        // The touch point sits just inside the text's padding, so it lands on the first characters
        // of the shown URL.
        float x = result.getTotalPaddingLeft() + 2, y = result.getTotalPaddingTop() + 2;
        // A down event and an up event 50 ms later form a tap.
        result.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        result.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap opens the web screen, which loads exactly the scanned URL.
        assertEquals(url, WebActivityTest.shadowWeb(runner.settle()).getLastLoadedUrl());
    }

    @Test
    public void aFixedFocusCameraReadsToo() throws Exception {
        // the camera's parameters stay with it from one open to the next
        Camera.Parameters parameters = Camera.open().getParameters();
        // With FOCUS_MODE_FIXED no autofocus request is made, so scan sends the frame without a
        // focus pass. The finally block puts AUTO back because these parameters outlive the test's
        // camera.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        try {
            String url = "http://localhost:8765/freepage?db=valvavio&id=2";
            assertEquals(url, ((TextView) scan(url).findViewById(R.id.resultView)).getText().toString());
        } finally {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
    }

    @Test
    public void aCameraDeniedOnceIsAskedForAgain() throws Exception {
        Activity main = runner.current();
        // The permission is denied and a rationale is wanted, so tapping the reader must first
        // explain the request in a dialog.
        shadowOf(AppRunner.app()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        runner.click("qrReader");
        assertTrue(AppRunner.texts(main).contains("[dialog] " + main.getString(R.string.dialog_message_permission)));
        // The dialog's positive button makes the tab request the camera permission again, and the
        // last request is read back.
        runner.click("positive");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(AppRunner.app()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered by hand with the request's own code; a grant opens the reader.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(QRCodeReaderActivity.class, runner.settle().getClass());
    }

    @Test
    public void anythingButAWebLinkIsNoResult() throws Exception {
        // A tel: URI is valid QR text but not a web link, so the tab shows the no-result text and
        // hides the comment under it.
        Activity main = scan("tel:0300000001");
        assertEquals(main.getString(R.string.comment_qr_reader_noresult), ((TextView) main.findViewById(R.id.resultView)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.resultComment).getVisibility());
    }
}
