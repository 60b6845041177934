package com.torlanex.android.ui;

import android.view.View;

import com.torlanex.android.AppComponents;
import com.torlanex.android.ui.other.SwitchTextItem;
import com.torlanex.android.ui.utils.ViewHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the screens of a premium module (Stealth mode). The subclass binds the module's master
 * switch, the premium warning footer and the description; on every resume the premium state is
 * applied to them: without premium the switch cannot be turned on and taps on it, the footer and
 * the description open PremiumPromoActivity.
 */
public class PremiumModuleActivity extends ThemedActivity {

    private static final Logger LOG = LoggerFactory.getLogger(PremiumModuleActivity.class);

    protected SwitchTextItem switchItem;
    /** The premium warning footer (R.id.premium_warning), shown only without premium. */
    protected View footerView;
    /** The module's description (R.id.description_wrapper). */
    protected View detailsView;

    @Override
    public void onResume() {
        super.onResume();
        setupPremium(switchItem, footerView, detailsView, AppComponents.getInstance(this).premiumService.isPremium());
    }

    /**
     * Applies the premium state to a module's views. Without premium the switch is shown off and
     * is not clickable, and taps on its row, the footer and the description open the premium
     * promo; with premium the footer is hidden and the promo listeners are removed.
     */
    public static void setupPremium(SwitchTextItem switchItem, View footerView, View detailsView, boolean premium) {
        LOG.debug("Premium module views set up, premium {}", premium);
        View.OnClickListener promoListener = premium ? null : view -> PremiumPromoActivity.start(view.getContext());
        if (!premium) {
            switchItem.setChecked(false);
        }
        // setupColorMarker makes the switch clickable; setupPremium, called after it, decides.
        switchItem.setupColorMarker(null, promoListener);
        ViewHelper.setupPremiumItem(switchItem, footerView, footerView, premium);
        if (detailsView != null) {
            detailsView.setOnClickListener(promoListener);
            detailsView.setClickable(!premium);
        }
    }
}
