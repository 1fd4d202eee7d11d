/*
 * Turns AsyncDatabase futures into blocking calls: each method waits on future.get, logs any
 * exception and returns a fallback value. addRecord also trims stored records once there are more
 * than 30 and may enable the action panel clock.
 */
package com.jalmeno.kokotime_recorder.dialog;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.TimeRecord;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

/** 出退勤データのストアアクセスオブジェクト */
public class RecordRepository {
	
	private static RecordRepository instance = null;
	
	/**
	 * Created on first call and shared afterwards.
	 */
	public static RecordRepository getInstance() {
		if (instance == null) {
			instance = new RecordRepository();
		}
		return instance;
	}
	
	/** 保持件数取得 **/
	public int count() {
		Future<Integer> future = AsyncDatabase.getInstance().countInformation();
		// -1 marks a failed count, which addRecord treats as not over the limit.
		int count = -1;
		try {
			count = future.get();
		} catch (Exception e) {
			AppUtil.logException(e);
		}
		return count;
	}
	
	/** 古いデータを削除 **/
	public boolean deleteRecordsBefore(long oldestTime) {
		// If the future throws, the result stays true and the error is only logged. saveRecord and
		// addRecord return false in that case.
		boolean ret = true;
		
		Future<Boolean> future = AsyncDatabase.getInstance().deleteInformationBefore(oldestTime);
		try {
			ret = future.get();
		} catch (Exception e) {
			AppUtil.logException(e);
		}
		return ret;
	}
	
	/** 出退勤レコード登録 **/
	public boolean saveRecord(TimeRecord record, boolean enabled) {
		boolean ret = true;
		
		Future<Boolean> future = AsyncDatabase.getInstance().markInformationRead(record, enabled);
		
		try {
			ret = future.get();
		} catch (Exception e) {
			ret = false;
			AppUtil.logException(e);
		}
		return ret;
	}
	
	/** 出退勤データ登録 **/
	public boolean addRecord(String appendData, boolean enabled, int aDay) {
		boolean ret = true;
		
		// The record time is the current clock time, not a value from the caller.
		long collectTime = (new Date()).getTime();
		
		Future<Boolean> future = AsyncDatabase.getInstance().addInformation(collectTime, appendData, aDay);
		try {
			ret = future.get();
		} catch (Exception e) {
			ret = false;
			AppUtil.logException(e);
		}
		
		// Trimming runs even when the add failed: above 30 records, the start time of the last
		// item loadRecords returns is passed to deleteRecordsBefore, and its result is ignored.
		int count = count();
		if ( count > 30 ) {
			AppUtil.logDebug("infomation", "info data count1:" + count);
			List<TimeRecord> items = loadRecords();
			if (items != null) {
				deleteRecordsBefore(items.get(items.size() - 1).getStartTime());
			}
		}
		// The clock is enabled whether or not the add succeeded.
		if ( enabled ) {
			MainActivity.getInstance().getActionPanel().setClockEnabled(true);
		}
		
		return ret;
	}
	
	/* 既存データ取得 */
	public List<TimeRecord> loadRecords() {
		// Stays null if the future throws, so callers check for null as addRecord does.
		List<TimeRecord> items = null;

		Future<List<TimeRecord>> future = AsyncDatabase.getInstance().getInformations(false);
		
		try {
			items = future.get();
		} catch (Exception e) {
			AppUtil.logException(e);
		}
		return items;
	}
}
