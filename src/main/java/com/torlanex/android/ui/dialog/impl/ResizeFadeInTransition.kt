/*
 * Animates the page change inside the dialog container. The view whose id is mDialogId has its top
 * edge animated from its old to its new position. Every other view present in the end scene fades
 * from alpha 0 to 1 after fadeStartDelay. The capture methods record bounds, and the start height
 * is compared in captureEndValues. If the height is unchanged, fadeStartDelay becomes zero, which
 * removes the resize and starts the fades immediately.
 */
package com.torlanex.android.ui.dialog.impl

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.transition.Transition
import android.transition.TransitionValues
import android.view.ViewGroup

/**
 * Special transition that changes height of the view in the mDialogId group and fade in a wrapping split element.
 * Without resizing it looks ugly.
 */
internal class ResizeFadeInTransition(private val mDialogId: Int) : Transition() {

    /**
     * Resize transition duration
     */
    var resizeDuration: Long = 500

    /**
     * Fade transition duration
     */
    var fadeDuration: Long = 300

    /**
     * Delay before fade transition
     */
    var fadeStartDelay: Long = 500

    /**
     * Height of the container at start capture. Zero means it has not been captured.
     */
    private var mStartHeight = 0

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        if (startValues != null && endValues != null) {
            val startView = startValues.view
            if (startView.id == mDialogId) {
                // A zero delay means captureEndValues found the height unchanged, so no resize is
                // animated for the container.
                if (fadeStartDelay == 0L)
                    return null

                val endView = endValues.view
                val startBounds = startValues.values[PROPNAME_SAVED_BOUNDS] as Rect
                val endBounds = endValues.values[PROPNAME_SAVED_BOUNDS] as Rect
                val startTop = startBounds.top
                val endTop = endBounds.top
                // Places the view at its old top before the animator starts, avoiding a frame
                // drawn at the new position.
                endView.top = startTop
                return ObjectAnimator.ofInt(endView, "top", startTop, endTop).setDuration(resizeDuration)
            }
        }
        // Applies to every view with end values that did not take the resize branch.
        endValues?.view?.let {
            it.alpha = 0f
            val anim = ObjectAnimator.ofFloat(it, "alpha", 0f, 1f)
                    .setDuration(fadeDuration)
            anim.startDelay = fadeStartDelay
            return anim
        }
        return null
    }

    override fun captureEndValues(transitionValues: TransitionValues?) {
        // For example, a container that is 400 px tall both before and after the swap sets the
        // delay to 0. This setting stays on the instance for later captures.
        if (mStartHeight != 0 && transitionValues != null && transitionValues.view != null && transitionValues.view.id == mDialogId
                && transitionValues.view.height == mStartHeight) {
            fadeStartDelay = 0
        }
        saveBounds(transitionValues)
    }

    override fun captureStartValues(transitionValues: TransitionValues?) {
        if (transitionValues != null && transitionValues.view != null && transitionValues.view.id == mDialogId) {
            mStartHeight = transitionValues.view.height
        }
        saveBounds(transitionValues)
    }

    companion object {

        private fun saveBounds(transition: TransitionValues?) {
            if (transition != null) {
                val view = transition.view
                // Views with zero width and height get no saved bounds.
                if (view == null || view.height == 0 && view.width == 0)
                    return
                transition.values[PROPNAME_SAVED_BOUNDS] = Rect(view.left, view.top, view.right, view.bottom)
            }
        }

        private const val PROPNAME_SAVED_BOUNDS = "adguard:resizeFadeInTransition:bounds"
    }
}
