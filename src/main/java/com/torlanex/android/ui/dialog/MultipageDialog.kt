package com.torlanex.android.ui.dialog

import android.view.ViewGroup

/**
 * A dialog that shows one page (a layout) at a time and switches between them; its builder
 * registers the pages, the buttons on them and the listeners, and starts it.
 */
interface MultipageDialog<S : MultipageDialog.DialogSettings> {

    /**
     * The values the builder was given, shared by the listeners of every page.
     */
    val settings: S

    /**
     * Switches to the page of this layout id.
     */
    fun showPage(pageId: Int)

    fun cancel()

    fun dismiss()

    /**
     * The values a dialog's listeners share.
     */
    interface DialogSettings

    fun interface DialogResumeListener<S : DialogSettings> {
        fun onResume(dialog: MultipageDialog<S>)
    }

    fun interface DialogLayoutListener<S : DialogSettings> {
        /**
         * Called when the page is on screen, with the view that holds it.
         */
        fun onLayoutSetted(layout: ViewGroup, dialog: MultipageDialog<S>)
    }

    fun interface DialogButtonListener<S : DialogSettings> {
        fun onClick(dialog: MultipageDialog<S>)
    }

    interface DialogBuilder<S : DialogSettings> {
        /**
         * Binds a button of a page: a tap on the view with this id calls the listener.
         */
        fun addButton(layoutId: Int, viewId: Int, listener: DialogButtonListener<S>): DialogBuilder<S>

        fun setLayout(layoutId: Int, listener: DialogLayoutListener<S>): DialogBuilder<S>

        /**
         * The analytics label sent when the page opens; null sends none.
         */
        fun setEventName(layoutId: Int, eventName: String?): DialogBuilder<S>

        fun setResumeListener(listener: DialogResumeListener<S>): DialogBuilder<S>

        /**
         * Opens the dialog on its first page.
         */
        fun start()
    }
}
