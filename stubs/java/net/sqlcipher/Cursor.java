// Stand-in for SQLCipher (net.sqlcipher.Cursor): the plain Android cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
