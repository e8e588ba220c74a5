/*
 * Creates and upgrades the app's local SQLite database by extending the platform's
 * SQLiteOpenHelper. The platform calls onCreate when no database file exists, and calls onUpgrade
 * when the version stored in the file is lower than VERSION. onCreate builds every table in one
 * transaction using create-if-not-exists statements, so it can be rerun on an existing file
 * without touching tables already there. onUpgrade drops some tables, patches the news table for
 * old installs and then calls onCreate, which recreates what was dropped. The row classes in this
 * package read these tables by column position, so the column order here is part of their
 * contract.
 */
package jp.co.valvavio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Schema version handed to the helper. The platform compares it with the number stored in the
	 * database file; any larger value makes it call onUpgrade on the next open. A value below a
	 * device's stored number sends the helper to its downgrade path instead, which by default
	 * refuses to open the file.
	 */
	static final int VERSION = 2021012701;

	/**
	 * Name of the database file the helper opens. Changing it would make the helper start a new
	 * empty database rather than open the existing one.
	 */
	private static final String DB_NAME = "PROTERAS";
	private Context context;

	/**
	 * Only records the arguments; the database file is not opened or created until a caller asks
	 * the helper for a readable or writable database.
	 */
	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every table below is created inside this one transaction. If any statement throws,
		// endTransaction in the finally block runs without the success mark and rolls all of them
		// back, so the file never holds half of the schema.
		db.beginTransaction();
		// Column order in each statement matters because the D_ row classes read results by index.
		// The keys differ between tables. flyer keys on branch, so it holds at most one row per
		// branch. funds keys on the pair of date and id. alarm_data and bookmark assign their own
		// ids through autoincrement. The four log tables have no key at all, so the same id can be
		// logged any number of times.
		try {
			// サイドメニュー
			db.execSQL(
					"create table if not exists side_menu (" +
							"  `id` integer primary key not null" +
							", `title` String not null" +
							", `tab_menu` integer default 0" +
							", `url` String not null" +
							", `image` String not null" +
							", `text` String not null" +
							", `sort` integer default 0" +
							", `modified` datetime not null" +
							")"
			);

			// タブメニュー
			db.execSQL(
					"create table if not exists tab_menu (" +
							"  `id` integer primary key not null" +
							", `title` String not null" +
							", `icon_default` String not null" +
							", `icon_tapped` String not null" +
							", `icon_selected` String not null" +
							", `color_default` String not null" +
							", `color_tapped` String not null" +
							", `color_selected` String not null" +
							", `url` String not null" +
							", `image` String not null" +
							", `text` String not null" +
							", `sort` integer default 0" +
							", `modified` datetime not null" +
							", `is_new` integer default 1" +
							")"
			);

			// 各種設定値
			db.execSQL(
					"create table if not exists setting (" +
							"  `id` integer primary key not null" +
							", `title` String not null" +
							", `value` String not null" +
							", `rule` String not null" +
							", `modified` datetime not null" +
							")"
			);

			// オープン画面
			db.execSQL(
					"create table if not exists opening (" +
							"  `id` integer primary key not null" +
							", `logo` String not null" +
							", `movie` String not null" +
							", `images` String not null" +
							", `url` String not null" +
							", `rule` String not null" +
							", `modified` datetime not null" +
							")"
			);

			// インフォメーション
			db.execSQL(
					"create table if not exists information (" +
							"  `id` integer primary key not null" +
							", `branch` integer not null" +
							", `title` String not null" +
							", `image` String not null" +
							", `content` String not null" +
							", `url` String not null" +
							", `startdate` datetime not null" +
							", `enddate` datetime not null" +
							", `modified` datetime not null" +
							", `is_new` integer default 1" +
							")"
			);

			// 遊技
			db.execSQL(
					"create table if not exists play_type (" +
							"  `id` integer primary key not null" +
							", `name` String not null" +
							", `sort` integer not null" +
							")"
			);

			// エリア
			db.execSQL(
					"create table if not exists area (" +
							"  `id` integer primary key not null" +
							", `name` String not null" +
							", `sort` integer not null" +
							")"
			);

			// 支店
			db.execSQL(
					"create table if not exists branch (" +
							"  `id` integer primary key not null" +
							", `name` String not null" +
							", `area` integer default 0" +
							", `lat` real default 0" +
							", `lon` real default 0" +
							", `relation` String not null" +
							", `relation_unit` String not null" +
							", `outer_url` String not null" +
							", `image` String not null" +
							", `text` String not null" +
							", `place` String not null" +
							", `phone` String not null" +
							", `modified` String not null" +
							")"
			);

			// ニュース
			db.execSQL(
					"create table if not exists news (" +
							"  `id` integer primary key not null" +
							", `branch` integer not null" +
							", `title` String not null" +
							", `content` String not null" +
							", `startdate` datetime not null" +
							", `enddate` datetime not null" +
							", `modified` datetime not null" +
							", `is_new` integer default 1" +
							", `free_page_url` String not null default ''" +
							")"
			);

			// アンケート
			db.execSQL(
					"create table if not exists enquete (" +
							"  `id` integer primary key not null" +
							", `type` String not null" +
							", `title` String not null" +
							", `option` String not null" +
							", `selected` integer default 0" +
							", `sort` integer not null" +
							")"
			);

			// カメラ
			db.execSQL(
					"create table if not exists camera (" +
							"  `id` integer primary key not null" +
							", `title` String not null" +
							", `image` String not null" +
							", `sort` integer not null" +
							")"
			);

			// アラーム
			db.execSQL(
					"create table if not exists alarm (" +
							"  `id` integer primary key not null" +
							", `title` String not null" +
							", `sound` String not null" +
							", `sort` integer not null" +
							")"
			);

			// お気に入りエリア
			db.execSQL(
					"create table if not exists favorite_area (" +
							"  `id` integer primary key not null" +
							", `name` String not null" +
							", `url` String not null" +
							", `notify` integer default 1" +
							", `sort` integer not null" +
							")"
			);

			// お気に入り支店
			db.execSQL(
					"create table if not exists favorite_branch (" +
							"  `id` integer primary key not null" +
							", `name` String not null" +
							", `url` String not null" +
							", `notify` integer default 1" +
							", `sort` integer not null" +
							")"
			);

			// お気に入り機種
			db.execSQL(
					"create table if not exists favorite_machine (" +
							"  `id` integer primary key not null" +
							", `name` String not null" +
							", `url` String not null" +
							", `notify` integer default 1" +
							", `sort` integer not null" +
							")"
			);

			// お気に入り導入
			db.execSQL(
					"create table if not exists favorite_unit (" +
							"  `id` integer primary key not null" +
							", `name` String not null" +
							", `url` String not null" +
							", `notify` integer default 1" +
							", `sort` integer not null" +
							")"
			);

			// アラームデータ
			db.execSQL(
					"create table if not exists alarm_data (" +
							" `id` integer primary key autoincrement not null" +
							", `hour` integer default 0" +
							", `min`  integer default 0" +
							", `type` text" +
							", `date_mon` integer default 0" +
							", `date_tue` integer default 0" +
							", `date_wed` integer default 0" +
							", `date_thu` integer default 0" +
							", `date_fri` integer default 0" +
							", `date_sat` integer default 0" +
							", `date_sun` integer default 0" +
							", `flag_act` integer default 0" +
							", `flag_next` integer default 0" +
							", `sound` text" +
							")"
			);

			// タブメニューアイコン押下時のログ
			db.execSQL(
					"create table if not exists tab_memu_log (" +
							"  `id` integer not null" +
							", `modified` datetime not null" +
							")"
			);

			// Flyer
			db.execSQL(
					"create table if not exists flyer (" +
							"  `branch` integer primary key not null" +
							", `id` integer not null" +
							", `image` String not null" +
							", `startdate` datetime not null" +
							", `enddate` datetime not null" +
							", `modified` datetime not null" +
							", `link_button1_title` String not null" +
							", `link_button1_url` String not null" +
							", `link_button2_title` String not null" +
							", `link_button2_url` String not null" +
							")"
			);

			// プッシュログ
			db.execSQL(
					"create table if not exists push_log (" +
							"  `id` integer not null" +
							", `modified` datetime not null" +
							")"
			);
			// ニュースログ
			db.execSQL(
					"create table if not exists news_log (" +
							"  `id` integer not null" +
							", `modified` datetime not null" +
							")"
			);

			// 店舗選択時のログ
			db.execSQL(
					"create table if not exists branch_log (" +
							"  `id` integer not null" +
							", `modified` datetime not null" +
							")"
			);

			// 資金管理
			db.execSQL(
					"create table if not exists funds (" +
							"  `date` datetime not null" +
							", `id` integer not null" +
							", `branch_name` String not null" +
							", `machine_name` String not null" +
							", `bet` integer default 0" +
							", `refund` integer default 0" +
							", `memo` String not null" +
							", `modified` datetime not null" +
							", primary key (`date`, `id`)" +
							")"
			);

			// ブックマーク
			db.execSQL(
					"create table if not exists bookmark (" +
							"  `id` integer primary key autoincrement not null" +
							", `title` String not null" +
							", `url` String not null" +
							")"
			);
			// Reached only after every statement above has run without throwing; this is the mark
			// endTransaction checks before committing.
			db.setTransactionSuccessful();
		} finally {
			// Runs whether or not a statement threw: it commits when success was marked and rolls
			// back otherwise.
			db.endTransaction();
		}
	}

	/**
	 * The helper calls this with oldVersion set to the number stored in the file and newVersion
	 * set to VERSION.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DBHelper", "DATABASE UPGRADE FROM " + oldVersion + " TO " + newVersion);
		// flyer is dropped on every upgrade, whatever oldVersion is, so stored flyer rows are lost
		// and onCreate brings the table back empty. The drops and the column change below sit in
		// one transaction so they commit together before onCreate runs.
		db.beginTransaction();

		// FLYER
		db.execSQL("drop table if exists flyer");

		// GPSプッシュ
		db.execSQL("drop table if exists gps_push");
		// gps_push and gps_push_branch are dropped but not recreated, since onCreate has no
		// statements for them.
		db.execSQL("drop table if exists gps_push_branch");


		// ニュースページ用URLの追加
		if (oldVersion < 2014111701) {
			// Only files stored under a number below 2014111701 get this column. For example, a
			// file at 2014111700 runs the alter, while one at 2014111701 or higher skips it. The
			// alter must come before onCreate, because onCreate's create-if-not-exists does
			// nothing when news already exists and so would never add the column. SQLite needs the
			// empty default to add a not-null column, because existing rows must receive a value.
			db.execSQL("alter table news add `free_page_url` String not null default ''");
		}

		// Commits the drops and the column change before onCreate opens its own transaction.
		db.setTransactionSuccessful();
		db.endTransaction();

		// Recreates flyer and any other table missing from the file. Tables that already exist are
		// skipped and keep their rows and columns, so any other change to an existing table needs
		// its own statement above.
		onCreate(db);

	}

}
