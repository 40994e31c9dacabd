/*
 * Saves a Bitmap as a PNG in the device's shared Pictures collection and reports success and the
 * resulting Uri through SaveCallback. On Android 10 and later it inserts into MediaStore with no
 * permission needed. Below that it writes a file into the public Pictures directory, first asking
 * for the write permission if it is missing. The file work runs on a new thread, and the result is
 * posted to the main thread. While a permission request is open, the arguments are kept in fields,
 * which are cleared once it is answered or release is called.
 */
package com.landenex.android.share.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.landenex.android.share.permission.landenexPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageSaver {

    private final Activity activity;

    // 存储待保存的数据
    private Bitmap pendingBitmap;
    private String pendingDisplayName;
    private SaveCallback pendingSaveCallback;

    public ImageSaver(Activity activity) {
        this.activity = activity;
    }

    // 清理待保存的数据
    private void clearPendingSaveData() {
        pendingBitmap = null;
        pendingDisplayName = null;
        pendingSaveCallback = null;
    }

    // 执行保存操作
    private void executeSave(Bitmap bitmap, String displayName, SaveCallback callback) {
        // 放在子线程里执行
        Thread thread = new Thread(() -> {
            // Runs off the main thread, so compressing and writing the bitmap does not block the
            // UI; a null Uri is the only failure signal.
            Uri uri = saveImageToGalleryInternal(bitmap, displayName);
            boolean success = uri != null;
            // 结果在主线程返回给调用方
            new Handler(Looper.getMainLooper()).post(() -> {
                // A null callback is allowed; the save still happens.
                if (callback!=null) {
                    callback.onResult(success, uri);
                }
            });
        });
        thread.start();
    }

    /**
     * Decides whether saving starts at once or must wait for a permission answer.
     */
    private boolean hasStoragePermission() {
        // Android10以上使用MediaStore API，不需要权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            // Android9以下使用传统方式，需要WRITE_EXTERNAL_STORAGE权限
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Asks the media scanner to index the new item so it shows up in gallery apps.
     */
    private void notifyMediaScanner(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        activity.sendBroadcast(intent);
    }

    private Uri saveImageToGalleryInternal(Bitmap bitmap, String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveImageUsingMediaStore(bitmap, fileName);
        } else {
            return saveImageToPublicDirectory(bitmap, fileName);
        }
    }

    /**
     * Pre-Android 10 path; any failure, including a directory that cannot be created, is logged
     * and yields null.
     */
    private Uri saveImageToPublicDirectory(Bitmap bitmap, String fileName) {
        try {
            File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!publicDir.exists() && !publicDir.mkdirs()) {
                throw new Exception("mkdir failed," + publicDir);
            }
            // The .png extension is appended to the given name, and an existing file of that name
            // is overwritten.
            File imageFile = new File(publicDir, fileName + ".png");
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                // PNG is lossless, so the quality value is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

            Uri uri = Uri.fromFile(imageFile);
            // 通知媒体库刷新
            notifyMediaScanner(uri);
            return uri;
        } catch (Exception e) {
            landenexLog.exception(e);
            return null;
        }
    }

    private Uri saveImageUsingMediaStore(Bitmap bitmap, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // IS_PENDING 1 keeps the new row hidden from other apps until the bytes are written and
        // the flag is reset to 0 below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri;
        try {
            // 系统相册URI
            uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream fos = activity.getContentResolver().openOutputStream(uri);
                if (fos != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    // Clearing first makes the update change only IS_PENDING, leaving the name,
                    // type and path set at insert.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    activity.getContentResolver().update(uri, values, null, null);
                }
                // 通知媒体库刷新
                notifyMediaScanner(uri);
                return uri;
            }
        } catch (Exception e) {
            landenexLog.exception(e);
        }
        // Reached when the insert returns null or an exception was logged.
        return null;
    }

    /**
     * 释放资源，防止内存泄漏
     */
    public void release() {
        // Drops the references to the pending bitmap, name and callback held while a permission
        // request is open.
        clearPendingSaveData();
    }

    public void saveBitmapToGallery(Bitmap bitmap, String displayName, SaveCallback callback) {
        if (hasStoragePermission()) {
            executeSave(bitmap, displayName, callback);
        } else {
            // Only one pending request is kept: a second call before the permission answer
            // replaces these values, and the answer then acts on the latest ones.
            pendingBitmap = bitmap;
            pendingDisplayName = displayName;
            pendingSaveCallback = callback;

            // 动态申请权限
            landenexPermission.requestPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "requestSaveImageToGallery", granted -> {
                        // Reads the stored fields rather than the method arguments, then clears
                        // them whatever the outcome.
                        if (granted) {
                            // 权限已获取，执行保存
                            executeSave(pendingBitmap, pendingDisplayName, pendingSaveCallback);
                        } else {
                            // 权限被拒绝，提醒用户
                            if (pendingSaveCallback != null) {
                                pendingSaveCallback.onResult(false, null);
                            }
                            landenexTools.showToast(activity, "deniedSaveImageToGallery");
                        }
                        // 清理存储的数据
                        clearPendingSaveData();
                    });
        }
    }

    public interface SaveCallback {
        void onResult(boolean success, Uri uri);
    }
}
