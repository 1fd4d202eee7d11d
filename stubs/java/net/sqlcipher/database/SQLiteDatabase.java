// Stand-in for SQLCipher (SQLiteDatabase): hands on to android.database.sqlite, passphrase ignored, no encryption.
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;
import android.database.MatrixCursor;

import java.io.File;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native libraries here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            // Any password opens the file; SQLCipher fails on a wrong key for an encrypted
            // database.
            database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
        // Both hooks run back to back with no keying in between, since this stub never keys the
        // database.
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    /** "PRAGMA cipher_migrate" has nothing to migrate here and answers 0 (success) as SQLCipher does. */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (sql.trim().toLowerCase().startsWith("pragma cipher_migrate")) {
            MatrixCursor result = new MatrixCursor(new String[] {"cipher_migrate"});
            result.addRow(new Object[] {"0"});
            return new CipherCursor(result);
        }
        return new CipherCursor(db.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }

    private static final class CipherCursor extends CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
