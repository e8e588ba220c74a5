/*
 * Holds one public, mutable static integer setting, defaulting to 600.
 */
package jp.co.valvavio.util;

public class Values {

    public static int stopTimeForRestart = 600;
}
