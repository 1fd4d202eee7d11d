/*
 * Holds a ten-slot CSV column layout: a separator plus parallel lists of titles, source codes and
 * format strings, where source "X" marks an unused slot. The getters and setters check the index
 * first. Out-of-range reads return a default and out-of-range writes are ignored. toJson writes
 * the layout under four keys, and loadJson reads those keys back. loadJson resets every slot
 * before parsing, so a null, empty or malformed string leaves a default layout.
 */
package com.jalmeno.kokotime_recorder.data;

import com.google.common.collect.Lists;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsvLayout {
	private String separator = ",";
	/**
	 * The three lists are parallel and hold ten entries each; loadJson writes indexes 0 to 9
	 * directly, so they must keep that size.
	 */
	private final List<String> dataTitles = Lists.newArrayList("","","","","","","","","","");
	private final List<String> dataSources = Lists.newArrayList("X","X","X","X","X","X","X","X","X","X");
	private final List<String> dataFormats = Lists.newArrayList("","","","","","","","","","");
	
	public CsvLayout() {}
	/**
	 * An index outside 0 to 9 also counts as unset, because getSource returns "X" for it.
	 */
	public boolean isSourceUnset(int p) {
		return getSource(p).equals("X");
	}
	
	/**
	 * True only when every one of the ten sources is "X", as in a freshly constructed layout.
	 */
	public boolean isAllUnset() {
		for (String s : dataSources) {
			if (!s.equals("X"))
				return false;
		}
		return true;
	}
	
	/**
	 * These static checks compare a raw source code; a null argument throws NullPointerException.
	 */
	public static boolean isTypeB(String dataSource) {
		return dataSource.equals("B");
	}
	public static boolean isTypeD(String dataSource) {
		return dataSource.equals("D");
	}
	public static boolean isTypeN(String dataSource) {
		return dataSource.equals("N");
	}
	public static boolean isTypeX(String dataSource) {
		return dataSource.equals("X");
	}
	public static boolean isTypeO(String dataSource) {
		return dataSource.equals("O");
	}
	public static int parseValue(String s) {
		return AppUtil.parseIntSafe(s);
	}
	
	public String toJson() throws JSONException {
		JSONObject ret = new JSONObject();
	
		ret.put("SEPARATOR",separator);
		
		JSONArray titleArray = new JSONArray();
		for (int i = 0; i < dataTitles.size(); i++) {
			titleArray.put(dataTitles.get(i));
		}
		ret.put("DATATITLELIST",titleArray);
		
		JSONArray sourceArray = new JSONArray();
		for (int i = 0; i < dataSources.size(); i++) {
			sourceArray.put(dataSources.get(i));
		}
		ret.put("DATASOURCELIST",sourceArray);
		
		JSONArray formatArray = new JSONArray();
		for (int i = 0; i < dataFormats.size(); i++) {
			formatArray.put(dataFormats.get(i));
		}
		ret.put("DATAFORMATLIST",formatArray);

		
		return ret.toString();
	}
	
	public String getFormat(int p) {
		if (p >= 0 && p < dataFormats.size())
			return dataFormats.get(p);
		else
			return "";
	}
	
	public void setFormat(int p,String v) {
		if (p >= 0 && p < dataFormats.size()) {
			dataFormats.set(p, v);
		}

	}
	
	public void loadJson(String s) {
		// The reset comes before parsing, so any early return or caught exception below leaves
		// defaults rather than a mix of old and new values.
		separator = ",";
		for (int i = 0; i < 10; i++) {
			dataTitles.set(i, "");
			dataSources.set(i, "X");
			dataFormats.set(i, "");
		}
		if (s == null || s.isEmpty())
			return;
		
		try {
			JSONObject layout = new JSONObject(s);

			// A missing list key throws JSONException here, which is caught below and leaves the
			// defaults.
			JSONArray titleArray = layout.getJSONArray("DATATITLELIST");
			JSONArray sourceArray = layout.getJSONArray("DATASOURCELIST");
			JSONArray formatArray = layout.getJSONArray("DATAFORMATLIST");

			// Only the source and format lengths and the separator's presence are checked; a
			// layout failing these is ignored as a whole.
			if (sourceArray.length() != 10 || formatArray.length() != 10 || !layout.has("SEPARATOR")) {
				return;
			}

			separator = layout.getString("SEPARATOR");
			for (int i = 0; i < 10; i++) {
				dataTitles.set(i, titleArray.getString(i));
				dataSources.set(i, sourceArray.getString(i));
				dataFormats.set(i, formatArray.getString(i));
			}
		} catch (JSONException e) {
		}
	}
	


	public String getSeparator() {
		return separator;
	}
	
	public String getSource(int p) {
		if (p >= 0 && p < dataSources.size())
			return dataSources.get(p);
		else
			return "X";
	}

	public void setSource(int p,String v) {
		if (p >= 0 && p < dataSources.size()) {
			dataSources.set(p,v);
		}

	}
	
	public void setSeparator(String s) {
		separator = s;
	}
	
	/**
	 * Unlike getFormat, an out-of-range index yields "X" here rather than "".
	 */
	public String getTitle(int p) {
		if (p >= 0 && p < dataTitles.size())
			return dataTitles.get(p);
		else
			return "X";
	}

	public void setTitle(int p,String v) {
		if (p >= 0 && p < dataTitles.size()) {
			dataTitles.set(p,v);
		}

	}
}
