package com.torlanex.android.ui.dialog.impl

import android.view.View
import com.torlanex.android.ui.dialog.MultipageDialog
import org.slf4j.LoggerFactory

/**
 * Hands a tap on a page's button to the listener the builder bound to it, with the dialog.
 */
internal class ButtonClickListener<S : MultipageDialog.DialogSettings>(
    private val binding: MultipageDialogImpl.ButtonBinding<S>,
    private val dialog: MultipageDialogImpl<S>,
) : View.OnClickListener {

    override fun onClick(view: View) {
        try {
            @Suppress("UNCHECKED_CAST")
            (binding.listener as MultipageDialog.DialogButtonListener<S>).onClick(dialog)
        } catch (e: Exception) {
            LOG.error("The listener of button {} failed", view.id, e)
        }
    }

    private companion object {
        private val LOG = LoggerFactory.getLogger(ButtonClickListener::class.java)
    }
}
