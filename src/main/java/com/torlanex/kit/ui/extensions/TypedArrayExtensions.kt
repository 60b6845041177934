package com.torlanex.kit.ui.extensions

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import androidx.annotation.DimenRes

/**
 * The dimension at [index] in pixels; when absent, the dimension resource [defaultRes], or 0 when
 * that is 0 too.
 */
fun TypedArray.getDimension(index: Int, context: Context, @DimenRes defaultRes: Int = 0): Float {
    val default = if (defaultRes != 0) context.resources.getDimension(defaultRes) else 0f
    return getDimension(index, default)
}

/**
 * The drawable at [index], or null when the attribute is absent.
 */
fun TypedArray.getDrawableCompat(index: Int): Drawable? =
    if (hasValue(index)) getDrawable(index) else null
