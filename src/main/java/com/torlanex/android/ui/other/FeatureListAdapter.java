/*
 * Shows a list of FeatureInfo entries in a RecyclerView, one TextSummaryItem row per entry, with
 * the feature's name as title, its description as summary and its logo as left drawable. The list
 * is read on every count and bind, so setFeatures must be used to swap it in and have all rows
 * rebound.
 */
package com.torlanex.android.ui.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.R;
import com.torlanex.android.util.ResourceHelper;
import com.torlanex.android.model.dns.FeatureInfo;

import java.util.List;

/**
 * Feature list adapter.
 */
public final class FeatureListAdapter extends RecyclerView.Adapter {
    private final Context context;
    private List<FeatureInfo> features;

    public FeatureListAdapter(Context context, List<FeatureInfo> features) {
        this.features = features;
        this.context = context;
    }

    /**
     * Replaces the whole list and rebinds every row; no per-item diff is made.
     */
    public final void setFeatures(List<FeatureInfo> features) {
        this.features = features;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return features.size();
    }

    /**
     * RecyclerView.Adapter.onBindViewHolder.
     *
     * @param holder RecyclerView.ViewHolder
     * @param position Int
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a FeatureViewHolder for every view
        // type.
        final FeatureViewHolder viewHolder = (FeatureViewHolder) holder;
        final FeatureInfo feature = features.get(position);

        viewHolder.featureView.setTitle(feature.getFeatureName());
        viewHolder.featureView.setSummary(feature.getFeatureDescription());
        viewHolder.featureView.setDrawableLeft(ResourceHelper.getDrawable(context, feature.getLogo()));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.provider_feature_list_item, parent, false);
        return new FeatureViewHolder(view);
    }

    /**
     * View holder.
     */
    final class FeatureViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row widget with id feature in provider_feature_list_item, refilled on each bind.
         */
        final TextSummaryItem featureView;

        FeatureViewHolder(View view) {
            super(view);

            this.featureView = view.findViewById(R.id.feature);
        }
    }
}
