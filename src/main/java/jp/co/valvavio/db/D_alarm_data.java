/*
 * Holds one row of the alarm_data table: an alarm time, one int per weekday, two flags, and type
 * and sound strings. getFromDb runs a query supplied by the caller and copies each result row into
 * a new object by column position. The query must therefore return the fourteen columns in the
 * order the table declares them, as a select of all columns does.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_alarm_data implements Serializable {
	private int id = 0;
	private int hour = 0;
	private int min = 0;
	private int flag_act = 0;
	private int flag_next = 0;
	private int date_mon = 0;
	private int date_tue = 0;
	private int date_wed = 0;
	private int date_thu = 0;
	private int date_fri = 0;
	private int date_sat = 0;
	private int date_sun = 0;
	private String type = "";
	private String sound = "";


	public void setId(int val){ this.id = val; }
	public void setHour(int val){ this.hour = val; }
	public void setMin(int val){ this.min = val; }
	public void setType(String val){ this.type = val; }
	public void setDateMon(int val){ this.date_mon = val; }
	public void setDateTue(int val){ this.date_tue = val; }
	public void setDateWed(int val){ this.date_wed = val; }
	public void setDateThu(int val){ this.date_thu = val; }
	public void setDateFri(int val){ this.date_fri = val; }
	public void setDateSat(int val){ this.date_sat = val; }
	public void setDateSun(int val){ this.date_sun = val; }
	public void setFlagAct(int val){ this.flag_act = val; }
	public void setFlagNext(int val){ this.flag_next = val; }
	public void setSound(String val){ this.sound = val; }

	public int getId(){ return this.id; }
	public int getHour(){ return this.hour; }
	public int getMin(){ return this.min; }
	public String getType(){ return this.type; }
	public int getDateMon(){ return this.date_mon; }
	public int getDateTue(){ return this.date_tue; }
	public int getDateWed(){ return this.date_wed; }
	public int getDateThu(){ return this.date_thu; }
	public int getDateFri(){ return this.date_fri; }
	public int getDateSat(){ return this.date_sat; }
	public int getDateSun(){ return this.date_sun; }
	public int getFlagAct(){ return this.flag_act; }
	public int getFlagNext(){ return this.flag_next; }
	public String getSound(){ return this.sound; }

	/**
	 * Returns an empty array when the query matches no rows: the array is sized by getCount, so
	 * the loop never reads a column. The cursor is closed before returning, and the objects keep
	 * copies of the values, so they stay usable afterwards.
	 */
	public D_alarm_data[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_alarm_data[] db_d = new D_alarm_data[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_alarm_data();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setHour(cursor.getInt(1));
			db_d[i].setMin(cursor.getInt(2));
			db_d[i].setType(cursor.getString(3));
			// Positions 4 to 10 are Monday through Sunday in table order; reordering those columns
			// in the table would silently shift the days.
			db_d[i].setDateMon(cursor.getInt(4));
			db_d[i].setDateTue(cursor.getInt(5));
			db_d[i].setDateWed(cursor.getInt(6));
			db_d[i].setDateThu(cursor.getInt(7));
			db_d[i].setDateFri(cursor.getInt(8));
			db_d[i].setDateSat(cursor.getInt(9));
			db_d[i].setDateSun(cursor.getInt(10));
			db_d[i].setFlagAct(cursor.getInt(11));
			db_d[i].setFlagNext(cursor.getInt(12));
			db_d[i].setSound(cursor.getString(13));

			// Moves to the next row only after this one is copied. The loop bound, not the return
			// value of moveToNext, decides when to stop.
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}
	
}
