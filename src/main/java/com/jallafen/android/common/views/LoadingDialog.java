/*
 * Untitled, non-cancelable dialog with a spinner and a message, closed on the main looper by a
 * single close runnable. show() schedules that runnable after the time out. showBriefly swaps the
 * spinner for a text and reschedules it 1.5 seconds out. dismissSuper removes it and closes the
 * window, so whichever of these ran last decides when the dialog closes.
 */
package com.jallafen.android.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallafen.android.common.R;

/**
 * Progress dialog with a message. dismiss() shows the final message for a moment before it
 * closes, showError() shows an error the same way, dismissSuper() closes it at once; it closes by
 * itself after the time out.
 */
public class LoadingDialog extends Dialog {
	private static final String TAG = "LoadingDialog";

	private static final int DEFAULT_TIME_OUT = 30000;
	private static final int MESSAGE_DURATION = 1500;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private ProgressBar progressBar;
	private TextView messageView;

	private String message;
	private String finalMessage;
	/**
	 * In milliseconds; show() reads it, so set it before calling show().
	 */
	private int timeOut = DEFAULT_TIME_OUT;

	private final Runnable closeRunnable = new Runnable() {
		@Override
		public void run() {
			dismissSuper();
		}
	};

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(R.layout.view_loading_dialog);
		this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
		this.messageView = (TextView) findViewById(R.id.messageView);
	}

	public LoadingDialog setMessage(String message) {
		this.message = message;
		return this;
	}

	public LoadingDialog setFinalMessage(String finalMessage) {
		this.finalMessage = finalMessage;
		return this;
	}

	public LoadingDialog setTimeOut(int timeOut) {
		this.timeOut = timeOut;
		return this;
	}

	@Override
	public void show() {
		// Removing first keeps a second show() from leaving an earlier time out pending.
		this.handler.removeCallbacks(this.closeRunnable);
		this.progressBar.setVisibility(View.VISIBLE);
		this.messageView.setText(this.message == null ? "" : this.message);
		super.show();
		this.handler.postDelayed(this.closeRunnable, this.timeOut);
	}

	/**
	 * Shows the final message (if any) briefly, then closes.
	 */
	@Override
	public void dismiss() {
		// Without a final message, or when the dialog is not on screen, it closes at once.
		if (this.finalMessage == null || !isShowing()) {
			dismissSuper();
			return;
		}
		showBriefly(this.finalMessage);
	}

	public void showError(String error) {
		if (!isShowing()) {
			super.show();
		}
		showBriefly(error);
	}

	public void dismissSuper() {
		// Cancelled before closing so a pending close cannot hit the dialog after it is shown
		// again.
		this.handler.removeCallbacks(this.closeRunnable);
		if (isShowing()) {
			super.dismiss();
		}
	}

	private void showBriefly(String text) {
		// Replaces whatever close was scheduled, so the text stays for MESSAGE_DURATION counted
		// from now.
		this.handler.removeCallbacks(this.closeRunnable);
		this.progressBar.setVisibility(View.GONE);
		this.messageView.setText(text);
		this.handler.postDelayed(this.closeRunnable, MESSAGE_DURATION);
	}
}
