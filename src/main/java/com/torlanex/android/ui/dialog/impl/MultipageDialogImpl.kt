/*
 * Implements a multi-page dialog as a full-screen activity. A builder collects pages, the dialog
 * settings and a resume listener. Its start() stores them in companion-object fields and launches
 * the activity class, and the activity reads those fields. After each resume the first page is
 * shown once, with a slide-from-bottom scene transition. showPage animates the current content
 * out, swaps in the new page's scene with ResizeFadeInTransition, and then wires that page's
 * listeners through setupPage. dismiss slides the layout down, clears the shared fields and
 * finishes with a fade, so only one dialog's state is held at a time.
 */
package com.torlanex.android.ui.dialog.impl

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.transition.Scene
import android.transition.TransitionInflater
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.core.app.ActivityOptionsCompat
import com.torlanex.android.R
import com.torlanex.android.events.EventsTracker
import com.torlanex.android.events.model.Action
import com.torlanex.android.events.model.Event
import com.torlanex.android.model.enums.Theme
import com.torlanex.android.model.events.EventsCategory
import com.torlanex.android.ui.ThemedActivity
import com.torlanex.android.ui.dialog.MultipageDialog
import com.torlanex.android.ui.utils.ViewAnimations
import org.apache.commons.collections4.CollectionUtils
import org.slf4j.LoggerFactory

/**
 * The builder starts whatever class its activityClass names, so activities launched that way are
 * expected to extend this open class.
 */
open class MultipageDialogImpl<S : MultipageDialog.DialogSettings> : ThemedActivity(), MultipageDialog<S> {

    /**
     * Every dialog uses the same full-screen style, whatever theme is passed in.
     */
    final override fun getThemeResId(theme: Theme): Int = R.style.FullscreenDialogLight

    /**
     * Reads the value stored by the builder's start() in the shared companion field, so it
     * reflects the most recently started dialog rather than state owned by this instance.
     */
    final override val settings: S

        @Suppress("UNCHECKED_CAST")
        get() = currentSettings as S

    private lateinit var dialogLayout: ViewGroup

    /**
     * Set on the first dismiss so that back presses or outside taps during the slide-down
     * animation do not start it again.
     */
    private var dismissing = false

    /**
     * onPostResume fires on every resume, so this flag keeps the opening page from being
     * re-entered, for example after returning from another activity.
     */
    private var transitionStarted = false

    final override fun showPage(pageId: Int) {
        runOnUiThread {
            // Pins the current height so the container does not collapse while old content is
            // removed and the new scene is swapped in.
            dialogLayout.minimumHeight = dialogLayout.height

            // Tracks an open event only when that page was given an event name, and does so before
            // any animation runs.
            layoutBundles?.firstOrNull { it.id == pageId }?.eventName?.let {
                EventsTracker.instance().track(Event.create(EventsCategory.DIALOG, Action.Default.OPEN, it))
            }

            val layoutRemoveAnimator = ViewAnimations.createAnimator(dialogLayout)
            layoutRemoveAnimator.addListener(object : Animator.AnimatorListener {

                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // The scene swap waits for the removal animator to end, so the new page's
                    // views exist only from this point on.
                    val sceneForLayout = Scene.getSceneForLayout(dialogLayout, pageId, this@MultipageDialogImpl)
                    // The fade starts 300 ms after the resize begins, just as the 300 ms resize
                    // finishes, so the page settles after 500 ms in total. If the height does not
                    // change, the transition drops its delay to zero and skips the resize.
                    val transition = ResizeFadeInTransition(R.id.dialog_layout)
                    transition.resizeDuration = 300
                    transition.fadeStartDelay = 300
                    transition.fadeDuration = 200
                    TransitionManager.go(sceneForLayout, transition)
                    // Must follow TransitionManager.go so that findViewById in setupPage resolves
                    // views of the newly entered layout.
                    setupPage(pageId)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            layoutRemoveAnimator.start()
        }
    }

    override fun cancel() = dismiss()

    override fun dismiss() {
        runOnUiThread {
            if (dismissing) {
                return@runOnUiThread
            }
            dismissing = true
            // Moves the top edge down to the bottom edge over 300 ms, shrinking the layout to zero
            // height before the activity finishes.
            val down = ObjectAnimator.ofInt(dialogLayout, "top", dialogLayout.top, dialogLayout.bottom)
            down.duration = 300
            down.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) = finishWithFade()

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            down.start()
            // The shared fields are cleared at once, while the animation is still running. Any
            // later setupPage or showLayout then finds no bundles and returns.
            layoutBundles = null
            currentSettings = null
            resumeListener = null
        }
    }

    /**
     * Back goes through the animated dismiss. finishWithFade later calls super.onBackPressed to
     * actually finish.
     */
    override fun onBackPressed() = dismiss()

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.dialog_template_multipage)
        // The template layout must contain dialog_layout, or this throws.
        dialogLayout = findViewById<ViewGroup>(R.id.dialog_layout)!!
        // A tap on the area outside the dialog content dismisses it.
        findViewById<View>(R.id.empty)?.setOnClickListener { dismiss() }
        // Makes the status bar transparent and lets content draw behind it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        actionBar?.hide()
    }

    override fun onPostResume() {
        super.onPostResume()
        try {
            @Suppress("UNCHECKED_CAST")
            val listener = resumeListener as? MultipageDialog.DialogResumeListener<S>
            listener?.onResume(this)
        } catch (e: Exception) {
            LOG.error("Error occured while OnResume listener running", e)
        }

        // The 100 ms delay gives the window time to lay out before the first scene is entered.
        Handler().postDelayed({ runOnUiThread { showLayout() } }, 100)
    }

    private fun showLayout() {
        // The flag is set before the empty check, so a dialog started with no pages does not retry
        // on later resumes.
        if (transitionStarted)
            return

        transitionStarted = true

        if (CollectionUtils.isEmpty(layoutBundles)) {
            LOG.warn("Warning: layout resources are null or empty during dialog opening")
            return
        }

        // The first page in builder order is the opening page. A page's position comes from the
        // first builder call that named its layout id.
        val layoutBundle = layoutBundles!![0]

        val sceneForLayout = Scene.getSceneForLayout(dialogLayout, layoutBundle.id, this)

        val transition = TransitionInflater.from(this).inflateTransition(R.transition.from_bottom).setDuration(300)
        TransitionManager.go(sceneForLayout, transition)
        setupPage(layoutBundle.id)
    }

    private fun finishWithFade() {
        // Calls the superclass directly because the overridden onBackPressed would reach dismiss,
        // which returns early once dismissing is set.
        super.onBackPressed()
        // Replaces the default exit animation of the finishing activity with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    @Suppress("UNCHECKED_CAST")
    private fun setupPage(pageId: Int) {
        try {
            // An unknown page id, or bundles already cleared by dismiss, makes this a no-op.
            // Otherwise the page's layout listener runs before the button listeners are attached.
            val layoutBundle = layoutBundles?.firstOrNull { it.id == pageId } ?: return
            (layoutBundle.layoutListener as? MultipageDialog.DialogLayoutListener<S>)?.onLayoutSetted(dialogLayout, this)

            try {
                // Bindings whose view is not in the current layout are skipped silently.
                val bindings = layoutBundle.buttons as? ArrayList<ButtonBinding<S>>
                bindings?.forEach {
                    val button = findViewById<View>(it.viewId)
                    button?.setOnClickListener(ButtonClickListener(it, this))
                }
            } catch (e: Exception) {
                LOG.error("An error occurred while OnClickListeners set", e)
            }

        } catch (e: Exception) {
            // Errors from the layout listener are logged here, so a failing page setup never
            // propagates out of the transition callback.
            LOG.error("Error occurred while dialog changing processes", e)
        }

    }

    internal class ButtonBinding<S : MultipageDialog.DialogSettings>(val viewId: Int, var listener: MultipageDialog.DialogButtonListener<out S>)

    /**
     * One record per layout id. Its fields are mutable so later builder calls can fill them in.
     */
    internal class LayoutBundle<S : MultipageDialog.DialogSettings>(val id: Int, var layoutListener: MultipageDialog.DialogLayoutListener<S>? = null, var buttons: ArrayList<ButtonBinding<S>>? = null,
                       var eventName: String? = null)

    /**
     * Builder methods all key pages by layout id, creating a page on first mention and updating it
     * afterwards, and each returns this for chaining.
     */
    abstract class BaseBuilder<S : MultipageDialog.DialogSettings>(activity: Activity, settings: S) : MultipageDialog.DialogBuilder<S> {

        private val activity: Activity
        private val settings: S
        private var dialogListener: MultipageDialog.DialogResumeListener<S>? = null
        private val pages: ArrayList<LayoutBundle<S>>

        protected abstract val activityClass: Class<*>

        init {
            this.pages = ArrayList()
            this.activity = activity
            this.settings = settings
        }

        final override fun addButton(layoutId: Int, viewId: Int, listener: MultipageDialog.DialogButtonListener<S>): MultipageDialog.DialogBuilder<S> {
            val buttonBinding = MultipageDialogImpl.ButtonBinding(viewId, listener)

            val layout = pages.firstOrNull { it.id == layoutId }
            if (layout != null) {
                if (layout.buttons != null) {
                    // If a view id is bound twice on the same page, the first listener is kept and
                    // the later one is ignored.
                    if (layout.buttons!!.firstOrNull { it.viewId == viewId } == null)
                        layout.buttons!!.add(buttonBinding)
                } else {
                    layout.buttons = arrayListOf(buttonBinding)
                }
            } else {
                // A button registered for a page that does not exist yet creates that page with no
                // layout listener or event name.
                pages.add(MultipageDialogImpl.LayoutBundle(layoutId, buttons = arrayListOf(buttonBinding)))
            }
            return this
        }

        final override fun setLayout(layoutId: Int, listener: MultipageDialog.DialogLayoutListener<S>): MultipageDialog.DialogBuilder<S> {
            val layout = pages.firstOrNull { it.id == layoutId }
            if (layout != null) {
                // A second setLayout for the same id replaces the earlier listener.
                layout.layoutListener = listener
            } else {
                pages.add(MultipageDialogImpl.LayoutBundle(layoutId, listener))
            }
            return this
        }

        final override fun setEventName(layoutId: Int, eventName: String?): MultipageDialog.DialogBuilder<S> {
            val layout = pages.firstOrNull { it.id == layoutId }
            if (layout != null) {
                layout.eventName = eventName
            } else {
                pages.add(MultipageDialogImpl.LayoutBundle(layoutId, eventName = eventName))
            }
            return this
        }

        final override fun setResumeListener(listener: MultipageDialog.DialogResumeListener<S>): MultipageDialog.DialogBuilder<S> {
            this.dialogListener = listener
            return this
        }

        /**
         * Must run before the launched activity reaches onPostResume, since that is where the
         * stored fields are read. Starting another dialog first overwrites them.
         */
        final override fun start() {
            val intent = Intent(activity, activityClass)
            val options = ActivityOptionsCompat.makeCustomAnimation(activity, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()

            // Stores the builder's own list without copying it, so builder calls made after
            // start() still change what the dialog sees.
            layoutBundles = pages as ArrayList<LayoutBundle<*>>
            currentSettings = settings
            resumeListener = dialogListener

            activity.startActivity(intent, options)
        }
    }

    companion object {

        private val LOG = LoggerFactory.getLogger(MultipageDialogImpl::class.java)

        /**
         * Companion fields are shared by every dialog instance and hold one dialog's configuration
         * at a time.
         */
        private var layoutBundles: ArrayList<LayoutBundle<*>>? = null

        private var currentSettings: MultipageDialog.DialogSettings? = null

        private var resumeListener: MultipageDialog.DialogResumeListener<*>? = null

    }
}
