/*
 * Checks SaveImageToGrallery on a launched activity. With a PNG in place it must add a MediaStore
 * image, broadcast a media scan of the file and toast the folder. With a missing file it must
 * toast a failure. The file lives in a JUnit temporary folder that is removed after the test.
 */
package com.brivotia.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.obterex.launchactivity.DDUnityLaunchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePhotoSaveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesExistingPhotoToGalleryAndReportsAMissingOne() throws Exception {
        DDUnityLaunchActivity activity = Robolectric.buildActivity(DDUnityLaunchActivity.class).setup().get();
        // The directory path ends in storage/emulated/0/Pictures under the temporary root, while
        // the expected toast names the root plus /Pictures instead.
        File dir = new File(folder.getRoot(), "storage/emulated/0/Pictures");
        dir.mkdirs();
        // A 4 by 4 red bitmap written as PNG gives the save a real image file to read.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "shot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        GamePhotoSave.SaveImageToGrallery(activity, "shot.png", dir.getPath());
        // Runs anything the save posted to the main looper before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals("file://" + dir.getPath() + "/shot.png", broadcasts.get(0).getData().toString());
        assertEquals("Game photo saved to gallery! Original image has been saved in:\n\n"
                + folder.getRoot().getPath() + "/Pictures", ShadowToast.getTextOfLatestToast());

        // A file that does not exist in the folder must end in the failure toast, which is the
        // latest one shown.
        GamePhotoSave.SaveImageToGrallery(activity, "missing.png", dir.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Save game photo failed!", ShadowToast.getTextOfLatestToast());
    }
}
