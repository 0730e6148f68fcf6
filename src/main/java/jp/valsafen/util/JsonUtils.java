/*
 * Lenient JSON readers that return empty values instead of throwing.
 */
package jp.valsafen.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	
	public static String getStringNull(JSONObject object, String Key){
		String ret = "";
		try {
			ret = object.getString(Key);
			// getString turns a JSON null into the text "null", which is mapped to "" here.
			if(ret.equals("null")) {
				ret = ""; 
			}
		} catch (JSONException ex) {
			ret = "";
		}catch (NullPointerException ex) {
			ret = "";
		}
		return ret;
	}
	public static JSONObject getJsonNull(JSONObject object, String Key){
		// Stays an empty object when the key is missing or is not an object.
		JSONObject ret = new JSONObject();
		try {
			ret = object.getJSONObject(Key);
		} catch (JSONException ex) {
		}
		return ret;
	}
}
