/*
 * Runs the app's database operations on one background thread and returns results in three ways.
 * Results come back as a Future, through a callback posted via DialogHelper, or through a callback
 * called directly on the worker thread. Because the pool has one thread, tasks run strictly in
 * submission order, so a read queued after a write sees that write. Several methods also keep the
 * record cache in MainService in step, changing it only inside the posted runnable after the
 * database call returns. The shared static instance holds either a SubsDatabase or a plain
 * KokoTimeDatabase, chosen by init.
 */
package com.jalmeno.kokotime_recorder.data;

import android.content.Context;

import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncDatabase {

	private static final String TAG = "b";

	/**
	 * The strict ordering of tasks depends on this pool having exactly one thread.
	 */
	private ExecutorService executor;
	private KokoTimeDatabase database;
	/**
	 * Records which database kind the instance was built for, so init can tell when it must
	 * rebuild.
	 */
	private boolean useRemote = false;
	/**
	 * Null until init runs, so calling getInstance() methods before init throws a
	 * NullPointerException.
	 */
	private static AsyncDatabase instance;

	public interface BooleanCallback { void onResult(boolean success); }

	public interface IntCallback { void onResult(int count); }

	public interface RecordCallback { void onResult(Employee e); }

	public interface RecordListCallback { void onResult(List<Employee> list); }

	public interface TimeEntryCallback { void onResult(List<DataItem> list); }

	public interface DatabaseCallback { void onResult(KokoTimeDatabase db); }

	// SINGLETON ---------------------------------------

	public static void init(Context context, boolean isSubscription) {
		// Rebuilds only when there is no instance or the subscription flag changed; repeated calls
		// with the same flag keep the existing queue and database. Shutting down the old executor
		// lets its already queued tasks finish against the old database but rejects new ones.
		if (instance == null || instance.useRemote != isSubscription) {
			if (instance != null) instance.executor.shutdown();
			instance = new AsyncDatabase();
			instance.executor = Executors.newFixedThreadPool(1);
			instance.database = (isSubscription) ? new SubsDatabase(context) : new KokoTimeDatabase(context);
			instance.useRemote = isSubscription;
		}
	}

	public static AsyncDatabase getInstance() {
		return instance;
	}

	// GETTERS -------------------------------------------

	public Future<Integer> countInformation() {
		// Future-returning methods let the caller block with get; an exception from the database
		// call comes out of get wrapped in an ExecutionException.
		Callable<Integer> task = new Callable<Integer>() {
			public Integer call() {
				return database.countInformation();
			}
		};
		return executor.submit(task);
	}

	public void getTimeList(final int from, final TimeEntryCallback callback) {
		AppUtil.logDebug(TAG, "getTimeListFrom");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Each RoomSettings row is repackaged as a JSON post item: name becomes uuid,
				// capacity becomes punchDate and code is parsed as a JSON array of punch times.
				List<RoomSettings> selected = database.selectTimeListFrom(from);
				// When the query returns null no list is built and the callback receives null
				// instead of an empty list.
				Iterator<RoomSettings> it = (selected == null) ? null : selected.iterator();
				final List<DataItem> rt = (selected == null) ? null : new ArrayList<DataItem>();
				while (it != null && it.hasNext()) {
					RoomSettings info = it.next();
					try {
						JSONObject json = new JSONObject();
						String uuid = info.getName();
						int pDate = info.getCapacity();
						json.put("uuid", uuid);
						json.put("punchDate", pDate);
						JSONArray punchTime = new JSONArray(info.getCode());
						long id = 0;
						// The item id is the largest punch time, or 0 for an empty array or all
						// non-positive values; for example [100, 250, 180] gives dataId "250".
						for (int i=0; i<punchTime.length(); i++) {
							long t = punchTime.getLong(i);
							if (t > id) id = t;
						}
						json.put("punchTime", punchTime);
						DataItem data = new DataItem();
						data.setDataId(String.valueOf(id));
						data.setDataType(2);
						data.setDataJson(json.toString());
						rt.add(data);
					} catch (Exception e) {
						// A row whose code is not a JSON array of numbers is logged and left out,
						// while the other rows are still returned.
						AppUtil.logException(e);
					}
				}
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(rt);
					}
				});
			}
		});
	}

	/**
	 * Reads no database; queuing first makes the MainService count read happen after every earlier
	 * task has run. The try guards only the posting, and if that throws, a second post delivers 0.
	 */
	public void fetchCount(final IntCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					DialogHelper.getInstance().post(new Runnable() {
						@Override
						public void run() {
							int count = MainService.getInstance().getRecordCount();
							callback.onResult(count);
						}
					});
				} catch (Throwable e) {
					AppUtil.logException(e);
					DialogHelper.getInstance().post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(0);
						}
					});
				}
			}
		});
	}

	/**
	 * Copies the cached records into a new list, so the callback may change it without touching
	 * the MainService cache.
	 */
	public void fetchAllRecords(final RecordListCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						Collection<Employee> list = MainService.getInstance().getRecords();
						callback.onResult(new ArrayList<>(list));
					}
				});
			}
		});
	}

	/**
	 * Unlike fetchAllRecords, this queries the database on the worker thread and posts only the
	 * finished list.
	 */
	public void loadRecords(final int cardedSinceTime, final RecordListCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final List<Employee> filtered = database.selectEmployeesByDate(cardedSinceTime);
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(filtered);
					}
				});
			}
		});
	}

	/**
	 * Keeps only records whose isEnabled is true, in the cache's iteration order.
	 */
	public void fetchActiveRecords(final RecordListCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						Collection<Employee> raw = MainService.getInstance().getRecords();
						List<Employee> list = new ArrayList<>();
						Iterator<Employee> it = raw.iterator();
						while (it.hasNext()) {
							Employee info = it.next();
							if (info.isEnabled()) list.add(info);
						}
						callback.onResult(list);
					}
				});
			}
		});
	}

	/**
	 * The lookup by raw card bytes goes to MainService, not the database, and the callback
	 * receives findRecordByBytes's result as is.
	 */
	public void findRecordById(final byte[] cardId, final RecordCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						Employee record = MainService.getInstance().findRecordByBytes(cardId);
						callback.onResult(record);
					}
				});
			}
		});
	}

	public void loadViewData(final String userSalt, final int lockTimeMs, final int startTimeMs, final RecordListCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The query and its debug log run on the worker, and the result is posted
				// unchanged, null included.
				final List<Employee> results = database.selectEmployeeTimeListRange(userSalt, lockTimeMs, startTimeMs);
				AppUtil.logDebug("AsyncDatabase", "return getTimeListViewData:" + results);
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						AppUtil.logDebug("AsyncDatabase", "post onResult:" + String.valueOf(results));
						callback.onResult(results);
					}
				});
			}
		});
	}

	public Future<Boolean> markInformationRead(final TimeRecord entry, final boolean isLast) {
		Callable<Boolean> task = new Callable<Boolean>() {
			public Boolean call() {
				return database.markInformationRead(entry, isLast);
			}
		};
		return executor.submit(task);
	}

	/**
	 * The callback runs directly on the worker thread, is not posted and must not be null.
	 */
	public void invalidateNonCardedRecords(final IntCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int result = database.setInvalidNonCardedEmployee();
				callback.onResult(result);
			}
		});
	}

	public Future<List<TimeRecord>> getInformations(final boolean ascending) {
		Callable<List<TimeRecord>> task = new Callable<List<TimeRecord>>() {
			public List<TimeRecord> call() {
				return database.selectInformations(ascending);
			}
		};
		return executor.submit(task);
	}

	/**
	 * Hands the database object to the callback on the worker thread, so it can make several calls
	 * with no other queued task in between. Because submit is used, an exception thrown by the
	 * callback stays in the unused Future and is not reported.
	 */
	public void withDatabase(final DatabaseCallback callback) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				callback.onResult(database);
			}
		});
	}


	//SETTERS

	public Future<Boolean> addInformation(final long time, final String message, final int kind) {
		Callable<Boolean> task = new Callable<Boolean>() {
			public Boolean call() {
				return database.insertInformation(time, message, kind);
			}
		};
		return executor.submit(task);
	}

	public Future<Boolean> deleteInformationBefore(final long oldestTime) {
		Callable<Boolean> task = new Callable<Boolean>() {
			public Boolean call() {
				return database.deleteInformationBefore(oldestTime);
			}
		};
		return executor.submit(task);
	}

	/**
	 * A null callback is allowed, and the result is posted whether or not the save succeeded.
	 */
	public void updateRecord(final Employee employee, final BooleanCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean result = database.saveTimeRecord(employee);
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) callback.onResult(result);
					}
				});
			}
		});
	}

	/**
	 * The result goes to the callback on the worker thread, so the callback must not be null.
	 */
	public void replaceRecords(final JSONArray plans, final BooleanCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean result = database.replacePurchases(plans);
				callback.onResult(result);
			}
		});
	}

	public void deleteRecord(final Employee employee, final BooleanCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean result = database.deleteEmployee(employee);
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						// The cached record is removed only after a successful delete, so a failed
						// delete leaves cache and database matching.
						if (result) MainService.getInstance().removeRecord(employee);
						if (callback != null) callback.onResult(result);
					}
				});
			}
		});
	}

	/**
	 * The insert's outcome is not checked; once insertEmployee returns, MainService is updated and
	 * onComplete runs in every case.
	 */
	public void insertRecord(final Employee employee, final Runnable onComplete) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				database.insertEmployee(employee);
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						MainService.getInstance().updateRecord(employee);
						if (onComplete != null) onComplete.run();
					}
				});
			}
		});
	}

	/**
	 * Same flow as insertRecord, but through registerEmployee.
	 */
	public void registerRecord(final Employee employee, final Runnable onComplete) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				database.registerEmployee(employee);
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						MainService.getInstance().updateRecord(employee);
						if (onComplete != null) onComplete.run();
					}
				});
			}
		});
	}

	public void updateLastPunch(final Employee employee, final BooleanCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean result = database.updateEmployeeLastPunch(employee);
				// Only a successful update refreshes the cached punches; in both branches the
				// optional callback gets the outcome.
				if (result) {
					DialogHelper.getInstance().post(new Runnable() {
						@Override
						public void run() {
							MainService.getInstance().updateRecordPunches(employee);
							if (callback != null) callback.onResult(true);
						}
					});
				} else {
					DialogHelper.getInstance().post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) callback.onResult(false);
						}
					});
				}
			}
		});
	}

	/**
	 * Same cache-update flow as insertRecord, using updateEmployeeData.
	 */
	public void modifyRecord(final Employee employee, final Runnable onComplete) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				database.updateEmployeeData(employee);
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						MainService.getInstance().updateRecord(employee);
						if (onComplete != null) onComplete.run();
					}
				});
			}
		});
	}

	/**
	 * The mail configuration is built on the calling thread at call time, then queued like any
	 * other item.
	 */
	public void addCurrentRecord(final BooleanCallback callback) {
		saveDataItem(Organization.getInstance().toMailConfig(), callback);
	}

	/**
	 * The callback runs on the worker thread with replaceEmployees' result and must not be null.
	 */
	public void importRecords(final JSONArray employees, final BooleanCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean result = database.replaceEmployees(employees);
				callback.onResult(result);
			}
		});
	}

	//SPECIAL

	public void checkConnection(final BooleanCallback callback) {
		// Reports requeuePendingData's result on the worker thread, and the callback must not be
		// null.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = database.requeuePendingData();
				callback.onResult(ok);
			}
		});
	}

	public void setSubscriptionConfig(final List<Employee> keep, final List<Employee> remove, final List<Employee> add, final BooleanCallback callback) {
		// The worker reads these same list objects when the task runs, so changes made to them
		// before then are what gets applied.
		AppUtil.logDebug(TAG, "setSubscriptionConfig");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final boolean result = database.applyEmployeeChanges(keep, remove, add);
				DialogHelper.getInstance().post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(result);
					}
				});
			}
		});
	}

	/**
	 * release runs only after closeDatabase reports success; the optional callback gets
	 * closeDatabase's result on the worker thread.
	 */
	public void initDatabase(final BooleanCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = database.closeDatabase();
				if (ok) {
					AppUtil.logDebug(TAG, "db init complete");
					database.release();
					AppUtil.logDebug(TAG, "db init updateCheck complete");
				} else {
					AppUtil.logDebug(TAG, "db init error");
				}
				if (callback != null) callback.onResult(ok);
			}
		});
	}

	/**
	 * Does no database work; the callback fires only after every task queued before it has
	 * finished, so true shows the worker is draining its queue.
	 */
	public void checkWorker(final BooleanCallback callback) {
		AppUtil.logDebug(TAG, "start dbWorkerCheck");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				AppUtil.logDebug(TAG, "dbWorkerCheck OK");
				callback.onResult(true);
			}
		});
	}

	/**
	 * Queues one item through insertPostData, and the optional callback runs on the worker thread.
	 */
	public void saveDataItem(final DataItem dataItem, final BooleanCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean result = database.insertPostData(dataItem);
				if (callback != null) callback.onResult(result);
			}
		});
	}
}
