/*
 * Runs one background AAC recording at a time. startRecording opens the app's storage folder
 * through DocumentFile and makes a subfolder named after playableId. It deletes any file there
 * with the same name, creates a new one and passes its output stream to a new AacRecorderThread.
 * stopRecording interrupts that thread, which then releases the codec and microphone and closes
 * the stream. Both methods are synchronized, and a start that finds a running thread stops it
 * first. Errors reach the listener as codes: 3 when the folder is missing, 2 on a microphone read
 * failure.
 */
package gmin.app.notepad.free.aac;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

import app.storage.AudioFileStore;
import androidx.documentfile.provider.DocumentFile;

public class AudioRecorder {
    private Thread recordingThread;
    private RecorderListener listener;
    private Context context;

    private String fileName = null;
    long playableId = -1;
    long audioId = -1;

    /**
     * Fixed at 128 kbit/s and passed to each new recorder thread.
     */
    private static int bitrate = 128000;

    public AudioRecorder(Context context, long playableId, long audioId) {
        this.context = context;
        this.playableId = playableId;
        this.audioId = audioId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public void setIds(long playableId, long audioId) {
        this.playableId = playableId;
        this.audioId = audioId;
    }

    /**
     * setListener must be called first, since the listener is used without a null check.
     */
    public synchronized void startRecording() {
        try {
            if (recordingThread != null) {
                stopRecording(true);
            }

            AudioFileStore fs = new AudioFileStore();

            Uri appDir = fs.getFolderUri(context);

            DocumentFile dr = DocumentFile.fromTreeUri(context, appDir);
            if (dr == null || !dr.exists()) {
                listener.onError(3);
                return;
            }

            // one subfolder per playable
            String subdirName = playableId + "";
            DocumentFile subdir = dr.findFile(subdirName);
            if (subdir == null)
                subdir = dr.createDirectory(subdirName);

            DocumentFile oldFile = subdir.findFile(fileName);
            if (oldFile != null)
                oldFile.delete();

            DocumentFile newFile = subdir.createFile("application/*", fileName);
            Uri udest = newFile.getUri();

            OutputStream os = context.getContentResolver().openOutputStream(udest);

            // If the constructor throws IOException, no thread is created, recordingThread stays
            // null and the error is only printed.
            recordingThread =  new Thread(new AacRecorderThread(context, os, new AacRecorderThread.RecordingCallback() {
                @Override
                public void onStarted() {
                    listener.onStarted();
                }

                @Override
                public void onReadError() {
                    listener.onError(2);
                    // Runs on the recording thread itself, so the interrupt ends its own loop and
                    // triggers its cleanup.
                    stopRecording(true);
                }
            }, bitrate, playableId, audioId));

            recordingThread.setName("AudioRecordingThread");
            recordingThread.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When isError is true, onStopped is not called, so error paths report only through onError.
     */
    public synchronized void stopRecording(Boolean isError) {
        if (recordingThread != null) {
            recordingThread.interrupt();
            recordingThread = null;
            if (!isError)
                listener.onStopped();
        }
    }

    public interface RecorderListener {
        void onStarted();

        void onStopped();

        void onError(int errorCode);
    }
}
