package com.torlanex.android.ui;

import android.net.Uri;
import android.os.Bundle;

import com.torlanex.android.R;
import com.torlanex.android.ui.fragments.SettingsExtensionsFragment;

/**
 * The Extensions screen: the host of {@link SettingsExtensionsFragment}, reached from the drawer.
 * Opened with a URI (a shared link or file of a userscript), the fragment's add dialog starts
 * with it.
 */
public class ExtensionsActivity extends SimpleBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extensions);
        if (savedInstanceState == null) {
            SettingsExtensionsFragment fragment = new SettingsExtensionsFragment();
            Uri data = getIntent().getData();
            if (data != null) {
                Bundle arguments = new Bundle();
                arguments.putParcelable("userscript_data", data);
                fragment.setArguments(arguments);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }
}
