/*
 * Exercises the app's DnsFilterService instance against an HttpServer on a free local port, which
 * serves the current value of served at /list.txt. importFilter completes in the background, so
 * the first test polls getFilters until the filter appears and then idles the main looper for the
 * toast. Persistence is checked through a fresh DnsFilterServiceImpl over the same preferences
 * service, and a reset made through that instance is read back through the shared one. The second
 * test adds filters from a file URL, from the server and from failing sources, then changes served
 * and checks updates. The third edits the user rules string.
 */
package com.torlanex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torlanex.android.AppComponents;
import com.torlanex.android.model.FilterUpdateResult;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.ui.DnsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * DNS filters added from a list served on this machine or from a file, toggled, updated and
 * reset; the DNS user filter's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsFilterServiceImplTest {

    private HttpServer server;
    /**
     * This field is not final: the update test replaces it, and the handler reads it on each
     * request. The "! Title" line is expected to give the name "Local list" and is not counted as
     * a rule, which leaves two rules.
     */
    private String served = "! Title: Local list\n||ads.example^\n||track.example^\n";
    private String baseUrl;
    private Application application;
    private DnsFilterService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.txt", exchange -> {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body, which the client relies on
            // to end the response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The real port is read back because it is chosen only at bind time.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        application = RuntimeEnvironment.getApplication();
        service = AppComponents.getInstance(application).dnsFilterService;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Scans the current filter list by subscription URL and returns null when nothing matches; the
     * polling loop treats null as "not added yet".
     */
    private DnsFilter findByUrl(String url) {
        for (DnsFilter filter : service.getFilters()) {
            if (url.equals(filter.getSubscriptionUrl())) {
                return filter;
            }
        }
        return null;
    }

    @Test
    public void importedFilterAppearsAndIsToggledAndReset() throws Exception {
        Activity activity = Robolectric.buildActivity(DnsActivity.class).setup().get();
        String url = baseUrl + "/list.txt";
        service.importFilter(activity, null, url);
        // Polls up to 200 times at 50 ms, about 10 seconds, then waits a further 100 ms and idles
        // the main looper so that the toast posted after the add is shown.
        for (int i = 0; i < 200 && findByUrl(url) == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        DnsFilter added = findByUrl(url);
        assertEquals("Local list", added.getName());
        assertEquals(2, added.getRulesCount());
        assertTrue(added.isEnabled());
        // The first imported filter is expected to get id 10000.
        assertEquals(10000, added.getFilterId());
        assertEquals("Local list added, rules: 2", ShadowToast.getTextOfLatestToast());

        service.setFilterEnabled(added, false);
        // A new instance reads its state back from storage, which shows that the disabled flag and
        // the name were persisted.
        DnsFilterService restarted = new DnsFilterServiceImpl(application, AppComponents.getInstance(application).preferencesService);
        assertFalse(restarted.getFilter(added.getFilterId()).isEnabled());
        assertEquals("Local list", restarted.getFilterName(added.getFilterId()));

        // A reset through the second instance is seen by the shared one: the imported filter is
        // gone and two default filters remain.
        restarted.resetToDefaults();
        assertNull(service.getFilter(added.getFilterId()));
        assertEquals(2, service.getFilters().size());
        assertEquals("Torlanex DNS filter", service.getFilterName(1));
    }

    @Test
    public void fileImportUpdateAndTheErrorsTheUserIsTold() throws Exception {
        DnsFilterServiceImpl impl = (DnsFilterServiceImpl) service;
        // The default filters stay off: they would be downloaded from the Internet
        for (DnsFilter filter : service.getFilters()) {
            service.setFilterEnabled(filter, false);
        }
        // With every default filter off, nothing counts as missing and the status is OK.
        assertEquals(DnsFilterService.STATUS_OK, service.getStatusCode());

        File file = new File(application.getCacheDir(), "my-rules.txt");
        Files.write(file.toPath(), "||one.example^\n".getBytes(StandardCharsets.UTF_8));
        String fileUrl = Uri.fromFile(file).toString();
        // addFilter returns the message shown to the user; the file has no title line, so the file
        // name is used as the filter name.
        assertEquals("my-rules.txt added, rules: 1", impl.addFilter(fileUrl));
        assertEquals("my-rules.txt is already added", impl.addFilter(fileUrl));
        // A 404 gives a FETCH error and an ftp URL also fails; neither adds a filter, so the list
        // holds the two defaults plus the file, three in all.
        assertTrue(impl.addFilter(baseUrl + "/missing.txt").startsWith("The filter could not be added (FETCH)"));
        assertTrue(impl.addFilter("ftp://127.0.0.1/list.txt").startsWith("The filter could not be added"));
        assertEquals(3, service.getFilters().size());

        String url = baseUrl + "/list.txt";
        impl.addFilter(url);
        // After served changes, the forced check updates the two enabled custom filters, the file
        // and the server list, and the server list now has 3 rules.
        served = "||ads.example^\n||track.example^\n||more.example^\n";
        FilterUpdateResult result = service.checkFiltersUpdate(true, true);
        assertTrue(result.checked);
        assertEquals(2, result.updatedFilterIds.size());
        assertEquals(3, findByUrl(url).getRulesCount());
        // A second check within the hour does nothing
        assertFalse(service.checkFiltersUpdate(false, false).checked);

        // A filter whose rules are gone is reported until it is downloaded again
        file.delete();
        // The downloaded copy lives under filesDir/dns_filters/<id>.txt; deleting it together with
        // the source file leaves the enabled filter without rules.
        new File(application.getFilesDir(), "dns_filters/" + findByUrl(fileUrl).getFilterId() + ".txt").delete();
        assertEquals(DnsFilterService.STATUS_RULES_MISSING, service.getStatusCode());
        // The forced check cannot fetch the deleted file, so exactly one filter is reported as
        // failed.
        assertEquals(1, service.checkFiltersUpdate(true, true).failedFilterIds.size());
    }

    @Test
    public void userFilterCountsItsRulesAndLosesRemovedOnes() {
        PreferencesService preferences = AppComponents.getInstance(application).preferencesService;
        // The comment line and the blank line are not counted, which leaves 2 rules: a.example and
        // b.example.
        preferences.setDnsUserRulesString("! my rules\n||a.example^\n\n||b.example^\n");
        assertEquals(2, service.getUserRulesCount());
        service.removeUserRule("||a.example^");
        assertEquals(1, service.getUserRulesCount());
        // After the removal, the stored string keeps the comment line but drops the blank line and
        // the trailing newline.
        assertEquals("! my rules\n||b.example^", preferences.getDnsUserRulesString());

        service.setUserFilterEnabled(false);
        // A fresh instance reads the user filter as disabled, so the flag was stored.
        assertFalse(new DnsFilterServiceImpl(application, preferences).isUserFilterEnabled());
        assertEquals("DNS user filter", service.getFilterName(DnsFilterService.USER_FILTER_ID));
        // An id that belongs to no filter gives a null name.
        assertNull(service.getFilterName(4242));
    }
}
