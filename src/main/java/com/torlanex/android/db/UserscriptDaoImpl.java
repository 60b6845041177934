package com.torlanex.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torlanex.android.filtering.api.Userscript;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link UserscriptDao} over the {@value #TABLE} table. The database's open helper creates the
 * table through {@link #createTable(SQLiteDatabase)} before UpgradeHelper fills it.
 */
public class UserscriptDaoImpl implements UserscriptDao {

    private static final Logger LOG = LoggerFactory.getLogger(UserscriptDaoImpl.class);

    public static final String TABLE = "userscripts";

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "name TEXT PRIMARY KEY NOT NULL, "
            + "url TEXT, "
            + "source TEXT NOT NULL, "
            + "meta TEXT NOT NULL, "
            + "enabled INTEGER NOT NULL DEFAULT 1, "
            + "last_update_time INTEGER NOT NULL DEFAULT 0)";

    /**
     * @param context the app's context (the rows live in the database each call is given)
     */
    public UserscriptDaoImpl(Context context) {
    }

    /**
     * Creates the userscripts table unless it exists: for the open helper's onCreate and
     * onUpgrade.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void insertUserscript(Userscript userscript, SQLiteDatabase db) {
        String name = userscript.getMeta() == null ? null : userscript.getMeta().getName();
        if (name == null) {
            LOG.warn("A userscript without a readable name is not stored: {}", userscript.getUrl());
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url", userscript.getUrl());
        values.put("source", userscript.getSource());
        values.put("meta", userscript.getMetaJson());
        values.put("enabled", userscript.isEnabled());
        values.put("last_update_time", userscript.getLastUpdateTime());
        // A replaced row keeps its place: the order of the list is the order of first adding.
        if (db.update(TABLE, values, "name = ?", new String[]{name}) == 0) {
            db.insertOrThrow(TABLE, null, values);
        }
        LOG.info("Userscript {} stored", name);
    }

    @Override
    public List<Userscript> getUserscripts(SQLiteDatabase db) {
        List<Userscript> userscripts = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"url", "source", "meta", "enabled", "last_update_time"},
                null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                userscripts.add(new Userscript(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getInt(3) != 0, cursor.getLong(4)));
            }
        }
        return userscripts;
    }

    @Override
    public void setUserscriptEnabled(String name, boolean enabled, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        db.update(TABLE, values, "name = ?", new String[]{name});
    }

    @Override
    public void removeUserscript(String name, SQLiteDatabase db) {
        db.delete(TABLE, "name = ?", new String[]{name});
    }

    @Override
    public void removeUserscripts(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
