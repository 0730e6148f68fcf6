/*
 * Logging entry points with empty bodies, so every message passed to them is discarded.
 */
package jp.valsafen.util;

public class LogUtils {
	
	public static void d(String msg){
	}
	
	public static void d(String tag,String msg){
	}

	public static void e(String msg){
	}

	public static void e(String tag,String msg){
	}

}
