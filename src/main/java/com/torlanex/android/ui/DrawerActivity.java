/*
 * Hosts each top-level screen inside a navigation drawer. onCreate sets the drawer layout as the
 * window content, ties the drawer toggle to the action bar's home button and listens to the
 * navigation menu. Subclasses then call setContentView, which fills the drawer's content area
 * instead of replacing the window. A menu tap closes the drawer and, unless the current screen is
 * already the chosen one, starts that screen with the activities above it cleared.
 */
package com.torlanex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.torlanex.android.R;

/**
 * Base of the top-level screens: their content sits in a navigation drawer that leads to the
 * app's screens.
 */
public class DrawerActivity extends ThemedActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly because the override below looks up drawer_content, which
        // exists only once this layout is set.
        super.setContentView(R.layout.activity_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle turns the home button into the drawer indicator and opens or closes the
        // drawer through onOptionsItemSelected.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        NavigationView navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Puts the screen's own layout into the drawer's content area.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup content = findViewById(R.id.drawer_content);
        content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, so only a closed drawer lets back leave the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        // Each following line keeps the earlier match when its id differs, so screen ends as the
        // class for the tapped id, or null for an id not listed.
        Class<?> screen = item.getItemId() == R.id.nav_protection ? MainActivity.class : null;
        screen = item.getItemId() == R.id.nav_dns_filtering ? DnsFilterActivity.class : screen;
        screen = item.getItemId() == R.id.nav_license ? LicenseActivity.class : screen;
        screen = item.getItemId() == R.id.nav_stealth ? StealthModeActivity.class : screen;
        screen = item.getItemId() == R.id.nav_extensions ? ExtensionsActivity.class : screen;
        screen = item.getItemId() == R.id.nav_about ? AboutActivity.class : screen;
        // isInstance skips restarting the screen already shown: Protection tapped on MainActivity
        // only closes the drawer.
        if (screen != null && !screen.isInstance(this)) {
            startActivity(new Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        return true;
    }
}
