/*
 * Runs the main screen: a side menu, a strip of tabs split into pages of six, a scrolling news
 * ticker and a slide-up news panel, all rebuilt from local SQLite tables by createView on each
 * ordinary resume. onCreate only prepares the image loader, the Retrofit client and the default
 * SharedPreferences. If onRestart finds the app was stopped for too long, onResume sends the user
 * to StartActivity instead. onPause posts four usage-log tables; each successful reply sets a
 * preference flag, and the next createView deletes that table's rows. The first window focus after
 * createView fetches news, which updateNews merges into the news table before the ticker starts.
 */
package jp.co.valvavio.tab3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.valvavio.ContentActivity;
import jp.co.valvavio.R;
import jp.co.valvavio.StartActivity;
import jp.co.valvavio.TabFragmentAdapter;
import jp.co.valvavio.WebActivity;
import jp.co.valvavio.camera.ImageViewActivity;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_branch;
import jp.co.valvavio.db.D_favorite;
import jp.co.valvavio.db.D_information;
import jp.co.valvavio.db.D_news;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.db.D_side_menu;
import jp.co.valvavio.db.D_tab_menu;
import jp.co.valvavio.sidemenu.MenuAdapter;
import jp.co.valvavio.sidemenu.ScrollerLinearLayout;
import jp.co.valvavio.util.ApiInterface;
import jp.co.valvavio.util.OriginalUtil;
import jp.co.valvavio.util.Values;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The activity is the click listener for marqueeText and rootLayout, but its onClick reacts only
 * to marqueeText. It is also the animation listener for the two ticker animations, which hand over
 * to each other through onAnimationEnd.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,Animation.AnimationListener{

    /**
     * Its scroll() is called both by the header side button and after every side-menu item click.
     */
    private ScrollerLinearLayout scrollMainLayout;
    /**
     * Loaded in createView in `sort` order. A list position in the side menu is used directly as
     * an index into this array.
     */
    private D_side_menu[] d_side_menu;
    /**
     * Tab rows in `sort` order. Index j is tab j; tabs are grouped six to a pager page, so tab j
     * lives on page j/6.
     */
    private D_tab_menu[] d_tab_menu;
    /**
     * marqueeLabel is looked up only in onWindowFocusChanged, and endMarquee needs its width, so
     * the ticker must not run before the first focus after createView.
     */
    private TextView marqueeLabel,marqueeText;
    private ViewPager2 viewPagerTab;
    private TabFragmentAdapter tabPagerAdapter;
    private RelativeLayout mainLayout;
    /**
     * Reset to true on every createView and then handed to the tab adapter.
     */
    boolean wideInformation=true;
    /**
     * dispWidth holds the shorter screen side and dispHeight the longer one, whatever the
     * orientation.
     */
    private int dispWidth,dispHeight;
    private D_news[] d_news;
    private SharedPreferences sp;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private String baseUrl;
    /**
     * Filled with the tab titles in createView. Only its length is read here, to decide how many
     * page dots are drawn.
     */
    private String[] pageTitle=null;
    /**
     * File name, inside the cache directory, of the image whose bounds set the tab strip height in
     * getTabHeight.
     */
    private String iconTabBlank="";
    private final int ID_TAB_DOT_DEFAULT=R.drawable.dot_darkgray;
    private final int ID_TAB_DOT_CURRENT=R.drawable.dot_white;
    /**
     * Index into d_news, shared by the ticker and the news panel. It is reset to 0 on each
     * createView and wraps to 0 after the last item.
     */
    private int currentMarquee=0;
    private SoundPool sound;
    /**
     * -1 means no swipe sound is loaded, so onPageSelected stays silent.
     */
    private int soundId;
    private TranslateAnimation marqueeIn,marqueeOut;
    /**
     * normalResume is set in onCreate and cleared by onRestart after a long stop; while false,
     * onResume redirects to StartActivity. newsStart marks a launch from a push notification.
     */
    private boolean normalResume=false,newsStart=false,isPermissionsResult=false;
    /**
     * 0 means none. Once a value is non-zero, later intents do not overwrite it until createView
     * or updateNews resets it.
     */
    private int newsId=0,freePageId=0;
    /**
     * Set by createView and cleared by the next onWindowFocusChanged, so the news fetch and the
     * height capture run once per screen build.
     */
    private boolean onCreated=false;

    /**
     * Created in onCreate. Every call here posts a form body and receives the raw response text as
     * a String.
     */
    private ApiInterface apiInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Everything in onCreate runs once per activity instance; the screen itself is built
        // later, in createView from onResume.
        super.onCreate(savedInstanceState);

        //ActionBar削除
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        //UniversalImageLoader initialize
        imageLoader=ImageLoader.getInstance();
        // Images are cached on disk and decoded as RGB_565 (two bytes per pixel, no alpha). A
        // failed load shows the raw noimage resource. These options are used for the header banner
        // in createView.
        options=new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.raw.noimage)
                .build();
        // Prefixed to banner paths that begin with "data/" when the header image is loaded.
        baseUrl=getResources().getString(R.string.url_getdata_base);

        OkHttpClient.Builder httpClientBuilder=new OkHttpClient.Builder();
        // Sets both headers on every outgoing request, replacing any earlier value with the same
        // name. The request is rebuilt with its original method and body, so nothing else changes.
        Interceptor interceptor=new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original=chain.request();

                Request request=original.newBuilder()
                        .header("Accept-Language","jp")
                        .header("Content-Type","application/json; charset=utf-8")
                        .method(original.method(),original.body())
                        .build();

                return chain.proceed(request);
            }
        };
        httpClientBuilder.addInterceptor(interceptor);
        // Added after the header interceptor, so the logged requests show the added headers. BODY
        // level writes full request and response bodies to the log, including the device id fields
        // the posts carry.
        HttpLoggingInterceptor loggingInterceptor=new HttpLoggingInterceptor();
        loggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);
        httpClientBuilder.addInterceptor(loggingInterceptor);

        OkHttpClient client=httpClientBuilder.build();

        // The scalars converter hands each callback the response text unchanged. updateNews parses
        // the JSON itself.
        Retrofit retrofit=new Retrofit.Builder()
                .baseUrl(getString(R.string.url_getdata_base))
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        apiInterface=retrofit.create(ApiInterface.class);

        //SharedPreference
        sp= PreferenceManager.getDefaultSharedPreferences(this);


        // Marks a fresh start, so the first onResume builds the screen. onRestart may later clear
        // this flag before onResume runs.
        normalResume=true;
    }

    @Override
    protected void onResume() {
        super.onResume();


        // onRestart runs before onResume, so a flag cleared there takes effect here on the same
        // return to the app.
        if(normalResume){

            if(isPermissionsResult){
                isPermissionsResult=false;
            }else{
                // Runs on every ordinary resume. The layout, database reads, log cleanup, sound
                // pool and listeners are all rebuilt each time.
                createView();
            }
        }else{
            ((ViewGroup)getWindow().getDecorView().findViewById(android.R.id.content)).setVisibility(View.GONE);
            // The content view is hidden first so the old screen does not flash. Then the start
            // screen is launched and this activity is finished.
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        // onRestart compares this timestamp with the current time. commit() writes synchronously,
        // so the value is stored before the activity stops.
        sp.edit().putLong("stopTime",System.currentTimeMillis()).commit();
        super.onStop();
    }

    /**
     * Posts the logs on every pause. The replies arrive asynchronously, possibly after the
     * activity is gone, and only set preference flags.
     */
    @Override
    protected void onPause() {

        //Send log
        sendLog();

        super.onPause();
    }

    /**
     * Four independent posts. Each one skips the network when its table is empty, and none deletes
     * rows itself; deletion waits for the next createView after a successful reply.
     */
    public void sendLog(){

        sendMenuLog();
        sendPushLog();
        sendNewsLog();
        sendBranchLog();
    }

    private void sendMenuLog(){
        // The form carries the app id and ANDROID_ID as "terminal", then one field per log row.
        // The field name is the tab id from the first column and the value is the time from the
        // second. Rows (4, t1) and (4, t2) give two fields both named "4".
        final FormBody.Builder formBuilder=new FormBody.Builder();
        formBuilder.add("db",getString(R.string.app_id));
        formBuilder.add("terminal",Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
        DBHelper dbHelper=new DBHelper(this);
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        // The transaction only wraps the read. It is ended without being marked successful because
        // nothing is written here.
        db.beginTransaction();
        Cursor c=db.rawQuery("select * from `tab_memu_log`",null);
        boolean hasRows=false;
        // On an empty cursor, getCount() is 0, so the loop reads no column even though moveToFirst
        // found no row.
        c.moveToFirst();
        for(int i=0;i<c.getCount();i++){
            formBuilder.add(""+c.getInt(0),c.getString(1));
            c.moveToNext();
            hasRows=true;
        }
        c.close();
        db.endTransaction();
        db.close();

        // Returns only after the cursor and database are closed, so they are released whether or
        // not a post follows.
        if(!hasRows){
            return;
        }

        // The resource string and the form are given to postParamsApi, and the call is queued
        // without blocking the UI thread.
        Call<String> call=apiInterface.postParamsApi(getString(R.string.url_send_log),formBuilder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                try{
                    // Retrofit calls onResponse for any HTTP reply, whatever its status, so this
                    // flag is set only on a success status. The rows are deleted later in
                    // createView.
                    if(response.isSuccessful()) sp.edit().putBoolean("logSendedTabMenu",true).commit();
                }catch (Exception e){
                    Log.d("MainActvity","sendLog onSuccess exception---"+e.getLocalizedMessage());
                }
            }

            // On failure the flag stays unset, so the rows are kept and sent again at the next
            // pause.
            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Push-open log: ids and times are sent as two comma-joined lists in the same row order. Rows
     * (12, a) and (15, b) give newsIds "12,15" and clickedDates "a,b".
     */
    private void sendPushLog(){
        final FormBody.Builder formBuilder=new FormBody.Builder();
        formBuilder.add("db",getString(R.string.app_id));
        formBuilder.add("terminal",Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
        DBHelper dbHelper=new DBHelper(this);
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        db.beginTransaction();
        Cursor c=db.rawQuery("select * from `push_log`",null);
        boolean hasRows=false;
        c.moveToFirst();
        String newsIds="",clickedDates="";
        for(int i=0;i<c.getCount();i++){
            newsIds+=(newsIds.length()>0?",":"")+c.getInt(0);
            // Keeps the first 19 characters of the stored time (date and time to the second) and
            // turns dashes into slashes. A stored value shorter than 19 characters makes substring
            // throw.
            clickedDates+=(clickedDates.length()>0?",":"")+c.getString(1).substring(0,19).replaceAll("-","/");
            c.moveToNext();
            hasRows=true;
        }
        c.close();
        db.endTransaction();
        db.close();

        // Both fields are added before the empty check, but the return below means an empty form
        // is never posted.
        formBuilder.add("newsIds",newsIds);
        formBuilder.add("clickedDates",clickedDates);


        if(!hasRows){
            return;
        }

        Call<String> call=apiInterface.postParamsApi(getString(R.string.url_send_push_log),formBuilder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                try{
                    // logSendedPush lets the next createView delete all push_log rows.
                    if(response.isSuccessful()) sp.edit().putBoolean("logSendedPush",true).commit();
                }catch (Exception e){
                    Log.d("MainActvity","sendLog onSuccess exception---"+e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Same shape as sendPushLog, but reads news_log, posts to url_send_news_log and sets
     * logSendedNews on a successful reply.
     */
    private void sendNewsLog(){
        final FormBody.Builder formBuilder=new FormBody.Builder();
        formBuilder.add("db",getString(R.string.app_id));
        formBuilder.add("terminal",Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
        DBHelper dbHelper=new DBHelper(this);
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        db.beginTransaction();
        Cursor c=db.rawQuery("select * from `news_log`",null);
        boolean hasRows=false;
        c.moveToFirst();
        String newsIds="",clickedDates="";
        for(int i=0;i<c.getCount();i++){
            newsIds+=(newsIds.length()>0?",":"")+c.getInt(0);
            clickedDates+=(clickedDates.length()>0?",":"")+c.getString(1).substring(0,19).replaceAll("-","/");
            c.moveToNext();
            hasRows=true;
        }
        c.close();
        db.endTransaction();
        db.close();

        formBuilder.add("newsIds",newsIds);
        formBuilder.add("clickedDates",clickedDates);


        if(!hasRows){
            return;
        }

        Call<String> call=apiInterface.postParamsApi(getString(R.string.url_send_news_log),formBuilder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                try{
                    if(response.isSuccessful()) sp.edit().putBoolean("logSendedNews",true).commit();
                }catch (Exception e){
                    Log.d("MainActvity","sendLog onSuccess exception---"+e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * Each row becomes one "branch" field and one "date" field. The repeated names keep their row
     * order, so the receiver can pair the nth branch with the nth date.
     */
    private void sendBranchLog(){
        final FormBody.Builder formBuilder=new FormBody.Builder();
        formBuilder.add("db",getString(R.string.app_id));
        formBuilder.add("terminal",Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));
        DBHelper dbHelper=new DBHelper(this);
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        db.beginTransaction();
        Cursor c=db.rawQuery("select * from `branch_log`",null);
        boolean hasRows=false;
        c.moveToFirst();
        for(int i=0;i<c.getCount();i++){
            formBuilder.add("branch",""+c.getInt(0));
            // Same 19-character cut and dash-to-slash change as the push and news logs.
            formBuilder.add("date",c.getString(1).substring(0,19).replaceAll("-","/"));
            c.moveToNext();
            hasRows=true;
        }
        c.close();
        db.endTransaction();
        db.close();

        if(!hasRows){
            return;
        }

        Call<String> call=apiInterface.postParamsApi(getString(R.string.url_send_branch_log),formBuilder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                try{
                    if(response.isSuccessful()) sp.edit().putBoolean("logSendedBranch",true).commit();
                }catch (Exception e){
                    Log.d("MainActvity","sendLog onSuccess exception---"+e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * stopTimeForRestart is in seconds, hence the ×1000 to compare against milliseconds. If no
     * stopTime is stored, the default is the current time, so the gap is about zero and no restart
     * is forced.
     */
    @Override
    protected void onRestart() {

        //アプリ非アクティブ判定
        if(System.currentTimeMillis()-sp.getLong("stopTime",System.currentTimeMillis())>Values.stopTimeForRestart*1000){
            // onResume will hide the screen, start StartActivity and finish this activity.
            normalResume=false;
        }

        super.onRestart();
    }

    //PUSH通知から呼び出された場合
    @Override
    protected void onNewIntent(Intent intent) {

        //Extras引継ぎ
        newsStart=newsStart?newsStart:intent.getBooleanExtra("NEWS", false);
        // getIntent() is not replaced here, so these fields are the only way a new push intent's
        // extras reach createView. The first non-zero id wins until it is reset.
        newsId=newsId==0?intent.getIntExtra("id",0):newsId;
        freePageId=freePageId==0?intent.getIntExtra("freePageId",0):freePageId;


        super.onNewIntent(intent);
    }

    /**
     * The steps run in this order: layout, intent extras, database reads, preference flags, log
     * cleanup, push handling, tab log, UI wiring, sound and page selection, then a possible
     * favorites resend.
     */
    private void createView(){

        // Replaces the whole view tree, so every view and listener below is created afresh on each
        // call.
        setContentView(R.layout.tab3d_activity_main);

        // Tells the next onWindowFocusChanged to fetch news and store the measured main height.
        onCreated=true;

        //Intentデータ取得
        Intent i=getIntent();

        //ワイド表示
        wideInformation=true;

        newsStart=newsStart?newsStart:i.getBooleanExtra("NEWS", false);
        // The launch intent's extras fill only fields that are still unset; values delivered by
        // onNewIntent take precedence.
        newsId=newsId==0?i.getIntExtra("id",0):newsId;
        freePageId=freePageId==0?i.getIntExtra("freePageId",0):freePageId;


        //DB
        DBHelper dbHelper=new DBHelper(this);
        // One transaction wraps all the reads below. It is ended without being marked successful,
        // since nothing is written.
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_setting d_setting=new D_setting(db);
        String soundSwipe=d_setting.getValue("sound_swipe");
        String backgroundMain=d_setting.getValue("color/background_main_solid");
        String banner=d_setting.getValue("banner_top_android");
        // The Android-specific banner setting falls back to the generic banner_top when it is
        // empty.
        banner=banner.length()==0?d_setting.getValue("banner_top"):banner;
        String backgroundSide=d_setting.getValue("color/background_side_solid");

        //ニュース取得
        d_news=new D_news().getFromDb(db,"select * from news "+getResources().getStringArray(R.array.newsScroll)[getResources().getInteger(R.integer.newsScrollType)]+" order by `startdate` desc");
        // Reset because the reloaded d_news may be shorter than the previous list.
        currentMarquee=0;

        //サイドメニュー取得
        d_side_menu=new D_side_menu().getFromDb(db,"select * from side_menu order by `sort`");

        //TabMenu取得
        // Rows with an id of 0 or below are left out of the tabs.
        d_tab_menu=new D_tab_menu().getFromDb(db,"select * from tab_menu where `id`>0 order by `sort`");
        // pageTitle gets one slot per tab. d_tab_menu[0] below requires at least one tab row; an
        // empty table makes that index out of range.
        pageTitle=new String[d_tab_menu.length];
        for(int j=0;j<d_tab_menu.length;j++){
            pageTitle[j]=d_tab_menu[j].getTitle();
        }

        //アイコン空
        iconTabBlank=d_tab_menu[0].getIconBlank();

        // Closed before the preference and log work, which opens its own connections.
        db.endTransaction();
        db.close();


        //ALARM,BOOKMARK設定
        sp.edit().putBoolean("alarm_busy",false).commit();
        sp.edit().putBoolean("bookmark_busy",false).commit();
        // Both flags were reset to false first, so removing an ALARM or BOOKMARK tab on the server
        // clears its flag on the next build.
        for(int j=0;j<d_tab_menu.length;j++){
            if(d_tab_menu[j].getUrl().equals("ALARM")){
                sp.edit().putBoolean("alarm_busy",true).commit();
            }
            if(d_tab_menu[j].getUrl().equals("BOOKMARK")){
                sp.edit().putBoolean("bookmark_busy",true).commit();
            }
        }


        //ログ送信済みの場合、ログを削除
        //SharedPreferenceに記録されたログ送信済フラグを削除
        sp.edit().remove("logSended").commit();

        // Only tables whose flag was set by a successful reply are emptied, each completely. The
        // flag is cleared in the same pass, and the transaction is marked successful so the
        // deletes are kept.
        SQLiteDatabase db_log=dbHelper.getWritableDatabase();

        db_log.beginTransaction();
        if(sp.getBoolean("logSendedTabMenu",false)){
            db_log.execSQL("delete from `tab_memu_log`");
            sp.edit().putBoolean("logSendedTabMenu",false).commit();
        }
        if(sp.getBoolean("logSendedPush",false)){
            db_log.execSQL("delete from `push_log`");
            sp.edit().putBoolean("logSendedPush",false).commit();
        }
        if(sp.getBoolean("logSendedNews",false)){
            db_log.execSQL("delete from `news_log`");
            sp.edit().putBoolean("logSendedNews",false).commit();
        }
        if(sp.getBoolean("logSendedBranch",false)){
            db_log.execSQL("delete from `branch_log`");
            sp.edit().putBoolean("logSendedBranch",false).commit();
        }
        db_log.setTransactionSuccessful();
        db_log.endTransaction();
        db_log.close();


        //通知を削除
        NotificationManager notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager!=null){
            // Cancels the notification whose id is the app_name resource id.
            notificationManager.cancel(R.string.app_name);
        }

        // Push launch: records a push_log row with the news id and the local time, selects the
        // NEWS tab and, when a free page id came with the push, opens that page.
        if(newsStart){
            //ログ登録
            SQLiteDatabase db2=dbHelper.getWritableDatabase();
            db2.beginTransaction();
            // newsId is an int, so the statement is built from a number.
            db2.execSQL("insert into `push_log` values("+newsId+",datetime('now','localtime'))");
            db2.setTransactionSuccessful();
            db2.endTransaction();
            db2.close();

            //PUSHから起動された場合
            //NEWSメニューのindex取得
            for(int j=0;j<d_tab_menu.length;j++){
                // If no tab has the url "NEWS", selectedMainIndex keeps its previous value.
                if(d_tab_menu[j].getUrl().equals("NEWS")){
                    sp.edit().putInt("selectedMainIndex",j).commit();
                    break;
                }
            }

            //フリーページIDが指定されている場合、ブラウザ起動
            if (freePageId!=0){
                //当該フリーページをWebActivityで開く
                Intent freePageIntent=new Intent(this,WebActivity.class);
                // The page address is url_freepage followed by ?db=<app id>&id=<freePageId>.
                freePageIntent.putExtra("url",getString(R.string.url_freepage)+"?db="+getString(R.string.app_id)+"&id="+freePageId);
                startActivity(freePageIntent);
            }
            else{
                // newsId is kept only when a free page was opened. updateNews marks a news item
                // read only when both newsId and freePageId are non-zero, so clearing it here
                // skips that step.
                newsId=0;
            }

            newsStart=false;
            // Writes false into the launch intent as well as the field, so a later createView on
            // resume does not process the same push again from getIntent().
            i.putExtra("NEWS",false);
        }

        //ログ登録
        SQLiteDatabase db3=dbHelper.getWritableDatabase();
        db3.beginTransaction();
        // Each build logs one view of the selected tab. The stored selectedMainIndex must be
        // smaller than the current tab count, or the lookup goes out of range.
        db3.execSQL("insert into `tab_memu_log` values("+d_tab_menu[sp.getInt("selectedMainIndex",0)].getId()+",datetime('now','localtime'))");
        db3.setTransactionSuccessful();
        db3.endTransaction();
        db3.close();


        scrollMainLayout=(ScrollerLinearLayout) findViewById(R.id.scrollMainLayout);

        //サイドメニュー
        ArrayList<String>menuList=new ArrayList<String>();
        // The list keeps the order of d_side_menu, which the item click relies on when it indexes
        // that array by position.
        for(int j=0;j<d_side_menu.length;j++){
            menuList.add(d_side_menu[j].getTitle());
        }
        ListView sideMenuList=(ListView)findViewById(R.id.sideMenuList);
        // An empty setting keeps the layout's color. A non-empty one must be a string
        // Color.parseColor accepts, such as "#RRGGBB", or it throws.
        if(backgroundSide.length()>0){
            sideMenuList.setBackgroundColor(Color.parseColor(backgroundSide));
        }
        //フェーディングエッジを無効化
        sideMenuList.setFadingEdgeLength(0);

        sideMenuList.setAdapter(new MenuAdapter(this,menuList,this));
        sideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 別タブ起動の場合
                if (d_side_menu[position].getTabMenu()!=-1){
                    // -1 means the item is not linked to a tab; any other value is compared with
                    // tab ids, not positions. With a link to id 7 found at position 8, tabIndex is
                    // 8 and the page is 8/6 = 1. If no tab matches, tabIndex stays 0 and nothing
                    // is logged.
                    int tabIndex=0;
                    for(int j=0;j<d_tab_menu.length;j++){
                        if (d_tab_menu[j].getId()==d_side_menu[position].getTabMenu()){
                            tabIndex=j;

                            DBHelper dbHelper=new DBHelper(MainActivity.this);
                            SQLiteDatabase db3=dbHelper.getWritableDatabase();
                            db3.beginTransaction();
                            db3.execSQL("insert into `tab_memu_log` values("+d_tab_menu[tabIndex].getId()+",datetime('now','localtime'))");
                            db3.setTransactionSuccessful();
                            db3.endTransaction();
                            db3.close();

                            break;
                        }
                    }
                    // The adapter is told the selected tab, the pager moves to the page holding
                    // it, and the notify call redraws the page.
                    tabPagerAdapter.setSelectedTabIndex(tabIndex);
                    viewPagerTab.setCurrentItem(tabIndex/6);
                    viewPagerTab.getAdapter().notifyDataSetChanged();
                }
                else{

                    // An empty url opens ContentActivity with the item's title, image and text;
                    // otherwise the url opens in WebActivity.
                    if(d_side_menu[position].getUrl().length()==0){
                        Intent i=new Intent(getApplication(), ContentActivity.class);
                        i.putExtra("title",d_side_menu[position].getTitle());
                        i.putExtra("image",d_side_menu[position].getImage());
                        i.putExtra("content",d_side_menu[position].getText());
                        startActivity(i);
                    }else{
                        Intent i=new Intent(getApplication(), WebActivity.class);
                        i.putExtra("url",d_side_menu[position].getUrl());
                        startActivity(i);
                    }
                }
                // Runs after either branch, the same call the header side button makes.
                scrollMainLayout.scroll();
            }
        });


        //サイドメニュー
        Button btnSide=(Button)findViewById(R.id.header_btn_side);
        btnSide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollMainLayout.scroll();
            }
        });

        //設定ボタン
        Button btnSetting=(Button)findViewById(R.id.header_btn_setting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //ユーザー設定画面
                int tabIndex=0;
                // Looks for the tab with url "MY_PAGE". If there is none, it falls back to tab 0
                // without writing a log row.
                for(int j=0;j<d_tab_menu.length;j++){
                    if (d_tab_menu[j].getUrl().equals("MY_PAGE")){
                        tabIndex=j;

                        DBHelper dbHelper=new DBHelper(MainActivity.this);
                        SQLiteDatabase db3=dbHelper.getWritableDatabase();
                        db3.beginTransaction();
                        db3.execSQL("insert into `tab_memu_log` values("+d_tab_menu[tabIndex].getId()+",datetime('now','localtime'))");
                        db3.setTransactionSuccessful();
                        db3.endTransaction();
                        db3.close();

                        break;
                    }
                }
                tabPagerAdapter.setSelectedTabIndex(tabIndex);
                viewPagerTab.setCurrentItem(tabIndex/6);
                viewPagerTab.getAdapter().notifyDataSetChanged();
            }
        });

        //ディスプレイサイズ
        WindowManager wm=(WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display disp=wm.getDefaultDisplay();
        Point size=new Point();
        OriginalUtil.overrideGetSize(disp,size);
        // Example: a 1080×2340 screen gives dispWidth 1080 and dispHeight 2340 in either
        // orientation.
        dispWidth=size.x<size.y?size.x:size.y;
        dispHeight=size.x<size.y?size.y:size.x;

        marqueeText=(TextView)findViewById(R.id.marqueeText);
        marqueeText.setOnClickListener(this);

        // Same rule as the side menu color: an empty value keeps the layout default.
        if(backgroundMain.length()>0) {
            ((RelativeLayout) findViewById(R.id.rootLayout)).setBackgroundColor(Color.parseColor(backgroundMain));
        }
        ((RelativeLayout) findViewById(R.id.rootLayout)).setOnClickListener(this);


        mainLayout=(RelativeLayout) findViewById(R.id.mainLayout);

        // Only banners starting with "data/" are fetched from baseUrl; any other value leaves the
        // header image as the layout defines it.
        if(banner.startsWith("data/")){
            final ImageView headerImage=(ImageView)findViewById(R.id.header_text);

            imageLoader.loadImage(baseUrl+banner,options, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri,View view,Bitmap loadedImage){

                    Display disp=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size=new Point();
                    OriginalUtil.overrideGetSize(disp,size);
                    // The banner is scaled to the full shorter screen side and keeps its aspect
                    // ratio. Width 1080 and a 640×200 bitmap give 1080*200/640 = 337; integer
                    // division drops the .5. Multiplying first keeps that precision.
                    int photoSize=size.x<size.y?size.x:size.y;

                    RelativeLayout.LayoutParams rlParams=(RelativeLayout.LayoutParams) headerImage.getLayoutParams();

                    //取得したBitmapのアスペクトよりヘッダー画像の高さを取得する
                    rlParams.height=photoSize*loadedImage.getHeight()/loadedImage.getWidth();

                    headerImage.setImageBitmap(loadedImage);
                    headerImage.setLayoutParams(rlParams);
                }
            });

        }

        viewPagerTab=(ViewPager2) findViewById(R.id.viewPagerTab);
        // The pager height comes from the blank tab icon's aspect ratio (see getTabHeight) and is
        // also passed to the adapter.
        int tabHeight=getTabHeight();
        viewPagerTab.getLayoutParams().height=tabHeight;
        tabPagerAdapter=new TabFragmentAdapter(this,viewPagerTab,tabHeight);
        tabPagerAdapter.setWideInformation(wideInformation);
        viewPagerTab.setAdapter(tabPagerAdapter);

        final LinearLayout tabPosition=(LinearLayout) findViewById(R.id.tabPosition);
        // Rounds length/6 upward without floating point. 13 tabs give 2 + compare(1,0) = 3 dots,
        // and 12 tabs give 2 + 0 = 2.
        final int tabPositionCount=(pageTitle.length/6)+Integer.compare(pageTitle.length%6,0);
        // Each inflate adds one ImageView to tabPosition, so child j is the dot for page j. Dot 0
        // keeps the layout's image, and all others start dark gray.
        for(int j=0;j<tabPositionCount;j++){
            getLayoutInflater().inflate(R.layout.fragment_tab_position,tabPosition);
            if(j!=0){
                ((ImageView)tabPosition.getChildAt(j)).setImageResource(R.drawable.dot_darkgray);
            }
        }
        viewPagerTab.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Every dot is reset and only the dot for the selected page is shown as current,
                // so exactly one is highlighted.
                for(int j=0;j<tabPositionCount;j++){
                    ImageView tab=((ImageView)tabPosition.getChildAt(j));
                    //全画像をデフォルトにして、現在のIDのみ背景色を変える
                    if (j==position){
                        tab.setImageResource(ID_TAB_DOT_CURRENT);
                    }
                    else{
                        tab.setImageResource(ID_TAB_DOT_DEFAULT);
                    }
                }

                // The swipe sound plays on every page selection, including ones set from code such
                // as setCurrentItem.
                if(soundId!=-1){
                    sound.play(soundId,1.0f,1.0f,0,0,1.0f);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // createView repeats on each resume, so the previous pool is released first; its sample
        // ids are not valid in the new pool.
        if(sound!=null) sound.release();
        sound=new SoundPool(1,AudioManager.STREAM_MUSIC,0);
        // The file name comes from the sound_swipe setting and is looked up in the cache
        // directory. A missing name or file leaves soundId at -1.
        if(soundSwipe.length()>0&&new File(getCacheDir(),soundSwipe).exists()){
            soundId=sound.load(new File(getCacheDir(),soundSwipe).getAbsolutePath(),0);
        }else{
            soundId=-1;
        }

        // Opens on the page that holds the stored tab: index 9 lands on page 1.
        viewPagerTab.setCurrentItem(sp.getInt("selectedMainIndex",0)/6);

        // The default is true, so favorites are sent only when the flag was stored as false. A
        // successful HTTP reply sets it back to true.
        if(!sp.getBoolean("registeredFavorite",true)){
            // After a successful reply, sendFavorite stores true, so the resend stops.
            sendFavorite();

        }
    }

    @Override
    public void onClick(View v) {

        if (v==marqueeText){

            // With no news, a tap on the ticker does nothing.
            if (d_news!=null && d_news.length>0){

                // An item with a free page url opens that page; otherwise its date, title and HTML
                // content are shown in the slide-up panel.
                if(d_news[currentMarquee].getFreePageUrl().length()!=0){
                    Intent intent=new Intent(this,WebActivity.class);
                    intent.putExtra("url",d_news[currentMarquee].getFreePageUrl());
                    startActivity(intent);
                }else{
                    final LinearLayout pushLayout=(LinearLayout)findViewById(R.id.pushLayout);
                    // A no-op listener makes the panel take taps for itself, so taps on it do not
                    // reach the views beneath.
                    pushLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //何もしない
                        }
                    });
                    // Slides up from one screen height below into place over 400 ms. The panel is
                    // made visible when the animation starts, so it is seen while moving.
                    final TranslateAnimation newsIn=new TranslateAnimation(0,0,dispHeight,0);
                    newsIn.setDuration(400);
                    newsIn.setStartOffset(0);
                    newsIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            pushLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    pushLayout.startAnimation(newsIn);
                    // The close button slides the panel down over 200 ms and hides it only when
                    // the animation ends.
                    final TranslateAnimation newsOut=new TranslateAnimation(0,0,0,dispHeight);
                    newsOut.setDuration(200);
                    newsOut.setStartOffset(0);
                    newsOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            pushLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    ((TextView)findViewById(R.id.push_header_btn_close)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pushLayout.startAnimation(newsOut);
                        }
                    });

                    ((TextView)findViewById(R.id.push_date)).setText(d_news[currentMarquee].getStartdate());
                    ((TextView)findViewById(R.id.push_title)).setText(d_news[currentMarquee].getTitle());
                    ((TextView)findViewById(R.id.push_content)).setText(Html.fromHtml(d_news[currentMarquee].getContent()));
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only key-down events are handled; the back key is the only key with a case.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:

                    // Reads the selected tab index stored under selectedMainIndex; it must be
                    // within d_tab_menu.
                    int selectedIndex=sp.getInt("selectedMainIndex",0);
                    if (!d_tab_menu[selectedIndex].getUrl().equals("HOME")) {

                        // Moves to the tab with url "HOME", or to tab 0 if there is none. A back
                        // press outside HOME never exits directly.
                        int tabIndex=0;
                        for(int j=0;j<d_tab_menu.length;j++){
                            if (d_tab_menu[j].getUrl().equals("HOME")){
                                tabIndex=j;
                                break;
                            }
                        }
                        tabPagerAdapter.setSelectedTabIndex(tabIndex);
                        viewPagerTab.setCurrentItem(tabIndex/6);
                        viewPagerTab.getAdapter().notifyDataSetChanged();

                    } else {
                        // On HOME, back asks for confirmation; the positive button finishes the
                        // activity and the negative button only closes the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage(getResources().getString(R.string.dialog_message_end));

                        builder.setPositiveButton(getResources().getString(R.string.dialog_btn_end), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                                .setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        // 表示
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
            }
        }

        // Returns false for every key, including back.
        return false;
    }

    /**
     * Returns the adapter made in the latest createView, or null before the first one.
     */
    public TabFragmentAdapter getTabPagerAdapter(){

        return tabPagerAdapter;
    }

    /**
     * Only the image bounds are decoded (inJustDecodeBounds), so no pixels are loaded. The icon is
     * scaled to fit one sixth of the screen width, keeping its aspect ratio.
     */
    private int getTabHeight(){

        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(new File(getCacheDir(),iconTabBlank).getAbsolutePath(),options);

        int width=options.outWidth;
        int height=options.outHeight;
        // originRatio is the icon width divided by one tab slot's width. dispWidth 1080 gives a
        // 180 px slot; a 240×120 icon gives a ratio of 240/180 ≈ 1.333.
        double originRatio=((double) width*1)/((double)(dispWidth/6));
        // Continuing the example, 120/1.333 = 90, plus 1, floored, gives a height of 91 px.
        return (int)Math.floor((double) height/originRatio+1);
    }

    /**
     * Needs a non-empty d_news, because it indexes it with currentMarquee. The title is shown as
     * HTML and slides in from the right edge over 800 ms with an accelerating interpolator.
     */
    private void startMarquee(){

        //タイトルを設定
        marqueeText.setText(Html.fromHtml(d_news[currentMarquee].getTitle()));
        //再描画
        marqueeIn=new TranslateAnimation(dispWidth,0,0,0);
        marqueeIn.setDuration(800);
        marqueeIn.setStartOffset(0);
        marqueeText.startAnimation(marqueeIn);
        marqueeIn.setAnimationListener(this);
        marqueeIn.setInterpolator(this, android.R.anim.accelerate_interpolator);
    }

    /**
     * The slide-out distance is the label width plus the text's measured width, so the text fully
     * leaves view. With a 300 px label and 900 px of text, it moves −1200 px over 3 s after a 1 s
     * pause.
     */
    private void endMarquee(){
        //string分のwidthを取得
        Paint paint=marqueeText.getPaint();
        int width=(int) paint.measureText(marqueeText.getText().toString());
        //再描画
        marqueeOut=new TranslateAnimation(0,-marqueeLabel.getWidth()-width,0,0);
        marqueeOut.setDuration(3000);
        marqueeOut.setStartOffset(1000);
        marqueeText.startAnimation(marqueeOut);
        marqueeOut.setAnimationListener(this);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Animations are told apart by identity: marqueeIn leads to the slide-out, and anything else
     * is treated as the slide-out ending, which advances to the next item. With 3 items the order
     * is 0, 1, 2, 0, and so on.
     */
    @Override
    public void onAnimationEnd(Animation animation) {

        if (animation==marqueeIn){
            endMarquee();
        }
        else{
            currentMarquee++;
            // Wraps back to the first item after the last; the check uses the current d_news
            // length, which updateNews may have changed.
            if(currentMarquee>d_news.length-1){
                currentMarquee=0;
            }
            startMarquee();
        }
    }

    /**
     * Reloads d_news with the same query createView uses.
     */
    @Override
    public void onAnimationRepeat(Animation animation) {
        // DBHelper等を初期化 initialize
        DBHelper dbHelper=new DBHelper(MainActivity.this);
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        db.beginTransaction();

        //最新のd_news情報を取得
        d_news=new D_news().getFromDb(db,"select * from news "+getResources().getStringArray(R.array.newsScroll)[getResources().getInteger(R.integer.newsScrollType)]+" order by `startdate` desc");


        db.endTransaction();
        db.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flag confines the work to the first focus change after createView, when the layout
        // has been measured.
        if(onCreated) {


            //ニュース取得
            sp.edit().putBoolean("GCMReceived",true).commit();
            // GCMReceived is set just before the fetch, so the response handler processes exactly
            // one reply and clears the flag.
            getNewsData();

            marqueeLabel=(TextView)findViewById(R.id.marqueeLabel);
            marqueeText=(TextView)findViewById(R.id.marqueeText);

            //MainViewの高さを保存
            onCreated=false;
            Log.d("MainActivity","onWindowFocusChanged--------"+mainLayout.getMeasuredHeight());
            // A measured height of 0 means no layout pass has happened yet; the previously stored
            // mainHeight is kept.
            if(mainLayout.getMeasuredHeight()>0) {
                sp.edit().putInt("mainHeight", mainLayout.getMeasuredHeight()).commit();
            }

            // Tells the adapter which tab to select now that the pager is laid out.
            tabPagerAdapter.setSelectedTabIndex(sp.getInt("selectedMainIndex",0));
            tabPagerAdapter.notifyDataSetChanged();
        }
    }

    //ニュース取得

    private void getNewsData(){
        try{

            // The form body is empty; db, terminal and dt travel as URL query parameters. dt, the
            // stored registeredFavoriteAreaTime, is URL-encoded with UTF-8 because it holds a
            // space and colons.
            FormBody.Builder formBuilder=new FormBody.Builder();
            Call<String> call=apiInterface.postParamsApi(getString(R.string.url_getdnews_json)
                    +"?db="+getResources().getString(R.string.app_id)
                    +"&terminal="+Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)
                    +"&dt="+URLEncoder.encode(sp.getString("registeredFavoriteAreaTime","1999-01-01 00:00:00"),"UTF-8")
                    ,formBuilder.build());
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, retrofit2.Response<String> response) {

                    // Retrofit runs Android callbacks on the main thread, so the database and view
                    // work below happen there.
                    if(sp.getBoolean("GCMReceived",false)){
                        sp.edit().putBoolean("GCMReceived",false).commit();
                        // The body is null for a non-2xx status, and updateNews returns early on
                        // null.
                        updateNews(response.body());

                        // DBHelper等を初期化 initialize
                        DBHelper dbHelper=new DBHelper(MainActivity.this);
                        SQLiteDatabase db=dbHelper.getWritableDatabase();
                        db.beginTransaction();

                        //最新のd_news情報を取得
                        d_news=new D_news().getFromDb(db,"select * from news "+getResources().getStringArray(R.array.newsScroll)[getResources().getInteger(R.integer.newsScrollType)]+" order by `startdate` desc");

                        db.endTransaction();
                        db.close();

                        //ニュースがあればアニメーション開始
                        if(d_news.length>0){
                            // The ticker starts only when news exists, because startMarquee
                            // indexes d_news.
                            startMarquee();
                        }

                        //新着情報の設定
                        SQLiteDatabase db2=dbHelper.getWritableDatabase();
                        D_news[] d_newss;
                        db2.beginTransaction();
                        d_newss=new D_news().getFromDb(db2,"select * from news where datetime(`enddate`)>datetime('now','localtime') order by `startdate`");
                        db2.endTransaction();
                        db2.close();

                        //新着情報チェック
                        for (int j=0;j<d_newss.length;j++){
                            Calendar now=Calendar.getInstance();
                            Calendar d=Calendar.getInstance();
                            d.set(Integer.valueOf(d_newss[j].getStartdate().substring(0,4))
                                    ,Integer.valueOf(d_newss[j].getStartdate().substring(5,7))-1
                                    ,Integer.valueOf(d_newss[j].getStartdate().substring(8,10))
                                    ,Integer.valueOf("00")
                                    ,Integer.valueOf("00")
                                    ,Integer.valueOf("00"));
                            long sub=(now.getTimeInMillis()-d.getTimeInMillis())/(1000L*60*60*24);
                            if(sub<=getResources().getInteger(R.integer.newsMark)){
                            }
                            d_newss[j].getIsNew();
                        }

                        // Redraws the tab pages and lets the adapter refresh the NEWS page if it
                        // is the one selected.
                        tabPagerAdapter.notifyDataSetChanged();
                        tabPagerAdapter.updateIfNewsSelected();
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A failed fetch still starts the ticker with the rows already stored.
                    Log.d("MainActivity",t.getMessage());
                    if(d_news.length>0){
                        startMarquee();
                    }
                }
            });
        }catch (Resources.NotFoundException e){
            e.printStackTrace();
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

    /**
     * Parses the server's news JSON array and merges it into the news table. It then marks a
     * push-opened item as read and deletes old rows.
     */
    public void updateNews(String jsonString){

        //JSONがない場合、または非JSON（サーバーエラー時にHTMLが返ってくる）場合はなにもしない
        if(jsonString==null || jsonString.length()<3){
            // "[]" is 2 characters, so an empty array returns here as well as a null body. An HTML
            // error page fails the JSON parse below instead.
            return;
        }

        D_news[] d_newss=null;
        try{
            // If the text is not a JSON array, the constructor throws before d_newss is assigned;
            // if an item lacks a field, d_newss is cleared. Either way nothing is written to the
            // database.
            JSONArray ja=new JSONArray(jsonString);

            d_newss=new D_news[ja.length()];
            for(int i=0;i<ja.length();i++){
                d_newss[i]=new D_news();
                JSONObject item=ja.getJSONObject(i);
                // All eight keys are required. A missing key throws JSONException and the whole
                // batch is discarded, not just that item.
                d_newss[i].setId(item.getInt("id"));
                d_newss[i].setBranch(item.getInt("branch"));
                d_newss[i].setTitle(item.getString("title"));
                d_newss[i].setContent(item.getString("content"));
                d_newss[i].setStartdate(item.getString("startdate"));
                d_newss[i].setEnddate(item.getString("enddate"));
                d_newss[i].setModified(item.getString("modified"));
                d_newss[i].setFreePageUrl(item.getString("free_page_url"));

            }
        }catch(JSONException e){
            e.printStackTrace(System.out);
            d_newss=null;
        }

        if(d_newss!=null){
            // DBHelper等を初期化 initialize
            DBHelper dbHelper=new DBHelper(MainActivity.this);
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            db.beginTransaction();

            try{
                // Both statements are compiled once and rebound for each item.
                SQLiteStatement sqlUpdate=db.compileStatement("update news set `branch`=?,`title`=?,`content`=?,`startdate`=?,`enddate`=?,`modified`=?,`free_page_url`=? where `id`=?");
                SQLiteStatement sqlInsert=db.compileStatement("insert or replace into news (`id`,`branch`,`title`,`content`,`startdate`,`enddate`,`modified`,`free_page_url`) values(?,?,?,?,?,?,?,?)");

                // The stored ids are loaded once and then scanned for each incoming item.
                D_news[] d_news_stored=new D_news().getFromDb(db,"select * from news");
                for(int i=0;i<d_newss.length;i++){
                    boolean exists=false;

                    for(int j=0;j<d_news_stored.length;j++){
                        if(d_news_stored[j].getId()==d_newss[i].getId()){
                            exists=true;
                            break;
                        }
                    }
                    // Items with an id already in the table are updated in place; new ids are
                    // inserted.
                    if(exists){

                        //既存データの場合、update
                        sqlUpdate.bindLong(1,d_newss[i].getBranch());
                        sqlUpdate.bindString(2,d_newss[i].getTitle());
                        sqlUpdate.bindString(3,d_newss[i].getContent());
                        sqlUpdate.bindString(4,d_newss[i].getStartdate());
                        sqlUpdate.bindString(5,d_newss[i].getEnddate());
                        sqlUpdate.bindString(6,d_newss[i].getModified());
                        sqlUpdate.bindString(7,d_newss[i].getFreePageUrl());
                        sqlUpdate.bindLong(8,d_newss[i].getId());
                        OriginalUtil.executeUpdate(sqlUpdate);
                    }else{
                        //新規データの場合、insert
                        sqlInsert.bindLong(1,d_newss[i].getId());
                        sqlInsert.bindLong(2,d_newss[i].getBranch());
                        sqlInsert.bindString(3,d_newss[i].getTitle());
                        sqlInsert.bindString(4,d_newss[i].getContent());
                        sqlInsert.bindString(5,d_newss[i].getStartdate());
                        sqlInsert.bindString(6,d_newss[i].getEnddate());
                        sqlInsert.bindString(7,d_newss[i].getModified());
                        sqlInsert.bindString(8,d_newss[i].getFreePageUrl());

                        sqlInsert.executeInsert();
                    }
                }



                // Reached only if no SQLiteException was thrown. Otherwise endTransaction in
                // finally rolls back the whole batch.
                db.setTransactionSuccessful();

                sqlUpdate.close();
                sqlInsert.close();

                Log.d("MainActivity","-------------------------------------news registered successful");
            }catch(SQLiteException e){
                e.printStackTrace(System.out);
                Log.d("MainActivity","-------------------------------------news registered error");
            }finally{
                db.endTransaction();
            }


            //PUSHで指定されたニュースを既読にする
            if(newsId!=0&&freePageId!=0){

                // The same connection is reused after the merge transaction ended. This query
                // finds the item only if it is already marked read (is_new=0).
                D_news[] news=new D_news().getFromDb(db,"select * from news where id="+newsId+" and is_new=0;");
                //既読ログ書き込み
                if(news.length==0){
                    // A news_log row is written only the first time the item is read; the update
                    // that follows makes later checks find it.
                    db.beginTransaction();
                    db.execSQL("insert into `news_log` values("+newsId+",datetime('now','localtime'))");
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }

                db.beginTransaction();
                db.execSQL("update `news` set is_new=0 where id="+newsId);
                db.setTransactionSuccessful();
                db.endTransaction();

                //新着通知IDを初期化
                newsId=0;
                // Both ids are cleared so the same push is not marked read again.
                freePageId=0;
            }


            //長期間経過したニュースの削除
            db.beginTransaction();
            // Old news is deleted by comparing each row's start date with an SQL expression taken
            // from the newsList array at index newsListType.
            try{
                SQLiteStatement sqlDelete=db.compileStatement("delete from news where date(`startdate`)<"+getResources().getStringArray(R.array.newsList)[getResources().getInteger(R.integer.newsListType)]+";");
                sqlDelete.execute();
                db.setTransactionSuccessful();
            }catch(SQLException e){
                // A failed delete is logged and rolled back, and the connection is still closed
                // below.
                Log.d("MainActivity","delete from news error "+e.getMessage());
            }finally{
                db.endTransaction();
            }



            //クローズ
            db.close();

        }
    }

    /**
     * An information item with a url opens in WebActivity. Otherwise its branch row is shown in
     * ContentActivity. Both are started on behalf of the given fragment with request code 0.
     */
    public void callInformationDetailActivity(Fragment fragment,D_information d_information){

        if(d_information.getUrl().length()>0){
            Intent i=new Intent(this, WebActivity.class);
            i.putExtra("url",d_information.getUrl());
            startActivityFromFragment(fragment,i,0);
        }else{

            DBHelper dbHelper=new DBHelper(MainActivity.this);
            SQLiteDatabase db=dbHelper.getWritableDatabase();
            db.beginTransaction();
            Log.d("MainActivity","========================================="+d_information.getBranch());
            // Requires a branch row whose id equals the item's branch; none makes index 0 out of
            // range.
            D_branch d_branch=new D_branch().getFromDb(db,"select * from branch where id="+d_information.getBranch())[0];
            db.endTransaction();
            db.close();

            Intent i=new Intent(this, ContentActivity.class);
            i.putExtra("title",d_branch.getName());
            i.putExtra("image",d_branch.getImage());
            //place Tell BR text
            i.putExtra("content",d_branch.getPlace()+"<br>"+d_branch.getPhone()+"<br><br>"+d_branch.getText());
            // The content is HTML: place, a line break, phone, a blank line, then the branch text.
            startActivityFromFragment(fragment,i,0);
        }
    }

    // Activity Result API
    private final ActivityResultLauncher<Intent> galleryActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                //  なにも選択されていない場合はnullが来る
                if(result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    // The picked image's content URI is passed as a string to ImageViewActivity.
                    callImageViewActivity(result.getData().getData().toString());
                }
            });

    /**
     * Starts the loop: pick an image, view it, and when the viewer returns, pick again; it ends
     * only when the picker returns without a selection.
     */
    public void callGalleryActivity(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        galleryActivityResultLauncher.launch(intent);
    }

    /**
     * Registered as a field initializer, during construction, before the activity starts, which
     * registerForActivityResult requires. The viewer's result is ignored and the gallery is always
     * reopened.
     */
    private final ActivityResultLauncher<Intent> imageViewActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                callGalleryActivity();
            });

    private void callImageViewActivity(String path){
        Intent intent=new Intent(this,ImageViewActivity.class);
        intent.putExtra("path",path);
        imageViewActivityResultLauncher.launch(intent);
    }


    /**
     * Sends every favorite area, branch, machine and unit id, plus the subset with notify set to
     * 1. A successful reply sets registeredFavorite, which stops createView from resending.
     */
    public void sendFavorite(){
        DBHelper dbHelper=new DBHelper(this);
        SQLiteDatabase db=dbHelper.getWritableDatabase();

        // A read-only transaction, ended without being marked successful.
        db.beginTransaction();
        //area
        D_favorite[] d_favorite_areas=new D_favorite().getFromDb(db,"select * from `favorite_area` order by `sort`");

        D_favorite[] d_favorite_branchs=new D_favorite().getFromDb(db,"select * from `favorite_branch` order by `sort`");

        D_favorite[] d_favorite_machines=new D_favorite().getFromDb(db,"select * from `favorite_machine` order by `sort`");

        D_favorite[] d_favorite_units=new D_favorite().getFromDb(db,"select * from `favorite_unit` order by `sort`");

        db.endTransaction();
        db.close();

        FormBody.Builder formBuilder=new FormBody.Builder();
        formBuilder.add("db",getString(R.string.app_id));
        // This post names the device id field "id", where the log posts use "terminal".
        formBuilder.add("id",Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID));

        String ids="";
        String push_ids="";
        // Ids keep `sort` order. Areas 3 (notify 1), 5 (notify 0) and 8 (notify 1) give area
        // "3,5,8" and push_area "3,8". An empty table sends two empty strings.
        for (int j=0;j<d_favorite_areas.length;j++){
            ids+=(ids.length()==0?"":",")+d_favorite_areas[j].getId();
            if(d_favorite_areas[j].getNotify()==1){
                push_ids+=(push_ids.length()==0?"":",")+d_favorite_areas[j].getId();
            }
        }
        formBuilder.add("area",ids);
        formBuilder.add("push_area",push_ids);

        ids="";
        push_ids="";
        for (int j=0;j<d_favorite_branchs.length;j++){
            ids+=(ids.length()==0?"":",")+d_favorite_branchs[j].getId();
            if(d_favorite_branchs[j].getNotify()==1){
                push_ids+=(push_ids.length()==0?"":",")+d_favorite_branchs[j].getId();
            }
        }
        formBuilder.add("branch",ids);
        formBuilder.add("push_branch",push_ids);

        ids="";
        push_ids="";
        for (int j=0;j<d_favorite_machines.length;j++){
            ids+=(ids.length()==0?"":",")+d_favorite_machines[j].getId();
            if(d_favorite_machines[j].getNotify()==1){
                push_ids+=(push_ids.length()==0?"":",")+d_favorite_machines[j].getId();
            }
        }
        formBuilder.add("machine",ids);
        formBuilder.add("push_machine",push_ids);


        ids="";
        push_ids="";
        for (int j=0;j<d_favorite_units.length;j++){
            ids+=(ids.length()==0?"":",")+d_favorite_units[j].getId();
            if(d_favorite_units[j].getNotify()==1){
                push_ids+=(push_ids.length()==0?"":",")+d_favorite_units[j].getId();
            }
        }
        formBuilder.add("unit",ids);
        formBuilder.add("push_unit",push_ids);



        Call<String> call=apiInterface.postParamsApi(getString(R.string.url_send_favorite),formBuilder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // A failure or a non-2xx reply leaves the flag as it was, so the next createView
                // sends the favorites again.
                if(response.isSuccessful()) sp.edit().putBoolean("registeredFavorite",true).commit();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }
}
