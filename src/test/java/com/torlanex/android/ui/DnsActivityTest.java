/*
 * Drives DnsActivity under Robolectric against the app-wide DnsService from AppComponents, so each
 * click is checked both on screen and in the service's selected server. The single test follows
 * one order: a provider's radio button picks that provider's first server; a tap on a provider row
 * opens its server panel, where a radio picks one server; and the first row's radio clears the
 * selection back to the system servers. Rows are reached through row(), which forces a layout pass
 * first.
 */
package com.torlanex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.dns.service.DnsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Choosing a DNS provider and one of its servers on the screen the notifications open.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsActivityTest {

    /**
     * Measures the list 1080 pixels wide with unspecified height, then lays it out at the measured
     * height, so rows get bound view holders; without this pass findViewHolderForAdapterPosition
     * returns null and reading itemView throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void choosingAProviderAndAServerChangesTheSelectedServer() {
        DnsService dnsService = AppComponents.getInstance(RuntimeEnvironment.getApplication()).dnsService;
        DnsActivity activity = Robolectric.buildActivity(DnsActivity.class).setup().get();
        RecyclerView providers = activity.findViewById(R.id.providers_list);
        // Six provider rows, with position 0 the system default that the last step clicks.
        assertEquals(6, providers.getAdapter().getItemCount());
        assertEquals("DNS requests go to the system's DNS servers", ((TextView) activity.findViewById(R.id.selected_server)).getText().toString());

        // Quad9 by its radio: its first server
        ((RadioButton) row(providers, 5).findViewById(R.id.button)).performClick();
        assertEquals(11, dnsService.getSelectedServer().getId());
        assertEquals("DNS requests go to Quad9", ((TextView) activity.findViewById(R.id.selected_server)).getText().toString());

        // A tap on Google lists its servers; checking one selects it
        row(providers, 1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.servers_panel).getVisibility());
        RadioGroup servers = activity.findViewById(R.id.servers);
        // The opened provider lists three servers as radio children, and the third child (index 2)
        // is the one clicked.
        assertEquals(3, servers.getChildCount());
        ((RadioButton) servers.getChildAt(2)).performClick();
        assertEquals(3, dnsService.getSelectedServer().getId());
        // Its features: encryption
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.features_list)).getAdapter().getItemCount());
        // Picking a server in the panel also checks that provider row's own radio, not only a
        // click on the radio itself.
        assertTrue(((RadioButton) row(providers, 1).findViewById(R.id.button)).isChecked());

        // The system default clears the selection
        ((RadioButton) row(providers, 0).findViewById(R.id.button)).performClick();
        assertNull(dnsService.getSelectedServer());
    }
}
