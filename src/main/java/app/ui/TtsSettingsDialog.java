/*
 * Dialog for trying out text-to-speech and opening the system speech settings. The test button
 * expands the entered text with fixed placeholder values and speaks it through the shared engine
 * from AppContext. The settings button launches the system settings and sets waitingForSettings.
 * When the dialog later regains focus with that flag set, it shows a progress dialog, shuts down
 * and reinitializes the engine, and the init listener dismisses the progress and on status 1
 * checks language support on the UI thread. Stopping the dialog stops playback.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import app.dialog.SpeechPlayer;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class TtsSettingsDialog extends AlertDialog {

    public MultiTimerBase activity = null;
    public SpeechPlayer engine = null;
    public Button testButton = null;
    public Button settingsButton = null;
    public EditText textInput = null;

    public String language = null;
    public String voice = null;

    public ProgressDialog progressDialog = null;

    // 設定アプリ呼び出しのフラグ
    public boolean waitingForSettings = false;

    public TtsSettingsDialog(MultiTimerBase activity, String title) {

        super(activity);

        this.activity = activity;

        setTitle(title);

        // Passing a null listener gets the shared engine, creating it if needed, without waiting
        // for its initialization here.
        this.engine = ((AppContext)this.getContext().getApplicationContext()).getTtsEngine(null);

        // setView() で指定するためのView を生成する。
        LayoutInflater inflater = (LayoutInflater)new ContextThemeWrapper(activity, R.style.CustomDialogTheme1).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.tts_layout, null);

        this.textInput = (EditText) layout.findViewById(R.id.tts_text);

        this.testButton = (Button) layout.findViewById(R.id.tts_test_button);
        this.testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String content = textInput.getText().toString();
                Timer2.SpeechParam speechParam = null;
                if (content != null && content.length() != 0) {
                    speechParam = new Timer2.SpeechParam(content);
                }

                if (speechParam != null) {

                    // Placeholder values for the preview: all three counters are given as "0" so
                    // the expanded text reads as on a first alarm.
                    HashMap<String, String> args = new HashMap<String, String>(3);
                    args.put("$ecount", "0");
                    args.put("$rep", "0");
                    args.put("$crep", "0");
                    String expanded;
                    if (speechParam.text != null && speechParam.text.length() != 0)
                        expanded = speechParam.expand(TtsSettingsDialog.this.getContext(), speechParam.text, language, voice, null, null, null, args);
                    else
                        expanded = speechParam.text;
                    if (expanded != null && expanded.length() != 0) {
                        // Blocks until the engine has finished initializing, then speaks while
                        // holding the engine's lock, the same lock the reinit path takes.
                        engine.waitForInit();
                        SpeechPlayer player = engine;
                        synchronized (player) {
                            player.speak(expanded, -999, activity.alarmStream, false, null);
                        }
                    }
                }
            }
        });

        this.settingsButton = (Button) layout.findViewById(R.id.tts_setting_button);
        this.settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before launching so that onWindowFocusChanged knows to restart the engine
                // when the user comes back.
                waitingForSettings = true;

                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                // NEW_TASK is needed because startActivity is called with the dialog's context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getContext().startActivity(intent);
            }
        });


        this.setView(layout);
        // Cleared here so that focus changes while the dialog first opens do not trigger an engine
        // restart.
        this.waitingForSettings = false;
    }

    @Override
    public void onStop() {

        // Stops speech still playing from the test button so it does not outlast the dialog.
        if (engine != null && engine.isPlaying) {
            engine.stop(false);
        }

        if (activity != null) {
            activity.updateAlarmState(true, false);
        }

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Runs only on the first focus gain after the settings screen was opened; the flag is
        // cleared at the end, so later focus changes skip the restart.
        if (hasFocus && waitingForSettings) {

            // The progress dialog is built once and reused on later returns from the settings
            // screen.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(R.string.tts_init_title);
                progressDialog.setMessage(getContext().getString(R.string.tts_init_msg));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getContext().getString(R.string.cancel_button_title),
                        new CancelOnClickListener(TtsSettingsDialog.this));
            }

            progressDialog.show();

            SpeechPlayer player = this.engine;
            SpeechPlayer.TtsInitListener listener = new SpeechPlayer.TtsInitListener() {
                @Override
                public void onStatus(SpeechPlayer engine, int status) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Any other status only dismisses the progress dialog. The locale check runs
                    // on the UI thread because the callback's thread is not known here.
                    if (status == 1) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.checkTtsLocaleSupport(TtsSettingsDialog.this.getContext(), TtsSettingsDialog.this.engine);
                            }
                        });
                    }

                }
            };

            // Shutdown and reinitialize under the engine's lock so that a test playback cannot
            // start while the engine is being replaced.
            synchronized (player) {
                player.shutdown();
                player.initialize(listener);
            }

            waitingForSettings = false;
        }


        // The volume is refreshed on every focus gain, whether or not the engine was restarted.
        if (hasFocus) {
            activity.updateAlarmVolume(true);
        }

    }

}
