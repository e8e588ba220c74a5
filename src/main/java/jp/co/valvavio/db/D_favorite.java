package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * One row of any of the favorite tables (favorite_area, favorite_branch, favorite_machine,
 * favorite_unit), which share their columns.
 */
public class D_favorite implements Serializable {
	private int id = 0;
	private String name = "";
	private String url = "";
	private int notify = 0;
	private int sort = 0;

	public void setId(int val){ this.id = val; }
	public void setName(String val){ this.name = val; }
	public void setUrl(String val){ this.url = val; }
	public void setNotify(int val){ this.notify = val; }
	public void setSort(int val){ this.sort = val; }

	public int getId(){ return this.id; }
	public String getName(){ return this.name; }
	public String getUrl(){ return this.url; }
	public int getNotify(){ return this.notify; }
	public int getSort(){ return this.sort; }

	/**
	 * q must return id, name, url, notify and sort in that order, as the columns of the favorite
	 * tables do. No rows gives an empty array.
	 */
	public D_favorite[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_favorite[] db_d = new D_favorite[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_favorite();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setName(cursor.getString(1));
			db_d[i].setUrl(cursor.getString(2));
			db_d[i].setNotify(cursor.getInt(3));
			db_d[i].setSort(cursor.getInt(4));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}

}
