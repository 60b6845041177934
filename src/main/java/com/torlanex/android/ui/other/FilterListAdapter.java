package com.torlanex.android.ui.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.R;
import com.torlanex.android.model.filters.DnsFilter;
import com.torlanex.android.ui.utils.ThemeLocaleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The DNS filter list: a row per filter with its name, rule count and enabled switch. The rows
 * are disabled while DNS filtering is off.
 */
public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterViewHolder> {

    private final Context context;

    /** The filters shown; the owner replaces it and calls notifyDataSetChanged. */
    public List<DnsFilter> filters = new ArrayList<>();
    /** False draws the rows disabled. */
    public boolean dnsFilteringEnabled;
    public FilterClickListener clickListener;
    public FilterToggleListener toggleListener;

    public FilterListAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.dns_filter_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        DnsFilter filter = filters.get(position);
        holder.title.setText(filter.getName());
        holder.summary.setText(ThemeLocaleUtils.getPluralSummary(context, R.string.declension_rule, R.string.dns_filter_no_rules, filter.getRulesCount()));
        // The listener goes before setChecked so a recycled row does not report its old filter
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(filter.isEnabled());
        holder.toggle.setOnCheckedChangeListener((button, checked) -> {
            if (toggleListener != null) {
                toggleListener.onFilterToggled(filter, checked);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onFilterClick(filter);
            }
        });
        holder.itemView.setEnabled(dnsFilteringEnabled);
        holder.toggle.setEnabled(dnsFilteringEnabled);
        holder.title.setEnabled(dnsFilteringEnabled);
        holder.summary.setEnabled(dnsFilteringEnabled);
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    /**
     * A tap on a filter row.
     */
    public interface FilterClickListener {
        void onFilterClick(DnsFilter filter);
    }

    /**
     * The switch of a filter row changed.
     */
    public interface FilterToggleListener {
        void onFilterToggled(DnsFilter filter, Boolean enabled);
    }

    static final class FilterViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView summary;
        final SwitchCompat toggle;

        FilterViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.filter_title);
            summary = view.findViewById(R.id.filter_summary);
            toggle = view.findViewById(R.id.filter_switch);
        }
    }
}
