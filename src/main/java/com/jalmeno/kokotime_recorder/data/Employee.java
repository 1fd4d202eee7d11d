/*
 * Models one employee: a uuid, name and option sort key, an optional card id, an active flag, a
 * JSON property bag for pincode, mail, row position and the new-employee flag, and six punch times
 * for one date. Instances are made with initNew, copied, rebuilt from the JSON written by toJson,
 * or imported through fromJson, which reads the key set written by toJsonLine. buildRecordFor
 * turns an employee into DataItem rows. Types 1 and 11 carry toJsonLine output keyed by uuid hex.
 * Type 2 carries the punch date and times keyed by the latest punch. The uuid and card are held as
 * bytes and converted through HexUtil for output.
 */
package com.jalmeno.kokotime_recorder.data;

import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.HexUtil;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Employee record: card, punch times and JSON properties
 */
public class Employee implements Comparable<Employee> {
	private static final String TAG = Employee.class.getSimpleName();

	/**
	 * Number of punch slots kept for the current punch date.
	 */
	private static final int PUNCHMAX = 6;
	private static final String PRO_EMPLOYEE_NEW = "employeeNew";
	private static final String PRO_PINCODE = "pincode";
	private static final String PRO_MAIL = "mail";
	private static final String PRO_ROWPOS = "rowpos";

	/**
	 * Thirty-two zero bytes meaning "no card"; clearCard copies it and hasEmptyCard compares
	 * against it.
	 */
	private final static byte[] EMPTY_CARD = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	private byte[] uuid = null;
	private String name = "";

	private String option = "";
	private JSONObject property = new JSONObject();
	private byte[] card = null;
	private int cardChangeCount = 0;
	private int lastPunchDate = 0;
	/**
	 * Slot values belong to lastPunchDate; setPunchTimeForDate zeros them all when the date
	 * changes.
	 */
	private long[] punchTimes = new long[PUNCHMAX];

	private long localTimeStamp = 0;
	private boolean active = false;
	private String number = "";
	private String department = "";
	private String subsMail = "";
	private long ts = 0; 
	
	public Employee() {

	}

	/**
	 * Deep-copies the arrays and re-parses the property text so the copy shares no mutable state;
	 * src must have a non-null uuid and name or this throws NullPointerException.
	 */
	public Employee(Employee src) {
		active = src.active;
		uuid = src.uuid.clone();
		name = new String(src.name);
		if (src.option != null) {
			option = new String(src.option);
		} else {
			option = null;
		}
		try {
			property = new JSONObject(src.property.toString());
		} catch (JSONException e) {
			property = new JSONObject();
		}
		if (src.card != null) {
			card = src.card.clone();
		} else	{
			card = null;
		}
		
		cardChangeCount = src.cardChangeCount;
		lastPunchDate = src.lastPunchDate;
		if (src.punchTimes != null) {
			punchTimes = src.punchTimes.clone();
		} else {
			punchTimes = null;
		}
		
		localTimeStamp = src.localTimeStamp;
		ts = src.ts;
		number = src.number;
		department = src.department;
		subsMail = src.subsMail;
	}
	
	
	/**
	 * Reads the keys written by toJson, including "valid", "cardChangeCount", "lastPunchDate" and
	 * "lastPunchTime"; a missing card becomes the empty card and a missing punch string leaves all
	 * six times zero.
	 */
	public Employee(JSONObject src) {
		setUuid(AppUtil.optString(src, "uuid", null));
		setName(AppUtil.optString(src, "name", null));
		setOption(AppUtil.optString(src, "option", ""));
		setCard(AppUtil.optString(src, "card", null));
		setActive(AppUtil.optInt(src, "valid", 0));
		property = AppUtil.optJSONObject(src, "property");
		cardChangeCount = AppUtil.optInt(src, "cardChangeCount", 0);
		lastPunchDate = AppUtil.optInt(src, "lastPunchDate", 0);
		setLastPunchTimes(AppUtil.optString(src, "lastPunchTime", ""));
		localTimeStamp = AppUtil.optLong(src, "localTimeStamp", 0);
		ts = AppUtil.optLong(src, "ts", 0);
		number = AppUtil.optString(src, "number", "");
		department = AppUtil.optString(src, "department", "");
		subsMail = AppUtil.optString(src, "subsMail", "");
	}
	
	/**
	 * Gives a fresh random uuid and marks the employee active; a non-null card array is kept by
	 * reference, while null becomes a copy of the empty card.
	 */
	public void initNew(byte[] _card,String _name,String _option) {
		uuid = AppUtil.uuidToBytes(UUID.randomUUID());
		active = true;
		name = _name;
		option = _option;
		if (_card == null) {
			clearCard();
		} else {
			card = _card;
		}
	}
	
	/**
	 * The flag is inverted: 0 stores true and any other value stores false, so fromJson's call
	 * with 1 marks imports as not new.
	 */
	public void setNewEmployee(int v) {
		setPropertyBoolean(PRO_EMPLOYEE_NEW,v == 0);
	}
	
	/**
	 * An absent or non-boolean property reads as false.
	 */
	public boolean isNewEmployee() {
		Boolean b = getPropertyBoolean(PRO_EMPLOYEE_NEW);
		if ( b != null)
			return b.booleanValue();
		else
			return false;
	}
	
	/**
	 * When subscriptions are enabled in AppPrefs, every employee counts as enabled regardless of
	 * the active flag.
	 */
	public boolean isEnabled() {
		return active || AppPrefs.getInstance().isSubscriptionEnabled();
	}
	
	/**
	 * Returns null when no punch date is set. The data id is the largest punch time as text: for
	 * times 100, 250, 0, 0, 0, 0 it is "250". Any exception, such as null punchTimes, is logged
	 * and also yields null.
	 */
	private DataItem buildPunchRecord() {
		if (lastPunchDate <= 0) {
			return null;
		}
		
		DataItem ret = null;
		try {
			long maxTime = 0;
			JSONObject obj = new JSONObject();
			obj.put("uuid", getUuid());
			obj.put("punchDate", lastPunchDate);
			JSONArray pchjson = new JSONArray();
			for (int i = 0; i < PUNCHMAX ; i++) {
				if (punchTimes[i] > maxTime)
					maxTime = punchTimes[i];
				pchjson.put(i,punchTimes[i]);
			}
			obj.put("punchTime", pchjson);
			ret = new DataItem();
			ret.setDataId(String.valueOf(maxTime));
			ret.setDataType(2);
			ret.setDataJson(obj.toString());
		} catch (Exception e) {
			AppUtil.logException(e);
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Any type other than 1, 11 or 2 returns null.
	 */
	public DataItem buildRecordFor(int dType) {
		DataItem ret = null;
		switch (dType) {
		case 1:
		case 11:
			ret = buildRecord(dType);
			break;
		case 2:
			ret = buildPunchRecord();
			break;
		default:
			break;

		}
		return ret;
	}
	/**
	 * Orders by option ascending, with null options first; e.g. "B" against "A" compares
	 * "B".compareTo("A"), which is positive, so "B" sorts after. This matches the fallback
	 * ordering in EmployeeComparator.
	 */
	@Override
	public int compareTo(Employee other) {
		String lop = null;
		String rop = null;
		lop = other.option;
		rop = option;
		if (lop == null && rop == null) {
			return 0;
		} else if (lop == null) {
			return 1;
		} else if (rop == null) {
			return -1;
		} else {
			return rop.compareTo(lop);
		}
	}
	
	/**
	 * Writes valid=1 and count=1 into the caller's object before reading it, so every import is
	 * active with a change count of 1. The uuid and name keys are required. A missing one throws,
	 * the exception is logged, and null is returned. initNew's random uuid is replaced by the one
	 * read here, and a missing card becomes the empty card.
	 */
	public static Employee fromJson(JSONObject obj) {
		try {
			obj.put("valid", 1);
			obj.put("count", 1);
			String uuid = obj.getString("uuid");
			String name = obj.getString("name");
			String option = null;
			if (obj.has("option"))
				option = obj.getString("option");
			String number = null;
			if (obj.has("number"))
				number = obj.getString("number");
			String department = null;
			if (obj.has("department"))
				department = obj.getString("department");
			String mail = null;
			if (obj.has("subsMail"))
				mail = obj.getString("subsMail");
			int valid = 0;
			if (obj.has("valid"))
				valid = obj.getInt("valid");
			String card = null;
			if (obj.has("card"))
				card = obj.getString("card");
			Object property = null;
			if (obj.has("property"))
				property = obj.get("property");
			int count = obj.getInt("count");
			Employee result = new Employee();
			if (card == null)
				result.initNew(null, name, "");
			else
				result.initNew(HexUtil.fromHex(card), name, "");
			result.setUuid(uuid);
			result.setActive(valid);
			if (option != null)
				result.setOption(option);
			if (property != null)
				result.setProperty(property);
			if (number != null)
				result.number = number;
			if (department != null)
				result.department = department;
			if (mail != null)
				result.subsMail = mail;
			result.setCardChangeCount(count);
			result.setNewEmployee(1);
			return result;
		} catch (Exception e) {
			AppUtil.logException(e);
			return null;
		}
	}
	
	/**
	 * Removes the key first, so passing null just clears it.
	 */
	private void setPropertyBoolean(String key,Boolean value) {
		try {
			if (property.has(key)) {
				property.remove(key);
			}
			
			if (value != null) {
				property.put(key,value);
			}
		} catch (JSONException e) {
			AppUtil.logException(e);
		}
	}
	
	private Boolean getPropertyBoolean(String key) {
		if (property.has(key)) {
			try {
				return property.getBoolean(key);
			} catch (JSONException e) {
				AppUtil.logException(e);
			}
		       
		}
		return null;
	}

	
	/**
	 * A null or whitespace-only value removes the key, so setting a pincode of "  " clears it.
	 */
	private void setPropertyString(String key,String value) {
		try {
			if (property.has(key)) {
				property.remove(key);
			}
			
			if (value != null && value.trim().length() != 0) {
				property.put(key,value);
			}
			AppUtil.logDebug(TAG, "name:"+name+" set property:"+key);
		} catch (JSONException e) {
			AppUtil.logException(e);
		}
	}
	
	/**
	 * Returns "" when the key is missing or its value cannot be read as a string.
	 */
	private String getPropertyString(String key) {
		AppUtil.logDebug(TAG, "name:"+name+" get property:"+key);
		if (property.has(key)) {
			try {
				return property.getString(key);
			} catch (JSONException e) {
				AppUtil.logException(e);
			}
		       
		}
		return "";
	}
	
	private DataItem buildRecord(int dType) {
		DataItem ret = null;
		try {
			ret = new DataItem();
			ret.setDataId(getUuid());
			ret.setDataType(dType);
			ret.setDataJson(toJsonLine());
		} catch (Exception e) {
			AppUtil.logException(e);
			ret = null;
		}
		return ret;
	}

	/**
	 * An index outside 0 to 5 returns 0 instead of throwing.
	 */
	public long getPunchTime(int p) {
		try {
			return punchTimes[p];
		} catch (IndexOutOfBoundsException ex) {
			return 0;
		}
	}
	
	/**
	 * A new date zeros all six slots before writing: setting slot 0 on one date, then slot 2 on
	 * another, leaves only slot 2 non-zero.
	 */
	public void setPunchTimeForDate(int _date,int p,long t) {
		if (lastPunchDate != _date) {
			lastPunchDate = _date;
			for (int i = 0; i < PUNCHMAX ; i++) {
				punchTimes[i] = 0;
			}
		}
		setPunchTimeAt(p,t);
	}
	
	/**
	 * A JSONObject is re-parsed into a separate copy and a String is parsed. Null, any other type,
	 * or unparsable text gives an empty object.
	 */
	public void setProperty(Object prop) {
		try {
		if (prop != null) {
			if (prop instanceof JSONObject) {
				property = new JSONObject(((JSONObject)prop).toString());
			} else if (prop instanceof String) {
				property = new JSONObject((String)prop);
			} else {
				property = new JSONObject();
			}
		} else {
			property = new JSONObject();
		}
		} catch (JSONException e) {
			AppUtil.logException(e);
			property = new JSONObject();
		}
		AppUtil.logDebug(TAG, "setProperty:"+property.names());
	}
	
	/**
	 * An index outside 0 to 5 is silently ignored.
	 */
	public void setPunchTimeAt(int p,long t) {
		try {
			punchTimes[p] = t;
		} catch (IndexOutOfBoundsException ex) {
			
		}
	}

	public void setCard(String card) {
		if (card == null) {
			clearCard();
		} else {
			this.card = HexUtil.fromHex(card);
		}
	}
	
    /**
     * Stores the given array by reference.
     */
    public void setCardBytes(byte[] card) {
        this.card = card;
    }
    public byte[] getCardBytes() {return card;}
    
    public String getCardString() {
    	if (card != null) {
        	return HexUtil.toHex(card);

    	} else {
    		return "";
    	}
    }
    
	public void setUuid(String uuid) {
		this.uuid = HexUtil.fromHex(uuid);
	}
	public void setUuidBytes(byte[] uuid) { this.uuid = uuid; }

	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setOption(String option) {
		this.option = option;
	}
	

	public void setPincode(String pincode) {
		setPropertyString(PRO_PINCODE, pincode);
	}
	
    public void setMail(String mail) {
    	setPropertyString(PRO_MAIL, mail);
    }

	public void setLastPunchDate(int punchDate) {
		lastPunchDate = punchDate;
	}

	public void setCardChangeCount(int _cardChangeCount) {
		cardChangeCount = _cardChangeCount;
	}
	
	public void setLocalTimeStamp(long _localTimeStamp) {
		localTimeStamp = _localTimeStamp;
	}

	/**
	 * Accepts the text Arrays.toString produces, e.g. "[100, 250, 0, 0, 0, 0]": brackets are
	 * stripped, the rest is split on commas and each part is trimmed and parsed. Any count other
	 * than six leaves all zeros. An empty string splits into one part, so it also leaves zeros. A
	 * non-numeric part throws NumberFormatException.
	 */
	public void setLastPunchTimes(String lastPunchTime) {
		AppUtil.logDebug("EmployeeData", "setLastPunchTimeString:before: " + lastPunchTime );
		if (lastPunchTime.startsWith("["))
			lastPunchTime = lastPunchTime.substring(1);
		if (lastPunchTime.endsWith("]"))
			lastPunchTime = lastPunchTime.substring(0,lastPunchTime.length()-1);
		AppUtil.logDebug("EmployeeData", "setLastPunchTimeString:after" + lastPunchTime );
		String[] ts = lastPunchTime.split(",");
		punchTimes = new long[PUNCHMAX];
		if (ts.length == PUNCHMAX) {
			for (int i = 0; i < ts.length; i++) {
				punchTimes[i] = Long.valueOf(ts[i].trim());
			}
		}
	}
	
	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}
	
	/**
	 * A fresh copy keeps later changes to the card array from altering the shared constant.
	 */
	public void clearCard() {
		card = Arrays.copyOf(EMPTY_CARD, EMPTY_CARD.length);
	}
	
	public int getCardChangeCount() {
		return cardChangeCount;
	}
	
	public int getPunchDate() {
		return lastPunchDate;
	}
	
	/**
	 * A null card is not equal to the empty card, so this returns false for it.
	 */
	public boolean hasEmptyCard() {
		return Arrays.equals(card, EMPTY_CARD);
	}
	
	/**
	 * Copies identity, punch data and the number, department and subsMail fields, but not the
	 * card, active flag, property or counters. Null uuid, name, option or punch array in src leave
	 * this employee's values in place.
	 */
	public void copyPunchFrom(Employee src) {
		if (src.uuid != null) {
			uuid = Arrays.copyOf(src.uuid, src.uuid.length);
		}
		if (src.name != null) {
			name = new String(src.name);
		}
		if (src.option != null) {
			option = new String(src.option);
		}
		lastPunchDate = src.lastPunchDate;
		if (src.punchTimes != null) {
			punchTimes = Arrays.copyOf(src.punchTimes,src.punchTimes.length);
		}
		number = src.number;
		department = src.department;
		subsMail = src.subsMail;
	}
	
	/**
	 * Returns 0 when no slot holds a positive time.
	 */
	public long getMaxPunchTime() {
		long max = 0;
		for (int i = 0; i < PUNCHMAX; i++) {
			if (max < punchTimes[i])
				max = punchTimes[i];
		}
		return max;
	}

	/**
	 * Returns -1 when every slot is zero or negative; on ties the first index wins because the
	 * comparison is strict.
	 */
	public int getMaxPunchIndex() {
		int idx = -1;
		long max = 0;
		for (int i = 0; i < PUNCHMAX; i++) {
			if (max < punchTimes[i]) {
				max = punchTimes[i];
				idx = i;
			}
		}
		return idx;
	}

	public String getPunchTimesString() {

		return  Arrays.toString(punchTimes);
	}

	/**
	 * Wraps the uuid hex in the x'...' hex literal form.
	 */
	public String getUuidHex() {
		return "x'"+HexUtil.toHex(uuid)+"'";
	}
	
	/**
	 * Newline-terminated and without punch data; the change count goes under "count", the key
	 * fromJson reads.
	 */
	public String toJsonLine() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("uuid", getUuid());
		result.put("name", name);
		if (option != null)
			result.put("option", option);
		if (card != null)
			result.put("card", getCardString());
		result.put("valid", active || AppPrefs.getInstance().isSubscriptionEnabled() ? 1 : 0);
		result.put("property",property);
		result.put("count", cardChangeCount);
		result.put("number", number);
		result.put("department", department);
		result.put("subsMail", subsMail);
		return result.toString()+"\n";
	}
	
	/**
	 * Produces the shape the JSONObject constructor reads back; localTimeStamp is the current
	 * clock, not the stored field.
	 */
	public String toJson() {
		JSONObject result = new JSONObject();
		AppUtil.putString(result, "uuid", getUuid());
		AppUtil.putString(result, "name", name);
		if (option != null)
			AppUtil.putString(result, "option", option);
		if (card != null)
			AppUtil.putString(result, "card",getCardString());
		AppUtil.putInteger(result, "valid", Integer.valueOf(getValid()));
		AppUtil.putJSONObject(result, "property", property);
		AppUtil.putInteger(result, "cardChangeCount", Integer.valueOf(cardChangeCount));
		AppUtil.putInteger(result, "lastPunchDate", Integer.valueOf(lastPunchDate));
		AppUtil.putString(result, "lastPunchTime", getPunchTimesString());
		AppUtil.putLong(result, "localTimeStamp", Long.valueOf(System.currentTimeMillis()));
		AppUtil.putString(result, "number", number);
		AppUtil.putString(result, "department", department);
		AppUtil.putString(result, "subsMail", subsMail);
		return result.toString();
	}
	
	
	public String getCardChangeCountText() {
		return String.valueOf(cardChangeCount);
	}
	
	
	public String getDepartment() {
		return department;
	}
	
	/**
	 * Mail lives in the property bag and is separate from the subsMail field.
	 */
	public String getMail() {
		return getPropertyString(PRO_MAIL);
	}

	public String getName() {
		return name;
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getOption() {
		return option;
	}
	
	public String getPincode() {
		return getPropertyString(PRO_PINCODE);
	}
	
	public String getPropertyJson() {
		return property.toString();
	}

	public byte[] getUuidBytes() { return uuid; }
	
	public String getUuid() {
		return HexUtil.toHex(uuid);
	}

	public String getPunchDateString() {
		return String.valueOf(lastPunchDate);
	}

	/**
	 * Stored as text; EmployeeComparator parses it as an integer.
	 */
	public String getRowPos() {
		return getPropertyString(PRO_ROWPOS);
	}
	
	public void setRowPos(String rowPos) {
		setPropertyString(PRO_ROWPOS,rowPos);
	}
	
	public long getTs() {
		return ts;
	}
	
	public String getSubsMail() { return subsMail; }
	
	public int getValid() {
		return isEnabled() ? 1 : 0;
	}

	/**
	 * Only 1 activates; any other value deactivates.
	 */
	public void setActive(int active) {
		this.active = (active == 1);
	}
	/**
	 * Checks key presence; since blank mail removes the key, this is false after setMail with
	 * blank text.
	 */
	public boolean hasMail() {
		return property.has(PRO_MAIL);
	}
	public boolean hasPincode() {
		return !getPincode().isEmpty();
	}
}
