package com.torlanex.kit.ui.view

import android.content.Context
import android.util.AttributeSet
import com.torlanex.kit.ui.R

/**
 * The plain [AbstractConstructView]: start icon, title, summary and note in the kit's layout,
 * styled from the layout's attributes.
 */
class ConstructItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AbstractConstructView(context, attrs, 0, 0, R.layout.kit_construct_view)
