/*
 * Records one day's play: the branch, machine, stake, refund and memo typed on the screen are
 * inserted as a new funds row for the date passed in, and the screen closes. The close button
 * leaves without writing.
 */
package jp.co.valvavio.shushikanri;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 収支入力画面
 * Adds one funds row for the "date" extra (yyyy-MM-dd). ShushiKanriActivity redraws its calendar
 * and totals in onResume when this closes.
 */
public class ShushiInputActivity extends Activity implements OnClickListener{

	// DB関係
	private DBHelper dbHelper;
	// ボタン類
	private Button btnSave;
	private Button btnClose;

	private EditText editBranchName;
	private EditText editMachineName;
	private EditText editBet;
	private EditText editRefund;
	private EditText editMemo;

	/**
	 * Used both as the row's date and to scope the id lookup, so each date numbers its rows from
	 * 1.
	 */
	private String selectDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shushi_input);

		dbHelper = new DBHelper(this);

		// 引数を取得
		selectDate = getIntent().getStringExtra("date");
		((TextView)findViewById(R.id.shushi_input_date)).setText(selectDate);

		editBranchName = (EditText)findViewById(R.id.shushi_input_branch_name);
		editMachineName = (EditText)findViewById(R.id.shushi_input_machine_name);
		editBet = (EditText)findViewById(R.id.shushi_input_bet);
		editRefund = (EditText)findViewById(R.id.shushi_input_refund);
		editMemo = (EditText)findViewById(R.id.shushi_input_memo);

		btnSave = (Button)findViewById(R.id.shushi_btn_save);
		btnSave.setOnClickListener(this);
		btnClose = (Button)findViewById(R.id.shushi_btn_close);
		btnClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == btnSave){
			// The id is the next free one for this date, since date and id together form the key.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// If the insert throws, endTransaction runs without setTransactionSuccessful and the
			// insert is rolled back.
			db.beginTransaction();
			try {
				// The id subquery takes the largest id of that date plus one: ids 1 and 3 give 4,
				// and no rows give 1. NumberUtils.toInt turns empty or non-numeric amounts into 0,
				// and modified gets the device's local time.
				db.execSQL("insert into `funds` (`date`, `id`, `branch_name`, `machine_name`, `bet`, `refund`, `memo`, `modified`)"
						+ " values(?, (select ifnull(max(`id`), 0) + 1 from `funds` where `date` = ?), ?, ?, ?, ?, ?, datetime('now', 'localtime'))",
						new Object[]{
								selectDate,
								selectDate,
								editBranchName.getText().toString(),
								editMachineName.getText().toString(),
								NumberUtils.toInt(editBet.getText().toString()),
								NumberUtils.toInt(editRefund.getText().toString()),
								editMemo.getText().toString()
						});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// The database closes only after the transaction has ended, and finish returns to the
			// calling screen.
			db.close();
			finish();
		}
		if(v == btnClose){
			finish();
		}
	}
}
