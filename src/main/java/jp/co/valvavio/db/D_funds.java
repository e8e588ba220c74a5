/*
 * Holds one entry of the funds table, keyed by date and id, with bet and refund amounts, and
 * offers two ways to map query results into arrays. getFromDb expects all eight columns in table
 * order. getFunds expects only date, bet and refund, for queries that return just those three
 * values per row.
 */
package jp.co.valvavio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public class D_funds implements Serializable {
	private String date = "";
	private int id = 0;
	private String branchName = "";
	private String machineName = "";
	private int bet = 0;
	private int refund = 0;
	private String memo = "";
	private String modified = "";

	public void setDate(String val){ this.date = val; }
	public void setId(int val){ this.id = val; }
    public void setBranchName(String val){ this.branchName = val; }
    public void setMachineName(String val){ this.machineName = val; }
    public void setBet(int val){ this.bet = val; }
	public void setRefund(int val){ this.refund = val; }
	public void setMemo(String val){ this.memo = val; }
	public void setModified(String val){ this.modified = val; }

	public String getDate(){ return this.date; }
	public int getId(){ return this.id; }
    public String getBranchName(){ return this.branchName; }
    public String getMachineName(){ return this.machineName; }
    public int getBet(){ return this.bet; }
	public int getRefund(){ return this.refund; }
	public String getMemo(){ return this.memo; }
	public String getModified(){ return this.modified; }

	/**
	 * Reads eight columns by position: date, id, branch_name, machine_name, bet, refund, memo and
	 * modified. An empty result gives a zero-length array.
	 */
	public D_funds[] getFromDb(SQLiteDatabase db, String q){

		// データベースからデータを取得
		Cursor cursor = db.rawQuery(q, null);
		cursor.moveToFirst();

		D_funds[] db_d = new D_funds[cursor.getCount()];

		cursor.moveToFirst();

		for(int i=0; i<cursor.getCount(); i++){
			db_d[i] = new D_funds();
            db_d[i].setDate(cursor.getString(0));
			db_d[i].setId(cursor.getInt(1));
			db_d[i].setBranchName(cursor.getString(2));
			db_d[i].setMachineName(cursor.getString(3));
			db_d[i].setBet(cursor.getInt(4));
			db_d[i].setRefund(cursor.getInt(5));
            db_d[i].setMemo(cursor.getString(6));
            db_d[i].setModified(cursor.getString(7));
			cursor.moveToNext();
		}

		cursor.close();

		return db_d;
	}

    /**
     * Reads only indexes 0 to 2, as date, bet and refund, so the query must return those in that
     * order; a query that groups entries by date and sums both amounts is one such shape. In every
     * object it returns, id stays 0 and the name, memo and modified strings stay empty.
     */
    public D_funds[] getFunds(SQLiteDatabase db, String q){

        // データベースからデータを取得
        Cursor cursor = db.rawQuery(q, null);
        cursor.moveToFirst();

        D_funds[] db_d = new D_funds[cursor.getCount()];

        cursor.moveToFirst();

        for(int i=0; i<cursor.getCount(); i++){
            db_d[i] = new D_funds();
            db_d[i].setDate(cursor.getString(0));
            db_d[i].setBet(cursor.getInt(1));
            db_d[i].setRefund(cursor.getInt(2));

            cursor.moveToNext();
        }

        cursor.close();

        return db_d;
    }
}
