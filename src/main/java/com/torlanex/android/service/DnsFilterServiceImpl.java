/*
 * Keeps the filter list in preferences and each filter's compiled rules in a file named "<id>.txt"
 * in the rules folder. Every change to the list is announced on the event bus with the filter's
 * id, or with 0 when the whole list changed. Downloads read the address by its scheme and pass the
 * bytes to FilterlistProcessor for compiling. Update checks are limited to one per hour by an
 * in-memory timestamp, and each filter is refetched once a day. Changes to the stored list are
 * read-modify-write under this object's lock, while downloads run outside the lock.
 */
package com.torlanex.android.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.torlanex.android.R;
import com.torlanex.android.events.EventBus;
import com.torlanex.android.events.FiltersUpdatedListener;
import com.torlanex.android.model.FilterUpdateResult;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.ui.utils.ProgressDialogHelper;
import com.torlanex.commons.concurrent.ThreadManager;
import com.torlanex.corelibs.proxy.FilterlistProcessor;
import com.torlanex.kit.json.JsonHelper;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Keeps the DNS filters in {@link PreferencesService} and their compiled rules in files under
 * files/dns_filters; downloads go through {@link FilterlistProcessor}. The DNS user filter is the
 * DNS user rules string of {@link PreferencesService}.
 */
public class DnsFilterServiceImpl implements DnsFilterService {

    private static final Logger LOG = LoggerFactory.getLogger(DnsFilterServiceImpl.class);

    /** The catalogue of the default DNS filters. */
    static final String DEFAULT_FILTERS = "dns_filters.json";

    /** Ids of filters the user adds start here. */
    static final int FIRST_CUSTOM_FILTER_ID = 10000;

    /**
     * One hour is 3,600,000 ms and one day is 86,400,000 ms. The 30 s timeout applies separately
     * to connecting and to reading.
     */
    private static final long CHECK_INTERVAL_MS = 60 * 60 * 1000L;
    private static final long UPDATE_PERIOD_MS = 24 * 60 * 60 * 1000L;
    private static final int TIMEOUT_MS = 30000;

    private final Context context;
    private final PreferencesService preferencesService;
    private final File rulesDir;
    /**
     * Starts at 0, so the first check after construction always runs. It is held only in memory
     * and is guarded by this object's lock.
     */
    private long lastUpdateCheck;

    public DnsFilterServiceImpl(Context context, PreferencesService preferencesService) {
        this.context = context;
        this.preferencesService = preferencesService;
        this.rulesDir = new File(context.getFilesDir(), "dns_filters");
        // No rules folder and no filters stored yet: a new installation, which starts with the default filters
        if (!rulesDir.exists() && preferencesService.getDnsFilters().isEmpty()) {
            // resetToDefaults also creates the rules folder, so later constructions skip this
            // branch.
            resetToDefaults();
        }
    }

    @Override
    public synchronized List<DnsFilter> getFilters() {
        // Callers modify the returned list and store it back with setDnsFilters. That
        // read-modify-write is why the mutators hold the lock.
        return preferencesService.getDnsFilters();
    }

    @Nullable
    @Override
    public synchronized DnsFilter getFilter(int filterId) {
        // A linear scan that returns the first filter with the id.
        for (DnsFilter filter : getFilters()) {
            if (filter.getFilterId() == filterId) {
                return filter;
            }
        }
        return null;
    }

    @Override
    public List<DnsFilter> getFiltersInfo() {
        List<DnsFilter> enabled = new ArrayList<>();
        for (DnsFilter filter : getFilters()) {
            if (filter.isEnabled()) {
                enabled.add(filter);
            }
        }
        return enabled;
    }

    @Override
    public int getStatusCode() {
        // A single enabled filter without its rules file is enough to return STATUS_RULES_MISSING.
        // Disabled filters are not checked, and no enabled filters at all gives STATUS_OK.
        for (DnsFilter filter : getFiltersInfo()) {
            if (!rulesFile(filter.getFilterId()).isFile()) {
                return STATUS_RULES_MISSING;
            }
        }
        return STATUS_OK;
    }

    @Override
    public synchronized void setFilterEnabled(DnsFilter filter, Boolean enabled) {
        List<DnsFilter> filters = getFilters();
        for (DnsFilter stored : filters) {
            if (stored.getFilterId() == filter.getFilterId()) {
                // Boolean.TRUE.equals makes a null argument mean disabled.
                stored.setEnabled(Boolean.TRUE.equals(enabled));
            }
        }
        // The caller's object is updated as well, so it matches the stored copy.
        filter.setEnabled(Boolean.TRUE.equals(enabled));
        preferencesService.setDnsFilters(filters);
    }

    @Override
    public synchronized void removeFilter(int filterId) {
        List<DnsFilter> filters = getFilters();
        // An unknown id leaves the list unchanged, but it is still written back and the event is
        // still posted.
        filters.removeIf(filter -> filter.getFilterId() == filterId);
        preferencesService.setDnsFilters(filters);
        FileUtils.deleteQuietly(rulesFile(filterId));
        postUpdated(filterId);
    }

    @Override
    public synchronized void resetToDefaults() {
        List<DnsFilter> defaults = new ArrayList<>();
        try (InputStream in = context.getAssets().open(DEFAULT_FILTERS)) {
            // A null parse result or an IOException leaves the defaults empty, and that empty list
            // is then stored.
            DnsFilter[] filters = JsonHelper.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), DnsFilter[].class);
            if (filters != null) {
                defaults.addAll(Arrays.asList(filters));
            }
        } catch (IOException e) {
            LOG.error("Cannot read the default DNS filters", e);
        }
        // Rules of the filters that stay are kept; those of added filters go
        File[] files = rulesDir.listFiles();
        // listFiles returns null when the folder does not exist yet, which happens on a first
        // installation.
        for (File file : files == null ? new File[0] : files) {
            // With a default id 1 in the catalogue, "1.txt" survives while an added filter's
            // "10000.txt" is deleted.
            if (!isDefault(defaults, file.getName())) {
                FileUtils.deleteQuietly(file);
            }
        }
        // Created after the cleanup, so the folder exists for saveRules and the constructor sees
        // an existing installation next time.
        rulesDir.mkdirs();
        preferencesService.setDnsFilters(defaults);
        LOG.info("DNS filters reset to {} defaults", defaults.size());
        postUpdated(0);
    }

    private boolean isDefault(List<DnsFilter> defaults, String fileName) {
        for (DnsFilter filter : defaults) {
            if (rulesFile(filter.getFilterId()).getName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FilterUpdateResult checkFiltersUpdate(boolean ignoreTimeFrame, boolean force) {
        FilterUpdateResult result = new FilterUpdateResult();
        long now = System.currentTimeMillis();
        synchronized (this) {
            // A second call 30 minutes after the first, without ignoreTimeFrame, returns a result
            // whose checked flag was never set.
            if (!ignoreTimeFrame && now - lastUpdateCheck < CHECK_INTERVAL_MS) {
                LOG.debug("DNS filters were checked less than an hour ago");
                return result;
            }
            // The timestamp is set before any download, so a concurrent call within the hour skips
            // instead of downloading the same filters.
            lastUpdateCheck = now;
        }
        result.checked = true;
        for (DnsFilter filter : getFiltersInfo()) {
            Date updated = filter.getTimeUpdated();
            // A filter is due when forced, never updated, updated a day or more ago, or missing
            // its rules file. Filters without a subscription URL are skipped even when due.
            boolean due = force || updated == null || now - updated.getTime() >= UPDATE_PERIOD_MS || !rulesFile(filter.getFilterId()).isFile();
            if (StringUtils.isEmpty(filter.getSubscriptionUrl()) || !due) {
                continue;
            }
            FilterlistProcessor.Result compiled = download(filter.getSubscriptionUrl());
            // On failure only the id is recorded. The stored filter keeps its old count and date,
            // so it stays due on the next check.
            if (compiled.error != null || !saveRules(filter.getFilterId(), compiled.content)) {
                result.failedFilterIds.add(filter.getFilterId());
                continue;
            }
            synchronized (this) {
                // The list is read again under the lock because it may have changed during the
                // download. A filter removed meanwhile matches nothing here and is not re-added.
                List<DnsFilter> filters = getFilters();
                for (DnsFilter stored : filters) {
                    if (stored.getFilterId() == filter.getFilterId()) {
                        stored.setRulesCount(compiled.rulesCount);
                        stored.setTimeUpdated(new Date(now));
                    }
                }
                preferencesService.setDnsFilters(filters);
            }
            result.updatedFilterIds.add(filter.getFilterId());
        }
        LOG.info("DNS filters updated: {}, failed: {}", result.updatedFilterIds, result.failedFilterIds);
        if (!result.updatedFilterIds.isEmpty()) {
            // Listeners hear of the update only if at least one filter was actually replaced.
            postUpdated(0);
        }
        return result;
    }

    @Override
    public void importFilter(Activity activity, @Nullable ProgressDialog progressDialog, String uri) {
        // The download runs on a worker thread. Dismissing the dialog and showing the toast must
        // happen on the activity's UI thread.
        ThreadManager.execute(() -> {
            String message = addFilter(uri);
            activity.runOnUiThread(() -> {
                ProgressDialogHelper.dismissProgressDialog(progressDialog);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Downloads, compiles and stores a new filter.
     *
     * @return the message for the user
     */
    String addFilter(String uri) {
        LOG.info("Adding a DNS filter from {}", uri);
        for (DnsFilter filter : getFilters()) {
            // Duplicates are detected by exact string equality of the address, so an address with
            // a trailing slash added counts as a new filter.
            if (uri.equals(filter.getSubscriptionUrl())) {
                return context.getString(R.string.dns_filter_already_added, filter.getName());
            }
        }
        FilterlistProcessor.Result compiled = download(uri);
        if (compiled.error != null) {
            LOG.warn("Cannot add the DNS filter {}: {} at {}:{}", uri, compiled.error.code, compiled.error.url, compiled.error.line);
            return context.getString(R.string.dns_filter_add_error, compiled.error.code.name(), compiled.error.url);
        }
        String name = compiled.metadata.get("Title");
        if (StringUtils.isBlank(name)) {
            name = StringUtils.defaultIfBlank(Uri.parse(uri).getLastPathSegment(), uri);
        }
        DnsFilter filter;
        synchronized (this) {
            List<DnsFilter> filters = getFilters();
            // The new id is the larger of 10000 and the highest stored id plus one. Stored ids 1,
            // 2 and 10003 give 10004, and only default ids below 10000 give 10000.
            int filterId = FIRST_CUSTOM_FILTER_ID;
            for (DnsFilter stored : filters) {
                filterId = Math.max(filterId, stored.getFilterId() + 1);
            }
            // Choosing the id and saving the rules under one lock keeps two concurrent imports
            // from taking the same id.
            if (!saveRules(filterId, compiled.content)) {
                return context.getString(R.string.dns_filter_add_error, "FILE", uri);
            }
            filter = new DnsFilter(filterId, compiled.rulesCount, true, name, uri, new Date());
            filters.add(filter);
            preferencesService.setDnsFilters(filters);
        }
        postUpdated(filter.getFilterId());
        return context.getString(R.string.dns_filter_added, filter.getName(), filter.getRulesCount());
    }

    private FilterlistProcessor.Result download(String url) {
        // Gives FilterlistProcessor the scheme-aware reader below as the means of fetching the
        // address.
        return FilterlistProcessor.downloadAndCompile(url, this::download, Collections.emptyList(), url);
    }

    /**
     * Copies the list at the address (http, https, content or file) into the stream.
     */
    private void download(String url, OutputStream out) throws IOException {
        Uri uri = Uri.parse(url);
        // An address without a scheme becomes "", which falls through to the default branch and
        // throws.
        String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase();
        switch (scheme) {
            case "file":
                try (InputStream in = new FileInputStream(uri.getPath())) {
                    IOUtils.copy(in, out);
                }
                return;
            case "content":
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    // ContentResolver.openInputStream can return null, and that case is turned
                    // into an IOException like the others.
                    if (in == null) {
                        throw new IOException("Cannot open " + url);
                    }
                    IOUtils.copy(in, out);
                }
                return;
            case "http":
            case "https":
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                try {
                    // Only 2xx codes are accepted. A 404 or a 304 throws before any bytes are
                    // copied.
                    if (connection.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
                    }
                    try (InputStream in = connection.getInputStream()) {
                        IOUtils.copy(in, out);
                    }
                } finally {
                    // The finally block disconnects on success and on every exception alike.
                    connection.disconnect();
                }
                return;
            default:
                throw new IOException("Unsupported address " + url);
        }
    }

    private File rulesFile(int filterId) {
        return new File(rulesDir, filterId + ".txt");
    }

    private boolean saveRules(int filterId, String content) {
        try {
            // Any existing rules file for the id is overwritten. An IOException returns false,
            // which callers report as a failed filter.
            FileUtils.writeStringToFile(rulesFile(filterId), content, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            LOG.error("Cannot save the rules of DNS filter {}", filterId, e);
            return false;
        }
    }

    private void postUpdated(int filterId) {
        EventBus.getInstance().post(new FiltersUpdatedListener.FiltersUpdatedEvent(filterId));
    }

    @Override
    public boolean isUserFilterEnabled() {
        return preferencesService.isDnsUserFilterEnabled();
    }

    @Override
    public void setUserFilterEnabled(boolean enabled) {
        preferencesService.setDnsUserFilterEnabled(enabled);
    }

    @Override
    public int getUserRulesCount() {
        return userRules().size();
    }

    /**
     * The rules of the user filter: its lines that are neither blank nor comments ("!").
     */
    private List<String> userRules() {
        List<String> rules = new ArrayList<>();
        // StringUtils.split treats '\r' and '\n' each as a separator and drops empty tokens, so
        // "a\r\n\r\nb" gives "a" and "b".
        for (String line : StringUtils.split(preferencesService.getDnsUserRulesString(), "\r\n")) {
            if (StringUtils.isNotBlank(line) && !line.trim().startsWith("!")) {
                rules.add(line.trim());
            }
        }
        return rules;
    }

    @Override
    public synchronized void removeUserRule(String ruleText) {
        // Splitting the same way means blank lines disappear when the string is rewritten with
        // "\n".
        List<String> lines = new ArrayList<>(Arrays.asList(StringUtils.split(preferencesService.getDnsUserRulesString(), "\r\n")));
        int before = lines.size();
        // Compares trimmed lines, so every line equal to the trimmed rule is removed, duplicates
        // included.
        if (lines.removeIf(line -> line.trim().equals(StringUtils.trim(ruleText)))) {
            preferencesService.setDnsUserRulesString(StringUtils.join(lines, "\n"));
            // The size change is negative: with 5 lines and 2 removed, it is -2.
            preferencesService.addDnsUserFilterSize(lines.size() - before);
            LOG.info("DNS user rule removed: {}", ruleText);
        }
    }

    @Nullable
    @Override
    public String getFilterName(int filterId) {
        // The user filter's id is checked first because it is not part of the stored list.
        if (filterId == USER_FILTER_ID) {
            return context.getString(R.string.dns_user_filter_name);
        }
        DnsFilter filter = getFilter(filterId);
        return filter == null ? null : filter.getName();
    }
}
