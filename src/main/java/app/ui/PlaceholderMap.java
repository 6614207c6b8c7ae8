/*
 * Maps placeholder patterns, written with regex-escaped braces, to the app name chosen by
 * base.shouldShowTimers() and to the version name.
 */
package app.ui;

import java.util.HashMap;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class PlaceholderMap extends HashMap<String, String> {
	public final MultiTimerBase.VersionInfoHandler owner;
	public PlaceholderMap(MultiTimerBase.VersionInfoHandler owner) {
		this.owner = owner;
		MultiTimerBase base = owner.base;
		this.put("\\{app_name\\}", base.context.getString(base.shouldShowTimers() ? R.string.app_name: R.string.free_app_name));
		this.put("\\{version\\}", owner.base.versionName);
	}
}
