/*
 * Runs the launch screen up to the hand-off to MainActivity. onCreate builds the HTTP client and
 * shows a loading background chosen from the local setting table. A chain of asynchronous steps
 * then runs in order: an optional local data clear, checkVersion, checkLastUpdate, downloadData
 * with one downloadImage per file, and endOfCheck, which both completed and failed requests lead
 * to. endOfCheck either builds the questionnaire with setEnqueteData or goes straight to
 * nextAction; answering it in onClick saves the choices to SQLite and posts them through
 * sendEnquete. onAnimationEnd then steps through logo, slides and video using the three end flags
 * before endOfStartActivity opens MainActivity, while mProgressDialog, serverLastUpdate and
 * downloadSuccess carry state between the steps.
 */
package jp.co.valvavio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_area;
import jp.co.valvavio.db.D_branch;
import jp.co.valvavio.db.D_enquete;
import jp.co.valvavio.db.D_favorite;
import jp.co.valvavio.db.D_opening;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.db.DataClearAsync;
import jp.co.valvavio.db.UpdateController;
import jp.co.valvavio.tab3d.MainActivity;
import jp.co.valvavio.util.ApiInterface;
import jp.co.valvavio.util.OriginalUtil;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * スプラッシュ画面Activity.
 */
public class StartActivity extends Activity implements Animation.AnimationListener, View.OnClickListener, SurfaceHolder.Callback {
    /**
     * Progress dialog shared by the check and download steps; each step replaces or dismisses it,
     * and downloadImage's onFailure uses whether it is still showing to let only the first failure
     * end the check.
     */
    private ProgressDialog mProgressDialog;

    /** ロゴが表示済みかどうか */
    private boolean flagEndLogo = true;

    /** スライドが表示済みかどうか */
    private boolean flagEndSlide = true;

    /** ビデオが表示済みかどうか */
    private boolean flagEndVideo = true;

    /**
     * Default shared preferences; they hold lastUpdate, app_version and registeredEnquete across
     * launches, plus the per-launch keys that onCreate resets.
     */
    private SharedPreferences sp;
    /**
     * Created in downloadData; its parsed download URL and save-path lists drive downloadImage,
     * and its registerDb is called once every listed file is in place.
     */
    private UpdateController updateCtl;
    /**
     * Opens the local database; each method here gets a writable handle, reads or writes inside a
     * transaction and closes the handle before returning.
     */
    private DBHelper dbHelper;
    /**
     * Screen density used to turn dp sizes into pixels, e.g. 5 dp at density 2.0 gives 10 px.
     */
    private DisplayMetrics dispMetrics;

    /** ロゴ画像 */
    private ImageView imgLogo;

    /** ロゴアニメーション */
    private Animation animLogoEnd, animLogoStart;

    /** ロゴレイアウト */
    private RelativeLayout logoLayout;

    /** アニメーション */
    private Animation animSlideEnd, animSlideStart;

    /** スライド */
    private String[] slideImage;

    /** スライドインデックス */
    private int slideIndex = 0;

    /**
     * Shared image loader; the options below cache images on disk, decode as RGB_565 and show a
     * fallback picture when loading fails.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Base URL that the relative image paths from settings, the opening logo and the slides are
     * appended to.
     */
    private String imageUrl;

    /** スライド画像 */
    private ImageView imgSlide;

    /** スライドレイアウト */
    private RelativeLayout slideLayout;

    /** ビデオ */
    private SurfaceView videoView;
    /**
     * Created in nextAction only when the opening movie is already in the cache dir;
     * surfaceCreated plays it and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Run on the video view when playback completes; its end reaches onAnimationEnd, which moves
     * the launch on to MainActivity.
     */
    private Animation animVideoEnd;
    /**
     * Fade of the thank-you text after answering; its end hides the text and starts the opening
     * sequence that nextAction(false) prepared.
     */
    private AlphaAnimation animEnqueteEnd;

    /** アンケート */
    private D_enquete[] d_enquete;

    /** 地区 */
    private D_area[] d_area;

    /** 支店 */
    private D_branch[] d_branch;
    /**
     * One flag per d_branch entry, rebuilt on each area selection; true marks a branch as checked
     * in the list and later saved as a favorite.
     */
    private boolean[] branchSelected;
    /**
     * Container for the branch checkboxes under the area spinner, cleared and refilled each time
     * an area is selected.
     */
    private LinearLayout branchSelectBlockLayout;
    /**
     * Checkbox image per d_branch index, set only for branches of the selected area, so the other
     * slots stay null.
     */
    private ImageView[] btnSelectBranch;
    /**
     * Id of the area chosen in the questionnaire, filled by onClick and written to favorite_area.
     */
    private int selectedAreaId = -1;

    /** ダウンロード完了フラグ */
    private boolean[] downloadSuccess;

    /**
     * Opening chosen by nextAction from the opening table; its logo, images and movie fields
     * decide which parts of the sequence run.
     */
    private D_opening d_opening;

    /** サーバーのデータ更新日時(登録後に保存) */
    private String serverLastUpdate;

    /**
     * Answer button of the questionnaire; onClick compares the clicked view against it.
     */
    private Button btnAnswer;

    /**
     * Retrofit service used for every request in this class; built in onCreate before any request
     * is made.
     */
    private ApiInterface apiInterface;

    /**
     * Activity生成イベントハンドラ.
     * 
     * @param savedInstanceState Activity再生成時に渡される情報
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_start);

        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.raw.noimage)
                .build();
        imageUrl = getResources().getString(R.string.url_getdata_image);

        // Adds the same two headers to every request and rebuilds it with its own method and body,
        // so the request is otherwise passed on unchanged.
        final Interceptor headerInterceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                request = request.newBuilder()
                        .header("Accept-Language", "jp")
                        .header("Content-Type", "application/json; charset=utf-8")
                        .method(request.method(), request.body()) // methodを設定
                        .build();
                return chain.proceed(request);
            }
        };

        // BODY level writes the full request and response bodies to the log, including those of
        // downloaded files.
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.level(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(headerInterceptor);
        builder.addInterceptor(logging);
        OkHttpClient httpClient = builder.build();

        // The scalars converter returns bodies as plain strings, which is how the "OK"/"NG" reply
        // and the update stamp are compared; relative URLs resolve against the base URL string
        // resource.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.url_getdata_base))
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        // The service's methods return Call objects; each is started with enqueue, so no request
        // blocks the main thread.
        apiInterface = retrofit.create(ApiInterface.class);

        // These keys are reset on every launch; lastUpdate, app_version and registeredEnquete are
        // left alone so they carry over between launches.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putInt("selectedMainIndex", 0).commit();
        sp.edit().putString("lat", "").commit();
        sp.edit().putString("lng", "").commit();
        sp.edit().putBoolean("registeredFavorite", false).commit();
        sp.edit().putInt("last_information", 0).commit();
        dbHelper = new DBHelper(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a shown notification whose id is the app_name resource id.
        notificationManager.cancel(R.string.app_name);

        // 画面情報の取得
        dispMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dispMetrics);

        // ロゴの表示
        animLogoStart = AnimationUtils.loadAnimation(this, R.anim.logo_start);
        animLogoStart.setAnimationListener(this);
        animLogoEnd = AnimationUtils.loadAnimation(this, R.anim.logo_end);
        animLogoEnd.setAnimationListener(this);
        logoLayout = (RelativeLayout)findViewById(R.id.logoLayout);

        // スライドの表示
        animSlideStart = AnimationUtils.loadAnimation(this, R.anim.logo_start);
        animSlideStart.setAnimationListener(this);
        animSlideEnd = AnimationUtils.loadAnimation(this, R.anim.logo_end);
        animSlideEnd.setAnimationListener(this);
        slideLayout = (RelativeLayout) findViewById(R.id.slideLayout);

        // The transaction is never marked successful, so endTransaction rolls it back, which
        // changes nothing since only reads happen inside it.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_setting[] d_settings = new D_setting().getFromDb(db, "select * from `setting` order by `rule` desc");
        D_favorite[] d_favorites = new D_favorite().getFromDb(db, "select * from `favorite_area` order by `id` desc");
        String loadingBackground = "";
        // Rows come ordered by rule descending, so "area=..." rules are seen before the empty
        // default rule. A matching area rule wins and stops the loop; otherwise the empty-rule
        // row, which sorts last, sets the value. Example: rows "area=3,5" and "" with favorite
        // area 5 pick the first row. Rows with other titles, other rules or empty values are
        // skipped.
        for (int index = 0; index < d_settings.length; index++) {
            Log.d("-----", "------------------------" + d_settings[index].getTitle() + "     " + d_settings[index].getValue() + "     " + d_settings[index].getRule());
            if (d_settings[index].getTitle().equals("loading_background") && d_settings[index].getValue().length() > 0) {
                if (d_settings[index].getRule().length() == 0) {
                    loadingBackground = d_settings[index].getValue();
                }
                if (d_settings[index].getRule().startsWith("area=")) {
                    // Only the first favorite row is tested, which with order by id descending is
                    // the one with the highest id.
                    if (d_favorites != null && d_favorites.length >= 1) {
                        String[] areas = d_settings[index].getRule().substring(5).split(",");
                        // Compares the favorite id as a string with each listed id, so "area=3,5"
                        // matches id 5 but not 35.
                        if (ArrayUtils.contains(areas, "" + d_favorites[0].getId())) {
                            loadingBackground = d_settings[index].getValue();
                            break;
                        }
                    }
                }
            }
        }
        db.endTransaction();
        db.close();

        // Only values starting with "data/" are loaded, appended to the image base URL; any other
        // value leaves the logo layout without an image.
        if (loadingBackground.startsWith("data/")) {
            imgLogo = new ImageView(this);
            imgLogo.setAdjustViewBounds(true);
            imgLogo.setScaleType(ImageView.ScaleType.FIT_XY);
            // Loads asynchronously; the view is added at once and shows the image when it arrives,
            // or the fallback picture on failure.
            imageLoader.displayImage(imageUrl + loadingBackground, imgLogo, options);
            logoLayout.addView(imgLogo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        logoLayout.setVisibility(View.VISIBLE);

        // A stored app_version of 0 (never saved) or one at most the oldVersion resource value
        // triggers a data clear before the checks. checkVersion then saves the current
        // versionCode, so once that exceeds oldVersion later launches skip the clear.
        if (sp.getInt("app_version", 0) <= this.getResources().getInteger(R.integer.oldVersion)) {
            new DataClearAsync(StartActivity.this, new DataClearAsync.Callback() {
                @Override
                public void onSuccess(boolean success) {
                    // The cleared files come back only with a new download.
                    sp.edit().remove("lastUpdate").commit();
                    StartActivity.this.checkVersion();
                }
            }).execute();
        } else {
            checkVersion();
        }
    }

    /**
     * Asks the server whether this app version may run; the reply decides between looking for new
     * data, sending the user to the store, or going straight to endOfCheck.
     */
    private void checkVersion() {
        PackageManager packageManager = getPackageManager();
        String packageVersionName = "";
        int packageVersionCode = 0;
        try {
            packageVersionCode = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
            packageVersionName = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            // Saved so the version test in onCreate sees this build's code on the next launch; if
            // the package lookup throws, nothing is saved and the request sends 0 and an empty
            // name.
            sp.edit().putInt("app_version", packageVersionCode).commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Form fields: the app id string resource as db, "0" as osType, the device's ANDROID_ID as
        // terminal, then versionCode and versionName.
        FormBody.Builder builder = new FormBody.Builder()
                .add("db", getString(R.string.app_id))
                .add("osType", "0")
                .add("terminal", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .add("appVersionCode", String.valueOf(packageVersionCode))
                .add("localVersionCode", packageVersionName);

        // Retrofit on Android delivers these callbacks on the main thread, which is why the
        // callbacks in this class touch views and shared fields directly.
        Call<String> call = apiInterface.postParamsApi(this.getString(R.string.url_check_version), builder.build());

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // The body is one of three literals. "OK" continues to the data check, "NG" forces
                // a store update, and "ERR" skips the data check, as does any other reply (an HTTP
                // error has no body).
                if ("OK".equals(response.body())) {
                    checkLastUpdate();
                } else if ("NG".equals(response.body())) {
                    new AlertDialog.Builder(StartActivity.this)
                            .setMessage(R.string.dialog_message_check_version)
                            .setInverseBackgroundForced(true)
                            .setPositiveButton(R.string.btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The market URI opens the store listing; finish
                                            // closes this screen so the launch does not continue.
                                            String url = "market://details?id="+getPackageName();
                                            Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  // Google Play へ
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).show();
                } else {
                    endOfCheck();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d("StartActivity", t.getMessage());
                endOfCheck();
            }
        });
    }


    /**
     * Keeps the screen on through the checks and downloads until endOfStartActivity clears the
     * flag, then asks the server for its data stamp to compare with the one saved after the last
     * successful registration.
     */
    private void checkLastUpdate() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.dialog_message_checkdata));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();

        FormBody.Builder builder = new FormBody.Builder();
        Call<String> call = apiInterface.postParamsApi(
                getString(R.string.url_checkdata) + "?db=" + getString(R.string.app_id), builder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // Dismissed before branching, so the next step starts with no dialog on screen.
                if(mProgressDialog != null)
                    mProgressDialog.dismiss();

                // The default "" means a first launch, or one after the data clear removed the
                // key, downloads data unless the server body is also empty. Example: saved "A" and
                // server "B" lead to a download; both "A" goes straight to endOfCheck.
                String lastUpdate = sp.getString("lastUpdate", "");
                if (!lastUpdate.equals(response.body())) {
                    // Held until registration succeeds, so a failed registerDb keeps the old stamp
                    // and the next launch downloads again.
                    serverLastUpdate = response.body();
                    downloadData();
                } else {
                    endOfCheck();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d("StartActivity", t.getMessage());
                if(mProgressDialog != null)
                    mProgressDialog.dismiss();
                endOfCheck();
            }
        });
    }


    /**
     * Fetches the JSON update set, then registers it at once when it lists no files, or downloads
     * every listed file first.
     */
    private void downloadData() {
        FormBody.Builder builder = new FormBody.Builder();
        Call<String> call = apiInterface.postParamsApi(
                getString(R.string.url_getdata_json) + "?db=" + getString(R.string.app_id), builder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // parseJson fills two index-parallel lists: the download URLs and, for each, a
                // save path relative to the cache dir.
                updateCtl = new UpdateController(StartActivity.this);
                updateCtl.parseJson(response.body());
                // An empty URL list means the update brings no files, so it is registered
                // immediately.
                if (updateCtl.getDownloadUrl().size() == 0) {
                    // The stamp is saved only when registerDb reports success.
                    if (updateCtl.registerDb()) sp.edit().putString("lastUpdate", serverLastUpdate).commit();
                    endOfCheck();
                } else {
                    // Replaces the finished spinner with a bar whose maximum is the file count;
                    // setCancelable(false) keeps a back press from closing it.
                    mProgressDialog = new ProgressDialog(StartActivity.this);
                    mProgressDialog.setMessage(getString(R.string.dialog_message_getdata));
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMax(updateCtl.getDownloadUrl().size());
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    // One flag per file, written by that file's callback; registration waits until
                    // all are true.
                    downloadSuccess = new boolean[updateCtl.getDownloadUrl().size()];
                    // All downloads are enqueued at once and may finish in any order, so
                    // completion is judged by counting flags, not by which index finished last.
                    for (int index = 0; index < updateCtl.getDownloadUrl().size(); index++) {
                        downloadImage(index, updateCtl.getDownloadUrl().get(index), updateCtl.getSavePath().get(index));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d("StartActivity", t.getMessage());
                if(mProgressDialog != null)
                    mProgressDialog.dismiss();
                endOfCheck();
            }
        });
    }

    /**
     * Saves one file into the cache dir under the given relative path, marks its slot, and when
     * every slot is done registers the update and calls endOfCheck.
     */
    private void downloadImage(final int index, String dataUrl, final String data_savepath) {

        Call<ResponseBody> call = apiInterface.downloadFile(dataUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    // The save path comes from the parsed update data, so it is resolved against
                    // the cache dir and rejected when it would land outside it.
                    File out = new File(getCacheDir(), data_savepath);
                    if (!isInsideDir(getCacheDir(), out)) {
                        // Thrown before anything is written, so no file is created outside the
                        // cache dir.
                        throw new IOException("Invalid save path: " + data_savepath);
                    }
                    // An HTTP error reply has no body; it fails the slot the same way.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + dataUrl);

                    // byteStream reads the body as it arrives instead of holding the whole file in
                    // memory.
                    InputStream input = response.body().byteStream();
                    BufferedInputStream bis = new BufferedInputStream(input, 1024 * 10);

                    File parent = out.getParentFile();
                    // Creates any missing folders of the relative path, e.g. "img/a/b.png" needs
                    // img/a.
                    parent.mkdirs();
                    // A file already present under the final name is not downloaded again, and its
                    // slot still counts as done.
                    if (!out.exists()) {
                        // The body goes to a "tmp_" sibling first and only receives the final name
                        // after it has been fully written and closed.
                        out = new File(out.getParentFile() + "/tmp_" + out.getName());
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(out, false), 1024 * 10);

                        byte[] buf = new byte[1024 * 10];
                        int bytesRead;
                        // Copies in 10 KB chunks until read returns -1 at the end of the stream.
                        while (-1 != (bytesRead = bis.read(buf))) {
                            bos.write(buf, 0, bytesRead);
                        }

                        bos.flush();
                        bos.close();
                        bis.close();

                        out.renameTo(new File(getCacheDir(), data_savepath));
                    }

                    // Example: with 4 files, after slots 0 and 2 finish total is 2 and the bar
                    // shows 2 of 4; the fourth true flag makes total equal the length.
                    downloadSuccess[index] = true;
                    int total = 0;
                    for (int i = 0; i < downloadSuccess.length; i++) {
                        if (downloadSuccess[i]) total++;
                    }

                    // Progress is the count of finished files, not the index of this one.
                    if(mProgressDialog != null)
                        mProgressDialog.setProgress(total);
                    // The database is registered only when every slot is true. A failure in any
                    // one download (network, HTTP or saving) ends the check through onFailure
                    // instead, without registering.
                    if (total == downloadSuccess.length) {
                        if(mProgressDialog != null)
                            mProgressDialog.dismiss();
                        // The dialog is dismissed before registering, and the stamp is saved only
                        // when registerDb succeeds.
                        if (updateCtl.registerDb()) sp.edit().putString("lastUpdate", serverLastUpdate).commit();
                        endOfCheck();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O error, including the path and HTTP checks above, goes through the
                    // same onFailure as a network error.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("StartActivity", t.getMessage());
                // Only the first failed slot ends the check; it closes the dialog, so the later
                // ones find it closed.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    // Dismissing first makes any later failure find the dialog closed, so
                    // endOfCheck runs once.
                    mProgressDialog.dismiss();
                    endOfCheck();
                }
            }
        });
    }

    /**
     * Compares canonical paths so ".", ".." and symbolic links are resolved first. The separator
     * is appended so a sibling such as "cache2" does not pass as inside "cache", and the directory
     * itself does not count as inside. Example: "/x/cache/img/a.png" passes; "img/../../a.png"
     * resolves to "/x/a.png" and fails.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Ends the data check. A true registeredEnquete, set once a questionnaire reply was posted,
     * skips the questionnaire and starts the opening at once; otherwise the questionnaire is built
     * and faded in over 500 ms.
     */
    private void endOfCheck() {
        if (sp.getBoolean("registeredEnquete", false)) {
            // Removes the loading background image so nextAction can put the opening logo into the
            // same layout.
            logoLayout.removeView(imgLogo);
            logoLayout.setVisibility(View.GONE);

            // A plain TextView serves as the toast view, shown briefly at the bottom.
            TextView toastView = new TextView(this);
            toastView.setText(getResources().getString(R.string.toast_message_enquete_answered));
            Toast toast = new Toast(this);
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
            // true makes nextAction start the opening sequence itself, since no thank-you
            // animation will start it.
            nextAction(true);
        } else {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 255.0f);
            anim.setDuration(500);
            ScrollView enqueteView = (ScrollView) findViewById(R.id.enqueteView);

            // Built before the view is shown, so the questions are in place when the fade begins.
            setEnqueteData();

            enqueteView.setVisibility(View.VISIBLE);
            enqueteView.startAnimation(anim);
        }
    }

    /**
     * Activity破棄イベントハンドラ.
     */
    @Override
    protected void onDestroy() {
        // Releasing frees the player; setting null keeps surfaceDestroyed from touching it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (updateCtl != null)
            updateCtl = null;

        super.onDestroy();
    }

    /**
     * アニメーション終了リスナー.
     * 
     * @param animation アニメーション
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // ロゴの処理
        if (animation == this.animEnqueteEnd) { // アンケート終了
            // After answering, the thank-you text is hidden and control falls to the sequence
            // below, which runs the opening nextAction(false) prepared.
            TextView textEnqueteEnd = (TextView) findViewById(R.id.textEnqueteEnd);
            textEnqueteEnd.setVisibility(View.GONE);
        } else if (animation == this.animLogoStart) { // 始まりのロゴ
            // The start animation is chained into the end animation on the same image; returning
            // keeps the sequence from advancing until the end one finishes.
            imgLogo.startAnimation(animLogoEnd);
            return;
        } else if (animation == this.animLogoEnd) {
            // 終わりのロゴ
            logoLayout.setVisibility(View.GONE);
        } else if (animation == this.animSlideStart) { // 始まりのスライド
            // Same chaining for each slide: start, then end, then the sequence loads the next one.
            imgSlide.startAnimation(animSlideEnd);
            return;
        } else if (animation == this.animSlideEnd) { // 終わりのスライド
            // Hiding the slide layout here is followed by checkSlide below, which fills it with
            // the next slide if there is one.
            slideLayout.setVisibility(View.GONE);
        }

        // The same sequence runs at the end of nextAction: logo, then slides one at a time, then
        // the video, then MainActivity. The logo and video flags are false while that part is
        // pending and set true as it starts, so each plays once.
        if (!flagEndLogo) { // ロゴ
            logoLayout.setVisibility(View.VISIBLE);
            imgLogo.startAnimation(animLogoStart);
            flagEndLogo = true;
            return;
        }

        // checkSlide loads the slide at slideIndex and advances it, so each pass through here
        // shows the next slide until the list runs out or reaches an empty entry.
        checkSlide();
        if (!flagEndSlide) { // スライド(配列)
            slideLayout.setVisibility(View.VISIBLE);
            imgSlide.startAnimation(animSlideStart);
        } else if (!flagEndVideo) { // ビデオ
            // Showing the view creates its surface, which starts playback in surfaceCreated. The
            // flag is set now, so when animVideoEnd ends no branch above matches and this sequence
            // reaches endOfStartActivity.
            videoView.setVisibility(View.VISIBLE);
            flagEndVideo = true;
        } else
            endOfStartActivity();
    }

    /**
     * アニメーション繰り返しリスナー.
     * 
     * @param animation アニメーション
     */
    @Override
    public void onAnimationRepeat(Animation animation) {}

    /**
     * アニメーション開始リスナー.
     * 
     * @param animation アニメーション
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Clears the keep-screen-on flag set in checkLastUpdate, then after 100 ms opens MainActivity
     * and closes this screen.
     */
    private void endOfStartActivity() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 100);
    }

    /**
     * Builds the questionnaire views from the enquete, area and branch tables; each question gets
     * a title and an input whose ids onClick uses to read the answers back.
     */
    private void setEnqueteData() {
        // アンケートデータの準備
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        StartActivity.this.d_enquete = new D_enquete().getFromDb(db, "select * from enquete order by `sort`");
        StartActivity.this.d_area = new D_area().getFromDb(db, "select * from area order by `sort`");
        StartActivity.this.d_branch = new D_branch().getFromDb(db, "select * from branch order by `area`");
        db.endTransaction();
        db.close();

        // With no questions stored the screen cannot continue, and the dialog's only button closes
        // it.
        if (StartActivity.this.d_enquete.length == 0) {
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            ScrollView enqueteView = (ScrollView) findViewById(R.id.enqueteView);
            // Removes the views inside the scroll view before the error dialog is shown.
            enqueteView.removeAllViewsInLayout();

            new AlertDialog.Builder(StartActivity.this)
                    .setMessage(R.string.dialog_message_geterror)
                    .setInverseBackgroundForced(true) // 背景色を反転
                    .setNegativeButton(R.string.dialog_btn_end,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
            return;
        }

        LinearLayout enqueteMainLayout = (LinearLayout) findViewById(R.id.enqueteMainLayout);
        for (int index = 0; index < StartActivity.this.d_enquete.length; index++) {
            ArrayList<String> options = new ArrayList<String>();

            // "TABLE_AREA" marks the area question, whose choices are the area names in sort
            // order, so spinner position n is d_area[n].
            if (StartActivity.this.d_enquete[index].getOption().equals("TABLE_AREA")) {
                for (int i = 0; i < StartActivity.this.d_area.length; i++) {
                    options.add(StartActivity.this.d_area[i].getName());
                }
            } else {
                // Other questions store their choices tab-separated, e.g. "Yes\tNo" gives two
                // options.
                String[] tempOptions = StartActivity.this.d_enquete[index].getOption().split("\t");
                for (int i = 0; i < tempOptions.length; i++) {
                    options.add(tempOptions[i]);
                }
            }

            if (StartActivity.this.d_enquete[index].getType().equals("select")) {
                // Inflating appends another copy of the fragment, so the layout holds one copy per
                // question handled so far.
                getLayoutInflater().inflate(R.layout.fragment_enquete_spinner, enqueteMainLayout);

                // findViewById returns the first view with this id. Earlier labels were renamed
                // below, so the one just inflated is the only one still carrying it; the rename
                // has to happen before the next question is inflated.
                TextView enqueteTitle = (TextView) findViewById(R.id.enquete_label);
                enqueteTitle.setText(StartActivity.this.d_enquete[index].getTitle());
                // Titles get 10000 + index and inputs 20000 + index, e.g. question 2 uses 10002
                // and 20002; onClick finds them by these ids.
                enqueteTitle.setId(index + 10000);
                enqueteTitle.setTextColor(Color.WHITE);
                enqueteTitle.setPadding((int) (5 * dispMetrics.density),
                        (int) (5 * dispMetrics.density),
                        (int) (5 * dispMetrics.density),
                        (int) (5 * dispMetrics.density));
                // Same white text, 5 dp padding and background as every other title label.
                OriginalUtil.setBackground(enqueteTitle, getResources().getDrawable(R.drawable.background_btn_enquete_send));

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(StartActivity.this,
                        android.R.layout.simple_spinner_item, options);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Found by the fragment's id the same way as the label, then renamed so the next
                // question's spinner can be found.
                final Spinner observeOptionSpinner = (Spinner) findViewById(R.id.enquete_option);
                observeOptionSpinner.setAdapter(adapter);
                observeOptionSpinner.setId(index + 20000);

                // Only the area question gets the branch picker below its spinner.
                if (StartActivity.this.d_enquete[index].getOption().equals("TABLE_AREA")) {
                    LinearLayout.LayoutParams layoutParamsAreaText = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsAreaText.bottomMargin = (int) (5 * dispMetrics.density);

                    final TextView areaText = new TextView(this);
                    areaText.setText(getResources().getString(R.string.enquete_branch));
                    areaText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    areaText.setTextColor(Color.WHITE);
                    areaText.setPadding((int) (5 * dispMetrics.density),
                            (int) (5 * dispMetrics.density),
                            (int) (5 * dispMetrics.density),
                            (int) (5 * dispMetrics.density));
                    OriginalUtil.setBackground(areaText, getResources().getDrawable(R.drawable.background_btn_enquete_send));

                    // Heading and note for the branch list, added below the area spinner with the
                    // same layout params.
                    enqueteMainLayout.addView(areaText, layoutParamsAreaText);

                    final TextView areaNotesText = new TextView(this);
                    areaNotesText.setText(getResources().getString(R.string.enquete_notes));
                    areaNotesText.setTextColor(Color.LTGRAY);
                    areaNotesText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                    enqueteMainLayout.addView(areaNotesText, layoutParamsAreaText);

                    // Kept in a field so the spinner listener can clear and refill it.
                    this.branchSelectBlockLayout = new LinearLayout(this);
                    this.branchSelectBlockLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams layoutParamsBranchText = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsBranchText.bottomMargin = (int) (30 * dispMetrics.density);
                    enqueteMainLayout.addView(branchSelectBlockLayout, layoutParamsBranchText);


                    // Each area selection rebuilds the branch list for d_area[position] and resets
                    // every branch flag.
                    observeOptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            branchSelectBlockLayout.removeAllViewsInLayout();

                            // Places each checkbox at the right edge, vertically centered in its
                            // row.
                            RelativeLayout.LayoutParams layoutImageView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutImageView.leftMargin = 20;
                            layoutImageView.rightMargin = 10;
                            layoutImageView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            layoutImageView.addRule(RelativeLayout.CENTER_VERTICAL);

                            RelativeLayout.LayoutParams layoutTextView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layoutTextView.rightMargin = 10;
                            layoutTextView.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            layoutTextView.addRule(RelativeLayout.CENTER_VERTICAL);

                            // Reallocated on every selection; both arrays are indexed like
                            // d_branch. Example: branches in areas 1, 1 and 2 with area 1 chosen
                            // give flags true, true, false and two rows.
                            btnSelectBranch = new ImageView[d_branch.length];
                            branchSelected = new boolean[d_branch.length];

                            for (int index = 0; index < d_branch.length; index++) {
                                branchSelected[index] = false;

                                // Compares the branch's area with the selected area's id, so
                                // branches of other areas get no row and keep a false flag.
                                if (d_branch[index].getArea() == d_area[position].getId()) {
                                    btnSelectBranch[index] = new ImageView(getApplicationContext());
                                    btnSelectBranch[index].setImageResource(android.R.drawable.checkbox_on_background);
                                    // The view id is the branch index, which the click handler
                                    // maps back to the flag.
                                    btnSelectBranch[index].setId(index);

                                    RelativeLayout layout = new RelativeLayout(getApplicationContext());
                                    layout.addView(btnSelectBranch[index], layoutImageView);

                                    TextView branchName = new TextView(getApplicationContext());
                                    branchName.setPadding(0, 0, (int) (30 * dispMetrics.density), 0);
                                    branchName.setText(getResources().getString(R.string.etc_dot) + d_branch[index].getName());
                                    branchName.setTextColor(Color.argb(255, 32, 32, 32));
                                    branchName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                    layout.addView(branchName);

                                    branchSelectBlockLayout.addView(layout);
                                    // Branches of the chosen area start checked, matching the
                                    // checked image set above.
                                    branchSelected[index] = true;

                                    btnSelectBranch[index].setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d("========", "====================" + v.getId());
                                            int selectedBranchIndex = -1;

                                            // Finds the slot by view identity or by the id set
                                            // above; a miss leaves -1 and changes nothing.
                                            for (int j = 0; j < d_branch.length; j++) {
                                                if (v == btnSelectBranch[j] || v.getId() == j) {
                                                    selectedBranchIndex = j;
                                                    break;
                                                }
                                            }

                                            if (selectedBranchIndex != -1) {
                                                // Toggles the flag and swaps the image to match it.
                                                branchSelected[selectedBranchIndex] = !branchSelected[selectedBranchIndex];

                                                btnSelectBranch[selectedBranchIndex]
                                                        .setImageResource(branchSelected[selectedBranchIndex] ? android.R.drawable.checkbox_on_background
                                                                : android.R.drawable.checkbox_off_background);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {}
                    });
                    // Starts on the first area; the listener fills the branch list for whichever
                    // area is selected.
                    observeOptionSpinner.setSelection(0);
                }
            } else if (StartActivity.this.d_enquete[index].getType().equals("radio")) {
                // Radio questions use the same label and 10000/20000 id scheme as the spinner.
                getLayoutInflater().inflate(R.layout.fragment_enquete_radio, enqueteMainLayout);

                TextView enqueteTitle = (TextView) findViewById(R.id.enquete_label);
                enqueteTitle.setText(StartActivity.this.d_enquete[index].getTitle());
                enqueteTitle.setId(index + 10000);
                enqueteTitle.setTextColor(Color.WHITE);
                enqueteTitle.setPadding((int) (5 * dispMetrics.density),
                        (int) (5 * dispMetrics.density),
                        (int) (5 * dispMetrics.density),
                        (int) (5 * dispMetrics.density));
                OriginalUtil.setBackground(enqueteTitle, getResources().getDrawable(R.drawable.background_btn_enquete_send));

                RadioGroup radioGroup = (RadioGroup) findViewById(R.id.enquete_option);

                for (int i = 0; i < options.size(); i++) {
                    RadioButton rdo = new RadioButton(StartActivity.this);
                    rdo.setText(options.get(i));
                    // Option n gets id 30000 + n, so onClick recovers the option index by
                    // subtracting 30000.
                    rdo.setId(i + 30000);
                    // The first option starts checked, so a radio question has an answer without
                    // user input.
                    if (i == 0) {
                        rdo.setChecked(true);
                    }

                    radioGroup.addView(rdo);
                }
                radioGroup.setId(index + 20000);
            }
        }

        // The button comes from the activity layout, not from the inflated fragments.
        btnAnswer = (Button) findViewById(R.id.btnAnswer);
        btnAnswer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reads every answer, marks unanswered titles red, and saves only when every question is
        // answered and, for the area question, at least one branch is checked.
        if (v == btnAnswer) {
            String selectedAreaName = "";
            int selectedAreaSort = 0;
            boolean isSelectedArea = false;
            boolean isAllSelected = true;
            for (int index = 0; index < d_enquete.length; index++) {
                // Stays -1 for a question of another type, which counts as unanswered.
                int selected = -1;
                if (d_enquete[index].getType().equals("select"))
                    selected = ((Spinner) findViewById(index + 20000)).getSelectedItemPosition();
                else if (d_enquete[index].getType().equals("radio"))
                    selected = ((RadioGroup) findViewById(index + 20000)).getCheckedRadioButtonId() - 30000;
                // The saved answer for the area question is the area id, not the position:
                // position 1 with d_area[1] having id 12 saves 12.
                if (d_enquete[index].getOption().equals("TABLE_AREA")) {
                    // d_area is in the same sort order used to fill the spinner, so the position
                    // indexes it directly.
                    selectedAreaId = d_area[selected].getId();
                    selectedAreaName = d_area[selected].getName();
                    selectedAreaSort = d_area[selected].getSort();
                    selected = selectedAreaId;
                    boolean isSelectedBranch = false;
                    // An area with no checked branch makes the whole answer incomplete, though its
                    // title is not turned red.
                    for (int i = 0; i < branchSelected.length; i++) {
                        if (branchSelected[i]) {
                            isSelectedBranch = true;
                            break;
                        }
                    }
                    if (!isSelectedBranch)
                        isAllSelected = false;
                    isSelectedArea = true;
                }

                // Each title's color is set on every press, so answers that are now given lose the
                // red mark.
                TextView enqueteTitle = (TextView) findViewById(index + 10000);
                if (selected == -1) {
                    isAllSelected = false;
                    enqueteTitle.setTextColor(Color.RED);
                } else {
                    enqueteTitle.setTextColor(Color.WHITE);
                    // Stored on the row object; the database update below writes it.
                    d_enquete[index].setSelected(selected);
                }
            }

            if (isAllSelected) { // 選択済みの場合
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                // One compiled statement is rebound for each question row.
                SQLiteStatement stmt = db.compileStatement("update enquete set `selected`=? where `id`=?");
                for (int index = 0; index < d_enquete.length; index++) {
                    stmt.bindLong(1, d_enquete[index].getSelected());
                    stmt.bindLong(2, d_enquete[index].getId());
                    OriginalUtil.executeUpdate(stmt);
                }
                if (isSelectedArea) {
                    // Replaces any saved favorites with the single chosen area and its checked
                    // branches.
                    db.execSQL("delete from `favorite_area`");
                    // escapeSql doubles single quotes, e.g. a'b becomes a''b, since the values are
                    // placed directly into the SQL text.
                    db.execSQL("insert into `favorite_area` values(" + selectedAreaId + ",'" + StringEscapeUtils.escapeSql(selectedAreaName) + "','',1," + selectedAreaSort + ")");

                    // Branch sort values follow d_branch order from 0: three checked branches get
                    // 0, 1 and 2.
                    int favoriteSort = 0;
                    db.execSQL("delete from `favorite_branch`");
                    for (int i = 0; i < d_branch.length; i++) {
                        // Only checked flags are inserted; branches outside the chosen area have
                        // false flags.
                        if (branchSelected[i]) {
                            db.execSQL("insert into `favorite_branch` values (" + d_branch[i].getId() + ",'" + StringEscapeUtils.escapeSql(d_branch[i].getName()) + "','" + StringEscapeUtils.escapeSql(d_branch[i].getOuterUrl()) + "',1," + favoriteSort++ + ")");
                        }
                    }
                }
                // Only this call makes endTransaction commit, so the updates and inserts take
                // effect together.
                db.setTransactionSuccessful();
                db.endTransaction();
                stmt.close();
                db.close();

                // Local time at saving, in year-month-day hour:minute:second form.
                String nowDateTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
                sp.edit().putString("registeredFavoriteAreaTime", nowDateTime).commit();

                ScrollView enqueteView = (ScrollView) findViewById(R.id.enqueteView);
                enqueteView.setVisibility(View.GONE);


                TextView textEnqueteEnd = (TextView) findViewById(R.id.textEnqueteEnd);
                textEnqueteEnd.setVisibility(View.VISIBLE);
                // Fades the thank-you text out over one second; its end reaches onAnimationEnd,
                // which starts the opening.
                animEnqueteEnd = new AlphaAnimation(255.0f, 0.0f);
                animEnqueteEnd.setDuration(1000);
                animEnqueteEnd.setAnimationListener(this);

                // Runs after the commit, so it reads and posts the rows just written.
                sendEnquete();
                // Removes the loading image so the opening logo can take its place.
                logoLayout.removeView(imgLogo);
                logoLayout.setVisibility(View.GONE);

                // false only prepares the opening; the fade started below starts it when it ends.
                nextAction(false);

                textEnqueteEnd.startAnimation(animEnqueteEnd);
            } else { // トーストメッセージ
                // Shown when any answer is missing; red titles mark the unanswered questions.
                LayoutInflater inflater = getLayoutInflater();

                View toastView = inflater.inflate(R.layout.toast_enquete, null);

                Toast enqueteToaster = new Toast(this);
                enqueteToaster.setView(toastView);
                // トーストメッセージ表示
                enqueteToaster.show();
            }
        }
    }

    /**
     * Picks the opening from the opening table and prepares its logo, slides and video. When an
     * area question exists but no favorite area is saved, it shows the questionnaire instead. With
     * startAnimation true it also starts the sequence.
     */
    private void nextAction(boolean startAnimation) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        D_favorite[] d_favorites = new D_favorite().getFromDb(db, "select * from `favorite_area` order by `id` desc");
        // Ordered by rule descending so area rules come before the empty default, as in the
        // setting loop in onCreate.
        D_opening[] d_openings = new D_opening().getFromDb(db, "select * from opening order by `rule` desc");
        // アンケートデータの準備
        d_enquete = new D_enquete().getFromDb(db, "select * from enquete order by `sort`");

        db.endTransaction();
        db.close();

        // テーブルエリアを含んでいるか
        boolean contains_table_area = false;
        int index = 0;
        // Looks for an area question; without one, a missing favorite area does not bring the
        // questionnaire back.
        while (index < d_enquete.length) {
            if (d_enquete[index].getOption().equals("TABLE_AREA")) {
                contains_table_area = true;
                break;
            }
            ++index;
        }

        Log.d("===", "============ " + d_favorites.length + " " + d_openings.length);

        // Shows the questionnaire again and returns without preparing an opening.
        if (contains_table_area && d_favorites.length == 0) { // アンケート
            AlphaAnimation anim = new AlphaAnimation(0.0f, 255.0f);
            anim.setDuration(500);
            ScrollView enqueteView = (ScrollView) findViewById(R.id.enqueteView);

            setEnqueteData();

            enqueteView.setVisibility(View.VISIBLE);
            enqueteView.startAnimation(anim);
            return;
        }

        // データの準備
        for (int i = 0; i < d_openings.length; i++) {
            // An empty rule is the default, but a matching area rule ends the loop. Example: rules
            // "area=2,7" and "" with favorite area 7 choose the first row.
            if (d_openings[i].getRule().length() == 0) {
                d_opening = d_openings[i];
            }
            if (d_openings[i].getRule().startsWith("area=")) {
                String[] areas = d_openings[i].getRule().substring(5).split(",");
                // Needs a saved favorite area; with none, only the empty-rule default can be
                // chosen.
                if (d_favorites.length >= 1 && ArrayUtils.contains(areas, "" + d_favorites[0].getId())) {
                    d_opening = d_openings[i];
                    break;
                }
            }
        }

        // ロゴの準備
        if (d_opening != null) {
            // Setting the flag false queues the logo as the first part of the sequence.
            if (d_opening.getLogo().length() > 0) {
                imgLogo = new ImageView(this);
                imgLogo.setAdjustViewBounds(true);
                imgLogo.setScaleType(ImageView.ScaleType.FIT_XY);

                // Same loader and options as the loading background and slides.
                imageLoader.displayImage(imageUrl + d_opening.getLogo(), imgLogo, options);

                logoLayout.addView(imgLogo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                flagEndLogo = false;
            }
            // Comma-separated slide paths, e.g. "a.png,b.png" gives two slides shown in that order
            // from index 0.
            if (d_opening.getImages().length() > 0) {
                // スライドの準備
                slideImage = d_opening.getImages().split("[,]");
                slideIndex = 0;
            }
            if (d_opening.getMovie().length() > 0) {
                // The movie plays only if the file is already in the cache dir; it is not
                // downloaded here.
                if (new File(getCacheDir(), d_opening.getMovie()).exists()) {
                    // ビデオの準備
                    mediaPlayer = new MediaPlayer();

                    videoView = (SurfaceView) findViewById(R.id.videoView);
                    // Adding this activity as the holder's callback makes surfaceCreated run once
                    // the view becomes visible.
                    videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    videoView.getHolder().setKeepScreenOn(true);
                    videoView.getHolder().addCallback(this);

                    animVideoEnd = AnimationUtils.loadAnimation(this, R.anim.logo_end);
                    animVideoEnd.setAnimationListener(this);

                    flagEndVideo = false;
                }
            }
        }

        // Returning leaves the prepared parts for onAnimationEnd, which starts them when the
        // thank-you fade ends.
        if (!startAnimation) {
            return;
        }

        // Same sequence as at the end of onAnimationEnd.
        if (!flagEndLogo) { // ロゴ
            logoLayout.setVisibility(View.VISIBLE);
            imgLogo.startAnimation(animLogoStart);
            flagEndLogo = true;
            return;
        }

        checkSlide();
        if (!flagEndSlide) { // スライド(配列)
            slideLayout.setVisibility(View.VISIBLE);
            imgSlide.startAnimation(animSlideStart);
        } else if (!flagEndVideo) { // ビデオ
            videoView.setVisibility(View.VISIBLE);
            flagEndVideo = true;
        } else
            endOfStartActivity();
    }

    /**
     * Loads the slide at slideIndex into a fresh view, or marks slides finished when the index is
     * past the end or the entry is empty, then advances the index. Example: "a.png,,b.png" splits
     * into three entries, and the empty second entry ends the slides before b.png.
     */
    private void checkSlide() {
        if (slideImage == null || slideImage.length <= slideIndex || slideImage[slideIndex].length() <= 0) {
            flagEndSlide = true;
        } else {
            imgSlide = new ImageView(this);
            imgSlide.setAdjustViewBounds(true);
            imgSlide.setScaleType(ImageView.ScaleType.FIT_XY);
            imageLoader.displayImage(imageUrl + slideImage[slideIndex], imgSlide, options);
            // Removes the previous slide's view so the layout holds one image.
            slideLayout.removeAllViews();
            slideLayout.addView(imgSlide, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            flagEndSlide = false;
        }
        // Advanced even when slides are finished, so later calls stay past the end.
        ++slideIndex;
    }

    /**
     * Reads the saved answers and favorites back from the database and posts them in two
     * independent requests; each successful reply sets its own preference flag.
     */
    private void sendEnquete() {
        // 質問アンケートDBを取得
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // Re-read so the answers just saved by onClick are the ones sent.
        d_enquete = new D_enquete().getFromDb(db, "select * from enquete order by `sort`");

        // All four favorite tables are read with the same row class, ordered by sort.
        D_favorite[] areas = new D_favorite().getFromDb(db, "select * from `favorite_area` order by `sort`");
        D_favorite[] branches = new D_favorite().getFromDb(db, "select * from `favorite_branch` order by `sort`");
        D_favorite[] machines = new D_favorite().getFromDb(db, "select * from `favorite_machine` order by `sort`");
        D_favorite[] units = new D_favorite().getFromDb(db, "select * from `favorite_unit` order by `sort`");

        db.endTransaction();
        db.close();

        FormBody.Builder builder;

        // アンケートの回答を送信
        builder = new FormBody.Builder();
        builder.add("db", getString(R.string.app_id));
        // The device's ANDROID_ID identifies the sender, as terminal does in the version check.
        builder.add("id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        for (int i = 0; i < d_enquete.length; i++) {
            // One field per question: the question id as name and the saved answer as value.
            builder.add("" + d_enquete[i].getId(), "" + d_enquete[i].getSelected());
        }

        Call<String> call = apiInterface.postParamsApi(this.getString(R.string.url_send_enquete), builder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // Retrofit calls onResponse for any HTTP reply, so an error status leaves the flag
                // unset, as a network-level failure does.
                if (response.isSuccessful()) sp.edit().putBoolean("registeredEnquete", true).commit();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) { }
        });


        // お気に入り情報を送信
        builder = new FormBody.Builder();
        builder.add("db", getString(R.string.app_id));
        builder.add("id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        String areaString = "", pushAreaString = "";
        // Builds comma lists of all ids and of those with notify 1. Example: areas 4 (notify 1)
        // and 7 (notify 0) give area "4,7" and push_area "4". The same pattern repeats for
        // branches, machines and units.
        for (int i = 0; i < areas.length; i++) {
            areaString += (areaString.length() == 0 ? "" : ",") + areas[i].getId();
            if (areas[i].getNotify() == 1)
                pushAreaString += (pushAreaString.length() == 0 ? "" : ",") + areas[i].getId();
        }
        builder.add("area", areaString);
        builder.add("push_area", pushAreaString);

        String branchString = "", pushBranchString = "";
        for (int i = 0; i < branches.length; i++) {
            branchString += (branchString.length() == 0 ? "" : ",") + branches[i].getId();
            if (branches[i].getNotify() == 1)
                pushBranchString += (pushBranchString.length() == 0 ? "" : ",") + branches[i].getId();
        }
        builder.add("branch", branchString);
        builder.add("push_branch", pushBranchString);

        String machineString = "", pushMachineString = "";
        for (int i = 0; i < machines.length; i++) {
            machineString += (machineString.length() == 0 ? "" : ",") + machines[i].getId();
            if (machines[i].getNotify() == 1)
                pushMachineString += (pushMachineString.length() == 0 ? "" : ",") + machines[i].getId();
        }
        builder.add("machine", machineString);
        builder.add("push_machine", pushMachineString);

        String unitString = "", pushUnitString = "";
        for (int i = 0; i < units.length; i++) {
            unitString += (unitString.length() == 0 ? "" : ",") + units[i].getId();
            if (units[i].getNotify() == 1)
                pushUnitString += (pushUnitString.length() == 0 ? "" : ",") + units[i].getId();
        }
        builder.add("unit", unitString);
        builder.add("push_unit", pushUnitString);

        // Reuses the call variable; the answer request is already enqueued and runs on its own.
        call = apiInterface.postParamsApi(this.getString(R.string.url_send_favorite), builder.build());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // Set on a successful reply, as with registeredEnquete. A failure leaves it at false,
                // the value onCreate resets it to.
                if (response.isSuccessful()) sp.edit().putBoolean("registeredFavorite", true).commit();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) { }
        });
    }

    /**
     * Runs when the video view becomes visible; opens the cached movie, prepares the player and,
     * on completion, runs animVideoEnd on the view so the sequence moves on.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("StartActivity", "surfaceCreated");
        try {
            // The file is opened by path in the cache dir and handed to the player by descriptor.
            FileInputStream fis = new FileInputStream(new File(getCacheDir(), d_opening.getMovie()).getAbsolutePath());
            // reset returns the player to its idle state so a data source can be set.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.setDisplay(videoView.getHolder());
            // prepare blocks until the player is ready to play the file.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            // The end animation's onAnimationEnd call continues the launch sequence.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoView.startAnimation(animVideoEnd);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops playback when the surface goes away, leaving the player for onDestroy to release.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
    }
}
