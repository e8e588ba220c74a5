/*
 * Carries one news row (id, branch, title, content, start and end date strings, a modification
 * stamp, an isNew int and a free page URL) and converts the result of a raw SQL query into an
 * array of such rows. getFromDb reads each cursor row by column position, creates a new instance
 * per row and fills it through the setters.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_news implements Serializable {

	private int id = 0;
	private int branch = 0;
	private int isNew = 0;
	private String title = "";
	private String content = "";
	private String startdate = "";
	private String enddate = "";
	private String modified = "";
	private String freePageUrl = "";

	public void setId(int id) {
		this.id = id;
	}

	public void setBranch(int branch) {
		this.branch = branch;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}
	
	public void setIsNew(int isNew) {this.isNew = isNew;}

	public void setFreePageUrl(String freePageUrl) {this.freePageUrl = freePageUrl;}
	
	public int getId() {
		return id;
	}

	public int getBranch() {
		return branch;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getStartdate() {
		return startdate;
	}

	public String getEnddate() {
		return enddate;
	}

	public String getModified() {
		return modified;
	}
	
	public int getIsNew() {
		return isNew;
	}

	public String getFreePageUrl() {return freePageUrl;}
	
	/**
	 * The query must return nine columns in the order id, branch, title, content, startdate,
	 * enddate, modified, isNew, freePageUrl; isNew comes from index 7 and the URL from index 8,
	 * which is not the field declaration order. A query with no rows gives an empty array.
	 */
	public D_news[] getFromDb(SQLiteDatabase db, String q) {
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();
		D_news[] info = new D_news[cursor.getCount()];
		cursor.moveToFirst();
		for(int i= 0; i < cursor.getCount(); i++) {
			info[i] = new D_news();;
			info[i].setId(cursor.getInt(0));
			info[i].setBranch(cursor.getInt(1));
			info[i].setTitle(cursor.getString(2));
			info[i].setContent(cursor.getString(3));
			info[i].setStartdate(cursor.getString(4));
			info[i].setEnddate(cursor.getString(5));
			info[i].setModified(cursor.getString(6));
			info[i].setIsNew(cursor.getInt(7));
			info[i].setFreePageUrl(cursor.getString(8));
			cursor.moveToNext();
		}
		cursor.close();
		return info;
	}
}
