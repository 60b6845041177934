package com.torlanex.android.service.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.torlanex.android.model.enums.ActivationResult;
import com.torlanex.android.ui.utils.ProgressDialogHelper;
import com.torlanex.commons.concurrent.Command;

/**
 * A command that runs {@link #execute()} on a worker thread and then, on the main thread, closes
 * its wait dialog and hands the result to its listener. A failure is handed over as ERROR.
 */
public abstract class CommandTask extends Command<Object> {

    private final Context context;
    private final ProgressDialog progressDialog;
    private final ResultListener<ActivationResult> resultListener;

    protected CommandTask(Context context, TaskIdentity identity, ProgressDialog progressDialog, ResultListener<ActivationResult> resultListener) {
        // A timeout of 0: once done, the same identity can be submitted again at once.
        super(identity, 0);
        this.context = context.getApplicationContext();
        this.progressDialog = progressDialog;
        this.resultListener = resultListener;
    }

    /**
     * The work, run on the worker thread.
     *
     * @return the result for the listener
     */
    public abstract Object execute();

    @Override
    protected final Object compute() {
        Object result = ActivationResult.ERROR;
        try {
            result = execute();
            return result;
        } finally {
            final ActivationResult delivered = result instanceof ActivationResult ? (ActivationResult) result : ActivationResult.ERROR;
            ContextCompat.getMainExecutor(context).execute(() -> {
                ProgressDialogHelper.dismissProgressDialog(progressDialog);
                resultListener.handleResult(delivered);
            });
        }
    }

    /**
     * Takes the result of a task on the main thread.
     */
    public interface ResultListener<T> {

        void handleResult(T result);

        /**
         * @return the state a listener keeps across a restart; empty by default
         */
        default Bundle getState() {
            return new Bundle();
        }

        /**
         * Takes back the state of {@link #getState()}; nothing by default.
         */
        default void restoreState(Bundle state) {
        }
    }
}
