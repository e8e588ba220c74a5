package jp.co.valvavio.util;

import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;

/**
 * 共通ユーティリティ
 */
public class OriginalUtil {

	/**
	 * Sets drawable as the background of view. null clears it.
	 */
	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Fills outSize with the size of display in pixels.
	 */
	public static void overrideGetSize(Display display, Point outSize) {
		display.getSize(outSize);
	}

	/**
	 * Great-circle distance between two points given in degrees. unit 'K' gives kilometres,
	 * 'N' nautical miles and 'M' statute miles.
	 */
	public static double calcDistance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// 地球の半径 6371km
		double dist = 2 * 6371.0 * Math.asin(Math.sqrt(a));
		if (unit == 'N') {
			dist = dist / 1.852;
		} else if (unit == 'M') {
			dist = dist / 1.609344;
		}
		return dist;
	}

	/**
	 * Runs an update or delete statement and returns the number of rows it changed.
	 */
	public static int executeUpdate(SQLiteStatement stmt) {
		return stmt.executeUpdateDelete();
	}
}
