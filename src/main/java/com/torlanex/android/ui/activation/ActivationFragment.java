/*
 * Abstract base for activation screens; subclasses supply the layout, the editable fields, the
 * command identity and the actual activation call. A click on the activate button shows a wait
 * dialog and submits an ActivationTask to ThreadManager. The task returns ERROR if any field is
 * blank and otherwise calls performActivation. The result comes back through handleResult, which
 * delegates to ActivationActions with this fragment's showError and buildState. Text watchers and
 * onResume keep the button enabled only while every field has text. The first field's error text
 * is saved under "error" and shown again after recreation.
 */
package com.torlanex.android.ui.activation;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torlanex.android.R;
import com.torlanex.android.model.enums.ActivationResult;
import com.torlanex.android.service.task.CommandTask;
import com.torlanex.android.ui.other.EditableItem;
import com.torlanex.android.ui.utils.ProgressDialogHelper;
import com.torlanex.commons.concurrent.Command;
import com.torlanex.commons.concurrent.ThreadManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

abstract class ActivationFragment extends Fragment implements CommandTask.ResultListener<ActivationResult> {
    /**
     * Holds the most recent wait dialog; each click replaces it, and getProgressDialog exposes it.
     */
    protected ProgressDialog progressDialog;
    Button activateButton;

    private void onActivateClicked(View view) {
        ProgressDialog waitDialog = ProgressDialogHelper.showWaitDialog(getActivity(), false);
        this.progressDialog = waitDialog;
        // The task gets the same wait dialog and this fragment as its result listener, so the
        // outcome returns to handleResult.
        ThreadManager.submit(new ActivationTask(getContext(), createCommand(), waitDialog, this));
    }

    /**
     * Checks every item without stopping early and reports whether any text is empty or whitespace
     * only; an empty array yields false.
     */
    private static boolean hasBlankItems(EditableItem... editableItemArr) {
        boolean blankFound = false;
        for (EditableItem editableItem : editableItemArr) {
            if (StringUtils.isBlank(editableItem.getText().toString())) {
                blankFound = true;
            }
        }
        return blankFound;
    }

    private boolean areAllItemsFilled() {
        // With no items this returns true, so the button would be enabled.
        return !hasBlankItems(getItems().toArray(new EditableItem[0]));
    }

    protected abstract Bundle buildState();

    protected abstract Command.TaskIdentity createCommand();

    abstract int getLayoutResId();

    abstract List<EditableItem> getItems();

    @Override
    public Bundle getState() {
        return CommandTask.ResultListener.super.getState();
    }

    final void addTextWatchers(EditableItem... editableItemArr) {
        for (EditableItem editableItem : editableItemArr) {
            editableItem.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Watchers can fire before onViewCreated has found the button, hence the null
                    // check.
                    if (ActivationFragment.this.activateButton != null) {
                        ActivationFragment.this.activateButton.setEnabled(ActivationFragment.this.areAllItemsFilled());
                    }
                }
            });
        }
    }

    @Override
    public void handleResult(ActivationResult activationResult) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Two-factor is always allowed here, so TWO_FA opens the confirmation screen with
        // buildState as extras; the button is the snackbar anchor.
        ActivationActions.handleResult(activity, activationResult, this.activateButton, this::showError, this::buildState, true);
    }

    protected abstract ActivationResult performActivation();

    protected abstract void showError(String error);

    abstract void setErrorText(String error);

    @Override
    public void restoreState(Bundle bundle) {
        CommandTask.ResultListener.super.restoreState(bundle);
    }

    final ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // A first creation has no saved bundle and so no error to restore.
        if (bundle == null) {
            return;
        }
        String error = bundle.getString("error");
        if (error != null) {
            showError(error);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, because field contents may have changed while the screen
        // was away.
        ActivationActions.setButtonEnabled(this.activateButton, () -> areAllItemsFilled());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only the first item's error is kept; getItems must return at least one item here, or
        // get(0) throws.
        bundle.putString("error", getItems().get(0).getTextError());
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Every subclass layout must contain activate_button, otherwise setOnClickListener fails
        // on null.
        this.activateButton = view.findViewById(R.id.activate_button);
        this.activateButton.setOnClickListener(this::onActivateClicked);
    }

    protected class ActivationTask extends CommandTask {

        ActivationTask(Context context, Command.TaskIdentity taskIdentity, ProgressDialog progressDialog, CommandTask.ResultListener<ActivationResult> resultListener) {
            super(context, taskIdentity, progressDialog, resultListener);
        }

        protected ActivationResult runActivation() {
            // The blank check is repeated when the task runs, so an incomplete form returns ERROR
            // without reaching performActivation.
            if (hasBlankItems(getItems().toArray(new EditableItem[0]))) {
                return ActivationResult.ERROR;
            }
            return performActivation();
        }

        @Override
        public Object execute() {
            // The activation result is returned as the command's value.
            return runActivation();
        }
    }
}
