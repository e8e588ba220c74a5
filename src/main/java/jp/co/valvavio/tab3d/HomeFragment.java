/*
 * Builds the home tab: it reads settings, favourite areas and branches and tab menu entries from
 * the local database, picks a background image and sets up a carousel of information items.
 * onViewCreated reads the wideInformation argument, prepares the image loader and then calls
 * createView, which needs the view inflated in onCreateView. Tapping a carousel item logs the
 * branch view and opens either the flyer screen or the information detail screen. The button opens
 * a web page with the favourite branch ids, and onSaveInstanceState empties the carousel and
 * information layout.
 */
package jp.co.valvavio.tab3d;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.valvavio.ChirashiActivity;
import jp.co.valvavio.R;
import jp.co.valvavio.WebActivity;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_favorite;
import jp.co.valvavio.db.D_flyer;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.db.D_tab_menu;
import jp.co.valvavio.tab3d.carousel.Carousel;
import jp.co.valvavio.tab3d.carousel.CarouselAdapter;
import jp.co.valvavio.util.OriginalUtil;

import org.apache.commons.lang.ArrayUtils;

/**
 * ホームフラグメント
 */
public class HomeFragment extends Fragment {

    private View view = null;
    private ImageLoader imageLoader;
    /**
     * Base URL from resources; a background path taken from the settings is appended to it.
     */
    private String imageUrl;
    private DisplayImageOptions options;

    private RelativeLayout informationLayout;
    private Carousel carousel;
    /**
     * Favourite areas, highest id first; only element 0 is used when picking the background.
     */
    private D_favorite[] d_favorite_area;
    /**
     * Favourite branches in sort order; their ids become the br parameter of the button's URL.
     */
    private D_favorite[] d_favorite_branch;
    private D_setting[] d_setting;

    private Fragment thisFragment;

    /**
     * Set from the wideInformation argument, false when the argument is absent.
     */
    boolean wideInformation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.tab3d_fragment_home_wide, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.thisFragment = this;

        //引数を取得
        if(getArguments()!=null){
            this.wideInformation=getArguments().getBoolean("wideInformation",false);
        }

        //イメージローダ生成
        this.imageLoader = ImageLoader.getInstance();
        // Images are cached on disk and decoded as RGB_565, two bytes per pixel; a failed load
        // shows the bundled noimage resource.
        this.options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.raw.noimage)
                .build();
        this.imageUrl = getResources().getString(R.string.url_getdata_image);

        createView();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        //Viewを空にする
        Log.d("carousel","onSaveInstanceState--------------");
        // Recycles the carousel and drops its child views before state is saved; the information
        // layout's children are removed as well.
        if(this.carousel!=null){
            this.carousel.recycle();
            this.carousel.removeAllViewsInLayout();
            Log.d("carousel","recycled--------------");
        }
        if(this.view!=null){
            if (this.view.findViewById(R.id.informationLayout) != null) {
                ((RelativeLayout) this.view.findViewById(R.id.informationLayout)).removeAllViewsInLayout();
            }
        }
        super.onSaveInstanceState(outState);
    }

    private void createView() {

        //DBコネクション取得
        DBHelper dbh = new DBHelper(getActivity());
        SQLiteDatabase db = dbh.getWritableDatabase();
        // The transaction wraps only reads and is never marked successful, so ending it below
        // commits nothing.
        db.beginTransaction();

        //設定テーブルから設定情報を取得
        this.d_setting=new D_setting().getFromDb(db,"select * from `setting` order by `rule` desc");

        //お気に入りエリアを取得
        this.d_favorite_area = new D_favorite().getFromDb(db,"select * from `favorite_area` order by `id` desc");
        //お気に入りブランチを取得
        this.d_favorite_branch = new D_favorite().getFromDb(db,"select * from `favorite_branch` order by `sort`");

        //タブメニューのオリジナル項目を取得（マイページタイトルを切り替えるため）
        D_tab_menu[] d_tab_menu= new D_tab_menu().getFromDb(db,"select * from tab_menu where `id`>0 order by `sort`");

        String settingHomeBackground="";
        // Settings come sorted by rule descending, so rows with an area rule are met before the
        // empty-rule default. A home_background row with a non-empty value and an empty rule
        // becomes the fallback, while a row whose rule lists the first favourite area's id wins
        // and stops the loop.
        for(int ii=0;ii<this.d_setting.length;ii++){
            Log.d("-----","------------------------"+this.d_setting[ii].getTitle()+"     "+this.d_setting[ii].getValue()+"     "+this.d_setting[ii].getRule());
            if(this.d_setting[ii].getTitle().equals("home_background") && this.d_setting[ii].getValue().length()>0){
                if(this.d_setting[ii].getRule().length()==0)settingHomeBackground=this.d_setting[ii].getValue();
                // substring(5) drops the area= prefix before splitting on commas; the id is made a
                // string to match the parts. Example: rule area=3,7 with first favourite area 7
                // gives [3,7], which contains 7, so that row's value is used.
                if(this.d_setting[ii].getRule().startsWith("area=") && this.d_favorite_area!=null && this.d_favorite_area.length>=1 && ArrayUtils.contains(this.d_setting[ii].getRule().substring(5).split(","),""+this.d_favorite_area[0].getId())){
                    //1つ目のお気に入りエリアによって背景変更 ただし1件目のエリアのみ
                    settingHomeBackground=this.d_setting[ii].getValue();
                    break;
                }

            }
        }

        //DBコネクション破棄
        db.endTransaction();
        db.close();



        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        OriginalUtil.overrideGetSize(display,outSize);
        int sw;
        // sw is the shorter screen side in either orientation; 1080x1920 and 1920x1080 both give
        // 1080.
        if(outSize.x<outSize.y){
            //縦向きの場合
            sw=outSize.x;
        }else{
            //横向きの場合
            sw=outSize.y;
        }
        int densityDpi=metrics.densityDpi;

        this.informationLayout=(RelativeLayout) this.view.findViewById(R.id.informationLayout);

        //ホーム画面背景画像を取得して描画
        if(settingHomeBackground.startsWith("data/")){
            final RelativeLayout rl = (RelativeLayout) this.view.findViewById(R.id.fragmentOutline);
            this.imageLoader.loadImage(this.imageUrl + settingHomeBackground, this.options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    //ホーム画面の背景イメージを設定
                    // The layout's resources, as the fragment may be detached by the time the
                    // image arrives.
                    BitmapDrawable background = new BitmapDrawable(rl.getResources(), loadedImage);
                    OriginalUtil.setBackground(rl, background);
                }
            });
        }

        // The carousel layout is inflated into informationLayout and the carousel is then found
        // inside it, so this must come before any carousel call below.
        getLayoutInflater().inflate(R.layout.tab3d_carousel_information,this.informationLayout);
        //イベントリスナーの設定
        this.carousel=(Carousel)this.informationLayout.findViewById(R.id.carousel);

        this.carousel.setOnItemClickListener(new CarouselAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CarouselAdapter<?> parent, View view, int position, long id) {
                //チラシが登録されていればチラシ画面、無ければインフォメーションの詳細画面を表示する
                DBHelper dbh = new DBHelper(getActivity());
                // Two separate open and close cycles: the first commits a branch_log row with the
                // tapped item's branch and the local time, the second only reads that branch's
                // flyers.
                SQLiteDatabase db = dbh.getWritableDatabase();

                //ブランチ閲覧ログ登録
                db.beginTransaction();
                db.execSQL("insert into `branch_log` values(" + carousel.getInformationData()[position].getBranch() + ",datetime('now','localtime'))");
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();

                //チラシを取得
                db = dbh.getWritableDatabase();
                db.beginTransaction();
                D_flyer[] d_flyer = new D_flyer().getFromDb(db, "select * from flyer where branch=" + carousel.getInformationData()[position].getBranch() + ";");
                db.endTransaction();
                db.close();

                // A flyer counts as registered when the first row has a positive id or a non-empty
                // image; the flyer screen is then started for this fragment with request code 0,
                // otherwise the detail screen receives the whole information item.
                if (d_flyer != null && d_flyer.length != 0 && (d_flyer[0].getId() > 0 || d_flyer[0].getImage().length() != 0)) {
                    Intent intent = new Intent(getActivity(), ChirashiActivity.class);
                    intent.putExtra("image", d_flyer[0].getImage());
                    intent.putExtra("url", carousel.getInformationData()[position].getUrl());
                    intent.putExtra("branchId", carousel.getInformationData()[position].getBranch());
                    getActivity().startActivityFromFragment(thisFragment, intent, 0);
                } else {
                    ((MainActivity) getActivity()).callInformationDetailActivity(thisFragment, carousel.getInformationData()[position]);
                }
            }
        });
        carousel.setOnItemSelectedListener(new CarouselAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(CarouselAdapter<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(CarouselAdapter<?> parent) {
            }
        });

        //表示データの取得
        if(this.carousel.getInformationData()==null || this.carousel.getInformationData().length==0){
            //お気に入りブランチが無い場合
            String MyPageTitle="";
            // With nothing to show, the message names the tab whose url is MY_PAGE; if several
            // match, the last title is used, and if none, an empty string.
            for(int ti=0;ti<d_tab_menu.length;ti++){
                if(d_tab_menu[ti].getUrl().equals("MY_PAGE")){
                    MyPageTitle=d_tab_menu[ti].getTitle();
                }
            }
            ((TextView)this.view.findViewById(R.id.informationNoBranch)).setText(getString(R.string.comment_no_branch,MyPageTitle));
            this.view.findViewById(R.id.informationNoBranch).setVisibility(View.VISIBLE);

            this.carousel.setVisibility(View.GONE);
        }else{
            this.view.findViewById(R.id.informationNoBranch).setVisibility(View.GONE);
            this.carousel.setVisibility(View.VISIBLE);
        }

        Button btn=(Button) this.view.findViewById(R.id.btnNewMachineBranch);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids are joined with commas, so 12, 5 and 30 give 12,5,30, which URL-encoding
                // turns into 12%2C5%2C30; with no favourite branches br stays empty.
                String branches="";
                for(int ii=0;ii<d_favorite_branch.length;ii++){
                    branches+=(ii==0?"":",")+d_favorite_branch[ii].getId();
                }
                try {
                    branches= URLEncoder.encode(branches,"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Intent intent;
                intent = new Intent(getActivity(), WebActivity.class);
                // The page URL is the search base URL from resources with the app id as db and the
                // encoded branch list as br.
                intent.putExtra("url",getResources().getString(R.string.url_search_newmachinebranch)+"?db="+getResources().getString(R.string.app_id)+"&br="+branches);
                startActivity(intent);

            }
        });

    }

}
