/*
 * Builds a branch search screen from local database rows. onViewCreated reads the area, branch,
 * play type and setting tables once, and later handlers index the resulting arrays by spinner
 * position. Users can pick an area and branch, type a keyword, tap a branch in a list grouped by
 * area, or search near their location. Branch taps and a fully chosen branch go through
 * callBranch, which logs the visit and opens a flyer, an outer URL or a content screen; other
 * searches open WebActivity with a query URL. The GPS path asks for permission, listens for
 * updates and searches with the best known location 10 seconds after the tap.
 */
package jp.co.valvavio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_area;
import jp.co.valvavio.db.D_branch;
import jp.co.valvavio.db.D_flyer;
import jp.co.valvavio.db.D_play_type;
import jp.co.valvavio.db.D_setting;

/**
 * One onClick serves the two buttons and every generated branch row; branch rows are told apart
 * from the buttons by their tag, which holds the branch id.
 */
public class SearchBranchFragment extends Fragment implements View.OnClickListener {
    /**
     * Area rows in `sort` order; spinner position 0 is a title item, so a position p above 0 maps
     * to d_area[p - 1].
     */
    private D_area[] d_area;
    /**
     * Branch rows ordered by area, then id. The branch spinner and the position lookup in onClick
     * both walk this array in the same order, so a spinner position maps back to a single index.
     */
    private D_branch[] d_branch;
    /**
     * Play type rows in `sort` order; as with areas, spinner position p above 0 maps to
     * d_play_type[p - 1].
     */
    private D_play_type[] d_play_type;
    private Button btnSearchGps;
    private Button btnSearchBranch;
    private DBHelper dbHelper;
    private View view;
    private Fragment fragment;
    private LocationListener locListener;
    private LocationManager locationManager;
    /**
     * Set by the location listener and read by the delayed GPS search; it stays set across taps,
     * so a later search starts from the previous fix until a new one arrives.
     */
    private Location updatedLocation;
    private ProgressDialog progressDialog;
    /**
     * True when a SEARCH_BRANCH setting value equals "playtype=none" ignoring case; the play type
     * spinner is then hidden and its selection ignored in onClick.
     */
    private boolean noPlayType = false;
    /** Runs the GPS search 10 seconds after the tap; a search still waiting is dropped in onDetach. */
    private final Handler handler = new Handler();

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts. On
     * grant, onClick is re-run with the GPS button so the search begins without another tap; on
     * denial, only the permission message is shown.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            onClick(btnSearchGps);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.dialog_message_permission));
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onClick looks up the spinners and keyword field through it.
        view = inflater.inflate(R.layout.fragment_search_branch, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Held for startActivityFromFragment in callBranch.
        fragment = this;
        dbHelper = new DBHelper(getActivity());
        // All four tables are read up front and the database is closed before any view is built,
        // so every later handler works only from these arrays.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        //エリア検索のプルダウンリストの作成
        d_area = new D_area().getFromDb(db, "select * from area order by `sort`");
        //支店検索のプルダウンリストの作成
        d_branch = new D_branch().getFromDb(db, "select * from branch order by area,id");
        //打ち方検索のプルダウンリストの作成
        d_play_type = new D_play_type().getFromDb(db, "select * from `play_type` order by `sort`");
        //表示関連取得
        D_setting[] d_setting = new D_setting().getFromDb(db, "select * from setting where `title`='SEARCH_BRANCH'");
        db.endTransaction();
        db.close();
        //エリア検索
        List<String> spinnerItems = new ArrayList<>();//スピナータイトル配列
        //エリア選択タイトル
        spinnerItems.add(getActivity().getString(R.string.label_search_branch_area));
        // The title label occupies position 0, so area i appears at position i + 1.
        for (int i = 0; i < d_area.length; i++) {
            spinnerItems.add(d_area[i].getName());//エリア一覧
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item,spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spAreaSelect = (Spinner)view.findViewById(R.id.searchBranchArea);
        spAreaSelect.setAdapter(adapter);
        spAreaSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // The title item means no area: the branch spinner is hidden and the keyword field
                // shown, so the search button runs a web search by keyword.
                if (position == 0) {
                    view.findViewById(R.id.searchBranchList).setVisibility(View.GONE);
                    view.findViewById(R.id.searchBranchKeyword).setVisibility(View.VISIBLE);
                } else {
                    //スピナータイトル配列(支店)
                    List<String> spinnerItems = new ArrayList<>();
                    spinnerItems.add(getActivity().getString(R.string.label_search_branch_list));
                    for (int j = 0; j < d_branch.length; j++) {
                        // Example: choosing position 2 keeps the branches whose area equals
                        // d_area[1].getId(). Each selection builds a new adapter, so the branch
                        // spinner goes back to its title item.
                        if (d_branch[j].getArea() == d_area[position - 1].getId()) spinnerItems.add(d_branch[j].getName());
                    }
                    //アダプター作成
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerItems);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    Spinner spBranchList = (Spinner)view.findViewById(R.id.searchBranchList);
                    spBranchList.setAdapter(adapter);
                    spBranchList.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.searchBranchKeyword).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //打ち方検索
        Spinner playType = (Spinner)view.findViewById(R.id.searchBranchPlayType);
        // One matching setting row is enough; the loop stops at the first.
        for (int i = 0; i < d_setting.length; i++){
            if (d_setting[i].getValue().equalsIgnoreCase("playtype=none")){
                noPlayType = true;
                break;
            }
        }
        if (!noPlayType){
            //スピナータイトル配列
            spinnerItems = new ArrayList<>();
            //打ち方選択タイトル
            spinnerItems.add(getResources().getString(R.string.label_search_machine_playtype));
            for (int i = 0; i < d_play_type.length; i++){
                spinnerItems.add(d_play_type[i].getName());
            }

            //アダプター作成
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            playType.setAdapter(adapter);
        }else {
            playType.setVisibility(View.GONE);
        }

        //キーワード検索
        EditText etBranchKeyword = (EditText) view.findViewById(R.id.searchBranchKeyword);
        // The label text acts as a placeholder. Gaining focus clears it, and losing focus with
        // empty text puts it back. onClick strips the label before encoding, so the placeholder is
        // never sent as a keyword.
        etBranchKeyword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    EditText editText = (EditText) v;
                    String keyword = editText.getText().toString();
                    if(keyword.equals(getActivity().getString(R.string.label_search_branch_keyword))){
                        editText.setText("");
                    }
                }else{
                    EditText editText = (EditText) v;
                    String keyword = editText.getText().toString();
                    if(keyword.length() == 0){
                        editText.setText(getActivity().getString(R.string.label_search_branch_keyword));
                    }
                }

            }
        });
        //GPS地点検索ボタン
        btnSearchGps = (Button)view.findViewById(R.id.btn_search_gps);
        //支店検索ボタン
        btnSearchBranch = (Button)view.findViewById(R.id.btn_search_branch);
        //各ボタンのリスナーを設定
        btnSearchGps.setOnClickListener(this);
        btnSearchBranch.setOnClickListener(this);
        //支店リスト作成
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.searchLayout);
        TextView textView;
        // Each area gets a gray header followed by its branches as underlined rows. A branch whose
        // area id matches no area row is not listed.
        for (int i = 0; i < d_area.length; i++) {
            //エリア
            textView = new TextView(getActivity());
            textView.setText("▼" + d_area[i].getName());
            textView.setTextColor(Color.GRAY);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            textView.setPadding(0,30,0,10); //左、上、右、下
            layout.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            //支店
            for (int j = 0; j < d_branch.length; j++) {
                if (d_area[i].getId() == d_branch[j].getArea()) {
                    textView = new TextView(getActivity());
                    //下線を付ける
                    textView.setText(Html.fromHtml(" ・<u>" + d_branch[j].getName() + "</u>"));
                    textView.setTextColor(Color.DKGRAY);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                    textView.setPadding(10,10,0,10); //左、上、右、下
                    // The branch id as a string; onClick compares tags against this form to find
                    // the tapped branch.
                    textView.setTag("" + d_branch[j].getId());
                    textView.setOnClickListener(this);
                    layout.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        //プログレスダイアログ
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.dialog_message_get_location));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public void onDetach() {
        // locationManager is only assigned on the first GPS tap, so it can still be null here.
        if (locationManager != null)
            locationManager.removeUpdates(locListener);
        // A GPS search still waiting would reach for the activity after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        //支店リストをタップされた場合
        for(int j = 0;j < d_branch.length; j++){
            if (v.getTag() != null &&
                    ((String)v.getTag()).equals("" + d_branch[j].getId())){
               callBranch(j);
                return;
            }
        }
        if (v == btnSearchBranch){
            // 0 is sent when no play type is chosen or the spinner is hidden.
            int logPlayType = 0;
            if (!noPlayType) {
                int playTypePosition = ((Spinner) this.view.findViewById(R.id.searchBranchPlayType)).getSelectedItemPosition();
                if (playTypePosition > 0) logPlayType = d_play_type[playTypePosition - 1].getId();
            }
            int logArea = 0;
            int areaPosition = ((Spinner)this.view.findViewById(R.id.searchBranchArea)).getSelectedItemPosition();
            if (areaPosition > 0){ logArea = d_area[areaPosition - 1].getId(); }
            // Example: a keyword "a b" is encoded as "a+b"; if the field still shows the label,
            // the label is removed and an empty keyword is sent.
            String logKeyword = ((EditText)this.view.findViewById(R.id.searchBranchKeyword)).getText().toString();
            try {
                logKeyword = logKeyword.replace(getActivity().getResources().getString(R.string.label_search_branch_keyword),"");
                logKeyword = URLEncoder.encode(logKeyword,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //検索する支店
            int searchNo = ((Spinner)this.view.findViewById(R.id.searchBranchList)).getSelectedItemPosition() - 1;

            // Without both an area and a branch, the search goes to the web. Example: area at
            // position 3 with the branch title selected sends ar=d_area[2].getId() with pt and kw.
            if (logArea == 0 || searchNo == -1){
                Intent intent = new Intent(getActivity(),WebActivity.class);
                intent.putExtra("url",getResources().getString(R.string.url_search_branch) + "?db=" +
                        getResources().getString(R.string.app_id) + "&pt=" + logPlayType + "&ar=" + logArea + "&kw=" + logKeyword);
                startActivity(intent);
            }else{
                // Counts only branches of the chosen area, in array order, until the count equals
                // searchNo. Example: searchNo 1 picks the second branch of that area.
                int searchPosition = -1; //対象存在しないの場合
                int targetPosition = 0;
                for (int i = 0; i < d_branch.length; i++){
                    if (logArea == d_branch[i].getArea()){
                        if (searchNo == targetPosition) { searchPosition = i; break; }
                        targetPosition ++;
                    }
                }
                callBranch(searchPosition);
            }
        }else if (v == btnSearchGps){

            // If a rationale is due, the explanation is shown first and its OK button makes the
            // request. The request result comes back through requestPermissionLauncher.
            int status = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);

            //非許可時
            if (status != PackageManager.PERMISSION_GRANTED) {
                //許可ダイアログ
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setMessage(getActivity().getString(R.string.dialog_message_permission));
                    builder.setPositiveButton(android.R.string.ok, (d, which) -> requestPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    requestPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                }
                return;
            }
            // The permission is granted at this point; the dialog covers the wait for a fix.
            progressDialog.show();
            //10秒後に取得結果で検索
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    //GPS処理停止
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // locationManager is assigned right after postDelayed, so it is set long
                    // before this runs.
                    locationManager.removeUpdates(locListener);

                    int status = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION);

                    //許可されていない場合
                    if (status != PackageManager.PERMISSION_GRANTED) {
                        //許可ダイアログ
                        if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setMessage(getActivity().getString(R.string.dialog_message_permission));
                            builder.setPositiveButton(android.R.string.ok, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            requestPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                        return;
                    }

                    // Fallback order is: a fix from the listener, then the last known GPS
                    // location, then the last known network location.
                    if (updatedLocation == null){
                        updatedLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (updatedLocation == null){
                        updatedLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    //全部nullの場合
                    if (updatedLocation == null){
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.dialog_message_cannot_get_location)
                                .setInverseBackgroundForced(true)
                                .setPositiveButton(R.string.btn_ok, null)
                                .show();
                    }else {
                        Intent intent = new Intent(getActivity(), WebActivity.class);
                        intent.putExtra("url", getResources().getString(R.string.url_search_branch) + "?db=" +
                                getResources().getString(R.string.app_id) + "&latlng=" + updatedLocation.getLatitude() + "," + updatedLocation.getLongitude());
                        startActivity(intent);
                    }
                }
            };
            // Delay in milliseconds; onDetach drops it if the fragment leaves first.
            handler.postDelayed(runnable, 10000);
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // A listener of an earlier tap is removed before its field is overwritten.
            if (locListener != null) locationManager.removeUpdates(locListener);
            // GPS状態変化時の処理
            locListener = new LocationListener() {
                // 位置情報更新時
                @Override
                public void onLocationChanged(Location location) {
                    updatedLocation = location;
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                // GPSステータス変化時
                @Override
                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }

                // プロバイダー利用可能時
                @Override
                public void onProviderEnabled(String provider) {
                }

                // プロバイダー利用不可時
                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // 利用可能なプロバイダーで位置情報の更新を要求
            if (locationManager != null) {
                boolean gpsEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // GPS is preferred and the network provider is used only when GPS is off, with
                // updates at most every 5000 ms and 10 m. With neither on, no updates are
                // requested and the delayed search relies on last known locations.
                if (gpsEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 5000L, 10.0F,
                            locListener);
                } else if (networkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 5000L, 10.0F,
                            locListener);
                }
            }
        }
    }

    /**
     * pos is an index into d_branch. The visit is logged with the branch id and local time, and
     * that transaction is committed before the flyer lookup in a second, read-only pass.
     */
    private void callBranch(int pos){
        //時系列ログ入力
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        db.execSQL("insert into `branch_log` values(" + d_branch[pos].getId() + ",datetime('now','localtime'))");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        //支店のチラシを調べる
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_flyer[] flyer = new D_flyer().getFromDb(db,"select * from flyer where branch=" + d_branch[pos].getId() + ";");
        db.endTransaction();
        db.close();
        // No flyer means no rows, or a first row with a non-positive id and an empty image. The
        // branch then opens its outer URL if it has one, and otherwise a content screen with
        // place, phone and text joined by HTML line breaks.
        if (flyer == null || flyer.length == 0 || (flyer[0].getId() <= 0 && (flyer[0].getImage().length() == 0))){
            if (d_branch[pos].getOuterUrl().length() > 0){
                Intent intent = new Intent(getActivity(),WebActivity.class);
                intent.putExtra("url",d_branch[pos].getOuterUrl());
                startActivity(intent);
            }else {
                Intent intent = new Intent(getActivity(), ContentActivity.class);
                intent.putExtra("title", d_branch[pos].getName());
                intent.putExtra("image", d_branch[pos].getImage());
                intent.putExtra("content", d_branch[pos].getPlace() + "<br>" + d_branch[pos].getPhone() + "<br><br>" + d_branch[pos].getText());
                startActivity(intent);
            }
        }else{
            // Only the first flyer row is used. Its image, the outer URL and the branch id are
            // passed, and the activity starts it for this fragment with request code 0.
            Intent intent = new Intent(getActivity(),ChirashiActivity.class);
            intent.putExtra("image", flyer[0].getImage());
            intent.putExtra("url", d_branch[pos].getOuterUrl());
            intent.putExtra("branchId", d_branch[pos].getId());
            getActivity().startActivityFromFragment(fragment, intent, 0);
        }
    }
}
