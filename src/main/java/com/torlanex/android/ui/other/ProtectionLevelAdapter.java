/*
 * Shows the stealth mode protection levels as radio rows. Each row's title and summary come from
 * string arrays indexed by the level's ordinal. The adapter keeps the selected level and an
 * enabled flag, and both setters redraw every row. A tapped row is selected and reported to the
 * listener only when the rows are enabled, a listener is set, the listener reports protection as
 * on, and the row differs from the current selection.
 */
package com.torlanex.android.ui.other;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlanex.android.R;
import com.torlanex.android.model.enums.StealthModeProtectionLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * The list of stealth mode protection levels with the selected one marked. A level can be picked
 * only while the items are enabled and the listener says the protection is on.
 */
public class ProtectionLevelAdapter extends RecyclerView.Adapter<ProtectionLevelAdapter.LevelHolder> {

    private static final Logger LOG = LoggerFactory.getLogger(ProtectionLevelAdapter.class);

    /**
     * Told about a picked level; asked whether levels can be picked.
     */
    public interface ProtectionLevelListener {
        void onProtectionLevelSelected(StealthModeProtectionLevel level);

        boolean isProtectionEnabled();
    }

    /**
     * While this is null, taps on rows are ignored.
     */
    public ProtectionLevelListener listener;

    private final LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, and row positions index into it.
     */
    private final List<StealthModeProtectionLevel> levels;
    /**
     * Null means no row shows as checked.
     */
    private StealthModeProtectionLevel selectedLevel;
    private boolean itemsEnabled = true;

    public ProtectionLevelAdapter(Context context, List<StealthModeProtectionLevel> levels) {
        this.inflater = LayoutInflater.from(context);
        this.levels = levels;
    }

    public void setSelectedLevel(StealthModeProtectionLevel level) {
        selectedLevel = level;
        // Rebinding every row unchecks the previously selected radio as well as checking the new
        // one.
        notifyDataSetChanged();
    }

    public void setItemsEnabled(boolean enabled) {
        itemsEnabled = enabled;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LevelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LevelHolder(inflater.inflate(R.layout.protection_level_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LevelHolder holder, int position) {
        StealthModeProtectionLevel level = levels.get(position);
        Context context = holder.itemView.getContext();
        // Both arrays must follow the enum order and have an entry for every level; for example,
        // the level with ordinal 2 reads the third title and the third summary.
        holder.title.setText(context.getResources().getStringArray(R.array.stealth_mode_level_titles)[level.ordinal()]);
        holder.summary.setText(context.getResources().getStringArray(R.array.stealth_mode_level_summaries)[level.ordinal()]);
        holder.radio.setChecked(level == selectedLevel);
        holder.itemView.setEnabled(itemsEnabled);
        holder.radio.setEnabled(itemsEnabled);
        holder.title.setEnabled(itemsEnabled);
        holder.summary.setEnabled(itemsEnabled);
        // The listener is set again on each bind, so a recycled row reports the level it shows
        // now.
        holder.itemView.setOnClickListener(view -> onLevelClicked(level));
    }

    private void onLevelClicked(StealthModeProtectionLevel level) {
        // Reselecting the current level does nothing, so the listener hears only about real
        // changes.
        if (!itemsEnabled || listener == null || !listener.isProtectionEnabled() || level == selectedLevel) {
            return;
        }
        LOG.debug("Protection level {} picked", level);
        // The selection is updated before the listener runs, so the listener sees the rows already
        // redrawn with the new mark.
        setSelectedLevel(level);
        listener.onProtectionLevelSelected(level);
    }

    @Override
    public int getItemCount() {
        return levels.size();
    }

    static class LevelHolder extends RecyclerView.ViewHolder {
        final RadioButton radio;
        final TextView title;
        final TextView summary;

        LevelHolder(View itemView) {
            super(itemView);
            radio = itemView.findViewById(R.id.radio);
            title = itemView.findViewById(R.id.title);
            summary = itemView.findViewById(R.id.summary);
        }
    }
}
