/*
 * Models a row of the setting table and offers two ways to read it: getFromDb maps a full query
 * result onto an array, while an instance built with a database answers getValue lookups by title.
 * The two constructors set different state, so getValue works only on an instance made with
 * D_setting(SQLiteDatabase), since db is otherwise null.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class D_setting implements Serializable {

	private SQLiteDatabase db;

	private int id;
	private String title;
	private String value;
	private String rule;
	private String modified;
		
	public D_setting()
	{
		this.id = 0;
		this.title = "";
		this.value = "";
		this.rule = "";
		this.modified = "";
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public void setRule(String rule) {
		this.rule = rule;
	}
	
	public void setModified(String modified) {
		this.modified = modified;
	}
	
	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	public String getRule() {
		return rule;
	}

	public String getModified() {
		return modified;
	}

	/**
	 * Expects the columns id, title, value, rule, modified in that order.
	 */
	public D_setting[] getFromDb(SQLiteDatabase db, String q) {
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();
		D_setting[] info = new D_setting[cursor.getCount()];
		cursor.moveToFirst();
		for(int i= 0; i < cursor.getCount(); i++) {
			info[i] = new D_setting();;
			info[i].setId(cursor.getInt(0));
			info[i].setTitle(cursor.getString(1));
			info[i].setValue(cursor.getString(2));
			info[i].setRule(cursor.getString(3));
			info[i].setModified(cursor.getString(4));
			cursor.moveToNext();
		}
		cursor.close();
		return info;
	}
	
	/**
	 * Leaves title, value, rule and modified null and id 0, because only the no-argument
	 * constructor fills in the empty-string defaults.
	 */
	public D_setting(SQLiteDatabase db)
	{
		this.db = db;
	}
	
	/**
	 * Escapes the title for SQL, takes the value of the first matching row, and returns an empty
	 * string when no row matches or the stored value is null or empty.
	 */
	public String getValue(String title)
	{
		String value = "";
		Cursor cursor = db.rawQuery("select value from setting where title='" + StringEscapeUtils.escapeSql(title)+ "'", null);
		cursor.moveToFirst();
		if(cursor.getCount() > 0)
		{
			value = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		return (value != null && value.length() != 0)?value:"";
	}

}
