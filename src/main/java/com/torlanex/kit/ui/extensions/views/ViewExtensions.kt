package com.torlanex.kit.ui.extensions.views

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.IdRes

/**
 * In a [RelativeLayout], aligns the top and bottom of this view with the sibling [anchorId], so
 * that it is centred on it; 0 removes the anchoring. Other parents are left alone.
 */
fun View.setAnchors(@IdRes anchorId: Int) {
    val params = layoutParams as? RelativeLayout.LayoutParams ?: return
    if (anchorId != 0) {
        params.addRule(RelativeLayout.ALIGN_TOP, anchorId)
        params.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId)
    } else {
        params.removeRule(RelativeLayout.ALIGN_TOP)
        params.removeRule(RelativeLayout.ALIGN_BOTTOM)
    }
    layoutParams = params
}

/**
 * Sets margins and paddings from dimension resources; a 0 id leaves that side as it is. Margins
 * need [ViewGroup.MarginLayoutParams].
 */
fun View.setSpacing(
    @DimenRes marginStart: Int = 0,
    @DimenRes marginTop: Int = 0,
    @DimenRes marginEnd: Int = 0,
    @DimenRes marginBottom: Int = 0,
    @DimenRes paddingStart: Int = 0,
    @DimenRes paddingTop: Int = 0,
    @DimenRes paddingEnd: Int = 0,
    @DimenRes paddingBottom: Int = 0,
) {
    fun px(@DimenRes id: Int, current: Int) = if (id != 0) resources.getDimensionPixelSize(id) else current

    (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
        params.marginStart = px(marginStart, params.marginStart)
        params.topMargin = px(marginTop, params.topMargin)
        params.marginEnd = px(marginEnd, params.marginEnd)
        params.bottomMargin = px(marginBottom, params.bottomMargin)
        layoutParams = params
    }
    setPaddingRelative(
        px(paddingStart, this.paddingStart),
        px(paddingTop, this.paddingTop),
        px(paddingEnd, this.paddingEnd),
        px(paddingBottom, this.paddingBottom),
    )
}

/**
 * Styles the text: [color] unless 0, size [sizePx] in pixels unless 0, typeface style
 * ([Typeface.BOLD] and so on) and all caps.
 */
fun TextView.style(@ColorInt color: Int, sizePx: Float, typefaceStyle: Int, allCaps: Boolean) {
    if (color != 0) {
        setTextColor(color)
    }
    if (sizePx > 0f) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
    }
    setTypeface(typeface, typefaceStyle)
    isAllCaps = allCaps
}
