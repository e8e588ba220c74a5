/*
 * Builds one page of a paged tab bar. Each instance reads the tab_menu rows from the local SQLite
 * database and lays out six buttons, for global tab indexes position*6 to position*6+5, inside
 * R.id.tabLayout. The selected index lives in the TabFragmentAdapter of the activity's
 * viewPagerTab: every page reads it in createView, and a click writes it back and calls
 * notifyDataSetChanged so the other pages can redraw. A click on a real tab also appends a row to
 * a log table. Decoded button bitmaps are held in per-slot arrays and recycled from onDetach
 * through recycle.
 */
package jp.co.valvavio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.text.DecimalFormat;
import java.util.Calendar;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_news;
import jp.co.valvavio.db.D_tab_menu;
import jp.co.valvavio.util.OriginalUtil;

//タブのフラグメント
//レイアウト再生成時のメモリー解放を忘れないようにする
public class TabFragment extends Fragment implements View.OnClickListener{
    /**
     * Set in onViewCreated and used for database access and the cache directory path.
     */
    private Context mContext;

    /**
     * Root view kept from onCreateView; setTabMenu looks up tabLayout inside it and resizes it, so
     * inflation must come first.
     */
    private View view=null;
    /**
     * Page number from the "position" argument; times 6 it gives the first global tab index on
     * this page, so page 2 starts at index 12.
     */
    private int currentPosition=0;
    /**
     * Height in pixels from the "tabHeight" argument; it stays 0 when no arguments are passed.
     */
    private int tabHeight=0;

    private ViewPager2 viewPagerTab;
    /**
     * Global index of the selected tab, copied from the adapter; a negative value means nothing is
     * selected, and setTabMenu then marks the first button.
     */
    private int selectedTabIndex=0;

    private DecimalFormat df=new DecimalFormat("00");

    /**
     * Number of news rows flagged new whose start day is recent enough; shown on the NEWS tab
     * badge.
     */
    private int badgeCount=0;
    private TextView badgeView;

    /**
     * One entry per slot on the page, six in all; slot i holds global tab currentPosition*6+i.
     * These arrays are allocated only while tabBtn is null, so after recycle the next setTabMenu
     * allocates them and decodes the images again.
     */
    private Button[] tabBtn;
    private StateListDrawable[] drawable;
    private ColorStateList[] textColor;
    private BitmapDrawable bmpDefault[];
    private BitmapDrawable bmpTapped[];
    private BitmapDrawable bmpSelected[];
    /**
     * Image used for empty slots past the last tab row.
     */
    private BitmapDrawable bmpBlank;

    public TabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return view=inflater.inflate(R.layout.fragment_tab,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are read before createView because button ids, padding and height all depend
        // on them.
        mContext=getContext();
        if (getArguments()!=null) {
            tabHeight=getArguments().getInt("tabHeight");
            currentPosition=getArguments().getInt("position");
        }
        createView();//自主コール
    }

    //フラグメント破棄時メモリー解放 タブフラグメント
    public void onDetach(){
        Log.d("TabFragment","onDetach--------------");
        // Bitmaps are released before the fragment loses its host.
        recycle();
        super.onDetach();
    }

    //タブレイアウトの設定反映を行うメソッド
    private void createView(){
        Log.d("TabFragment", "createView " + Runtime.getRuntime().freeMemory());
        // The pager belongs to the activity layout, not this fragment, hence getActivity; the cast
        // on the next line expects its adapter to be a TabFragmentAdapter.
        viewPagerTab =(ViewPager2)getActivity().findViewById(R.id.viewPagerTab);//ViewPagerオブジェクトにアクセス
        selectedTabIndex=((TabFragmentAdapter)viewPagerTab.getAdapter()).getSelectedTabIndex();//選択されたタブのid値取得
        setTabMenu();//タブメニュー設定メソッドを呼ぶ
    }

    //各タブ選択動作
    public void onClick(View v){
        View targetView;

        //タブアクセスチェック
        try {
            // Button ids are global tab indexes, so a button from any page is found here while its
            // page view is attached to the pager.
            targetView =viewPagerTab.findViewById(v.getId());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (targetView ==null) {//targetViewが取得できなければ終了
            return;
        }
        selectedTabIndex=v.getId();//選択タブid値をselectedTabIndexにセット

        //変数selectedTabIndexの値を次のタブアダプターに記憶させる
        ((TabFragmentAdapter)viewPagerTab.getAdapter()).setSelectedTabIndex(selectedTabIndex);
        // Refreshing the adapter lets the other pages rebuild and show the new selection; only
        // this page's buttons are updated directly below.
        viewPagerTab.getAdapter().notifyDataSetChanged();//アダプター状態更新

        //全タブ操作項目(ボタン)の選択処理 選択状態をリセット
        if (tabBtn!=null&&tabBtn.length>0)
            for (Button btn:tabBtn)
                if (btn.getId()==selectedTabIndex)
                    btn.setSelected(true);
                else
                    btn.setSelected(false);
        //タブ画像タッチイベントのログ書き込み処理

        //タブidチェック->「タブなし」や操作ボタンならログ処理へ行かない
        if (selectedTabIndex==-1) {
            // Index -1 stands for no tab, so nothing is logged.
            return;
        }

        //データベースログ記録処理
        DBHelper dbHelper=new DBHelper(mContext);//インスタンス生成
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_tab_menu dTab_menu=new D_tab_menu();//D_tab_menuオブジェクト生成 各表とのデータ受け渡し
        // Rows are read with the same query and ordering as in setTabMenu, so array position
        // selectedTabIndex matches the button that carries that id.
        D_tab_menu[] tabs=dTab_menu.getFromDb(db,"select * from tab_menu where `id`>0 order by `sort`");

        //選択タブのidをtab_menu_logに書き込む
        db.execSQL("insert into `tab_memu_log` values("+tabs[selectedTabIndex].getId()+",datetime('now','localtime'))");

        Log.d("TabFragment", "Log to tab_menu_log tabId="+tabs[selectedTabIndex].getId());

        // Marking success makes endTransaction commit the insert.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    //タブ譲歩表示メソッド
    private void setTabMenu(){
        DBHelper dbHelper=new DBHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_tab_menu dTab_menu=new D_tab_menu();
        D_tab_menu[] tabs=dTab_menu.getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
        D_news dNews=new D_news();
        // Only news whose enddate is still in the future, oldest start first.
        D_news[] news=dNews.getFromDb(db, "select * from news where datetime(`enddate`)>datetime('now','localtime') order by `startdate`");
        // Reading tabs[0] requires the query to return at least one row.
        String iconBlank=tabs[0].getIconBlank();

        // Only reads run inside this transaction, so it is ended without being marked successful.
        db.endTransaction();
        db.close();

        //NEWSタグ画像の未読マーク表示処理
        badgeCount=0;

        for (int i=0;i<news.length;i++) {
            Calendar today=Calendar.getInstance();
            Calendar start= Calendar.getInstance();
            // Reads the first ten characters of startdate as year-month-day: substring(0,4) is the
            // year, (5,7) the month minus one because Calendar months start at zero, and (8,10)
            // the day. The time is set to midnight.
            start.set(Integer.valueOf(news[i].getStartdate().substring(0,4)),Integer.valueOf(news[i].getStartdate().substring(5,7))-1,
                    Integer.valueOf(news[i].getStartdate().substring(8,10)),Integer.valueOf("00"),Integer.valueOf("00"),Integer.valueOf("00"));
            // Whole days since that midnight, by integer division of the millisecond difference:
            // 36 hours gives 1. An item counts while this is at most the newsMark resource value.
            boolean isNewsMark=(today.getTimeInMillis()-start.getTimeInMillis())/(24*60*60*1000)<=getResources().getInteger(R.integer.newsMark);
            if (news[i].getIsNew()==1&&isNewsMark) {
                badgeCount++;
            }
        }

        //画像のサイズ固定、リサイクル抑制のための設定
        BitmapFactory.Options optDrawables=new BitmapFactory.Options();
        optDrawables.inJustDecodeBounds=false;
        optDrawables.inPreferredConfig=Bitmap.Config.ARGB_8888;//画像のピクセル形式を指定 1ピクセル4byteデータ

        optDrawables.inPurgeable=true;//画像が解放されるようにする

        //タブビューを取得
        LinearLayout tabLayout=(LinearLayout)view.findViewById(R.id.tabLayout);
        // Clearing first stops a repeated call from appending a second row of buttons.
        tabLayout.removeAllViewsInLayout();//すべてのビューを削除
        //LinearLayoutクラスをインスタンス化
        LinearLayout.LayoutParams tabLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,tabHeight,1.0f);
        tabLayoutParams.setMargins(0,0,0,0);
        // Gives the fragment root the same height and weight.
        view.setLayoutParams(tabLayoutParams);
        //ボタンを生成
        if (tabBtn==null) {//初回のみ
            tabBtn=new Button[6];
            drawable=new StateListDrawable[6];
            textColor=new ColorStateList[6];
            bmpDefault=new BitmapDrawable[6];
            bmpTapped=new BitmapDrawable[6];
            bmpSelected=new BitmapDrawable[6];

            bmpBlank=new BitmapDrawable(getResources(),BitmapFactory.decodeFile(mContext.getCacheDir()+"/"+iconBlank,optDrawables));
        }
        for (int i=0;i<6;i++) {
            tabBtn[i]=new Button(mContext);
            // Global index of this slot; for example, page 1, slot 3 gives 9.
            int id=currentPosition*6+i;
            if (id<tabs.length) {//ボタンリソースを生成
                // Images for a slot are decoded only while bmpDefault[i] is null. Once it is set,
                // none of that slot's three images is decoded again until recycle clears the
                // arrays.
                if (bmpDefault[i]!=null) {
                    ;
                }
                else {
                    if (bmpDefault[i] == null && tabs[id].getIconDefault().length()!=0) {
                        bmpDefault[i]=new BitmapDrawable(getResources(),BitmapFactory.decodeFile(mContext.getCacheDir()+"/"+tabs[id].getIconDefault(),optDrawables));
                    }
                    if (bmpTapped[i] == null && tabs[id].getIconTapped().length()!=0) {
                        bmpTapped[i]=new BitmapDrawable(getResources(),BitmapFactory.decodeFile(mContext.getCacheDir()+"/"+tabs[id].getIconTapped(),optDrawables));
                    }
                    if (bmpSelected[i] == null && tabs[id].getIconSelected().length()!=0) {
                        bmpSelected[i]=new BitmapDrawable(getResources(),BitmapFactory.decodeFile(mContext.getCacheDir()+"/"+tabs[id].getIconSelected(),optDrawables));
                    }
                }

                // StateListDrawable picks the first matching state. A selected button shows
                // bmpSelected whether pressed or not, and a pressed unselected one shows
                // bmpTapped.
                drawable[i]=new StateListDrawable();
                drawable[i].addState(new int[]{-android.R.attr.state_pressed,-android.R.attr.state_selected},bmpDefault[i]);
                drawable[i].addState(new int[]{android.R.attr.state_pressed,-android.R.attr.state_selected},bmpTapped[i]);
                drawable[i].addState(new int[]{android.R.attr.state_selected},bmpSelected[i]);

                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // parse.
                textColor[i]=new ColorStateList(
                        new int[][]{
                                new int[] {-android.R.attr.state_pressed, -android.R.attr.state_selected},
                                new int[] {android.R.attr.state_selected}
                        },
                        new int[]{
                                Color.parseColor(tabs[id].getColorDefault()),
                                Color.parseColor(tabs[id].getColorSelected())
                        }
                );

                OriginalUtil.setBackground(tabBtn[i], drawable[i]);//ボタンのbackgroundに状態リスト設定
                tabBtn[i].setTextColor(textColor[i]);//ボタンのテキストに色状態リスト設定
                tabBtn[i].setOnClickListener(this);
                // A null title becomes empty text.
                if (tabs[id].getTitle()!=null) {
                    tabBtn[i].setText(tabs[id].getTitle());
                }
                else {
                        tabBtn[i].setText("");
                }

            }
            else {//ボタンアイコン用リソース設定
                // Slots beyond the last tab show the blank image, carry no text and get no click
                // listener.
                OriginalUtil.setBackground(tabBtn[i], bmpBlank);
                tabBtn[i].setText("");
            }

            tabBtn[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.0f);
            tabBtn[i].setTypeface(Typeface.MONOSPACE);
            tabBtn[i].setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            // A top padding of 70% of the height pushes the label toward the bottom: a height of
            // 100 px gives 70 px.
            tabBtn[i].setPadding(0,(int)(tabHeight*0.7),0,0);
            // onClick relies on the id being the global tab index.
            tabBtn[i].setId(id);//ボタンIDを付与
            tabBtn[i].setSelected(id==selectedTabIndex);
            tabBtn[i].setHeight(tabHeight);

            //ニュース更新マーク
            if (id<tabs.length&&tabs[id].getUrl().equals("NEWS")) {
                RelativeLayout rel=new RelativeLayout(getActivity());
                rel.addView(tabBtn[i],new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,tabHeight));

                badgeView=new TextView(getActivity());
                badgeView.setText(""+badgeCount);
                badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
                badgeView.setTextColor(Color.WHITE);
                badgeView.setGravity(Gravity.CENTER);
                OriginalUtil.setBackground(badgeView, this.getActivity().getResources().getDrawable(R.drawable.background_badge));

                RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin=10;
                lp.leftMargin=10;
                rel.addView(badgeView,lp);
                tabLayout.addView(rel,tabLayoutParams);
                // INVISIBLE keeps the badge's space in the layout when the count is zero.
                badgeView.setVisibility(badgeCount==0? View.INVISIBLE:View.VISIBLE);
            }
            else {
                tabLayout.addView(tabBtn[i],tabLayoutParams);
            }
        }
        if (selectedTabIndex<0) {//両方共無しの場合
            // With no selection, the first slot on this page is shown as selected.
            tabBtn[0].setSelected(true);
        }
    }

    //リソースの解放
    public  void recycle() {
        // Backgrounds are detached before the bitmaps are recycled, so no button keeps drawing a
        // recycled bitmap.
        if (tabBtn!=null) {
            for (int i=0;i<tabBtn.length;i++) {
                if (tabBtn[i]!=null) {
                    OriginalUtil.setBackground(tabBtn[i], null);
                }
            }
        }
        if (drawable!=null) {
            for (int i=0;i<drawable.length;i++) {
                if (drawable[i]!=null) {
                    drawable[i]=null;
                }
            }
        }
        if (textColor!=null) {
            for (int i=0;i<textColor.length;i++) {
                if (textColor[i]!=null) {
                    textColor[i]=null;
                }
            }
        }
        // A recycled Bitmap cannot be drawn again; the arrays are set to null afterwards, so
        // setTabMenu decodes new ones instead of reusing these.
        if (bmpDefault!=null) {
            for (int j=0;j<bmpDefault.length;j++) {
                if (bmpDefault[j]!=null&&bmpDefault[j].getBitmap()!=null) {
                    bmpDefault[j].getBitmap().recycle();
                }
            }
        }
        if (bmpTapped!=null) {
            for (int j=0;j<bmpTapped.length;j++) {
                if (bmpTapped[j]!=null&&bmpTapped[j].getBitmap()!=null) {
                    bmpTapped[j].getBitmap().recycle();
                }
            }
        }
        if (bmpSelected!=null) {
            for (int j=0;j<bmpSelected.length;j++) {
                if (bmpSelected[j]!=null&&bmpSelected[j].getBitmap()!=null) {
                    bmpSelected[j].getBitmap().recycle();
                }
            }
        }
        if (bmpBlank!=null&&bmpBlank.getBitmap()!=null) {
            bmpBlank.getBitmap().recycle();
        }
        // Nulling tabBtn makes the next setTabMenu reallocate every per-slot array.
        tabBtn=null;
        drawable=null;
        textColor=null;
        bmpDefault=null;
        bmpTapped=null;
        bmpSelected=null;
    }
}
