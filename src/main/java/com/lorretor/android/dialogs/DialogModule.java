/*
 * Every public method reaches the private show, either directly or through an overload that fills
 * in defaults: a null title, the platform OK label, or one listener copied to several buttons. The
 * static makeDialog takes its own context, while the instance methods use the one given to the
 * constructor. show builds the dialog, adds each button whose text is not null, and displays it at
 * once, so every method returns a dialog already on screen.
 */
package com.lorretor.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alerts and questions shown on one activity. A button whose text is null is left out; a null
 * listener just closes the dialog. A single listener given for several buttons receives each of
 * them, told apart by which (BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL).
 */
public class DialogModule {
    /**
     * Used by every instance method, both as the dialog's context and to resolve the OK label.
     */
    private final Context mContext;

    public DialogModule(final Context context) {
        this.mContext = context;
    }

    // **********************************************************************
    // Alerts
    // **********************************************************************

    public static AlertDialog makeDialog(final Context context, final String message, final String title,
            final String button, final DialogInterface.OnClickListener listener) {
        // Only a positive button: the negative and neutral texts are null, so show adds neither.
        return show(context, message, title, button, null, null, listener, null, null);
    }

    public AlertDialog makeDialog(final String message, final DialogInterface.OnClickListener listener) {
        // Passes a null title, so the dialog has only the message and an OK button.
        return makeDialog(message, null, listener);
    }

    public AlertDialog makeDialog(final String message, final String title, final DialogInterface.OnClickListener listener) {
        return makeDialog(this.mContext, message, title, this.mContext.getString(android.R.string.ok), listener);
    }

    // **********************************************************************
    // Questions
    // **********************************************************************

    public AlertDialog makeQuestion(final String message, final String yes, final String no,
            final DialogInterface.OnClickListener listener) {
        // Passes the one listener for both buttons with a null title, then reaches show with no
        // neutral button.
        return makeQuestion(message, null, yes, no, listener, listener);
    }

    public AlertDialog makeQuestion(final String message, final String yes, final String no,
            final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {
        return makeQuestion(message, null, yes, no, yesListener, noListener);
    }

    public AlertDialog makeQuestion(final String message, final String title, final String yes, final String no,
            final DialogInterface.OnClickListener listener) {
        return makeQuestion(message, title, yes, no, listener, listener);
    }

    public AlertDialog makeQuestion(final String message, final String title, final String yes, final String no,
            final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {
        // The neutral text is null here, so a question has only positive and negative buttons,
        // each present when its text is set.
        return show(this.mContext, message, title, yes, no, null, yesListener, noListener, null);
    }

    public AlertDialog makeQuestion(final String message, final String title, final String yes, final String no,
            final String neutral, final DialogInterface.OnClickListener listener) {
        // Three-button form in which one listener serves all three buttons.
        return makeQuestion(message, title, yes, no, neutral, listener, listener, listener);
    }

    public AlertDialog makeQuestion(final String message, final String title, final String yes, final String no,
            final String neutral, final DialogInterface.OnClickListener yesListener,
            final DialogInterface.OnClickListener noListener, final DialogInterface.OnClickListener neutralListener) {
        return show(this.mContext, message, title, yes, no, neutral, yesListener, noListener, neutralListener);
    }

    private static AlertDialog show(final Context context, final String message, final String title,
            final String positive, final String negative, final String neutral,
            final DialogInterface.OnClickListener positiveListener,
            final DialogInterface.OnClickListener negativeListener,
            final DialogInterface.OnClickListener neutralListener) {
        // A null title is passed to setTitle as is; the builder's show both creates and displays
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setTitle(title);
        if (positive != null) {
            builder.setPositiveButton(positive, positiveListener);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, negativeListener);
        }
        if (neutral != null) {
            builder.setNeutralButton(neutral, neutralListener);
        }
        return builder.show();
    }
}
