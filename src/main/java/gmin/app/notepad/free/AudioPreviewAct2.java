/*
 * Shows one stored audio note and plays its file. onCreate reads the parent and audio ids from the
 * intent. loadInfo then fills the labels from the database row and sets fileName, and
 * preparePlayer builds a MediaPlayer for that file, so these two must run in that order. The play
 * button starts playback and starts updateProgress, which reschedules itself through
 * progressHandler while the player is playing and stops when paused is set or playback ends. The
 * seek bar, the volume bar and the volume keys share the seeking flag and the music stream volume,
 * and editing hands off to another screen and then restarts this one.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.storage.AudioFileStore;

import app.backup2.AppInitializer;
import app.backup2.AudioNoteDao;
import app.backup2.DateFormats;
import app.backup2.NotepadDbHelper;
import app.backup2.ThemeUtils;

public class AudioPreviewAct2 extends Activity {

     /**
      * Kept so the anonymous listeners below can pass the activity as a Context without qualifying
      * this.
      */
     Activity activity = this;
     /**
      * Runs the delayed reload after the edit screen returns; progressHandler is kept separate for
      * the progress loop.
      */
     Handler handler = new Handler();

    private  NotepadDbHelper dbHelper =  null;
    private boolean paused = false; // set while the activity is paused
    private long parentId;
    private long audioId;

    private MediaPlayer player = null;
    private String fileName = "";

    private int savedVolume = -1;
    private int volume = -1;

    AppInitializer audioSession;
    /**
     * True while the user drags the progress bar. It stops updateProgress from moving the bar and
     * lets onProgressChanged show the position being dragged to.
     */
    private boolean seeking = false;
    Handler progressHandler = new Handler();

    /**
     * updateProgress posts this again itself, so a single pending instance forms the refresh loop.
     */
    private final Runnable progressUpdater =  new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };


    /**
     * Leaves player null when no URI resolves or the file cannot be prepared, and every listener
     * checks for that. loadInfo must run first because fileName comes from it.
     */
    private void preparePlayer(){
        // The URI is built from the parent note id as text and the stored file name. A null URI
        // means the file cannot be found, and no player is created.
        Uri uri = new AudioFileStore().getFileUri(activity,"" + parentId,fileName);
        if (uri==null) return;

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());

        // At the end of playback the bar, position label and button icon go back to their start
        // state, so the next tap replays from the beginning.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ((SeekBar)findViewById(R.id.progress_sb)).setProgress(0);
                ((TextView)findViewById(R.id.play_position_tv)).setText("0:00");
                ((ImageView)findViewById(R.id.play_btn)).setImageResource(
                        ThemeUtils.getAttrResourceId(activity,R.attr.ic_player_play));
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ((ImageView)findViewById(R.id.play_btn)).setImageResource(
                        ThemeUtils.getAttrResourceId(activity,R.attr.ic_player_play));
                ((SeekBar)findViewById(R.id.progress_sb)).setProgress(0);
                ((TextView)findViewById(R.id.play_position_tv)).setText("0:00");
                ((TextView)findViewById(R.id.audio_duration_tv)).setText(DateFormats.formatDuration(activity,mp.getDuration()));
            }
        });
        // Returning false reports the error as unhandled, which under the MediaPlayer contract
        // calls the completion listener, so the controls reset as they do at the end of a track.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        // A file that cannot be opened or prepared leaves player null, as a missing one does, and
        // the seek bar listener below is not attached.
        try{
            // prepare is synchronous, so the duration is known once it returns; any failure here
            // releases the half-built player.
            player.setDataSource(getApplicationContext(), uri);
            player.prepare();

        }catch(Exception e){
            e.printStackTrace();
            player.release();
            player = null;
            return;
        }

        ((SeekBar)findViewById(R.id.progress_sb)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label tracks the drag position as the same fraction of the duration that
                // progress is of max. For example, progress 25 of max 100 on a 60000 ms file shows
                // 15000 ms.
                if ( seeking ) {
                    long duration = (long) (player.getDuration() * ((float) seekBar.getProgress() / seekBar.getMax()));
                    ((TextView)findViewById(R.id.play_position_tv)).setText( DateFormats.formatDuration(activity, duration) );
                }
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens once, on release, rather than on every drag step. A position at
                // or past the duration is ignored, so dragging to the very end does not seek.
                seeking = false;
                if (player == null ) return;
                int pos = (int) (player.getDuration() * ((float)seekBar.getProgress() / seekBar.getMax()));
                if (pos < player.getDuration()){
                    player.seekTo(pos);
                }
            }

        });

    }

    private void loadInfo(){
        // Missing ids close the screen with RESULT_OK, the same result the cancel button gives the
        // caller.
        if ((parentId == -1 ) || ( audioId == -1 ) ) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        ContentValues audioItem = AudioNoteDao.getAudioNote(audioId,activity,dbHelper);
        // A missing or empty row for the audio id also closes the screen.
        if ((audioItem == null ) || (audioItem.size() == 0)){
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        fileName = audioItem.getAsString( getString(R.string.tc_note2audio_fname) );

        // Without a storage folder URI nothing more is shown and the labels keep their layout
        // text; fileName is already set for preparePlayer.
        if  (  new AudioFileStore().getFolderUri(activity) == null ) return;
        AudioFileStore fs =  new  AudioFileStore();

        Uri uri = fs.getFileUri(activity,"" + parentId,fileName);
        if (uri==null) return;
        AudioFileStore.AudioFileInfo fi = fs.getFileInfo(activity,uri);
        ((TextView)findViewById(R.id.audio_file_path)).setText("( "+ fi.getLabel() + " )\n" + fi.getName());

        ((TextView)findViewById(R.id.descr_tv)).setText(audioItem.getAsString(getString(R.string.tc_note2audio_descr)));
        ((TextView)findViewById(R.id.hdr_label)).setText(audioItem.getAsString(getString(R.string.tc_note2audio_title)));

    }

    private void updateProgress(){
        // onPause sets this flag, which ends the loop: nothing is reposted until play is tapped
        // again.
        if (paused) return;
        long total;
        long current;
        // Reading duration or position can throw when the player's state does not allow it; the
        // tick is then dropped without rescheduling.
        try{
            total = player == null ? 0 : player.getDuration();
            current = player == null ? 0 : player.getCurrentPosition();
        }catch (Exception e){
            return;
        }
        // Bar progress is a percentage of the duration; for example, 15000 of 60000 ms gives 25.
        int percent = (int)( current * 100 / total);

        if (!seeking && player.isPlaying()){
            String  pos = DateFormats.formatDuration(activity,current);
            ((TextView)findViewById(R.id.play_position_tv)).setText(pos);
            ((SeekBar)findViewById(R.id.progress_sb)).setProgress( percent );

        }

        // Clearing any pending tick first keeps a play tap during a wait from starting a second
        // loop.
        progressHandler.removeCallbacks(progressUpdater);
        if (player != null){
            if (player.isPlaying()){
                // The first step is 1 to 100 ms, reaching the next whole 100 ms of position. It is
                // always under 200, so 100 is always added, giving 101 to 200 ms. For example,
                // position 1234 gives 66 plus 100, so 166 ms.
                long delay = 100l - current % 100l;
                if (delay<200l){
                    delay+=100l;
                }
                progressHandler.postDelayed(progressUpdater,delay);
            }
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 7893 is the request code the edit button uses. After the short delay the screen closes
        // and starts again with the same ids, so a fresh loadInfo and preparePlayer pick up the
        // edited entry.
        if (requestCode == 7893){
            // reload the preview after editing
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setResult(Activity.RESULT_OK);
                    finish();
                    Intent reload = new Intent(AudioPreviewAct2.this,AudioPreviewAct2.class);
                    reload.putExtra("pi",parentId);
                    reload.putExtra("ai",audioId);
                    startActivity(reload);
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

                }
            },300);
            return;
        }

        // For any other request code, only RESULT_OK continues. A del extra finishes the screen,
        // and loadInfo then rereads the row.
        if (resultCode != Activity.RESULT_OK) return;
        if (intent.hasExtra("del")){
            setResult(Activity.RESULT_OK);
            finish();
        }
        loadInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setup
        ThemeUtils.applyTheme(this);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_preview_act);

        dbHelper = new  NotepadDbHelper(activity);
        // pi is the parent note id and ai the audio note id; -1 marks a missing extra.
        parentId = getIntent().getLongExtra("pi",-1);
        audioId = getIntent().getLongExtra("ai",-1);


        if (  (parentId == -1) || ( audioId == -1) ) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }




        findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player == null ) return;
                // The icon shows what the next tap will do: pause while playing, play while
                // paused.
                if (!player.isPlaying()){
                    ((ImageView)findViewById(R.id.play_btn)).setImageResource(
                            ThemeUtils.getAttrResourceId(activity,R.attr.ic_player_pause));
                    player.start();
                    // Starts the progress loop, which keeps itself going only while the player is
                    // playing.
                    updateProgress();
                }else{
                    player.pause();
                    ((ImageView)findViewById(R.id.play_btn)).setImageResource(
                            ThemeUtils.getAttrResourceId(activity,R.attr.ic_player_play));
                }

            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener(){
            @Override
                public void onClick(View view) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }}
        );
        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After stop, the player cannot start again without a new prepare; the reload that
                // follows the edit screen builds a new player.
                if (player != null ){
                    try{
                        player.stop();
                    }catch (Exception ee){
                        //safe
                    }
                    ((ImageView)findViewById(R.id.play_btn)).setImageResource(
                            ThemeUtils.getAttrResourceId(activity,R.attr.ic_player_play));
                }

                Intent intent = new Intent(activity,CreateEditPlayable2.class);
                intent.putExtra("pi",parentId);
                intent.putExtra("ai",audioId);
                // 7893 routes the result to the reload branch of onActivityResult.
                startActivityForResult(intent,7893);
            }
        });

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume bar spans the music stream's own range from 0 to its maximum, so progress
        // maps straight to a volume step.
        volume = savedVolume = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
        ((SeekBar) findViewById(R.id.vol_sb)).setMax(
                audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) );
        ((SeekBar) findViewById(R.id.vol_sb)).setProgress( volume );
        ((SeekBar) findViewById(R.id.vol_sb)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                volume = progress;
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Flags of 0 change the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        findViewById(R.id.share_btn).setVisibility(View.GONE);
        audioSession = new AppInitializer();
        audioSession.initialize(activity);
        // loadInfo must come before preparePlayer, which reads fileName.
        loadInfo();
        preparePlayer();



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if  (dbHelper != null){
            dbHelper.close();
        }
        // Stop and release each run in their own try, so a failing stop does not skip the release.
        if (player != null) {
            try{
                player.stop();
            }catch (Exception e){/*safe*/ }
            try{
                player.release();
            }catch (Exception e){/*safe*/ }
        }
    }



    @Override
    public boolean onKeyDown  (int keyCode,  KeyEvent event )   {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                // Back stops and releases the player here and finishes without setting a result.
                if (player != null){
                    player.stop();
                    player.release();
                }
                finish();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning false leaves the key unconsumed, so the platform changes the volume;
                // one second later the bar is synced to the new stream volume.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        ((SeekBar) findViewById(R.id.vol_sb)).setProgress(
                                audioManager.getStreamVolume( AudioManager.STREAM_MUSIC )
                        );
                    }
                },1000l);
                break;
            default:
                super.onKeyDown(keyCode , event);
                break;
        }
        return(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps updateProgress from redrawing or rescheduling while the screen is hidden.
        paused = true;
        if (player != null){

            try{
                player.pause();
            }catch (Exception ee){/*safe*/}
            ((ImageView)findViewById(R.id.play_btn)).setImageResource(
                    ThemeUtils.getAttrResourceId(activity,R.attr.ic_player_play));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback stays paused, and the loop restarts only through the play button.
        paused = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
