/*
 * Lets the user activate with a licence key typed into one field. The base activation fragment
 * drives the flow through the hooks overridden here. buildState saves the raw text,
 * performActivation sends the trimmed key through ActivationActions, and any error it reports is
 * drawn on the same field.
 */
package com.torlanex.android.ui.activation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torlanex.android.R;
import com.torlanex.android.model.enums.ActivationResult;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.commons.concurrent.Command;

import java.util.Collections;
import java.util.List;

/**
 * Activation with a licence key: the key goes to the licence server, and its answer is shown as
 * ActivationActions shows it (a refusal as the field's error).
 */
public class LicenseKeyFragment extends ActivationFragment {

    private static final String KEY_LICENSE_KEY = "license_key";

    private EditableItem keyItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // keyItem is assigned before super.onViewCreated, so if the base calls getItems or
        // setErrorText during that call, they see the field rather than null.
        keyItem = view.findViewById(R.id.license_key);
        super.onViewCreated(view, bundle);
        addTextWatchers(keyItem);
    }

    @Override
    protected Bundle buildState() {
        Bundle state = new Bundle();
        // The text is saved untrimmed under "license_key", exactly as typed.
        state.putString(KEY_LICENSE_KEY, keyItem.getText().toString());
        return state;
    }

    @Override
    protected Command.TaskIdentity createCommand() {
        // The lambda is the TaskIdentity, whose single method returns this fixed name.
        return () -> "license_key_activation";
    }

    @Override
    int getLayoutResId() {
        return R.layout.fragment_license_key;
    }

    @Override
    List<EditableItem> getItems() {
        return Collections.singletonList(keyItem);
    }

    @Override
    protected ActivationResult performActivation() {
        // Surrounding whitespace is trimmed before sending, so " ABC-123 \n" goes out as
        // "ABC-123".
        return ActivationActions.activateLicenseKey(keyItem.getContext(), keyItem.getText().toString().trim());
    }

    @Override
    protected void showError(String error) {
        setErrorText(error);
    }

    @Override
    void setErrorText(String error) {
        keyItem.showError(error);
    }
}
