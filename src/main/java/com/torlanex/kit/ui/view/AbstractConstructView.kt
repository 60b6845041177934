/*
 * A horizontal layout base that inflates a subclass-supplied layout and fills its optional start
 * icon, title, summary and note views from styled XML attributes. Construction reads every
 * attribute into fields first, then inflates the layout, then runs init(), which looks views up by
 * id and applies the stored values; any view the layout lacks is simply skipped. Enabling is split
 * in two: a disabled view with a message stays clickable and shows that message through its own
 * internal click listener, while the caller's listener is held separately and only runs otherwise.
 */
package com.torlanex.kit.ui.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import com.torlanex.kit.extensions.context.useStyledAttributes
import com.torlanex.kit.ui.R
import com.torlanex.kit.ui.extensions.getDimension
import com.torlanex.kit.ui.extensions.getDrawableCompat
import com.torlanex.kit.ui.extensions.views.setAnchors
import com.torlanex.kit.ui.extensions.views.setSpacing
import com.torlanex.kit.ui.extensions.views.style
import com.torlanex.kit.ui.messages.builders.ViewMessageBuilder

/**
 * Custom [LinearLayout] which has ability to show a start icon [Drawable],
 * title, summary and note texts.
 */
abstract class AbstractConstructView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
    @LayoutRes
    private val layoutRes: Int,
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Message shown on click while disabled; it is cleared whenever the view is enabled, so it
     * only exists in the disabled state.
     */
    private var disabledMessage: String? = null

    /**
     * Null when the inflated layout has no view with the matching id; every use goes through a
     * safe call for that reason.
     */
    protected var titleView: TextView? = null
    protected var summaryView: TextView? = null

    private var noteView: TextView? = null
    private var startIconView: ImageView? = null
    private var onClickListener: OnClickListener? = null

    /**
     * Attributes
     */
    protected var titleText: CharSequence? = null
    private var titleColor = 0

    private var titleSize = 0f
    private var titleStyle = 0
    protected var titleAllCaps = false

    private var summaryText: CharSequence? = null
    private var summaryColor = 0

    private var summarySize = 0f

    /**
     * Margin and padding fields marked this way hold resource ids from getResourceId, not pixels,
     * and are passed unresolved to setSpacing; zero means no resource.
     */
    @DimenRes
    private var summaryMarginTop = 0
    private var summaryStyle = 0
    private var summaryAllCaps = false

    private var noteText: CharSequence? = null
    private var noteColor = 0

    @DimenRes
    private var noteMarginTop = 0

    private var noteSize = 0f

    private var noteStyle = 0

    /**
     * Holds a raw visibility int read from attributes and applied to the note view as is, even
     * when no note text is set.
     */
    private var noteVisibility = View.GONE
    private var noteAllCaps = false

    /**
     * Pixel size truncated from a float dimension; zero keeps whatever size the layout gives the
     * icon.
     */
    protected var startIconSize = 0
    private var startIcon: Drawable? = null

    protected var startIconVerticalGravity = 0

    protected var startIconMarginStart = 0
    protected var startIconMarginEnd = 0

    @DimenRes
    protected var startIconMarginTop = 0

    @DimenRes
    protected var startIconMarginBottom = 0

    /**
     * Padding resource ids for the wrapper with id text_views_wrapper, applied by
     * applyTextPadding.
     */
    private var textPaddingStart = 0
    private var textPaddingEnd = 0
    private var textPaddingTop = 0
    private var textPaddingBottom = 0

    /**
     * Attributes must be read before inflation because the init steps copy these fields onto the
     * inflated views. The fields above are initialised before this block runs, so moving them
     * below it would overwrite the parsed values. Subclass overrides of these methods run before
     * the subclass's own property initialisers.
     */
    init {
        inflateAttributes(attrs, defStyleAttr, defStyleRes)
        LayoutInflater.from(context).inflate(layoutRes, this)
        init()
    }

    /**
     * Reads the current text from the view rather than summaryText, so it reflects later
     * setSummary calls and is null if the layout has no summary view.
     */
    val summary: CharSequence?
        get() {
            return summaryView?.text
        }

    /**
     * Subclasses may read more attributes but must call super so the base fields are filled before
     * init() uses them.
     */
    @CallSuper
    protected open fun inflateAttributes(
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int,
    ) {
        val context = context
        context.useStyledAttributes(
            attrs,
            R.styleable.AbstractConstructView,
            defStyleAttr,
            defStyleRes,
        ) {
            // title
            titleText = getString(R.styleable.AbstractConstructView_title_text)
            titleColor = getColor(R.styleable.AbstractConstructView_title_color, 0)
            titleSize =
                getDimension(R.styleable.AbstractConstructView_title_size, context, R.dimen.kit_main_text_size)
            titleStyle = getInt(R.styleable.AbstractConstructView_title_style, Typeface.NORMAL)
            titleAllCaps = getBoolean(R.styleable.AbstractConstructView_title_all_caps, false)

            // summary
            summaryText = getString(R.styleable.AbstractConstructView_summary_text)
            summaryColor = getColor(R.styleable.AbstractConstructView_summary_color, 0)
            summarySize =
                getDimension(R.styleable.AbstractConstructView_summary_size, context, R.dimen.kit_summary_text_size)
            summaryMarginTop = getResourceId(R.styleable.AbstractConstructView_summary_margin_top, 0)
            summaryStyle = getInt(R.styleable.AbstractConstructView_summary_style, Typeface.NORMAL)
            summaryAllCaps = getBoolean(R.styleable.AbstractConstructView_summary_all_caps, false)

            // note
            noteText = getString(R.styleable.AbstractConstructView_note_text)
            noteColor = getColor(R.styleable.AbstractConstructView_note_color, 0)
            noteMarginTop = getResourceId(R.styleable.AbstractConstructView_note_margin_top, 0)
            noteSize = getDimension(R.styleable.AbstractConstructView_note_size, context, R.dimen.kit_summary_text_size)
            noteStyle = getInt(R.styleable.AbstractConstructView_note_style, Typeface.NORMAL)
            noteVisibility = getInt(R.styleable.AbstractConstructView_note_visibility, View.GONE)
            noteAllCaps = getBoolean(R.styleable.AbstractConstructView_note_all_caps, false)

            //icons
            startIcon = getDrawableCompat(R.styleable.AbstractConstructView_start_icon)
            // No default dimension is given here, so an absent attribute yields zero and leaves
            // the icon's layout size alone.
            startIconSize =
                getDimension(R.styleable.AbstractConstructView_start_icon_size, context).toInt()
            startIconVerticalGravity =
                getInt(R.styleable.AbstractConstructView_start_icon_vertical_gravity, 0)
            startIconMarginStart = getResourceId(R.styleable.AbstractConstructView_start_icon_margin_start, 0)
            startIconMarginEnd = getResourceId(R.styleable.AbstractConstructView_start_icon_margin_end, 0)
            startIconMarginTop = getResourceId(R.styleable.AbstractConstructView_start_icon_margin_top, 0)
            startIconMarginBottom = getResourceId(R.styleable.AbstractConstructView_start_icon_margin_bottom, 0)

            //paddings
            textPaddingStart = getResourceId(R.styleable.AbstractConstructView_text_padding_start, 0)
            textPaddingEnd = getResourceId(R.styleable.AbstractConstructView_text_padding_end, 0)
            textPaddingTop = getResourceId(R.styleable.AbstractConstructView_text_padding_top, 0)
            textPaddingBottom = getResourceId(R.styleable.AbstractConstructView_text_padding_bottom, 0)
        }
    }

    /**
     * Order matters only in that every field must already hold its attribute value; each step
     * finds its own view independently.
     */
    @CallSuper
    protected open fun init() {
        initStartIcon()
        initTitle()
        initSummary()
        initNote()
        applyTextPadding()
        // Setting the listener through super also makes the view clickable, so clicks always reach
        // this wrapper and the public setOnClickListener only swaps the inner listener.
        super.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                if (!isAttachedToWindow) {
                    return
                }
                // When disabled with a non-blank message, setEnabled keeps the underlying view
                // enabled, so isEnabled is true here and the message is shown instead of calling
                // the listener.
                if (disabledMessage?.isNotEmpty() == true && isEnabled) {
                    ViewMessageBuilder(v).apply {
                        message = disabledMessage!!
                    }.create().show()
                } else {
                    onClickListener?.onClick(v)
                }
            }
        })
    }

    /**
     * Text is only assigned when an attribute supplied one, so the layout's own text is kept
     * otherwise.
     */
    protected open fun initTitle() {
        titleView = findViewById<TextView?>(R.id.title)?.apply {
            this.style(titleColor, titleSize, titleStyle, titleAllCaps)
            titleText?.let { titleText -> text = titleText }
        }
    }

    /**
     * A missing summary attribute hides the view instead of leaving empty space.
     */
    protected open fun initSummary() {
        summaryView = findViewById<TextView?>(R.id.summary)?.apply {
            style(summaryColor, summarySize, summaryStyle, summaryAllCaps)
            setSpacing(marginTop = summaryMarginTop)
            val summary = summaryText
            if (summary == null) {
                visibility = View.GONE
            } else {
                text = summary
            }
        }
    }

    /**
     * Text is assigned even when null, and visibility comes solely from the note_visibility
     * attribute rather than from whether text exists.
     */
    private fun initNote() {
        noteView = findViewById<TextView?>(R.id.note)?.apply {
            text = noteText
            style(noteColor, noteSize, noteStyle, noteAllCaps)
            setSpacing(marginTop = noteMarginTop)
            visibility = noteVisibility
        }
    }

    /**
     * Runs first in init() and ends by showing or hiding the icon according to whether a start
     * icon drawable was supplied.
     */
    protected fun initStartIcon() {
        startIconView = findViewById<ImageView?>(R.id.start_icon)?.apply {
            if (startIconSize != 0) {
                layoutParams.height = startIconSize
                layoutParams.width = startIconSize
            }
            // Gravity value 1 anchors the icon to the text wrapper without vertical margins
            setAnchors(
                if (startIconVerticalGravity == 1) R.id.text_views_wrapper else 0
            )
            // Arguments are start, top, end and bottom margin resource ids; for gravity 1 top and
            // bottom become zero, otherwise both configured margins apply.
            setSpacing(
                startIconMarginStart, if (startIconVerticalGravity != 1)
                    startIconMarginTop else 0,
                startIconMarginEnd,
                if (startIconVerticalGravity == 1)
                    0 else startIconMarginBottom
            )
            setIcon(startIcon)
        }
    }

    /**
     * A zero id is ignored, leaving the current summary untouched instead of hiding it.
     */
    fun setSummary(@StringRes summary: Int) {
        if (summary != 0) {
            setSummary(context.getString(summary))
        }
    }

    fun setSummaryVisibility(visibility: Int) {
        summaryView?.visibility = visibility
    }

    /**
     * Null hides the view and any other value, including an empty string, makes it visible.
     */
    fun setSummary(summary: String?) {
        summaryView?.text = summary
        summaryView?.visibility = if (summary == null) View.GONE else VISIBLE
    }

    fun setNote(@StringRes noteId: Int) {
        if (noteId != 0) {
            setNote(context.getString(noteId))
        }
    }

    /**
     * Same null rule as setSummary: null hides the note, anything else shows it, overriding the
     * attribute visibility.
     */
    fun setNote(noteText: String?) {
        noteView?.text = noteText
        noteView?.visibility = if (noteText == null) View.GONE else VISIBLE
    }

    /**
     * Stores the text in titleText as well so subclasses reading that field see the change; a zero
     * id does nothing and visibility is never touched.
     */
    open fun setTitle(@StringRes title: Int) {
        if (title != 0) {
            val titleString = context.getString(title)
            titleText = titleString
            titleView?.text = titleString
        }
    }

    open fun setTitle(title: String?) {
        titleText = title
        titleView?.text = titleText
    }

    /**
     * A zero message id makes the whole call a no-op, including the enabled state.
     */
    fun setEnabled(enabled: Boolean, @StringRes disabledMessage: Int) {
        if (disabledMessage != 0) {
            setEnabled(enabled, context.getString(disabledMessage))
        }
    }

    /**
     * Disables the view and sets disabled message
     * @param enabled enabling view
     * @param disableMessage when view will be disabled user see this message after clicking.
     *                       Pass null or empty string for not showing the message
     */
    fun setEnabled(enabled: Boolean, disableMessage: String?) {
        // The message is stored before isEnabled is set because the setEnabled override reads it
        // to decide whether the view stays clickable.
        this.disabledMessage = if (enabled) null else disableMessage
        isEnabled = enabled
    }

    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            this.disabledMessage = null
        }
        // Example: disabled with message "Locked" keeps the view itself enabled so clicks show the
        // message; disabled with null or blank disables it fully. Children always take the
        // requested state, so they render as disabled either way.
        super.setEnabled(if (!enabled) !disabledMessage.isNullOrBlank() else true)
        startIconView?.isEnabled = enabled
        titleView?.isEnabled = enabled
        summaryView?.isEnabled = enabled
        noteView?.isEnabled = enabled
    }

    /**
     * Returns null when the layout has no start icon view, otherwise Unit.
     */
    fun setStartIcon(@DrawableRes iconId: Int): Unit? = startIconView?.setIcon(iconId)

    /**
     * Zero hides the icon; any other id sets the image and shows it.
     */
    protected fun ImageView.setIcon(@DrawableRes iconId: Int) {
        if (iconId != 0) {
            setImageResource(iconId)
            if (visibility != VISIBLE) {
                visibility = VISIBLE
            }
        } else {
            visibility = View.GONE
        }
    }

    fun setStartIcon(drawable: Drawable?): Unit? = startIconView?.setIcon(drawable)

    /**
     * Null hides the icon instead of clearing the image, so the previous drawable remains set but
     * invisible.
     */
    protected fun ImageView.setIcon(icon: Drawable?) {
        if (icon == null) {
            visibility = View.GONE
        } else {
            setImageDrawable(icon)
            if (visibility != VISIBLE) {
                visibility = VISIBLE
            }
        }
    }

    /**
     * Final so subclasses cannot replace the internal listener installed in init(); the stored
     * listener is called from it only when no disabled message applies.
     */
    final override fun setOnClickListener(l: OnClickListener?) {
        this.onClickListener = l
    }

    /**
     * Padding values are resource ids handed to setSpacing; the wrapper is optional and skipped if
     * absent.
     */
    private fun applyTextPadding() {
        findViewById<LinearLayout?>(R.id.text_views_wrapper)?.apply {
            setSpacing(
                paddingStart = textPaddingStart,
                paddingTop = textPaddingTop,
                paddingEnd = textPaddingEnd,
                paddingBottom = textPaddingBottom
            )
        }
    }
}
