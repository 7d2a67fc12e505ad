// Stand-in for SQLCipher's SQLiteDatabase, which can't be had here.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {
    /** The stand-in has no native libraries, so there is nothing to load. */
    public static void loadLibs(Context context) {
    }
}
