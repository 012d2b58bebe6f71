package com.raltevik.crt.ext;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's activity. Activity results are offered to the registered handlers, in the order they
 * were added, until one of them takes the result.
 */
public class AppGlue extends Activity {

	public interface ActivityResultHandler {
		/** Returns true when the result was taken. */
		boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	}

	// Handlers are added and removed from other threads too, and may be while results are offered.
	private final List<ActivityResultHandler> _activityResultHandlers = new CopyOnWriteArrayList<ActivityResultHandler>();

	public void addActivityResultHandler(ActivityResultHandler handler) {
		this._activityResultHandlers.add(handler);
	}

	public void delActivityResultHandler(ActivityResultHandler handler) {
		this._activityResultHandlers.remove(handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (ActivityResultHandler handler : this._activityResultHandlers) {
			if (handler.handleActivityResult(requestCode, resultCode, data)) {
				return;
			}
		}
	}
}
