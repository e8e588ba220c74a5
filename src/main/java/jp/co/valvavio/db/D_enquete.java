/*
 * Holds one row of the enquete table and turns query results into an array of rows. getFromDb
 * reads columns by position as id, type, title, option, selected and sort, which is the table's
 * own column order.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_enquete implements Serializable {
	private int id = 0;
	private int sort = 0;
	private int selected = 0;
	private String type = "";
	private String title = "";
	private String option = "";
	
	public void setId(int val){ this.id = val; }
	public void setType(String val){ this.type = val; }
	public void setTitle(String val){ this.title = val; }
	public void setOption(String val){ this.option = val; }
	public void setSort(int val){ this.sort = val; }
	public void setSelected(int val){ this.selected = val; }

	public int getId(){ return this.id; }
	public String getType(){ return this.type; }
	public String getTitle(){ return this.title; }
	public String getOption(){ return this.option; }
	public int getSort(){ return this.sort; }
	public int getSelected(){ return this.selected; }

	public D_enquete[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_enquete[] db_d = new D_enquete[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_enquete();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setType(cursor.getString(1));
			db_d[i].setTitle(cursor.getString(2));
			db_d[i].setOption(cursor.getString(3));
			// selected comes before sort in the table, so index 4 goes to selected and index 5 to
			// sort. This is the reverse of the order in which the fields are declared in this
			// class.
			db_d[i].setSelected(cursor.getInt(4));
			db_d[i].setSort(cursor.getInt(5));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}
	
}
