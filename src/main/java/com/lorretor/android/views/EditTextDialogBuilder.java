/*
 * Builds an AlertDialog around a single-line EditText and exposes a fluent part of
 * AlertDialog.Builder. A click on the positive button reads the text, asks the ValidityChecker,
 * reports to the InputCheckListener and then calls the caller's own listener. Checker and listener
 * are read at click time, so they may be set before or after setPositiveButton.
 */
package com.lorretor.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * A dialog asking for one line of text. The positive button checks the text with the
 * ValidityChecker (none: always valid) and tells the InputCheckListener onSuccess or onFailure.
 */
public class EditTextDialogBuilder {
    public interface ValidityChecker {
        boolean isValid(String text);
    }

    public interface InputCheckListener {
        void onFailure(String text);

        void onSuccess(String text);
    }

    private final AlertDialog.Builder mBuilder;
    private final EditText mEditText;
    private ValidityChecker mValidityChecker;
    private InputCheckListener mInputCheckListener;

    /**
     * An inputType without a class (e.g. only TYPE_TEXT_VARIATION_EMAIL_ADDRESS) is taken as text.
     */
    public EditTextDialogBuilder(final Context context, final int inputType, final String initialText) {
        this.mBuilder = new AlertDialog.Builder(context);
        this.mEditText = new EditText(context);
        this.mEditText.setSingleLine(true);
        // TYPE_MASK_CLASS picks out the class bits; e.g. TYPE_TEXT_VARIATION_PASSWORD alone
        // becomes TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, while TYPE_CLASS_NUMBER is kept
        // as given.
        this.mEditText.setInputType((inputType & InputType.TYPE_MASK_CLASS) == 0 ? inputType | InputType.TYPE_CLASS_TEXT : inputType);
        if (initialText != null) {
            this.mEditText.setText(initialText);
        }
        this.mBuilder.setView(this.mEditText);
    }

    public EditTextDialogBuilder setTitle(final String title) {
        this.mBuilder.setTitle(title);
        return this;
    }

    public EditTextDialogBuilder setNegativeButton(final String text, final DialogInterface.OnClickListener listener) {
        this.mBuilder.setNegativeButton(text, listener);
        return this;
    }

    public EditTextDialogBuilder setPositiveButton(final String text, final DialogInterface.OnClickListener listener) {
        this.mBuilder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = EditTextDialogBuilder.this.mEditText.getText().toString();
                // Without a checker any text, the empty string included, counts as valid.
                boolean valid = EditTextDialogBuilder.this.mValidityChecker == null
                        || EditTextDialogBuilder.this.mValidityChecker.isValid(input);
                // Without an InputCheckListener the result of the check is dropped, but the
                // caller's listener below still runs.
                if (EditTextDialogBuilder.this.mInputCheckListener != null) {
                    if (valid) {
                        EditTextDialogBuilder.this.mInputCheckListener.onSuccess(input);
                    } else {
                        EditTextDialogBuilder.this.mInputCheckListener.onFailure(input);
                    }
                }
                // Runs whatever the check found; AlertDialog dismisses on a positive button click
                // either way, so invalid input does not keep the dialog open.
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        return this;
    }

    public EditTextDialogBuilder setValidityChecker(final ValidityChecker validityChecker) {
        this.mValidityChecker = validityChecker;
        return this;
    }

    public EditTextDialogBuilder setInputCheckListener(final InputCheckListener inputCheckListener) {
        this.mInputCheckListener = inputCheckListener;
        return this;
    }

    /**
     * AlertDialog.Builder.show creates and shows a new dialog on each call, all sharing the same
     * EditText.
     */
    public AlertDialog show() {
        return this.mBuilder.show();
    }
}
