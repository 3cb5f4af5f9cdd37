/*
 * Shows the title, description and file location of one stored audio clip, and lets the user play
 * it, set the music stream volume or open the editor. onCreate reads the playable and audio ids
 * from the "pi" and "ai" intent extras, finishes with RESULT_OK when either is missing, and wires
 * the buttons and the volume bar. onStart then loads the clip's row through AudioNoteDao into the
 * static fileName, which the play button resolves to a Uri through AudioFileStore. The play
 * button, the edit button and onDestroy share the one MediaPlayer field, and each releases it
 * before replacing or dropping it.
 */
package app.backup2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import app.storage.AudioFileStore;
import gmin.app.notepad.free.CreateEditPlayable2;
import gmin.app.notepad.free.R;

public class AudioPreviewActivity extends Activity {

    /**
     * This activity itself, kept so the anonymous listeners below can pass it wherever a Context
     * is needed.
     */
    Activity context = this;
    /**
     * Set by loadAudioInfo from the audio row and empty until then; being static, its value is
     * shared by every instance of this activity.
     */
    private static String fileName = "";

   /**
    * The music stream level read in onCreate; both fields stay -1 until then.
    */
   private static int initialVolume = -1;
    /**
     * Follows the volume bar; each progress change writes it here and to the stream.
     */
    private static int volume = -1;

    /**
     * True from the moment the user touches the progress bar until they let go.
     */
    private boolean seeking;
    private MediaPlayer player;
    /**
     * Both ids come from the intent extras and are -1 when an extra is absent, which makes
     * onCreate and loadAudioInfo finish the screen.
     */
    private static long audioId;
    private static long playableId;
    private NotepadDbHelper dbHelper;

        Handler timerHandler = new Handler();
        Handler ticker = new Handler();
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    /**
     * Attaches the progress bar listener only when the clip's file resolves to a Uri; with no Uri
     * the bar gets no listener at all.
     */
    private void setupProgressSeekBar() {
        Uri u = new AudioFileStore().getFileUri(context, "" + playableId, fileName);
        if (u == null) {
            return;
        }

        ((SeekBar) findViewById(R.id.progress_sb)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        seeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        seeking = false;
                    }
                });
    }

    /**
     * Fills the header, description and path views from the clip's database row. It finishes with
     * RESULT_OK when an id is -1 or the row is null or empty. It returns early, leaving the views
     * as they are, when no config loads or the file has no Uri. The path view shows the store's
     * label in brackets, then the file name on the next line.
     */
    private void loadAudioInfo() {

        if (playableId == -1 || audioId == -1) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        ContentValues audioRow = AudioNoteDao.loadValues(audioId, context, dbHelper);
        if (audioRow == null || audioRow.size() == 0) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // fileName is set before the config and Uri checks, so it keeps this value even when those
        // checks return early.
        fileName = audioRow.getAsString(getString(R.string.tc_note2audio_fname));

        if (DatabaseSetup.loadConfig(context) == null) {
            return;
        }

        AudioFileStore afs = new AudioFileStore();
        Uri u = afs.getFileUri(context, "" + playableId, fileName);
        if (u == null) {
            return;
        }
        AudioFileStore.AudioFileInfo afi = afs.getFileInfo(context, u);
        ((TextView) findViewById(R.id.audio_file_path)).setText("( " + afi.getLabel() + " )\n" + afi.getName());
        ((TextView) findViewById(R.id.descr_tv)).setText(audioRow.getAsString(getString(R.string.tc_note2audio_descr)));

        ((TextView) findViewById(R.id.hdr_label)).setText(audioRow.getAsString(getString(R.string.tc_note2audio_title)));

    }

    private void onTick(){}

    /**
     * Order matters here: the theme and the no-title feature are applied before setContentView,
     * and the ids are read before any listener that uses them can fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);

        // A window feature must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.audio_preview_act);

        dbHelper = new NotepadDbHelper(context);

        // getLongExtra returns the -1 default when the extra is missing, which the check below
        // treats as nothing to show.
        playableId = getIntent().getLongExtra("pi", -1);
        audioId = getIntent().getLongExtra("ai", -1);

        if (playableId == -1 || audioId == -1) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri u = new AudioFileStore().getFileUri(context, "" + playableId, fileName);
                if (u == null) {
                    return;
                }

                // A tap while a clip plays replaces it: the field's player is released first.
                if (player != null) {
                    player.release();
                }
                // Each tap builds a fresh player for the media usage and prepares it synchronously
                // on the UI thread before start.
                player = new MediaPlayer();
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build());
                // If setting the source or preparing fails, the player is released and nulled, so
                // later taps, the edit button and onDestroy never touch a broken instance.
                try {
                    player.setDataSource(getApplicationContext(), u);
                    player.prepare();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    player.release();
                    player = null;
                    return;
                }
                player.start();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped and released before the editor opens, so no clip keeps
                // playing behind it.
                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }

                // The editor gets the same "pi" and "ai" ids; its result comes back in
                // onActivityResult with this request code.
                Intent editIntent = new Intent(context, CreateEditPlayable2.class);
                editIntent.putExtra("pi", playableId);
                editIntent.putExtra("ai", audioId);
                startActivityForResult(editIntent,
                        getResources().getInteger(R.integer.AUDIO_REQUEST_ACTIVITY_ID));
            }
        });

        // The volume bar spans 0 to the music stream's maximum and starts at the current level.
        // Its listener is attached only after setProgress, so that first setProgress writes
        // nothing back to the stream.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        initialVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        volume = initialVolume;
        ((SeekBar) findViewById(R.id.vol_sb)).setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) findViewById(R.id.vol_sb)).setProgress(volume);

        ((SeekBar) findViewById(R.id.vol_sb)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every progress change, including one made by the key handler's
                        // setProgress, sets the music stream level; flags 0 shows no system volume
                        // UI.
                        volume = progress;
                        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // The share button is always hidden on this screen.
        findViewById(R.id.share_btn).setVisibility(View.GONE);
    }

    /**
     * Closes the database helper and releases any player that is still held, so the activity holds
     * neither once destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (dbHelper != null) {
            dbHelper.close();
        }
        if (player != null) {
            player.release();
        }
    }

    /**
     * Returns false for every key, so default handling still runs. For a volume key the stream
     * level changes, and a second later the bar is synced to the new level, which its listener
     * writes back unchanged. Back finishes without setting a result. Any other key goes to super,
     * whose return value is ignored.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                        ((SeekBar) findViewById(R.id.vol_sb)).setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
                    }
                }, 1000);

                break;

            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                super.onKeyDown(keyCode, event);
                break;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs each time the screen becomes visible, so the views and fileName are reloaded after
     * returning from another activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadAudioInfo();
        setupProgressSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Results other than RESULT_OK are ignored. A "del" extra makes this screen also finish with
     * RESULT_OK; either way, the clip info is loaded again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (data.hasExtra("del")) {
            setResult(RESULT_OK);
            finish();
        }
        loadAudioInfo();
    }

}
