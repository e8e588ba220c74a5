/*
 * Holds one row of the flyer table: an image for a branch, with a start and end date and up to two
 * titled link buttons. getFromDb runs the given SQL and copies ten columns per row by position
 * into a new object. It returns an empty array when nothing matches.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_flyer implements Serializable {

	private int id = 0;
	private int branch = 0;
	private String image = "";
	private String startdate = "";
	private String enddate = "";
	private String modified = "";
	/**
	 * Unlike the other string fields, these four start as null. An object built outside getFromDb
	 * therefore returns null from their getters until they are set.
	 */
	private String linkbutton1title;
	private String linkbutton1url;
	private String linkbutton2title;
	private String linkbutton2url;

	public void setId(int val){ this.id = val; }
	public void setBranch(int val){ this.branch = val; }
	public void setImage(String val){ this.image = val; }
	public void setStartdate(String val){ this.startdate = val; }
	public void setEnddate(String val){ this.enddate = val; }
	public void setModified(String val){ this.modified = val; }
	public void setLinkButton1Title(String val){ this.linkbutton1title = val; }
	public void setLinkButton1Url(String val){ this.linkbutton1url = val; }
	public void setLinkButton2Title(String val){ this.linkbutton2title = val; }
	public void setLinkButton2Url(String val){ this.linkbutton2url = val; }
	
	public int getId(){ return this.id; }
	public int getBranch(){ return this.branch; }
	public String getImage(){ return this.image; }
	public String getStartdate(){ return this.startdate; }
	public String getEnddate(){ return this.enddate; }
	public String getModified(){ return this.modified; }
	public String getLinkButton1Title(){ return this.linkbutton1title; }
	public String getLinkButton1Url(){ return this.linkbutton1url; }
	public String getLinkButton2Title(){ return this.linkbutton2title; }
	public String getLinkButton2Url(){ return this.linkbutton2url; }

	public D_flyer[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_flyer[] db_d = new D_flyer[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_flyer();
			// The table's first column is branch, its primary key, and id comes second, so index 0
			// fills branch and index 1 fills id. A query that lists the columns in another order
			// would swap them.
			db_d[i].setBranch(cursor.getInt(0));
			db_d[i].setId(cursor.getInt(1));
			db_d[i].setImage(cursor.getString(2));
			db_d[i].setStartdate(cursor.getString(3));
			db_d[i].setEnddate(cursor.getString(4));
			db_d[i].setModified(cursor.getString(5));
			db_d[i].setLinkButton1Title(cursor.getString(6));
			db_d[i].setLinkButton1Url(cursor.getString(7));
			db_d[i].setLinkButton2Title(cursor.getString(8));
			db_d[i].setLinkButton2Url(cursor.getString(9));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}
	
}
