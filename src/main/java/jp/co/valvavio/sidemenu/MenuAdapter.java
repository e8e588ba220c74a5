/*
 * Feeds the side menu list with one row per string in the caller's list, each row inflated from
 * include_side and showing that string as its title. The title colour is read once, in the
 * constructor, from the setting table under the key color/text_side_solid, and is applied to every
 * row only when it is non-empty.
 */
package jp.co.valvavio.sidemenu;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_setting;

/**
 * サイドメニューアダプタ
 */
public class MenuAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<String> items;

    private String settingTextSideColor;

    public MenuAdapter(Context context, ArrayList<String> items, Activity activity) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);

        //設定テーブルから設定情報を取得
        DBHelper dbh = new DBHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.beginTransaction();
        D_setting d_setting=new D_setting(db);
        // The value is read inside a transaction that is never marked successful, so
        // endTransaction commits nothing; a non-empty value must be a form Color.parseColor
        // accepts, such as #FF0000, or getView throws.
        this.settingTextSideColor=d_setting.getValue("color/text_side_solid");
        db.endTransaction();
        db.close();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = inflater.inflate(R.layout.include_side, null);

        TextView menuTitle=convertView.findViewById(R.id.menu_title);
        // An empty setting keeps the text colour the layout defines.
        if(this.settingTextSideColor.length()>0)menuTitle.setTextColor(Color.parseColor(this.settingTextSideColor));
        menuTitle.setText(getItem(position));
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions.
        return position;
    }

}
