/*
 * Holds one row of the alarm table and builds an array of such rows from a query. getFromDb runs
 * the given SQL and reads columns 0 to 3 by position as id, title, sound and sort, returning one
 * new object per result row. The instance it is called on is only an entry point; its own fields
 * are neither read nor changed.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_alarm implements Serializable {
	private int id = 0;
	private String title = "";
	private String sound = "";
	private int sort = 0;

	public void setId(int val){ this.id = val; }
	public void setTitle(String val){ this.title = val; }
	public void setSound(String val){ this.sound = val; }
	public void setSort(int val){ this.sort = val; }

	public int getId(){ return this.id; }
	public String getTitle(){ return this.title; }
	public String getSound(){ return this.sound; }
	public int getSort(){ return this.sort; }

	public D_alarm[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_alarm[] db_d = new D_alarm[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_alarm();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setTitle(cursor.getString(1));
			db_d[i].setSound(cursor.getString(2));
			db_d[i].setSort(cursor.getInt(3));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}
	
}
