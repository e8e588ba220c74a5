/*
 * Holds one row of the information table (a dated notice tied to a branch, with a title, image,
 * content and link) and maps query results into an array of such rows. getFromDb copies the first
 * nine columns by position. The table's tenth column, is_new, is never read, so a select of all
 * columns still works and that flag stays in the database only.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_information implements Serializable {
	private int id = 0;
	private int branch = 0;
	private String title = "";
	private String image = "";
	private String content = "";
	private String url = "";
	private String startdate = "";
	private String enddate = "";
	private String modified = "";
	
	public void setId(int val){ this.id = val; }
	public void setBranch(int val){ this.branch = val; }
	public void setTitle(String val){ this.title = val; }
	public void setImage(String val){ this.image = val; }
	public void setContent(String val){ this.content = val; }
	public void setUrl(String val){ this.url = val; }
	public void setStartdate(String val){ this.startdate = val; }
	public void setEnddate(String val){ this.enddate = val; }
	public void setModified(String val){ this.modified = val; }

	public int getId(){ return this.id; }
	public int getBranch(){ return this.branch; }
	public String getTitle(){ return this.title; }
	public String getImage(){ return this.image; }
	public String getContent(){ return this.content; }
	public String getUrl(){ return this.url; }
	public String getStartdate(){ return this.startdate; }
	public String getEnddate(){ return this.enddate; }
	public String getModified(){ return this.modified; }

	public D_information[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_information[] db_d = new D_information[cursor.getCount()];

		cursor.moveToFirst();

		// The loop runs getCount times, so it stops exactly at the last row; with no rows, the
		// method returns an empty array.
		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_information();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setBranch(cursor.getInt(1));
			db_d[i].setTitle(cursor.getString(2));
			db_d[i].setImage(cursor.getString(3));
			db_d[i].setContent(cursor.getString(4));
			db_d[i].setUrl(cursor.getString(5));
			// startdate, enddate and modified are kept as the strings the cursor returns, without
			// parsing.
			db_d[i].setStartdate(cursor.getString(6));
			db_d[i].setEnddate(cursor.getString(7));
			db_d[i].setModified(cursor.getString(8));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}
	
}
