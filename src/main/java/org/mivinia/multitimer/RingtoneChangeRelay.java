package org.mivinia.multitimer;

/**
 * Holds the settings activity for sound pick callbacks from the ringtone preference.
 */
public class RingtoneChangeRelay implements RingtonePreference2.SoundPickListener {

    public final MultiTimerPreference preference;

    public RingtoneChangeRelay(MultiTimerPreference _preference) {
        preference = _preference;

    }

}
