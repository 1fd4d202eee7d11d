/*
 * Writes one preview bitmap as a JPEG named after its timestamp under Pictures/timeclock. Before
 * writing, it deletes JPEGs there whose numeric names are more than sixty days older than now. It
 * runs once through an executor via call(). It recycles the bitmap and then notifies the optional
 * callback, even when saving failed.
 */
package com.jalmeno.kokotime_recorder.punch_user;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class PhotoSaver implements Callable<Void> {

    public interface SaveCallback {
        void onComplete();
    }

    private Bitmap bitmap;
    private final SaveCallback callback;
    private final long timestamp;

    public PhotoSaver(long timestamp, Bitmap bitmap, SaveCallback callback) {
        this.timestamp = timestamp;
        this.bitmap = bitmap;
        this.callback = callback;
    }

    /**
     * File names are read as millisecond timestamps, so a file named 5000.jpg is compared as 5000.
     * Names that are not .jpg or not a number are skipped. The cutoff is now minus 5,184,000,000
     * ms.
     */
    private static void deleteOldPhotos() {

        File baseDir  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(baseDir, "timeclock");
        if (file.isDirectory()) {

            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            long now = System.currentTimeMillis();
            long sixtyDays = 1000L * 60 * 60 * 24 * 60;
            long criteria = now - sixtyDays;
            for (int i = 0; i < files.length; i++) {
                String filename = files[i].getName();
                if (!filename.endsWith(".jpg")) {
                    continue;
                }

                String dateString = filename.substring(0, filename.length() - 4);
                long timestamp;
                try {
                    timestamp = Long.valueOf(dateString);
                } catch (NumberFormatException e) {
                    continue;
                }

                if (timestamp < criteria) {
                    String path = "timeclock/" + String.valueOf(timestamp) + ".jpg";
                    file = new File(baseDir, path);
                    try {
                        file.delete();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    @Override
    public Void call() {
        AppUtil.logDebug("CameraView", "start save bitmap");

        // ピクチャフォルダのパスを取得
        FileOutputStream out = null;
        try {
            deleteOldPhotos();

            // Time Stamp
            File baseDir  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String path = "timeclock/" + String.valueOf(timestamp) + ".jpg";
            File file = new File(baseDir, path);
            AppUtil.logDebug("CameraView", "file://" + file.getAbsolutePath());

            // 存在しない保存先のフォルダ名を指定すると例外発生
            file.getParentFile().mkdirs();
            out  = new FileOutputStream(file);

            // 100 is the highest JPEG quality. Any exception in this block is logged, and the save
            // is abandoned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

        } catch(Exception e) {
            Log.e("Error", "" + e.toString());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // exception handling
            }
            // Recycling in finally frees the pixels whether or not the write succeeded.
            bitmap.recycle();
            bitmap = null;
        }

        AppUtil.logDebug("CameraView", "end save bitmap");

        // The callback runs on the executor thread after the bitmap is recycled. CameraView uses
        // it to shut that executor down.
        if (callback != null) {
            callback.onComplete();
        }

        return null;
    }
}
