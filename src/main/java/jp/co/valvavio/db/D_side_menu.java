/*
 * Stores one side menu entry, with its title, link, image, text, sort order and a tab menu number,
 * and turns a raw SQL query result into an array of such entries. getFromDb opens the cursor,
 * copies each row into a new instance through the setters and closes the cursor before returning.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_side_menu implements Serializable {

	private int id = 0;
	/**
	 * Defaults to -1 rather than 0, unlike the other int fields; getFromDb overwrites it from
	 * column 2 for each loaded row.
	 */
	private int tab_menu = -1;
	private int sort = 0;
	private String title = "";
	private String url = "";
	private String image = "";
	private String text = "";
	private String modified = "";

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTabMenu(int tab_menu) {
		this.tab_menu = tab_menu;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public void setSort(int sort) {
		this.sort = sort;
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

	public int getTabMenu() {
		return tab_menu;
	}

	public String getUrl() {
		return url;
	}

	public String getImage() {
		return image;
	}

	public String getText() {
		return text;
	}

	public int getSort() {
		return sort;
	}

	public String getModified() {
		return modified;
	}

	/**
	 * Columns are read as id, title, tab_menu, url, image, text, sort, modified; sort comes from
	 * index 6 and is stored as an int.
	 */
	public D_side_menu[] getFromDb(SQLiteDatabase db, String q) {
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();
		D_side_menu[] info = new D_side_menu[cursor.getCount()];
		cursor.moveToFirst();
		for(int i= 0; i < cursor.getCount(); i++) {
			info[i] = new D_side_menu();;
			info[i].setId(cursor.getInt(0));
			info[i].setTitle(cursor.getString(1));
			info[i].setTabMenu(cursor.getInt(2));
			info[i].setUrl(cursor.getString(3));
			info[i].setImage(cursor.getString(4));
			info[i].setText(cursor.getString(5));
			info[i].setSort(cursor.getInt(6));
			info[i].setModified(cursor.getString(7));
			cursor.moveToNext();
		}
		cursor.close();
		return info;
	}
}
