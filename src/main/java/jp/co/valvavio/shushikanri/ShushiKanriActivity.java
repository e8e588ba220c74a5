/*
 * Shows a month calendar of recorded funds with the year's and the month's totals. The user pages
 * months with arrow buttons or a horizontal swipe; tapping a day up to today lists that day's news
 * from a web API and enables opening the input screen for that day. onCreate builds the database
 * helper, preferences and a Retrofit client. onResume then either draws everything through
 * createView or, after a stop longer than the configured limit, hands over to StartActivity.
 * Colours come from the settings table and totals from grouped SQL sums over the funds table; each
 * paging step updates calMonth, both month labels, the adapter and the month total together.
 */
package jp.co.valvavio.shushikanri;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;

import jp.co.valvavio.R;
import jp.co.valvavio.StartActivity;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_branch;
import jp.co.valvavio.db.D_funds;
import jp.co.valvavio.db.D_news;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.util.ApiInterface;
import jp.co.valvavio.util.ExpandableHeightGridView;
import jp.co.valvavio.util.Values;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Acts as its own click listener for every button and its own touch listener for the calendar
 * grid, so onClick and onTouch tell sources apart by comparing view references.
 */
public class ShushiKanriActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener {

	private final String	TAG			= "ShushiKanriActivity";
	/**
	 * Gates only the logging in onTouch; the other Log calls run regardless.
	 */
	private final boolean	DEBUG		= true;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, where Sunday is 1 and Saturday 7, so setNewsList
	 * reaches only the first seven labels.
	 */
	public static final String[]	weekLabel	= new String[]{ "日", "月", "火", "水", "木", "金", "土", "日" };

	private DBHelper				dbHelper;

	private ApiInterface			apiInterface;

	// View
	private ImageView				btnCalendarNext, btnCalendarPrev;
	private TextView				btnSelectYear;
	private ExpandableHeightGridView			calendarMain;
	private LinearLayout			newsLayout;
	private TextView				btnInput;

	private TextView				btnClose;
	private TextView				btnDetailYear;
	private TextView				btnDetailMonth;
	private TextView				lblFundsYear;
	private TextView				lblFundsMonth;
	private TextView				lblYYYYMM;
	private TextView				lblMonth;
	private TextView				lblNews;

	/**
	 * Kept so the day-tap handler can switch the input button between alpha 40 (faded, disabled)
	 * and 255 (enabled).
	 */
	private GradientDrawable		drawableBtnInput;

	/**
	 * Rows from the last parsed news reply; each row's click handler indexes into this array
	 * through the number stored in the row's tag.
	 */
	private D_news[]				d_news;

	// 中央現在時刻
	private Calendar				calNow;
	// 表示中カレンダー日付
	private Calendar				calMonth;
	/**
	 * Held at January 1 of the year whose total is shown; the year detail screen gets this date,
	 * and the year dialog changes only its year.
	 */
	private Calendar				calYear;
	// 選択中カレンダー日付
	private Calendar				calSelected;

	// 追加カレンダーアダプタ
	private CalendarAdapter			adapter;

	// SharedPreference
	private SharedPreferences		sp;
	public static final int			THRESHOLD	= 200;

	// DisplayMetrics
	private DisplayMetrics			dispMetrics;

	// 通常レジューム
	private boolean					normalResume	= false;
	/**
	 * Pads month and day numbers to two digits, e.g. 3 becomes "03", so built dates match the
	 * yyyy-MM-dd text the funds queries search and the intents pass on.
	 */
	private DecimalFormat			df		= new DecimalFormat("00");

	// 使途金色設定
	private String shushiBackgroundColor1 = "#333399";
	/**
	 * These colours, and the one above, stay in force only while the matching settings key is
	 * empty; createView replaces them otherwise, and each must be a string Color.parseColor
	 * accepts.
	 */
	private String shushiTextColor1 = "#ffffff";
	private String shushiBackgroundColor2 = "#ff0066";
	private String shushiTextColor2 = "#ffffff";

	// グリッドスワイブ
	private float			startX				= 0.0f;

	/**
	 * Played on the grid when paging to the previous (prevAnim) or next (nextAnim) month, by arrow
	 * or by swipe alike.
	 */
	private Animation prevAnim, nextAnim;

	/**
	 * Kept as a field so the dialog listener can read the chosen entry by index; each entry must
	 * parse as an integer.
	 */
	private CharSequence[] yearItems;

	/**
	 * Builds only long-lived helpers; views are created later in createView, which the first
	 * onResume runs because normalResume is set true here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which happens later in createView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/*
		 * Initialize
		 */
		dbHelper = new DBHelper(this);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		normalResume = true;

		OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
		// Adds these two headers to every request; rebuilding with the original method and body
		// leaves the request otherwise unchanged.
		okhttpBuilder.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request original = chain.request();
				Request request = original.newBuilder()
						.header("Accept-Language", "jp")
						.header("Content-Type", "application/json; charset=utf-8")
						.method(original.method(), original.body())
						.build();
				return chain.proceed(request);
			}
		});
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		// BODY level logs the headers and full bodies of each request and response.
		loggingInterceptor.level(HttpLoggingInterceptor.Level.BODY);
		okhttpBuilder.addInterceptor(loggingInterceptor);
		OkHttpClient client = okhttpBuilder.build();

		// The scalars converter hands the raw reply over as a String, which setNewsList parses as
		// a JSON array itself.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(getString(R.string.url_getdata_base))
				.client(client)
				.addConverterFactory(ScalarsConverterFactory.create())
				.build();
		apiInterface = retrofit.create(ApiInterface.class);

		// Get DisplayMetrics
		dispMetrics = new DisplayMetrics();
		( (WindowManager) getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay().getMetrics(dispMetrics);

		// 現在時刻を取得
		calNow = Calendar.getInstance();
		// Clears the time fields of today's date. calMonth and each later calSelected are cloned
		// from this and keep the same time fields, so a tap on today compares equal to calNow
		// rather than after it.
		calNow.set(Calendar.HOUR, 0);
		calNow.set(Calendar.MINUTE, 0);
		calNow.set(Calendar.SECOND, 0);
		// カレンダー表示時刻を作成
		calMonth = (Calendar) calNow.clone();

		// アニメーション
		prevAnim = AnimationUtils.loadAnimation(this, R.anim.menu_back);
		nextAnim = AnimationUtils.loadAnimation(this, R.anim.menu_general);
	}

	protected void onResume() {
		super.onResume();
		// When false, the stop lasted longer than the limit: the content is hidden so the old
		// screen is not seen, StartActivity is launched and this activity finishes.
		if( normalResume ) {
			// Runs on every normal resume, so returning from another screen re-reads colours and
			// recomputes totals. calMonth is kept, so the shown month survives, but the input
			// button is disabled again until the next tap.
			createView();
		} else {
			ViewGroup vg = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
			vg.setVisibility(View.GONE);
			Intent intent = new Intent(ShushiKanriActivity.this, StartActivity.class);
			startActivity(intent);
			finish();
		}
	}

	protected void onStop() {
		// commit writes synchronously, so the time is stored before onRestart may read it.
		sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();
		super.onStop();
	}

	protected void onDestroy() {
		// Drawable解放
		drawableBtnInput = null;
		super.onDestroy();
	}

	protected void onRestart() {

		// Defaults to now when nothing was stored, which makes the gap zero and avoids a restart.
		// With a limit of 600 seconds, a stop of 700000 ms exceeds 600000 ms. onRestart always
		// precedes onResume, so the flag is set before onResume checks it.
		long stopTime = sp.getLong("stopTime", System.currentTimeMillis());
		if( System.currentTimeMillis()-stopTime > Values.stopTimeForRestart*1000 ) {
			normalResume = false;
		}
		super.onRestart();
	}

	/**
	 * 画面描画
	 */
	private void createView() {
		/**
		 * データを取得
		 */
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		D_setting d_s = new D_setting(db);
		// A key whose stored value is empty keeps the current colour, so the defaults above apply
		// until settings supply a value.
		shushiBackgroundColor1 = d_s.getValue("color/balance_table_background_first").length()>0 ? d_s.getValue("color/balance_table_background_first") : shushiBackgroundColor1;
		shushiBackgroundColor2 = d_s.getValue("color/balance_table_background_second").length()>0 ? d_s.getValue("color/balance_table_background_second") : shushiBackgroundColor2;
		shushiTextColor1 = d_s.getValue("color/balance_table_text_first").length()>0 ? d_s.getValue("color/balance_table_text_first") : shushiTextColor1;
		shushiTextColor2 = d_s.getValue("color/balance_table_text_second").length()>0 ? d_s.getValue("color/balance_table_text_second") : shushiTextColor2;

		db.endTransaction();
		db.close();

		// Inflating again on each resume replaces all previous views, so every view field below is
		// looked up anew and setCalendar builds a new adapter.
		setContentView(R.layout.activity_shushi_main);

		btnClose = (TextView) findViewById(R.id.shushi_btn_close);
		btnClose.setTextColor(Color.parseColor(shushiTextColor2));
		GradientDrawable drawable = (GradientDrawable) btnClose.getBackground();
		// Stroke width is 1 dp in pixels; at density 2.0 it is 2 px.
		drawable.setStroke(
				(int) (1f * dispMetrics.density),
				Color.parseColor(shushiBackgroundColor2));
		drawable.setColor(Color.parseColor(shushiBackgroundColor2));
		btnClose.setOnClickListener(this);

		btnDetailYear = (TextView) findViewById(R.id.shushi_btn_detail_year);
		btnDetailYear.setTextColor(Color.parseColor(shushiTextColor1));
		drawable = (GradientDrawable) btnDetailYear.getBackground();
		drawable.setStroke(
				(int) (1f * dispMetrics.density),
				Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.parseColor(shushiBackgroundColor1));
		btnDetailYear.setOnClickListener(this);

		lblFundsYear = (TextView) findViewById(R.id.shushi_funds_year);
		// The year total label inverts the first colour pair: the background colour becomes its
		// text and the text colour its fill.
		lblFundsYear.setTextColor(Color.parseColor(shushiBackgroundColor1));
		drawable = (GradientDrawable) lblFundsYear.getBackground();
		drawable.setStroke(
				(int) (1f * dispMetrics.density),
				Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.parseColor(shushiTextColor1));

		btnSelectYear = (TextView) findViewById(R.id.shushi_btn_select_year);
		btnSelectYear.setTextColor(Color.parseColor(shushiTextColor1));
		drawable = (GradientDrawable) btnSelectYear.getBackground();
		drawable.setStroke(
				(int) (1f * dispMetrics.density),
				Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.parseColor(shushiBackgroundColor1));
		btnSelectYear.setOnClickListener(this);

		RelativeLayout monthLayout = (RelativeLayout) findViewById(R.id.shushiMonthLayout);
		monthLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));

		lblYYYYMM = (TextView) findViewById(R.id.shushi_label_yyyymm);
		lblYYYYMM.setTextColor(Color.parseColor(shushiTextColor1));
		lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm,
				calMonth.get(Calendar.YEAR),
				calMonth.get(Calendar.MONTH)+1));

		TextView lblMonthTitle = (TextView) findViewById(R.id.shushi_label_month);
		lblMonthTitle.setTextColor(Color.parseColor(shushiTextColor1));

		btnDetailMonth = (TextView) findViewById(R.id.shushi_btn_detail_month);
		// The month detail button and month total label get a white fill, bordered in the first
		// background colour; their text colour stays as the layout sets it.
		drawable = (GradientDrawable) btnDetailMonth.getBackground();
		drawable.setStroke(
				(int) (1f * dispMetrics.density),
				Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.WHITE);
		btnDetailMonth.setOnClickListener(this);

		lblFundsMonth = (TextView) findViewById(R.id.shushi_funds_month);
		drawable = (GradientDrawable) lblFundsMonth.getBackground();
		drawable.setStroke(
				(int) (1f * dispMetrics.density),
				Color.parseColor(shushiBackgroundColor1));
		drawable.setColor(Color.WHITE);

		lblMonth = (TextView) findViewById(R.id.shushi_select_month);
		lblMonth.setText(getString(R.string.label_shushi_yyyymm,
				calMonth.get(Calendar.YEAR),
				calMonth.get(Calendar.MONTH)+1));

		btnCalendarPrev = (ImageView) findViewById(R.id.shushi_calendar_prev);
		btnCalendarPrev.setOnClickListener(this);

		btnCalendarNext = (ImageView) findViewById(R.id.shushi_calendar_next);
		btnCalendarNext.setOnClickListener(this);

		// カレンダー表示
		calendarMain = (ExpandableHeightGridView) findViewById(R.id.calendarMain);
		// Grid高さ設定
		calendarMain.setExpanded(true);

		calendarMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				TextView v = (TextView) view.findViewById(R.id.calendar_date);
				// Cells with empty text or tagged "false" are ignored. The tag is compared with
				// equals, so every date view must carry a non-null tag.
				if( v instanceof TextView && !v.getText().equals("") && !v.getTag().equals("false") ) {
					// A fresh clone on each tap, which lets setNewsList detect an older reply by
					// reference. The cell text supplies the day: text "5" gives day 5 of
					// calMonth's month.
					calSelected = (Calendar) calMonth.clone();
					int YYYY = calSelected.get(Calendar.YEAR);
					int MM = calSelected.get(Calendar.MONTH) + 1;
					int DD = NumberUtils.toInt( v.getText().toString() );
					Log.d( TAG, YYYY + "/" + MM + "/" + DD );
					calSelected.set(YYYY, MM-1, DD);
					// Must follow the assignment above, since setNewsList reads calSelected for
					// its heading and request.
					setNewsList();
					// 選択日をアダプタに反映
					adapter.setSelectedDate(calSelected);
					// カレンダー再描画
					refreshCalendar();
					// A day after today keeps the input button faded and disabled. Today or
					// earlier enables it, which also ensures calSelected is set before the input
					// button can be clicked.
					if( !calSelected.after(calNow) ) {
						drawableBtnInput.setAlpha(255);
						btnInput.setEnabled(true);
					} else {
						drawableBtnInput.setAlpha(40);
						btnInput.setEnabled(false);
					}
				}
			}
		});

		// Swipes are detected in onTouch, which returns false so item clicks still reach the grid.
		calendarMain.setOnTouchListener(this);

		// setFundsTotalYear and setFundsTotalMonth write to lblFundsYear, btnSelectYear and
		// lblFundsMonth, so those lookups must stay above these calls.
		setCalendar(calMonth);
		setFundsTotalYear( calMonth.get(Calendar.YEAR)+"" );
		setFundsTotalMonth(calMonth.get(Calendar.YEAR)+"", df.format( calMonth.get(Calendar.MONTH)+1 ));

		// The year detail date starts as January 1 of the shown month's year.
		calYear = (Calendar) calMonth.clone();
		calYear.set(Calendar.MONTH, 0);
		calYear.set(Calendar.DATE, 1);

		btnInput = (TextView) findViewById(R.id.shushi_btn_input);
		btnInput.setTextColor(Color.parseColor(shushiTextColor2));
		drawableBtnInput = (GradientDrawable) btnInput.getBackground();
		drawableBtnInput.setStroke(
				(int) (1f * dispMetrics.density),
				Color.parseColor(shushiBackgroundColor2));
		drawableBtnInput.setColor(Color.parseColor(shushiBackgroundColor2));
		// Starts faded and disabled because no day has been tapped yet.
		drawableBtnInput.setAlpha(40);
		btnInput.setOnClickListener(this);
		btnInput.setEnabled(false);

		// お知らせ表示セット
		lblNews = (TextView) findViewById(R.id.shushi_label_news);
		// Stays empty until a day tap writes that day's heading.
		lblNews.setText("");
		newsLayout = (LinearLayout) findViewById(R.id.newsLayout);
	}

	/**
	 * クリック処理
	 */
	@Override
	public void onClick(final View view) {
		// Separate ifs rather than else-ifs, but each field is a different view, so one click
		// matches at most one branch.
		if (view == btnClose) {
			finish();
		}
		if (view == btnCalendarPrev) {
			// Calendar.add rolls the year and clamps the day, e.g. the 31st moved into a 30-day
			// month lands on the 30th. refreshCalendar then also updates the month total.
			calMonth.add(Calendar.MONTH, -1);
			lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm,
					calMonth.get(Calendar.YEAR),
					calMonth.get(Calendar.MONTH)+1));
			lblMonth.setText(getString(R.string.label_shushi_yyyymm,
					calMonth.get(Calendar.YEAR),
					calMonth.get(Calendar.MONTH)+1));
			adapter.setChangeMonth(calMonth);
			calendarMain.startAnimation(prevAnim);
			refreshCalendar();
		}
		if (view == btnCalendarNext) {
			calMonth.add(Calendar.MONTH, 1);
			lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm,
					calMonth.get(Calendar.YEAR),
					calMonth.get(Calendar.MONTH)+1));
			lblMonth.setText(getString(R.string.label_shushi_yyyymm,
					calMonth.get(Calendar.YEAR),
					calMonth.get(Calendar.MONTH)+1));
			adapter.setChangeMonth(calMonth);
			calendarMain.startAnimation(nextAnim);
			refreshCalendar();
		}

		if (view == btnInput) {
			Intent intent = new Intent(this, ShushiInputActivity.class);
			// Sends the selected day as yyyy-MM-dd; day 5 of month index 2 becomes "-03-05" after
			// the year.
			intent.putExtra("date", calSelected.get(Calendar.YEAR)+"-"+df.format(calSelected.get(Calendar.MONTH)+1)+"-"+df.format(calSelected.get(Calendar.DATE)));
			startActivity(intent);
		}

		if (view == btnDetailYear) {
			Intent intent = new Intent(this, ShushiDetailActivity.class);
			// calYear holds January 1, so this sends the chosen year followed by "-01-01" with
			// type "year".
			intent.putExtra("date", calYear.get(Calendar.YEAR)+"-"+df.format(calYear.get(Calendar.MONTH)+1)+"-"+df.format((calYear.get(Calendar.DATE))));
			intent.putExtra("type", "year");
			startActivity(intent);
		}

		if (view == btnDetailMonth) {
			Intent intent = new Intent(this, ShushiDetailActivity.class);
			// Sends calMonth's full date; its day is today's day of month or a clamped one after
			// paging.
			intent.putExtra("date", calMonth.get(Calendar.YEAR)+"-"+df.format(calMonth.get(Calendar.MONTH)+1)+"-"+df.format((calMonth.get(Calendar.DATE))));
			intent.putExtra("type", "month");
			startActivity(intent);
		}

		if( view == btnSelectYear ) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// Lists each year that has funds rows, newest first. Entries come from each row's
			// getDate and are parsed back with Integer.valueOf. With no rows the dialog shows an
			// empty list.
			String query = "select strftime('%Y', `date`) as `year`, sum(`bet`), sum(`refund`) from `funds` group by `year` order by `date` desc;";
			D_funds d_funds = new D_funds();
			D_funds[] d_fs = d_funds.getFunds(db, query);
			db.endTransaction();
			db.close();
			yearItems = new CharSequence[d_fs.length];
			for( int i = 0 ; i < d_fs.length; i++ ) {
				yearItems[i] = d_fs[i].getDate();
			}

			new AlertDialog.Builder(this)
					.setItems(yearItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the year changes, so calYear stays on January 1; the calendar
							// and the month total are untouched.
							calYear.set(Calendar.YEAR, Integer.valueOf(yearItems[which].toString()));
							setFundsTotalYear( yearItems[which].toString() );
						}
					})
					.setInverseBackgroundForced(true)
					.show();
		}
		
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// ACTION_MASK strips the pointer-index bits, so only a primary press and release match the
		// two cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if( DEBUG ) Log.d(TAG, "MotionEvent.ACTION_DOWN");
			startX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			if( DEBUG ) Log.d(TAG, "MotionEvent.ACTION_UP");
			// A rightward move of at least 40 dp pages back. At density 2.0 the limit is 80 px, so
			// a press at x=100 released at x=200 (100 px) shows the previous month. Shorter moves
			// change nothing, so taps still work.
			if( startX < event.getX() && (event.getX()-startX) >= 40f*dispMetrics.density) {
				calMonth.add(Calendar.MONTH, -1);
				lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm,
						calMonth.get(Calendar.YEAR),
						calMonth.get(Calendar.MONTH)+1));
				lblMonth.setText(getString(R.string.label_shushi_yyyymm,
						calMonth.get(Calendar.YEAR),
						calMonth.get(Calendar.MONTH)+1));
				adapter.setChangeMonth(calMonth);
				calendarMain.startAnimation(prevAnim);
				refreshCalendar();
			}
			// A leftward move of the same size pages forward, mirroring the next-arrow branch.
			if( startX > event.getX() && (startX-event.getX()) >= 40f*dispMetrics.density) {
				calMonth.add(Calendar.MONTH, 1);
				lblYYYYMM.setText(getString(R.string.label_shushi_yyyymm,
						calMonth.get(Calendar.YEAR),
						calMonth.get(Calendar.MONTH)+1));
				lblMonth.setText(getString(R.string.label_shushi_yyyymm,
						calMonth.get(Calendar.YEAR),
						calMonth.get(Calendar.MONTH)+1));
				adapter.setChangeMonth(calMonth);
				calendarMain.startAnimation(nextAnim);
				refreshCalendar();
			}
			startX = 0.0f;
			break;
		}
		// Returning false lets the grid also handle these events, so taps still reach the item
		// click listener.
		return false;
	}

	private void setCalendar(Calendar cal) {
		// Called once per createView, because each setContentView produces a new grid.
		adapter = new CalendarAdapter(this, cal);
		calendarMain.setAdapter(adapter);
	}

	private void refreshCalendar() {
		// Recomputes the day cells for the adapter's month before notifying the grid, then brings
		// the month total in line with calMonth.
		adapter.refreshDays();
		adapter.notifyDataSetChanged();
		setFundsTotalMonth(calMonth.get(Calendar.YEAR)+"", df.format(calMonth.get(Calendar.MONTH)+1));
	}

	private void setNewsList() {

		lblNews.setText(getString(R.string.label_shushi_news,
				calSelected.get(Calendar.MONTH)+1,
				calSelected.get(Calendar.DATE),
				weekLabel[calSelected.get(Calendar.DAY_OF_WEEK)-1] ) );

		// Old rows go at once, so a future day, a failed request or an unparsable reply leaves the
		// list empty.
		newsLayout.removeAllViewsInLayout();
		if( !calSelected.after(calNow) ) {
			// Captures the Calendar current at request time. A later tap assigns a new clone to
			// calSelected, and the reply check compares the two by reference.
			final Calendar day = calSelected;
			try {
				FormBody.Builder builder = new FormBody.Builder();
				// Parameters travel in the URL query with an empty form body: db from the app id,
				// terminal as the device's ANDROID_ID, mode=1, and dt as the URL-encoded
				// yyyy-MM-dd day.
				Call<String> call = apiInterface.postParamsApi(getString(R.string.url_getdnews_json)
						+ "?db=" + getString(R.string.app_id)
						+ "&terminal=" + Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)
						+ "&mode=1"
						+ "&dt=" + URLEncoder.encode(calSelected.get(Calendar.YEAR)+"-"+df.format(calSelected.get(Calendar.MONTH)+1)+"-"+df.format(calSelected.get(Calendar.DATE)), "UTF-8"),
						builder.build());
				// enqueue runs the call off the main thread; on Android, Retrofit delivers these
				// callbacks on the main thread, which the view changes below need.
				call.enqueue(new Callback<String>() {
					@Override
					public void onResponse(Call<String> call, retrofit2.Response<String> response) {
						// The reply for a day tapped before the last one is dropped, so only the
						// selected day's news are listed; an error status has no body to show.
						if (day != calSelected || response.body() == null) {
							return;
						}
						// Cleared first so a parse failure leaves null and nothing is shown. Each
						// row must hold every key read below, or getInt/getString throws and the
						// whole reply is dropped.
						d_news = null;
						try {
							JSONArray jsonArray = new JSONArray(response.body());
							d_news = new D_news[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								d_news[i] = new D_news();
								JSONObject row = jsonArray.getJSONObject(i);
								d_news[i].setId(row.getInt("id"));
								d_news[i].setBranch(row.getInt("branch"));
								d_news[i].setTitle(row.getString("title"));
								d_news[i].setContent(row.getString("content"));
								d_news[i].setStartdate(row.getString("startdate"));
								d_news[i].setEnddate(row.getString("enddate"));
								d_news[i].setModified(row.getString("modified"));
								d_news[i].setModified(row.getString("modified"));
								d_news[i].setFreePageUrl(row.getString("free_page_url"));
							}
						} catch (JSONException e) {
							e.printStackTrace(System.out);
							d_news = null;
						}
						// 解析失敗時は表示しない
						if (d_news == null) {
							return;
						}
						for (int i = 0; i < d_news.length; i++) {
							Log.d(TAG, d_news[i].getStartdate() + ":" + d_news[i].getTitle() + " " + d_news[i].getBranch());
							// Looks up the branch once per news row, opening and closing the
							// database each time; with no match the name shown is empty.
							SQLiteDatabase db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							String query = "select * from `branch` where `id` = " + d_news[i].getBranch() + " order by `area`,`id`";
							D_branch db_b = new D_branch();
							D_branch[] d_bs = db_b.getFromDb(db, query);
							db.endTransaction();
							db.close();

							// Inflating with newsLayout as root appends the row; the layout was
							// emptied before the request, so child i is the row just added for
							// d_news[i].
							getLayoutInflater().inflate(R.layout.include_news, newsLayout);
							View v = newsLayout.getChildAt(i);

							RelativeLayout border = (RelativeLayout) v.findViewById(R.id.news_border);
							border.setBackgroundColor(Color.parseColor(shushiTextColor1));

							TextView tv = (TextView) v.findViewById(R.id.news_date);
							tv.setText(d_news[i].getStartdate()+"　"+(d_bs.length == 0 ? "" : d_bs[0].getName()));
							tv.setTextSize(14);
							tv.setTextColor(Color.parseColor(shushiTextColor1));
							tv = (TextView) v.findViewById(R.id.news_title);
							tv.setText(d_news[i].getTitle());
							tv.setTextColor(Color.parseColor(shushiTextColor1));
							tv = (TextView) v.findViewById(R.id.news_new);
							// List rows hide the new-marker and the body; NewsActivity receives
							// the body instead.
							tv.setVisibility(View.INVISIBLE);
							tv = (TextView) v.findViewById(R.id.news_content);
							tv.setVisibility(View.GONE);
							LinearLayout lin = (LinearLayout) v.findViewById(R.id.news_item);
							lin.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));
							// Stores the row index for the listener: tag "news_item_2" yields 2. A
							// tag that does not parse yields -1, and the click is ignored.
							lin.setTag("news_item_" + i);
							lin.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int num = NumberUtils.toInt(((String) v.getTag()).replaceAll("news_item_", ""), -1);
									if (num == -1) {
										return;
									}
									Intent intent = new Intent(ShushiKanriActivity.this, NewsActivity.class);
									// The title extra puts the start date and the title on
									// separate lines.
									intent.putExtra("title", d_news[num].getStartdate()+"\n" + d_news[num].getTitle());
									intent.putExtra("content", d_news[num].getContent());
									intent.putExtra("url", d_news[num].getFreePageUrl());
									startActivity(intent);
								}
							});
						}
					}

					// A network failure leaves the list empty, as it was cleared before the call.
					@Override
					public void onFailure(Call<String> call, Throwable t) {

					}
				});
			} catch (Resources.NotFoundException e) {
				// Raised while building the URL, by a missing string resource or an unsupported
				// encoding; the request is then not sent.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		newsLayout.invalidate();
	}

	/**
	 * Sums the year's rows and shows refund minus bet with a sign. The year goes into the SQL
	 * text, so it must be a year string as Calendar or the year dialog produces.
	 */
	private void setFundsTotalYear(String year) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		String query = "select strftime('%Y', `date`) as `year`, sum(`bet`), sum(`refund`) from `funds` where strftime('%Y', `date`) = '"+year+"' group by `year` order by `date`;";
		D_funds d_funds = new D_funds();
		D_funds[] d_fs = d_funds.getFunds(db, query);
		db.endTransaction();
		db.close();
		String sign = "±";
		int total = 0;
		// With no rows the total stays 0 and shows "±0". A positive total gets "+": refund 3000
		// and bet 1000 give "+2000". A negative one shows its own minus: 1500 against 2000 gives
		// "-500".
		if( d_fs != null && d_fs.length > 0 ) {
			total = d_fs[0].getRefund()-d_fs[0].getBet();
			if( total > 0 ) {
				sign = "+";
			} else if( total < 0 ) {
				sign = "";
			} else {
				sign = "±";
			}
		}
		lblFundsYear.setText(sign + total);
		// The year button label follows the year whose total is shown.
		btnSelectYear.setText(getString(R.string.btn_shushi_select_year, year));
	}

	private void setFundsTotalMonth(String year, String month) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		// Matches dates by their text prefix, so month must be zero-padded as df gives: month
		// index 2 is passed as "03" and matches dates that start with the year and "-03-".
		String query = "select strftime('%m', `date`) as `month`, sum(`bet`), sum(`refund`) from `funds` where `date` like '"+year+"-"+month+"-%' group by `month` order by `date`;";
		D_funds d_funds = new D_funds();
		D_funds[] d_fs = d_funds.getFunds(db, query);
		db.endTransaction();
		db.close();
		String sign = "±";
		int total = 0;
		// Same sign rules as the year total, including "±0" for a month without rows.
		if( d_fs != null && d_fs.length > 0 ) {
			total = d_fs[0].getRefund()-d_fs[0].getBet();
			if( total > 0 ) {
				sign = "+";
			} else if( total < 0 ) {
				sign = "";
			} else {
				sign = "±";
			}
		}
		lblFundsMonth.setText(sign + total);
	}
}
