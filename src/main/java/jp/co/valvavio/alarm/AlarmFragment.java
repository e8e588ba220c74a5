/*
 * Shows the saved alarms from SQLite in a list and opens an editor for a clicked row or for the
 * trailing create row. It writes, deletes and schedules the alarms that open EndAlarmActivity.
 * setRegisteredList loads the sound catalog (d_alarm) and the saved alarms (d_alarm_data), and it
 * must run before setSoundSelect, which makes one radio button per catalog entry. The list click
 * handler copies a row into shared fields (position, type, weekday flags, date, sound index), and
 * the type buttons, dialogs and sound panel change those fields. The save or delete button then
 * reads them, updates the table, cancels or schedules AlarmManager entries and reloads the list.
 */
package jp.co.valvavio.alarm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import jp.co.valvavio.R;
import jp.co.valvavio.db.DBHelper;
import jp.co.valvavio.db.D_alarm;
import jp.co.valvavio.db.D_alarm_data;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class AlarmFragment extends Fragment implements OnClickListener{
	
	private String TAG = "AlarmFragment";
	
	private View view = null;
	
	/**
	 * Pads hours and minutes to two digits in the list, so 7 becomes "07".
	 */
	private DecimalFormat df = new DecimalFormat("00");
	/**
	 * Format of the once date written to the type column; the click handler splits it back on "/"
	 * into year, month and day.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	private SimpleDateFormat sdf_HM = new SimpleDateFormat("HHmm");

	private TextView titleText;
	private RadioGroup alarmGroup;
	
	private ScrollView pickerLayout;
	private LinearLayout alarmSetLayout;
	private RelativeLayout soundSetLayout;
	private RadioGroup soundListLayout;
	
	private RadioButton btnRepeat,btnOnce;
	
	private Button btnAlarmSet,btnAlarmCancel,btnSound,btnSoundClose,btnSoundSet,btnStopSound;
	
	/**
	 * Index into both d_alarm and soundRadioButton; saveAlrem stores the sound of this entry and
	 * scheduleAlarm passes it in the intent.
	 */
	private int selectedSoundIndex = 0;
	
	private TimePicker timePicker;
	private RadioButton[] soundRadioButton;
	
	/**
	 * 0 means repeat on the flagged weekdays and 1 means once on
	 * selectedYear/selectedMonth/selectedDay; it picks the validation, the columns written and the
	 * kind of alarm scheduled.
	 */
	private int nowSelectedType = 0;
	/**
	 * Index into d_alarm_data of the row being edited; a value equal to its length means the
	 * create row, and -1 is set after a save or delete.
	 */
	private int nowSelectedAlarmPosition = 0;
	
	private DatePickerDialog datePickerDialog;
	
	private int selectedYear = 0;
	/**
	 * Zero-based like Calendar.MONTH, so the shown and stored text uses it plus one.
	 */
	private int selectedMonth = 0;
	private int selectedDay = 0;
	
	/**
	 * Index 0 is Sunday through 6 Saturday, the order of R.array.dayofweek as used here and of the
	 * days table in getFirstTime; the weekday dialog edits this array in place.
	 */
	private boolean[] dayOfWeekFlags = {
		false,false,false,false,false,false,false,
	};
	
	/**
	 * Preview player for the test buttons; set back to null each time it is released.
	 */
	private MediaPlayer mMediaPlayer;
	private AudioManager audioManager;
	private LinearLayout testSoundLayout;
	
	/**
	 * Sound catalog from the alarm table in sort order; each entry gives a title and a sound text
	 * that also serves as a file name in the cache directory.
	 */
	private D_alarm[] d_alarm;
	/**
	 * Saved alarms in the order the alarm_data query returns them; list positions index into it.
	 */
	private D_alarm_data[] d_alarm_data;
	
	private DBHelper dbHelper;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		this.view = inflater.inflate(R.layout.flagment_alarm, container, false);
		return this.view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Shared by the load, save and delete methods, each of which opens its own database
		// handle.
		dbHelper = new DBHelper(getActivity());
		testSoundLayout = (LinearLayout)view.findViewById(R.id.alarmTestLayout);
        testSoundLayout.setVisibility(View.INVISIBLE);
        
        btnStopSound = (Button)view.findViewById(R.id.btnAlarmTestStop);
		btnStopSound.setOnClickListener(this);
        
        // Volume keys then change the music stream, the same stream whose level the preview
        // touches.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        
        pickerLayout = (ScrollView)view.findViewById(R.id.pickerLayout);
		// Stays hidden until a list row is clicked, and is hidden again after a save or delete.
		pickerLayout.setVisibility(View.INVISIBLE);
        
		alarmSetLayout = (LinearLayout)view.findViewById(R.id.alarm_set_layout);
		soundSetLayout = (RelativeLayout)view.findViewById(R.id.alarmSoundSelectLayout);
		soundListLayout = (RadioGroup)view.findViewById(R.id.alarmSoundListLayout);
		
		timePicker = (TimePicker)view.findViewById(R.id.alarmTimePicker);
		// Tapping the picker hides the soft keyboard; a failure is only printed.
		timePicker.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}catch(Exception ex){
					ex.printStackTrace();
				}

			}
		});
		
		alarmGroup = (RadioGroup)view.findViewById(R.id.alarmGroup);
		
		btnRepeat = (RadioButton)view.findViewById(R.id.btnRepeat);
		btnRepeat.setOnClickListener(this);
		
		btnOnce = (RadioButton)view.findViewById(R.id.btnOnce);
		btnOnce.setOnClickListener(this);
		
		titleText = (TextView)view.findViewById(R.id.alarmTitleText);
		
		btnAlarmSet = (Button)view.findViewById(R.id.btnAlarmSave);
		btnAlarmSet.setOnClickListener(this);
		
		btnAlarmCancel = (Button)view.findViewById(R.id.btnAlarmCancel);
		btnAlarmCancel.setOnClickListener(this);
		
		btnSound = (Button)view.findViewById(R.id.btnSelectSound);
		btnSound.setOnClickListener(this);
		
		btnSoundSet = (Button)view.findViewById(R.id.btnAlarmSoundSave);
		btnSoundSet.setOnClickListener(this);
		
		btnSoundClose = (Button)view.findViewById(R.id.btnAlarmSoundCancel);
		btnSoundClose.setOnClickListener(this);
		// Order matters: setSoundSelect reads d_alarm, which setRegisteredList fills.
		setRegisteredList();
		setSoundSelect();
	}
	
	/**
	 * Reloads both tables and rebuilds the list; it runs at start-up and after every save or
	 * delete.
	 */
	private void setRegisteredList(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_alarm = new D_alarm().getFromDb(db, "select * from alarm order by `sort`");
		d_alarm_data = new D_alarm_data().getFromDb(db, "select * from alarm_data");
		// Only reads happen inside the transaction, so ending it without marking it successful
		// discards nothing.
		db.endTransaction();
		db.close();
		
		LinearLayout registeredLayout = (LinearLayout)view.findViewById(R.id.alarmRegisteredLayout);
		// Removes the previous ListView so repeated reloads do not stack lists.
		registeredLayout.removeAllViewsInLayout();
		// the extra empty entry at the end is the "create new alarm" row
		D_alarm_data[] listItems = (D_alarm_data[]) ArrayUtils.add(d_alarm_data, new D_alarm_data());
		// The create row is the last position, getCount()-1, so every other position maps
		// one-to-one onto d_alarm_data.
		ArrayAdapter<D_alarm_data> arrayAdapter = new ArrayAdapter<D_alarm_data>(
				getActivity(),R.layout.include_alarm_list_layout,listItems){

			@Override
			public View getView(int position, View convertView, ViewGroup parents) {
				View v = convertView;
				
				// Rows inflate include_alarm rather than the layout passed to the constructor,
				// because getView is overridden; a recycled view is reused as is, and both
				// branches below set its texts again.
				if (null == v) {
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.include_alarm, null);
				}
				if(position != getCount()-1){
					D_alarm_data item = getItem(position);
					((TextView)v.findViewById(R.id.alarmTextTime)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
					((TextView)v.findViewById(R.id.alarmTextTime)).setText(
							df.format(item.getHour())
							+":"+df.format(item.getMin()));
					// The sound title comes from the catalog entry whose sound text matches the
					// alarm's; with no match it stays empty.
					String soundName = "";
					for(int i=0;i<d_alarm.length;i++){
						if(d_alarm[i].getSound().equals(item.getSound())){
							soundName = d_alarm[i].getTitle();
							break;
						}
					}
					((TextView)v.findViewById(R.id.alarmTextSound)).setText(soundName);
					
					
					String detail = "";
					// A non-empty type holds the once date, shown as the once label with the date
					// in brackets.
					if(item.getType().length() > 0){
						detail = getResources().getString(R.string.btn_alarm_once)+"("+item.getType()+")";
					}else{
						// Selected days are joined with commas in Sunday-to-Saturday order; with
						// Sunday and Wednesday set, the brackets hold week[0]+","+week[3]. A comma
						// is added only once detail already holds a day.
						String[] week = getResources().getStringArray(R.array.dayofweek);
						if(item.getDateSun() == 1){
							detail += week[0];
						}
						if (item.getDateMon() == 1) {
							detail += (detail.length() == 0 ? "" : ",") + week[1];
						}
						if (item.getDateTue() == 1) {
							detail += (detail.length() == 0 ? "" : ",") + week[2];
						}
						if (item.getDateWed() == 1) {
							detail += (detail.length() == 0 ? "" : ",") + week[3];
						}
						if (item.getDateThu() == 1) {
							detail += (detail.length() == 0 ? "" : ",") + week[4];
						}
						if (item.getDateFri() == 1) {
							detail += (detail.length() == 0 ? "" : ",") + week[5];
						}
						if (item.getDateSat() == 1) {
							detail += (detail.length() == 0 ? "" : ",") + week[6];
						}
						detail = getResources().getString(R.string.btn_alarm_repeat)+"("+detail+")";
					}
					((TextView)v.findViewById(R.id.alarmTextDetail)).setText(detail);
				}else{
					((TextView)v.findViewById(R.id.alarmTextTime)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					((TextView)v.findViewById(R.id.alarmTextTime)).setText(getResources().getString(R.string.label_alarm_create));
					// A recycled alarm row still holds that alarm's texts.
					((TextView)v.findViewById(R.id.alarmTextSound)).setText("");
					((TextView)v.findViewById(R.id.alarmTextDetail)).setText("");
				}
				
				return v;
			}
		};
		// A new ListView is built on each call and added to the cleared layout.
		ListView listView = new ListView(getActivity());
		listView.setAdapter(arrayAdapter);
		listView.setScrollingCacheEnabled(false);
		
		// Fills the editor either from the clicked row or, for the create row, with defaults.
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The label changes to delete further down for a saved row; on the create row the
				// button keeps the cancel label, and deleteAlerm does nothing there.
				btnAlarmCancel.setText(getResources().getString(R.string.btn_alarm_cancel));
				pickerLayout.setVisibility(View.VISIBLE);
				// For the create row this equals d_alarm_data.length, for which saveAlrem lets the
				// table hand out a new id.
				nowSelectedAlarmPosition = position;
				// Both type buttons are cleared; a saved row then checks one, while the create row
				// leaves both unchecked.
				alarmGroup.clearCheck();
				
				if(nowSelectedAlarmPosition < d_alarm_data.length){
					String title = "";
					
					// Same text as the list row; it is replaced further down by the status label
					// for the row's type.
					if(d_alarm_data[position].getType().length() > 0){
						title = getResources().getString(R.string.btn_alarm_once)+"("+d_alarm_data[position].getType()+")";
					}else{
						String[] week = getResources().getStringArray(R.array.dayofweek);
						if(d_alarm_data[position].getDateSun() == 1){
							title += week[0];
						}
						if (d_alarm_data[position].getDateMon() == 1) {
							title += (title.length() == 0 ? "" : ",") + week[1];
						}
						if (d_alarm_data[position].getDateTue() == 1) {
							title += (title.length() == 0 ? "" : ",") + week[2];
						}
						if (d_alarm_data[position].getDateWed() == 1) {
							title += (title.length() == 0 ? "" : ",") + week[3];
						}
						if (d_alarm_data[position].getDateThu() == 1) {
							title += (title.length() == 0 ? "" : ",") + week[4];
						}
						if (d_alarm_data[position].getDateFri() == 1) {
							title += (title.length() == 0 ? "" : ",") + week[5];
						}
						if (d_alarm_data[position].getDateSat() == 1) {
							title += (title.length() == 0 ? "" : ",") + week[6];
						}
						title = getResources().getString(R.string.btn_alarm_repeat)+"("+title+")";
					}

					titleText.setText(title);
					
					// On a saved row the cancel button deletes it.
					btnAlarmCancel.setText(getResources().getString(R.string.btn_alarm_delete));
					// Loaded into the shared flags so the weekday dialog opens with them and a
					// save writes them back.
					dayOfWeekFlags[0] = (d_alarm_data[nowSelectedAlarmPosition].getDateSun() == 1);
					dayOfWeekFlags[1] = (d_alarm_data[nowSelectedAlarmPosition].getDateMon() == 1);
					dayOfWeekFlags[2] = (d_alarm_data[nowSelectedAlarmPosition].getDateTue() == 1);
					dayOfWeekFlags[3] = (d_alarm_data[nowSelectedAlarmPosition].getDateWed() == 1);
					dayOfWeekFlags[4] = (d_alarm_data[nowSelectedAlarmPosition].getDateThu() == 1);
					dayOfWeekFlags[5] = (d_alarm_data[nowSelectedAlarmPosition].getDateFri() == 1);
					dayOfWeekFlags[6] = (d_alarm_data[nowSelectedAlarmPosition].getDateSat() == 1);
					
					int hour = d_alarm_data[nowSelectedAlarmPosition].getHour();
					int minute = d_alarm_data[nowSelectedAlarmPosition].getMin();
					
					timePicker.setCurrentHour(hour);
					timePicker.setCurrentMinute(minute);
					
					// A non-blank type is a once alarm; its date text is parsed back into the
					// selected date fields.
					if(d_alarm_data[nowSelectedAlarmPosition].getType().trim().length() != 0){
						btnOnce.setChecked(true);
						btnRepeat.setChecked(false);
						
						nowSelectedType = 1;
						String date = d_alarm_data[nowSelectedAlarmPosition].getType();
						// With a well-formed date the split gives three parts, and a month part
						// "03" becomes 2 after the minus one. A part that is not a number falls
						// back to year 2010, month index 1 or day 1.
						String[] dates = date.split("/");
						selectedYear = NumberUtils.toInt(dates[0], 2010);
						selectedMonth = NumberUtils.toInt(dates[1], 2)-1;
						selectedDay = NumberUtils.toInt(dates[2], 1);
						String dateLabel = getResources().getString(R.string.label_alarm_status_date);
						
						titleText.setText(dateLabel+date);
					}else{
						nowSelectedType = 0;
						btnOnce.setChecked(false);
						btnRepeat.setChecked(true);
						
						StringBuilder selectedDate = new StringBuilder();
						selectedDate.append(getResources().getString(R.string.label_alarm_status_dayofweek));
						
						String[] week = getResources().getStringArray(R.array.dayofweek);
						// Unlike the list, these day names are appended with no separator.
						for(int i=0;i<dayOfWeekFlags.length;i++){
							if(dayOfWeekFlags[i]){
								selectedDate.append(week[i]);
							}
						}
						titleText.setText(selectedDate.toString());
					}
					pickerLayout.invalidate();
					
					
					// Checks the radio button of the saved sound and unchecks the rest; with no
					// matching sound every button is unchecked and selectedSoundIndex keeps its
					// previous value.
					for(int i=0;i<d_alarm.length;i++){
						if(d_alarm_data[nowSelectedAlarmPosition].getSound().equals(d_alarm[i].getSound())){
							selectedSoundIndex = i;
							soundRadioButton[i].setChecked(true);
						}else{
							soundRadioButton[i].setChecked(false);
						}
					}
					
				}else{
					// A new alarm starts as repeat with no days, at the current hour and minute,
					// with the first sound.
					nowSelectedType = 0;
					
					titleText.setText(getResources().getString(R.string.label_alarm_create));
					Arrays.fill(dayOfWeekFlags,false );
					
					Calendar calendar = Calendar.getInstance();
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					
					timePicker.setCurrentHour(hour);
					timePicker.setCurrentMinute(minute);
					
					selectedSoundIndex = 0;
					for(int i=0;i<d_alarm.length;i++){
						soundRadioButton[i].setChecked(false);
					}
					// Index 0 must exist, so the catalog needs at least one sound here.
					soundRadioButton[selectedSoundIndex].setChecked(true);
					pickerLayout.invalidate();
				}
				alarmSetLayout.invalidate();
			}
		});
		registeredLayout.addView(listView,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
	}


	/**
	 * Dispatches on the clicked view's identity; the save and delete branches fall through to the
	 * later checks, which match none of those buttons.
	 */
	@Override
	public void onClick(View view) {
		// Stops and frees the preview player, so a later test builds a new one.
		if(view == btnStopSound){
			if(mMediaPlayer != null){
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			return;
		}
		// The picker is hidden and the list reloaded after saveAlrem returns, including when it
		// returned early with a toast.
		if(view == btnAlarmSet){
			saveAlrem();
			
			pickerLayout.setVisibility(View.GONE);
			nowSelectedAlarmPosition = -1;
			setRegisteredList();
			
		}else if(view == btnAlarmCancel){
			deleteAlerm();
			
			pickerLayout.setVisibility(View.GONE);
			nowSelectedAlarmPosition = -1;
			setRegisteredList();
		}
		
		// Choosing repeat opens the weekday dialog with the current flags.
		if(view == btnRepeat){
			nowSelectedType = 0;
			
			btnOnce.setChecked(false);
			
			makeDateDialog();
			pickerLayout.invalidate();
		}
		// Choosing once opens a date picker that starts at today; the chosen date reaches the
		// fields only when the dialog reports a set date.
		if(view == btnOnce){
			nowSelectedType = 1;
			
			btnRepeat.setChecked(false);
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			
			makeYMDDialog(year, month, day);
			pickerLayout.invalidate();
		}
		
		// Before the sound panel shows, the index is reset to the current row's saved sound, or to
		// 0 for the create row or a row with no sound.
		if(view == btnSound){
			if(nowSelectedAlarmPosition < d_alarm_data.length &&
					d_alarm_data[nowSelectedAlarmPosition].getSound().length() != 0){
				for(int i=0;i<d_alarm.length;i++){
					if(d_alarm_data[nowSelectedAlarmPosition].getSound().equals(d_alarm[i].getSound())){
						selectedSoundIndex = i;
					}
				}
			}else{
				selectedSoundIndex = 0;
			}
			// The buttons follow the index, so the panel shows the sound that is saved.
			for(int i=0;i<d_alarm.length;i++){
				soundRadioButton[i].setChecked(i == selectedSoundIndex);
			}
			
			soundSetLayout.setVisibility(View.VISIBLE);
			return;
		}
		// Closing discards nothing: selectedSoundIndex already holds the last radio choice.
		if(view == btnSoundClose){
			if(mMediaPlayer != null){
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			soundSetLayout.setVisibility(View.GONE);
			
			return;
		}
		// Acts like closing; the choice was stored when its radio button was clicked.
		if(view == btnSoundSet){
			if(mMediaPlayer != null){
				if(mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			soundSetLayout.setVisibility(View.GONE);
			
			return;
		}
		
	}
	/**
	 * Builds the weekday dialog on dayOfWeekFlags itself, so each tick changes the shared flags at
	 * once; the cancel button closes it without undoing those ticks.
	 */
	private void makeDateDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(getResources().getString(R.string.dialog_alarm_dayofweek));
		alertDialog.setMultiChoiceItems(
				getResources().getStringArray(R.array.dayofweek),
				dayOfWeekFlags,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						dayOfWeekFlags[which] = isChecked;
					}
				});
		alertDialog.setPositiveButton(getResources().getString(R.string.btn_alarm_fix),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Shows the chosen days after the status label, appended with no
						// separator.
						StringBuilder selectedDate = new StringBuilder();
						selectedDate.append(getResources().getString(R.string.label_alarm_status_dayofweek));
						
						String[] week = getResources().getStringArray(R.array.dayofweek);
						for(int i=0;i<dayOfWeekFlags.length;i++){
							if(dayOfWeekFlags[i]){
								selectedDate.append(week[i]);
							}
						}
						titleText.setText(selectedDate.toString());
						titleText.invalidate();
						dialog.dismiss();
					}
				});
		alertDialog.setNegativeButton(getResources().getString(R.string.btn_alarm_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Marks the type as repeat whether or not the dialog is confirmed.
		nowSelectedType = 0;
		alertDialog.show();
	}
	
	/**
	 * Opens a date picker at y, zero-based m and d; only the set callback copies the chosen date
	 * into the fields.
	 */
	private void makeYMDDialog(int y,int m,int d){
		DatePickerDialog.OnDateSetListener listener = new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					selectedYear = year;
					selectedMonth = monthOfYear;
					selectedDay = dayOfMonth;
					String dateLabel = getResources().getString(R.string.label_alarm_status_date);
					// Pads the parts for display, so month index 2 and day 9 read as "03" and
					// "09", and the year is padded to four digits.
					titleText.setText(
							dateLabel+
							StringUtils.leftPad(""+selectedYear, 4,"0")+"/"+
							StringUtils.leftPad(""+(selectedMonth+1), 2,"0")+"/"+
							StringUtils.leftPad(""+selectedDay, 2,"0"));
					
					titleText.invalidate();
			}
		}; 
		datePickerDialog = new DatePickerDialog(getActivity(), listener, y, m, d);
		datePickerDialog.show();
		// Marks the type as once even if the dialog is dismissed, leaving the previous date fields
		// in place.
		nowSelectedType = 1;
	}
	@Override
	public void onStop() {
		// Playback stops when the fragment leaves the screen, but the player is kept until
		// onDestroy.
		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
			mMediaPlayer.stop();
		}
		super.onStop();
	}
	@Override
	public void onDestroy() {
		// Releases the native player so it does not outlive the fragment.
		if(mMediaPlayer != null){
			if(mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Validates the editor, writes the row, reloads the saved alarms and schedules the alarm from
	 * that row's id.
	 */
	private void saveAlrem(){
		// A repeat alarm needs at least one day.
		if(nowSelectedType == 0 && !ArrayUtils.contains(dayOfWeekFlags, true)){
			Toast.makeText(getActivity(), getResources().getString(R.string.toast_message_alarm_error_dayofweek), Toast.LENGTH_LONG).show();
			return;
		}
		
		
		// Dates compare as year*10000+month*100+day with the zero-based month; a day never reaches
		// 100, so month 0 day 31 gives 31 and month 1 day 1 gives 101, which keeps calendar order.
		Calendar calendar = Calendar.getInstance();
		// Year, month and day are compared, so a date before today is refused. An earlier time
		// today passes and is saved, but scheduleAlarm then skips it because it is not in the future.
		if(nowSelectedType == 1 && selectedYear*10000+selectedMonth*100+selectedDay < calendar.get(Calendar.YEAR)*10000+calendar.get(Calendar.MONTH)*100+calendar.get(Calendar.DAY_OF_MONTH)){
			Toast.makeText(getActivity(), getResources().getString(R.string.toast_message_alarm_error_date), Toast.LENGTH_LONG).show();
			return;
		}
		
		long setHour = timePicker.getCurrentHour();
		long setMinutes = timePicker.getCurrentMinute();

		
		// A once alarm takes the chosen date; a repeat alarm keeps today, since scheduling reads
		// only its hour and minute.
		if(nowSelectedType == 1){
			calendar.set(Calendar.YEAR, selectedYear);
			calendar.set(Calendar.MONTH, selectedMonth);
			calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
		}
		calendar.set(Calendar.HOUR_OF_DAY, (int)setHour);
		calendar.set(Calendar.MINUTE, (int)setMinutes);
		// Seconds and milliseconds are zeroed so the once alarm fires on the minute.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		Log.d("AlarmFragment:", selectedSoundIndex+":"+sdf.format(calendar.getTime())+" "+d_alarm[selectedSoundIndex].getSound());
		// An edit may change the type, and scheduleAlarm cancels only the new type's alarms, so
		// those set for the stored type are cancelled here.
		if(nowSelectedAlarmPosition < d_alarm_data.length){
			cancelAlarm(d_alarm_data[nowSelectedAlarmPosition].getType().length() > 0 ? 1 : 0, d_alarm_data[nowSelectedAlarmPosition].getId());
		}
		// Opens a handle for the write; the handle from setRegisteredList was closed.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		// Column order is id, hour, minute, date text (empty for repeat), Monday to Saturday, then
		// Sunday, two fixed values 1 and 0, then sound. Flag index 0 is Sunday, hence flags [1] to
		// [6] and then [0]. Editing writes the row's own id, so it replaces that row; the create
		// row writes null and the table hands out a new id. The sound text goes through escapeSql
		// because it is spliced into the statement.
		db.execSQL("insert or replace into `alarm_data` values("
				+(nowSelectedAlarmPosition < d_alarm_data.length ? d_alarm_data[nowSelectedAlarmPosition].getId() : "null")+","
				+setHour+","
				+setMinutes+",'"
				+((nowSelectedType == 0)?"":sdf.format(calendar.getTime()))+"',"
				+ ((nowSelectedType == 1)? 0 : (dayOfWeekFlags[1] ? 1 : 0))+","
				+ ((nowSelectedType == 1)? 0 : (dayOfWeekFlags[2] ? 1 : 0))+","
				+ ((nowSelectedType == 1)? 0 : (dayOfWeekFlags[3] ? 1 : 0))+","
				+ ((nowSelectedType == 1)? 0 : (dayOfWeekFlags[4] ? 1 : 0))+","
				+ ((nowSelectedType == 1)? 0 : (dayOfWeekFlags[5] ? 1 : 0))+","
				+ ((nowSelectedType == 1)? 0 : (dayOfWeekFlags[6] ? 1 : 0))+","
				+ ((nowSelectedType == 1)? 0 : (dayOfWeekFlags[0] ? 1 : 0))+","
				+"1,0,'"+StringEscapeUtils.escapeSql(d_alarm[selectedSoundIndex].getSound())+"')");
		// Marks the write for commit when the transaction ends.
		db.setTransactionSuccessful();
		db.endTransaction();
		
		// Reloads the rows so the id handed out for a new alarm is known; for the create row
		// nowSelectedAlarmPosition still equals the old count and indexes the reloaded array
		// there.
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		d_alarm_data = new D_alarm_data().getFromDb(db, "select * from alarm_data");
		db.endTransaction();
		db.close();
		
		// Passes the editor's type, the id of that reloaded row and the calendar built above.
		scheduleAlarm(nowSelectedType,d_alarm_data[nowSelectedAlarmPosition].getId(),calendar);
	}

	/**
	 * Removes the selected saved row and cancels its alarms; -1 and the create row do nothing.
	 */
	private void deleteAlerm(){
		if(nowSelectedAlarmPosition != -1 && nowSelectedAlarmPosition < d_alarm_data.length){
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
	        try {
	        	// The id, a number taken from the loaded row, is spliced into the statement.
	        	SQLiteStatement statement = db.compileStatement(
	        			"delete from alarm_data where id="+d_alarm_data[nowSelectedAlarmPosition].getId()+";");
	        	statement.execute();
	        	// Commit happens only when the delete did not throw; a failure is logged and
	        	// rolled back, and the alarms below are cancelled either way.
	        	db.setTransactionSuccessful();
	        } catch (SQLException e) {
	        	Log.d("AlarmFragment", "delete from alarm_data error "+e.getMessage());
	        }finally{
	        	db.endTransaction();
	        };
			
			// Uses the stored type, for which the alarms were set; the type buttons may have
			// changed nowSelectedType since.
			cancelAlarm(d_alarm_data[nowSelectedAlarmPosition].getType().length() > 0 ? 1 : 0, d_alarm_data[nowSelectedAlarmPosition].getId());
		}
	}
	
	/**
	 * Cancels what is set for this id and type, then sets one exact wake-up alarm per flagged day
	 * for a repeat alarm, or one alarm at the calendar time for a once alarm.
	 */
	private void scheduleAlarm(int type,int id,Calendar calendar) {
		
		Log.d(TAG, "alarm type="+type+" id="+id);
		cancelAlarm(type,id);
		if(type == 0){
			// dayOfWeekFlags is read here, so it must still hold the editor's days when saveAlrem
			// calls this.
			for(int i=0;i<7;i++){
				if(!dayOfWeekFlags[i] ){
					continue;
				}
				long firstTime = getFirstTime(i,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
				Intent intent = new Intent(getActivity(), EndAlarmActivity.class);
				intent.putExtra("type", type);
				// Each day gets its own request code, id*10+i, so id 12 on Wednesday (i=3) gives
				// 123. The same code goes into the id extra, and cancelAlarm rebuilds it to
				// cancel.
				int requestCode = id*10+i;
				intent.putExtra("id", requestCode);
				intent.putExtra("sound", d_alarm[selectedSoundIndex].getSound());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_UPDATE_CURRENT keeps one pending intent per request code and replaces its
				// extras, such as the sound.
				PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				
				// From API 23 the alarm also fires while the device is idle; older versions use
				// setExact.
				if (Build.VERSION.SDK_INT >= 23) {
					// Repeat alarms are set here only for their next occurrence.
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, firstTime, pendingIntent);
				} else {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, firstTime, pendingIntent);
				}
			}
		}else{
			// A once alarm is set only when its time is still ahead; compareTo compares instants,
			// so a past time is skipped without error.
			if(calendar.compareTo(Calendar.getInstance(Locale.JAPAN)) > 0){
				Intent intent = new Intent(getActivity(), EndAlarmActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("id", id);
				intent.putExtra("sound", d_alarm[selectedSoundIndex].getSound());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A once alarm uses the row id itself as request code and id extra.
				PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				if (Build.VERSION.SDK_INT >= 23) {
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				} else {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}
			}
		}
		Log.d(TAG, "ALARM scheduled.");
		
	}
	
	/**
	 * Returns the first instant after now that falls on the given weekday (0 Sunday to 6 Saturday)
	 * at the given hour and minute.
	 */
	private long getFirstTime(int dayOfWeek,int setHour,int setMinutes){

		final Calendar calendarNow = Calendar.getInstance(Locale.JAPAN);
		// The clone starts at the current instant, so fields not set below, such as milliseconds,
		// keep their current values.
		final Calendar calendarSet = (Calendar) calendarNow.clone();

		// 現在時刻との調整
		int[] days = new int[]{
			Calendar.SUNDAY,
			Calendar.MONDAY,
			Calendar.TUESDAY,
			Calendar.WEDNESDAY,
			Calendar.THURSDAY,
			Calendar.FRIDAY,
			Calendar.SATURDAY,
		};
		// With Locale.JAPAN weeks start on Sunday, so this moves within the Sunday-to-Saturday
		// week that holds today; on a Thursday, Monday lands three days back and Saturday two days
		// ahead.
		calendarSet.set(Calendar.DAY_OF_WEEK, days[dayOfWeek]);
		calendarSet.set(Calendar.HOUR_OF_DAY, setHour);
		calendarSet.set(Calendar.MINUTE, setMinutes);
		calendarSet.set(Calendar.SECOND, 0);
		// A time not after now moves one week on, so Monday 07:00 seen on a Thursday becomes next
		// Monday. Calendar is lenient, so a day of month past the month's end rolls over: day 28
		// plus 7 is 35 and is normalised into the next month.
		if (calendarNow.getTimeInMillis() >= calendarSet.getTimeInMillis()) {
			calendarSet.set(Calendar.DAY_OF_MONTH, calendarSet.get(Calendar.DAY_OF_MONTH)+7);
		}

		Log.d(    TAG, "alarm time = " + calendarSet.get(Calendar.YEAR) + "/"
				+ (calendarSet.get(Calendar.MONTH) + 1) + "/"
				+ calendarSet.get(Calendar.DAY_OF_MONTH) + " "
				+ calendarSet.get(Calendar.HOUR_OF_DAY) + ":"
				+ calendarSet.get(Calendar.MINUTE));

		return calendarSet.getTimeInMillis();
	}
	
	/**
	 * Cancels by rebuilding the pending intents used when scheduling; the same activity class and
	 * request code match, and extras are not compared when AlarmManager.cancel matches intents.
	 */
	private void cancelAlarm(int type,int id){
		
		if(type == 0){
			// All seven request codes are cancelled regardless of the flags, so days dropped in an
			// edit are cleared too.
			for(int i=0;i<7;i++){
				Intent intent = new Intent(getActivity(), EndAlarmActivity.class);
				intent.putExtra("type", 0);
				int requestCode = id*10+i;
				intent.putExtra("id", requestCode);
				PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			}
		}else{
			Intent intent = new Intent(getActivity(), EndAlarmActivity.class);
			intent.putExtra("type", 1);
			intent.putExtra("id", id);
			PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		
		Log.d(TAG, "ALARM canceled.");
	}

	/**
	 * Hides the editor; the list itself is not reloaded here.
	 */
	public void rewriteList(){
		pickerLayout.setVisibility(View.INVISIBLE);
		pickerLayout.invalidate();
	}
	
    /**
     * Adds one row to the sound panel per catalog entry, with a radio button on the left and a
     * test button pinned to the right.
     */
    private void setSoundSelect(){
    	
		// Sized from d_alarm, so setRegisteredList must have loaded it first.
		soundRadioButton = new RadioButton[d_alarm.length];
		for(int i=0;i<d_alarm.length;i++){
			soundRadioButton[i] = new RadioButton(getActivity());
			soundRadioButton[i].setText(d_alarm[i].getTitle());
			// The tag holds the index as text, and the click listeners parse it back with
			// NumberUtils.toInt.
			soundRadioButton[i].setTag(""+i);
			if(i == selectedSoundIndex){
				soundRadioButton[i].setChecked(true);
			}
			
			Button sound = new Button(getActivity());
			sound.setText(getResources().getString(R.string.btn_alarm_test));
			sound.setTag(""+i);
			// The view id i+100 lets the radio button's LEFT_OF rule refer to the test button.
			final int id = i+100;
			sound.setId(id);
			// Replaced by the preview listener set further down, so the fragment's onClick never
			// receives these buttons.
			sound.setOnClickListener(this);
			
			RelativeLayout.LayoutParams mLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			mLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);

			RelativeLayout rl = new RelativeLayout(getActivity());
			rl.addView(sound, mLayout);
			
			RelativeLayout.LayoutParams mRlayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			mRlayout.addRule(RelativeLayout.LEFT_OF, id);
			
			rl.addView(soundRadioButton[i],mRlayout);
			// Each radio button sits inside its own RelativeLayout rather than directly in the
			// RadioGroup, so the group does not uncheck the others; the click listener does that.
			soundListLayout.addView(rl,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			
			
			soundRadioButton[i].setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Unchecks every other button and stores the clicked index as the current
					// sound.
					int index = NumberUtils.toInt((String)v.getTag());
					
					for(int j=0;j<soundRadioButton.length;j++){
						if(j!=index)
							soundRadioButton[j].setChecked(false);
					}
					selectedSoundIndex = index;
				}
			});
			sound.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Plays the clicked entry's file from the cache directory, releasing any
					// earlier player first so only one plays.
					int index = NumberUtils.toInt((String)v.getTag());
					if(mMediaPlayer != null){
						if(mMediaPlayer.isPlaying())
							mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					File sampleFile = new File(getActivity().getCacheDir(), d_alarm[index].getSound());
					try {
						Log.d(">>>>>>>>>>>", ">>>>>>>>>>>>>>>>>>>>>>");
						Log.d(">>>>>>>>>>>", sampleFile.getAbsolutePath());
						Log.d(">>>>>>>>>>>", Uri.parse(sampleFile.getAbsolutePath()).toString());
						Log.d(">>>>>>>>>>>", ">>>>>>>>>>>>>>>>>>>>>>");
						mMediaPlayer = new MediaPlayer();
						FileInputStream fis = new FileInputStream(sampleFile.getAbsolutePath());
						
						mMediaPlayer.setDataSource(fis.getFD());
						mMediaPlayer.prepare();
						fis.close();
					} catch (Exception e) {
						e.printStackTrace(System.out);
						// The player is not prepared, so it is not started.
						return;
					}
					mMediaPlayer.start();
					// Sets the music volume to its current level with FLAG_SHOW_UI, which shows
					// the volume panel without changing the level.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
				}
			});
		}
    }
}
