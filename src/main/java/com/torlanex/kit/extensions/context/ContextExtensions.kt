package com.torlanex.kit.extensions.context

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet

/**
 * Obtains the styled attributes of [attrs], runs [block] on them and recycles them.
 */
fun <R> Context.useStyledAttributes(
    set: AttributeSet?,
    attrs: IntArray,
    defStyleAttr: Int,
    defStyleRes: Int,
    block: TypedArray.() -> R,
): R {
    val typedArray = obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes)
    try {
        return typedArray.block()
    } finally {
        typedArray.recycle()
    }
}
