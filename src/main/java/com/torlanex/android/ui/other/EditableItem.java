package com.torlanex.android.ui.other;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.torlanex.android.R;
import com.torlanex.kit.compatibility.CompatibilityChecks;

/**
 * Labelled text field with optional description and error lines. Attribute values are read and
 * the view fields assigned in the constructor, so an instance built in code is ready as well;
 * onFinishInflate binds them again when this item is inflated from XML.
 */
public class EditableItem extends LinearLayout {

    private String textTitle;
    private String textDescription;
    private String textError;
    private String textHint;

    private int maxLines;
    private int maxLength;
    private int inputType;

    private TextView descriptionView;
    private TextView errorView;
    private TextView titleView;

    private EditText editText;

    /**
     * Constructor.
     * @param context Context
     */
    public EditableItem(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attributeSet Attribute set
     */
    public EditableItem(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.editableItemStyle, 0);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attributeSet Attribute set
     * @param defStyleAttr Int
     */
    public EditableItem(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    /**
     * Constructor.
     * @param context Context
     * @param attributeSet Attribute set
     * @param defStyleAttr Int
     * @param defStyleRes Int
     */
    public EditableItem(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        // A zero for maxLines, maxLength or inputType means "not set"; setEditText skips zero
        // values and keeps the layout defaults.
        final TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.EditableItem, defStyleAttr, defStyleRes);
        textDescription = attrs.getString(R.styleable.EditableItem_textDescription);
        textTitle = attrs.getString(R.styleable.EditableItem_textTitle);
        textError = attrs.getString(R.styleable.EditableItem_textError);
        textHint = attrs.getString(R.styleable.EditableItem_android_hint);
        maxLines = attrs.getInteger(R.styleable.EditableItem_android_maxLines, 0);
        maxLength = attrs.getInteger(R.styleable.EditableItem_android_maxLength, 0);
        inputType = attrs.getInteger(R.styleable.EditableItem_android_inputType, 0);
        initializeViews(context);
        // Every attribute is read before recycle, since the TypedArray must not be used
        // afterwards.
        attrs.recycle();
    }

    /**
     * Adds TextWatcher to the {@link #editText}.
     * @param textWatcher TextWatcher
     */
    public void addTextChangedListener(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * The text still shows but cannot be edited or focused, so the field acts like a button.
     */
    private void disableInput() {
        editText.setKeyListener(null);
        editText.setFocusable(false);
    }

    /**
     * Gets text from {@link #editText}.
     * @return Editable
     */
    public Editable getText() {
        return editText.getText();
    }

    /**
     * Returns error text if visible, or null otherwise.
     * @return String
     */
    public String getTextError() {
        // A hidden error counts as no error, even if errorView still holds text.
        if (isErrorVisible()) {
            return errorView.getText().toString();
        }

        return null;
    }

    private void initializeViews(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater the item gets no children, and the later findViewById calls find
        // nothing.
        if (inflater == null) {
            return;
        }

        inflater.inflate(R.layout.editable_item, this);
        setDescriptionView();
        setTextTitle();
        setTextError();
        setEditText();
    }

    /**
     * Hides {@link #errorView} and sets {@link #editText} line theme color to {@link R.color#primaryGreen}.
     */
    public void hideError() {
        errorView.setVisibility(View.GONE);
        // Restores the underline tint that showError(CharSequence) replaces.
        editText.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.primaryGreen)));
    }

    /**
     * Gets true if {@link #errorView} is visible, false - otherwise.
     * @return boolean
     */
    public boolean isErrorVisible() {
        return errorView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds each view field and applies the stored XML values again; the public setters rely
        // on these fields.
        setDescriptionView();
        setTextTitle();
        setTextError();
        setEditText();
    }

    /**
     * Removes TextWatcher from {@link #editText}.
     * @param textWatcher TextWatcher
     */
    public void removeTextChangedListener(TextWatcher textWatcher) {
        editText.removeTextChangedListener(textWatcher);
    }

    /**
     * Sets string resource to the {@link #descriptionView} and makes it visible; does nothing if 0 gets.
     * @param textResId Int
     */
    public void setDescription(@StringRes int textResId) {
        if (textResId == 0) {
            return;
        }
        descriptionView.setText(textResId);
        descriptionView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets string resource to the {@link #errorView}; does nothing if 0 gets.
     * @param textResId Int
     */
    public void setErrorText(@StringRes int textResId) {
        if (textResId == 0) {
            return;
        }
        // The string is kept so that showError() with no argument can reuse it.
        textError = getContext().getString(textResId);
        errorView.setText(textResId);
    }

    /**
     * Sets string resource to the {@link #editText} hint; does nothing if 0 gets.
     * @param stringResId Int
     */
    public void setHint(@StringRes int stringResId) {
        if (stringResId == 0) {
            return;
        }

        editText.setHint(stringResId);
    }

    /**
     * Sets {@link #editText} input type.
     * @param inputType Int
     */
    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // The EditText is clickable on its own, so the same listener is set on it to receive taps
        // on the field area.
        disableInput();
        editText.setOnClickListener(onClickListener);
    }

    /**
     * Moves selection to the specified location.
     * @param index Int
     */
    public void setSelection(int index) {
        editText.setSelection(index);
    }

    /**
     * Sets string resource to the {@link #editText} text; does nothing if 0 gets.
     * @param textResId Int
     */
    public void setText(@StringRes int textResId) {
        if (textResId == 0) {
            return;
        }

        editText.setText(textResId);
    }

    /**
     * Sets string to the {@link #editText} text and moves the cursor to its end; does nothing if null gets.
     * @param text String
     */
    public void setText(String text) {
        if (text == null) {
            return;
        }

        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }

    /**
     * Sets string resource to the {@link #titleView} text; does nothing if 0 gets.
     * @param titleTextResId Int
     */
    public void setTitle(@StringRes int titleTextResId) {
        if (titleTextResId == 0) {
            return;
        }
        titleView.setText(titleTextResId);
    }

    /**
     * Makes {@link #errorView} visible.
     */
    public void showError() {
        // Uses the text from XML or from the last setErrorText call, which may be null.
        showError(textError);
    }

    /**
     * Shows error from the string resource.
     * @param resId Int
     */
    public void showError(@StringRes int resId) {
        // Unlike the setters, resId is not checked for 0 here; it must name an existing string.
        showError(getContext().getString(resId));
    }

    /**
     * Makes {@link #errorView} visible and sets {@link #editText} line theme color to {@link R.color#red}.
     * @param textError String
     */
    public void showError(CharSequence textError) {
        errorView.setText(textError);
        errorView.setVisibility(View.VISIBLE);
        editText.setBackgroundTintList(ColorStateList.valueOf(getContext().getResources().getColor(R.color.red)));
    }

    /**
     * On-screen keyboard visibility toggle.
     */
    public void toggleKeyboard() {
        // Runs 100 ms later on the UI thread. toggleSoftInput flips the keyboard, so two calls in
        // a row hide it again.
        postDelayed(() -> {
            editText.requestFocus();

            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
    }

    private void setDescriptionView() {
        descriptionView = findViewById(R.id.description);
        if (textDescription != null) {
            descriptionView.setText(textDescription);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    private void setEditText() {
        editText = findViewById(R.id.edit_text);

        if (maxLines != 0) {
            editText.setMaxLines(maxLines);
        }

        if (textHint != null) {
            editText.setHint(textHint);
        }

        if (maxLength != 0) {
            // setFilters replaces any filters from the layout with this one; for example,
            // maxLength 32 cuts input at 32 characters.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filterArray);
        }

        if (inputType != 0) {
            editText.setInputType(inputType);

            // Hints match only the exact inputType value, so a type with extra flags, such as text
            // with no suggestions, gets no hint.
            if (CompatibilityChecks.isAutofillSupported()) {
                if (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)) {
                    // Email fields also take the username hint, so either kind of saved credential
                    // can fill them.
                    editText.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS, View.AUTOFILL_HINT_USERNAME);
                } else if (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        || inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
                    editText.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
                }
            }
        }
    }

    private void setTextError() {
        errorView = findViewById(R.id.error);
        if (textError != null) {
            errorView.setText(textError);
        }
    }

    private void setTextTitle() {
        titleView = findViewById(R.id.title);
        if (textTitle != null) {
            titleView.setText(textTitle);
        }
    }
}
