/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): its encrypted SQLite needs native code that
 * this host cannot load. It hands on to android.database.sqlite; see SQLiteDatabase.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(final String inTables) {
        builder.setTables(inTables);
    }

    public void appendWhere(final CharSequence inWhere) {
        builder.appendWhere(inWhere);
    }

    public net.sqlcipher.Cursor query(final SQLiteDatabase db, final String[] projectionIn,
                                      final String selection, final String[] selectionArgs,
                                      final String groupBy, final String having, final String sortOrder) {
        try {
            return SQLiteDatabase.wrap(builder.query(db.db, projectionIn, selection, selectionArgs,
                    groupBy, having, sortOrder));
        } catch (SQLException e) {
            throw SQLiteException.of(e);
        }
    }
}
