package com.torlanex.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlanex.android.db.UserscriptDaoImpl;
import com.torlanex.android.service.FilterService;
import com.torlanex.android.service.PreferencesService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's database. Creating it fills the userscripts table with the bundled scripts and stores the preset filters; opening
 * the database of an older app version carries its tables, preferences and files to the current
 * form through {@link UpgradeHelper}.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseHelper.class);

    static final String NAME = "torlanex.db";

    /** The version of the data the app stores now; the last step UpgradeHelper knows. */
    public static final int VERSION = 81;

    private final UpgradeHelper upgradeHelper;

    public DatabaseHelper(Context context, PreferencesService preferencesService, FilterService filterService) {
        super(context, NAME, null, VERSION);
        this.upgradeHelper = new UpgradeHelper(context, preferencesService, filterService);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.info("Creating the database, version {}", VERSION);
        UserscriptDaoImpl.createTable(db);
        upgradeHelper.initializeExtensions(db);
        upgradeHelper.initializeFilters();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        UserscriptDaoImpl.createTable(db);
        upgradeHelper.upgrade(db, oldVersion, newVersion);
    }
}
