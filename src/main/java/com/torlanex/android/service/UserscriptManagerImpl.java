/*
 * Manages installed userscripts. The table behind UserscriptDao is the stored copy, and a list
 * read from it on first use is kept in step with each add, enable, removal and reset. Methods that
 * read or change that list hold this object's lock. Scripts are loaded from web addresses, content
 * or file URIs, file paths, or the app's assets. A lazily created UserscriptParser turns their
 * headers into meta JSON and fetches through the same open method. Reinstall runs on a background
 * thread, while updates block the caller; both download outside the lock and then install through
 * addUserscript.
 */
package com.torlanex.android.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.torlanex.android.R;
import com.torlanex.android.db.UserscriptDao;
import com.torlanex.android.db.UserscriptDaoImpl;
import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.android.filtering.api.UserscriptMeta;
import com.torlanex.commons.concurrent.ThreadManager;
import com.torlanex.corelibs.proxy.userscripts.GmStorage;
import com.torlanex.corelibs.proxy.userscripts.UserscriptParser;
import com.torlanex.kit.json.JsonHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@link UserscriptManager} over the userscripts table of the app's database, with the scripts
 * kept in memory once read. Headers are read by the native {@link UserscriptParser}; the GM
 * values of a removed script are dropped from {@link GmStorage}.
 */
public class UserscriptManagerImpl implements UserscriptManager {

    private static final Logger LOG = LoggerFactory.getLogger(UserscriptManagerImpl.class);

    /** Assets folder of the scripts that come with the app: NAME.source with NAME.meta. */
    private static final String BUNDLED_DIR = "userscripts";
    /**
     * The same limit applies to both the connect and the read timeout of each web download.
     */
    private static final int TIMEOUT_MILLIS = 15_000;

    private final Context context;
    private final PreferencesService preferencesService;
    private final PremiumService premiumService;
    private final NotificationService notifier;
    private final SQLiteOpenHelper databaseHelper;
    private final UserscriptDao dao;

    private UserscriptParser parser;
    /** The installed scripts, read from the table on first use. */
    private List<Userscript> userscripts;

    public UserscriptManagerImpl(Context context, PreferencesService preferencesService, PremiumService premiumService,
                                 NotificationService notifier, SQLiteOpenHelper databaseHelper) {
        this.context = context;
        this.preferencesService = preferencesService;
        this.premiumService = premiumService;
        this.notifier = notifier;
        this.databaseHelper = databaseHelper;
        this.dao = new UserscriptDaoImpl(context);
    }

    @Override
    public boolean isEnabled() {
        return preferencesService.isExtensionsEnabled() && premiumService.isPremium();
    }

    @Override
    public synchronized List<Userscript> getUserscripts() {
        // This is a read-only view of the cached list, not a copy, so it shows later changes.
        return Collections.unmodifiableList(cache());
    }

    @Nullable
    @Override
    public synchronized Userscript getUserscript(String name) {
        for (Userscript userscript : cache()) {
            // Scripts with no meta are skipped, and the first one with an equal name wins.
            if (userscript.getMeta() != null && StringUtils.equals(name, userscript.getMeta().getName())) {
                return userscript;
            }
        }
        return null;
    }

    @Override
    public boolean hasUserscript(String name) {
        return getUserscript(name) != null;
    }

    @Nullable
    @Override
    public Userscript loadUserscript(String location) {
        String source;
        try (InputStream in = open(location)) {
            source = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Cannot read the userscript at {}", location, e);
            return null;
        }
        // A null meta JSON means the source has no usable header, so nothing is returned.
        String meta = parser().makeMetaJson(source, location, true);
        if (meta == null) {
            LOG.warn("No userscript header with a name at {}", location);
            return null;
        }
        // A loaded script starts enabled and stamped with the current time; reinstall and update
        // then copy the installed script's on/off state over it.
        return new Userscript(location, source, meta, true, System.currentTimeMillis());
    }

    @Override
    public synchronized void addUserscript(Userscript userscript) {
        // The table is written first. Then a same-named script is replaced at its index, which
        // keeps the list order, or else the new one is appended.
        dao.insertUserscript(userscript, db());
        Userscript installed = getUserscript(userscript.getMeta().getName());
        if (installed == null) {
            cache().add(userscript);
        } else {
            cache().set(cache().indexOf(installed), userscript);
        }
    }

    @Override
    public synchronized void setUserscriptEnabled(String name, boolean enabled) {
        Userscript userscript = getUserscript(name);
        if (userscript != null) {
            // An unknown name changes nothing; otherwise both the table row and the cached object
            // are updated.
            dao.setUserscriptEnabled(name, enabled, db());
            userscript.setEnabled(enabled);
        }
    }

    @Override
    public void reinstallUserscript(String name) {
        // Loading may download, which the main thread must not do.
        ThreadManager.execute(() -> reinstall(name));
    }

    private void reinstall(String name) {
        // getUserscript and addUserscript each take the lock on their own, so the download in
        // loadUserscript runs without holding it.
        Userscript installed = getUserscript(name);
        Userscript loaded = installed == null ? null : loadUserscript(installed.getUrl());
        // The reloaded source must still carry the same name; otherwise addUserscript would
        // install it as a second script and keep the old one.
        if (loaded == null || !StringUtils.equals(name, loaded.getMeta().getName())) {
            LOG.warn("Userscript {} cannot be reinstalled", name);
            notifier.showToastResource(R.string.settings_extensions_reinstall_error);
            return;
        }
        loaded.setEnabled(installed.isEnabled());
        // GM values are dropped before installing, so the new copy starts with none.
        GmStorage.deleteValues(name);
        addUserscript(loaded);
        LOG.info("Userscript {} reinstalled", name);
    }

    @Override
    public synchronized void removeUserscript(String name) {
        Userscript userscript = getUserscript(name);
        dao.removeUserscript(name, db());
        cache().remove(userscript);
        GmStorage.deleteValues(name);
        LOG.info("Userscript {} removed", name);
    }

    @Override
    public synchronized void reset() {
        // The names come from the cached list, so GM values must be deleted before that list is
        // cleared.
        for (Userscript userscript : cache()) {
            if (userscript.getMeta() != null) {
                GmStorage.deleteValues(userscript.getMeta().getName());
            }
        }
        dao.removeUserscripts(db());
        cache().clear();
        try {
            for (String file : context.getAssets().list(BUNDLED_DIR)) {
                if (file.endsWith(".meta")) {
                    // Each bundled script is found through its .meta file, and its .source file is
                    // read alongside it; addUserscript re-enters the lock already held here. An
                    // asset that fails to read ends the loop, and the scripts installed so far
                    // stay.
                    addUserscript(readBundled(StringUtils.removeEnd(file, ".meta")));
                }
            }
        } catch (IOException e) {
            LOG.warn("Cannot read the userscripts that come with the app", e);
        }
        LOG.info("Userscripts reset, {} installed", cache().size());
    }

    @Override
    public int updateUserscripts() {
        int updated = 0;
        // The loop runs over a copy, because addUserscript replaces entries of the live list while
        // it runs.
        for (Userscript installed : new ArrayList<>(getUserscripts())) {
            String updateUrl = installed.getMeta() == null ? null : installed.getMeta().getUrlForUpdate();
            Userscript available = updateUrl == null ? null : loadUserscript(updateUrl);
            // Nothing is installed without an update address, when the load fails, or when the
            // parser does not find the offered meta newer.
            if (available == null || !parser().isUpdateAvailable(installed.getMetaJson(), available.getMetaJson())) {
                continue;
            }
            // The update address may serve only the header (a .meta.js); the script itself then
            // comes from its download address.
            String downloadUrl = available.getMeta().getDownloadUrl();
            if (downloadUrl != null && !downloadUrl.equals(updateUrl)) {
                available = loadUserscript(downloadUrl);
            }
            String name = installed.getMeta().getName();
            // The second load may fail or bring a different script. Only a same-named result
            // replaces the installed one, and it keeps the installed script's on/off state.
            if (available != null && name.equals(available.getMeta().getName())) {
                available.setEnabled(installed.isEnabled());
                addUserscript(available);
                updated++;
                LOG.info("Userscript {} updated to {}", name, available.getMeta().getVersion());
            }
        }
        return updated;
    }

    private List<Userscript> cache() {
        if (userscripts == null) {
            // The table is read once; afterwards every change goes to both the table and this
            // list, so this class never reads the table again.
            userscripts = dao.getUserscripts(db());
        }
        return userscripts;
    }

    private SQLiteDatabase db() {
        // This is called on each use; SQLiteOpenHelper opens the database once and hands back the
        // same open one while it stays open.
        return databaseHelper.getWritableDatabase();
    }

    private synchronized UserscriptParser parser() {
        if (parser == null) {
            // The parser downloads through download, so its fetches follow the same address rules
            // and timeouts as open.
            parser = new UserscriptParser(this::download);
        }
        return parser;
    }

    /**
     * A script that comes with the app: its meta JSON holds the address it is updated from and
     * whether it starts on.
     */
    private Userscript readBundled(String name) throws IOException {
        String meta = readAsset(BUNDLED_DIR + "/" + name + ".meta");
        Map<?, ?> values = JsonHelper.fromJson(meta, Map.class);
        // A missing url gives a null address. Only a JSON true under "enabled" starts the script
        // switched on.
        String url = values == null ? null : (String) values.get("url");
        boolean enabled = values != null && Boolean.TRUE.equals(values.get("enabled"));
        return new Userscript(url, readAsset(BUNDLED_DIR + "/" + name + ".source"), meta, enabled);
    }

    private String readAsset(String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens a web address, a content or file URI, or a plain file path.
     */
    private InputStream open(String location) throws IOException {
        if (StringUtils.startsWithAny(location, "http://", "https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200, even another 2xx, becomes an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
            }
            return connection.getInputStream();
        }
        if (StringUtils.startsWithAny(location, "content:", "file:")) {
            // ContentResolver can return null; turning that into an IOException lets
            // loadUserscript treat it as a failed read.
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(location));
            if (in == null) {
                throw new IOException("Nothing to read at " + location);
            }
            return in;
        }
        // Anything else is taken as a file path; a missing file throws FileNotFoundException.
        return new FileInputStream(location);
    }

    /**
     * The parser's downloads (e.g. of a script's requirements).
     */
    private void download(String url, OutputStream out) throws IOException {
        try (InputStream in = open(url)) {
            // Copies the whole body into the parser's stream and closes only the input.
            IOUtils.copy(in, out);
        }
    }
}
