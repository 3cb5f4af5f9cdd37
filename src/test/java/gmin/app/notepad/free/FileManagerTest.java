package gmin.app.notepad.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The file manager (started explicitly): browse, pick a file, create a folder; its file menu: view, share, delete. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    Context ctx = RuntimeEnvironment.getApplication();
    File base = new File(ctx.getExternalFilesDir(null), "fm"), backups = new File(base, "Backups");

    FileManagerActivity open(Intent extras) throws Exception {
        backups.mkdirs();
        new File(base, "Old").mkdir();
        Files.write(new File(backups, "a.zip").toPath(), "zip".getBytes());
        Files.write(new File(backups, "notes.txt").toPath(), "txt".getBytes());
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "jpg", new File(backups, "pic.jpg"));
        return Robolectric.buildActivity(FileManagerActivity.class, extras.setClass(ctx, FileManagerActivity.class)
                .putExtra(ctx.getString(R.string.app_cfg_param_bcp_path), base.getPath())).setup().get();
    }

    static View row(Activity fm, String name) {
        ViewGroup rows = fm.findViewById(R.id.data_rows);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (AppStart.texts(rows.getChildAt(i)).equals(name + "\n")) return rows.getChildAt(i);
        throw new AssertionError(name + " not listed");
    }

    static Dialog menu(Activity fm, String name) {
        row(fm, name).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsePickAndCreateFolder() throws Exception {
        FileManagerActivity fm = open(new Intent());
        assertEquals("Default\n..\nBackups\nOld\n", AppStart.texts(fm.findViewById(R.id.data_rows)));
        row(fm, "Backups").performClick();
        assertEquals("Default\n..\na.zip\nnotes.txt\npic.jpg\n", AppStart.texts(fm.findViewById(R.id.data_rows)));
        fm.findViewById(R.id.ok_btn).performClick();
        assertEquals(backups.getPath(), shadowOf(fm).getResultIntent().getStringExtra(fm.getString(R.string.app_cfg_param_bcp_path)));

        fm = open(new Intent().putExtra("md", FileManagerActivity.MODE_PICK).putExtra("sf", ".zip"));
        row(fm, "Backups").performClick();
        assertEquals("Default\n..\na.zip\n", AppStart.texts(fm.findViewById(R.id.data_rows)));
        row(fm, "a.zip").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        assertEquals(new File(backups, "a.zip").getPath(), shadowOf(fm).getResultIntent().getStringExtra(fm.getString(R.string.app_cfg_param_bcp_path)));

        // folders are created where the shared storage can be written: a phone before Android 10, storage allowed
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fm = open(new Intent());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        fm.findViewById(R.id.add_btn).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.name_edit)).setText(" Trips ");
        name.findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(new File(base, "Trips").isDirectory());
        assertEquals("Default\n..\nBackups\nOld\nTrips\n", AppStart.texts(fm.findViewById(R.id.data_rows)));
    }

    /** A folder named like the root ("/mnt") shows its whole path; ".." from a removed card's folder stops at the filesystem root. */
    @Test
    public void pathShowsEachFolderUpToTheFilesystemRoot() throws Exception {
        File mnt = new File(base, "Old/mnt");
        mnt.mkdirs();
        FileManagerActivity fm = open(new Intent());
        row(fm, "Old").performClick();
        row(fm, "mnt").performClick();
        TextView path = fm.findViewById(R.id.fm_path);
        assertEquals(mnt.getPath(), path.getText().toString());
        fm = Robolectric.buildActivity(FileManagerActivity.class, new Intent(ctx, FileManagerActivity.class)
                .putExtra(ctx.getString(R.string.app_cfg_param_bcp_path), "/card/Notes")).setup().get();
        path = fm.findViewById(R.id.fm_path);
        while (!path.getText().toString().equals("/")) row(fm, "..").performClick();
        assertFalse(AppStart.texts(fm.findViewById(R.id.data_rows)).contains("\n..\n"));
    }

    @Test
    public void fileMenuViewShareDelete() throws Exception {
        FileManagerActivity fm = open(new Intent());
        assertEquals(View.GONE, menu(fm, "Old").findViewById(R.id.share_btn).getVisibility()); // folders: delete only
        row(fm, "Backups").performClick();
        assertEquals(View.GONE, menu(fm, "a.zip").findViewById(R.id.view_btn).getVisibility());

        menu(fm, "pic.jpg").findViewById(R.id.view_btn).performClick();
        Intent view = shadowOf(fm).getNextStartedActivity();
        PhotoView2Act viewer = Robolectric.buildActivity(PhotoView2Act.class, view).setup().get();
        assertEquals("pic.jpg", ((TextView) viewer.findViewById(R.id.title_tv)).getText().toString());
        for (int i = 0; i < 100 && viewer.findViewById(R.id.running_circle_progress_rl).getVisibility() != View.GONE; i++) {
            Thread.sleep(50); // the image loads on the loader's own thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(View.GONE, viewer.findViewById(R.id.running_circle_progress_rl).getVisibility());
        assertEquals(20, ((ImageView) viewer.findViewById(R.id.imageView1)).getDrawable().getIntrinsicWidth());

        menu(fm, "a.zip").findViewById(R.id.share_btn).performClick();
        Intent send = shadowOf(fm).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme()); // a file: Uri would end the app on Android 7+
        assertEquals("zip", new String(ctx.getContentResolver().openInputStream(stream).readAllBytes()));

        menu(fm, "notes.txt").findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertFalse(new File(backups, "notes.txt").exists());
        assertEquals("Default\n..\na.zip\npic.jpg\n", AppStart.texts(fm.findViewById(R.id.data_rows)));

        Dialog picMenu = menu(fm, "pic.jpg");
        new File(backups, "pic.jpg").delete(); // removed before View is tapped
        picMenu.findViewById(R.id.view_btn).performClick();
        viewer = Robolectric.buildActivity(PhotoView2Act.class, shadowOf(fm).getNextStartedActivity()).setup().get();
        viewer.findViewById(R.id.ok_btn).performClick();
        assertTrue(viewer.isFinishing());
    }
}
