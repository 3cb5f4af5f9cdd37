/*
 * Shows a volume dialog whose bar spans 0 to the music stream maximum. Each move applies the level
 * through VolumeHelper under the given tag and shows it as a percentage in the title. Cancelling
 * by back or an outside touch sends the final level to the callback in arg1. All state sits in
 * static fields that each showVolumeDialog call overwrites, so the listener and confirmVolume
 * always act on the most recently shown dialog.
 */
package app.backup2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import dialog.StyledDialog;
import gmin.app.notepad.free.R;
import volume.VolumeHelper;

public class VolumeDialog {

    /**
     * Set by showVolumeDialog and read by the shared seek listener and confirmVolume.
     */
    static Activity activity;
    static int volume = 0;
    static String tag;
    static VolumeSeekListener seekListener = new VolumeSeekListener();

    static StyledDialog dialog;
    static VolumeHelper volumeHelper;

    /**
     * On each change it stores the level, retitles the dialog and applies the level. The
     * percentage uses integer division: progress 7 of max 15 gives 700 / 15 = 46 %.
     */
    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
            volume = progress;
            dialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + progress * 100 / v.getMax() + " %");
            volumeHelper.applyVolume(volume,tag);
        }

        @Override
        public void onStartTrackingTouch(SeekBar v) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar v) {
        }
    };

    /**
     * vol is the starting bar position. It is set before the listener is attached, so opening the
     * dialog does not apply a volume by itself.
     */
    public static void showVolumeDialog(
            final Activity activity0,
            NotepadDbHelper dbHelper,
            int vol,
            String tag0,
            final Handler.Callback callback0) {
        activity = activity0;
        volume  =vol;
        tag=tag0;
        volumeHelper= new VolumeHelper(activity0);

        dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.audio_cfg_dlg);
        SimpleNameDialog.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        AudioManager am = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        ((SeekBar) dialog.findViewById(R.id.vol_sb)).setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) dialog.findViewById(R.id.vol_sb)).setProgress(vol);
        ((SeekBar) dialog.findViewById(R.id.vol_sb)).setOnSeekBarChangeListener(seekListener);
        // The initial title uses the same integer percentage as the listener.
        dialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + vol * 100 / (((SeekBar) dialog.findViewById(R.id.vol_sb)).getMax()) + " %"
        );

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Only cancelling reports a result; closing the dialog through dismiss alone sends
        // nothing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog0) {
                confirmVolume(dialog, callback0);
            }
        });

    }

    /**
     * Sends the static volume in arg1: the last bar position, or the vol the dialog opened with if
     * the bar never moved. Then dismisses the dialog and always returns true.
     */
    public static boolean confirmVolume(
            Dialog dialog,
            Handler.Callback callback0
    ) {

        Handler handler;
        handler=new Handler(callback0);

        Message msg=new Message();
        msg.arg1=volume;
        handler.sendMessage(msg);

        dialog.dismiss();

        return true;
    }

}
