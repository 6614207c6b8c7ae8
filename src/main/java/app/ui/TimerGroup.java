/*
 * Represents a named group of timers that is either loaded, with a non-null timers list, or
 * unloaded, answering from the host's global timer list, saved id lists and per-timer preference
 * states. reloadTimers fills timers through host.activity.loadTimers and drops cached states, and
 * discard returns the group to the unloaded state. Elapsed seconds build up through addElapsed or
 * reset, which set changed, and saveElapsed writes them under the group's total-elapsed key. Most
 * methods synchronize on the instance, and isLoaded picks the branch each query takes.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.mivinia.multitimer.MultiTimerBase;

public class TimerGroup {
    public String group;
    /**
     * Null while the group is unloaded; isLoaded tests exactly this.
     */
    public List<Timer2> timers;
    /**
     * Seconds added through addElapsed and written by saveElapsed only when changed is set.
     */
    public long elapsed = 0;
    public AppContext host;
    /**
     * Id string from getSummary, kept as the baseline that syncSummary compares against.
     */
    public String summary;
    public boolean changed = false;
    /**
     * Filled lazily by loadStates for an unloaded group, and cleared by reloadTimers, clearStates
     * and discard.
     */
    public List<TimerState> states;

    public TimerGroup(String name, AppContext context) {
        group = name;
        host = context;

    }

    /**
     * When unloaded, it counts host timers in this group with time left, whatever their state.
     * When loaded, it also requires STARTED.
     */
    public int countRunning() {
        int running = 0;
        if (!isLoaded()) {
            for (Timer2 timer : host.timers) {
                if (timer.getGroup() != null && timer.getGroup().equals(group) && !(timer.getRemainingTime() <= 0))
                    running += 1;
            }
        } else {
            for (Timer2 timer : timers) {
                if (timer.state == Timer2.TimerState.STARTED && !(timer.getRemainingTime() <= 0))
                    running += 1;
            }
        }
        return running;
    }

    /**
     * An unloaded group counts its saved ids and returns 0 when there is no activity or no id
     * list.
     */
    public int count() {
        if (!isLoaded()) {
            if (host.activity == null) return 0;
            List<String> names = host.activity.loadTimerIds(group);
            if (names == null) return 0;
            return names.size();
        } else return timers.size();
    }

    public List<String> getTimerIds() {
        return host.activity.loadTimerIds(group);
    }

    /**
     * When unloaded, it returns the stored group preference string; otherwise it rebuilds the
     * string from the list, so syncSummary can compare the two forms.
     */
    public String getSummary() {
        if (host.activity == null) return null;
        String ret = null;

        if (timers == null) {
            ret = host.activity.timerPrefs.getString(MultiTimerBase.getGroupPrefKey(group), null);
        } else ret = host.activity.getTimerIdsString(timers);
        return ret;
    }

    public synchronized List<Timer2> getTimers() {
        return loadTimers(false, false);
    }

    public synchronized List<Timer2> getTimersOrReload(boolean reload) {
        return loadTimers(reload, reload);
    }

    /**
     * It reloads only when unloaded and refresh is true. A loaded group returns its current list
     * even when reload is asked, and an unloaded group with refresh false returns null.
     */
    public synchronized List<Timer2> loadTimers(boolean refresh, boolean reload) {
        if (!isLoaded() && refresh) {
            reloadTimers(reload);
        }
        return timers;
    }

    public String totalElapsedKey() {
        return group + "_total_elapsed_time";
    }

    /**
     * Adds up remaining times for the active display mode in milliseconds and returns whole
     * seconds, rounded up.
     */
    public long getTotalElapsedSeconds(boolean autoUpdate) {
        long totalTime = 0;

        synchronized (this) {
            // With no activity or NO_SHOW mode, it returns 0 without touching any timer.
            if (host.activity == null || host.activity.remainingTimeMode == MultiTimerBase.TimeDisplayMode.NO_SHOW)
                return 0;
            // This mode scans the host's global list, so it works whether or not the group is
            // loaded.
            if (host.activity.remainingTimeMode == MultiTimerBase.TimeDisplayMode.SHOW_TIME_OF_RUNNNING_TIMERS) {
                for (Timer2 timer : host.timers) {
                    if (timer.getGroup() != null && timer.getGroup().equals(group) && timer.state == Timer2.TimerState.STARTED)
                        totalTime += timer.getRemainingTime(autoUpdate);
                }
            } else if (isLoaded()) {
                for (Timer2 timer : timers) {
                    if (!timer.isEnabled()) continue;

                    // This mode skips every timer whose state is neither STARTED nor STOPPED.
                    if (host.activity.remainingTimeMode == MultiTimerBase.TimeDisplayMode.SHOW_TIME_OF_RUNNNING_AND_PAUSED_TIMERS) {
                        if (timer.getState() != Timer2.TimerState.STARTED && timer.getState() != Timer2.TimerState.STOPPED)
                            continue;
                    }

                    totalTime += timer.getRemainingTime(autoUpdate);
                }
            } else {
                // For an unloaded group, states are read from preferences once and cached until a
                // reload or discard.
                if (states == null) loadStates(group);
                if (states == null) return 0;
                for (TimerState state : states) {
                    if (!state.enabled) continue;

                    // A live timer found in the store takes precedence over its saved state.
                    Timer2 timer = host.activity.timerStore.findTimer(state.title);
                    if (timer != null) {
                        if (host.activity.remainingTimeMode == MultiTimerBase.TimeDisplayMode.SHOW_TIME_OF_RUNNNING_AND_PAUSED_TIMERS) {
                            if (timer.getState() != Timer2.TimerState.STARTED && timer.getState() != Timer2.TimerState.STOPPED)
                                continue;
                        }
                        totalTime += timer.getRemainingTime(autoUpdate);
                    } else {
                        // Saved states go through the same STARTED or STOPPED filter as live
                        // timers.
                        if (host.activity.remainingTimeMode == MultiTimerBase.TimeDisplayMode.SHOW_TIME_OF_RUNNNING_AND_PAUSED_TIMERS) {
                            if (state.state != Timer2.TimerState.STARTED && state.state != Timer2.TimerState.STOPPED)
                                continue;
                        }

                        // For a STARTED state, targetTime holds TARGET_TIME, so this is the time
                        // left, clamped at 0.
                        long time = state.timeLeft;
                        if (state.state == Timer2.TimerState.STARTED) {
                            time = state.targetTime - System.currentTimeMillis();
                            if (time < 0) time = 0;
                        }
                        // Adds one full period per repetition still to come. Example: runCount 3,
                        // repeatIndex 0, period 60000 adds 120000 ms.
                        if (autoUpdate) {
                            int remain = state.runCount - state.repeatIndex;
                            if (remain > 1) time += state.period * (remain - 1);
                        }

                        totalTime += time;
                    }
                }
            }
        }
        // Adding 990 rounds up any remainder of 10 ms or more. For example, 59010 ms gives 60 s,
        // while 59009 ms gives 59 s.
        return (totalTime + 990) / 1000;
    }


    public synchronized boolean isLoaded() {
        return timers != null;
    }

    /**
     * Rebuilds states from per-title preference keys for each saved id. The list is always created
     * first, so it ends up empty rather than null when there is no activity or no ids.
     */
    public void loadStates(String theGroup) {
        states = new ArrayList<>();
        MultiTimerBase activity = host.activity;
        if (activity == null) return;
        List<String> ids = activity.loadTimerIds(theGroup, activity.timerPrefs);
        if (ids == null || ids.size() == 0) return;

        for (String id : ids) {
            TimerState timer = new TimerState(id);

            SharedPreferences prefs = activity.timerPrefs;
            if (prefs != null) {
                // The stored int is used as an ordinal into TimerState values; with no key, 0
                // selects the first constant.
                timer.state = Timer2.TimerState.values()[prefs.getInt("STATE-" + timer.title, 0)];
                timer.timeLeft = prefs.getLong("LAST_TIMER_TIME-" + timer.title, 0);
                timer.enabled = prefs.getBoolean("ENABLE-" + timer.title, true);
                timer.runCount = prefs.getInt("REP_C-" + timer.title, 1);
                timer.repeatIndex = prefs.getInt("CUR_C-" + timer.title, 0);

                // TARGET_TIME is read only for STARTED or FINISHED states, so any other state
                // leaves targetTime as it was.
                if (timer.state == Timer2.TimerState.STARTED || timer.state == Timer2.TimerState.FINISHED)
                    timer.targetTime = prefs.getLong("TARGET_TIME-" + timer.title, 0);

                // TIME is colon-separated: four tokens mean days:hours:minutes:seconds, and
                // otherwise hours come first. For example, "1:02:03" gives ((1*60+2)*60+3)*1000 =
                // 3723000 ms.
                String started = prefs.getString("TIME-" + timer.title, null);
                if (started != null && started.length() > 0) {
                    int days = 0, hours = 0, minutes = 0, seconds = 0;
                    StringTokenizer st = new StringTokenizer(started, ":");
                    try {
                        if (st.countTokens() == 4) days = Integer.parseInt(st.nextToken());
                        hours = Integer.parseInt(st.nextToken());
                        if (st.hasMoreTokens()) {
                            minutes = Integer.parseInt(st.nextToken());
                            if (st.hasMoreTokens()) {
                                seconds = Integer.parseInt(st.nextToken());
                                // only a complete time value is taken over
                                timer.period = ((((days * 24 + hours) * 60 + minutes) * 60 + seconds) * 1000L);
                            }
                        }
                    } catch (NumberFormatException iex) {
                        // malformed time value: period stays unset
                    }
                }
            }

            states.add(timer);
        }
    }


    public synchronized void reload() {
        reloadTimers(true);
    }

    /**
     * Cached states are dropped first because loaded timers take over from them. The activity's
     * result is then copied into a synchronized list.
     */
    public synchronized void reloadTimers(boolean refresh) {
        MultiTimerBase activity = host.activity;
        if (activity == null) return;

        if (states != null) {
            states.clear();
            states = null;
        }

        List<Timer2> temp = activity.loadTimers(group, true, refresh);
        timers = Collections.synchronizedList(new ArrayList<>(temp));
        if (timers != null && timers.size() != 0) {
            for (Timer2 timer : timers) {
                // A timer whose groupName differs from this group is re-saved with this group
                // through host.timerPrefs.
                if (timer.groupName == null || !timer.groupName.equals(group)) {
                    timer.saveGroup(group, host.timerPrefs);
                }
            }
        }
        // Sets the summary baseline, so syncSummary only saves ids after a later change.
        summary = getSummary();
    }


    public synchronized void restoreElapsed(SharedPreferences prefs) {
        elapsed = prefs.getLong(totalElapsedKey(), 0);
    }

    /**
     * When unloaded, it drops cached states. When loaded, it empties timers but keeps the list, so
     * isLoaded stays true.
     */
    public synchronized void clearStates() {
        if (!isLoaded()) {
            if (states != null) {
                states.clear();
                states = null;
            }
        } else
            timers.clear();
    }

    public synchronized void removeElapsed(SharedPreferences prefs) {
        prefs.edit().remove(totalElapsedKey()).apply();
    }

    /**
     * Setting changed makes saveElapsed write the zero.
     */
    public void reset() {
        elapsed = 0;
        changed = true;
    }

    /**
     * Saves the group's timer ids only when the recomputed id string differs from the cached one,
     * with null on either side counted as a difference.
     */
    public synchronized void syncSummary() {
        if (!isLoaded()) return;

        if (host.activity == null) return;

        String newSummary = getSummary();
        if ((summary == null && newSummary != null) || (summary != null && (newSummary == null || !summary.equals(newSummary)))) {
            host.activity.saveGroupTimerIds(group);
            summary = newSummary;
        }
    }

    /**
     * The caller owns the editor and must apply or commit it.
     */
    public synchronized void saveElapsed(SharedPreferences.Editor editor) {
        if (changed) editor.putLong(totalElapsedKey(), elapsed);
    }

    public synchronized void addElapsed(long secondsToAdd) {
        elapsed += secondsToAdd;
        changed = true;
    }

    /**
     * Does nothing without an activity. clearStates runs while timers is still set, so it empties
     * that list, and then timers is nulled to mark the group unloaded.
     */
    public synchronized void discard() {
        if (host.activity == null) return;

        host.activity.unloadTimers(group);

        clearStates();
        if (states != null) {
            states.clear();
            states = null;
        }

        timers = null;
    }
}
