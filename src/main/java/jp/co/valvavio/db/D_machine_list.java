/*
 * Holds one machine list row (id, branch, kishu_db, name and a count) and turns the rows of a raw
 * SQL query into an array of new instances; the instance used to call getFromDb is only an entry
 * point, and its own fields are left unchanged.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_machine_list implements Serializable {

	private int id = 0;
	private int branch = 0;
	private int kishu_db = 0;
	private int count = 0;
	private String name = "";

	public void setId(int id) {
		this.id = id;
	}

	public void setBranch(int branch) {
		this.branch = branch;
	}
	
	public void setKishuDb(int kishu_db) {
		this.kishu_db = kishu_db;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public int getId() {
		return id;
	}

	public int getBranch() {
		return branch;
	}

	public int getKishuDb() {
		return kishu_db;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}
	
	/**
	 * Columns are read by position, so the query must select id, branch, kishu_db, name and count
	 * in that order; a query with no rows yields a zero-length array, and the cursor is closed
	 * before returning.
	 */
	public D_machine_list[] getFromDb(SQLiteDatabase db, String q) {
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();
		D_machine_list[] info = new D_machine_list[cursor.getCount()];
		cursor.moveToFirst();
		for(int i= 0; i < cursor.getCount(); i++) {
			info[i] = new D_machine_list();;
			info[i].setId(cursor.getInt(0));
			info[i].setBranch(cursor.getInt(1));
			info[i].setKishuDb(cursor.getInt(2));
			info[i].setName(cursor.getString(3));
			info[i].setCount(cursor.getInt(4));
			cursor.moveToNext();
		}
		cursor.close();
		return info;
	}
}
