/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): its encrypted SQLite needs native code that
 * this host cannot load. The stand-in hands on to android.database.sqlite; see SQLiteDatabase.
 */
package net.sqlcipher.database;

/** Every database error of the stand-in; callers catch only this type. */
public class SQLiteException extends RuntimeException {

    public SQLiteException(final String message, final Throwable cause) {
        super(message, cause);
    }

    static SQLiteException of(final android.database.SQLException e) {
        return new SQLiteException(e.getMessage(), e);
    }
}
