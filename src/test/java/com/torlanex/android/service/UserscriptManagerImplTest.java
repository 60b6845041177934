/*
 * Builds UserscriptManagerImpl instances over the app's database and feeds them scripts from a
 * local UserscriptServer or a file URI. Each new manager reads what earlier ones wrote. The tests
 * check the installed list (the two bundled scripts first, then added ones in order), the enabled
 * switch, updates from the saved address, removal together with the script's GM values, reset, and
 * the premium gate. A server is opened in setUp and stopped in tearDown for every test.
 */
package com.torlanex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.torlanex.android.AppComponents;
import com.torlanex.android.DatabaseHelper;
import com.torlanex.android.filtering.api.Userscript;
import com.torlanex.corelibs.proxy.userscripts.GmStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * UserscriptManagerImpl over a database file: scripts loaded from a server on this machine and
 * from a file, their rules and error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class UserscriptManagerImplTest {

    private Application application;
    private UserscriptServer server;
    /**
     * The server's own map, read on each request, so a text put here after start is served next
     * time; the update test relies on this to publish version 1.1.
     */
    private Map<String, String> served;
    private PreferencesService preferences;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        preferences = AppComponents.getInstance(application).preferencesService;
        server = new UserscriptServer();
        served = server.served;
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String url(String path) {
        return server.url(path);
    }

    private static String script(String name, String version, String match) {
        return UserscriptServer.script(name, version, match);
    }

    /**
     * A manager over the app's database, as a new process opens it.
     */
    private UserscriptManagerImpl manager() {
        // Each call makes a new DatabaseHelper, so a second manager sees only what the first
        // stored in the database, as after a restart.
        AppComponents components = AppComponents.getInstance(application);
        return new UserscriptManagerImpl(application, preferences, components.premiumService, components.notificationService,
                new DatabaseHelper(application, preferences, components.filterService));
    }

    @Test
    public void scriptsFromServerAndFileAreKeptAcrossRestart() throws Exception {
        served.put("/a.user.js", script("Alpha", "1.0", "https://a.example/*"));
        File file = new File(application.getCacheDir(), "b.user.js");
        Files.write(file.toPath(), script("Beta", "2.1", "*://b.example/*").getBytes(StandardCharsets.UTF_8));

        UserscriptManagerImpl manager = manager();
        manager.addUserscript(manager.loadUserscript(url("/a.user.js")));
        manager.addUserscript(manager.loadUserscript(Uri.fromFile(file).toString()));
        // Scripts are addressed by the @name of their header, here "Beta".
        manager.setUserscriptEnabled("Beta", false);

        // A new database comes with the bundled scripts; the added ones follow them.
        List<Userscript> scripts = manager().getUserscripts();
        // 4 = the 2 bundled scripts (Torlanex Extra, then Disable AMP) plus Alpha and Beta, in the
        // order they were added.
        assertEquals(4, scripts.size());
        assertEquals("Torlanex Extra", scripts.get(0).getMeta().getName());
        assertEquals("Disable AMP", scripts.get(1).getMeta().getName());
        Userscript alpha = scripts.get(2);
        assertEquals("Alpha", alpha.getMeta().getName());
        assertEquals("1.0", alpha.getMeta().getVersion());
        assertEquals(Arrays.asList("https://a.example/*"), alpha.getMeta().getMatch());
        assertTrue(alpha.isEnabled());
        Userscript beta = scripts.get(3);
        assertEquals("Beta", beta.getMeta().getName());
        assertEquals("2.1", beta.getMeta().getVersion());
        assertEquals(Arrays.asList("*://b.example/*"), beta.getMeta().getMatch());
        assertFalse(beta.isEnabled());
        // Only a web address can be checked for updates.
        assertEquals(url("/a.user.js"), alpha.getMeta().getUrlForUpdate());
        assertNull(beta.getMeta().getUrlForUpdate());
    }

    @Test
    public void sourcesThatAreNotUserscriptsGiveNull() throws Exception {
        served.put("/page.html", "<html>not a script</html>");
        UserscriptManagerImpl manager = manager();

        // An HTML page without a userscript header, a 404, and a plain path to a missing file each
        // give null rather than an exception, and nothing is added: only the 2 bundled scripts
        // remain.
        assertNull(manager.loadUserscript(url("/page.html")));
        assertNull(manager.loadUserscript(url("/missing.user.js")));
        assertNull(manager.loadUserscript(new File(application.getCacheDir(), "missing.js").getPath()));
        assertEquals(2, manager.getUserscripts().size());
    }

    @Test
    public void addingAnInstalledNameReplacesItAndUpdatesKeepTheSwitch() {
        served.put("/a.user.js", script("Alpha", "1.0", "https://a.example/*"));
        UserscriptManagerImpl manager = manager();
        manager.addUserscript(manager.loadUserscript(url("/a.user.js")));
        manager.setUserscriptEnabled("Alpha", false);
        // The server still serves 1.0, so nothing counts as updated; after 1.1 is served, one
        // update is counted.
        assertEquals(0, manager.updateUserscripts());

        served.put("/a.user.js", script("Alpha", "1.1", "https://a.example/new/*"));
        assertEquals(1, manager.updateUserscripts());
        // 3 = 2 bundled + Alpha: the update replaces Alpha by name, and the fresh manager shows
        // the new version with the switch still off.
        assertEquals(3, manager.getUserscripts().size());
        Userscript updated = manager().getUserscript("Alpha");
        assertEquals("1.1", updated.getMeta().getVersion());
        assertFalse(updated.isEnabled());
    }

    @Test
    public void removeAndResetDropGmValuesAndResetRestoresTheBundledScripts() {
        served.put("/a.user.js", script("Alpha", "1.0", "https://a.example/*"));
        served.put("/b.user.js", script("Beta", "1.0", "https://b.example/*"));
        UserscriptManagerImpl manager = manager();
        manager.addUserscript(manager.loadUserscript(url("/a.user.js")));
        manager.addUserscript(manager.loadUserscript(url("/b.user.js")));
        // GM values are stored under the script name; removing Alpha clears only its key, and
        // reset() then clears Beta's as well.
        GmStorage.setValue("Alpha", "seen", new byte[]{1});
        GmStorage.setValue("Beta", "seen", new byte[]{2});

        manager.removeUserscript("Alpha");
        assertFalse(manager.hasUserscript("Alpha"));
        assertNull(GmStorage.getValue("Alpha", "seen"));
        assertEquals(1, GmStorage.getValue("Beta", "seen").length);

        // live is read before reset() and holds 3 entries, yet has 2 afterwards, so getUserscripts
        // returns a list that reset() refills with the bundled scripts, not a snapshot.
        List<Userscript> live = manager.getUserscripts();
        manager.reset();
        assertNull(GmStorage.getValue("Beta", "seen"));
        assertEquals(2, live.size());
        assertEquals("Torlanex Extra", manager().getUserscripts().get(0).getMeta().getName());
        // After reset() Torlanex Extra starts enabled and Disable AMP disabled.
        assertTrue(manager.getUserscript("Torlanex Extra").isEnabled());
        assertFalse(manager.getUserscript("Disable AMP").isEnabled());
    }

    @Test
    public void theModuleIsOnOnlyWithPremium() {
        UserscriptManagerImpl manager = manager();
        // Both the userscripts preference and premium are required: the preference alone gives
        // false, both give true, and premium without the preference gives false.
        preferences.setUserscriptsEnabled(true);
        assertFalse(manager.isEnabled());
        preferences.setPremium(true);
        assertTrue(manager.isEnabled());
        preferences.setUserscriptsEnabled(false);
        assertFalse(manager.isEnabled());
    }
}
