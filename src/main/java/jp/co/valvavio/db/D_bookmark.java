package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One row of bookmark.
 */
public class D_bookmark implements Serializable {
	private int id = 0;
	private String title = "";
	private String url = "";

	public void setId(int val){ this.id = val; }
	public void setTitle(String val){ this.title = val; }
	public void setUrl(String val){ this.url = val; }

	public int getId(){ return this.id; }
	public String getTitle(){ return this.title; }
	public String getUrl(){ return this.url; }

	/**
	 * q must return id, title and url in that order, as the columns of the bookmark table do. No
	 * rows gives an empty array.
	 */
	public D_bookmark[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_bookmark[] db_d = new D_bookmark[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_bookmark();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setTitle(cursor.getString(1));
			db_d[i].setUrl(cursor.getString(2));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}

}
