/*
 * MultiTimerBase variant whose only change is that shouldShowTimers returns true.
 */
package org.mivinia.multitimer;

public class MultiTimer extends MultiTimerBase {
	@Override
	public boolean shouldShowTimers() {
		return true;
	}
}
