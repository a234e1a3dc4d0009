/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): its encrypted SQLite needs native code that
 * this host cannot load. It hands every call on to android.database.sqlite. Passwords are taken
 * and not used: the files it writes are plain SQLite. Android's SQLiteException and SQLException
 * come out as net.sqlcipher's SQLiteException, the only type its callers catch.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;
import android.database.SQLException;

/**
 * Forwards every call to one wrapped Android SQLiteDatabase, which SQLCipher does not do. Cursors
 * come back wrapped as net.sqlcipher.Cursor. Android SQLExceptions become this package's
 * SQLiteException only in the open, query, rawQuery, execSQL, insert, update, delete and
 * endTransaction calls. The other transaction, isOpen and close calls pass Android's exceptions
 * through unchanged.
 */
public class SQLiteDatabase {

    /** Cursor factories are not used by the stand-in. */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(final android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens or creates the file; the password is not used. */
    public static SQLiteDatabase openOrCreateDatabase(final String path, final String password,
                                                      final CursorFactory factory) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    static net.sqlcipher.Cursor wrap(final android.database.Cursor c) {
        return c == null ? null : new CipherCursor(c);
    }

    private static final class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        CipherCursor(final android.database.Cursor c) {
            super(c);
        }
    }

    public net.sqlcipher.Cursor query(final String table, final String[] columns, final String selection,
                                      final String[] selectionArgs, final String groupBy,
                                      final String having, final String orderBy) {
        try {
            return wrap(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(final String sql, final String[] selectionArgs) {
        try {
            return wrap(db.rawQuery(sql, selectionArgs));
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public void execSQL(final String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public long insertOrThrow(final String table, final String nullColumnHack, final ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public int update(final String table, final ContentValues values, final String whereClause,
                      final String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
