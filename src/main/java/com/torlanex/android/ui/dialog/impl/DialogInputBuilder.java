package com.torlanex.android.ui.dialog.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class DialogInputBuilder extends BaseDialog {

    /**
     * Builder whose body is a caller-supplied contentView. contentView must be set before the
     * dialog is built.
     */
    public abstract static class DialogBuilderBase<D extends BaseDialog, B extends DialogBuilderBase> extends DialogBuilder<D, B> {
        public View contentView;

        public DialogBuilderBase(Context context) {
            super(context);
        }

        @Override
        protected final void fillContent(D dialog, ViewGroup viewGroup) {
            // -1 and -2 make the content match the body's width and wrap its height.
            viewGroup.addView(contentView, -1, -2);
        }
    }

    public DialogInputBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }
}
