package com.torlanex.android.ui.dialog.impl;

import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Shared dialog shell. The preloader fades in and out over 500 ms.
 */
public abstract class BaseDialog extends AppCompatDialog implements Dialog {
    private final int animationDuration = 500;

    /**
     * B is the concrete builder type. Setters return this through an unchecked cast so calls can
     * be chained.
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
        public boolean cancelable = true;
        private int positiveTextColor = 0;
        private boolean orangeStyle = false;
        public boolean showPreloaderFlag = false;
        private boolean buttonShown = false;
        public int negativeTextColor = 0;
        public boolean transparentContent = false;
        public boolean buttonsAtop = false;
        Dialog.Gravity gravity;

        protected abstract D createDialog(Context context, int themeResId);

        protected abstract void fillContent(D dialog, ViewGroup viewGroup);

        DialogBuilder(Context context) {
            gravity = Dialog.Gravity.CENTER;
            this.context = context;
            // In portrait orientation dialogs are anchored to the bottom of the screen
            int i = context.getResources().getConfiguration().orientation == 1 ? 1 : 0;
            if (i != 0) {
                gravity = Dialog.Gravity.BOTTOM;
            }
        }

        /**
         * The listener runs before the optional dismiss. The isShowing check covers listeners that
         * already dismissed the dialog. Only the negative button passes dismiss as true.
         */
        private static void onButtonClick(DialogInterface.OnClickListener onClickListener, BaseDialog dialog, int which, boolean dismiss, View view) {
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
            if (dismiss && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        private static void onCancelClicked(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }

        public final B setOkButton() {
            setPositiveButtonText(context.getString(R.string.ok), (dialogInterface, i) -> onOkClicked(dialogInterface, i));
            return (B) this;
        }

        private static void onOkClicked(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }

        public final B setCancelButton() {
            this.negativeText = context.getString(R.string.cancel);
            this.negativeListener = (dialogInterface, i) -> onCancelClicked(dialogInterface, i);
            return (B) this;
        }

        public final B setNegativeButtonText(String str, DialogInterface.OnClickListener onClickListener) {
            negativeText = str;
            negativeListener = onClickListener;
            return (B) this;
        }

        public final B setPositiveButtonText(String str, DialogInterface.OnClickListener onClickListener) {
            positiveText = str;
            positiveListener = onClickListener;
            return (B) this;
        }

        public final B setPositiveButtonColored(int i, int i2, DialogInterface.OnClickListener onClickListener) {
            setPositiveButtonText(context.getString(i), onClickListener);
            positiveTextColor = i2;
            return (B) this;
        }

        @Override
        public final B setNegativeColor(int i) {
            negativeTextColor = i;
            return (B) this;
        }

        public final B setNeutralButton(int i, DialogInterface.OnClickListener onClickListener) {
            neutralText = context.getString(i);
            neutralListener = onClickListener;
            return (B) this;
        }

        @Override
        public final B setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            dismissListener = onDismissListener;
            return (B) this;
        }

        @Override
        public final B setPositiveButton(int i, DialogInterface.OnClickListener onClickListener) {
            setPositiveButtonText(context.getString(i), onClickListener);
            return (B) this;
        }

        @Override
        public final B setNegativeButton(int i, DialogInterface.OnClickListener onClickListener) {
            setNegativeButtonText(context.getString(i), onClickListener);
            return (B) this;
        }

        /**
         * A resource id of 0 leaves the current title unchanged.
         */
        @Override
        public final B setTitle(int i) {
            if (i != 0) {
                title = context.getString(i);
            }
            return (B) this;
        }

        @Override
        public final B setMessage(int i) {
            // A resource id of 0 leaves the current message unchanged.
            if (i != 0) {
                message = context.getString(i);
            }
            return (B) this;
        }

        private void applyDialogSettings(D dialog) {
            // One cancelable flag controls both the back key and touches outside the dialog.
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);
            DialogInterface.OnCancelListener onCancelListener = cancelListener;
            if (onCancelListener != null) {
                dialog.setOnCancelListener(onCancelListener);
            }
            DialogInterface.OnShowListener onShowListener = showListener;
            if (onShowListener != null) {
                dialog.setOnShowListener(onShowListener);
            }
            DialogInterface.OnDismissListener onDismissListener = dismissListener;
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }
            Window window = dialog.getWindow();
            if (window != null) {
                // Bottom dialogs fill the width (-1, MATCH_PARENT) and slide with DialogAnimation.
                // Centered ones wrap their content (-2). Gravity 80 is BOTTOM and 17 is CENTER.
                if (gravity == Dialog.Gravity.BOTTOM) {
                    window.setLayout(-1, -2);
                    window.setGravity(80);
                    window.setWindowAnimations(R.style.DialogAnimation);
                } else {
                    window.setLayout(-2, -2);
                    window.setGravity(17);
                }
            }
        }

        private void setupContent(D dialog) {
            // One of four templates is picked from orangeStyle crossed with buttonsAtop.
            int layoutId = orangeStyle ? buttonsAtop ? R.layout.dialog_template_orange_buttons_atop : R.layout.dialog_template_orange
                    : buttonsAtop ? R.layout.dialog_template_buttons_atop : R.layout.dialog_template;
            ViewGroup viewGroup2 = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null, false);
            if (!orangeStyle) {
                viewGroup2.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public final void getOutline(View view, Outline outline) {
                        // Unit 0 is pixels, so the dimension passes through unchanged as the
                        // corner radius.
                        int applyDimension = (int) TypedValue.applyDimension(0, DialogBuilder.this.context.getResources().getDimension(R.dimen.radius_normal), DialogBuilder.this.context.getResources().getDisplayMetrics());
                        // For bottom dialogs the rectangle reaches one radius below the view, so
                        // only the top corners look rounded. For example, a view 400 px high with
                        // a 16 px radius gives a 416 px rectangle.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + (gravity == Dialog.Gravity.BOTTOM ? applyDimension : 0), (float) applyDimension);
                    }
                });
                viewGroup2.setClipToOutline(true);
            }
            if (buttonsAtop) {
                // Scroll elevation between content and buttons is reapplied on every layout
                // change.
                viewGroup2.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onContentLayoutChange(dialog, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            }
            fillContent(dialog, (ViewGroup) viewGroup2.findViewById(R.id.dialog_body));
            TextView textView = (TextView) viewGroup2.findViewById(R.id.title);
            setTextOrHide(textView, title);
            // 8 is GONE. A hidden title hides its whole row, so the preloader can appear only
            // beside a visible title.
            if (textView.getVisibility() == 8) {
                viewGroup2.findViewById(R.id.title_layout).setVisibility(8);
            } else if (showPreloaderFlag) {
                viewGroup2.findViewById(R.id.preloader).setVisibility(0);
            }
            setTextOrHide((TextView) viewGroup2.findViewById(R.id.message), message);
            // The values -1, -2 and -3 are DialogInterface's positive, negative and neutral button
            // ids. The call order sets which visible button comes first and so gets no divider.
            setupButton(positiveText, viewGroup2, dialog, positiveListener, positiveTextColor, R.id.positive_button, R.id.positive_divider, -1, false);
            setupButton(negativeText, viewGroup2, dialog, negativeListener, negativeTextColor, R.id.negative_button, R.id.negative_divider, -2, true);
            setupButton(neutralText, viewGroup2, dialog, neutralListener, 0, R.id.neutral_button, R.id.neutral_divider, -3, false);
            if (transparentContent) {
                ViewGroup viewGroup3 = (ViewGroup) viewGroup2.findViewById(R.id.dialog_content);
                if (viewGroup3 != null) {
                    viewGroup3.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                    viewGroup3.setVerticalScrollBarEnabled(false);
                }
            }
            dialog.setContentView(viewGroup2);
        }

        /**
         * Blank text leaves the button as the layout defines it. A nonzero color overrides the
         * template's text color.
         */
        private void setupButton(String str, View view, D dialog, DialogInterface.OnClickListener onClickListener, int i, int i2, int i3, int i4, boolean z) {
            int i5 = i2;
            if (StringUtils.isNotBlank(str)) {
                Button button = (Button) view.findViewById(i5);
                button.setText(str);
                button.setOnClickListener(clicked -> onButtonClick(onClickListener, dialog, i4, z, clicked));
                if (i != 0) {
                    button.setTextColor(i);
                }
                button.setVisibility(0);
                View findViewById = view.findViewById(i3);
                // A divider is shown only in front of buttons that follow an already visible one
                if (buttonShown) {
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    return;
                }
                buttonShown = true;
            }
        }

        /**
         * Null or blank text hides the view. Links in shown text become clickable.
         */
        private static void setTextOrHide(TextView textView, CharSequence charSequence) {
            if (StringUtils.isNotBlank(charSequence)) {
                textView.setText(charSequence);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                return;
            }
            textView.setVisibility(8);
        }

        private static void onContentLayoutChange(BaseDialog dialog, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            ViewHelper.applyScrollElevation(dialog.findViewById(R.id.dialog_content), dialog.findViewById(R.id.dialog_buttons));
        }

        private D buildDialog() {
            D createDialog = createDialog(context, R.style.DialogTheme);
            // During onboarding a dialog without a negative button gets a cancel button added.
            if (OnboardingState.isActive(context) && negativeText == null) {
                setCancelButton();
            }
            // Content must exist before the window settings are applied.
            setupContent(createDialog);
            applyDialogSettings(createDialog);
            return createDialog;
        }

        /**
         * create() also shows the dialog.
         */
        @Override
        public final Dialog create() {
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
        View findViewById = findViewById(R.id.preloader);
        // The animation runs only if the builder made the preloader visible. Otherwise the call
        // does nothing.
        if (findViewById != null && findViewById.getVisibility() == 0) {
            findViewById.animate().setDuration(500).alpha(1.0f).start();
        }
    }

    @Override
    public void hidePreloader() {
        View findViewById = findViewById(R.id.preloader);
        if (findViewById != null && findViewById.getVisibility() == 0) {
            findViewById.animate().setDuration(500).alpha(0.0f).start();
        }
    }

    BaseDialog(Context context, int theme) {
        super(context, theme);
    }
}
