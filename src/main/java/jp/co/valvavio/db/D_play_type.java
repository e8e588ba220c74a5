package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One row of play_type.
 */
public class D_play_type implements Serializable {
	private int id = 0;
	private String name = "";
	private int sort = 0;

	public void setId(int val){ this.id = val; }
	public void setName(String val){ this.name = val; }
	public void setSort(int val){ this.sort = val; }

	public int getId(){ return this.id; }
	public String getName(){ return this.name; }
	public int getSort(){ return this.sort; }

	/**
	 * q must return id, name and sort in that order, as the columns of the play_type table do. No
	 * rows gives an empty array.
	 */
	public D_play_type[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_play_type[] db_d = new D_play_type[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_play_type();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setName(cursor.getString(1));
			db_d[i].setSort(cursor.getInt(2));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}

}
