package com.torlanex.android.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.torlanex.android.AppCore;
import com.torlanex.android.R;
import com.torlanex.android.helpers.HelpUrlBuilder;
import com.torlanex.android.ui.utils.ClipboardUtils;
import com.torlanex.android.ui.utils.CustomTabsTransformationMethod;
import com.torlanex.android.ui.utils.NavigationHelper;
import com.torlanex.android.ui.utils.UiHelper;

import java.util.Calendar;

public class AboutActivity extends DrawerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_about);

        this.setTitle(R.string.about_title);

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);

        TextView copyrightTextView = findViewById(R.id.copyright);
        copyrightTextView.setText(getString(R.string.adguard_copyright, String.valueOf(year)));

        final TextView versionTextView = findViewById(R.id.version_status_text);
        // The short label starts as "v" plus the version with partner info; showFullVersion may
        // replace it later.
        versionTextView.setText("v" + UiHelper.getVersionWithPartner(this));
        versionTextView.setOnClickListener(v -> copyVersionText(versionTextView, v));
        versionTextView.setOnLongClickListener(v -> showFullVersion(versionTextView, v));

        // The rights URL is passed through HelpUrlBuilder with the screen tag "activity_about" and
        // then inserted into an HTML string resource.
        String allRightsReservedText = getString(R.string.all_rights_reserved_text, HelpUrlBuilder.buildUrl(this, AppCore.getInstance().getRightsUrl(), "activity_about"));

        TextView allRightsReserved = findViewById(R.id.all_rights_reserved);
        // Html.fromHtml turns the anchor markup into spans, and LinkMovementMethod below makes
        // those spans respond to taps.
        allRightsReserved.setText(Html.fromHtml(allRightsReservedText));
        allRightsReserved.setTransformationMethod(new CustomTabsTransformationMethod());
        allRightsReserved.setMovementMethod(LinkMovementMethod.getInstance());

        // The four link rows each map to one handler below, and each handler builds its URL fresh
        // on every tap.
        findViewById(R.id.version_history_link).setOnClickListener(this::openVersionHistory);

        findViewById(R.id.acknowledgments_link).setOnClickListener(this::openAcknowledgments);

        findViewById(R.id.privacy_policy_link).setOnClickListener(this::openPrivacyPolicy);

        findViewById(R.id.eula_link).setOnClickListener(this::openEula);
    }

@SuppressWarnings("unused") /* system callback */
private void openVersionHistory(View view) {
    NavigationHelper.openUrl(this, HelpUrlBuilder.buildUrl(this, AppCore.getInstance().getVersionHistoryUrl(), "activity_about"));
}

@SuppressWarnings("unused") /* system callback */
private void openAcknowledgments(View view) {
    NavigationHelper.openUrl(this, HelpUrlBuilder.buildUrl(this, AppCore.getInstance().getAcknowledgmentsUrl(), "activity_about"));
}

@SuppressWarnings("unused") /* system callback */
private void openPrivacyPolicy(View view) {
    NavigationHelper.openUrl(this, HelpUrlBuilder.Legal.getPrivacyPolicyUrl(this, "activity_about"));
}

@SuppressWarnings("unused") /* system callback */
private void openEula(View view) {
    NavigationHelper.openUrl(this, HelpUrlBuilder.Legal.getEulaUrl(this, "activity_about"));
}

@SuppressWarnings("unused") /* system callback */
private void copyVersionText(TextView versionTextView, View view) {
    ClipboardUtils.copyToClipboard(this, view, versionTextView.getText());
}

/**
 * Returning true consumes the long press, so the normal click listener does not also fire and copy
 * the text.
 */
@SuppressWarnings("unused") /* system callback */
private boolean showFullVersion(TextView versionTextView, View view) {
    versionTextView.setText("v" + UiHelper.getVersionWithCoreLibs(this));
    return true;
}

}
