/*
 * Copies an image file already on disk into the device's media store and asks the media scanner to
 * index it, then reports success or failure with a toast. The work is posted to the activity's UI
 * thread, so the caller may be on any thread.
 */
package com.brivotia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

public class GamePhotoSave {
    public static void SaveImageToGrallery(Context context, String imageName, String path ) {
        // The context must be an Activity; any other context throws ClassCastException here,
        // outside the try block.
        final Activity activity = (Activity)context;
        final String strImagePathName = path+"/"+imageName;
        // shorter path shown to the user
        final String tipPath = path.replace("storage/emulated/0/","");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                                strImagePathName, imageName, null);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  Uri.fromFile(new File(strImagePathName))));
                    } else {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                Uri.fromFile(new File(strImagePathName))));
                    }

                    // For example, path "/storage/emulated/0/Pictures" is shown as "/Pictures",
                    // since only the text after the leading slash is removed.
                    Toast.makeText(context.getApplicationContext(), "Game photo saved to gallery! Original image has been saved in:\n\n" + tipPath, Toast.LENGTH_LONG).show();
                }
                catch (Exception e)
                {
                    // Any exception from the insert or the broadcasts ends here, and only the
                    // short failure toast is shown.
                    Toast.makeText(context.getApplicationContext(), "Save game photo failed!", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }
}
