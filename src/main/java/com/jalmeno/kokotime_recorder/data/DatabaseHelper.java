/*
 * Keeps an SQLCipher-encrypted SQLite file holding employees with their punches, a per-date time
 * list, information messages, purchases and queued post data, and maps query rows into model
 * objects. Each query and schema method opens its own connection with the same fixed key, runs one
 * query or transaction, and closes the cursor and the connection in a finally block, so no
 * connection stays open between calls. The constructor loads the SQLCipher native libraries before
 * any open can happen. On a new file, onCreate builds four tables; later, ensureSchema adds the
 * PostData and Purchases tables and three indexes if they are absent. Most query failures are
 * logged and come back as a null or partial result rather than as an exception.
 */
package com.jalmeno.kokotime_recorder.data;

import android.content.Context;

import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.HexUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper calls onCreate the first time a file is opened. onUpgrade is empty, and missing
 * tables and indexes are added at run time by ensureSchema instead.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String  LOG_TAG = "g";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Because onUpgrade is
     * empty, raising it only changes the stored number and migrates no data.
     */
    private static final int DATABASE_VERSION = 256;

    /**
     * The file lives in the app's database directory, and getWritableDatabase looks it up again by
     * this same name through getDatabasePath.
     */
    private static final String DATABASE_NAME = "kokotimedb";

    // SQLCipher のパスワード
    private static final String DATABASE_KEY = "YOUR_DB_PASSWORD";
	
	//<TableName:Infomation>
	private final static String TABLE_NAME_INFOMATION = "Infomation";
	//<Column:Infomation..................................>
	private final static String COL_INFOMATION_DATE = "InfoDate";
	private final static String COL_INFOMATION_TEXT = "InfoMassage";
	/**
	 * Declared with default 1; selectInformation treats only the value 1 as enabled.
	 */
	private final static String COL_INFOMATION_NEWFLAG = "NewEvent";
	/**
	 * Read back as the record kind by selectInformation.
	 */
	private final static String COL_INFOMATION_KIND = "Level";
	/**
	 * Declared NOT NULL with no default, so every insert into the information table must supply
	 * it; no query here reads it.
	 */
	private final static String COL_INFOMATION_SENDTIME = "LocalTimeStamp";

	//<TableName:Employee>
	private final static String TABLE_NAME_EMPLOYEE = "Employee";
	//<Column:Employee...................................>
	private static final String COL_EMPLOYEE_UUID = "EmployeeID"; //ID:PrimaryKey
	private static final String COL_EMPLOYEE_NAME = "Name";
	private static final String COL_EMPLOYEE_OPTION = "Option";
	/**
	 * Part of the Employee composite primary key even though the column itself allows NULL.
	 */
	private static final String COL_EMPLOYEE_RCARD = "Card";
	private static final String COL_EMPLOYEE_DATE = "PunchDate";
	private static final String COL_EMPLOYEE_TIME = "PunchTime";
	private static final String COL_EMPLOYEE_TIMESTAMP = "LocalTimeStamp";
	/**
	 * ensureSchema indexes this column under an index named after the column itself.
	 */
	private static final String COL_EMPLOYEE_VALID = "Valid";
	private static final String COL_EMPLOYEE_CUSTOMFIELD = "Property";
	private static final String COL_EMPLOYEE_CARDCOUNT = "CardChangeCount";
	/**
	 * Declared NOT NULL with no default. selectNonSendedEmployees keeps rows whose value is not 1.
	 */
	private static final String COL_ET_SENDED = "Sended";

	//<TableName:TimeList>
	private final static String TABLE_NAME_TIMELIST = "TimeList";
	//Column:TimeList.............................
	private final static String COL_TIMELIST_DATE = COL_EMPLOYEE_DATE;
	private final static String COL_TIMELIST_TIME = COL_EMPLOYEE_TIME;
	/**
	 * ensureSchema creates an index named after this column. SQLite index names share one
	 * namespace per file, so this name must stay different from the other index names ("Valid",
	 * "PunchDate", "DataID").
	 */
	private final static String COL_TIMELIST_UUID = COL_EMPLOYEE_UUID;

	//<TableName:Purchases    >
	private final static String TABLE_NAME_PURCHASES = "Purchases";
	//<Column:Purchases    ..................................>
	private final static String COL_PURCHASES_TOKEN = "PurchaseToken";
	private final static String COL_PURCHASES_JSON = "PurchaseJson";
	private final static String COL_PURCHASES_COUNT = "PurchaseCount";
	/**
	 * Defaults to 0 on insert; selectNonSendedPurchases selects rows where it is still 0.
	 */
	private final static String COL_PURCHASES_SENDED = "Sended";

	//<TableName:PostData  >
	private final static String TABLE_NAME_POSTDATA = "PostData";
	//<Column:PostData...................................>
	private final static String COL_POSTDATA_UNIQUE_KEY = "DataKey";
	private final static String COL_POSTDATA_UUID = "DataID";
	private final static String COL_POSTDATA_TYPE = "DataTYPE";
	private final static String COL_POSTDATA_JSON = "DataJSON";

    /**
     * Kept so the open fallback can find the database file on disk.
     */
    private Context context;

    //コンストラクタ
    public DatabaseHelper(Context context) {

        //第一引数：コンテキスト名
        //第二引数：データベース名
        //第三引数：CursorFactory名
        //第四引数：バージョン
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
		// The native libraries must be loaded before the first getReadableDatabase or
		// getWritableDatabase call, so this is done here, before any method can open the file.
		SQLiteDatabase.loadLibs(context);
        AppUtil.logDebug(LOG_TAG,"Constructor");
    }


    // 現在のDBからテーブル名を取得する
    private List<String> listTableNames() {

        // Stays null when sqlite_master has no rows or when the query fails.
        List<String> tableNameAry = null;

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);
        Cursor cursor = null;
        try {
            // sqlite_master holds tables, indexes, views and triggers, each carrying its owning
            // tbl_name. A table with an explicit index therefore appears more than once; this is
            // harmless because callers only test contains().
            cursor = db.rawQuery("select * from sqlite_master;", null);
            if (cursor.moveToFirst()) {

                tableNameAry = new ArrayList<String>();
                do {
                    int nameColumnIndex = cursor.getColumnIndex("sql");
                    if (-1 != nameColumnIndex) {
                        String sqlText = cursor.getString(nameColumnIndex);
                        AppUtil.logDebug(LOG_TAG,"sql : " + sqlText);
                        // Rows with null sql are the automatic indexes, so they are skipped.
                        if (sqlText != null) {
                            int tableColumnIndex = cursor.getColumnIndex("tbl_name");
                            if (-1 != tableColumnIndex) {
                                String key = cursor.getString(tableColumnIndex);
                                tableNameAry.add(key);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"getTableNameAll : DbException");
        }
        finally {
            AppUtil.closeQuietly(cursor);
            // Closing here means the next helper call reopens the file.
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }

        return tableNameAry;
    }

    // 現在のDBからインデックス名を取得する
    private List<String> listIndexNames() {

        // Starts empty rather than null, so callers get an empty list when there are no indexes or
        // the query fails.
        List<String> indexNameAry = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from sqlite_master where type='index';", null);
            if (cursor.moveToFirst()) {

                do {
                    String index = "";
                    String table = "";
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    if (-1 != nameColumnIndex) {
                        index = cursor.getString(nameColumnIndex);
                    }
                    int tableColumnIndex = cursor.getColumnIndex("tbl_name");
                    if (-1 != tableColumnIndex) {
                        table = cursor.getString(tableColumnIndex);
                    }
                    // The sqlite_autoindex_ indexes that UNIQUE and PRIMARY KEY constraints create
                    // are excluded. Each remaining index is recorded as table_index; for example,
                    // index "Valid" on table "Employee" becomes "Employee_Valid", the form that
                    // ensureSchema checks for.
                    if (index != null && table != null && !index.startsWith("sqlite_autoindex_")) {
                        indexNameAry.add(table + "_" + index);
                        AppUtil.logDebug(LOG_TAG,table + "_" + index);
                    }

                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"checkIndex : DbException");
        }
        finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }

        return indexNameAry;
    }

    // 書き込み可能なDBを開けるか確認する
    public boolean checkDatabase() {

        // Opening the file also runs onCreate when the file is new. A null result comes from the
        // override below, for a non-empty file that cannot be opened.
        SQLiteDatabase db = getWritableDatabase(DATABASE_KEY);

        if (db == null) {
            return false;
        }

        db.close();
        AppUtil.logDebug(LOG_TAG,"close db");

        return true;
    }

    // 不足しているテーブルとインデックスを作成する
    public void ensureSchema() {

        // Table names are read once, before any table is created. Each create method opens and
        // closes its own connection.
        List<String> tableAry = listTableNames();
        AppUtil.logDebug(LOG_TAG,"tableAry:" + tableAry.toString());

        if (!tableAry.contains(TABLE_NAME_PURCHASES)) {
            createPurchasesTable();
        }
        if (!tableAry.contains(TABLE_NAME_POSTDATA)) {
            createPostDataTable();
        }

        List<String> indexAry = listIndexNames();
        List<String> queryAry = new ArrayList<>();

        // Looks for the table_index form produced by listIndexNames, here "Employee_Valid".
        if (!indexAry.contains(TABLE_NAME_EMPLOYEE + "_" + COL_EMPLOYEE_VALID)) {
            queryAry.add("CREATE INDEX " + COL_EMPLOYEE_VALID + " ON " + TABLE_NAME_EMPLOYEE + " (" + COL_EMPLOYEE_VALID + ");");
        }
        if (!indexAry.contains(TABLE_NAME_TIMELIST + "_" + COL_TIMELIST_UUID)) {
            queryAry.add("CREATE INDEX " + COL_TIMELIST_UUID + " ON " + TABLE_NAME_TIMELIST + " (" + COL_TIMELIST_UUID + ");");
        }
        if (!indexAry.contains(TABLE_NAME_TIMELIST + "_" + COL_TIMELIST_DATE)) {
            queryAry.add("CREATE INDEX " + COL_TIMELIST_DATE + " ON " + TABLE_NAME_TIMELIST + " (" + COL_TIMELIST_DATE + ");");
        }

        if (queryAry.size() > 0) {

            // All missing indexes are created in one transaction.
            executeStatements(queryAry);
        }
    }

    //トランザクション内でまとめて実行する
    private void executeStatements(List<String> queryAry) {

        SQLiteDatabase db = getWritableDatabase(DATABASE_KEY);

        try {
            // If any statement throws, setTransactionSuccessful is skipped and endTransaction
            // rolls everything back, so none of the listed indexes are created.
            db.beginTransaction();

            for (String query : queryAry) {

                db.execSQL(query);
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {

            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"sqlDirect : DbException");
        }
        finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }
    }

    private void createPostDataTable() {

        SQLiteDatabase db = getWritableDatabase(DATABASE_KEY);

        try {
            db.beginTransaction();

            AppUtil.logDebug(LOG_TAG,"CREATE Table PostData");

            // AUTOINCREMENT makes SQLite hand out ever-increasing keys that are not reused after a
            // delete, which is what selectPostData's "greater than last key" paging relies on.
            db.execSQL("CREATE TABLE " + TABLE_NAME_POSTDATA + " ("
                    + COL_POSTDATA_UNIQUE_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COL_POSTDATA_UUID + " TEXT NOT NULL ,"
                    + COL_POSTDATA_TYPE + " INTEGER NOT NULL DEFAULT 0,"
                    + COL_POSTDATA_JSON + " TEXT NOT NULL"
                    + ");");
            // Runs in the same transaction as the table creation, so the table and its index exist
            // together or not at all.
            db.execSQL("CREATE INDEX " + COL_POSTDATA_UUID + " ON " + TABLE_NAME_POSTDATA + " (" + COL_POSTDATA_UUID + ");");

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"createPostDataTable : DbException");
        }
        finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }
    }

    private void createPurchasesTable() {

        SQLiteDatabase db = getWritableDatabase(DATABASE_KEY);

        try {
            db.beginTransaction();

            AppUtil.logDebug(LOG_TAG,"CREATE Table Purchases");

            // Same definition as in onCreate, so the Purchases table looks the same whether it
            // came from a new file or was added later.
            db.execSQL("CREATE TABLE " + TABLE_NAME_PURCHASES + " ("
                    + COL_PURCHASES_TOKEN + " TEXT NOT NULL UNIQUE,"
                    + COL_PURCHASES_JSON + "  TEXT NOT NULL,"
                    + COL_PURCHASES_COUNT + " INTEGER NOT NULL,"
                    + COL_PURCHASES_SENDED + "        INTEGER NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY(" + COL_PURCHASES_TOKEN + ", " + COL_PURCHASES_SENDED + "));");

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"createPurchases : DbException");
        }
        finally {
            db.endTransaction();
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }
    }

    //<Utility>
    private Employee readEmployee(Cursor cursor) {

        // Each field is copied only when its column is in the cursor (getColumnIndex returns -1
        // otherwise), so a narrower projection leaves the Employee defaults in place.
        Employee tempEmployee = new Employee();
        int index = cursor.getColumnIndex(COL_EMPLOYEE_UUID);
        if (-1 != index) {
            // The id and card columns are stored as BLOBs and passed on as raw bytes.
            tempEmployee.setUuidBytes(cursor.getBlob(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_RCARD);
        if (-1 != index) {
            tempEmployee.setCardBytes(cursor.getBlob(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_NAME);
        if (-1 != index) {
            tempEmployee.setName(cursor.getString(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_OPTION);
        if (-1 != index) {
            tempEmployee.setOption(cursor.getString(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_VALID);
        if (-1 != index) {
            tempEmployee.setActive(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_CARDCOUNT);
        if (-1 != index) {
            tempEmployee.setCardChangeCount(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_CUSTOMFIELD);
        if (-1 != index) {
            tempEmployee.setProperty(cursor.getString(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_DATE);
        if (-1 != index) {
            tempEmployee.setLastPunchDate(cursor.getInt(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_TIME);
        if (-1 != index) {
            tempEmployee.setLastPunchTimes(cursor.getString(index));
        }
        index = cursor.getColumnIndex(COL_EMPLOYEE_TIMESTAMP);
        if (-1 != index) {
            tempEmployee.setLocalTimeStamp(cursor.getLong(index));
        }
        return tempEmployee;
    }

    private Purchase readPurchase(Cursor cursor) {

        Purchase purchase;

        // A missing token or JSON column yields an empty string, and a missing count yields 0.
        String token = "";
        int colIndex = cursor.getColumnIndex(COL_PURCHASES_TOKEN);
        if (-1 != colIndex) {
            token = cursor.getString(colIndex);
        }
        String rawJson = "";
        colIndex = cursor.getColumnIndex(COL_PURCHASES_JSON);
        if (-1 != colIndex) {
            rawJson = cursor.getString(colIndex);
        }
        int count = 0;
        colIndex = cursor.getColumnIndex(COL_PURCHASES_COUNT);
        if (-1 != colIndex) {
            count = cursor.getInt(colIndex);
        }
        // 送信済みフラグの列は参照するだけで値は読まない
        cursor.getColumnIndex(COL_PURCHASES_SENDED);

        purchase = new Purchase(token,rawJson,count);
        return purchase;
    }

    private DataItem readPostData(Cursor cursor) {

        DataItem data;

        // -1 and null serve as "not read" markers. Autoincrement keys start at 1, so -1 never
        // matches a real key.
        long postKey = -1;
        int colIndex = cursor.getColumnIndex(COL_POSTDATA_UNIQUE_KEY);
        if (-1 != colIndex) {
            postKey = cursor.getLong(colIndex);
        }
        String postId = null;
        colIndex = cursor.getColumnIndex(COL_POSTDATA_UUID);
        if (-1 != colIndex) {
            postId = cursor.getString(colIndex);
        }
        int postType = -1;
        colIndex = cursor.getColumnIndex(COL_POSTDATA_TYPE);
        if (-1 != colIndex) {
            postType = cursor.getInt(colIndex);
        }
        String postJson = null;
        colIndex = cursor.getColumnIndex(COL_POSTDATA_JSON);
        if (-1 != colIndex) {
            postJson = cursor.getString(colIndex);
        }

        // If any of the four columns is absent (or the type column holds -1), the method returns
        // null instead of a partial item.
        if (-1 == postKey || postId == null || -1 == postType || postJson == null ) {
            data = null;
        }
        else {
            data = new DataItem(postKey,postId,postType,postJson);
        }
        return data;
    }

    //<SelectMethod>

    public List<Employee> selectAllEmployees() {
        // Stays null when the table is empty or the query fails.
        List<Employee> returnAry = null;

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);

        Cursor cursor = null;
        // Orders by local timestamp ascending, so the oldest record comes first.
        String sql = "select * from " + TABLE_NAME_EMPLOYEE + " order by " + COL_EMPLOYEE_TIMESTAMP + ";";
        try {
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {

                returnAry = new ArrayList<Employee>();
                do {
                    returnAry.add(readEmployee(cursor));

                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"getEmployeeAll : DbException");
        }
        finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }
        return returnAry;
    }

    public List<Employee> selectNonSendedEmployees() {
        List<Employee> returnAry = null;

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);

        Cursor cursor = null;
        // The literal '1' is compared against an INTEGER column. SQLite applies numeric affinity
        // to it, so rows holding 1 are excluded and every other value is kept.
        String sql = "select * from " + TABLE_NAME_EMPLOYEE + " where " + COL_ET_SENDED + "<>'1' order by " + COL_EMPLOYEE_TIMESTAMP + ";";
        try {
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {

                returnAry = new ArrayList<Employee>();
                do {

                    Employee temp = readEmployee(cursor);
                    AppUtil.logDebug(LOG_TAG,"not-sended:" + temp.getName());
                    returnAry.add(temp);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"selectNonSendedEmployeeData : DbException");
        }
        finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }
        return returnAry;
    }

    public List<Purchase> selectAllPurchases() {
        List<Purchase> returnAry = null;

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);

        Cursor cursor = null;
        String sql = "select * from " + TABLE_NAME_PURCHASES + ";";

        try {
            cursor = db.rawQuery( sql, null );
            // The list is built locally and assigned only after the loop. An empty table therefore
            // yields an empty list, while a failure partway through yields null.
            List<Purchase> purchaseAry = new ArrayList<>();
            if(cursor.moveToFirst() )
            {
                do{
                    Purchase purchase = readPurchase(cursor);

                    purchaseAry.add(purchase);
                }while(cursor.moveToNext());
            }
            returnAry = purchaseAry;
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"getPurchaseItemAll : DbException");
        }
        finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }


        return returnAry;
    }

    public List<Purchase> selectNonSendedPurchases() {
        List<Purchase> returnAry = null;

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);

        Cursor cursor = null;
        // Uses the column default of 0, so rows inserted without setting the flag count as not
        // sent.
        String sql = "select * from " + TABLE_NAME_PURCHASES + " where " + COL_PURCHASES_SENDED + "=0;";

        try {
            cursor = db.rawQuery( sql, null );
            List<Purchase> purchaseAry = new ArrayList<>();
            if(cursor.moveToFirst() )
            {
                do{
                    Purchase purchase = readPurchase(cursor);

                    AppUtil.logDebug(LOG_TAG, "not-sended:" + purchase.getEscapedToken());
                    purchaseAry.add(purchase);
                }while(cursor.moveToNext());
            }
            returnAry = purchaseAry;
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"getPurchaseItemAll : DbException");
        }
        finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }


        return returnAry;
    }

    public List<TimeRecord> selectInformation(boolean ascending) {
        List<TimeRecord> returnAry = null;

        // Selects the ORDER BY direction: true gives the 30 earliest rows by info date, false
        // gives the 30 latest.
        String sequence = ascending ? "ASC" : "DESC";

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);

        Cursor cursor = null;
        String sql = "SELECT * from " + TABLE_NAME_INFOMATION + " ORDER BY " + COL_INFOMATION_DATE + " " + sequence + " limit 30;";
        try {
            cursor = db.rawQuery( sql, null );
            // The list is created before the loop. An empty table returns null, and an exception
            // during the loop returns the rows read so far.
            if(cursor.moveToFirst()) {
                returnAry = new ArrayList<>();

                do {
                    TimeRecord list = new TimeRecord();
                    int InfomationColumnIndex = cursor.getColumnIndex(COL_INFOMATION_DATE);
                    if (-1 != InfomationColumnIndex) {
                        long date = cursor.getLong(InfomationColumnIndex);
                        list.setStartTime(date);
                    }
                    InfomationColumnIndex = cursor.getColumnIndex(COL_INFOMATION_TEXT);
                    if (-1 != InfomationColumnIndex) {
                        String message = cursor.getString(InfomationColumnIndex);
                        list.setName(message);
                    }
                    InfomationColumnIndex = cursor.getColumnIndex(COL_INFOMATION_NEWFLAG);
                    if (-1 != InfomationColumnIndex) {
                        int newFlag = cursor.getInt(InfomationColumnIndex);
                        // Only exactly 1 is enabled; 0 or any other value maps to false.
                        list.setEnabled(newFlag == 1);
                    }
                    InfomationColumnIndex = cursor.getColumnIndex(COL_INFOMATION_KIND);
                    if (-1 != InfomationColumnIndex) {
                        int kind = cursor.getInt(InfomationColumnIndex);
                        list.setKind(kind);
                    }
                    returnAry.add(list);
                } while (cursor.moveToNext());
            } else {
                AppUtil.logWarning(LOG_TAG,"selectInformationData : NO DATA");
            }
        }
        catch (Exception e) {
            AppUtil.logWarning(LOG_TAG,"selectInformationData : DbException");
            AppUtil.logException(e);
        }
        finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }

        return returnAry;
    }

    public List<DataItem> selectPostData(long lastKey) {

        List<DataItem> returnAry = null;

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);

        Cursor cursor = null;
        String sql = "";
        // A lastKey of -1 starts from the beginning of the table.
        if (lastKey == -1) {

            sql = "select * from " + TABLE_NAME_POSTDATA + " order by " + COL_POSTDATA_UNIQUE_KEY + " limit 100;";
        }
        else {
            // "dataKey" matches the DataKey column because SQLite column names are
            // case-insensitive. With lastKey 100, this returns keys 101 and up, at most 100 rows;
            // passing the last returned key again gives the next page.
            sql = "select * from " + TABLE_NAME_POSTDATA + " where dataKey > " + lastKey + " order by " + COL_POSTDATA_UNIQUE_KEY + " limit 100;";
        }
        try {
            cursor = db.rawQuery( sql, null );
            if(cursor.moveToFirst() )
            {
                List<DataItem> postDataAry = new ArrayList<>();

                do{
                    DataItem postData = readPostData(cursor);
                    // The item is added exactly as readPostData returns it, so the list can
                    // contain null elements.
                    postDataAry.add(postData);
                }while(cursor.moveToNext());
                // Assigned only when at least one row was read. No rows or a failure returns null.
                returnAry = postDataAry;
            }
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"getPurchaseItemAll : DbException");
        }
        finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }


        return returnAry;
    }

    public List<RoomSettings> selectTimeList(String uuid) {
        List<RoomSettings> returnAry = null;

        SQLiteDatabase db = getReadableDatabase(DATABASE_KEY);

        Cursor cursor = null;

        // The argument is placed into the statement text unchanged, so the caller must pass a
        // literal that the BLOB column can match.
        String sql = "SELECT * from " + TABLE_NAME_TIMELIST + " WHERE " + COL_TIMELIST_UUID + "=" + uuid + ";";

        try {
            AppUtil.logDebug(LOG_TAG,"selectTimeListAll:" + sql);
            cursor = db.rawQuery( sql, null );

            List<RoomSettings> timeAry = new ArrayList<>();
            if (cursor.moveToFirst()) {

                do {

                    RoomSettings list = new RoomSettings();

                    int ColumnIndex = cursor.getColumnIndex(COL_TIMELIST_UUID);
                    if (-1 != ColumnIndex) {
                        byte[] idByte = cursor.getBlob(ColumnIndex);
                        // The BLOB id is turned into hex text before it is stored as the name.
                        String id = HexUtil.toHex(idByte);
                        list.setName(id);
                    }
                    ColumnIndex = cursor.getColumnIndex(COL_TIMELIST_DATE);
                    if (-1 != ColumnIndex) {
                        int date = cursor.getInt(ColumnIndex);
                        // The punch date integer is stored through setCapacity and the time text
                        // through setCode on the returned object.
                        list.setCapacity(date);
                    }
                    ColumnIndex = cursor.getColumnIndex(COL_TIMELIST_TIME);
                    if (-1 != ColumnIndex) {
                        String timeText = cursor.getString(ColumnIndex);
                        list.setCode(timeText);
                    }
                    timeAry.add(list);
                } while (cursor.moveToNext());
            } else {
                AppUtil.logWarning(LOG_TAG,"selectTimeListAll : cursor.moveToFirst = false");
            }
            // No rows gives an empty list, while an exception leaves the result null.
            returnAry = timeAry;
        }
        catch (Exception e) {
            AppUtil.logException(e);
            AppUtil.logWarning(LOG_TAG,"getTimeListViewData : DbException");
        }

        finally {
            AppUtil.closeQuietly(cursor);
            db.close();
            AppUtil.logDebug(LOG_TAG,"close db");
        }

        return returnAry;
    }

    // 開けない場合、空のDBファイルなら削除して作り直す
    @Override
    public synchronized SQLiteDatabase getWritableDatabase(String key) {

        // Only SQLiteException is caught; other failures propagate to the caller.
        try {
            return super.getWritableDatabase(key);
        }
        catch (SQLiteException e) {

            File dbFile = context.getDatabasePath(DATABASE_NAME);
            AppUtil.logDebug(LOG_TAG,"file size = " + dbFile.length());
            // A zero-length file holds no data, so it is deleted and the retry creates a fresh
            // file through onCreate. If the retry also fails, that exception reaches the caller.
            if (dbFile.length() == 0) {
                dbFile.delete();
                return super.getWritableDatabase(key);
            }
            else {
                // A non-empty file that cannot be opened is left untouched. checkDatabase reports
                // this case as false.
                return null;
            }
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        AppUtil.logDebug(LOG_TAG,"onCreate");

        // All four tables are created in one transaction. If any statement throws, nothing is
        // committed and the exception propagates out of the open.
        db.beginTransaction();

        try {

            // 会員ID/カード情報
            db.execSQL("CREATE TABLE " + TABLE_NAME_EMPLOYEE + " ("
                    + COL_EMPLOYEE_UUID + " BLOB NOT NULL UNIQUE,"
                    + COL_EMPLOYEE_RCARD + " BLOB" + ","
                    + COL_EMPLOYEE_NAME + " TEXT,"
                    + COL_EMPLOYEE_OPTION + " TEXT,"
                    + COL_EMPLOYEE_VALID + " INTEGER NOT NULL,"
                    + COL_EMPLOYEE_CARDCOUNT + " INTEGER NOT NULL,"
                    + COL_EMPLOYEE_CUSTOMFIELD + "  TEXT,"
                    + COL_EMPLOYEE_DATE + " INTEGER NOT NULL,"
                    + COL_EMPLOYEE_TIME + " TEXT" + " NOT NULL,"
                    + COL_EMPLOYEE_TIMESTAMP + " INTEGER NOT NULL,"
                    + COL_ET_SENDED + " INTEGER NOT NULL,"
                    + "PRIMARY KEY(" + COL_EMPLOYEE_UUID + "," + COL_EMPLOYEE_RCARD + "," + COL_EMPLOYEE_VALID + "," + COL_EMPLOYEE_TIMESTAMP + "));");

            // The composite key (id, date) allows at most one TimeList row per id per date; a
            // second insert for the same pair conflicts.
            db.execSQL("CREATE TABLE " + TABLE_NAME_TIMELIST + " ("
                    + COL_TIMELIST_UUID + " BLOB NOT NULL,"
                    + COL_TIMELIST_DATE + " INTEGER NOT NULL,"
                    + COL_TIMELIST_TIME + " TEXT NOT NULL,"
                    + "PRIMARY KEY(" + COL_TIMELIST_UUID + "," + COL_TIMELIST_DATE + "));");

            // インフォメーションテーブル作成
            db.execSQL("CREATE TABLE " + TABLE_NAME_INFOMATION + " ("
                    + COL_INFOMATION_DATE + " INTEGER NOT NULL,"
                    + COL_INFOMATION_TEXT + " TEXT NOT NULL,"
                    + COL_INFOMATION_NEWFLAG + " INTEGER NOT NULL DEFAULT 1,"
                    + COL_INFOMATION_KIND + " INTEGER NOT NULL DEFAULT 0,"
                    + COL_INFOMATION_SENDTIME + " INTEGER NOT NULL,"
                    + "PRIMARY KEY(" + COL_INFOMATION_DATE + "));");

            db.execSQL("CREATE TABLE " + TABLE_NAME_PURCHASES + " ("
                    + COL_PURCHASES_TOKEN + " TEXT NOT NULL UNIQUE,"
                    + COL_PURCHASES_JSON + "  TEXT NOT NULL,"
                    + COL_PURCHASES_COUNT + " INTEGER NOT NULL,"
                    + COL_PURCHASES_SENDED + "        INTEGER NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY(" + COL_PURCHASES_TOKEN + ", " + COL_PURCHASES_SENDED + "));");

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            // This runs in finally, so the preference is written even when the table creation
            // rolled back.
            AppPrefs.getInstance().putString2("DB_VERS", "3");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The superclass handling is kept before logging.
        super.onOpen(db);
        AppUtil.logDebug(LOG_TAG,"onOpen");
    }

    /**
     * Left empty: a version change keeps the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
    }

}
