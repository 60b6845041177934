/*
 * Builds and shows app dialogs from a shared template layout. DialogBuilder collects the title,
 * the message, up to three buttons, listeners and style flags through chained setters.
 * createAndShow, also behind create, obtains the dialog from the subclass's createDialog with
 * DialogTheme. During onboarding it adds a Cancel button when no negative button was set. It
 * inflates the template, lets the subclass fill the body, and then applies cancelability,
 * listeners and window placement. Dialogs sit at the bottom in portrait and in the centre
 * otherwise. The dialog itself can fade a preloader beside the title in and out.
 */
package com.torlanex.android.ui.dialog.impl;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.torlanex.android.R;
import com.torlanex.android.onboarding.OnboardingState;
import com.torlanex.android.ui.dialog.Dialog;
import com.torlanex.android.ui.utils.ViewHelper;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseDialog extends AppCompatDialog implements Dialog {
    /**
     * Fade length in milliseconds for showPreloader and hidePreloader.
     */
    private final int animationDuration = 500;

    /**
     * D is the dialog type that createDialog produces; B is the concrete builder type, which every
     * setter returns through an unchecked cast so that chained calls keep the subclass's methods.
     */
    public abstract static class DialogBuilder<D extends BaseDialog, B extends Dialog.Builder> implements Dialog.Builder {
        protected final Context context;
        private String positiveText;
        private String negativeText;
        public CharSequence message;
        public String title;
        public DialogInterface.OnDismissListener dismissListener;
        public DialogInterface.OnCancelListener cancelListener;
        public DialogInterface.OnShowListener showListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private String neutralText;
        /**
         * One flag controls both back-press cancelling and cancelling by a touch outside the
         * dialog.
         */
        public boolean cancelable = true;
        /**
         * Zero keeps the colour defined by the layout; any other value is applied as a colour, not
         * as a resource id.
         */
        private int positiveTextColor = 0;
        /**
         * Selects the orange template family in setupContent; orange layouts get no rounded
         * outline clipping.
         */
        private boolean orangeStyle = false;
        public boolean showPreloaderFlag = false;
        /**
         * Set when the first button becomes visible in setupButton; later buttons read it to
         * decide whether to show their divider.
         */
        private boolean buttonShown = false;
        public int negativeTextColor = 0;
        public boolean transparentContent = false;
        public boolean buttonsAtop = false;
        /**
         * Decides both the window placement and whether the outline extends past the bottom edge.
         */
        Dialog.Gravity gravity;

        protected abstract D createDialog(Context context, int themeResId);

        protected abstract void fillContent(D dialog, ViewGroup viewGroup);

        DialogBuilder(Context context) {
            gravity = Dialog.Gravity.CENTER;
            this.context = context;
            // In portrait orientation dialogs are anchored to the bottom of the screen
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                gravity = Dialog.Gravity.BOTTOM;
            }
        }

        /**
         * The caller's listener runs first; the dialog is then dismissed only if asked and still
         * showing, so a listener that already dismissed it causes no second dismiss. Only the
         * negative button passes dismiss as true.
         */
        private static void onButtonClick(DialogInterface.OnClickListener onClickListener, BaseDialog dialog, int which, boolean dismiss, View view) {
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
            if (dismiss && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        private static void onCancelClicked(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
        }

        public final B setOkButton() {
            // The OK label comes with a listener that simply dismisses the dialog.
            setPositiveButtonText(context.getString(R.string.ok), (dialogInterface, which) -> onOkClicked(dialogInterface, which));
            return (B) this;
        }

        private static void onOkClicked(DialogInterface dialogInterface, int which) {
            dialogInterface.dismiss();
        }

        public final B setCancelButton() {
            // The negative button dismisses the dialog in onButtonClick as well, so Cancel closes
            // it even without this listener.
            this.negativeText = context.getString(R.string.cancel);
            this.negativeListener = (dialogInterface, which) -> onCancelClicked(dialogInterface, which);
            return (B) this;
        }

        public final B setNegativeButtonText(String text, DialogInterface.OnClickListener onClickListener) {
            negativeText = text;
            negativeListener = onClickListener;
            return (B) this;
        }

        public final B setPositiveButtonText(String text, DialogInterface.OnClickListener onClickListener) {
            positiveText = text;
            positiveListener = onClickListener;
            return (B) this;
        }

        /**
         * textColor goes straight to setTextColor, so it must be a resolved colour value.
         */
        public final B setPositiveButtonColored(int textId, int textColor, DialogInterface.OnClickListener onClickListener) {
            setPositiveButtonText(context.getString(textId), onClickListener);
            positiveTextColor = textColor;
            return (B) this;
        }

        @Override
        public final B setNegativeColor(int color) {
            negativeTextColor = color;
            return (B) this;
        }

        public final B setNeutralButton(int textId, DialogInterface.OnClickListener onClickListener) {
            neutralText = context.getString(textId);
            neutralListener = onClickListener;
            return (B) this;
        }

        @Override
        public final B setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            dismissListener = onDismissListener;
            return (B) this;
        }

        @Override
        public final B setPositiveButton(int textId, DialogInterface.OnClickListener onClickListener) {
            setPositiveButtonText(context.getString(textId), onClickListener);
            return (B) this;
        }

        @Override
        public final B setNegativeButton(int textId, DialogInterface.OnClickListener onClickListener) {
            setNegativeButtonText(context.getString(textId), onClickListener);
            return (B) this;
        }

        @Override
        public final B setTitle(int titleId) {
            // An id of 0 leaves any earlier title untouched instead of clearing it.
            if (titleId != 0) {
                title = context.getString(titleId);
            }
            return (B) this;
        }

        @Override
        public final B setMessage(int messageId) {
            // As with the title, an id of 0 keeps the current message.
            if (messageId != 0) {
                message = context.getString(messageId);
            }
            return (B) this;
        }

        /**
         * Listeners are set only when present, so the dialog keeps its own defaults for the rest.
         */
        private void applyDialogSettings(D dialog) {
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            if (showListener != null) {
                dialog.setOnShowListener(showListener);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            Window window = dialog.getWindow();
            if (window != null) {
                // Bottom dialogs fill the width and slide with DialogAnimation. Centered ones wrap
                // their content.
                if (gravity == Dialog.Gravity.BOTTOM) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setGravity(android.view.Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.DialogAnimation);
                } else {
                    window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    window.setGravity(android.view.Gravity.CENTER);
                }
            }
        }

        private void setupContent(D dialog) {
            // The two flags pick one of four templates; for example, orangeStyle true and
            // buttonsAtop false give dialog_template_orange.
            int layoutId = orangeStyle ? buttonsAtop ? R.layout.dialog_template_orange_buttons_atop : R.layout.dialog_template_orange
                    : buttonsAtop ? R.layout.dialog_template_buttons_atop : R.layout.dialog_template;
            ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null, false);
            if (!orangeStyle) {
                // The outline provider plus setClipToOutline gives the root rounded corners with
                // the radius_normal dimension.
                root.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public final void getOutline(View view, Outline outline) {
                        // In pixels the dimension passes through unchanged as the corner radius.
                        int applyDimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, DialogBuilder.this.context.getResources().getDimension(R.dimen.radius_normal), DialogBuilder.this.context.getResources().getDisplayMetrics());
                        // For bottom dialogs the rectangle runs one radius below the view, so the
                        // bottom corners fall outside it and only the top ones look rounded. With
                        // a height of 400 and a radius of 16, the rect spans 0 to 416.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + (gravity == Dialog.Gravity.BOTTOM ? applyDimension : 0), (float) applyDimension);
                    }
                });
                root.setClipToOutline(true);
            }
            if (buttonsAtop) {
                // With buttons on top, the scroll elevation is recomputed after every layout
                // change of the root.
                root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onContentLayoutChange(dialog, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            }
            // The subclass fills the body before the title and message are set, using the same
            // inflated root.
            fillContent(dialog, root.findViewById(R.id.dialog_body));
            TextView textView = root.findViewById(R.id.title);
            setTextOrHide(textView, title);
            // A hidden title hides its whole row, so the preloader can appear only beside a
            // visible title.
            if (textView.getVisibility() == View.GONE) {
                // A title that is hidden also hides the preloader row, so the preloader flag has
                // no effect without a title.
                root.findViewById(R.id.title_layout).setVisibility(View.GONE);
            } else if (showPreloaderFlag) {
                root.findViewById(R.id.preloader).setVisibility(View.VISIBLE);
            }
            setTextOrHide(root.findViewById(R.id.message), message);
            // The call order sets which visible button comes first and so gets no divider.
            setupButton(positiveText, root, dialog, positiveListener, positiveTextColor, R.id.positive_button, R.id.positive_divider, DialogInterface.BUTTON_POSITIVE, false);
            setupButton(negativeText, root, dialog, negativeListener, negativeTextColor, R.id.negative_button, R.id.negative_divider, DialogInterface.BUTTON_NEGATIVE, true);
            setupButton(neutralText, root, dialog, neutralListener, 0, R.id.neutral_button, R.id.neutral_divider, DialogInterface.BUTTON_NEUTRAL, false);
            if (transparentContent) {
                ViewGroup content = root.findViewById(R.id.dialog_content);
                if (content != null) {
                    content.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                    content.setVerticalScrollBarEnabled(false);
                }
            }
            dialog.setContentView(root);
        }

        /**
         * Blank text leaves the button as the layout defines it, so unset buttons are neither
         * labelled nor given a listener.
         */
        private void setupButton(String text, View view, D dialog, DialogInterface.OnClickListener onClickListener, int textColor, int buttonId, int dividerId, int which, boolean dismiss) {
            if (StringUtils.isNotBlank(text)) {
                Button button = view.findViewById(buttonId);
                button.setText(text);
                button.setOnClickListener(clicked -> onButtonClick(onClickListener, dialog, which, dismiss, clicked));
                if (textColor != 0) {
                    button.setTextColor(textColor);
                }
                button.setVisibility(View.VISIBLE);
                View divider = view.findViewById(dividerId);
                // A divider is shown only in front of buttons that follow an already visible one
                if (buttonShown) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                buttonShown = true;
            }
        }

        private static void setTextOrHide(TextView textView, CharSequence charSequence) {
            if (StringUtils.isNotBlank(charSequence)) {
                textView.setText(charSequence);
                // LinkMovementMethod makes links in spanned text tappable, which is why
                // CharSequence is accepted and not only String.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                return;
            }
            // Empty or whitespace-only text hides the view completely instead of leaving a blank
            // line.
            textView.setVisibility(View.GONE);
        }

        private static void onContentLayoutChange(BaseDialog dialog, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The content and button views are looked up through the dialog, which already holds
            // the root as its content view.
            ViewHelper.applyScrollElevation(dialog.findViewById(R.id.dialog_content), dialog.findViewById(R.id.dialog_buttons));
        }

        private D buildDialog() {
            D dialog = createDialog(context, R.style.DialogTheme);
            // Only a negative button that was never set is replaced; one set explicitly is kept
            // during onboarding.
            if (OnboardingState.isActive(context) && negativeText == null) {
                setCancelButton();
            }
            // Content is built before settings are applied, and showing waits for createAndShow.
            setupContent(dialog);
            applyDialogSettings(dialog);
            return dialog;
        }

        @Override
        public final Dialog create() {
            // create also shows the dialog, so callers get an already visible dialog.
            return createAndShow();
        }

        public final D createAndShow() {
            D dialog = buildDialog();
            dialog.show();
            return dialog;
        }
    }

    @Override
    public void showPreloader() {
        // The fade runs only if setupContent made the preloader visible; visibility itself is
        // never changed here, only alpha.
        View preloader = findViewById(R.id.preloader);
        if (preloader != null && preloader.getVisibility() == View.VISIBLE) {
            preloader.animate().setDuration(animationDuration).alpha(1.0f).start();
        }
    }

    @Override
    public void hidePreloader() {
        View preloader = findViewById(R.id.preloader);
        // Alpha falls to zero but the view stays VISIBLE, so showPreloader can fade it back in.
        if (preloader != null && preloader.getVisibility() == View.VISIBLE) {
            preloader.animate().setDuration(animationDuration).alpha(0.0f).start();
        }
    }

    BaseDialog(Context context, int theme) {
        super(context, theme);
    }
}
