/*
 * Shows a branch's flyer image in a WebView, with either a web button or up to two link buttons
 * under it. On the first normal resume, createView reads url, branchId and image from the intent,
 * loads the branch's flyers from the database and sets up the buttons from the first flyer's link
 * titles. onStop saves the time in shared preferences, and onRestart compares that time with
 * Values.stopTimeForRestart. Once that gap is exceeded, normalResume turns false and the next
 * onResume hides the content and finishes the activity. onResume and onPause pass through to the
 * WebView, and onDetachedFromWindow tears the WebView down after a delay.
 */
package jp.co.valvavio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.security.Security;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_branch;
import jp.co.valvavio.db.D_flyer;
import jp.co.valvavio.util.Values;

public class ChirashiActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private LinearLayout mainLayout;
    private ImageView btnWeb;
    private TextView btnLink1, btnLink2, btnClose;
    private String url = "";
    private int branchId = 0;

    private D_flyer[] d_flyer;

    private SharedPreferences sp;
    /**
     * This is set to true only in onCreate and is afterwards only set to false, so once an
     * over-long stop is seen, every later resume finishes the activity.
     */
    private boolean normalResume = false;
    /**
     * Prefix for image paths that are not full URLs; it is read from a string resource in
     * onCreate.
     */
    private String baseUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature (Window.FEATURE_NO_TITLE);

        baseUrl = this.getResources().getString(R.string.url_getdata_base);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        normalResume = true;
    }

    @Override
    protected void onResume(){
        super.onResume();

        if (normalResume) {
            // The layout and its WebView are built on the first normal resume only; later resumes
            // keep them, and the WebView resumes below.
            if (webView == null) {
                createView();
            }

            //onResume
            try {
                // WebView's public onResume is looked up and called by reflection. Any failure,
                // including a null webView after teardown, is caught and only printed.
                Method m = WebView.class.getMethod("onResume");
                m.invoke(webView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // On an abnormal resume the content view is hidden and the activity finishes, instead
            // of showing the flyer again.
            ViewGroup content = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
            content.setVisibility(View.GONE);
            finish();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        //onPause
        try {
            // This is the same reflective call as in onResume; if webView is null, invoke throws
            // and the exception is only printed.
            Method m = WebView.class.getMethod("onPause");
            m.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        //stopのときの時刻を保存
        sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        //現在時刻とstopのときの時刻の差が一定秒以上の場合だけ、finish();
        long stopTime = sp.getLong("stopTime", System.currentTimeMillis());
        // stopTimeForRestart is in seconds and is scaled to milliseconds here. If no stop time is
        // stored, the default is the current time, which gives a gap of about 0 and keeps a normal
        // resume.
        if ( (System.currentTimeMillis() - stopTime) > (Values.stopTimeForRestart * 1000)) {
            normalResume = false;
        }
        super.onRestart();
    }

    private void createView() {

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        branchId = intent.getIntExtra("branchId", 0);
        String image = intent.getStringExtra("image");

        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // Every flyer for the branch is loaded, but only d_flyer[0] is used below, so the branch
        // needs at least one flyer row.
        d_flyer = new D_flyer().getFromDb(db, "select flyer.* from flyer where flyer.branch="+branchId);
        db.endTransaction();
        db.close();

        setContentView(R.layout.activity_chirashi);

        Security.setProperty("sun.net.inetaddr.ttl", "60");
        webView = new WebView(this);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        btnWeb = (ImageView) findViewById(R.id.chirashi_btn_web);
        btnWeb.setOnClickListener(this);
        btnLink1 = (TextView) findViewById(R.id.chirashi_btn_link1);
        btnLink1.setOnClickListener(this);
        btnLink2 = (TextView) findViewById(R.id.chirashi_btn_link2);
        btnLink2.setOnClickListener(this);
        btnClose = (TextView) findViewById(R.id.web_btn_close);
        btnClose.setOnClickListener(this);

        // The link buttons replace the web button only when at least one link title is non-empty;
        // each link button is then shown only if its own title is non-empty.
        if(d_flyer[0].getLinkButton1Title().length() == 0 && d_flyer[0].getLinkButton1Title().length() == 0
            && d_flyer[0].getLinkButton2Title().length() == 0 && d_flyer[0].getLinkButton2Title().length() == 0) {
            // リンクボタンの設定がない場合
            btnWeb.setVisibility(View.VISIBLE);
            btnLink1.setVisibility(View.GONE);
            btnLink2.setVisibility(View.GONE);
        } else {
            // リンクボタンの設定がある場合
            btnWeb.setVisibility(View.GONE);
            if (d_flyer[0].getLinkButton1Title().length() != 0) {
                btnLink1.setText(d_flyer[0].getLinkButton1Title());
                btnLink1.setVisibility(View.VISIBLE);
            } else {
                btnLink1.setVisibility(View.GONE);
            }
            if (d_flyer[0].getLinkButton2Title().length() != 0) {
                btnLink2.setText(d_flyer[0].getLinkButton2Title());
                btnLink2.setVisibility(View.VISIBLE);
            } else {
                btnLink2.setVisibility(View.GONE);
            }
        }

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        webView.getDrawingCache();
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollContainer(false);

        // A relative image path gets baseUrl added in front, while values that already start with
        // "http" (including "https") are loaded as given; image must be non-null here.
        if(!image.startsWith("http")) {
            image = baseUrl+image;
        }

        webView.loadUrl(image);
        mainLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();

        if (this.webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Handler handler = new Handler();
            // Teardown waits for the zoom controls' timeout, the time the built-in zoom controls
            // enabled in createView may stay on screen. It then removes and destroys the WebView
            // and sets the field to null.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.destroyDrawingCache();
                    mainLayout.removeView(webView);

                    webView.removeAllViews();
                    webView.setVisibility(View.GONE);
                    webView.destroy();
                    webView = null;
                }
            }, ViewConfiguration.getZoomControlsTimeout());
        }
    }

    @Override
    public void onClick(View v) {
        // The four checks are separate ifs, but v is a single view, so at most one branch runs.
        if(v == btnWeb) {

            // A flyer with no url falls back to a branch detail page built from the branch table.
            if (url != null &&  url.length()!=0) {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            } else {
                DBHelper dbHelper = new DBHelper(this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                D_branch[] d_branch = new D_branch().getFromDb(db, "select branch.* from branch where branch.id="+branchId);
                db.endTransaction();
                db.close();

                Intent intent = new Intent(this, ContentActivity.class);

                // If no branch row matches, ContentActivity starts without title, image or content
                // extras.
                if (d_branch.length > 0) {
                    intent.putExtra("title", d_branch[0].getName());
                    intent.putExtra("image", d_branch[0].getImage());
                    // Place, phone and text are joined with <br>; for example, place "A", phone
                    // "B" and text "C" become "A<br>B<br>C".
                    intent.putExtra("content", d_branch[0].getPlace()+"<br>"+d_branch[0].getPhone()+"<br>"+d_branch[0].getText());
                }

                startActivity(intent);
            }

        }
        if(v == btnLink1) {
            // Play Store links, in either web or market form, go to whatever app handles
            // ACTION_VIEW for them; any other URL opens inside WebActivity.
            if(d_flyer[0].getLinkButton1Url().startsWith("https://play.google.com/store/apps/details?") || d_flyer[0].getLinkButton1Url().startsWith("market://details?")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(d_flyer[0].getLinkButton1Url()));
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", d_flyer[0].getLinkButton1Url());
                startActivity(intent);
            }
        }
        if(v == btnLink2) {
            // This follows the same rule as the first link button, using the second button's URL.
            if(d_flyer[0].getLinkButton2Url().startsWith("https://play.google.com/store/apps/details?") || d_flyer[0].getLinkButton2Url().startsWith("market://details?")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(d_flyer[0].getLinkButton2Url()));
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", d_flyer[0].getLinkButton2Url());
                startActivity(intent);
            }
        }
        if(v == btnClose) {
            unregisterForContextMenu(webView);
            finish();
        }
    }
}
