/*
 * Turns a typed license key or a set of account credentials into an ActivationResult through
 * ApiClient, then maps each result to a reaction on screen. activateWithCredentials authorizes
 * first. It lets a caller-supplied ResponseChecker judge the AuthResponse, and only on SUCCESS
 * does it pass the access token into activateLicenseKey. handleResult switches on the result:
 * purchase dialogs for the two license shortage cases, the confirmation screen for TWO_FA,
 * enabling DNS filtering and autostart followed by navigation on SUCCESS, and an error message
 * otherwise. The dialog helpers build everything through DialogFactory's alert builder and open
 * the purchase page from its positive button.
 */
package com.torlanex.android.ui.activation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torlanex.android.AppComponents;
import com.torlanex.android.R;
import com.torlanex.android.api.ApiClient;
import com.torlanex.android.api.dto.AuthResponse;
import com.torlanex.android.api.dto.LicenseResponse;
import com.torlanex.android.function.BooleanProvider;
import com.torlanex.android.function.ValueSupplier;
import com.torlanex.android.helpers.HelpUrlBuilder;
import com.torlanex.android.dns.service.DnsService;
import com.torlanex.android.model.enums.ActivationResult;
import com.torlanex.android.ui.LicenseActivity;
import com.torlanex.android.ui.OnboardingActivity;
import com.torlanex.android.ui.dialog.DialogFactory;
import com.torlanex.android.ui.utils.NavigationHelper;
import com.torlanex.android.ui.utils.SnackbarHelper;
import com.torlanex.commons.function.Callback;

final class ActivationActions {
    /**
     * Lets callers decide what an authorization response means before any license work starts;
     * only a SUCCESS verdict leads to activation.
     */
    interface ResponseChecker {
        ActivationResult checkResponse(AuthResponse response);
    }

    /**
     * Three sentinel LicenseResponse values map one to one onto results. Any other response gives
     * its license to premiumService, and premiumService's result is returned. For example,
     * NO_LICENSES returns NO_LICENSES, and no activation is attempted.
     */
    static ActivationResult activateLicenseKey(Context context, String licenseKey) {
        AppComponents component = AppComponents.getInstance(context);
        LicenseResponse licenseResponse = ApiClient.getInstance().requestLicense(component.applicationService.getApplicationId(), licenseKey);

        if (licenseResponse == LicenseResponse.ERROR) {
            return ActivationResult.ERROR;
        }
        if (licenseResponse == LicenseResponse.LICENSES_MAXED_OUT) {
            return ActivationResult.LICENSES_MAXED_OUT;
        }
        if (licenseResponse == LicenseResponse.NO_LICENSES) {
            return ActivationResult.NO_LICENSES;
        }
        // The license key returned by the server, not the one passed in, is what gets activated; a
        // response without one counts as ERROR.
        licenseKey = licenseResponse.getLicense();
        if (licenseKey == null) {
            return ActivationResult.ERROR;
        }
        return component.premiumService.activatePremiumWithLicenseKey(licenseKey);
    }

    static ActivationResult activateWithCredentials(String username, String password, String twoFactorCode, Context context, ResponseChecker responseChecker) {
        AuthResponse authResponse = ApiClient.getInstance().authorize(username, password, twoFactorCode);
        // A null context or a null response ends the attempt with ERROR before the checker is
        // consulted.
        if (context == null || authResponse == null) {
            return ActivationResult.ERROR;
        }
        ActivationResult activationResult = responseChecker.checkResponse(authResponse);
        // Any verdict other than SUCCESS is returned unchanged. On SUCCESS the access token is
        // used as the license key, so the final result is whatever activateLicenseKey returns.
        return activationResult != ActivationResult.SUCCESS ? activationResult : activateLicenseKey(context, authResponse.getAccessToken());
    }

    private static void showConfirmDialog(final Context context, int titleId, int messageId, int buttonTextId) {
        // Builds and shows the dialog at once, with the given title and message, a positive button
        // that opens the purchase page and a Cancel button; inside this class it is reached only
        // through runOnUiThread.
        new DialogFactory.DialogBuilder.AlertDialogBuilder(context).setTitle(titleId).setMessage(messageId).setPositiveButton(buttonTextId, (dialogInterface, which) -> openPurchasePage(context, dialogInterface, which)).setCancelButton().createAndShow();
    }

    private static void openPurchasePage(Context context, DialogInterface dialogInterface, int which) {
        // Only the context and the fixed tag passed to HelpUrlBuilder shape the opened URL.
        NavigationHelper.openUrl(context, HelpUrlBuilder.getPurchaseUrl(context, "purchase_dialog"));
    }

    private static void showGenericError(View view) {
        SnackbarHelper.showShortMessage(view, R.string.progressGenericErrorText);
    }

    private static void showGenericErrorText(View view) {
        SnackbarHelper.showShortMessage(view, R.string.progressGenericErrorText);
    }

    private static void showNoLicensesDialog(final Activity activity) {
        showConfirmDialog(activity, R.string.no_licenses_dialog_title, R.string.no_licenses_dialog_message, R.string.buy_license);
    }

    private static void showNoMoreSlotsDialog(final Activity activity, final int messageId) {
        showConfirmDialog(activity, R.string.no_more_slots_dialog_title, messageId, R.string.buy_new_license);
    }

    private static void reportMessage(Callback<String> callback, Activity activity, ActivationResult activationResult) {
        // Resolves the result's own message resource to text and hands it to the caller's
        // callback, which in ActivationFragment is showError.
        callback.accept(activity.getString(activationResult.getMessageId()));
    }

    /**
     * Dialogs and snackbars are posted through runOnUiThread, but the SUCCESS and TWO_FA branches
     * start activities on the calling thread. valueSupplier is read only in the TWO_FA branch, and
     * only when twoFactorAllowed is true.
     */
    static void handleResult(final Activity activity, final ActivationResult activationResult, final View view, final Callback<String> callback, ValueSupplier<Bundle> valueSupplier, boolean twoFactorAllowed) {
        switch (activationResult) {
            case LICENSES_MAXED_OUT:
                // A result that carries its own message id shows that text in the slots dialog;
                // otherwise the default no_more_slots message is used.
                int messageId = activationResult.hasMessageId() ? activationResult.getMessageId() : R.string.no_more_slots_dialog_message;
                activity.runOnUiThread(() -> showNoMoreSlotsDialog(activity, messageId));
                return;
            case NO_LICENSES:
                activity.runOnUiThread(() -> showNoLicensesDialog(activity));
                return;
            case TWO_FA:
                // A second authentication step is completed on the confirmation screen when allowed
                if (twoFactorAllowed) {
                    // The supplied bundle becomes the extras of the confirmation screen, so the
                    // fields it holds are carried over to that screen.
                    NavigationHelper.launchActivityWithExtras(activity, ActivationConfirmationActivity.class, valueSupplier.get());
                    return;
                } else {
                    activity.runOnUiThread(() -> showGenericError(view));
                    return;
                }
            case SUCCESS:
                DnsService dnsService = AppComponents.getInstance(activity).dnsService;
                // Filtering and autostart are switched on before navigating, so the next screen
                // sees them already set.
                dnsService.setDnsFilteringEnabled(true);
                AppComponents.getInstance(activity).preferencesService.setAutostart(true);
                // The onboarding flag chooses between OnboardingActivity and LicenseActivity, and
                // finish removes the activation screen from the back stack.
                NavigationHelper.launchActivity(activity, AppComponents.getInstance(activity).preferencesService.isOnboardingNeeded() ? OnboardingActivity.class : LicenseActivity.class);
                activity.finish();
                return;
            case ERROR:
                // An ERROR with a message id goes to the callback as text; one without an id shows
                // the generic snackbar anchored on view.
                if (activationResult.hasMessageId()) {
                    activity.runOnUiThread(() -> reportMessage(callback, activity, activationResult));
                    return;
                } else {
                    activity.runOnUiThread(() -> showGenericErrorText(view));
                    return;
                }
            // Any other result value leaves the screen unchanged.
            default:
                return;
        }
    }

    static void setButtonEnabled(Button button, BooleanProvider booleanProvider) {
        // The provider is read once, so the button state reflects the fields only at this moment.
        button.setEnabled(booleanProvider.get());
    }
}
