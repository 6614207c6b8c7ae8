/*
 * Robolectric tests that drive the launched timer activity from end to end. Each one makes a
 * one-second timer through the creation dialog, starts it and waits in real time for it to finish.
 * It then checks the alarm's media player, speech engine, vibrator, stream volume and buttons
 * through the app's AlarmSoundManager and the Robolectric shadows. Speech engines never initialise
 * on their own under the shadows, so the tests call onInit by hand before anything can be spoken.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import app.dialog.SpeechPlayer;
import app.ui.*;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** The alarm of an ended timer: sound, speech, vibration, animation, stop, volume, sound mode. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");
    MultiTimerBase a;
    AlarmSoundManager m;
    SharedPreferences prefs;
    AudioManager audio;

    @Before
    public void setUp() throws Exception {
        // Registers SOUND with the shadow player as a 60000 ms clip with no preparation delay, so
        // a player given this URI can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), SOUND),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        a = (MultiTimerBase) StartApp.launch();
        // The shared manager that holds every timer's player, speech engine and vibration.
        m = ((AppContext) a.getApplication()).getHelper();
        prefs = a.prefs;
        audio = (AudioManager) a.getSystemService(android.content.Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        // Releases all players and engines, so no alarm carries over into the next test.
        m.releaseAll();
    }

    /** Waits (real time: the timers and players run on their own threads; 20 s at most) until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and idles the main looper each time, so that work posted to the UI
        // thread runs while the other threads go on.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold once the 20 s have passed.
        assertTrue(done.getAsBoolean());
    }

    /** A one-second timer "Tea" made in the timer editor. */
    Timer2 create(Consumer<TimerCreatorDialog> setup) {
        a.findViewById(R.id.create_button).performClick();
        TimerCreatorDialog d = (TimerCreatorDialog) ShadowDialog.getLatestDialog();
        d.titleEdit.setText("Tea");
        d.timerPicker2.setValue3(1);
        setup.accept(d);
        d.createButton.performClick();
        // The newly created timer is expected at the end of the activity's timer list.
        return a.timers.get(a.timers.size() - 1);
    }

    /** The timer of create(setup), started and run to its end. */
    Timer2 ring(Consumer<TimerCreatorDialog> setup) throws InterruptedException {
        Timer2 t = create(setup);
        t.playButton.performClick();
        await(() -> t.state == Timer2.TimerState.FINISHED);
        return t;
    }

    ShadowMediaPlayer player(Timer2 t) {
        // The players are kept per timer id.
        return shadowOf(m.mediaPlayers.get(t.getTimerId()).player);
    }

    @Test
    public void endedTimerLoopsItsSoundForTheAlarmLength() throws Exception {
        // alarmLength is given as a string, here one second.
        Timer2 t = ring(d -> { d.params.soundUri = SOUND; d.params.alarmLength = "1"; });
        ShadowMediaPlayer p = player(t);
        assertEquals(SOUND, p.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        assertTrue(m.mediaPlayers.get(t.getTimerId()).player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, p.getTheAudioStreamType());
        // Once the alarm length has passed, the manager drops the sound and its player is
        // released, reaching END.
        await(() -> !m.hasSound(t.getTimerId()));
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
        await(() -> t.alarmButton.getVisibility() == View.GONE);
    }

    @Test
    public void newTimerRingsTheDefaultSoundOnTheMediaStream() throws Exception {
        prefs.edit().putString("default_alarm_sound", SOUND.toString()).putBoolean("play_as_media", true).commit();
        // The preferences are read again, so the new default sound and the media stream apply to
        // the next timer.
        a.loadSettings();
        Timer2 t = ring(d -> { });
        ShadowMediaPlayer p = player(t);
        assertEquals(SOUND, p.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        assertEquals(AudioManager.STREAM_MUSIC, p.getTheAudioStreamType());
    }

    @Test
    public void ttsAlarmSpeaksTheTextWithPlaceholdersFilled() throws Exception {
        Timer2 t = ring(d -> d.alarmTypeButton.performClick());
        AlarmSoundManager.TtsWrapper w = m.ttsEngines.get(t.getTimerId());
        ShadowTextToSpeech tts = shadowOf(w.tts);
        // Under the shadow the engine reports success only when the test calls onInit itself.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> tts.getLastSpokenText() != null);
        // The spoken text has the timer's title filled in.
        assertEquals("Tea has ended.", tts.getLastSpokenText());
        assertEquals(AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        // Without an alarm length of its own the text is spoken once.
        await(() -> !m.hasSound(t.getTimerId()));
    }

    @Test
    public void alarmVibratesAndShowsItsAnimation() throws Exception {
        Timer2 t = ring(d -> d.params.soundUri = SOUND);
        ShadowVibrator v = shadowOf((Vibrator) a.getSystemService(android.content.Context.VIBRATOR_SERVICE));
        await(v::isVibrating);
        // A 1000 ms vibration pattern is expected.
        assertEquals(1000, v.getMilliseconds());
        assertEquals(View.VISIBLE, t.alarmButton.getVisibility());
        AnimationDrawable anim = (AnimationDrawable) t.alarmButton.getDrawable();
        assertTrue(anim.isRunning());
    }

    @Test
    public void alarmButtonStopsSoundAndVibration() throws Exception {
        Timer2 t = ring(d -> d.params.soundUri = SOUND);
        ShadowMediaPlayer p = player(t);
        ShadowVibrator v = shadowOf((Vibrator) a.getSystemService(android.content.Context.VIBRATOR_SERVICE));
        await(v::isVibrating);
        t.alarmButton.performClick();
        await(() -> !m.hasSound(t.getTimerId()));
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
        assertTrue(v.isCancelled());
        await(() -> t.alarmButton.getVisibility() == View.GONE);
    }

    @Test
    public void stopAlarmNotificationActionStopsSoundAndSpeech() throws Exception {
        // Two timers ring at once, one with a sound and one with speech, so a single service
        // command has to end both.
        Timer2 s = ring(d -> { d.params.soundUri = SOUND; d.params.alarmLength = "0"; });
        ShadowMediaPlayer p = player(s);
        Timer2 t = ring(d -> { d.alarmTypeButton.performClick(); d.params.alarmLength = "0"; });
        AlarmSoundManager.TtsWrapper w = m.ttsEngines.get(t.getTimerId());
        shadowOf(w.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> shadowOf(w.tts).getLastSpokenText() != null);
        // Starts the service with this action, with flags 0 and start id 1, as the notification's
        // action would.
        org.robolectric.Robolectric.buildService(MultiTimerService.class,
                new android.content.Intent(a, MultiTimerService.class).setAction("START_ALL_ALARM")).create().startCommand(0, 1);
        // The active count dropping to 0 shows that both alarms were stopped.
        await(() -> m.getActiveCount(true) == 0);
        assertEquals(ShadowMediaPlayer.State.END, p.getState());
        assertTrue(shadowOf(w.tts).isShutdown());
        await(() -> s.alarmButton.getVisibility() == View.GONE && t.alarmButton.getVisibility() == View.GONE);
    }

    @Test
    public void alarmVolumeIsSetWhileRingingAndRestoredAfter() throws Exception {
        // The volume before the alarm is 2, which has to come back after it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        prefs.edit().putInt("alarm_volume", 6).commit();
        Timer2 t = ring(d -> { d.params.soundUri = SOUND; d.params.alarmLength = "1"; });
        // While ringing, the alarm stream is raised to the stored alarm_volume and audio focus is
        // requested.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        await(() -> !m.hasSound(t.getTimerId()));
        // Once the alarm ends, both the earlier volume and the audio focus are given back.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(m.audioFocusHeld);
    }

    @Test
    public void soundModeMenuMutesAndUnmutesTheAlarm() throws Exception {
        Timer2 t = ring(d -> d.params.soundUri = SOUND);
        ShadowMediaPlayer p = player(t);
        // The same menu item switches between the sound modes; the player's volume follows, 0 in
        // vibration mode and 1 with sound on.
        assertTrue(shadowOf(a).clickMenuItem(6));
        assertEquals(MultiTimerBase.SoundMode.VIBRATION, a.soundMode);
        assertEquals(0f, p.getLeftVolume(), 0);
        assertTrue(shadowOf(a).clickMenuItem(6));
        assertEquals(MultiTimerBase.SoundMode.SOUND_ON, a.soundMode);
        assertEquals(1f, p.getLeftVolume(), 0);
    }

    @Test
    public void volumeDialogSetsTheAlarmVolumeAndPlaysAPreview() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        assertTrue(shadowOf(a).clickMenuItem(8));
        VolumeDialog d = (VolumeDialog) ShadowDialog.getLatestDialog();
        int before = d.volumeBar.getProgress();
        // A silent default sound plays nothing and leaves no player behind.
        d.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(d.alarmPlayer);
        prefs.edit().putString("default_alarm_sound", SOUND.toString()).commit();
        d.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        // Each key press raises the volume by one: two presses give before + 2, so the first
        // press, made while the default sound was silent, also counted.
        assertEquals(before + 2, prefs.getInt("alarm_volume", -1));
        assertEquals(before + 2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        ShadowMediaPlayer p = shadowOf(d.alarmPlayer);
        assertEquals(SOUND, p.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
        d.dismiss();
        // Closing the dialog restores the stream volume that was set before it opened.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void ttsSettingsDialogSpeaksTheTestText() throws Exception {
        assertTrue(shadowOf(a).clickMenuItem(9));
        TtsSettingsDialog d = (TtsSettingsDialog) ShadowDialog.getLatestDialog();
        shadowOf(d.engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The placeholders are filled with 0 here, as the spoken text shows.
        d.textInput.setText("Lap $ecount of $rep");
        d.testButton.performClick();
        await(() -> shadowOf(d.engine.tts).getLastSpokenText() != null);
        assertEquals("Lap 0 of 0", shadowOf(d.engine.tts).getLastSpokenText());
        d.settingsButton.performClick();
        // The settings button opens the system text-to-speech settings.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a.getApplication()).getNextStartedActivity().getAction());
        // Back from the system settings the engine starts again behind a progress dialog.
        d.onWindowFocusChanged(true);
        assertTrue(d.progressDialog.isShowing());
        shadowOf(d.engine.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> !d.progressDialog.isShowing());
    }

    @Test
    public void speechEngineTellsItsListenersAndStopsAtShutdown() throws Exception {
        AppContext app = (AppContext) a.getApplication();
        SpeechPlayer p = app.getTtsEngine(null);
        shadowOf(p.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        int[] heard = {0, 0};
        // A second request for the engine registers another listener; the wait below needs that
        // listener to report status 2.
        app.getTtsEngine((engine, status) -> heard[0] = status);
        await(() -> heard[0] == 2);
        // The finish listener sets heard[1], which shutdown must trigger.
        p.speak("Tea", 60000, AudioManager.STREAM_ALARM, false, engine -> heard[1] = 1);
        await(() -> shadowOf(p.tts).getLastSpokenText() != null);
        // shutdown() stops the speech and waits for its end, which the finish listener hears.
        p.shutdown();
        assertEquals(1, heard[1]);
    }

    // Rules the jobs rest on

    @Test
    public void untilStoppedKeepsRinging() throws Exception {
        prefs.edit().putString("alarm_length", "1").commit();   // the app's length, shorter than the wait below
        Timer2 t = ring(d -> {
            d.params.soundUri = SOUND;
            d.alarmLengthButton.performClick();
            android.widget.ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The row is looked up by its key, not by a fixed position, so reordering
            // alarmLengthKeys does not break the test.
            int i = java.util.Arrays.asList(TimerCreatorDialog.alarmLengthKeys).indexOf("Until stopped");
            // Performs the tap on that row of the alarm length list.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        });
        ShadowMediaPlayer p = player(t);
        // 1.5 s is past the app's one-second length, so a player still STARTED shows the timer's
        // own choice took precedence.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, p.getState());
    }

    @Test
    public void vibrateInVibrationModeOnly() throws Exception {
        // With this vibration mode, an alarm that rings while sound is on does not vibrate.
        prefs.edit().putString("vibration_mode", "2").commit();
        a.loadSettings();
        ShadowVibrator v = shadowOf((Vibrator) a.getSystemService(android.content.Context.VIBRATOR_SERVICE));
        Timer2 t = ring(d -> d.params.soundUri = SOUND);
        // No vibration was registered for the first alarm.
        assertTrue(m.vibrationManager.ids.isEmpty());
        // Switches to vibration mode, stops the first alarm and rings a second timer, which then
        // has to vibrate.
        shadowOf(a).clickMenuItem(6);
        t.alarmButton.performClick();
        ring(d -> d.params.soundUri = SOUND);
        await(v::isVibrating);
    }

    @Test
    public void silentRingerSilencesTheAlarmUnlessForced() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Timer2 t = ring(d -> d.params.soundUri = SOUND);
        AlarmSoundManager.MediaPlayerWrapper w = m.mediaPlayers.get(t.getTimerId());
        // Under a silent ringer the alarm either gets no player at all or a player that is not
        // playing.
        assertTrue(w.player == null || !w.player.isPlaying());
        // force_ring makes the next alarm sound despite the silent ringer.
        prefs.edit().putBoolean("force_ring", true).commit();
        a.loadSettings();
        Timer2 f = ring(d -> d.params.soundUri = SOUND);
        assertEquals(ShadowMediaPlayer.State.STARTED, player(f).getState());
    }

    @Test
    public void autoResetResetsTheTimerWhenItsAlarmEnds() throws Exception {
        // Set on the activity directly, so the timer goes back to INITIAL once its alarm ends.
        a.autoReset = true;
        Timer2 t = ring(d -> { d.params.soundUri = SOUND; d.params.alarmLength = "1"; });
        await(() -> t.state == Timer2.TimerState.INITIAL);
    }

    @Test
    public void spokenTimeOfADayModeTimerWithoutDays() throws Exception {
        Timer2 t = create(d -> { });
        // The parameters are changed after creation: day mode with no days and 2 hours, on top of
        // the one second set in create.
        t.params.dayMode = true;
        t.params.hours = 2;
        t.params.speech = new Timer2.SpeechParam("$ttime");
        // Without days, the text leaves out the day part and also the minutes, which are zero.
        assertEquals("2 hours 1 second", t.params.speech.getReadOutText(t));
    }
}
