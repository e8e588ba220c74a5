package jp.co.valvavio.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Locale;

import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;

/**
 * アラーム鳴動画面
 * Started by the PendingIntent that AlarmFragment sets (extras "type", "id", "sound"). It loops
 * the sound file from the cache folder until the stop button or back is pressed. A weekly alarm
 * (type 0, id = alarm id*10 + weekday) is set again for the next same weekday and time.
 */
public class EndAlarmActivity extends Activity implements OnClickListener{

	private String TAG = "EndAlarmActivity";

	private Button btnStop;
	private MediaPlayer mMediaPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ロック画面の上に表示する
		if (Build.VERSION.SDK_INT >= 27 ) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		} else {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_end_alarm);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		btnStop = (Button)findViewById(R.id.btnAlarmStop);
		btnStop.setOnClickListener(this);

		int type = getIntent().getIntExtra("type", 0);
		int id = getIntent().getIntExtra("id", 0);
		String sound = getIntent().getStringExtra("sound");

		// 鳴動
		File soundFile = new File(getCacheDir(), sound);
		try {
			mMediaPlayer = new MediaPlayer();
			FileInputStream fis = new FileInputStream(soundFile.getAbsolutePath());
			mMediaPlayer.setDataSource(fis.getFD());
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		if (type == 0) {
			scheduleNextWeek(id, sound);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == btnStop) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * The request code is the alarm id*10 plus the weekday (0 Sunday to 6 Saturday). The time is
	 * read from the alarm's alarm_data row; a deleted row sets nothing. The intent is built as in
	 * AlarmFragment.scheduleAlarm so that cancelAlarm still matches it.
	 */
	private void scheduleNextWeek(int requestCode, String sound) {
		SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
		Cursor cursor = db.rawQuery("select `hour`, `min` from `alarm_data` where `id` = ?", new String[]{ String.valueOf(requestCode / 10) });
		if (!cursor.moveToFirst()) {
			cursor.close();
			db.close();
			return;
		}
		Calendar calendarNow = Calendar.getInstance(Locale.JAPAN);
		Calendar calendarSet = (Calendar) calendarNow.clone();
		// Calendar.SUNDAY is 1, so weekday index 0 to 6 becomes 1 to 7.
		calendarSet.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY + requestCode % 10);
		calendarSet.set(Calendar.HOUR_OF_DAY, cursor.getInt(0));
		calendarSet.set(Calendar.MINUTE, cursor.getInt(1));
		calendarSet.set(Calendar.SECOND, 0);
		calendarSet.set(Calendar.MILLISECOND, 0);
		cursor.close();
		db.close();
		if (calendarNow.getTimeInMillis() >= calendarSet.getTimeInMillis()) {
			calendarSet.add(Calendar.DAY_OF_MONTH, 7);
		}

		Intent intent = new Intent(this, EndAlarmActivity.class);
		intent.putExtra("type", 0);
		intent.putExtra("id", requestCode);
		intent.putExtra("sound", sound);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= 23) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendarSet.getTimeInMillis(), pendingIntent);
		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendarSet.getTimeInMillis(), pendingIntent);
		}
		Log.d(TAG, "ALARM scheduled next week. id=" + requestCode);
	}
}
