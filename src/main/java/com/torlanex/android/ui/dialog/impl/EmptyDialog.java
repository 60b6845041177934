/*
 * Builders of this kind add nothing to the template's body, so only the title, message and buttons
 * appear.
 */
package com.torlanex.android.ui.dialog.impl;

import android.content.Context;
import android.view.ViewGroup;

public abstract class EmptyDialog extends BaseDialog {

    public abstract static class EmptyDialogBuilder<D extends BaseDialog, B extends EmptyDialogBuilder> extends DialogBuilder<D, B> {
        public EmptyDialogBuilder(Context context) {
            super(context);
        }

        /**
         * Intentionally empty, so the body stays as inflated.
         */
        @Override
        protected final void fillContent(D dialog, ViewGroup viewGroup) {
        }
    }

    public EmptyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
