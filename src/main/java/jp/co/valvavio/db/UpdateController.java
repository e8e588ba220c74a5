/*
 * Turns a server JSON feed into in-memory row arrays, queues media files that are missing from the
 * app cache for download, and then rewrites the local SQLite tables from those arrays in one
 * transaction. Callers run parseJson first, may then read getDownloadUrl and getSavePath, and then
 * call registerDb, which writes the arrays parseJson filled; a non-null d_side_menu is the single
 * signal that parsing finished. registerDb compares the old rows with the new ones to collect
 * cache files that no new row references, and deletes them after the table writes. The download
 * and delete lists are fields that are only ever appended to, so one instance accumulates entries
 * across repeated calls. Every file name is resolved under the cache directory and checked with
 * isInCacheDir before it is queued or deleted.
 */
package jp.co.valvavio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.valvavio.R;
import jp.co.valvavio.util.OriginalUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//DB書き込み用コントローラ
public class UpdateController {

    /**
     * Set once in the constructor; every later method reads the cache directory and string
     * resources through it, and registerDb opens the database helper with it.
     */
    private Context context = null;
    /**
     * Download URLs queued by parseJson. Entry i pairs with savePath entry i, because every place
     * that adds to one list adds to the other right after.
     */
    private ArrayList<String> downloadUrl;      // ダウンロードURL
    /**
     * Cache-relative file names for the queued downloads, kept in the same order as downloadUrl.
     */
    private ArrayList<String> savePath;         // ファイル保存パス
    /**
     * Cache-relative names of files that registerDb found no new row still using; those files are
     * removed from the cache after the table writes.
     */
    private ArrayList<String> deletePath;       // ファイル削除パス

    /**
     * One parsed array per table, filled by parseJson and written by registerDb. d_side_menu also
     * serves as the success flag: it stays null until parsing succeeds and is reset to null on any
     * parse error.
     */
    private D_side_menu[]       d_side_menu;
    private D_tab_menu[]        d_tab_menu;
    private D_setting[]         d_setting;
    private D_opening[]         d_opening;
    private D_information[]     d_information;
    private D_play_type[]       d_play_type;
    private D_branch[]          d_branch;
    private D_area[]            d_area;
    private D_news[]            d_news;
    private D_enquete[]         d_enquete;
    private D_camera[]          d_camera;
    private D_alarm[]           d_alarm;
    private D_flyer[]           d_flyer;

    /**
     * The cache directory is created up front, so the existence and canonical-path checks below,
     * and the downloads that follow, can assume it exists; the result of mkdirs is ignored.
     */
    public UpdateController(Context context) {
        this.context = context;

        // キャッシュデレクトリを生成
        context.getCacheDir().mkdirs();

        // The three lists start empty and are never cleared, so one controller collects entries
        // from every parseJson and registerDb call made on it.
        downloadUrl = new ArrayList<String>();
        savePath    = new ArrayList<String>();
        deletePath  = new ArrayList<String>();
    }

    /**
     * キャッシュディレクトリ配下のファイルか判定
     */
    private boolean isInCacheDir(File file) {
        try {
            // Both sides are canonicalised so that ".", ".." and symbolic links are resolved
            // before comparing. The trailing separator makes a sibling directory whose name merely
            // starts with the cache name fail: the base ".../cache/" does not prefix
            // ".../cache2/a.png".
            String base = context.getCacheDir().getCanonicalPath() + File.separator;
            // Example: the feed value "data/a.png" resolves to ".../cache/data/a.png" and passes,
            // while "../files/x" resolves outside the cache and returns false, so the caller skips
            // it.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the cache, so callers neither
            // download nor delete it.
            return false;
        }
    }

    /**
     * JSONパース
     */
    public void parseJson(String str_result) {
        // A null body leaves every array unset, so a later registerDb finds d_side_menu null and
        // returns false.
        if (str_result == null) return ;
        // Bodies shorter than three characters are ignored like null; for example "{}" has two
        // characters.
        if (str_result.length() < 3) return ;

        // Feed file values are relative names. Each download URL is this base with the value
        // appended, for example base + "data/icon.png".
        String base_url = context.getResources().getString(R.string.url_getdata_base);

        // Sections are parsed in a fixed order and every key is required. A missing key or wrong
        // type throws JSONException, which ends parsing at that section and clears d_side_menu, so
        // registerDb writes nothing and returns false. Download entries queued by earlier sections
        // stay queued.
        try {
            // 返戻されたJSONオブジェクトの構築
            JSONObject root = new JSONObject(str_result);

            // side_menu
            JSONArray jsonArray = root.getJSONArray("side_menu");
            // The array is sized from the JSON length, so an empty JSON array yields a zero-length
            // array rather than null. d_side_menu then stays non-null, and registerDb simply
            // empties the side_menu table.
            d_side_menu = new D_side_menu[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_side_menu[i] = new D_side_menu();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_side_menu[i].setId(jsonData.getInt("id"));
                d_side_menu[i].setTitle(jsonData.getString("title"));
                d_side_menu[i].setTabMenu(jsonData.getInt("tab_menu"));
                d_side_menu[i].setUrl(jsonData.getString("url"));
                d_side_menu[i].setImage(jsonData.getString("image"));
                d_side_menu[i].setText(jsonData.getString("text"));
                d_side_menu[i].setSort(jsonData.getInt("sort"));
                d_side_menu[i].setModified(jsonData.getString("modified"));
            }
            // One log line marks each finished section, so the last line printed shows how far a
            // failed parse got.
            Log.d("StartActivity", ">>>OK side_menu");

            // tab_menu
            jsonArray = root.getJSONArray("tab_menu");
            d_tab_menu =new D_tab_menu[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_tab_menu[i] = new D_tab_menu();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_tab_menu[i].setId(jsonData.getInt("id"));
                d_tab_menu[i].setTitle(jsonData.getString("title"));
                d_tab_menu[i].setIconDefault(jsonData.getString("icon_default"));
                d_tab_menu[i].setIconTapped(jsonData.getString("icon_tapped"));
                d_tab_menu[i].setIconSelected(jsonData.getString("icon_selected"));
                d_tab_menu[i].setColorDefault(jsonData.getString("color_default"));
                d_tab_menu[i].setColorTapped(jsonData.getString("color_tapped"));
                d_tab_menu[i].setColorSelected(jsonData.getString("color_selected"));
                d_tab_menu[i].setUrl(jsonData.getString("url"));
                d_tab_menu[i].setImage(jsonData.getString("image"));
                d_tab_menu[i].setText(jsonData.getString("text"));
                d_tab_menu[i].setSort(jsonData.getInt("sort"));
                d_tab_menu[i].setModified(jsonData.getString("modified"));

                // アイコン画像はキャッシュにない場合だけ登録
                if (d_tab_menu[i].getIconDefault().length() > 0) {
                    // An entry is queued only when its name is non-empty, the file is not yet in
                    // the cache and the name resolves inside the cache. A file that is already
                    // cached is never fetched again here, even when the server content under that
                    // name changes. Names with subfolders, such as "data/x.png", map to matching
                    // subfolders of the cache.
                    File file = new File(context.getCacheDir().getAbsolutePath(), d_tab_menu[i].getIconDefault());
                    if (!file.exists() && isInCacheDir(file)) {
                        // Duplicates are not filtered: two tabs that name the same missing file
                        // queue it twice.
                        downloadUrl.add(base_url + d_tab_menu[i].getIconDefault());
                        savePath.add(d_tab_menu[i].getIconDefault());
                    }
                }
                if (d_tab_menu[i].getIconTapped().length() > 0) {
                    File file = new File(context.getCacheDir().getAbsolutePath(), d_tab_menu[i].getIconTapped());
                    if (!file.exists() && isInCacheDir(file)) {
                        downloadUrl.add(base_url + d_tab_menu[i].getIconTapped());
                        savePath.add(d_tab_menu[i].getIconTapped());
                    }
                }
                if (d_tab_menu[i].getIconSelected().length() > 0) {
                    File file = new File(context.getCacheDir().getAbsolutePath(), d_tab_menu[i].getIconSelected());
                    if (!file.exists() && isInCacheDir(file)) {
                        downloadUrl.add(base_url + d_tab_menu[i].getIconSelected());
                        savePath.add(d_tab_menu[i].getIconSelected());
                    }
                }
                // The tab image is queued the same way as the icons, but registerDb tracks only
                // old icon names for deletion, not old images.
                if (d_tab_menu[i].getImage().length() > 0) {
                    File file = new File(context.getCacheDir().getAbsolutePath(), d_tab_menu[i].getImage());
                    if (!file.exists() && isInCacheDir(file)) {
                        downloadUrl.add(base_url + d_tab_menu[i].getImage());
                        savePath.add(d_tab_menu[i].getImage());
                    }
                }
            }
            Log.d("StartActivity", ">>>OK tab_menu");

            // setting
            jsonArray = root.getJSONArray("setting");
            d_setting = new D_setting[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_setting[i] = new D_setting();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_setting[i].setId(jsonData.getInt("id"));
                d_setting[i].setTitle(jsonData.getString("title"));
                d_setting[i].setValue(jsonData.getString("value"));
                d_setting[i].setRule(jsonData.getString("rule"));
                d_setting[i].setModified(jsonData.getString("modified"));

                // data/配下でキャッシュにないファイルを登録
                if (d_setting[i].getValue().startsWith("data/")) {
                    // Only values with the "data/" prefix are treated as files; other setting
                    // values are plain data and are never queued. The title test below uses
                    // indexOf on one comma-joined string, so it passes for "sound_swipe" and
                    // "sound_menu", and also for any title that occurs as a substring of that
                    // text.
                    File file = new File(context.getCacheDir().getAbsolutePath(), d_setting[i].getValue());
                    if (!file.exists() && isInCacheDir(file)) {
                        // sound_swipe・sound_menuのみ対象
                        if ("sound_swipe,sound_menu".indexOf(d_setting[i].getTitle()) != -1) {
                            downloadUrl.add(base_url + d_setting[i].getValue());
                            savePath.add(d_setting[i].getValue());
                        }
                    }
                }
            }
            Log.d("StartActivity", ">>>OK setting");

            // opening
            jsonArray = root.getJSONArray("opening");
            // Opening rows carry no id. registerDb matches them only by movie name when it decides
            // which old movie files to delete.
            d_opening = new D_opening[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_opening[i] = new D_opening();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_opening[i].setLogo(jsonData.getString("logo"));
                d_opening[i].setMovie(jsonData.getString("movie"));
                d_opening[i].setImages(jsonData.getString("images"));
                d_opening[i].setUrl(jsonData.getString("url"));
                d_opening[i].setRule(jsonData.getString("rule"));
                d_opening[i].setModified(jsonData.getString("modified"));

                // 動画だけ登録
                if (d_opening[i].getMovie().length() > 0) {
                    File file = new File(context.getCacheDir().getAbsolutePath(), d_opening[i].getMovie());
                    if (!file.exists() && isInCacheDir(file)) {
                        downloadUrl.add(base_url + d_opening[i].getMovie());
                        savePath.add(d_opening[i].getMovie());
                    }
                }
            }
            Log.d("StartActivity", ">>>OK opening");

            // information
            jsonArray = root.getJSONArray("information");
            // Nothing from information rows is queued for download; the image value is only stored
            // in the table.
            d_information = new D_information[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_information[i] = new D_information();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_information[i].setId(jsonData.getInt("id"));
                d_information[i].setBranch(jsonData.getInt("branch"));
                d_information[i].setTitle(jsonData.getString("title"));
                d_information[i].setImage(jsonData.getString("image"));
                d_information[i].setContent(jsonData.getString("content"));
                d_information[i].setUrl(jsonData.getString("url"));
                d_information[i].setStartdate(jsonData.getString("startdate"));
                d_information[i].setEnddate(jsonData.getString("enddate"));
                d_information[i].setModified(jsonData.getString("modified"));
            }
            Log.d("StartActivity", ">>>OK information");

            // play_type
            jsonArray = root.getJSONArray("play_type");
            d_play_type = new D_play_type[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_play_type[i] = new D_play_type();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_play_type[i].setId(jsonData.getInt("id"));
                d_play_type[i].setName(jsonData.getString("name"));
                d_play_type[i].setSort(jsonData.getInt("sort"));
            }
            Log.d("StartActivity", ">>>OK play_type");

            // branch
            jsonArray = root.getJSONArray("branch");
            // Branch, camera and flyer rows also carry image values that are stored as text and
            // not queued for download.
            d_branch = new D_branch[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_branch[i] = new D_branch();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_branch[i].setId(jsonData.getInt("id"));
                d_branch[i].setName(jsonData.getString("name"));
                d_branch[i].setArea(jsonData.getInt("area"));
                // lat and lon are read as doubles and later bound with bindDouble, so their
                // fractional part is kept.
                d_branch[i].setLat(jsonData.getDouble("lat"));
                d_branch[i].setLon(jsonData.getDouble("lon"));
                d_branch[i].setRelation(jsonData.getInt("relation"));
                d_branch[i].setRelationUnit(jsonData.getInt("relation_unit"));
                d_branch[i].setOuterUrl(jsonData.getString("outer_url"));
                d_branch[i].setImage(jsonData.getString("image"));
                d_branch[i].setText(jsonData.getString("text"));
                d_branch[i].setPlace(jsonData.getString("place"));
                d_branch[i].setPhone(jsonData.getString("phone"));
                d_branch[i].setModified(jsonData.getString("modified"));
            }
            Log.d("StartActivity", ">>>OK branch");

            // area
            jsonArray = root.getJSONArray("area");
            // The area ids parsed here decide which favourite areas survive in registerDb.
            d_area = new D_area[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_area[i] = new D_area();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_area[i].setId(jsonData.getInt("id"));
                d_area[i].setName(jsonData.getString("name"));
                d_area[i].setSort(jsonData.getInt("sort"));
            }
            Log.d("StartActivity", ">>>OK area");

            // news
            jsonArray = root.getJSONArray("news");
            d_news = new D_news[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_news[i] = new D_news();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_news[i].setId(jsonData.getInt("id"));
                d_news[i].setBranch(jsonData.getInt("branch"));
                d_news[i].setTitle(jsonData.getString("title"));
                d_news[i].setContent(jsonData.getString("content"));
                d_news[i].setStartdate(jsonData.getString("startdate"));
                d_news[i].setEnddate(jsonData.getString("enddate"));
                d_news[i].setModified(jsonData.getString("modified"));
                d_news[i].setFreePageUrl(jsonData.getString("free_page_url"));
            }
            Log.d("StartActivity", ">>>OK news");

            // enquete
            jsonArray = root.getJSONArray("enquete");
            d_enquete = new D_enquete[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_enquete[i] = new D_enquete();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_enquete[i].setId(jsonData.getInt("id"));
                d_enquete[i].setType(jsonData.getString("type"));
                d_enquete[i].setTitle(jsonData.getString("title"));
                d_enquete[i].setOption(jsonData.getString("option"));
                d_enquete[i].setSort(jsonData.getInt("sort"));
            }
            Log.d("StartActivity", ">>>OK enquete");

            // camera
            jsonArray = root.getJSONArray("camera");
            d_camera = new D_camera[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_camera[i] = new D_camera();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_camera[i].setId(jsonData.getInt("id"));
                d_camera[i].setTitle(jsonData.getString("title"));
                d_camera[i].setImage(jsonData.getString("image"));
                d_camera[i].setSort(jsonData.getInt("sort"));
            }
            Log.d("StartActivity", ">>>OK camera");

            // alarm
            jsonArray = root.getJSONArray("alarm");
            d_alarm = new D_alarm[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                d_alarm[i] = new D_alarm();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_alarm[i].setId(jsonData.getInt("id"));
                d_alarm[i].setTitle(jsonData.getString("title"));
                d_alarm[i].setSound(jsonData.getString("sound"));
                d_alarm[i].setSort(jsonData.getInt("sort"));

                // サウンドはキャッシュにない場合だけ登録
                if (d_alarm[i].getSound().length() > 0) {
                    // Alarm sounds follow the same cache rule as the tab icons; registerDb later
                    // queues old sound files that no new alarm uses for deletion.
                    File file = new File(context.getCacheDir().getAbsolutePath(), d_alarm[i].getSound());
                    if (!file.exists() && isInCacheDir(file)) {
                        downloadUrl.add(base_url + d_alarm[i].getSound());
                        savePath.add(d_alarm[i].getSound());
                    }
                }
            }
            Log.d("StartActivity", ">>>OK alarm");

            // flyer
            jsonArray = root.getJSONArray("flyer");
            // flyer is the last section, so reaching its log line means every array has been
            // filled.
            d_flyer = new D_flyer[jsonArray.length()];
            for(int i = 0; i < jsonArray.length(); i++){
                d_flyer[i] = new D_flyer();
                JSONObject jsonData = jsonArray.getJSONObject(i);
                d_flyer[i].setId(jsonData.getInt("id"));
                d_flyer[i].setBranch(jsonData.getInt("branch"));
                d_flyer[i].setImage(jsonData.getString("image"));
                d_flyer[i].setStartdate(jsonData.getString("startdate"));
                d_flyer[i].setEnddate(jsonData.getString("enddate"));
                d_flyer[i].setModified(jsonData.getString("modified"));
                d_flyer[i].setLinkButton1Title(jsonData.getString("link_button1_title"));
                d_flyer[i].setLinkButton1Url(jsonData.getString("link_button1_url"));
                d_flyer[i].setLinkButton2Title(jsonData.getString("link_button2_title"));
                d_flyer[i].setLinkButton2Url(jsonData.getString("link_button2_url"));
            }
            Log.d("StartActivity", ">>>OK flyer");

        } catch (JSONException jsone) {
            // The stack trace goes to standard output rather than the Android log.
            jsone.printStackTrace(System.out);
            d_side_menu = null;
        }
    }

    /**
     * 更新が必要なファイルURL取得
     */
    public ArrayList<String> getDownloadUrl() {
        // Returns the live field, not a copy. Entries from every parseJson call stay in it, and
        // any change a caller makes is seen by this controller.
        return downloadUrl;
    }

    /**
     * 更新が必要なファイルパス取得
     */
    public ArrayList<String> getSavePath() {
        // The same live list that parseJson appends to; entry i here is the save name for entry i
        // of getDownloadUrl.
        return savePath;
    }

    /**
     * DB登録
     */
    public boolean registerDb() {
        Log.d("StartActivity", "-------------------------------------registerDb");
        // A new helper and connection are opened on each call and closed before returning, so no
        // database stays open between calls.
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All table changes below run inside this one transaction. They are kept only if
        // setTransactionSuccessful runs before endTransaction in the finally block.
        db.beginTransaction();
        // Nothing parsed (no body, or a feed parseJson could not read whole) is no registration.
        boolean result = d_side_menu != null;
        try {
            // stmt is assigned only inside the d_side_menu block. That makes it the marker that
            // the writes ran, and it decides the commit below.
            SQLiteStatement stmt = null;

            // Only d_side_menu is checked: it is null when nothing was parsed or a section failed.
            if (d_side_menu != null) {
                // side_menu削除＆登録
                db.execSQL("delete from `side_menu`");
                // With no column list given, the eight parameters bind in the table's declared
                // column order. The delete before it makes this a full replace, so rows missing
                // from the feed disappear.
                stmt = db.compileStatement("insert or replace into side_menu values(?,?,?,?,?,?,?,?)");
                for (int i = 0; i < d_side_menu.length; i++) {
                    stmt.bindLong(1, d_side_menu[i].getId());
                    stmt.bindString(2, d_side_menu[i].getTitle());
                    stmt.bindLong(3, d_side_menu[i].getTabMenu());
                    stmt.bindString(4, d_side_menu[i].getUrl());
                    stmt.bindString(5, d_side_menu[i].getImage());
                    stmt.bindString(6, d_side_menu[i].getText());
                    stmt.bindLong(7, d_side_menu[i].getSort());
                    stmt.bindString(8, d_side_menu[i].getModified());
                    stmt.executeInsert();
                }

                // tab_menu更新＆登録（アイコン画像は未更新のものを削除）
                D_tab_menu tab_menu = new D_tab_menu();
                // The old rows must be read before the delete below; otherwise the old icon names
                // needed for cleanup would already be gone. Only rows with an id above zero are
                // compared.
                D_tab_menu[] tmp_menu = tab_menu.getFromDb(db, "select * from tab_menu where `id`>0 order by `sort`");
                // One flag per old row for each icon role, parallel to tmp_menu by index.
                boolean[] tmp_default  = new boolean[tmp_menu.length];
                boolean[] tmp_tapped   = new boolean[tmp_menu.length];
                boolean[] tmp_selected = new boolean[tmp_menu.length];
                // Every old icon starts marked for deletion. It is unmarked when any new row uses
                // the same file name in any icon role, so an old default icon reused only as a new
                // tapped icon is kept. Example: old default "a.png" with new tapped "a.png" keeps
                // a.png, and any old tapped icon not named by a new icon is dropped.
                Arrays.fill(tmp_default, true);
                Arrays.fill(tmp_tapped, true);
                Arrays.fill(tmp_selected, true);
                // The table is cleared only after the old rows and flags are captured; the inserts
                // refill it inside the same transaction.
                db.execSQL("delete from `tab_menu`");
                stmt = db.compileStatement("insert or replace into tab_menu (`id`,`title`,`icon_default`,`icon_tapped`,`icon_selected`,`color_default`,`color_tapped`,`color_selected`,`url`,`image`,`text`,`sort`,`modified`) " +
                        "values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
                for (int i = 0; i < d_tab_menu.length; i++) {
                    // Empty names are part of this list too, so an old empty icon name is unmarked
                    // whenever any new tab has an empty icon in any role.
                    List<String> icons = Arrays.asList(d_tab_menu[i].getIconDefault(), d_tab_menu[i].getIconTapped(), d_tab_menu[i].getIconSelected());
                    for (int j = 0; j < tmp_menu.length; j++) {
                        if (icons.contains(tmp_menu[j].getIconDefault()))
                            tmp_default[j] = false;
                        if (icons.contains(tmp_menu[j].getIconTapped()))
                            tmp_tapped[j] = false;
                        if (icons.contains(tmp_menu[j].getIconSelected()))
                            tmp_selected[j] = false;
                    }
                    stmt.bindLong(1, d_tab_menu[i].getId());
                    stmt.bindString(2, d_tab_menu[i].getTitle());
                    stmt.bindString(3, d_tab_menu[i].getIconDefault());
                    stmt.bindString(4, d_tab_menu[i].getIconTapped());
                    stmt.bindString(5, d_tab_menu[i].getIconSelected());
                    stmt.bindString(6, d_tab_menu[i].getColorDefault());
                    stmt.bindString(7, d_tab_menu[i].getColorTapped());
                    stmt.bindString(8, d_tab_menu[i].getColorSelected());
                    stmt.bindString(9, d_tab_menu[i].getUrl());
                    stmt.bindString(10, d_tab_menu[i].getImage());
                    stmt.bindString(11, d_tab_menu[i].getText());
                    stmt.bindLong(12, d_tab_menu[i].getSort());
                    stmt.bindString(13, d_tab_menu[i].getModified());
                    stmt.executeInsert();
                }
                // Unused old icon names are only queued here; the files themselves are removed
                // after the table writes.
                for (int i = 0; i < tmp_menu.length; i++) {
                    if (tmp_default[i])  deletePath.add(tmp_menu[i].getIconDefault());
                    if (tmp_tapped[i])   deletePath.add(tmp_menu[i].getIconTapped());
                    if (tmp_selected[i]) deletePath.add(tmp_menu[i].getIconSelected());
                }

                // setting削除＆登録（サウンド関係変更時は古いサウンドを削除）
                D_setting setting = new D_setting();
                // The current sound settings are read before the table is cleared. Only non-empty
                // values are selected, so a previously empty sound never queues a deletion.
                D_setting[] tmp_swipe     = setting.getFromDb(db, "select * from setting where `title`='sound_swipe' and length(`value`)>0");
                D_setting[] tmp_menu_open = setting.getFromDb(db, "select * from setting where `title`='sound_menu' and length(`value`)>0");
                // The table is cleared only after both old sound values have been captured.
                db.execSQL("delete from `setting`");
                stmt = db.compileStatement("insert or replace into setting (`id`,`title`,`value`,`rule`,`modified`) values(?,?,?,?,?)");
                for (int i = 0; i < d_setting.length; i++) {
                    if (d_setting[i].getTitle().equals("sound_swipe")) {
                        // Only the first old row found is compared. Example: old sound_swipe
                        // "data/a.mp3" and new "data/b.mp3" queue data/a.mp3 for deletion; when
                        // the feed omits sound_swipe entirely, nothing is queued.
                        if (tmp_swipe.length > 0 && !tmp_swipe[0].getValue().equals(d_setting[i].getValue()))
                            deletePath.add(tmp_swipe[0].getValue());
                    }
                    if (d_setting[i].getTitle().equals("sound_menu")) {
                        if (tmp_menu_open.length > 0 && !tmp_menu_open[0].getValue().equals(d_setting[i].getValue()))
                            deletePath.add(tmp_menu_open[0].getValue());
                    }
                    stmt.bindLong(1, d_setting[i].getId());
                    stmt.bindString(2, d_setting[i].getTitle());
                    stmt.bindString(3, d_setting[i].getValue());
                    stmt.bindString(4, d_setting[i].getRule());
                    stmt.bindString(5, d_setting[i].getModified());
                    stmt.executeInsert();
                }

                // opening更新（動画ファイルは未更新のものを削除）
                D_opening opening = new D_opening();
                // All old opening rows are read before the delete so that their movie names can be
                // compared with the new ones.
                D_opening[] tmp_opening = opening.getFromDb(db, "select * from opening");
                boolean[] tmp_delete = new boolean[tmp_opening.length];
                Arrays.fill(tmp_delete, true);
                db.execSQL("delete from `opening`");
                stmt = db.compileStatement("insert or replace into opening (`logo`,`movie`,`images`,`url`,`rule`,`modified`) values(?,?,?,?,?,?)");
                for (int i = 0; i < d_opening.length; i++) {
                    for (int j = 0; j < tmp_opening.length; j++) {
                        // An old movie is kept when any new opening row names exactly the same
                        // file; otherwise its name goes to deletePath in the loop below.
                        if (tmp_opening[j].getMovie().equals(d_opening[i].getMovie()))
                            tmp_delete[j] = false;
                    }
                    stmt.bindString(1, d_opening[i].getLogo());
                    stmt.bindString(2, d_opening[i].getMovie());
                    stmt.bindString(3, d_opening[i].getImages());
                    stmt.bindString(4, d_opening[i].getUrl());
                    stmt.bindString(5, d_opening[i].getRule());
                    stmt.bindString(6, d_opening[i].getModified());
                    stmt.executeInsert();
                }
                for (int i = 0; i < tmp_opening.length; i++) {
                    if (tmp_delete[i]) deletePath.add(tmp_opening[i].getMovie());
                }

                // information更新＆登録（idが一致してもis_new=0にしてリセットがかかる）
                SQLiteStatement stUpdateInformation = db.compileStatement("update information set `branch`=?,`title`=?,`image`=?,`content`=?,`url`=?,`startdate`=?,`enddate`=?,`modified`=?,is_new=0 where `id`=?");
                SQLiteStatement stInsertInformation = db.compileStatement("insert into information (`id`,`branch`,`title`,`image`,`content`,`url`,`startdate`,`enddate`,`modified`) values(?,?,?,?,?,?,?,?,?)");
                D_information information = new D_information();
                D_information[] tmp_information = information.getFromDb(db, "select * from information");
                // tmp_flag[j] starts false and becomes true when old row j appears in the feed, so
                // the rows still false are the ones deleted below.
                boolean[] tmp_flag = new boolean[tmp_information.length];
                for (int i = 0; i < d_information.length; i++) {
                    boolean isExistsData = false;
                    for (int j = 0; j < tmp_information.length; j++) {
                        // Linear search for each feed row; break stops at the first old row with
                        // that id.
                        if (tmp_information[j].getId() == d_information[i].getId()) {
                            tmp_flag[j] = true;
                            isExistsData = true;
                            break;
                        }
                    }
                    if (isExistsData) {
                        stUpdateInformation.bindLong(1, d_information[i].getBranch());
                        stUpdateInformation.bindString(2, d_information[i].getTitle());
                        stUpdateInformation.bindString(3, d_information[i].getImage());
                        stUpdateInformation.bindString(4, d_information[i].getContent());
                        stUpdateInformation.bindString(5, d_information[i].getUrl());
                        stUpdateInformation.bindString(6, d_information[i].getStartdate());
                        stUpdateInformation.bindString(7, d_information[i].getEnddate());
                        stUpdateInformation.bindString(8, d_information[i].getModified());
                        stUpdateInformation.bindLong(9, d_information[i].getId());
                        OriginalUtil.executeUpdate(stUpdateInformation);
                    } else {
                        stInsertInformation.bindLong(1, d_information[i].getId());
                        stInsertInformation.bindLong(2, d_information[i].getBranch());
                        stInsertInformation.bindString(3, d_information[i].getTitle());
                        stInsertInformation.bindString(4, d_information[i].getImage());
                        stInsertInformation.bindString(5, d_information[i].getContent());
                        stInsertInformation.bindString(6, d_information[i].getUrl());
                        stInsertInformation.bindString(7, d_information[i].getStartdate());
                        stInsertInformation.bindString(8, d_information[i].getEnddate());
                        stInsertInformation.bindString(9, d_information[i].getModified());
                        // A plain insert is used here because this branch runs only for ids that
                        // are not already in the table.
                        stInsertInformation.executeInsert();
                    }
                }
                for (int i = 0; i < tmp_information.length; i++) {
                    // The id is an int taken from the existing row and concatenated into the SQL
                    // text.
                    if (!tmp_flag[i]) db.execSQL("delete from `information` where id=" + tmp_information[i].getId());
                }

                // play_type削除＆登録
                db.execSQL("delete from `play_type`");
                // play_type is replaced wholesale, with no related files or favourites to clean
                // up.
                stmt = db.compileStatement("insert or replace into play_type values(?,?,?)");
                for (int i = 0; i < d_play_type.length; i++) {
                    stmt.bindLong(1, d_play_type[i].getId());
                    stmt.bindString(2, d_play_type[i].getName());
                    stmt.bindLong(3, d_play_type[i].getSort());
                    stmt.executeInsert();
                }

                // area更新＆登録（存在しなくなったIDがあればfavoriteからも削除）
                D_area area = new D_area();
                // Old ids are read before the delete, so ids that no longer exist can be removed
                // from favorite_area once the new rows are in.
                D_area[] tmp_area = area.getFromDb(db, "select * from area");
                boolean[] tmp_exists = new boolean[tmp_area.length];
                db.execSQL("delete from `area`");
                stmt = db.compileStatement("insert or replace into area(`id`,`name`,`sort`) values(?,?,?)");
                for (int i = 0; i < d_area.length; i++) {
                    for (int j = 0; j < tmp_area.length; j++) {
                        if (tmp_area[j].getId() == d_area[i].getId()) {
                            tmp_exists[j] = true;
                            break ;
                        }
                    }
                    stmt.bindLong(1,    d_area[i].getId());
                    stmt.bindString(2,  d_area[i].getName());
                    stmt.bindLong(3,    d_area[i].getSort());
                    stmt.executeInsert();
                }
                for (int i = 0; i < tmp_area.length; i++) {
                    // Example: old ids 1, 2 and 3 with feed ids 1 and 3 leave tmp_exists false
                    // only for 2, so only the favourite row with id 2 is deleted.
                    if (!tmp_exists[i])  db.execSQL("delete from `favorite_area` where id=" + tmp_area[i].getId());
                }

                // branch更新＆登録（存在しなくなったIDがあればfavoriteからも削除）
                D_branch branch = new D_branch();
                // Same scheme as area, with favorite_branch as the dependent table.
                D_branch[] tmp_branch = branch.getFromDb(db, "select * from branch");
                boolean[] tmp_branch_exists = new boolean[tmp_branch.length];
                db.execSQL("delete from `branch`");
                stmt = db.compileStatement("insert or replace into branch (`id`,`name`,`area`,`lat`,`lon`,`relation`,`relation_unit`,`outer_url`,`image`,`text`,`place`,`phone`,`modified`) values(?,?,?,?,?,?,?,?,?,?,?,?,?)");
                for (int i = 0; i < d_branch.length; i++) {
                    for (int j = 0; j < tmp_branch.length; j++) {
                        if (tmp_branch[j].getId() == d_branch[i].getId()) {
                            tmp_branch_exists[j] = true;
                            break ;
                        }
                    }
                    stmt.bindLong(1,    d_branch[i].getId());
                    stmt.bindString(2,  d_branch[i].getName());
                    stmt.bindLong(3,    d_branch[i].getArea());
                    stmt.bindDouble(4,  d_branch[i].getLat());
                    stmt.bindDouble(5,  d_branch[i].getLon());
                    stmt.bindLong(6,    d_branch[i].getRelation());
                    stmt.bindLong(7,    d_branch[i].getRelationUnit());
                    stmt.bindString(8,  d_branch[i].getOuterUrl());
                    stmt.bindString(9,  d_branch[i].getImage());
                    stmt.bindString(10, d_branch[i].getText());
                    stmt.bindString(11, d_branch[i].getPlace());
                    stmt.bindString(12, d_branch[i].getPhone());
                    stmt.bindString(13, d_branch[i].getModified());
                    stmt.executeInsert();
                }
                for (int i = 0; i < tmp_branch.length; i++) {
                    if (!tmp_branch_exists[i]) db.execSQL("delete from `favorite_branch` where id=" + tmp_branch[i].getId());
                }

                // news更新＆登録（idが一致すれば更新、なければ登録）
                SQLiteStatement stUpdateNews = db.compileStatement("update news set `branch`=?,`title`=?,`content`=?,`startdate`=?,`enddate`=?,`modified`=?,`free_page_url`=? where `id`=?");
                // Unlike information, news rows missing from the feed are kept; matching ids are
                // updated and all other ids are inserted.
                SQLiteStatement stInsertNews = db.compileStatement("insert or replace into news (`id`,`branch`,`title`,`content`,`startdate`,`enddate`,`modified`,`free_page_url`) values(?,?,?,?,?,?,?,?)");
                D_news news = new D_news();
                D_news[] tmp_news = news.getFromDb(db, "select * from news");
                for (int i = 0; i < d_news.length; i++) {
                    boolean isExistsData = false;
                    for (int j = 0; j < tmp_news.length; j++) {
                        if (tmp_news[j].getId() == d_news[i].getId()) {
                            isExistsData = true;
                            break;
                        }
                    }
                    if (isExistsData) {
                        stUpdateNews.bindLong(1,    d_news[i].getBranch());
                        stUpdateNews.bindString(2,  d_news[i].getTitle());
                        stUpdateNews.bindString(3,  d_news[i].getContent());
                        stUpdateNews.bindString(4,  d_news[i].getStartdate());
                        stUpdateNews.bindString(5,  d_news[i].getEnddate());
                        stUpdateNews.bindString(6,  d_news[i].getModified());
                        stUpdateNews.bindString(7,  d_news[i].getFreePageUrl());
                        stUpdateNews.bindLong(8, d_news[i].getId());
                        OriginalUtil.executeUpdate(stUpdateNews);
                    } else {
                        stInsertNews.bindLong(1,    d_news[i].getId());
                        stInsertNews.bindLong(2,    d_news[i].getBranch());
                        stInsertNews.bindString(3,  d_news[i].getTitle());
                        stInsertNews.bindString(4,  d_news[i].getContent());
                        stInsertNews.bindString(5,  d_news[i].getStartdate());
                        stInsertNews.bindString(6,  d_news[i].getEnddate());
                        stInsertNews.bindString(7,  d_news[i].getModified());
                        stInsertNews.bindString(8,  d_news[i].getFreePageUrl());
                        stInsertNews.executeInsert();
                    }
                }

                // enquete更新＆登録（idが一致すれば更新、なければ登録）
                SQLiteStatement stUpdateEnquete = db.compileStatement("update enquete set `type`=?,`title`=?,`option`=?,`sort`=? where `id`=?");
                // Enquete follows the news pattern: matching ids are updated, others are inserted,
                // and rows absent from the feed are not deleted.
                SQLiteStatement stInsertEnquete = db.compileStatement("insert or replace into enquete (`id`,`type`,`title`,`option`,`sort`) values(?,?,?,?,?)");
                D_enquete enquete = new D_enquete();
                D_enquete[] tmp_enquete = enquete.getFromDb(db, "select * from enquete");
                for (int i = 0; i < d_enquete.length; i++) {
                    boolean isExistsData = false;
                    for (int j = 0; j < tmp_enquete.length; j++) {
                        if (tmp_enquete[j].getId() == d_enquete[i].getId()) {
                            isExistsData = true;
                            break;
                        }
                    }
                    if (isExistsData) {
                        stUpdateEnquete.bindString(1, d_enquete[i].getType());
                        stUpdateEnquete.bindString(2, d_enquete[i].getTitle());
                        stUpdateEnquete.bindString(3, d_enquete[i].getOption());
                        stUpdateEnquete.bindLong(4,   d_enquete[i].getSort());
                        stUpdateEnquete.bindLong(5,   d_enquete[i].getId());
                        OriginalUtil.executeUpdate(stUpdateEnquete);
                    } else {
                        stInsertEnquete.bindLong(1,    d_enquete[i].getId());
                        stInsertEnquete.bindString(2,  d_enquete[i].getType());
                        stInsertEnquete.bindString(3,  d_enquete[i].getTitle());
                        stInsertEnquete.bindString(4,  d_enquete[i].getOption());
                        stInsertEnquete.bindLong(5,    d_enquete[i].getSort());
                        stInsertEnquete.executeInsert();
                    }
                }

                // camera削除＆登録
                db.execSQL("delete from `camera`");
                // camera is replaced wholesale; its image values are not tracked for cache
                // cleanup.
                stmt = db.compileStatement("insert or replace into camera (`id`,`title`,`image`,`sort`) values(?,?,?,?)");
                for (int i = 0; i < d_camera.length; i++) {
                    stmt.bindLong(1, d_camera[i].getId());
                    stmt.bindString(2, d_camera[i].getTitle());
                    stmt.bindString(3, d_camera[i].getImage());
                    stmt.bindLong(4, d_camera[i].getSort());
                    stmt.executeInsert();
                }

                // alarm更新＆登録（サウンドファイルは未更新のものを削除）
                D_alarm alarm = new D_alarm();
                // Old alarm rows are read before the delete so that their sound files can be
                // compared with the new ones.
                D_alarm[] tmp_alarm = alarm.getFromDb(db, "select * from alarm");
                boolean[] tmp_sound_delete = new boolean[tmp_alarm.length];
                Arrays.fill(tmp_sound_delete, true);
                db.execSQL("delete from `alarm`");
                stmt = db.compileStatement("insert or replace into alarm (`id`,`title`,`sound`,`sort`) values(?,?,?,?)");
                for (int i = 0; i < d_alarm.length; i++) {
                    for (int j = 0; j < tmp_alarm.length; j++) {
                        // Sound names are compared as exact strings; an old sound that any new
                        // alarm uses survives.
                        if (tmp_alarm[j].getSound().equals(d_alarm[i].getSound()))
                            tmp_sound_delete[j] = false;
                        // Logs each old sound with its current delete flag, once for every new
                        // alarm row.
                        Log.d("StartActivity", "tmp_alarm = " + tmp_alarm[j].getSound() + " " + tmp_sound_delete[j]);
                    }
                    stmt.bindLong(1, d_alarm[i].getId());
                    stmt.bindString(2, d_alarm[i].getTitle());
                    stmt.bindString(3, d_alarm[i].getSound());
                    stmt.bindLong(4, d_alarm[i].getSort());
                    stmt.executeInsert();
                }
                for (int i = 0; i < tmp_alarm.length; i++) {
                    // Example: old sounds a.mp3 and b.mp3 with the single new sound b.mp3 queue
                    // only a.mp3.
                    if (tmp_sound_delete[i]) deletePath.add(tmp_alarm[i].getSound());
                }

                // flyer削除＆登録
                db.execSQL("delete from `flyer`");
                // Parameter 1 is branch and parameter 2 is id, following this column list rather
                // than the id-first order used by the other tables.
                stmt = db.compileStatement("insert or replace into flyer (`branch`,`id`,`image`,`startdate`,`enddate`,`modified`,`link_button1_title`,`link_button1_url`,`link_button2_title`,`link_button2_url`) values(?,?,?,?,?,?,?,?,?,?)");
                for(int i = 0; i < d_flyer.length; i++){
                    stmt.bindLong(1, d_flyer[i].getBranch());
                    stmt.bindLong(2, d_flyer[i].getId());
                    stmt.bindString(3, d_flyer[i].getImage());
                    stmt.bindString(4, d_flyer[i].getStartdate());
                    stmt.bindString(5, d_flyer[i].getEnddate());
                    stmt.bindString(6, d_flyer[i].getModified());
                    stmt.bindString(7, d_flyer[i].getLinkButton1Title());
                    stmt.bindString(8, d_flyer[i].getLinkButton1Url());
                    stmt.bindString(9, d_flyer[i].getLinkButton2Title());
                    stmt.bindString(10, d_flyer[i].getLinkButton2Url());
                    stmt.executeInsert();
                }

            }

            // 全て問題なければトランザクション成功
            if (stmt != null) {
                // stmt is non-null only when the d_side_menu block ran, so the commit and a true
                // return value always go together.
                db.setTransactionSuccessful();
                stmt.close();
                Log.d("StartActivity", "-------------------------------------registered successful");
            }

            // キャッシュから削除
            if (deletePath != null && deletePath.size() > 0) {
                for (int i = 0; i < deletePath.size(); i++) {
                    File file = new File(context.getCacheDir(), deletePath.get(i));
                    if (file.exists() && isInCacheDir(file)) {
                        // The result of delete is only logged; a file that fails to delete stays
                        // in place and does not change the return value.
                        boolean isDeleted = file.delete();
                        Log.d("StartActivity", "deleteFile = " + file.getName() + " " + isDeleted);
                    }
                }
            }

        } catch (SQLiteException sqle) {
            // Any SQLite error makes the method return false. The finally block then ends the
            // transaction without the success mark, so every table change rolls back.
            sqle.printStackTrace(System.out);
            result = false;
        } finally {
            // endTransaction commits only when setTransactionSuccessful was called. It runs on
            // every path, so the connection never stays inside a transaction.
            db.endTransaction();
        }
        // The connection is closed after the transaction ends, and the next call opens a new one
        // through DBHelper.
        db.close();

        Log.d("StartActivity", "-------------------------------------registerDb end");
        // True only when parsed data was present and no SQLiteException occurred during the
        // writes.
        return result;
    }
}
