/*
 * Opens the SQLite file evdenia.db at schema version 1 through ORMLite. The first time the
 * database is created, it makes one table for each class in TABLES. onUpgrade does nothing, so
 * raising DATABASE_VERSION on its own leaves existing tables as they are.
 */
package ru.evdenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.evdenia.bean.AZSBean;
import ru.evdenia.bean.BrendsBean;
import ru.evdenia.bean.Coupon;
import ru.evdenia.bean.EntityBean;
import ru.evdenia.bean.FavoriteBean;
import ru.evdenia.bean.User;

/**
 * ORMLite helper of the app database: one table for each class DatabaseManager works with.
 */
public class InnerDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "evdenia.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * A newly stored class must be listed here, or its table is never created. Tables are created
     * in this order.
     */
    private static final Class<?>[] TABLES = {User.class, Coupon.class, EntityBean.class,
            FavoriteBean.class, AZSBean.class, BrendsBean.class};

    public InnerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // createTableIfNotExists skips a table that is already present instead of failing.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate cannot declare SQLException, so it is rethrown unchecked, and opening the
            // database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
