/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): its encrypted SQLite needs native code that
 * this host cannot load. The stand-in hands on to android.database.sqlite; see SQLiteDatabase.
 */
package net.sqlcipher;

/** A cursor of the stand-in database. */
public interface Cursor extends android.database.Cursor {
}
