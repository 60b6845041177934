/*
 * Builders of this kind place a caller-supplied contentView into the template's dialog body.
 */
package com.torlanex.android.ui.dialog.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class DialogInputBuilder extends BaseDialog {

    public abstract static class DialogBuilderBase<D extends BaseDialog, B extends DialogBuilderBase> extends DialogBuilder<D, B> {
        /**
         * It is added during createAndShow, so it has to be assigned before then.
         */
        public View contentView;

        public DialogBuilderBase(Context context) {
            super(context);
        }

        @Override
        protected final void fillContent(D dialog, ViewGroup viewGroup) {
            // The content matches the body's width and wraps its height.
            viewGroup.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public DialogInputBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }
}
