/*
 * Represents one tab menu entry with icons and colors for the default, tapped and selected states,
 * plus a link, image, text and sort order, and builds an array of entries from a raw SQL query.
 * getFromDb fills every entry from the query's rows, then runs a second query on the tab_menu
 * table for the row with id 0 and stores that row's third column as the blank icon on the first
 * entry only. Callers that need the blank icon must therefore read it from element 0 of the
 * returned array.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_tab_menu implements Serializable {


	private int id = 0;
	private int sort = 0;
	private String title = "";
	private String icon_default = "";
	private String icon_tapped = "";
	private String icon_selected = "";
	private String color_default = "";
	private String color_tapped = "";
	private String color_selected = "";
	private String url = "";
	private String image = "";
	private String text = "";
	private String modified = "";
	/**
	 * Set only on the first element returned by getFromDb; every other instance keeps the empty
	 * string.
	 */
	private String icon_blank = "";

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIconDefault(String icon_default) {
		this.icon_default = icon_default;
	}
	
	public void setIconTapped(String icon_tapped) {
		this.icon_tapped = icon_tapped;
	}
	
	public void setIconSelected(String icon_selected) {
		this.icon_selected = icon_selected;
	}
	
	public void setColorDefault(String color_default) {
		this.color_default = color_default;
	}
	
	public void setColorTapped(String color_tapped) {
		this.color_tapped = color_tapped;
	}

	public void setColorSelected(String color_selected) {
		this.color_selected = color_selected;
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

	public String getIconDefault() {
		return icon_default;
	}

	public String getIconTapped() {
		return icon_tapped;
	}

	public String getIconSelected() {
		return icon_selected;
	}

	public String getColorDefault() {
		return color_default;
	}

	public String getColorTapped() {
		return color_tapped;
	}

	public String getColorSelected() {
		return color_selected;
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

	public void setIconBlank(String icon_blank)
	{
		this.icon_blank = icon_blank;
	}

	public String getIconBlank() {
		return icon_blank;
	}

	/**
	 * The query must supply thirteen columns in the order id, title, three icons, three colors,
	 * url, image, text, sort, modified.
	 */
	public D_tab_menu[] getFromDb(SQLiteDatabase db, String q) {
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();
		int icon_num= cursor.getCount();
		D_tab_menu[] info = new D_tab_menu[icon_num];
		cursor.moveToFirst();
		for(int i= 0; i < cursor.getCount(); i++) {
			info[i] = new D_tab_menu();;
			info[i].setId(cursor.getInt(0));
			info[i].setTitle(cursor.getString(1));
			info[i].setIconDefault(cursor.getString(2));
			info[i].setIconTapped(cursor.getString(3));
			info[i].setIconSelected(cursor.getString(4));
			info[i].setColorDefault(cursor.getString(5));
			info[i].setColorTapped(cursor.getString(6));
			info[i].setColorSelected(cursor.getString(7));
			info[i].setUrl(cursor.getString(8));
			info[i].setImage(cursor.getString(9));
			info[i].setText(cursor.getString(10));
			info[i].setSort(cursor.getInt(11));
			info[i].setModified(cursor.getString(12));
			cursor.moveToNext();
		}

		cursor.close();

		/* id=0 の行の icon_default を空アイコンとして先頭要素に設定 */
		if (icon_num > 0) {
			// Runs only when the main query returned rows, so info[0] exists. The select * result
			// is read at column index 2, which is icon_default only while the table keeps the same
			// column order as the main query, and a row with id 0 must exist for getString to
			// succeed.
			Cursor cursor2 = db.rawQuery("select * from tab_menu where `id`=0", null);
			cursor2.moveToFirst();
			info[0].setIconBlank(cursor2.getString(2));
			cursor2.close();
		}
		return info;
	}
}
