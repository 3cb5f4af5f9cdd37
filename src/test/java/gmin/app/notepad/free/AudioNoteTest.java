/*
 * Robolectric tests for audio notes: recording through the capture service, editing, deleting and
 * playing stored clips, and the older 3gp recorder. openNote launches the app, stores a note
 * "Trip" in group 1 and opens it in the editor. newRecorder taps "add audio" once so that the
 * editor opens the folder picker, answers it, and taps again to get the recorder. storedAudio
 * writes a clip under that folder and registers it with the media player shadow and the database.
 * The fields folder, noteId and audioId carry state between these helpers, so newRecorder has to
 * run before storedAudio.
 */
package gmin.app.notepad.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import app.backup2.AudioNoteDao;
import app.backup2.NoteDao;
import app.backup2.NotepadDbHelper;
import app.storage.AudioFileStore;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.media.AudioManager;
import android.widget.SeekBar;
import gmin.app.notepad.free.aac.AudioCaptureSrvcAAC;

/** Audio notes: record (jobs 34, 37), edit and delete (35, 36), play (32, 33), the older recorder (38). */
@RunWith(RobolectricTestRunner.class)
public class AudioNoteTest {
    /**
     * Set by newRecorder from AppStart.pickFolder; storedAudio and the file assertions resolve
     * note subfolders under it.
     */
    File folder;
    /**
     * noteId is read from the editor's "id" extra; audioId is the row id that storedAudio returns.
     */
    long noteId, audioId;

    /** The notes list, a stored note "Trip" opened as the list opens it. */
    static EditMeasActivity openNote() throws Exception {
        // The full launch runs first so the app's start-up work has happened; the returned list is
        // used only as a Context.
        Activity list = AppStart.start();
        ContentValues cv = new ContentValues();
        // Column names come from string resources; group 1 matches the "gid" extra that
        // openNote(long) sends.
        cv.put(list.getString(R.string.tc_note_title), "Trip");
        cv.put(list.getString(R.string.tc_note_grpId), 1L);
        // insertNote returns the new row id, which opens the editor for that note.
        return openNote(NoteDao.insertNote(cv, list, new NotepadDbHelper(list)));
    }

    static EditMeasActivity openNote(long id) {
        // Built the way the notes list opens a note: ACTION_PICK with the mode, group and note id
        // as extras.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditMeasActivity.class).setAction(Intent.ACTION_PICK)
                .putExtra("md", EditMeasActivity.NOTE_MODE).putExtra("gid", 1L).putExtra("id", id);
        return Robolectric.buildActivity(EditMeasActivity.class, i).setup().get();
    }

    /** Taps the index-th row of an item list of the editor; returns the screen it starts. */
    static Intent openRow(Activity editor, int rowsId, int index) {
        ((android.view.ViewGroup) editor.findViewById(rowsId)).getChildAt(index).performClick();
        // Idling the main looper runs work the click posted, so the started intent exists before
        // it is read.
        idle();
        return shadowOf(editor).getNextStartedActivity();
    }

    static <T extends Activity> T start(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** A recorded clip "Birds" (file song.aac, 90 s) of the note, stored as the recorder stores it; returns its row id. */
    long storedAudio(long noteId) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Each note's clips live in a subfolder named by the note id; the clip is 4000 zero bytes.
        new File(folder, "" + noteId).mkdir();
        java.nio.file.Files.write(new File(folder, noteId + "/song.aac").toPath(), new byte[4000]);
        // The shadow player reports a 90000 ms duration for this URI, which the screens show as
        // 1:30.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, new AudioFileStore().getFileUri(c, "" + noteId, "song.aac")),
                new ShadowMediaPlayer.MediaInfo(90000, 0));
        ContentValues cv = new ContentValues();
        cv.put(c.getString(R.string.tc_note2audio_title), "Birds");
        cv.put(c.getString(R.string.tc_note2audio_descr), "dawn");
        cv.put(c.getString(R.string.tc_note2audio_fname), "song.aac");
        cv.put(c.getString(R.string.tc_note2audio_noteId), noteId);
        // insertAudio returns the new row's id, which becomes audioId.
        return AudioNoteDao.insertAudio(cv, c, new NotepadDbHelper(c));
    }

    /** A new note with the stored clip "Birds", reopened; returns the clip's screen, opened from the note's audio row. */
    AudioPreviewAct2 previewStoredClip() throws Exception {
        EditMeasActivity editor = openNote();
        // The note id is read back from the intent the editor was built with.
        noteId = editor.getIntent().getLongExtra("id", -1);
        // Called only so that the storage folder gets picked; the recorder it returns is
        // discarded.
        newRecorder(editor);
        audioId = storedAudio(noteId);
        // The note is opened again so that its audio rows include the clip; row 0 is its only
        // clip.
        return start(AudioPreviewAct2.class, openRow(openNote(noteId), R.id.audio_rows_ll, 0));
    }

    /** Taps "add item", then the kind of item; returns the screen the editor starts. */
    static Intent addItem(Activity editor, int kind) {
        editor.findViewById(R.id.add_item_btn).performClick();
        // kind is the id of a button in the latest dialog, such as R.id.add_audio_btn.
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        idle();
        // Consumes the intent, so a later call sees only newer starts.
        return shadowOf(editor).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // The condition is checked before each idle; the loop fails after 10 s and sleeps 20 ms
        // between rounds so that background threads can progress.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** The recorder for a new clip, with the storage folder picked on the first "add audio". */
    CreateEditPlayable2 newRecorder(EditMeasActivity editor) throws Exception {
        // The first "add audio" on a note without a folder makes the editor start the folder
        // picker, which pickFolder answers.
        editor.findViewById(R.id.add_item_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_audio_btn).performClick();
        idle();
        folder = AppStart.pickFolder(editor);
        // With the folder known, a second "add audio" now starts the recorder.
        Intent rec = addItem(editor, R.id.add_audio_btn);
        return Robolectric.buildActivity(CreateEditPlayable2.class, rec).setup().get();
    }

    @Test
    public void recordsANewAudioNote() throws Exception {
        EditMeasActivity editor = openNote();
        noteId = editor.getIntent().getLongExtra("id", -1);
        Context app = RuntimeEnvironment.getApplication();
        // The recorder needs RECORD_AUDIO; the shadow application holds the granted permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a tone at the microphone
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Samples follow a sine of amplitude 100, so each value fits in a byte, with a
                // period of about 50 samples (2π × 8).
                for (int k = 0; k < len; k++) b[off + k] = (byte) (100 * Math.sin(k / 8.0));
                return len;
            }
        });
        // The fake AAC encoder copies input to output unchanged, with 131072-byte (1 << 17)
        // buffers.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17, (in, out) -> out.put(in)));

        CreateEditPlayable2 rec = newRecorder(editor);
        ((EditText) rec.findViewById(R.id.title_etv)).setText("Birds");
        // The record tap only sends the start command as a service intent, which the test then
        // reads.
        rec.findViewById(R.id.playRec_ll).performClick();
        Intent start = shadowOf(rec).getNextStartedService();
        assertEquals("AudioCapSrvc:start", start.getAction());
        // The service is built and given the command by hand, startId 1, since the started intent
        // alone runs nothing.
        AudioCaptureSrvcAAC srv = Robolectric.buildService(AudioCaptureSrvcAAC.class, start).create().get();
        srv.onStartCommand(start, 0, 1);
        String fname = ((EditText) rec.findViewById(R.id.file_name_et)).getText().toString();
        File file = new File(folder, noteId + "/" + fname);
        TextView duration = rec.findViewById(R.id.rec_duration_tv);
        // Recording is under way once the duration text appears and the file has passed 1000
        // bytes.
        waitFor(() -> duration.getText().length() > 0 && file.length() > 1000);

        // the notification shows, and tapping it reopens the editor for this recording
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 7 is the recording notification; the wait also requires its content
        // intent.
        waitFor(() -> shadowOf(nm).getNotification(7) != null && shadowOf(nm).getNotification(7).contentIntent != null);
        shadowOf(nm).getNotification(7).contentIntent.send();
        idle();
        // The activity that the pending intent starts is recorded on the application shadow.
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CreateEditPlayable2.class.getName(), reopen.getComponent().getClassName());
        // "pi" carries the note id.
        assertEquals(noteId, reopen.getLongExtra("pi", 0));

        rec.findViewById(R.id.playRec_ll).performClick();
        Intent stop = shadowOf(rec).getNextStartedService();
        // The second tap queued the stop command, handed over here with startId 2.
        srv.onStartCommand(stop, 0, 2);
        // "ai" in the reopen intent is the id of the audio row for this recording.
        long ai = reopen.getLongExtra("ai", -1);
        // Waits until the recording thread has ended, so the file is complete before it is renamed
        // and saved.
        waitFor(() -> !Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioRecordingThread")));
        ((EditText) rec.findViewById(R.id.file_name_et)).setText(fname = "birds.aac"); // renamed before saving
        // OK stores the row under the new file name and renames the file on disk, as the next
        // asserts check.
        rec.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        ContentValues row = AudioNoteDao.getAudio(ai, rec, new NotepadDbHelper(rec));
        assertEquals("Birds", row.getAsString(rec.getString(R.string.tc_note2audio_title)));
        assertEquals(fname, row.getAsString(rec.getString(R.string.tc_note2audio_fname)));
        assertEquals(noteId, (long) row.getAsLong(rec.getString(R.string.tc_note2audio_noteId)));
        assertTrue(new File(folder, noteId + "/birds.aac").length() > 1000);
    }

    @Test
    public void aStopTappedRightAfterRecordStillRecords() throws Exception {
        EditMeasActivity editor = openNote();
        noteId = editor.getIntent().getLongExtra("id", -1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No AudioRecord source is set here; the test checks only that a file appears.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17, (in, out) -> out.put(in)));
        CreateEditPlayable2 rec = newRecorder(editor);
        ((EditText) rec.findViewById(R.id.title_etv)).setText("Birds");
        rec.findViewById(R.id.playRec_ll).performClick();
        Intent start = shadowOf(rec).getNextStartedService();
        // Stop is tapped before the service has handled anything, so start and stop are queued
        // back to back.
        rec.findViewById(R.id.playRec_ll).performClick();
        AudioCaptureSrvcAAC srv = Robolectric.buildService(AudioCaptureSrvcAAC.class, start).create().get();
        // The service's worker looper is read by reflection and paused so that both commands queue
        // up before either runs.
        Looper worker = org.robolectric.util.ReflectionHelpers.getField(srv, "serviceLooper");
        shadowOf(worker).pause(); // both commands come before the service's thread takes the first
        srv.onStartCommand(start, 0, 1);
        srv.onStartCommand(shadowOf(rec).getNextStartedService(), 0, 2);
        // Runs the queued start, then stop, in order.
        shadowOf(worker).idle();
        shadowOf(worker).unPause();
        String fname = ((EditText) rec.findViewById(R.id.file_name_et)).getText().toString();
        // The file must exist even though stop came straight after start.
        assertTrue(new File(folder, noteId + "/" + fname).exists());
    }

    @Test
    public void editsAndDeletesAnAudioNote() throws Exception {
        AudioPreviewAct2 preview = previewStoredClip();
        preview.findViewById(R.id.edit_btn).performClick();
        Intent edit = shadowOf(preview).getNextStartedActivity();
        CreateEditPlayable2 rec = start(CreateEditPlayable2.class, edit);
        assertEquals("Birds", ((EditText) rec.findViewById(R.id.title_etv)).getText().toString());
        // 90000 ms from storedAudio shows as minutes and seconds.
        assertEquals("1:30", ((TextView) rec.findViewById(R.id.rec_duration_tv)).getText().toString());
        ((EditText) rec.findViewById(R.id.title_etv)).setText("Owls");
        ((EditText) rec.findViewById(R.id.descr_etv)).setText("night");
        ((EditText) rec.findViewById(R.id.file_name_et)).setText("owls.aac");
        // Saving a changed file name renames song.aac to owls.aac on disk, as the two file asserts
        // show.
        rec.findViewById(R.id.ok_btn).performClick();
        NotepadDbHelper db = new NotepadDbHelper(rec);
        ContentValues row = AudioNoteDao.getAudio(audioId, rec, db);
        assertEquals("Owls", row.getAsString(rec.getString(R.string.tc_note2audio_title)));
        assertEquals("night", row.getAsString(rec.getString(R.string.tc_note2audio_descr)));
        assertEquals("owls.aac", row.getAsString(rec.getString(R.string.tc_note2audio_fname)));
        assertTrue(new File(folder, noteId + "/owls.aac").exists());
        assertFalse(new File(folder, noteId + "/song.aac").exists());

        // The same edit intent opens the editor again, this time to delete.
        rec = start(CreateEditPlayable2.class, edit);
        rec.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        // The result intent carries a "del" extra, and the row is gone.
        assertTrue(shadowOf(rec).getResultIntent().hasExtra("del"));
        assertNull(AudioNoteDao.getAudio(audioId, rec, db));
    }

    /** A stored clip that cannot be prepared: play does nothing, and no screen keeps a player of it. */
    @Test
    public void anUnreadableClipNeitherPlaysNorKeepsAPlayer() throws Exception {
        java.util.List<ShadowMediaPlayer> players = new java.util.ArrayList<>();
        // Every player created is collected; ASSERT makes a call in an invalid state fail the test
        // instead of being ignored.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> { // as a phone's player, it throws when started unprepared
            players.add(shadow);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        EditMeasActivity editor = openNote();
        noteId = editor.getIntent().getLongExtra("id", -1);
        newRecorder(editor);
        audioId = storedAudio(noteId);
        Context c = RuntimeEnvironment.getApplication();
        // Preparing this data source now throws IOException, so the clip cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(c, new AudioFileStore().getFileUri(c, "" + noteId, "song.aac")),
                new java.io.IOException("not audio"));
        AudioPreviewAct2 preview = start(AudioPreviewAct2.class, openRow(openNote(noteId), R.id.audio_rows_ll, 0));
        preview.findViewById(R.id.play_btn).performClick();
        preview.findViewById(R.id.edit_btn).performClick();
        start(CreateEditPlayable2.class, shadowOf(preview).getNextStartedActivity());
        // One player from the preview and one from the editor; END means each was released.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.END, p.getState());
    }

    @Test
    public void playsAnAudioNoteFromTheNoteAndFromSearch() throws Exception {
        AudioPreviewAct2 preview = previewStoredClip();
        assertEquals("Birds", ((TextView) preview.findViewById(R.id.hdr_label)).getText().toString());
        assertEquals("1:30", ((TextView) preview.findViewById(R.id.audio_duration_tv)).getText().toString());
        preview.findViewById(R.id.play_btn).performClick();
        SeekBar progress = preview.findViewById(R.id.progress_sb);
        // The seek is done as a user would: start tracking, move to 50, stop tracking.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(progress).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(progress);
        progress.setProgress(50);
        seek.onStopTrackingTouch(progress);
        // After 2 s of looper time the progress must stay within 50 to 54, so playback goes on
        // from the sought point.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(progress.getProgress() >= 50 && progress.getProgress() < 55);
        ((SeekBar) preview.findViewById(R.id.vol_sb)).setProgress(3);
        AudioManager am = (AudioManager) preview.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // SearchAct opens the found clip with the same extras
        Intent found = new Intent(preview, app.backup2.AudioPreviewActivity.class).putExtra("pi", noteId).putExtra("ai", audioId);
        Activity fromSearch = start(app.backup2.AudioPreviewActivity.class, found);
        assertEquals("Birds", ((TextView) fromSearch.findViewById(R.id.hdr_label)).getText().toString());
        assertEquals("dawn", ((TextView) fromSearch.findViewById(R.id.descr_tv)).getText().toString());
        // play from the start; a second tap, on the clip grown unreadable, ends the first and starts nothing
        ShadowMediaPlayer[] made = new ShadowMediaPlayer[2];
        // The first player created goes to slot 0, later ones to slot 1.
        ShadowMediaPlayer.setCreateListener((p, s) -> made[made[0] == null ? 0 : 1] = s);
        fromSearch.findViewById(R.id.play_btn).performClick();
        idle();
        // A raw position of 0 shows playback began at the start.
        assertEquals(0, made[0].getCurrentPositionRaw());
        // Registered after the first player exists, so only the second tap's player fails to
        // prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(fromSearch, new AudioFileStore().getFileUri(fromSearch, "" + noteId, "song.aac")), new java.io.IOException());
        fromSearch.findViewById(R.id.play_btn).performClick();
        // The second tap released the first player, and the failed second one ended too.
        assertEquals(ShadowMediaPlayer.State.END, made[0].getState());
        assertEquals(ShadowMediaPlayer.State.END, made[1].getState());
    }

    @Test
    public void olderRecorderRecordsPlaysAndSaves() throws Exception {
        EditMeasActivity editor = openNote();
        noteId = editor.getIntent().getLongExtra("id", -1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // "ai" -1L opens the older recorder for a new clip.
        Activity rec = start(CreateEditPlayableItemActivity.class,
                new Intent(editor, CreateEditPlayableItemActivity.class).putExtra("pi", noteId).putExtra("ai", -1L));
        ((EditText) rec.findViewById(R.id.title_etv)).setText("Memo");
        android.view.ViewGroup buttons = rec.findViewById(R.id.playRec_ll);
        // The first child of playRec_ll toggles recording, the second plays.
        buttons.getChildAt(0).performClick(); // record
        TextView duration = rec.findViewById(R.id.duration_tv);
        // Waits in real time until one second has been recorded.
        waitFor(() -> duration.getText().toString().equals("0:01"));
        buttons.getChildAt(0).performClick(); // stop
        String path = ((TextView) rec.findViewById(R.id.filepath_tv)).getText().toString();
        // The file name is 14 digits followed by .3gp.
        assertTrue(path, path.matches(".*/\\d{14}\\.3gp"));
        // The shadow player is told the recorded path lasts 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        buttons.getChildAt(1).performClick(); // play
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // Two seconds of looper time runs past the 1000 ms end, so the player ends.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the clip plays to its end
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        rec.findViewById(R.id.ok_btn).performClick();
        // The note's first audio record is the clip just saved.
        ContentValues row = AudioNoteDao.getRecords(noteId, rec, new NotepadDbHelper(rec)).get(0).getValues();
        assertEquals("Memo", row.getAsString(rec.getString(R.string.tc_note2audio_title)));
        assertEquals(path.substring(path.lastIndexOf('/') + 1), row.getAsString(rec.getString(R.string.tc_note2audio_fname)));
    }
}
