/*
 * Holds one row of the branch table (a location with coordinates, link fields and contact text)
 * and maps query results into an array of such rows. getFromDb runs the given SQL and copies
 * thirteen columns per row by position. Callers must select the columns in the order the branch
 * table declares them.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_branch implements Serializable {
	private int id = 0;
	private int area = 0;
	private int relation = 0;
	private int relation_unit = 0;
	/**
	 * lat and lon have no explicit start value, so an object not filled from the database holds
	 * 0.0 for both, which matches the table's default.
	 */
	private double lat;
	private double lon;
	private String name = "";
	private String outer_url = "";
	private String image = "";
	private String text = "";
	private String place = "";
	private String phone = "";
	private String modified = "";

	public void setId(int val){ this.id = val; }
	public void setName(String val){ this.name = val; }
	public void setArea(int val){ this.area = val; }
	public void setLat(double val){ this.lat = val; }
	public void setLon(double val){ this.lon = val; }
	public void setRelation(int val){ this.relation = val; }
	public void setRelationUnit(int val){ this.relation_unit = val; }
	public void setOuterUrl(String val){ this.outer_url = val; }
	public void setImage(String val){ this.image = val; }
	public void setText(String val){ this.text = val; }
	public void setPlace(String val){ this.place = val; }
	public void setPhone(String val){ this.phone = val; }
	public void setModified(String val){ this.modified = val; }

	public int getId(){ return this.id; }
	public String getName(){ return this.name; }
	public int getArea(){ return this.area; }
	public double getLat(){ return this.lat; }
	public double getLon(){ return this.lon; }
	public int getRelation(){ return this.relation; }
	public int getRelationUnit(){ return this.relation_unit; }
	public String getOuterUrl(){ return this.outer_url; }
	public String getImage(){ return this.image; }
	public String getText(){ return this.text; }
	public String getPlace(){ return this.place; }
	public String getPhone(){ return this.phone; }
	public String getModified(){ return this.modified; }

	/**
	 * An empty result gives a zero-length array rather than null. The cursor is closed before the
	 * method returns.
	 */
	public D_branch[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_branch[] db_d = new D_branch[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_branch();
			db_d[i].setId(cursor.getInt(0));
			db_d[i].setName(cursor.getString(1));
			db_d[i].setArea(cursor.getInt(2));
			db_d[i].setLat(cursor.getDouble(3));
			db_d[i].setLon(cursor.getDouble(4));
			db_d[i].setRelation(cursor.getInt(5));
			db_d[i].setRelationUnit(cursor.getInt(6));
			db_d[i].setOuterUrl(cursor.getString(7));
			db_d[i].setImage(cursor.getString(8));
			db_d[i].setText(cursor.getString(9));
			db_d[i].setPlace(cursor.getString(10));
			db_d[i].setPhone(cursor.getString(11));
			// modified is kept as a plain string, as the table declares it, so no date parsing
			// happens here.
			db_d[i].setModified(cursor.getString(12));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}
	
}
