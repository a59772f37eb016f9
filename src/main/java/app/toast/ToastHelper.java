/*
 * Shows toasts on the thread that owns a Handler. showToast posts a ToastTask, and the Toast is
 * built and shown only when the handler runs that task. The one-argument constructor creates a
 * Handler bound to the calling thread's Looper, so it has to be called on a thread that has one.
 */
package app.toast;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastHelper {

	public Context context;
	public Handler handler;

	public ToastHelper(Context context) {
		this.context = context;
		this.handler = new Handler();
	}

	public ToastHelper(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void showToast(String text) {
		// Always passes duration 0, so toasts from this helper are short.
		handler.post(new ToastTask(context, 0, text));
	}

	public class ToastTask implements Runnable {
		public Context context;
		public int duration = 0;
		public String message;

		public ToastTask(Context context, int duration, String message) {
			this.context = context;
			this.duration = duration;
			this.message = message;
		}

		@Override
		public void run() {
			Toast toast;
			// A duration of 0 selects LENGTH_SHORT, and any other value selects LENGTH_LONG.
			if (duration == 0) {
				toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			}
			toast.show();
		}
	}

}
