/*
 * Represents one opening row holding an id plus logo, movie, images, url, rule and modified
 * strings, and maps the rows of a raw SQL query onto an array of new instances. Callers create an
 * instance only to call getFromDb, which does not touch the caller's own fields.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_opening implements Serializable {

	private int id = 0;
	private String logo = "";
	private String movie = "";
	private String images = "";
	private String url = "";
	private String rule = "";
	private String modified = "";

	public void setId(int id) {
		this.id = id;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setMovie(String movie) {
		this.movie = movie;
	}

	public void setImages(String images) {
		this.images = images;
	}
	
	public void setUrl(String url) {
		this.url = url;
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

	public String getLogo() {
		return logo;
	}

	public String getMovie() {
		return movie;
	}

	public String getImages() {
		return images;
	}

	public String getUrl() {
		return url;
	}

	public String getRule() {
		return rule;
	}

	public String getModified() {
		return modified;
	}

	/**
	 * Expects seven columns in the order id, logo, movie, images, url, rule, modified; each row's
	 * cursor values replace the empty-string defaults, and the cursor is closed once all rows are
	 * copied.
	 */
	public D_opening[] getFromDb(SQLiteDatabase db, String q) {
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();
		D_opening[] info = new D_opening[cursor.getCount()];
		cursor.moveToFirst();
		for(int i= 0; i < cursor.getCount(); i++) {
			info[i] = new D_opening();;
			info[i].setId(cursor.getInt(0));
			info[i].setLogo(cursor.getString(1));
			info[i].setMovie(cursor.getString(2));
			info[i].setImages(cursor.getString(3));
			info[i].setUrl(cursor.getString(4));
			info[i].setRule(cursor.getString(5));
			info[i].setModified(cursor.getString(6));
			cursor.moveToNext();
		}
		cursor.close();
		return info;
	}
}
