/*
 * Keeps the app's employees, punch times, notices, purchases and an outbound queue in one SQLite
 * database through SQLiteOpenHelper. Methods that touch the database get the helper's database,
 * wrap their writes in a transaction, and close the database in a finally block, so a method that
 * needs both a read and a write, such as updateEmployeeLastPunch, finishes its read before opening
 * for the write. Employee rows store their JSON in Contents encrypted with AesCrypto, and every
 * reader decrypts it back into an Employee. Several writes for employees, punches and purchases
 * also append a PostData row in the same transaction; selectPostData reads that queue in DataKey
 * order and deletePostDataUpTo trims it.
 */
package com.jalmeno.kokotime_recorder.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.HexUtil;

public class KokoTimeDatabase extends SQLiteOpenHelper {
    /**
     * Log tag passed to every AppUtil log call in this class, taken from the simple class name.
     */
    protected static final String tag = KokoTimeDatabase.class.getSimpleName();


    public KokoTimeDatabase(Context context) {

        // Fixed database name and schema version 256; getWritableDatabase looks for the file under
        // this same name when it recovers from an empty file.
        this(context,"kokotimedb2",256);


    }

    /**
     * Used only by getWritableDatabase to locate the database file on disk.
     */
    private Context context;

    public KokoTimeDatabase(Context context, String dataBaseName, int version) {

        // Passing null as the cursor factory gives the default cursors; the file is not opened
        // here but on the first getReadableDatabase or getWritableDatabase call.
        super(context, dataBaseName, null, version);
        this.context = context;
        AppUtil.logDebug(tag, "Constructor:" + dataBaseName);
    }

    /**
     * Synchronized override that retries once when opening fails on a zero-length database file:
     * the file is deleted so that the next super call creates it again and runs onCreate. If the
     * failing file has content, the exception is swallowed and null is returned; if the retry
     * fails, its SQLiteException is thrown to the caller.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (SQLiteException e) {
            // an empty database file cannot be opened: delete it and create it again
            File file = this.context.getDatabasePath("kokotimedb2");
            AppUtil.logDebug(tag, "file size = " + file.length());

            // Only an empty file takes the delete-and-retry path; a file with data falls through
            // to the null return.
            if (file.length() == 0) {
                file.delete();
                // Second attempt on a fresh file; onCreate runs here, and any failure propagates
                // out of the catch block.
                return super.getWritableDatabase();
            }
        }

        // Reached only when the first open failed and the file was not empty; closeDatabase checks
        // for this null.
        return null;
    }

    /**
     * Builds the whole schema in one transaction so a failure leaves no partial set of tables.
     * TimeList allows one row per EmployeeID and PunchDate, Information is keyed by InfoDate alone
     * so two notices with the same date cannot both exist, and PostData keys come from
     * AUTOINCREMENT, which SQLite never reuses even after rows are deleted.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppUtil.logDebug(tag, "onCreate");
        db.beginTransaction();
        try {
            String sql = "CREATE TABLE Employee (EmployeeID BLOB NOT NULL UNIQUE," +
                    "Contents  TEXT," +
                    "PRIMARY KEY(EmployeeID)" +
                    ");";
            db.execSQL(sql);
            sql = "CREATE TABLE TimeList (" +
                    "EmployeeID BLOB NOT NULL," +
                    "PunchDate INTEGER NOT NULL," +
                    "PunchTime TEXT NOT NULL," +
                    "PRIMARY KEY(EmployeeID,PunchDate)" +
                    ");";
            db.execSQL(sql);
            // Separate indexes on the two key columns back the per-date and per-employee lookups
            // in the TimeList and join queries.
            sql = "CREATE INDEX EmployeeID ON TimeList (EmployeeID);";
            db.execSQL(sql);
            sql = "CREATE INDEX PunchDate ON TimeList (PunchDate);";
            db.execSQL(sql);
            // NewEvent defaults to 1; selectInformations reports 1 as enabled, and
            // markInformationRead sets it to 0.
            sql = "CREATE TABLE Information (" +
                    "InfoDate INTEGER NOT NULL," +
                    "InfoMassage TEXT NOT NULL," +
                    "NewEvent INTEGER NOT NULL DEFAULT 1," +
                    "Level INTEGER NOT NULL DEFAULT 0," +
                    "LocalTimeStamp INTEGER NOT NULL," +
                    "PRIMARY KEY(InfoDate)" +
                    ");";
            db.execSQL(sql);
            sql = "CREATE TABLE Purchases (" +
                    "PurchaseToken TEXT NOT NULL UNIQUE," +
                    "PurchaseJson  TEXT NOT NULL," +
                    "PurchaseCount INTEGER NOT NULL," +
                    "PRIMARY KEY(PurchaseToken)" +
                    ");";
            db.execSQL(sql);
            // DataKey fixes the queue order; DataID groups records for the same item, which
            // selectPostData merges, and DataTYPE holds the kind set on the DataItem.
            sql = "CREATE TABLE PostData (" +
                    "DataKey INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "DataID TEXT NOT NULL ,"+
                    "DataTYPE INTEGER NOT NULL DEFAULT 0,"+
                    "DataJSON TEXT NOT NULL" +
                    ");";
            db.execSQL(sql);
            sql = "CREATE INDEX DataID ON PostData (DataID);";
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Does nothing, so opening with a newer version number leaves the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        AppUtil.logDebug(tag, "onOpen");
    }

    public void release() {
    }

    public boolean closeDatabase() {
        boolean result = true;
        // Opens the writable database only so it can close it; a null from getWritableDatabase is
        // reported as false.
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            result = false;
        } else {
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }


    public boolean insertEmployeesForMigration(List<Employee> employees) {
        // Null or empty input returns true without opening the database. All rows go in one
        // transaction, so one failing row, such as a duplicate EmployeeID against the UNIQUE key,
        // rolls back every row and the call returns false.
        if (employees == null || employees.size() == 0) return true;
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (Employee emp : employees) {
                String sql = buildEmployeeInsertSql(emp);
                AppUtil.logDebug(tag, "insertEmployeeAll4Migration:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertEmployeeAll4Migration : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    /**
     * Reads every Employee row, decrypts Contents and parses the JSON into an Employee; rows
     * missing the ID or contents are skipped, and a row whose JSON cannot be parsed is logged and
     * skipped so the rest are still returned. An exception while reading stops the loop and
     * returns what was gathered so far, or null if it came before the first row.
     */
    public List<Employee> selectAllEmployees() {
        SQLiteDatabase db = getReadableDatabase();
        List<Employee> employees = null;
        Cursor cursor= null;
        try {
            String sql = "select * from Employee;";
            cursor = db.rawQuery(sql, null);
            // The list is created only once a first row exists, which is why an empty table gives
            // null rather than an empty list.
            if (cursor.moveToFirst()) {
                employees = new ArrayList<Employee>();
                do {
                    int index = cursor.getColumnIndex("EmployeeID");
                    byte[] blob = null;
                    if (-1 != index) {
                        blob = cursor.getBlob(index);
                    }
                    index = cursor.getColumnIndex("Contents");
                    String contents = null;
                    if (-1 != index) {
                        // Contents holds the ciphertext written by buildEmployeeInsertSql and the
                        // other writers, so it must be decrypted with the same password and salt
                        // arguments they use.
                        contents = AesCrypto.decryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", cursor.getString(index));
                    }
                    if (blob != null && contents != null) {
                        try {
                            JSONObject jObj = new JSONObject(contents);
                            Employee employee = new Employee(jObj);
                            employees.add(employee);
                        } catch (JSONException e) {
                            AppUtil.logException(e);
                            AppUtil.logWarning(tag, "getEmployeeAll : JSONException");
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getEmployeeAll : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            // The cursor is closed before the database, and both happen even when reading failed;
            // the next method call opens the database again.
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return employees;
    }


    List<Employee> selectEmployeesForSpinner() {
        AppUtil.logDebug(tag, "getEmployeeAllForSpinner");
        // Sorted in the natural order defined by Employee's compareTo; null is passed through when
        // there are no employees.
        List<Employee> employees = selectAllEmployees();
        if (employees != null && employees.size() != 0) {
            Collections.sort(employees);
        }
        return employees;
    }

    /* Purchase　関連の処理*/

    private Purchase toPurchaseItem(Cursor cursor) {
        // Maps the current cursor row to a Purchase; a missing column keeps its default, an empty
        // string for the token and JSON or 0 for the count.
        int index;
        String purchaseToken = "";
        String purchaseJson = "";
        int purchaseCount = 0;
        index = cursor.getColumnIndex("PurchaseToken");
        if (-1 != index) {
            purchaseToken = cursor.getString(index);
        }
        index = cursor.getColumnIndex("PurchaseJson");
        if (-1 != index) {
            purchaseJson = cursor.getString(index);
        }
        index = cursor.getColumnIndex("PurchaseCount");
        if (-1 != index) {
            purchaseCount = cursor.getInt(index);
        }

        return new Purchase(purchaseToken, purchaseJson, purchaseCount);
    }

    public List<Purchase> selectAllPurchases() {
        SQLiteDatabase db = getReadableDatabase();
        List<Purchase> purchaseItems = null;
        Cursor cursor = null;
        try {
            String sql = "select * from Purchases;";
            cursor = db.rawQuery(sql, null);
            // Created before the first row is read, so unlike selectAllEmployees an empty table
            // gives an empty list and null means the query threw.
            purchaseItems = new ArrayList<Purchase>();
            if (cursor.moveToFirst()) {
                do {
                    Purchase item = toPurchaseItem(cursor);
                    purchaseItems.add(item);
                } while (cursor.moveToNext());
            }
            AppUtil.logDebug(tag, "getPurchaseItemAll size=" + purchaseItems.size());
        } catch (Exception e) {
            purchaseItems = null;
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getPurchaseItemAll : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return purchaseItems;
    }


    // -1: error, 0: not stored, 1: stored with the same JSON, 2: stored with another JSON
    private int queryPurchaseState(Purchase purchaseItem) {
        // Looks up the stored purchase by its escaped token and compares the stored JSON text with
        // the given one by exact string equality, so any difference in formatting counts as
        // changed. Starting at -1 means an exception leaves the error result.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int nRet = -1;
        try {
            String sql = "select * from Purchases where PurchaseToken=" + DatabaseUtils.sqlEscapeString(purchaseItem.getPurchaseToken());
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                Purchase item = toPurchaseItem(cursor);
                if (item.getPurchaseJson().equals(purchaseItem.getPurchaseJson())) {
                    nRet = 1;
                } else {
                    nRet = 2;
                }
            } else {
                nRet = 0;
            }
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getPurchaseItemAll : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return nRet;
    }

    /**
     * Queues the PostData record and then inserts the purchase, both in one transaction, so
     * neither is kept without the other; returns false on any failure.
     */
    private boolean insertPurchaseItem(Purchase item) {
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            DataItem dataItem = item.toDataItem();
            String postDataInsertSql = buildPostDataInsert(dataItem);
            AppUtil.logDebug(tag, "insertPostData:" + postDataInsertSql);
            db.execSQL(postDataInsertSql);
            String sql = item.toInsertSql();
            AppUtil.logDebug(tag, "insertPurchaseItem:" + sql);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertPurchaseItemIfNotExist : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    /**
     * Same as insertPurchaseItem but applies toUpdateSql; the PostData record is queued again with
     * the new data.
     */
    private boolean updatePurchaseItem(Purchase item) {
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            DataItem dataItem = item.toDataItem();
            String postDataInsertSql = buildPostDataInsert(dataItem);
            AppUtil.logDebug(tag, "insertPostData:" + postDataInsertSql);
            db.execSQL(postDataInsertSql);
            String sql = item.toUpdateSql();
            AppUtil.logDebug(tag, "updatePurchaseItem:" + sql);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertPurchaseItemIfNotExist : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    /**
     * Chooses insert, nothing or update from queryPurchaseState and reports -1 for an error, 0
     * when the stored JSON already matches, 1 after an insert and 2 after an update. For example,
     * a new token gives state 0, insertPurchaseItem succeeds and 1 is returned. The state check
     * and the write run in separate database sessions.
     */
    public int savePurchaseItem(Purchase item) {
        int nRet = -1;
        int state = queryPurchaseState(item);
        switch (state) {
            case 0: {
                boolean ret = insertPurchaseItem(item);
                if (!ret) {
                    nRet = -1;
                } else {
                    nRet = 1;
                }
                break;
            }
            case 1: {
                nRet = 0;
                break;
            }
            case 2: {
                boolean ret = updatePurchaseItem(item);
                if (!ret) {
                    nRet = -1;
                } else {
                    nRet = 2;
                }
            }
            // Any state other than 0, 1 or 2 leaves nRet at -1.
            default:
                break;
        }
        return nRet;
    }

    /**
     * Replaces the whole Purchases table with the array's records, each built with the Purchase
     * string constructor. The delete and all inserts share one transaction, so if any record
     * fails, even with an Error, the old rows are kept and false is returned. No PostData rows are
     * queued here.
     */
    boolean replacePurchases(JSONArray list) {
        boolean result = false;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "delete from Purchases;";
            db.execSQL(sql);
            for (int i = 0; i < list.length(); i++) {
                String record = list.get(i).toString();
                AppUtil.logDebug(tag, record);
                Purchase purchaseItem = new Purchase(record);
                sql = purchaseItem.toInsertSql();
                AppUtil.logDebug(tag, "writePurchaseDataAll:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
            result = true;
        } catch (Throwable e) {
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    public boolean insertPurchasesForMigration(List<Purchase> purchaseItems) {
        // Migration bulk insert in one transaction; null or empty input returns true without
        // touching the database.
        if (purchaseItems == null || purchaseItems.size() == 0) return true;
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (Purchase item : purchaseItems) {
                String sql = item.toInsertSql();
                AppUtil.logDebug(tag, "insertPurchases4Migration:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertPurchases4Migration : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    /* PostData 関連の処理*/

    public static String buildPostDataInsert(DataItem postData){

        // NULL for DataKey lets AUTOINCREMENT assign the next key, so queue order matches
        // insertion order. The ID and JSON are escaped with sqlEscapeString; the type is an int
        // and goes in as a number. Other methods run this statement inside their own transactions.
        return "insert into PostData values(NULL,"
                + DatabaseUtils.sqlEscapeString(postData.getDataId()) + ","
                + postData.getDataType() + ","
                + DatabaseUtils.sqlEscapeString(postData.getDataJson())
                + ");";

    }

    public boolean insertPostData(DataItem postData) {
        // Queues a single record in its own transaction; returns false if the insert fails.
        AppUtil.logDebug(tag, "insertPostData type:" + postData.getDataType());
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = buildPostDataInsert(postData);
            AppUtil.logDebug(tag, "insertPostData:" + sql);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertPostData : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    /**
     * Returns null unless all four columns are present and both the key and the type differ from
     * -1; a stored DataTYPE of -1 therefore also yields null, and selectPostData drops such rows.
     */
    private DataItem toPostData(Cursor cursor) {
        int index;
        long key = -1;
        index = cursor.getColumnIndex("DataKey");
        if (-1 != index) {
            key = cursor.getLong(index);
        }
        String dataId = null;
        index = cursor.getColumnIndex("DataID");
        if (-1 != index) {
            dataId = cursor.getString(index);
        }
        int dataType = -1;
        index = cursor.getColumnIndex("DataTYPE");
        if (-1 != index) {
            dataType = cursor.getInt(index);
        }
        String dataJson = null;
        index = cursor.getColumnIndex("DataJSON");
        if (-1 != index) {
            dataJson = cursor.getString(index);
        }
        DataItem ret = null;
        if ( (key!=-1 )&&
            (dataId!=null) &&
             (dataType!=-1) &&
                (dataJson != null) ){
            ret = new DataItem(key,dataId,dataType,dataJson);
        }
        return ret;
    }

    /**
     * Reads up to count queue rows in DataKey order and keeps only the latest row for each DataID.
     * The limit applies before this merge, so fewer than count items can come back. For example,
     * rows 1 "A", 2 "B" and 3 "A" with count 3 give the items with keys 3 and 2. Returns an empty
     * list for an empty table and null when the query throws.
     */
    public List<DataItem> selectPostData(int count) {
        SQLiteDatabase db = getReadableDatabase();
        List<DataItem> items = null;
        Cursor cursor = null;
        try {
            String sql = "select * from PostData " +
                    "order by DataKey limit "+
                    count + ";";


            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // 同じDataIDのデータは最後のものだけを残す。
                Map<String,DataItem> map = new HashMap<String,DataItem>();
                do {
                    DataItem item = toPostData(cursor);
                    if (item != null) {
                        String dataId = item.getDataId();
                        if (map.containsKey(dataId)){
                            map.remove(dataId);
                        }
                        map.put(dataId,item);
                    }
                } while (cursor.moveToNext());
                // HashMap iteration order is not defined, so the merged values are sorted with
                // DataItem's compareTo before being returned.
                List<DataItem> sortedItems = new ArrayList<DataItem>(map.values());
                Collections.sort(sortedItems);
                items = sortedItems;
            } else {
                //没有数据存在，直接返回空的列表。
                items = new ArrayList<DataItem>();
            }
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getPurchaseItemAll : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return items;
    }
    public boolean deletePostDataUpTo(long key) {
        // Deletes every queued row with DataKey up to and including key, which also removes older
        // duplicates that selectPostData merged away. For example, after reading items with keys 2
        // and 3, passing 3 removes rows 1, 2 and 3.
        String sql = "delete from PostData where DataKey<="+key+";";
        return executeRawSql(sql);
    }

    public boolean insertPostDataList(List<DataItem> postDataItems) {
        // Queues all items in one transaction, so one failure rolls back every item; a null list
        // throws inside the try and returns false.
        AppUtil.logDebug(tag, "insertPostDataList");
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (DataItem item : postDataItems) {
                AppUtil.logDebug(tag, "PostData dataId:" + item.getDataId());
                String sql = buildPostDataInsert(item);
                AppUtil.logDebug(tag, "insertPostData:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertPostData : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    public boolean insertPostDataForMigration(List<DataItem> postDataItems) {
        // Only null input returns early; an empty list still opens a transaction and commits
        // nothing.
        if (postDataItems == null) return true;
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (DataItem item : postDataItems) {
                String sql = buildPostDataInsert(item);
                AppUtil.logDebug(tag, "insertPostData4Migration:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertPostData4Migration : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }
    /**
     * Applies the inserts, then the updates, then the deletes in one transaction, so a failure in
     * any list leaves the Employee table unchanged and returns false. A null list throws inside
     * the try and ends the same way. No PostData records are queued for these changes.
     */
    boolean applyEmployeeChanges(List<Employee> addList,List<Employee> updateList,List<Employee> deleteList){
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (Employee emp : addList) {
                String sql = buildEmployeeInsertSql(emp);
                AppUtil.logDebug(tag, "setSubscriptionConfig insert employee:" + sql);
                db.execSQL(sql);
            }
            for (Employee emp : updateList) {
                String sql =buildEmployeeUpdateSql(emp);
                AppUtil.logDebug(tag, "setSubscriptionConfig update employee:" + sql);
                db.execSQL(sql);
            }
            for (Employee emp: deleteList){
                String sql = buildEmployeeDeleteSql(emp);
                AppUtil.logDebug(tag, "setSubscriptionConfig update employee:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "updateEmployeeLastPunch : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }
    /**
     * Deletes every employee and inserts the array's elements, each parsed with Employee.fromJson.
     * The first element that fails to cast, parse or insert stops the loop. For example, with
     * three elements where the second is not a JSONObject, the cast throws, success becomes false
     * and false is returned with the table as before.
     */
    boolean replaceEmployees(JSONArray employeePackageWrappers) {
        boolean result=false;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            String sql = "delete from Employee;";
            db.execSQL(sql);
            boolean success = true;
            for (int i = 0; i < employeePackageWrappers.length(); ++i) {
                try {
                    Employee employee = Employee.fromJson((JSONObject) employeePackageWrappers.get(i));
                    sql = buildEmployeeInsertSql(employee);
                    AppUtil.logDebug(tag, "insertEmploye:" + sql);
                    db.execSQL(sql);
                } catch (Throwable e) {
                    AppUtil.logException(e);
                    success = false;
                    break;
                }
            }
            // Without setTransactionSuccessful, endTransaction rolls back the delete together with
            // any rows inserted before the failure.
            if (success)
                db.setTransactionSuccessful();
            result = success;
        } catch (Throwable e) {
            AppUtil.logException(e);
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    /* Information 関連の処理*/



    // information 30件、InfoDate順 (isAscOrder: 昇順)
    List<TimeRecord> selectInformations(boolean isAscOrder) {
        // DESC is the default, so the newest InfoDate comes first. Each row becomes a TimeRecord:
        // InfoDate as start time, InfoMassage as name, NewEvent equal to 1 as enabled, Level as
        // kind and LocalTimeStamp as end time. Returns null when there are no rows.
        String dateOrder = "DESC";
        if (isAscOrder){
            dateOrder = "ASC";
        }

        SQLiteDatabase db = getReadableDatabase();
        List<TimeRecord> informations = null;
        Cursor cursor = null;
        int index = -1;
        try {
            String sql = "SELECT * from Information " +
                    " ORDER BY InfoDate "+dateOrder+
                    " limit 30"+
                    ";";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {

                informations = new ArrayList<TimeRecord>();
                do {
                    TimeRecord item = new TimeRecord();

                    index = cursor.getColumnIndex("InfoDate");
                    if (-1 != index) {
                        item.setStartTime(cursor.getLong(index));
                    }
                    index = cursor.getColumnIndex("InfoMassage");
                    if (-1 != index) {
                        item.setName(cursor.getString(index));
                    }
                    index = cursor.getColumnIndex("NewEvent");
                    if (-1 != index) {
                        item.setEnabled(cursor.getInt(index) == 1);
                    }
                    index = cursor.getColumnIndex("Level");
                    if (-1 != index) {
                        item.setKind(cursor.getInt(index));
                    }
                    index = cursor.getColumnIndex("LocalTimeStamp");
                    if (-1 != index) {
                        item.setEndTime(cursor.getLong(index));
                    }
                    informations.add(item);
                }while (cursor.moveToNext());
            }else{
                AppUtil.logWarning(tag, "selectInformationData : NO DATA");
            }
        } catch (Exception e) {
            AppUtil.logWarning(tag, "selectInformationData : DbException");
            AppUtil.logException(e);
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return informations;
    }

    // infomationの新規作成
    //     LocalTimeStamp INTEGER     作成日のミリ秒

    boolean insertInformation(long deliverDate, String deliverMessage, int kind) {
        // Stores a new notice with NewEvent 1 and Level taken from kind. InfoDate is the primary
        // key, so a second notice with the same deliverDate fails and false is returned.
        // String.valueOf turns a null message into the text "null", which passes the NOT NULL
        // constraint.
        long currentTime = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        boolean result = true;
        try {
            db.beginTransaction();
            String insertSql = "insert into Information values(" + deliverDate + "," + DatabaseUtils.sqlEscapeString(String.valueOf(deliverMessage)) + ",1," + kind + "," + currentTime + " );";

            AppUtil.logDebug(tag, "insert Information : " + insertSql);
            db.execSQL(insertSql);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insert Information : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }


    /**
     * Writes each TimeRecord with the same field mapping that selectInformations reads, so a list
     * read there can be written back unchanged. Null or empty input returns true at once; one
     * failing row rolls back all of them.
     */
    public boolean insertInformationForMigration(List<TimeRecord> informations) {
        if (informations == null || informations.size() == 0) return true;
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            for (TimeRecord info : informations)
            {
                // Enabled becomes NewEvent 1 and disabled 0, the inverse of the read mapping.
                int newEvent = info.isEnabled()?1:0;
                String insertSql = "insert into Information values(" + info.getStartTime() + "," +
                        DatabaseUtils.sqlEscapeString(info.getName()) + "," +
                        newEvent + "," +
                        info.getKind() + "," +
                        info.getEndTime() + " );";


                AppUtil.logDebug(tag, "insert insertInformation4Migration : " + insertSql);
                db.execSQL(insertSql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insert insertInformation4Migration : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    int countInformation() {
        // Returns the number of notices, or 0 when the query fails.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            String sql = "select count(*) from Information ;";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            AppUtil.logDebug(tag, "information count:" + count);
        } catch (Exception e) {
            AppUtil.logWarning(tag, "information getCount : DbException");
            AppUtil.logException(e);
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return count;
    }

    // isLast: InfoDate以降の全件を既読に、それ以外: 指定したものだけを既読に
    boolean markInformationRead(TimeRecord compare, boolean isLast) {
        // Read means NewEvent is set to 0, which selectInformations reports as not enabled. In the
        // single-record case both the date and the escaped message text must match, and a null
        // name is compared as the text "null". An update that matches no rows still returns true.
        SQLiteDatabase db = getWritableDatabase();

        boolean result = true;
        try {
            db.beginTransaction();
            String condition;
            if (isLast) {
                condition = " where InfoDate >=  " + compare.getStartTime() + ";";
            } else {
                condition = " where InfoDate == " + compare.getStartTime() + " and InfoMassage == " + DatabaseUtils.sqlEscapeString(String.valueOf(compare.getName())) + ";";
            }
            String update = "update Information set " + " NewEvent=0 " + condition;
            AppUtil.logDebug(tag, "Information:" + update);
            db.execSQL(update);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "update InfoData : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    boolean deleteInformationBefore(long compareTS) {
        AppUtil.logDebug(tag, "Delete Information:");
        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            // Strictly less than: a notice dated exactly compareTS is kept.
            String sql = "delete from Information where InfoDate < " + compareTS + ";";
            AppUtil.logDebug(tag, "delete information:" + sql);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logWarning(tag, "delete Information : DBException");
            AppUtil.logException(e);
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    /* Employee 関連の処理*/

    void insertEmployee(Employee employee) {
        // Inserts one employee with encrypted Contents and queues no PostData record. Failures are
        // only logged; the caller receives no result.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            String sql = buildEmployeeInsertSql(employee);
            AppUtil.logDebug(tag, "insertEmployee:" + sql);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertEmployee : DbException");
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
    }

    boolean registerEmployee(Employee employee)
    {
        // Registration rewrites the stored employee with the new-employee flag set and queues its
        // record, all inside updateEmployeeRecord.
        return updateEmployeeRecord(employee, true);
    }

    boolean deleteEmployee(Employee employee)
    {
        // An employee whose isNewEmployee is false is refused with false before the database is
        // opened. The in-memory flag is set with setNewEmployee(1) before the delete and is left
        // that way if the delete fails. No PostData record is queued.
        AppUtil.logDebug(tag, "deleteEmployee:"+employee.getUuidHex());
        // only new employees can be deleted
        if(!employee.isNewEmployee()){
            return false;
        }
        boolean bRet =true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            employee.setNewEmployee(1);
            db.beginTransaction();
            // getUuidHex goes in without quotes or escaping, so it must already be a valid SQL
            // literal for the BLOB key; the other Employee and TimeList statements use the same
            // unquoted form.
            String deleteEmployeeSql = "delete from Employee where EmployeeID=" + employee.getUuidHex() + ";";
            AppUtil.logDebug(tag, "deleteEmployee:"+deleteEmployeeSql);
            db.execSQL(deleteEmployeeSql);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "deleteEmployee : DbException");
            bRet = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return bRet;
    }


    /**
     * Rewrites Contents with the encrypted JSON and queues the record from buildRecordFor(1) in
     * the same transaction, so the stored data and its queue row commit together. With is_register
     * the flag is set before the JSON is built, so the stored JSON carries it, and it is set back
     * to 0 if the write fails. An update that matches no row still succeeds and still queues the
     * record.
     */
    private boolean updateEmployeeRecord(Employee employee, boolean is_register)
    {
        SQLiteDatabase db = getWritableDatabase();
        try {
            if(is_register){
                employee.setNewEmployee(1);
            }
            db.beginTransaction();

            String  sql = "update Employee set Contents="
                        + DatabaseUtils.sqlEscapeString(
                            AesCrypto.encryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", employee.toJson()))
                        + " where EmployeeID=" + employee.getUuidHex()
                        + ";";
            AppUtil.logDebug(tag, "updateEmployee:"+ sql +" ,reg:"+is_register);
            db.execSQL(sql);
            String postDataInsertSql = buildPostDataInsert(employee.buildRecordFor(1));
            AppUtil.logDebug(tag, "insertPostData:" + postDataInsertSql);
            db.execSQL(postDataInsertSql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "updateEmployee : DbException ,reg:"+is_register);
            if(is_register){
                employee.setNewEmployee(0);
            }
            return false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return true;
    }

    public boolean updateEmployeeData(Employee employee)
    {
        // Same write as registerEmployee, but the new-employee flag is left as it is.
        return updateEmployeeRecord(employee, false);
    }

    /**
     * Reads only the first matching row, since the while loop always breaks after one pass.
     * Returns null when no row matches, when Contents cannot be parsed, or when the query fails.
     * employeeId must be in the same literal form that getUuidHex produces.
     */
    private Employee selectEmployee(String employeeId) {
        SQLiteDatabase db = getReadableDatabase();
        Employee employeeData = null;
        Cursor cursor = null;
        try {
            String sql = "select * from Employee where EmployeeID=" + employeeId + ";";
            cursor = db.rawQuery(sql, null);

            while (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("EmployeeID");
                byte[] blob = null;
                if (-1 != index) {
                    blob = cursor.getBlob(index);
                }
                index = cursor.getColumnIndex("Contents");
                String contents = null;
                if (-1 != index) {
                    contents = AesCrypto.decryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", cursor.getString(index));
                }
                if (blob != null && contents != null) {
                    try {
                        JSONObject jObj = new JSONObject(contents);
                        employeeData = new Employee(jObj);
                    } catch (JSONException e) {
                        AppUtil.logException(e);
                        AppUtil.logWarning(tag, "selectEmployeeData : JSONException");
                    }
                }
                break;
            }

        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "selectEmployeeData : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return employeeData;
    }

    /**
     * Queues a fresh PostData record with buildRecordFor(1) for each stored employee that is not
     * new, and one for each purchase, all in one transaction. Both lists are read first, each in
     * its own open-and-close session, before the writable database is opened. Returns false and
     * adds nothing if any insert fails.
     */
    boolean requeuePendingData() {

        List<Employee> employees;
        List<Purchase> purchases;

        employees= selectAllEmployees();
        purchases = selectAllPurchases();

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = null;
            for (Employee employee : employees){
                if(employee.isNewEmployee()){
                    AppUtil.logDebug(tag,"new Status:"+employee.getName());
                    continue;
                }
                // Employees flagged as new were skipped above and get no queued record from this
                // method.
                sql = buildPostDataInsert(employee.buildRecordFor(1));
                AppUtil.logDebug(tag, "insertPostData:" + sql);
                db.execSQL(sql);
            }
            for (Purchase purchase : purchases){
                sql = buildPostDataInsert(purchase.toDataItem());
                AppUtil.logDebug(tag, "insertPostData:" + sql);
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "updateEmployeeLastPunch : DbException");
            return false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }

        return true;
    }

    // valid employees without a usable card are changed to invalid; returns the count, or -1 on error
    int setInvalidNonCardedEmployee() {
        // Null or empty employee lists return 0 without any write.
        List<Employee> employees = selectAllEmployees();
        if (employees == null || employees.size() == 0) return 0;

        List<Employee> invalidEmployees = new ArrayList<Employee>();
        for (Employee employee : employees) {
            AppUtil.logDebug(tag, "employee name:" + employee.getName() + " valid:" + employee.isEnabled() + " card:" + employee.getCardString());
            // An employee counts as having no usable card when the card is missing or empty. Only
            // employees that are currently valid are changed.
            if (employee.isEnabled() && (AppUtil.isBlank(employee.getCardString()) || employee.hasEmptyCard())) {
                // deactivate changes only this object; the update loop below is what writes the
                // change to the database.
                employee.deactivate();
                invalidEmployees.add(employee);
                AppUtil.logDebug(tag, "Change to invalid:" + employee.getName());
            }
        }
        int count = invalidEmployees.size();
        // When no employee qualifies, the database is not opened for writing.
        if (count == 0) return 0;

        SQLiteDatabase db = getWritableDatabase();
        try {
            // All updates share one transaction, so -1 means none of the selected employees were
            // changed in the database. No PostData records are queued here.
            db.beginTransaction();
            for (Employee employee : invalidEmployees) {
                String sql = buildEmployeeUpdateSql(employee);
                AppUtil.logDebug(tag, "updateEmployee:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "setInvalidNonCardedEmployee : DbException");
            return -1;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return count;
    }

    /**
     * Loads the stored employee, copies in the punch date, punch times and property from
     * employeePackage, and writes the merged JSON back. Returns false when no employee matches the
     * package's ID. selectEmployee closes its session before the writable database is opened.
     */
    public boolean updateEmployeeLastPunch(Employee employeePackage) {

        AppUtil.logDebug(tag, "updateEmployeeLastPunch:" + employeePackage.getUuidHex());

        Employee employee = selectEmployee(employeePackage.getUuidHex());

        if (employee == null) return false;

        employee.setLastPunchDate(employeePackage.getPunchDate());
        employee.setLastPunchTimes(employeePackage.getPunchTimesString());
        employee.setProperty(employeePackage.getPropertyJson());

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "update Employee set "
                    + "Contents="+ DatabaseUtils.sqlEscapeString(AesCrypto.encryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", employee.toJson()))
                    + " where EmployeeID=" + employee.getUuidHex()
                    + ";";
            AppUtil.logDebug(tag, "updateEmployeeLastPunch:" + sql);
            db.execSQL(sql);
            // The queued record comes from employeePackage rather than the merged employee. The
            // TimeList writers also use record type 2, while the employee data writers use 1.
            sql = buildPostDataInsert(employeePackage.buildRecordFor(2));
            AppUtil.logDebug(tag, "insertPostData:" + sql);
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "updateEmployeeLastPunch : DbException");
            return false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }

        return true;
    }

    /* TimeList 関連の処理*/



    private boolean insertTimeListRecord(Employee employeePackage) {
        // Inserts the punch row and queues buildRecordFor(2) in one transaction. The primary key
        // on EmployeeID and PunchDate makes a second insert for the same day fail, which is why
        // saveTimeRecord counts first.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "insert into TimeList " +
                    "values(" + employeePackage.getUuidHex() +
                    "," + employeePackage.getPunchDateString() +
                    "," + DatabaseUtils.sqlEscapeString(employeePackage.getPunchTimesString()) + ");";
            AppUtil.logDebug(tag, "insertTimeList:" + sql);
            db.execSQL(sql);
            String insertPostDataSql = buildPostDataInsert(employeePackage.buildRecordFor(2));
            AppUtil.logDebug(tag, "insertPostData:" + insertPostDataSql);
            db.execSQL(insertPostDataSql);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertTimeList : DbException");
            return false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return true;
    }

    /**
     * Replaces PunchTime on the row for this employee and date and queues the same record as the
     * insert path; an update that matches no row still commits and still queues it.
     */
    private boolean updateTimeListRecord(Employee employeePackage) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            String sql = "update TimeList set " +
                    " PunchTime=" + DatabaseUtils.sqlEscapeString(employeePackage.getPunchTimesString()) +
                    " where EmployeeID=" + employeePackage.getUuidHex() +
                    " and PunchDate=" + employeePackage.getPunchDateString() + ";";
            AppUtil.logDebug(tag, "updateTimeList:" + sql);
            db.execSQL(sql);
            String insertPostDataSql = buildPostDataInsert(employeePackage.buildRecordFor(2));
            AppUtil.logDebug(tag, "insertPostData:" + insertPostDataSql);
            db.execSQL(insertPostDataSql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "updateTimeList : DbException");
            return false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return true;
    }

    /**
     * Each RoomSettings carries a TimeList row in the shape selectTimeListOnDate returns: name
     * holds the employee ID as hex, capacity the punch date and code the punch time. Null or empty
     * input returns true at once.
     */
    public boolean insertTimeListForMigration(List<RoomSettings> timeListData) {
        if (timeListData == null || timeListData.size() == 0) return true;

        boolean result = true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();

            for (RoomSettings timeListItem : timeListData) {
                // The hex name is wrapped in x'...', SQLite's blob literal, which turns it back
                // into the BLOB stored in EmployeeID; the name itself is not escaped.
                String sql = "insert into TimeList " +
                        "values(x'" + timeListItem.getName() +
                        "'," + String.valueOf(timeListItem.getCapacity()) +
                        "," + DatabaseUtils.sqlEscapeString(timeListItem.getCode()) + ");";
                AppUtil.logDebug(tag, "insertTimeList4Migration:" + sql);
                db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "insertTimeList4Migration : DbException");
            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return result;
    }

    public boolean saveTimeRecord(Employee employeePackage) {
        // Updates when a row for this employee and date exists and inserts otherwise; the count
        // and the write run in separate sessions. queryCount returns 0 on error, so a failed count
        // leads to an insert, which then fails if the row already exists.
        boolean result = false;
        String sql = "select count(*) from TimeList where EmployeeID=" + employeePackage.getUuidHex() +

                " and PunchDate=" + employeePackage.getPunchDateString()
                 + ";";
        int count = queryCount(sql);
        if (count == 0) {
            result = insertTimeListRecord(employeePackage);
        } else {
            result = updateTimeListRecord(employeePackage);
        }
        return result;
    }

    /**
     * Runs a single-value query and returns the integer in the first column of the first row, or 0
     * when there are no rows or an error occurs.
     */
    private int queryCount(String sql) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            AppUtil.logDebug(tag, "getCount:" + count);
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getCount : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return count;
    }

    /**
     * Returns every TimeList row for the given date as RoomSettings, with the BLOB employee ID
     * turned into hex text by HexUtil. No rows give an empty list; null means the query threw.
     */
    public List<RoomSettings> selectTimeListOnDate(int today) {
        SQLiteDatabase db = getReadableDatabase();
        List<RoomSettings> timeListItems = null;
        Cursor cursor= null;
        try {
            String sql = "SELECT * from TimeList WHERE PunchDate=" + today + ";";
            AppUtil.logDebug(tag, "selectTimeListAll:" + sql);
            cursor = db.rawQuery(sql, null);
            timeListItems = new ArrayList<RoomSettings>();
            if (cursor.moveToFirst()) {
                do {
                    RoomSettings item = new RoomSettings();
                    int index = cursor.getColumnIndex("EmployeeID");
                    if (-1 != index) {
                        item.setName(HexUtil.toHex(cursor.getBlob(index)));
                    }
                    index = cursor.getColumnIndex("PunchDate");
                    if (-1 != index) {
                        item.setCapacity(cursor.getInt(index));
                    }
                    index = cursor.getColumnIndex("PunchTime");
                    if (-1 != index) {
                        item.setCode(cursor.getString(index));
                    }
                    timeListItems.add(item);
                } while (cursor.moveToNext());
            } else {
                AppUtil.logWarning(tag, "selectTimeListAll : cursor.moveToFirst = false");
            }
        } catch (Exception e) {
            timeListItems = null;
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getTimeListViewData : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }

        return timeListItems;
    }

    /**
     * Same mapping as selectTimeListOnDate, for every date from dateFrom onward, dateFrom
     * included.
     */
    public List<RoomSettings> selectTimeListFrom(int dateFrom) {
        SQLiteDatabase db = getReadableDatabase();
        List<RoomSettings> timeListItems = null;
        Cursor cursor = null;
        try {

            String sql = "SELECT * from TimeList "+
                    "WHERE PunchDate>=" + dateFrom + ";";
            AppUtil.logDebug(tag, "selectTimeListFrom:" + sql);
            cursor = db.rawQuery(sql, null);
            timeListItems = new ArrayList<RoomSettings>();
            if (cursor.moveToFirst()) {
                do {
                    RoomSettings item = new RoomSettings();
                    int index = cursor.getColumnIndex("EmployeeID");
                    if (-1 != index) {
                        item.setName(HexUtil.toHex(cursor.getBlob(index)));
                    }
                    index = cursor.getColumnIndex("PunchDate");
                    if (-1 != index) {
                        item.setCapacity(cursor.getInt(index));
                    }
                    index = cursor.getColumnIndex("PunchTime");
                    if (-1 != index) {
                        item.setCode(cursor.getString(index));
                    }
                    timeListItems.add(item);
                } while (cursor.moveToNext());
            } else {
                AppUtil.logWarning(tag, "selectTimeListFrom : cursor.moveToFirst = false");
            }

        } catch (Exception e) {
            timeListItems = null;
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "selectTimeListFrom : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }

        return timeListItems;
    }

    /**
     * The inner join leaves out punch rows whose employee no longer exists. Each row yields a new
     * Employee decrypted from Contents, with its last punch date and times replaced by the
     * TimeList values, so an employee appears once per matching row. Unparsable rows are skipped;
     * no rows give an empty list and an exception gives null.
     */
    List<Employee> selectEmployeesByDate(int dateLocal) {
        SQLiteDatabase db = getReadableDatabase();
        List<Employee> timeListItems = null;
        Cursor cursor = null;
        try {

            String sql = "SELECT TimeList.EmployeeID, TimeList.PunchDate, TimeList.PunchTime, Employee.Contents" +
                    " from TimeList JOIN Employee" +
                    " ON TimeList.EmployeeID=Employee.EmployeeID" +
                    " WHERE TimeList.PunchDate=" + dateLocal + ";";
            cursor = db.rawQuery(sql, null);
            timeListItems = new ArrayList<Employee>();
            if (cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("Contents");
                    String contents = null;
                    if (-1 != index) {
                        contents = AesCrypto.decryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", cursor.getString(index));
                    }
                    if ( contents != null) {
                        try {
                            JSONObject jObj = new JSONObject(contents);
                            Employee employee = new Employee(jObj);
                            index = cursor.getColumnIndex("PunchDate");
                            if (-1 != index) {
                                employee.setLastPunchDate(cursor.getInt(index));
                            }
                            index = cursor.getColumnIndex("PunchTime");
                            if (-1 != index) {
                                String punchTime = cursor.getString(index);
                                employee.setLastPunchTimes(punchTime);
                            }
                            timeListItems.add(employee);
                        } catch (JSONException e) {
                            AppUtil.logException(e);
                            AppUtil.logWarning(tag, "selectEmployeeData : JSONException");
                        }
                    }
                } while (cursor.moveToNext());
            } else {
                AppUtil.logWarning(tag, "getTimeListViewData : cursor.moveToFirst = false");
            }

        } catch (Exception e) {
            timeListItems = null;
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getTimeListViewData : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }

        return timeListItems;
    }

    /**
     * Same as selectEmployeesByDate over a range that includes both ends; for example, dateFrom 10
     * and dateTo 12 cover 10, 11 and 12. When dateFrom is greater than dateTo, nothing matches and
     * the list is empty.
     */
    List<Employee> selectEmployeesByDateRange(int dateFrom, int dateTo) {
        SQLiteDatabase db = getReadableDatabase();
        List<Employee> employees = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT TimeList.EmployeeID, TimeList.PunchDate, TimeList.PunchTime, Employee.Contents" +
                    " from TimeList JOIN Employee" +
                    " ON TimeList.EmployeeID=Employee.EmployeeID" +
                    " WHERE TimeList.PunchDate>=" + dateFrom + " and TimeList.PunchDate<="+dateTo+";";
            cursor = db.rawQuery(sql, null);
            employees = new ArrayList<Employee>();
            if (cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("Contents");
                    String contents = null;
                    if (-1 != index) {
                        contents = AesCrypto.decryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", cursor.getString(index));
                    }
                    if ( contents != null) {
                        try {
                            JSONObject jObj = new JSONObject(contents);
                            Employee employee = new Employee(jObj);
                            index = cursor.getColumnIndex("PunchDate");
                            if (-1 != index) {
                                employee.setLastPunchDate(cursor.getInt(index));
                            }
                            index = cursor.getColumnIndex("PunchTime");
                            if (-1 != index) {
                                String punchTime = cursor.getString(index);
                                employee.setLastPunchTimes(punchTime);
                            }
                            employees.add(employee);
                        } catch (JSONException e) {
                            AppUtil.logException(e);
                            AppUtil.logWarning(tag, "selectEmployeeData : JSONException");
                        }
                    }
                } while (cursor.moveToNext());
            } else {
                AppUtil.logWarning(tag, "getTimeListViewData : cursor.moveToFirst = false");
            }

        } catch (Exception e) {
            employees = null;
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getTimeListViewData : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return employees;
    }

    /**
     * Limits the range query to one employee. currentEmployeeID is placed directly in the SQL, so
     * it must use the unquoted literal form of getUuidHex.
     */
    List<Employee> selectEmployeeTimeListRange(String currentEmployeeID, int startOfDateLocal, int endOfDateLocal) {
        SQLiteDatabase db = getReadableDatabase();
        List<Employee> employees = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT TimeList.EmployeeID, TimeList.PunchDate, TimeList.PunchTime, Employee.Contents" +
                    " from TimeList JOIN Employee" +
                    " ON TimeList.EmployeeID=Employee.EmployeeID" +
                    " WHERE TimeList.EmployeeID=" + currentEmployeeID +
                    " and TimeList.PunchDate>=" + startOfDateLocal +
                    " and TimeList.PunchDate<=" + endOfDateLocal + ";";
            AppUtil.logDebug(tag, "getTimeListViewData:" + sql);
            cursor = db.rawQuery(sql, null);
            employees = new ArrayList<Employee>();
            if (cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("Contents");
                    String contents = null;
                    if (-1 != index) {
                        contents = AesCrypto.decryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", cursor.getString(index));
                    }
                    if ( contents != null) {
                        try {
                            JSONObject jObj = new JSONObject(contents);
                            Employee employee = new Employee(jObj);
                            index = cursor.getColumnIndex("PunchDate");
                            if (-1 != index) {
                                employee.setLastPunchDate(cursor.getInt(index));
                            }
                            index = cursor.getColumnIndex("PunchTime");
                            if (-1 != index) {
                                String punchTime = cursor.getString(index);
                                employee.setLastPunchTimes(punchTime);
                            }
                            employees.add(employee);
                        } catch (JSONException e) {
                            AppUtil.logException(e);
                            AppUtil.logWarning(tag, "selectEmployeeData : JSONException");
                        }
                    }
                } while (cursor.moveToNext());
            } else {
                AppUtil.logWarning(tag, "getTimeListViewData : cursor.moveToFirst = false");
            }
        } catch (Exception e) {
            employees = null;
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "getTimeListViewData : DbException");
        } finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(tag, "close db");
        }
        return employees;
    }

    /**
     * Builds the statement that overwrites Contents with freshly encrypted JSON, matching on the
     * unquoted getUuidHex literal.
     */
    private String buildEmployeeUpdateSql(Employee employee) throws UnsupportedEncodingException {
        return "update Employee set "
                + "Contents="+ DatabaseUtils.sqlEscapeString(AesCrypto.encryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", employee.toJson()))
                + " where EmployeeID=" + employee.getUuidHex()
                + ";";
    }

    /**
     * Deletes by employee ID only; TimeList rows for that employee stay, since the schema declares
     * no foreign keys.
     */
    private String buildEmployeeDeleteSql(Employee employee) {
        return "delete from Employee where EmployeeID=" + employee.getUuidHex() + ";";
    }

    private String buildEmployeeInsertSql(Employee employee) throws UnsupportedEncodingException {
        // The ciphertext is escaped as a text literal, while the ID goes in as the raw literal
        // from getUuidHex.
        String contents = AesCrypto.encryptString("<ENCRYPTION_PASSWORD>", "<ENCRYPTION_SALT>", employee.toJson());

        return "insert into Employee values("
                + employee.getUuidHex() + ","
                + DatabaseUtils.sqlEscapeString(contents) + ");";
    }
    /**
     * Runs one statement in its own transaction and reports whether it succeeded;
     * deletePostDataUpTo goes through here.
     */
    protected boolean executeRawSql(String sql){
        boolean result=true;
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(tag, "sqlDirect : DbException");

            result = false;
        } finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(tag, "close db");
        }

        return result;

    }
}
