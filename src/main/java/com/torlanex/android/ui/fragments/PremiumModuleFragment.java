package com.torlanex.android.ui.fragments;

import android.view.View;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torlanex.android.AppComponents;
import com.torlanex.android.ui.PremiumModuleActivity;
import com.torlanex.android.ui.other.SwitchTextItem;

/**
 * Base of the fragments of a premium module (Extensions). The subclass binds the master switch,
 * the premium warning and the description in onViewCreated; on every resume the host's title is
 * set, the switch shows whether the module is on, and the premium state is applied as in
 * {@link PremiumModuleActivity#setupPremium}.
 */
public abstract class PremiumModuleFragment extends Fragment {

    protected SwitchTextItem switchItem;
    protected View premiumWarning;
    protected View descriptionWrapper;

    /**
     * @return the title of the host screen
     */
    @StringRes
    public abstract int getTitleResId();

    /**
     * @return true when the module is switched on
     */
    public abstract boolean isModuleEnabled();

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity == null || switchItem == null) {
            return;
        }
        activity.setTitle(getTitleResId());
        boolean premium = AppComponents.getInstance(activity).premiumService.isPremium();
        switchItem.setChecked(premium && isModuleEnabled());
        PremiumModuleActivity.setupPremium(switchItem, premiumWarning, descriptionWrapper, premium);
    }
}
