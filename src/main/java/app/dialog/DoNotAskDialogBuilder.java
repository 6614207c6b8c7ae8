/*
 * Builds an AlertDialog whose body is an inflated layout holding a message view and a "do not ask
 * again" checkbox. Toggling the checkbox stores its state in SharedPreferences under a prefixed
 * key. Once that key is set, show() creates the dialog without showing it. Message setters write
 * into the layout's message view, and setView or setCustomView replace that view with the caller's
 * view.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.mivinia.multitimerfree.R;

public class DoNotAskDialogBuilder extends AlertDialog.Builder {

	public SharedPreferences prefs = null;
	public String prefKey = null;
	public Context context = null;
	public LinearLayout layout = null;
	public CheckBox checkBox = null;
	public final static int DEFAULT_VALUE = 0;
	public TextView messageView = null;

	public DoNotAskDialogBuilder(Context context, SharedPreferences prefs,
								 String key) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		this.prefs = prefs;
		// The prefix keeps these flags apart from other keys in the same preferences; a key "x" is
		// stored as "DNS-x".
		this.prefKey = "DNS-" + key;

		this.layout = (LinearLayout) inflater.inflate(
				R.layout.do_not_ask_dialog_layout, null);
		this.checkBox = layout.findViewById(R.id.do_not_ask_again_checkbox);
		this.messageView = layout
				.findViewById(R.id.do_not_ask_again_default_textview);

		messageView.setTextAppearance(this.context,
				android.R.style.TextAppearance);

		// Each toggle is written at once and apply() saves it in the background, so unchecking
		// clears the flag again.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Save new value in preferences
				SharedPreferences.Editor editor = DoNotAskDialogBuilder.this.prefs
						.edit();
				editor.putBoolean(DoNotAskDialogBuilder.this.prefKey, isChecked);
				editor.apply();
			}
		});

		// super.setView is needed here because this class's own setView inserts into layout
		// instead of setting it.
		super.setView(layout);
	}

	/**
	 * Makes the same check as show(), so callers can skip work before building the dialog. It
	 * returns false when the key was never written.
	 */
	public boolean shouldSkip() {

		return prefs.getBoolean(prefKey, false);
	}

	public DoNotAskDialogBuilder setMessageResource(int stringId) {
		this.messageView.setText(stringId);

		return this;
	}

	public DoNotAskDialogBuilder setMessageText(CharSequence text) {
		this.messageView.setText(text);

		return this;
	}

	public DoNotAskDialogBuilder setCustomView(View view) {

		// After this, messageView is detached, so later message setters change text that is not
		// shown.
		this.layout.removeView(messageView);
		this.layout.addView(view, 0);

		return this;
	}

	@Override
	public android.app.AlertDialog.Builder setMessage(int textId) {
		this.messageView.setText(textId);

		return this;
	}


	@Override
	public android.app.AlertDialog.Builder setView(View view) {

		layout.removeView(messageView);
		layout.addView(view, 0);

		return this;
	}

	@Override
	public AlertDialog show() {

		// DEFAULT_VALUE == 1 is false, so a missing key means the dialog is shown.
		if (prefs.getBoolean(prefKey, DEFAULT_VALUE == 1)) {
			// user checked "do not ask again", so don't show the dialog,
			// only create
			return super.create();
		}

		return super.show();
	}

	/**
	 * Set the message to be displayed.
	 */
	@Override
	public android.app.AlertDialog.Builder setMessage(CharSequence message) {

		this.messageView.setText(message);

		return this;
	}
}
