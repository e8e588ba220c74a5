/*
 * Checks the NEAR_BY tab: a map marking the favourite branches and then the cafes and restaurants
 * found around a position, numbered nearest first. The position comes from the last known fix,
 * from fixes simulated on the shadow LocationManager, or, without location permission, from the
 * branch picked in the spinner; a new fix searches again only when it is more than half a
 * kilometre from the last search. Marker views are read from inside the map fragment's view, keyed
 * by the first line of their title, and clicking one opens a content or web page. Location mode
 * and permissions are set before the tab opens, since the tab acts on them when it starts.
 */
package jp.co.valvavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The NEAR_BY tab: map of the favourite branches and the cafes and restaurants around a position. */
@RunWith(RobolectricTestRunner.class)
public class NearbySearchFragmentTest {
    /**
     * JUnit creates a new instance of the class per test method, so each test gets its own runner.
     */
    private final AppRunner runner = new AppRunner();

    private static LocationManager locationManager() {
        return (LocationManager) AppRunner.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Writes the system location mode; the off mode leads the tab to its location-service dialog.
     */
    private static void locationMode(int mode) {
        Settings.Secure.putInt(AppRunner.app().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /**
     * A GPS fix stamped with the current time.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Delivers the fix to the location listeners and settles so the search it starts has finished.
     */
    private void fix(double lat, double lng) throws Exception {
        shadowOf(locationManager()).simulateLocation(at(lat, lng));
        runner.settle();
    }

    private static SupportMapFragment mapFragment(Activity activity) {
        return (SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.nearbyMapLayout);
    }

    private static CameraPosition camera(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        // map[0] is read right after the call, so this relies on getMapAsync calling back before
        // it returns.
        mapFragment(activity).getMapAsync(m -> map[0] = m);
        return map[0].getCameraPosition();
    }

    /** The map's marker rows by marker title, in the order the markers were added. */
    private static Map<String, View> markers(Activity activity) {
        // The marker views are the children of the first child of the map fragment's view.
        ViewGroup rows = (ViewGroup) ((ViewGroup) mapFragment(activity).getView()).getChildAt(0);
        Map<String, View> out = new LinkedHashMap<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // the app's info window once it has set its adapter (with the first search), else the map's own
            TextView title = rows.getChildAt(i).findViewById(R.id.title);
            if (title == null) title = (TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1);
            // The key is the first line of the title, since the app's info window puts the name
            // and the address on separate lines.
            out.put(title.getText().toString().split("\n")[0], rows.getChildAt(i));
        }
        return out;
    }

    /**
     * Resource id of the marker's icon, its first child view.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }

    private static void assertCamera(Activity activity, double lat, double lng) {
        assertEquals(lat, camera(activity).target.latitude, 1e-9);
        assertEquals(lng, camera(activity).target.longitude, 1e-9);
    }

    private Activity tap(View row) throws Exception {
        row.performClick();
        return runner.settle();
    }

    @Test
    public void tabMarksBranchesAndNearbyPlacesAtTheLastKnownPositionAndOpensThem() throws Exception {
        runner.toMain();
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(35.6917, 139.7035));
        Activity main = runner.openTab("NEAR_BY");

        // The camera centres on the last known position at zoom 15 without waiting for a new fix.
        assertCamera(main, 35.6917, 139.7035);
        assertEquals(15, camera(main).zoom, 0);
        // the favourite branches, then the cafes and restaurants within 1 km, nearest first (not the bar)
        Map<String, View> markers = markers(main);
        assertEquals(Arrays.asList("新宿東口店", "新宿西口店", "新宿南口店", "1. カフェ新宿三丁目", "2. 食堂 西口"),
                Arrays.asList(markers.keySet().toArray()));
        List<String> texts = AppRunner.texts(main);
        assertTrue(texts.contains("新宿東口店\n東京都新宿区新宿3-1-1"));
        assertTrue(texts.contains("食堂 西口\n新宿区西新宿1-2-3"));
        // Branches carry the app's launcher icon, cafes and restaurants icons of their own.
        assertEquals(R.mipmap.ic_launcher, icon(markers.get("新宿東口店")));
        assertEquals(R.drawable.ic_map_cafe, icon(markers.get("1. カフェ新宿三丁目")));
        assertEquals(R.drawable.ic_map_restaurant, icon(markers.get("2. 食堂 西口")));

        // a branch without an outer URL opens its content, one with it its page, a place its detail page
        // (back on the main screen the tab is built anew)
        Activity page = tap(markers.get("新宿東口店"));
        assertEquals(ContentActivity.class, page.getClass());
        assertEquals("新宿東口店", page.getIntent().getStringExtra("title"));
        page.finish();
        runner.settle();
        // markers(main) is read afresh after each return because the tab's views are rebuilt.
        page = tap(markers(main).get("新宿西口店"));
        assertEquals(WebActivity.class, page.getClass());
        assertEquals("http://localhost:8765/freepage?db=valvavio&id=4", page.getIntent().getStringExtra("url"));
        page.finish();
        runner.settle();
        page = tap(markers(main).get("2. 食堂 西口"));
        assertEquals(WebActivity.class, page.getClass());
        assertEquals(main.getString(R.string.url_place_detail) + "?key=local&reference=pl-02", page.getIntent().getStringExtra("url"));
    }

    @Test
    public void aFixSearchesAgainOnlyMoreThanHalfAKilometreFromTheLastSearch() throws Exception {
        runner.toMain();
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Activity main = runner.openTab("NEAR_BY");
        // With no known position the tab shows the getting-location dialog until the first fix
        // arrives.
        assertTrue(AppRunner.texts(main).contains("[dialog] " + main.getString(R.string.dialog_message_get_location)));

        fix(35.6587, 139.7005);
        assertCamera(main, 35.6587, 139.7005);
        assertFalse(AppRunner.texts(main).contains("[dialog] " + main.getString(R.string.dialog_message_get_location)));
        assertEquals(Arrays.asList("新宿東口店", "新宿西口店", "新宿南口店", "1. 喫茶 ハチ", "2. 定食屋 道玄坂", "3. ラーメン 宮益"),
                Arrays.asList(markers(main).keySet().toArray()));

        // The distance is measured from the last search, not from the last fix, which is what lets
        // the next, shorter step trigger a search.
        fix(35.6627, 139.7005); // 0.44 km on
        assertEquals(6, markers(main).size());
        // The second search adds its three places to the six markers and numbers them 4 to 6
        // instead of starting again at 1.
        fix(35.6637, 139.7005); // 0.11 km on, 0.56 km from the search: numbering goes on
        Map<String, View> markers = markers(main);
        assertEquals(9, markers.size());
        assertTrue(markers.containsKey("4. 喫茶 ハチ"));
        assertTrue(markers.containsKey("6. 定食屋 道玄坂"));
    }

    @Test
    public void withoutPermissionTheBranchesShowAndAPickedBranchIsSearchedAround() throws Exception {
        runner.toMain();
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(AppRunner.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // denied once before: the reason is shown, and its OK asks again
        shadowOf(AppRunner.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        Activity main = runner.openTab("NEAR_BY");
        // OK on the reason dialog requests fine location again.
        runner.click("positive");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Still denied, only the favourite branches are marked.
        assertEquals(Arrays.asList("新宿東口店", "新宿西口店", "新宿南口店"), Arrays.asList(markers(main).keySet().toArray()));

        ((Spinner) main.findViewById(R.id.nearbySpinner)).setSelection(2, false);
        runner.settle();
        assertCamera(main, 35.6926, 139.6970);
        assertEquals(Arrays.asList("新宿東口店", "新宿西口店", "新宿南口店", "1. 食堂 西口", "2. カフェ新宿三丁目"),
                Arrays.asList(markers(main).keySet().toArray()));
    }

    @Test
    public void withLocationServicesOffTheSettingsDialogOpensTheLocationSettings() throws Exception {
        runner.toMain();
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        Activity main = runner.openTab("NEAR_BY");
        assertTrue(AppRunner.texts(main).contains("[dialog] " + main.getString(R.string.dialog_message_not_locationservice)));

        runner.click("positive");
        // The intent sent to the system is the last one recorded in runner.external.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, runner.external.get(runner.external.size() - 1).getAction());
    }
}
