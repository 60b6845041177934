package com.torlanex.android.ui.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.torlanex.android.model.enums.Theme;
import com.torlanex.android.service.PreferencesService;
import com.torlanex.android.ui.other.ThemeProvider;
import com.torlanex.commons.text.TextUtils2;
import com.torlanex.commons.util.PluralForms;
import com.torlanex.kit.compatibility.CompatibilityChecks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for theme and locale management
 */
public class ThemeLocaleUtils {

    private static final Logger log = LoggerFactory.getLogger(ThemeLocaleUtils.class);

    /**
     * Gets attribute value fro theme.
     *
     * @param context Context to fetch theme from
     * @param attrId Attribute ID
     * @return Int value of requested attribute
     */
    public static int getThemeAttrData(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The result of the lookup is ignored. If the attribute is missing, this returns 0, the
        // default data of a new TypedValue.
        theme.resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }

    /**
     * Applies theme to the whole application.
     *
     * @return current theme
     */
    public static int applyTheme(Context c, ThemeProvider themeProvider, PreferencesService preferencesService) {
        Theme theme = preferencesService.getTheme();
        Theme resolvedTheme = resolveSystemTheme(theme);
        // setTheme only affects views inflated afterwards, so this must run before the layout is
        // set.
        c.setTheme(themeProvider.getThemeResId(resolvedTheme));
        // Returns the ordinal of the resolved theme, which is never SYSTEM when SYSTEM was stored.
        // The value depends on the enum's declaration order.
        return resolvedTheme.ordinal();
    }

    public static Theme resolveSystemTheme(Theme theme) {
        if (theme == Theme.SYSTEM) {
            // This reads the device-wide night-mode bits, not the app's own configuration.
            boolean darkMode = (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            return (darkMode) ? Theme.DARK : Theme.LIGHT;
        }
        return theme;
    }

    /**
     * Gets plural summary text for items in collection
     *
     * @param context Application context
     * @param pluralsResourceId Plurals resource ID
     * @param zeroSummaryResourceId String resource for zero-items case
     * @param collection Collection or items with size
     * @return Plural summary text where count of items determined by collection size
     */
    public static String getPluralSummaryForCollection(Context context, int pluralsResourceId, int zeroSummaryResourceId, Collection collection) {
        // A null collection counts as zero items.
        return getPluralSummary(context, pluralsResourceId, zeroSummaryResourceId, CollectionUtils.isEmpty(collection) ? 0 : collection.size());
    }

    /**
     * Gets plural summary text for items in collection
     *
     * @param context Application context
     * @param pluralsResourceId Plurals resource ID
     * @param zeroSummaryResourceId String resource for zero-items case
     * @param itemCount Int count of items
     * @return Plural summary text where count of items determined by collection size
     */
    public static String getPluralSummary(Context context, int pluralsResourceId, int zeroSummaryResourceId, int itemCount) {
        // Zero uses its own string instead of a plural form. Negative counts go on to
        // pluralisation.
        if (itemCount == 0)
            return context.getString(zeroSummaryResourceId);

        String plural = PluralForms.pluralize(itemCount, Locale.getDefault(),
            TextUtils2.split(context.getString(pluralsResourceId), ",", true));

        // Example: 3 items with forms "item,items" gives "3 items" in English.
        return  String.format(Locale.getDefault(), "%d %s", itemCount, plural);
    }

    /**
     * Returns ISO language code
     *
     * @param languageCode Language Code
     * @return ISO language code
     */
    private static String getLanguageCode(String languageCode) {
        // Example: "en_US" gives "en" and "EN" gives "en". Null stays null.
        return StringUtils.lowerCase(StringUtils.substringBefore(languageCode, "_"));
    }

    /**
     * Gets list of user languages language codes
     *
     * @return List of user languages language codes
     */
    public static List<String> getInputLanguages(Context context) {
        List<String> inputCodes = new ArrayList<>();
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                return inputCodes;
            }
            List<InputMethodInfo> inputMethods = inputMethodManager.getEnabledInputMethodList();

            for (InputMethodInfo inputMethod : inputMethods) {
                List<InputMethodSubtype> subMethods = inputMethodManager.getEnabledInputMethodSubtypeList(inputMethod, true);
                for (InputMethodSubtype subType : subMethods) {
                    // getLanguageTag is only available from Nougat, so older versions fall back to
                    // getLocale.
                    String language = CompatibilityChecks.isNougatOrNewer()
                        ? subType.getLanguageTag() : subType.getLocale();
                    log.info("Input subMethod {} {}", subType.getMode(), language);
                    if (!"keyboard".equals(subType.getMode())) {
                        // Support only keyboards
                        continue;
                    }

                    String code = getLanguageCode(new Locale(language.replace('-', '_')).getLanguage());
                    // Blank codes are skipped, and each language is added once, in the order the
                    // enabled input methods list them.
                    if (StringUtils.isNotBlank(code) && !inputCodes.contains(code))
                        inputCodes.add(code);
                }
            }
        } catch (Exception e) {
            // Any failure here still returns the codes collected so far, followed by the system
            // language.
            log.warn("Cannot get user input languages\r\n", e);
        }

        String systemLanguageCode = getLanguageCode(Locale.getDefault().getLanguage());
        // The system language is always included and comes last unless an input method already
        // added it, so the list is never empty.
        if (!inputCodes.contains(systemLanguageCode)) {
            inputCodes.add(systemLanguageCode);
        }
        return inputCodes;
    }

}
