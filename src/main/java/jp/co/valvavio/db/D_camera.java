package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One row of camera: a photo frame. Serializable, as it is passed to FrameSelectFragment in a
 * Bundle.
 */
public class D_camera implements Serializable {
	private int id = 0;
	private String title = "";
	private String image = "";
	private int sort = 0;

	public void setId(int val){ this.id = val; }
	public void setTitle(String val){ this.title = val; }
	public void setImage(String val){ this.image = val; }
	public void setSort(int val){ this.sort = val; }

	public int getId(){ return this.id; }
	public String getTitle(){ return this.title; }
	public String getImage(){ return this.image; }
	public int getSort(){ return this.sort; }

	/**
	 * q must return id, title, image and sort in that order, as the columns of the camera table do.
	 * No rows gives an empty array.
	 */
	public D_camera[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_camera[] db_d = new D_camera[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_camera();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setTitle(cursor.getString(1));
			db_d[i].setImage(cursor.getString(2));
			db_d[i].setSort(cursor.getInt(3));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}

}
