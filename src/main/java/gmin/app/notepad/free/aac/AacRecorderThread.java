/*
 * Records 44.1 kHz stereo 16-bit PCM from the microphone, encodes it to AAC-LC with MediaCodec and
 * writes it to an output stream as ADTS frames. The constructor writes a fixed header from a raw
 * resource, then builds and starts the AudioRecord and the encoder. run() loops until the thread
 * is interrupted. Each pass reads one PCM block, queues it to the encoder and writes every ready
 * packet behind its own 7-byte ADTS header. About once a second the loop spawns a short thread
 * that broadcasts the start time and refreshes a notification. When the loop ends, the codec and
 * recorder are stopped and released and the stream is closed.
 */
package gmin.app.notepad.free.aac;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.notepad.free.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import app.backup2.DateFormats;

/**
 * Class that runs audio encoding in the background.
 */

public class AacRecorderThread implements Runnable {
    /**
     * Static, so all instances share it; the constructor overwrites it before createEncoder reads
     * it, so the caller's bitrate is the one the new encoder uses.
     */
    private static int bitrate = 128000;

    /**
     * Both ids are only carried into the notification's broadcast intent as extras "pi" and "ai".
     */
    long playableId = -1;
    long audioId = -1;
    Context context = null;
    private final MediaCodec encoder;
    private final OutputStream output;
    private final AudioRecord audioRecord;
    /**
     * Minimum AudioRecord buffer for 44.1 kHz stereo 16-bit. It is the size of every PCM read and
     * the encoder's max input size, and ten times it is the recorder's internal buffer.
     */
    private final int bufferSize;
    private RecordingCallback callback;

    AacRecorderThread(Context context, OutputStream output, RecordingCallback callback, int audioBitrate, long playableId, long audioId) throws IOException {
        this.context = context;
        AacRecorderThread.bitrate = audioBitrate;
        this.playableId = playableId;
        this.audioId = audioId;

        // Written before any audio, so the resource bytes always lead the file.
        writeAacHeader(context, output);

        //here we are setting the buffer size for AudioRecord object that will grub data from microphone
        this.bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);


        this.audioRecord = createAudioRecord(bufferSize);
        this.encoder = createEncoder(this.bufferSize);
        this.output = output;
        this.callback = callback;


        // If the microphone fails to start, the already started encoder is released and the
        // failure is rethrown as IOException, so the caller never receives a half-built instance.
        this.encoder.start();
        try {
            audioRecord.startRecording();
        } catch (Exception e) {
            Log.w("XXX_AuRecThr", e);
            this.encoder.release();
            throw new IOException(e);
        }
    }

    /**
     * The length field counts the header itself. Example: a 371-byte packet gives fullLength 378,
     * so packet[3] = 0x80 (378>>11 is 0, plus the low channel bits "10"), packet[4] = 0x2F (378>>3
     * = 47) and packet[5] = 0x5F ((378&7)=2, shifted to 0x40, plus 0x1F); 47*8+2 rebuilds 378.
     */
    private byte[] createAdtsHeader(int packetLengthInBytes) {
        // Builds the 7-byte ADTS header that precedes each raw AAC packet.
        int frequencyIndex = 4; // 4 - 44.1KHz
        int channelConfiguration = 2; // 2 - stereo

        // fill in ADTS data
        int fullLength = packetLengthInBytes + 7; // the 7 is the length of the header data
        byte[] packet = new byte[7];

        packet[0] = (byte) 0xFF; // 11111111          = syncword
        packet[1] = (byte) 0xF1; // 1111 0 00 1       = syncword + MPEG-4 + Layer (0) + protection absent (1)
        // Profile field 1 (0x40), sampling index 4 (0x10) and the top bit of channel config (2>>2
        // = 0) give 0x50.
        packet[2] = (byte) (((1) << 6) + (frequencyIndex << 2) + (channelConfiguration >> 2));
        packet[2] |= (0 << 1); // 0: private bit
        packet[2] |= (0); // first bit of channel configuration
        packet[3] = (byte) (((fullLength >> 11) & 3) | 0x80);
        packet[4] = (byte) ((fullLength >> 3) & 0xFF);
        packet[5] = (byte) (((fullLength & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC; // 11111100      = buffer fullness + one raw data block

        return packet;
    }

    /**
     * The internal buffer is ten reads deep, giving slack when the loop falls behind. An
     * unsupported configuration throws RuntimeException, which the constructor does not turn into
     * IOException. Noise suppression and gain control are attached by session id only when the
     * device offers them; otherwise they are skipped silently.
     */
    private AudioRecord createAudioRecord(int bufferSize) {
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 10);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new RuntimeException("Unable to initialize AudioRecord");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (noiseSuppressor != null) {
                noiseSuppressor.setEnabled(true);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && AutomaticGainControl.isAvailable()) {
            AutomaticGainControl automaticGainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
            if (automaticGainControl != null) {
                automaticGainControl.setEnabled(true);
            }
        }

        return audioRecord;
    }

    /**
     * KEY_MAX_INPUT_SIZE equals bufferSize, so one full PCM read always fits one input buffer. If
     * configure fails, the codec is released before the IOException is thrown.
     */
    private MediaCodec createEncoder(int bufferSize) throws IOException {
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        try {
            encoder.configure(format,
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.w("XXX_AuRecThr", e);
            encoder.release();
            throw new IOException(e);
        }

        return encoder;
    }

    /**
     * Blocks until one bufferSize block is read. A short read or an error code fires onReadError
     * and returns false, so run() skips draining on that pass. Presentation time is always 0, and
     * the end-of-stream flag is set only when isPlaying is false.
     */
    private boolean feedEncoder(AudioRecord audioRecord, MediaCodec encoder, ByteBuffer[] inputBuffers, boolean isPlaying) {
        //here we are reading the data grubbed from microphone
        byte[] bytes = new byte[bufferSize];
        int read = audioRecord.read(bytes, 0, bufferSize); // we hope read always equals bufferSize

        if ((read == AudioRecord.ERROR_INVALID_OPERATION) || (read == AudioRecord.ERROR_BAD_VALUE) || (read != bufferSize)) {
            if (callback != null) {
                callback.onReadError();
            }
            return false;
        }
        if (read == bufferSize) {
            int index = encoder.dequeueInputBuffer(10000);

            // A negative index means no input buffer freed within 10 ms (10000 µs); the block just
            // read is dropped, but true is still returned.
            if (index >= 0) {
                //here we write encoded data into input buffer
                ByteBuffer buffer = inputBuffers[index];
                buffer.clear();
                buffer.put(bytes);
                //here we signal to the system that we are finished writing data to buffer and now encoder should actually do the encoding
                encoder.queueInputBuffer(index, 0, read, 0, isPlaying ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            return true;
        }
        return true;
    }

    /**
     * Writes every output buffer ready right now, without waiting. Codec config buffers are
     * skipped because each ADTS header carries the stream settings. Returns the output buffers,
     * which the encoder may have replaced.
     */
    private ByteBuffer[] drainEncoder(MediaCodec encoder, ByteBuffer[] outputBuffers, MediaCodec.BufferInfo bufferInfo, OutputStream outputStream) throws IOException {
        while (true) {
            // A timeout of 0 makes this non-blocking, so the loop stops at the first
            // INFO_TRY_AGAIN_LATER.
            int index = encoder.dequeueOutputBuffer(bufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The old array is stale after this; returning the new one lets run() index the
                // right buffers on later passes.
                outputBuffers = encoder.getOutputBuffers();
            } else if (index >= 0) {
                ByteBuffer buffer = outputBuffers[index];
                // Narrows the buffer to the valid bytes, so remaining() below sizes the copy to
                // just this packet.
                buffer.position(bufferInfo.offset);
                buffer.limit(bufferInfo.offset + bufferInfo.size);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    // codec config data is not written to the stream
                } else {
                    int packetLength = bufferInfo.size - bufferInfo.offset;
                    byte[] header = createAdtsHeader(packetLength);

                    outputStream.write(header);
                    byte[] temp = new byte[buffer.remaining()];
                    buffer.get(temp);
                    outputStream.write(temp);
                }
                buffer.clear();
                // Each dequeued buffer must be handed back, even a skipped config buffer, or the
                // codec runs out of output buffers.
                encoder.releaseOutputBuffer(index, false);
            }
        }
        return outputBuffers;
    }

    /**
     * Posts under id 7, the same id as the service's foreground notification, so each call
     * replaces its text. A tap broadcasts action "ARNC" with both ids to NotyficationReceiver,
     * which opens the editor. The time-based request code keeps each PendingIntent distinct, so
     * the system does not hand back an earlier one with old extras.
     */
    private void showProgressNotification(Context context, String contentTitle, String contentText) {


        NotificationManagerCompat nm = NotificationManagerCompat.from(context);

        Intent openIntent = new Intent(context, NotyficationReceiver.class);
        openIntent.setAction("ARNC");
        openIntent.putExtra("pi", playableId);
        openIntent.putExtra("ai", audioId);
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                (int) (System.currentTimeMillis() % Integer.MAX_VALUE),
                openIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, "AudCapSrvcAAC channel")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_rec_anim0)) // Large Icon
                .setSmallIcon(R.drawable.stat_sys_recording) // Small Icon
                .setContentIntent(openPendingIntent)
                .setContentTitle(contentTitle).setContentText(contentText).setPriority(NotificationCompat.PRIORITY_LOW).setSound(null, AudioManager.STREAM_NOTIFICATION).setOngoing(false).setOnlyAlertOnce(true).setCategory(NotificationCompat.CATEGORY_SERVICE).setAutoCancel(true);

        nm.notify(7, notBuilder.build());


    }

    /**
     * Copies the raw resource in 64-byte chunks. IOExceptions are swallowed, so recording goes on
     * even if the header is cut short.
     */
    private void writeAacHeader(Context context, OutputStream output) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.aac_hdr);
        if (inputStream == null)
            return;
        try {
            byte[] buff = new byte[64];
            int len = 0;
            while ((len = inputStream.read(buff)) != -1) {
                output.write(buff, 0, len);
            }
            inputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * onStarted fires on this recording thread before the loop.
     */
    public void run() {
        if (callback != null) {
            callback.onStarted();
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] inputBuffers = encoder.getInputBuffers();
        ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
        final long startTime = System.currentTimeMillis();
        // Starting 500 ms back means the first progress update comes about 0.5 s after start: for
        // start time t it needs currTime - (t - 500) > 1000, so currTime > t + 500.
        lastProgressTime = System.currentTimeMillis() - 500;

        try {
            // interrupted() also clears the flag. AudioRecorder.stopRecording interrupts this
            // thread to end the loop, and a read error ends it the same way through the callback.
            while (!Thread.interrupted()) {

                boolean isPlaying = Thread.currentThread().isAlive();

                boolean notErrors = feedEncoder(audioRecord, encoder, inputBuffers, isPlaying);
                if (notErrors) {

                    outputBuffers = drainEncoder(encoder, outputBuffers, bufferInfo, output);
                    long currTime = System.currentTimeMillis();
                    if ((currTime - lastProgressTime) > 1000) {
                        lastProgressTime = currTime;
                        // A throwaway thread keeps the broadcast, the bitmap decode and the
                        // notification build off the audio loop, so reads are not delayed. The
                        // broadcast action is the package name plus ".rdu", with "rst" holding the
                        // start time in ms.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Intent intent = new Intent(context.getPackageName() + ".rdu");

                                    intent.putExtra("rst", startTime);

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                } catch (Exception e) {
                                }
                                showProgressNotification(context, context.getString(R.string.text_Recording),
                                        context.getString(R.string.text_DurationC) + "   " + DateFormats.formatDuration(context, System.currentTimeMillis() - startTime));
                            }
                        }).start();
                    }
                }
            }
        } catch (IOException e) {
            Log.w("XXX_AuRecThr", e);
        } finally {
            // Runs on interruption and on IOException alike. The codec and microphone are stopped
            // before they are released, and then the stream is closed.
            encoder.stop();
            audioRecord.stop();
            encoder.release();
            audioRecord.release();
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both methods are called on the recording thread, not on the thread that created the
     * recorder.
     */
    interface RecordingCallback {
        void onStarted();

        void onReadError();
    }

    /**
     * Time of the last progress update in ms; run() sets it before the loop, and only the
     * recording thread reads it.
     */
    long lastProgressTime = -1;
}
