package com.peldaria.airdrive.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup   Utility
 * @brief   Utility class for JSON utilities
 */

public class BDJSONUtil {
    /**
     * @brief  Get a string from a "key" in a JSONObject
     * @param json the JSONObject
     * @param key the key contains in the {@link JSONObject}
     * @param defaultValue if this key not found, a string would be initialize with this value
     * @return a string by the key and a default value
     */
	public static String getString(JSONObject json, String key, String defaultValue)
	{
		String result;
		try{
			result = json.getString(key);
		}
		catch(Exception e){
			result = defaultValue;
		}
		return result;
	}
	
    /**
     * @brief  Get a integer from a "key" in a {@link JSONObject}
     * @param json the JSONObject
     * @param key the key contains in the {@link JSONObject}
     * @param defaultValue if this key not found, a integer would be initialize with this value
     * @return a integer by the key and a default value
     */
	public static int getInteger(JSONObject json, String key,int defaultValue)
	{
		int result = defaultValue;
		try{
			result = json.getInt(key);
		}
		catch(Exception e){}
		return result;
	}
	
    /**
     * @brief  Get a boolean from a "key" in a {@link JSONObject}
     * @param json the JSONObject
     * @param key the key contains in the {@link JSONObject}
     * @param defaultValue if this key not found, a boolean would be initialize with this value
     * @return a boolean by the key and a default value
     */
	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue)
	{
		boolean result = defaultValue;
		try{
			result = json.getBoolean(key);
		}
		catch(Exception e){}
		return result;
	}
	
	/**
     * @brief  Get a {@link JSONArray} from a "key" in a {@link JSONObject}
     * @param json the JSONObject
     * @param key the key contains in the {@link JSONObject}
     * @return a {@link JSONArray} by the key
     */
	public static JSONArray getJSONArray(JSONObject json, String key)
	{
		JSONArray array;
		try{
			array = json.getJSONArray(key);			
		} catch (Exception e) {
			array = new JSONArray();
			BDLog.e("BDJSONUtil", "JSONArray not found for key: " + key); 
		}
		return array;
	}
	
	public static List<JSONObject> getListFromJSONArray(JSONArray argJSONArray) 
	{
		List<JSONObject> result = new ArrayList<JSONObject>();
		
		for (int i = 0 ; i < argJSONArray.length(); i++)
		{
			JSONObject friend = null;
			try {
				friend = argJSONArray.getJSONObject(i);
				result.add(friend);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
