/*
 * Lists DNS providers as single-choice radio rows and tracks which one is selected. The selection
 * lives only in selectedProvider. Each bind checks a row's radio button when its provider equals
 * it, and every change of selection rebinds all rows so just one button stays checked. A tap on
 * the radio button or its wrapper selects the provider and reports it to selectionListener. A tap
 * on the row of a provider that has servers, other than id 10000, goes to clickListener instead.
 */
package com.torlanex.android.ui.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.R;
import com.torlanex.android.model.dns.DnsProvider;
import com.torlanex.android.model.dns.DnsServer;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Adapter for the list of DNS providers.
 */
public final class ProviderListAdapter extends RecyclerView.Adapter {

    private final Context context;
    private List<DnsProvider> providers;
    /**
     * Null means no row is checked; it is compared with equals, so a provider equal to but not the
     * same object still counts as selected.
     */
    private DnsProvider selectedProvider = null;

    /**
     * Both listeners are optional; each call site skips them when null.
     */
    public SelectionListener selectionListener;
    public ServerClickListener clickListener;

    private void onItemClick(DnsProvider provider, View v) {
        if (clickListener != null) {
            clickListener.onServerClick(provider);
        }
    }

    /**
     * Provider selection callback.
     *
     * @param provider DnsProvider
     * @param buttonView Button
     * @param isChecked Boolean
     */
    private void onProviderChecked(DnsProvider provider, CompoundButton buttonView, boolean isChecked) {
        if (provider == null) {
            return;
        }

        // Re-selecting the current provider does nothing, so the listener fires once per actual
        // change.
        if (provider.equals(selectedProvider)) {
            return;
        }

        selectedProvider = provider;

        if (selectionListener != null) {
            selectionListener.onProviderSelected(provider);
        }

        // The full rebind unchecks the row that held the previous selection.
        notifyDataSetChanged();
    }

    public ProviderListAdapter(Context context, List<DnsProvider> providers) {
        this.context = context;
        this.providers = providers;
    }

    /**
     * Selects the provider with id 10000, or the first provider if there is none.
     */
    public void selectDefaultProvider() {
        // Falls back to index 0 when no provider has id 10000; the list must hold at least one
        // provider, as get(0) throws on an empty list. Unlike a tap, this does not call
        // selectionListener.
        int position = 0;
        for (int i = 0; i < providers.size(); i++) {
            if (providers.get(i).getProviderId() == 10000) {
                position = i;
                break;
            }
        }

        selectedProvider = providers.get(position);

        notifyDataSetChanged();
    }

    /**
     * Selects item with specified server.
     *
     * @param server DnsServer
     */
    public void selectServer(DnsServer server) {
        if (server == null) {
            return;
        }

        // Matched by provider id, not equals; the server is stored on the provider before it
        // becomes selected. No match leaves the selection unchanged, and selectionListener is not
        // called.
        for (DnsProvider provider : providers) {
            if (server.getProviderId() == provider.getProviderId()) {
                provider.setSelectedServer(server);
                selectedProvider = provider;
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Clears provider selection.
     */
    public void clearSelection() {
        selectedProvider = null;
        // Rebinds every row so that each radio button is drawn unchecked.
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return providers.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the provider's hashCode widened to long.
        return providers.get(position).hashCode();
    }

    private static void onItemViewClick(ProviderViewHolder viewHolder, View view) {
        // performClick checks the radio button, which runs its checked listener and so selects the
        // provider through onProviderChecked.
        viewHolder.radioButton.performClick();
    }

    private static void onButtonWrapperClick(ProviderViewHolder viewHolder, View view) {
        viewHolder.radioButton.performClick();
    }

    /**
     * RecyclerView.Adapter.onBindViewHolder.
     *
     * @param holder RecyclerView.ViewHolder
     * @param position Int
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ProviderViewHolder viewHolder = (ProviderViewHolder) holder;
        final DnsProvider provider = providers.get(position);

        final RadioButton radioButton = viewHolder.radioButton;
        // Cleared before setChecked because the holder may be recycled; otherwise setting the
        // state would fire the listener bound for the row's previous provider.
        viewHolder.radioButton.setOnCheckedChangeListener(null);

        radioButton.setChecked(provider.equals(selectedProvider));
        radioButton.setTag(provider);

        viewHolder.providerNameView.setText(provider.getName());
        viewHolder.providerSummaryView.setText(provider.getDescription());

        // Attached only after the state is set, so only user taps or performClick reach
        // onProviderChecked.
        viewHolder.radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> onProviderChecked(provider, buttonView, isChecked));

        viewHolder.buttonWrapper.setOnClickListener(v -> onButtonWrapperClick(viewHolder, v));

        // Providers with id 10000 or without servers have no server list to open
        if (CollectionUtils.isEmpty(provider.getServers()) || provider.getProviderId() == 10000) {
            viewHolder.rightIconView.setVisibility(View.INVISIBLE);
            viewHolder.itemView.setOnClickListener(v -> onItemViewClick(viewHolder, v));
        } else {
            viewHolder.rightIconView.setVisibility(View.VISIBLE);
            // A row tap opens the server list instead of selecting; the radio button or its
            // wrapper still selects.
            viewHolder.itemView.setOnClickListener(v -> onItemClick(provider, v));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dns_provider_list_item, parent, false);
        return new ProviderViewHolder(view);
    }

    public interface SelectionListener {

        /**
         * Called when a provider is selected.
         *
         * @param provider DnsProvider
         */
        void onProviderSelected(DnsProvider provider);
    }

    public interface ServerClickListener {
        /**
         * Called when user clicked a provider that has servers.
         * @param provider DnsProvider
         */
        void onServerClick(DnsProvider provider);
    }

    /**
     * View holder.
     */
    public final class ProviderViewHolder extends RecyclerView.ViewHolder {

        final RadioButton radioButton;
        final TextView providerNameView;
        final TextView providerSummaryView;
        final View buttonWrapper;
        final View rightIconView;

        ProviderViewHolder(View view) {
            super(view);

            this.providerNameView = view.findViewById(R.id.provider_name);
            this.providerSummaryView = view.findViewById(R.id.provider_summary);
            this.radioButton = view.findViewById(R.id.button);
            this.buttonWrapper = view.findViewById(R.id.button_wrapper);
            this.rightIconView = view.findViewById(R.id.right_icon);
        }
    }
}
