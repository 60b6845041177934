package com.torlanex.android.db;

import android.database.sqlite.SQLiteDatabase;

import com.torlanex.android.filtering.api.Userscript;

import java.util.List;

/**
 * The userscripts table: one row per script, keyed by the script's `@name`. Each call works on
 * the database it is given.
 */
public interface UserscriptDao {

    /**
     * Stores the script, replacing a stored one of the same name.
     */
    void insertUserscript(Userscript userscript, SQLiteDatabase db);

    /**
     * @return the stored scripts in the order they were first added
     */
    List<Userscript> getUserscripts(SQLiteDatabase db);

    void setUserscriptEnabled(String name, boolean enabled, SQLiteDatabase db);

    void removeUserscript(String name, SQLiteDatabase db);

    void removeUserscripts(SQLiteDatabase db);
}
