/*
 * Shows a map of nearby cafes and restaurants around the user's current position or a chosen
 * favorite branch. onViewCreated builds a Retrofit client and then calls createView, which loads
 * favorite branches from SQLite, fills the spinner and adds a SupportMapFragment. When the map is
 * ready, mapAttached picks the first camera position, starts fused location updates and draws the
 * branch markers. Each location fix or spinner choice can call getNearbyData, which queries the
 * Places API and adds numbered markers. The fields dispPosition, pastPosition, myPosition,
 * mapDrawed and pDialog are shared by these callbacks, and onDetach stops the location updates and
 * cancels any pending call.
 */
package jp.co.valvavio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_branch;
import jp.co.valvavio.util.ApiInterface;
import jp.co.valvavio.util.OriginalUtil;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NearbySearchFragment extends Fragment {
    private View view;
    private SharedPreferences sp;
    private LocationManager mgr;
    private Fragment fragment;

    /**
     * Favorite branches in favorite sort order, loaded in createView; spinner position p (p ≥ 1)
     * maps to index p-1, and mapAttached draws one marker for each entry.
     */
    private D_branch[] d_branch;
    /**
     * Null until onMapReady. mapDrawed is only set inside mapAttached, which runs after this is
     * assigned, so the spinner's mapDrawed guard keeps its search from touching a null map.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * Centre of the last Places search; null means no search yet. Fused updates measure the 0.5 km
     * threshold from here, not from the previous fix.
     */
    private LatLng pastPosition;
    /**
     * Latest fix from fused updates; spinner entry 0 returns the view here, but only once a fix
     * exists.
     */
    private LatLng myPosition;
    /**
     * Centre currently shown. Null means no position is known yet, which decides whether
     * mapAttached sets a camera, shows the waiting dialog and animates to the first fix.
     */
    private LatLng dispPosition;
    private Call<String> apiCall;
    /**
     * Places "reference" strings in the order markers were added, so the marker titled "n. name"
     * has its reference at index n-1.
     */
    private ArrayList<String> markerReference;

    /**
     * True once a camera position is set, or once a fix arrives, or when location permission is
     * missing; the spinner only pans and searches while this is true.
     */
    private boolean mapDrawed = false;
    /**
     * Set in onDetach so a late location callback or spinner event does not start a search on a
     * detached fragment.
     */
    private boolean detached = false;

    //検索用
    private ApiInterface apiInterface;
    /**
     * Single dialog shared by the location wait and the search; each closing path dismisses it and
     * nulls it, and the creation checks for isShowing so two dialogs never stack.
     */
    private ProgressDialog pDialog;

    //マーカー判別用インデックス
    private int markerIndex;

    /**
     * Set in onViewCreated and cleared by the first global layout pass, so the spinner drop-down
     * opens only once.
     */
    private boolean isStart = false;

    private FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Both location listeners are kept in fields so onDetach can unregister them.
     */
    private LocationCallback locationCallback;
    private LocationListener locationListener;

    /**
     * Recomputed on every onResume; mapAttached shows the "getting location" dialog only while
     * this is true.
     */
    private boolean isLocationService = true;

    //権限取得用
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // On grant, createView rebuilds the branch list and spinner; on denial only an
                // explanation dialog appears and the map runs without location.
                if (isGranted) {
                    createView();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.dialog_message_permission))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            });

    //フラグメント画面作成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because createView and the dialog code look up views and a Context
        // through it.
        view = inflater.inflate(R.layout.fragment_nearby, container, false);
        return view;
    }

    //フラグメント画面生成後
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so anonymous listeners can pass this fragment to startActivityFromFragment.
        fragment = this;

        isStart = true;

        // Numbering starts at 1, so titles read "1. name"; the info-window handler subtracts 1
        // from that number to index markerReference.
        markerIndex = 1;

        markerReference = new ArrayList<>();

        OkHttpClient.Builder client = new OkHttpClient.Builder();

        // Rebuilds each request with fixed Accept-Language and Content-Type headers, keeping its
        // method and body unchanged.
        client.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder builder = request.newBuilder();
                builder.header("Accept-Language", "jp");
                builder.header("Content-Type", "application/json; charset=utf-8");
                builder.method(request.method(), request.body());
                request = builder.build();
                return chain.proceed(request);
            }
        });

        // BODY level logs full request and response bodies.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.level(HttpLoggingInterceptor.Level.BODY);
        client.addInterceptor(interceptor);

        // The scalars converter returns responses as raw Strings, which getNearbyData parses by
        // hand with org.json.
        Retrofit retrofit_with_header = new Retrofit.Builder()
                .baseUrl(getString(R.string.url_getdata_base))
                .client(client.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        apiInterface = retrofit_with_header.create(ApiInterface.class);

        // apiInterface must exist before this call, because the map and spinner callbacks it
        // installs lead to getNearbyData.
        createView();
    }

    //フラグメント画面表示時
    @Override
    public void onResume() {
        super.onResume();

        // Reset on each resume so a user coming back from the settings screen is checked again.
        isLocationService = true;
        try {
            // Only high-accuracy mode counts as on. Any other mode, including battery saving, is
            // treated as location service off and prompts the settings screen.
            if (Settings.Secure.getInt(getActivity().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isLocationService = false;
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.dialog_message_not_locationservice))
                        .setPositiveButton(R.string.btn_setting, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //位置情報設定画面に遷移
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        } catch (Settings.SettingNotFoundException e) {
            // If the setting cannot be read, isLocationService stays true and no prompt is shown.
            e.printStackTrace();
        }
    }

    //マップ描画
    @SuppressLint("MissingPermission")
    private void mapAttached(){
        // Cleared because the map is ready again, so searches may run.
        detached = false;

        MapsInitializer.initialize(getActivity());

        CameraPosition cameraPos = null;

        boolean hasPermission = true;

        // Without fine location a permission request starts, preceded by a rationale dialog when
        // the system asks for one. The rest of the method then runs without location features.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getActivity().getString(R.string.dialog_message_permission))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION))
                        .create()
                        .show();
            } else {
                requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            hasPermission = false;
        }

        // The first camera position is set only when nothing is displayed yet. Saved prefs lat/lng
        // come first, then the last known location from the passive, GPS and network providers,
        // then a one-shot listener.
        if (dispPosition == null) {

            mgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

            if (sp.getString("lat","").length()<=0 && sp.getString("lng","").length()<=0) {
                Location loc = null;
                if (hasPermission) {
                    loc = mgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (loc==null) {
                        loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (loc==null) {
                        loc = mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    if (loc != null) {
                        dispPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                        // The same view is used at every fixed position: north-up, tilted 60
                        // degrees, street-level zoom 15.
                        cameraPos = new CameraPosition.Builder()
                                .bearing(0)
                                .tilt(60)
                                .zoom(15)
                                .target(dispPosition)
                                .build();
                        mapDrawed = true;
                    } else {
                        // With no cached fix, the best enabled provider for coarse, low-power
                        // fixes is asked for updates; if none is enabled, nothing is registered
                        // and the camera stays put.
                        Criteria criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                        criteria.setPowerRequirement(Criteria.POWER_LOW);
                        String provider = mgr.getBestProvider(criteria, true);
                        if (provider!=null) {
                            // Stored in locationListener so onDetach can unregister it if no fix
                            // ever arrived.
                            mgr.requestLocationUpdates(provider, 0, 0, locationListener = new LocationListener() {
                                public void onLocationChanged(Location location) {
                                    dispPosition = new LatLng(location.getLatitude(), location.getLongitude());
                                    CameraPosition cameraPos = new CameraPosition.Builder()
                                            .bearing(0)
                                            .tilt(60)
                                            .zoom(15)
                                            .target(dispPosition)
                                            .build();

                                    mapDrawed = true;
                                    // This listener moves the camera itself on its first fix and
                                    // then unregisters, so it delivers at most one position.
                                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                                    mgr.removeUpdates(this);
                                }

                                public void onProviderDisabled(String provider) {
                                }

                                public void onProviderEnabled(String provider) {
                                }

                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                }
                            });
                        }
                    }
                }
            } else {
                dispPosition = new LatLng(NumberUtils.toDouble(sp.getString("lat","")), NumberUtils.toDouble(sp.getString("lng","")));
                cameraPos = new CameraPosition.Builder()
                        .bearing(0)
                        .tilt(60)
                        .zoom(15)
                        .target(dispPosition)
                        .build();
                mapDrawed = true;
            }

            // Only the synchronous paths above set mapDrawed here together with cameraPos; the
            // listener path moves the camera later on its own.
            if (mapDrawed) {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
            }
        }

        if (hasPermission) {
            map.setMyLocationEnabled(true);

            // The waiting dialog appears only while the location service is on and no position is
            // known; the isShowing check avoids stacking it.
            if (isLocationService && dispPosition == null) {
                //位置情報サービス有効の場合
                if (pDialog == null || !pDialog.isShowing()) {
                    pDialog = new ProgressDialog(view.getContext());
                    pDialog.setMessage(view.getContext().getResources().getString(R.string.dialog_message_get_location));
                    pDialog.setCancelable(true);
                    pDialog.show();
                }
            }

            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
            // High-accuracy fused updates run alongside the one-shot LocationManager listener
            // above; whichever fix arrives first sets dispPosition.
            LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            //位置情報更新リスナー
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    super.onLocationResult(result);
                    Location location = result.getLastLocation();
                    final double lat = location.getLatitude();
                    final double lng = location.getLongitude();

                    // The first fix enables spinner-driven searches even if no camera position was
                    // set earlier.
                    mapDrawed = true;

                    //ユーザー位置取得済みでダイアログが表示されている場合
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                        pDialog = null;
                    }

                    // dispPosition is overwritten with every fix below, so only the first fix,
                    // when nothing was shown, moves the camera; later fixes leave the view where
                    // the user put it.
                    if (dispPosition==null) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
                    }

                    myPosition = new LatLng(lat, lng);

                    dispPosition = new LatLng(lat, lng);

                    if (pastPosition == null) {
                        //最初のみ無条件で呼ぶ
                        pastPosition = new LatLng(dispPosition.latitude, dispPosition.longitude);
                        getNearbyData(location.getLatitude(), location.getLongitude());
                    } else {
                        // Distance is measured from the last search centre, so small steps add up.
                        // For example, three moves of 200 m trigger a search on the third move
                        // (600 m > 0.5 km), and pastPosition is reset there.
                        double dist = OriginalUtil.calcDistance(
                                dispPosition.latitude, dispPosition.longitude, pastPosition.latitude, pastPosition.longitude, 'K');
                        if (dist > 0.5) {
                            //前回から0.5kmを超えた場合に呼ぶ
                            getNearbyData(dispPosition.latitude, dispPosition.longitude);
                            pastPosition = new LatLng(dispPosition.latitude, dispPosition.longitude);
                        }
                    }
                }
            };

            // A null looper delivers results on the calling thread's looper, here the main thread
            // that runs onMapReady.
            fusedLocationProviderClient.requestLocationUpdates(request, locationCallback, null);

        } else {
            // Without permission no fix will ever set this, so it is set now to let spinner branch
            // choices still pan the map and search.
            mapDrawed = true;
        }

        // Branch markers are matched by exact name, and the first match wins, so duplicate branch
        // names open the first branch. A branch with an outer URL opens WebActivity, and other
        // branches open ContentActivity.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                boolean noBranchMatch = true;
                int i;
                for (i=0;i<d_branch.length;i++) {
                    if (d_branch[i].getName().equals(marker.getTitle())) {
                        noBranchMatch = false;
                        break;
                    }
                }
                if (!noBranchMatch) {
                    if (d_branch[i].getOuterUrl().length()>0) {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url", d_branch[i].getOuterUrl());
                        getActivity().startActivityFromFragment(fragment, intent, 0);
                    } else {
                        Intent intent = new Intent(getActivity(), ContentActivity.class);
                        intent.putExtra("title", d_branch[i].getName());
                        intent.putExtra("image", d_branch[i].getImage());
                        // Place, phone and text are joined with <br> tags into one content string
                        // for ContentActivity.
                        intent.putExtra("content", d_branch[i].getPlace()+"<br>"+d_branch[i].getPhone()+"<br><br>"+d_branch[i].getText());
                        getActivity().startActivityFromFragment(fragment, intent, 0);
                    }
                } else {
                    // Place markers carry a "n. " prefix. For example, the title "12. Cafe X"
                    // yields index 11 into markerReference, and a non-numeric prefix falls back to
                    // index 0.
                    int markerId;
                    try {
                        markerId = Integer.parseInt(marker.getTitle().substring(0, marker.getTitle().indexOf(". "))) - 1;
                    } catch (NumberFormatException nfe) {
                        markerId = 0;
                    }

                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    // The place-detail page is opened with the Places key and the stored reference
                    // for that marker.
                    intent.putExtra("url", getResources().getString(R.string.url_place_detail)+"?key="+getResources().getString(R.string.places_key)+"&reference="+markerReference.get(markerId));
                    getActivity().startActivityFromFragment(fragment, intent, 0);
                }
            }
        });

        //ブランチ表示
        for (int i=0; i<d_branch.length; i++) {
            LatLng coordinate = new LatLng(d_branch[i].getLat(), d_branch[i].getLon());
            MarkerOptions options = new MarkerOptions();
            options.position(coordinate);
            options.title(d_branch[i].getName());
            options.snippet(d_branch[i].getName() + ((d_branch[i].getName().length()==0 || d_branch[i].getPlace().length()==0)?"":"\n") + d_branch[i].getPlace());
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_launcher));
            map.addMarker(options);
        }
    }


    /**
     * Shows the progress dialog, then sends an asynchronous Places search for cafes and
     * restaurants within 1000 m of lat/lng. Each result becomes a numbered marker. Callers set
     * pastPosition right after calling, whether or not the request later succeeds.
     */
    private void getNearbyData(double lat, double lng) {
        // Returns before any UI or network work once onDetach has run.
        if (detached) {
            return;
        }

        if (pDialog==null || !pDialog.isShowing()) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.dialog_message_get_navordata));
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        // The query travels entirely in the URL; the posted form body is empty. "%7C" is the
        // encoded "|" that separates the two place types.
        FormBody.Builder formBuilder = new FormBody.Builder();
        apiCall = apiInterface.postParamsApi(getString(R.string.url_google_places)+"?&location="+String.valueOf(lat)+","+String.valueOf(lng)+"&radius=1000&sensor=false&language=ja&key="+
                getString(R.string.places_key)+"&types=cafe%7Crestaurant", formBuilder.build());

        apiCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // Every body is logged, and the dialog is dismissed before the body is checked, so
                // an empty or error response still clears it.
                Log.d("NearbySearchFragment", String.valueOf(response.body()));
                //処理が終わったら、ダイアログを閉じる
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }

                //0件の場合 (エラー応答では本文がない)
                if (response.body() == null || response.body().length() < 3) {
                    return;
                }

                try {
                    JSONObject result_json = new JSONObject(response.body());
                    // A response without "results" throws here and is caught below, so nothing is
                    // drawn.
                    JSONArray array = result_json.getJSONArray("results");

                    for (int i=0; i<array.length(); i++) {
                        JSONObject data = array.getJSONObject(i);

                        LatLng coordinate = new LatLng(
                                data.getJSONObject("geometry").getJSONObject("location").getDouble("lat"),
                                data.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));

                        //マーカーを作成
                        MarkerOptions options = new MarkerOptions();
                        options.position(coordinate);
                        // markerIndex is never reset, so numbering continues across searches. If
                        // the first search returns 20 places, they are titled 1 to 20 and the next
                        // search starts at 21. Earlier markers stay on the map.
                        options.title(markerIndex++ +". "+data.getString("name"));
                        options.snippet(data.getString("name")+ ((data.getString("name").length()==0 || data.optString("vicinity").length()==0)?"":"\n") + data.optString("vicinity"));

                        // The restaurant icon is the default; the cafe icon is used when any type
                        // string contains "cafe".
                        int markerImageId = R.drawable.ic_map_restaurant;
                        JSONArray typeArray = data.getJSONArray("types");
                        if (typeArray != null) {
                            if (typeArray.join(",").indexOf("cafe") != -1) {
                                markerImageId = R.drawable.ic_map_cafe;
                            }
                        }
                        options.icon(BitmapDescriptorFactory.fromResource(markerImageId));

                        map.addMarker(options);
                        // The position in this list is what the info-window handler reads back
                        // from the title number, so it must stay in step with markerIndex: a
                        // missing vicinity or reference reads as empty and throws nothing.
                        markerReference.add(data.optString("reference"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // On failure only the dialog is cleared. Because the caller already moved
                // pastPosition, the next automatic search waits for another 0.5 km move or a
                // spinner choice.
                Log.d("NearbySearch", t.getMessage());
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                    pDialog = null;
                }
            }
        });

        //再度、マーカー作成時も行う
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = getLayoutInflater().inflate(R.layout.fragment_infowindow, null);

                String title = marker.getTitle();
                TextView tv_title = view.findViewById(R.id.title);
                tv_title.setText(title);

                String snippet = marker.getSnippet();
                TextView tv_snippet = view.findViewById(R.id.snippet);
                tv_snippet.setText(snippet);
                return view;
            }
        });

        // Returning false keeps the default marker behavior of centring the camera and opening the
        // info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });

    }

    //画面構築
    private void createView() {
        //ブランチをDBから取得
        DBHelper dbHelper = new DBHelper(getActivity());
        // Only a select runs inside this transaction, so ending it without marking success
        // discards nothing.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        D_branch branch = new D_branch();
        // The left join plus "is not null" keeps only branches that have a favorite row, ordered
        // by that row's sort column.
        d_branch = branch.getFromDb(db, "select branch.* from branch left join favorite_branch on branch.id=favorite_branch.id where favorite_branch.id is not null order by favorite_branch.`sort`");

        db.endTransaction();
        db.close();

        //スピナーアダプタ作成
        ArrayList<String> list = new ArrayList<>();
        // Entry 0 is "my location", which shifts each branch to spinner position index+1.
        list.add(getActivity().getResources().getString(R.string.etc_mylocation));

        for (int i=0;i<d_branch.length;i++) {
            list.add(d_branch[i].getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner nearbySpinner = view.findViewById(R.id.nearbySpinner);
        nearbySpinner.setAdapter(adapter);

        // スピナーのアイテムが選択された時に呼び出されるコールバックを登録します。
        nearbySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner also reports its first selection while mapDrawed is still false, so the
            // guard below skips that event. Choosing position 2 centres on d_branch[1]; choosing 0
            // before any fix leaves dispPosition unchanged.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position==0) {
                    if (myPosition != null) {
                        dispPosition = new LatLng(myPosition.latitude, myPosition.longitude);
                    }
                } else {
                    dispPosition = new LatLng(d_branch[position-1].getLat(), d_branch[position-1].getLon());
                }

                // A spinner choice searches right away with no distance check and resets
                // pastPosition, so later fused updates measure from the chosen point.
                if (mapDrawed && dispPosition != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(dispPosition));
                    getNearbyData(dispPosition.latitude, dispPosition.longitude);
                    pastPosition = new LatLng(dispPosition.latitude, dispPosition.longitude);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // 今回は何もしない
            }
        });

        //画面起動時に一度だけ、ドロップダウンをOpenする
        nearbySpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes repeat, so the isStart flag keeps the drop-down from reopening
                // after the first one.
                if (isStart) {
                    nearbySpinner.performClick();
                    isStart = false;
                }
            }
        });

        // マップの作成
        if (mapFragment == null) {
            // マップを表示するためのフラグメントを作成
            mapFragment = SupportMapFragment.newInstance();

            // The map arrives asynchronously, so mapAttached and everything that needs map run
            // only from this callback.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;

                    //Google Playサービスが利用可能な場合
                    if (map != null) {
                        mapAttached();
                    }
                }
            });

            //FragmentManagerのトランザクション
            getActivity().getSupportFragmentManager().beginTransaction()
                    // フラグメント作成時にMAPを初期化
                    .add(R.id.nearbyMapLayout, mapFragment)
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Passes saved state to the child map fragment before the fragment's own state is saved.
        if (mapFragment != null) {
            mapFragment.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // The flag is set first, so any location callback that still arrives returns from
        // getNearbyData before touching the UI.
        detached = true;
        if (fusedLocationProviderClient!=null && locationCallback!=null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        if (mgr != null && locationListener != null) {
            mgr.removeUpdates(locationListener);
        }
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
        // Cancelling stops a pending Places response from adding markers or touching dialogs after
        // detach.
        if (apiCall!=null) {
            apiCall.cancel();
        }
        if (mapFragment != null) {
            mapFragment.onDetach();
        }
        super.onDetach();
    }
}
