package com.torlanex.android.ui;

import android.content.Context;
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

        this.setContentView(R.g.activity_about);

        this.setTitle(R.l.about_title);

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);

        TextView copyrightTextView = findViewById(R.f.copyright);
        copyrightTextView.setText(getString(R.l.adguard_copyright, String.valueOf(year)));

        final TextView versionTextView = findViewById(R.f.version_status_text);
        versionTextView.setText("v" + UiHelper.getVersionWithPartner((Context) this));
        // Copies the label's current text, so after a long press the longer version string is what
        // gets copied.
        versionTextView.setOnClickListener(v -> copyVersionText(versionTextView, v));
        versionTextView.setOnLongClickListener(v -> showFullVersion(versionTextView, v));

        // The rights link carries the "activity_about" source, like the other links opened from
        // this screen.
        String allRightsReservedText = getString(R.l.all_rights_reserved_text, HelpUrlBuilder.buildUrl(this, AppCore.getInstance().getRightsUrl(), "activity_about"));

        TextView allRightsReserved = findViewById(R.f.all_rights_reserved);
        allRightsReserved.setText(Html.fromHtml(allRightsReservedText));
        allRightsReserved.setTransformationMethod(new CustomTabsTransformationMethod());
        // Without a movement method, links parsed from the HTML render but do not respond to taps.
        allRightsReserved.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.f.version_history_link).setOnClickListener(this::openVersionHistory);

        findViewById(R.f.acknowledgments_link).setOnClickListener(this::openAcknowledgments);

        findViewById(R.f.privacy_policy_link).setOnClickListener(this::openPrivacyPolicy);

        findViewById(R.f.eula_link).setOnClickListener(this::openEula);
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
    ClipboardUtils.copyText(this, view, versionTextView.getText());
}

@SuppressWarnings("unused") /* system callback */
private boolean showFullVersion(TextView versionTextView, View view) {
    // Replaces the short label in place. Returning true consumes the long press, so no click
    // follows it.
    versionTextView.setText("v" + UiHelper.getVersionWithCoreLibs((Context) this));
    return true;
}

}
