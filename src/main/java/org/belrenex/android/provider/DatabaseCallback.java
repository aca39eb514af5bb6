/*
 * Unit of database work that runInTransaction runs inside one transaction, returning a result.
 */
package org.belrenex.android.provider;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseCallback<T> {
    public T execute(SQLiteDatabase db);
}
