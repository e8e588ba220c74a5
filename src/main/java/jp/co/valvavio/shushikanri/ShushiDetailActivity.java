/*
 * Shows a breakdown of the bet and refund totals in the `funds` table for a chosen year or month.
 * onCreate prepares the database helper and preferences. Each onResume calls createView, which
 * loads colours from settings, inflates the layout, reads the "date" and "type" extras and fills
 * the screen through setDetailYear or setDetailMonth. In the year view, each month row that has
 * data gets a button that starts another instance of this activity with type "month". onStop
 * records the stop time, and onRestart compares it against Values.stopTimeForRestart so that a
 * late return closes the screen instead of redrawing it.
 */
package jp.co.valvavio.shushikanri;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_funds;
import jp.co.valvavio.db.D_setting;
import jp.co.valvavio.util.OriginalUtil;
import jp.co.valvavio.util.Values;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Acts as its own click listener; onClick reacts only to the close button.
 */
public class ShushiDetailActivity extends Activity implements OnClickListener{


	private final String TAG = "ShushiDetailActivity";
	private final boolean DEBUG = true;
	
    /** バイブレーション */
 	private Vibrator vib;

	// DB関係
	private DBHelper dbHelper;
	// ボタン類
	private TextView btnClose;

	private LinearLayout mainLayout;

	private DisplayMetrics dispMetrics;
	private D_funds[] d_funds;
	private SharedPreferences sp;
	/**
	 * dfzero pads month numbers to two digits, e.g. 3 becomes "03", to match the strftime('%m')
	 * values from the queries.
	 */
	private DecimalFormat df = new DecimalFormat(",###");
	private DecimalFormat dfzero = new DecimalFormat("00");
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");

	private String selectDate;
	private String type;
	/**
	 * Set in onCreate and cleared by onRestart when the stop lasted too long; onResume reads it to
	 * decide between redrawing and finishing.
	 */
	private boolean normalResume = false;

	// 色系
	private String shushiBackgroundColor1 = "#333399";
	/**
	 * Defaults used when the matching setting in D_setting is empty; createView overwrites them on
	 * every resume.
	 */
	private String shushiTextColor1 = "#ffffff";
	private String shushiBackgroundColor2 = "#ff0066";
	private String shushiTextColor2 = "#ffffff";
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        
		vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        
		dbHelper = new DBHelper(this);
		sp = PreferenceManager.getDefaultSharedPreferences(this);


		// Makes sure the first onResume after creation draws the screen.
		normalResume = true;

    }


	@Override
	protected void onResume() {
		super.onResume();
		// The whole view is rebuilt on each resume, so the totals are re-queried when returning
		// from a month detail screen.
		if(normalResume){
			createView();
		}else{
			// The content is hidden before finish so the old view does not flash while the
			// activity closes.
			ViewGroup vg = (ViewGroup)this.getWindow().getDecorView().findViewById(android.R.id.content);
			vg.setVisibility(View.GONE);
			finish();
		}
	}


	@Override
	protected void onStop() {
		// Stores when the screen left the foreground; onRestart reads this value back.
		sp.edit().putLong("stopTime", System.currentTimeMillis()).commit();
		super.onStop();
	}


	@Override
	protected void onRestart() {
    	// 一定時間以上経過していたら再表示せずに画面を閉じる
		if(System.currentTimeMillis() - sp.getLong("stopTime", System.currentTimeMillis()) > Values.stopTimeForRestart * 1000){
			// Makes the following onResume finish the activity instead of calling createView.
			normalResume = false;
		}
		super.onRestart();
	}



	private void createView(){

		SQLiteDatabase db;

		


		db = dbHelper.getWritableDatabase();
		// The transaction only wraps reads, so ending it without marking it successful loses no
		// change.
		db.beginTransaction();

		D_setting setting = new D_setting(db);
		// Each colour setting is used only when non-empty, otherwise the current value stays;
		// getValue is called twice per key.
		shushiBackgroundColor1 = setting.getValue("color/balance_table_background_first").length() > 0 ? setting.getValue("color/balance_table_background_first") : shushiBackgroundColor1;
		shushiBackgroundColor2 = setting.getValue("color/balance_table_background_second").length() > 0 ? setting.getValue("color/balance_table_background_second") : shushiBackgroundColor2;
		shushiTextColor1 = setting.getValue("color/balance_table_text_first").length() > 0 ? setting.getValue("color/balance_table_text_first") : shushiTextColor1;
		shushiTextColor2 = setting.getValue("color/balance_table_text_second").length() > 0 ? setting.getValue("color/balance_table_text_second") : shushiTextColor2;
	
		db.endTransaction();
		db.close();

		
		// The layout is set after the colours are known because the views below are tinted right
		// away.
		setContentView(R.layout.activity_shushi_detail);

		// 画面サイズを取得
		Display dispDefault = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		Point disPoint = new Point();
		OriginalUtil.overrideGetSize(dispDefault, disPoint);

		// dispMetrics must be filled here, before setDetailYear or setDetailMonth runs, because
		// both use its density for stroke widths.
		dispDefault.getMetrics(dispMetrics  = new DisplayMetrics());
		
		// 引数を取得
		selectDate = getIntent().getStringExtra("date");
		type = getIntent().getStringExtra("type");

		
		RelativeLayout footerLayout = (RelativeLayout)findViewById(R.id.shushiFooterLayout);
		footerLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));

		btnClose = (TextView) findViewById(R.id.shushi_btn_close);
		btnClose.setTextColor(Color.parseColor(shushiTextColor2));
		GradientDrawable btnCloseDrawable = (GradientDrawable)btnClose.getBackground();
		// A 1dp border converted to pixels, e.g. density 2.0 gives a 2px stroke.
		btnCloseDrawable.setStroke((int) (1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2));
		btnCloseDrawable.setColor(Color.parseColor(shushiBackgroundColor2));

		btnClose.setOnClickListener(this);

		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		
		// Any type other than "year" is treated as a month request; a missing extra would make
		// type null here.
		if(type.equals("year")){
			// 年指定の場合
			setDetailYear();
		}else{
			// 月指定の場合
			setDetailMonth();
		}
		


	}    


	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event){
		// Back press vibrates for 50 ms, shows the closing overlay and finishes; returning true
		// keeps the default back handling from running as well.
		if(event.getAction()==KeyEvent.ACTION_DOWN){
			switch (KeyCode){
			case KeyEvent.KEYCODE_BACK:
				vib.vibrate(50);
				RelativeLayout contentClosingLayout = (RelativeLayout) findViewById(R.id.contentClosingLayout);
				contentClosingLayout.setVisibility(View.VISIBLE);
				contentClosingLayout.setOnClickListener(this);

				finish();
				return true;


			}
		}
		return super.onKeyDown(KeyCode, event);
	}



	@Override
	public void onClick(View v) {
		if(v == btnClose){
			// Setting a listener makes the overlay clickable, so it takes taps while the screen
			// closes; onClick ignores them because only btnClose matches.
			RelativeLayout contentClosingLayout = (RelativeLayout) findViewById(R.id.contentClosingLayout);
			contentClosingLayout.setVisibility(View.VISIBLE);
			contentClosingLayout.setOnClickListener(this);

			finish();
		}



	}
	
	
	
	
	
	/*
	 * 年指定の内訳を作成
	 * 
	 */
	private void setDetailYear(){
		
		
		// selectDateはYYYY-MM-DD形式
		String[] _selectDate = selectDate.split("-");

		
		SQLiteDatabase db;
		// total and totalSymbol are for the yearly sum, and totalSymbol_mem is for the per-month
		// rows.
		int total = 0;
		// "±" marks zero and "+" marks a gain; a loss gets an empty prefix because the negative
		// int already prints its own minus sign.
		String totalSymbol = "±";
		String totalSymbol_mem = "±";

		RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.shushiHeaderLayout);
		headerLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor2));

		// 選択年ラベル
		TextView shushi_label_detail_date = (TextView)findViewById(R.id.shushi_label_detail_date);
		shushi_label_detail_date.setTextColor(Color.parseColor(shushiTextColor2));

		shushi_label_detail_date.setText(getString(R.string.label_shushi_yyyy, _selectDate[0]));

		// 内訳：年ラベル
		TextView shushi_label_detail_title = (TextView)findViewById(R.id.shushi_label_detail_title);		
		shushi_label_detail_title.setTextColor(Color.parseColor(shushiTextColor2));
		shushi_label_detail_title.setText(getString(R.string.label_shushi_year));



		// 現在ページの集計を算出
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		D_funds d_funds_query = new D_funds();
		// Grouping by year filtered to one year yields at most one row, so d_funds[0] holds the
		// whole year's sums.
		D_funds[] d_funds = d_funds_query.getFunds(db, "select strftime('%Y', `date`) as `year`, sum(`bet`), sum(`refund`) from `funds` where strftime('%Y', `date`) = '"+ _selectDate[0] +"' group by `year` order by `date`;");

		db.endTransaction();
		db.close();
		
		
		if(d_funds != null){
			if(d_funds.length > 0){
				// E.g. refund 12000 and bet 15000 give -3000, which is shown as "-3000".
				total = d_funds[0].getRefund() - d_funds[0].getBet();

				if(total > 0){
					totalSymbol = "+";
				}else if(total < 0){
					totalSymbol = "";
				}
			}
		}
		

		TextView shushi_detail_funds_total = (TextView)findViewById(R.id.shushi_detail_funds_total);



		GradientDrawable drawable = (GradientDrawable)shushi_detail_funds_total.getBackground();
		drawable.setStroke((int) (1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor2));	
		drawable.setColor(Color.WHITE);

		shushi_detail_funds_total.setText(totalSymbol + total);



		
		// 各月の集計を取得
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		D_funds d_funds_detail = new D_funds();
		// Per-month sums for the year, which are later matched against two-digit month strings.
		D_funds[] fundsData = d_funds_detail.getFunds(db, "select strftime('%m', `date`) as `month`, sum(`bet`), sum(`refund`) from `funds` where strftime('%Y', `date`) = '"+ _selectDate[0] +"' group by `month` order by `month`;");

		db.endTransaction();
		db.close();

		Log.d(TAG, "fundsData=" + fundsData.length);

		
		// 内訳表示部分

		mainLayout.removeAllViewsInLayout();

		// Twelve rows are always built, whether or not a month has records.
		for(int i = 0; i < 12; i++){

			// レイアウトをコピー
			getLayoutInflater().inflate(R.layout.include_shushi_detail_year, mainLayout);
			// getChildAt(i) finds the row just inflated because the layout was cleared above and
			// each inflate appends one child.
			View monthView = mainLayout.getChildAt(i);


			// 月表記
			((TextView)monthView.findViewById(R.id.detail_month)).setText(
					getString(R.string.label_shushi_mm, (i + 1))
					);
			

			// 指定月のインデックスマッチングを開始
			int matchIndex = -1;
			// Linear search for the month's row, e.g. i = 2 looks for "03".
			for(int _k = 0; _k < fundsData.length; _k++){

				if(fundsData[_k].getDate().equals(dfzero.format((i + 1)))){
					matchIndex = _k;
					break;
				}else{
					matchIndex = -1;
				}
			}

			// マッチング失敗
			if(matchIndex == -1){
				// 0で表示
				
				// 収支
				((TextView)monthView.findViewById(R.id.detial_funds_month)).setText("0");

			}else{
				// マッチング成功したら表示

				// 月の収支
				total = fundsData[matchIndex].getRefund() - fundsData[matchIndex].getBet();
				if(total > 0){
					totalSymbol_mem = "+";
				}else if(total < 0){
					totalSymbol_mem = "";
				}else{
					// The prefix is reset in every branch because the variable carries over
					// between loop iterations.
					totalSymbol_mem = "±";
				}
				// 収支
				((TextView)monthView.findViewById(R.id.detial_funds_month)).setText(totalSymbol_mem + total);

			}

			

			

			// 内訳ボタン
			TextView btn_month = ((TextView)monthView.findViewById(R.id.detial_btn_month));
			btn_month.setTextColor(Color.parseColor(shushiTextColor1));
			
			GradientDrawable button_drawable = (GradientDrawable)btn_month.getBackground();
			button_drawable.setStroke((int) (1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));	
			button_drawable.setColor(Color.parseColor(shushiBackgroundColor1));

			// Only months with data become clickable and lead to the month view.
			if(matchIndex != -1){				
				// タグ指定
				btn_month.setTag("detail_month_" + fundsData[matchIndex].getDate());
			
				// クリック操作
				btn_month.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent(ShushiDetailActivity.this, ShushiDetailActivity.class);

						// The tag is turned back into a number, e.g. "detail_month_03" becomes 3;
						// an unparsable tag gives -1 and the click is ignored.
						int month = NumberUtils.toInt(((String)v.getTag()).replaceAll("detail_month_", ""), -1);
						if(month == -1) return;

						// Builds YYYY-MM-DD from the selected year, the clicked month and the
						// original day part.
						intent.putExtra("date", _selectDate[0] + "-" + dfzero.format(month) + "-" + _selectDate[2]);
						intent.putExtra("type", "month");

						startActivity(intent);

					}
				});

			}


			
			
			
			
		}




	}





	/*
	 * 月指定の内訳を作成
	 * 
	 */
	private void setDetailMonth(){
		
		
		// selectDateはYYYY-MM-DD形式
		String[] _selectDate = selectDate.split("-");

		
		SQLiteDatabase db;
		int total = 0;
		String totalSymbol = "±";

		RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.shushiHeaderLayout);
		// The month view uses the first colour pair for its header, while the year view uses the
		// second.
		headerLayout.setBackgroundColor(Color.parseColor(shushiBackgroundColor1));

		// 選択年月ラベル
		TextView shushi_label_detail_date = (TextView)findViewById(R.id.shushi_label_detail_date);
		shushi_label_detail_date.setTextColor(Color.parseColor(shushiTextColor1));

		// Integer.valueOf drops leading zeros, so "03" is passed to the format string as 3.
		shushi_label_detail_date.setText(getString(R.string.label_shushi_yyyymm, Integer.valueOf(_selectDate[0]), Integer.valueOf(_selectDate[1])));

		// 内訳：月ラベル
		TextView shushi_label_detail_title = (TextView)findViewById(R.id.shushi_label_detail_title);		
		shushi_label_detail_title.setTextColor(Color.parseColor(shushiTextColor1));
		shushi_label_detail_title.setText(getString(R.string.label_shushi_month));



	
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		D_funds d_funds_query = new D_funds();
		// The LIKE pattern 'YYYY-MM-%' limits rows to the selected month, and grouping by month
		// leaves one summary row.
		D_funds[] d_funds = d_funds_query.getFunds(db, "select strftime('%m', `date`) as `month`, sum(`bet`), sum(`refund`) from `funds` where `date` like '"
			+ _selectDate[0] + "-" + _selectDate[1] +
			"-%' group by `month` order by `date`;");

		db.endTransaction();
		db.close();
		
		
		if(d_funds != null){
			if(d_funds.length > 0){
				total = d_funds[0].getRefund() - d_funds[0].getBet();

				if(total > 0){
					totalSymbol = "+";
				}else if(total < 0){
					totalSymbol = "";
				}
			}
		}
		

		TextView shushi_detail_funds_total = (TextView)findViewById(R.id.shushi_detail_funds_total);



		GradientDrawable drawable = (GradientDrawable)shushi_detail_funds_total.getBackground();
		drawable.setStroke((int) (1 * dispMetrics.density), Color.parseColor(shushiBackgroundColor1));	
		drawable.setColor(Color.WHITE);

		shushi_detail_funds_total.setText(totalSymbol + total);
	
			


		
		
		// 各日付の集計を取得
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();

		D_funds d_funds_detail_month = new D_funds();

		// Unlike the summary query, this returns each record of the month on its own row, in date
		// order.
		D_funds[] fundsData = d_funds_detail_month.getFromDb(db, "select * from `funds` where `date` like '"
			+ _selectDate[0] + "-" + _selectDate[1] +
			"-%' order by `date`;");

		db.endTransaction();
		db.close();

		Log.d(TAG, "fundsData=" + fundsData.length);

		
		// 内訳表示部分

		mainLayout.removeAllViewsInLayout();

		// One row is inflated per record, so a month without records leaves the list empty.
		for(int i = 0; i < fundsData.length; i++){

			// レイアウトをコピー
			getLayoutInflater().inflate(R.layout.include_shushi_detail_month, mainLayout);
			View detailView = mainLayout.getChildAt(i);


			// 日付表記
			String[] _date = fundsData[i].getDate().substring(0, 10).split("-");

			((TextView)detailView.findViewById(R.id.detail_date)).setText(_date[1] + "/" + _date[2]);
			

			// 店名・台番

			((TextView)detailView.findViewById(R.id.detial_branch_machine)).setText(
					fundsData[i].getBranchName() + "\n" +
					fundsData[i].getMachineName()
					);
			

			
			// 成績
			total = fundsData[i].getRefund() - fundsData[i].getBet();
			// The prefix is recomputed for each record with the same rule as the total above.
			if(total > 0){
				totalSymbol = "+";
			}else if(total < 0){
				totalSymbol = "";
			}else{
				totalSymbol = "±";
			}
			((TextView)detailView.findViewById(R.id.detial_funds)).setText(totalSymbol + total);
					

					
		}


	}	
	
	
	

	
	
}
