/*
 * Keeps one Toast per key, so repeated requests reuse it; the message and duration from a key's
 * first showToast call stay for all later calls. cancelAll cancels every cached toast but keeps
 * them in the map.
 */
package app.dialog;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

public class ToastCache extends HashMap<String, Toast> {

	public Context context = null;

	public ToastCache(Context context) {
		super();
		this.context = context;
	}

	public void cancelAll() {
		if (this.size() <= 0)
			return;

		for (Toast toast : this.values())
			toast.cancel();
	}

	public void showToast(String toastKey, int messageId, int duration) {
		Toast toast = get(toastKey);

		if (toast == null) {
			toast = Toast.makeText(this.context, messageId, duration);
			this.put(toastKey, toast);
		}

		toast.show();
	}
}
