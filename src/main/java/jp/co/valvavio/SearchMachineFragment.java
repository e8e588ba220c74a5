/*
 * Builds a machine search form from local database rows and sends the choices to WebActivity as
 * query parameters. onViewCreated reads the favorite areas, play types and SEARCH_MACHINE settings
 * once, fills the spinners, and hides the play type or machine type spinner when a setting says
 * so. onClick reads the selected positions and keyword, URL-encodes them and builds the URL. One
 * button searches everywhere, while the other limits the search to the favorite areas.
 */
package jp.co.valvavio;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_favorite;
import jp.co.valvavio.db.D_play_type;
import jp.co.valvavio.db.D_setting;

public class SearchMachineFragment extends Fragment implements View.OnClickListener {
    private Button btnSearchMachineAll;
    private Button btnSearchMachineArea;
    private View view;

    private D_play_type [] d_play_type;
    //並び替え済みお気に入りエリア
    private D_favorite[] d_favorite_area;

    /**
     * Set when a SEARCH_MACHINE setting value equals "playtype=none" or "machinetype=none"
     * ignoring case; the matching spinner is then hidden.
     */
    private boolean noPlayType = false;
    private boolean noMachineType = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_search_machine, container, false);
        return view;
    }

    /**
     * The keyword field, kept so the touch listener can read and clear it.
     */
    private EditText et;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //お気に入りエリアボタン
        btnSearchMachineArea = (Button)view.findViewById(R.id.btn_search_machine_area);
        btnSearchMachineArea.setOnClickListener(this);
        //全国ボタン
        btnSearchMachineAll = (Button)view.findViewById(R.id.btn_search_machine_all);
        btnSearchMachineAll.setOnClickListener(this);
        //DB
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        d_favorite_area = new D_favorite().getFromDb(db, "select * from `favorite_area` order by `sort`");
        d_play_type = new D_play_type().getFromDb(db,"select * from `play_type` order by `sort`");
        D_setting[] d_setting = new D_setting().getFromDb(db,"select * from setting where `title`='SEARCH_MACHINE'");
        db.endTransaction();
        db.close();

        //打ち方検索
        Spinner playType = (Spinner)view.findViewById(R.id.searchMachinePlayType);
        for (int i = 0; i < d_setting.length; i++){
            if (d_setting[i].getValue().equalsIgnoreCase("playtype=none")){
                noPlayType = true;
                break;
            }
        }
        if (!noPlayType) {
            //スピナータイトル配列
            List<String> spinnerItems = new ArrayList<>();
            //打ち方選択タイトル
            spinnerItems.add(getResources().getString(R.string.label_search_machine_playtype));
            for (int i = 0; i < d_play_type.length; i++){
                spinnerItems.add(d_play_type[i].getName());
            }

            //アダプター作成
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            playType.setAdapter(adapter);
        }else {
            playType.setVisibility(View.GONE);
        }
        //機種種別検索
        Spinner machineType = (Spinner)view.findViewById(R.id.searchMachineType);
        for (int i = 0; i < d_setting.length; i++){
            if (d_setting[i].getValue().equalsIgnoreCase("machinetype=none")){
                noMachineType = true;
                break;
            }
        }
        if (!noMachineType) {

            // The first entry is treated as the title: onClick subtracts one from the position, so
            // it maps to -1.
            String[] machineArray = getResources().getStringArray(R.array.machineType);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, machineArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            machineType.setAdapter(adapter);
        }else {
            machineType.setVisibility(View.GONE);
        }
        //キーワード欄選択時
        et = (EditText)view.findViewById(R.id.searchMachineKeyword);
        // A touch clears the field only while it still shows the placeholder. Returning false lets
        // the EditText still take focus and place the cursor.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (et.getText().toString().equals(getString(R.string.label_search_machine_keyword))) et.setText("");
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == btnSearchMachineAll || v == btnSearchMachineArea){
            String arIds = "";
            if (v == btnSearchMachineArea) {
                //選択されたエリアの数だけ回す
                for (int i = 0; i < d_favorite_area.length; i++) {
                    // Example: favorite ids 3 and 7 give "3,7", which is encoded below as "3%2C7".
                    // The all button leaves it empty, so ar is sent with no value.
                    arIds += (i == 0 ? "" : ",") + "" + d_favorite_area[i].getId();
                }
            }
            int logPlayType = 0;
            int playTypePosition = ((Spinner)this.view.findViewById(R.id.searchMachinePlayType)).getSelectedItemPosition();
            // Position p above 0 maps to d_play_type[p - 1]; the title item leaves 0.
            if (playTypePosition > 0) logPlayType = d_play_type[playTypePosition - 1].getId();
            // -1 is sent both when the spinner is hidden and when its title item is selected.
            int logMachineType = -1; //未選択
            if (!noMachineType){
                logMachineType = ((Spinner)this.view.findViewById(R.id.searchMachineType)).getSelectedItemPosition() - 1;
            }
            String logKeyword = ((EditText)this.view.findViewById(R.id.searchMachineKeyword)).getText().toString();
            try {
                // The placeholder label is removed so it is never sent as a keyword; an untouched
                // field sends an empty kw.
                logKeyword = logKeyword.replace(getActivity().getResources().getString(R.string.label_search_machine_keyword),"");
                logKeyword = URLEncoder.encode(logKeyword, "utf-8");
                arIds = URLEncoder.encode(arIds, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(getActivity(),WebActivity.class);
            intent.putExtra("url",getResources().getString(R.string.url_search_machine) + "?db=" +
                    getResources().getString(R.string.app_id)  + "&pt=" + logPlayType + "&mt=" + logMachineType + "&kw=" + logKeyword + "&ar=" + arIds);
            startActivity(intent);
        }
    }
}
