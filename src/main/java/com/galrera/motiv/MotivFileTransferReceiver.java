/*
 * Takes the URI of an incoming file and files it as a recording. For a file: URI it moves the
 * file, or each file of a directory, into the folder stored under recording_path. It picks a free
 * name, updates the MediaStore row and rescans, then opens MotivActivity and finishes. Content
 * URIs are handed to a FileTransferTask on a new thread, which can drive the progress dialog
 * through the handler's message codes.
 */
package com.galrera.motiv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.core.MediaFileUtils;

import app.motiv.callbacks.FileTransferTask;

import java.io.File;

public class MotivFileTransferReceiver extends Activity {
    /**
     * These are the handler's message codes: MSG_START (0) shows the spinner, and MSG_NONE (1)
     * dismisses it and finishes the activity.
     */
    private static final int MSG_NONE = 1;
    private static final int MSG_START = 0;

    /**
     * Built with the looper of the thread that constructs the activity, so its messages are
     * handled on that thread. Returning true marks every message as handled.
     */
    public final Handler handler = new Handler(Looper.myLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    MotivFileTransferReceiver.this.showProgress();
                    break;
                case MSG_NONE:
                    MotivFileTransferReceiver.this.dismissProgress();
                    MotivFileTransferReceiver.this.finish();
                default:
                    break;
            }

            return true;
        }
    });
    public ProgressDialog progressDialog;
    public Uri dataUri;

    public MotivFileTransferReceiver() {
    }

    public static void startMotivActivity(MotivFileTransferReceiver receiver) {
        receiver.startActivity(new Intent(receiver, MotivActivity.class));
    }

    /**
     * Does nothing unless a dialog is showing, so onBackPressed, onDestroy and the message path
     * can all call it.
     */
    public final void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

    }

    public final void showProgress() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.show();
    }

    public final boolean isAudioFile(String fileName) {
        // 46 is the character code of '.'. A name with no dot, or with only a leading dot such as
        // ".wav", is rejected. For example, "take.WAV" gives ".WAV", which matches ignoring case.
        int dot = fileName.lastIndexOf(46);
        if (dot <= 0) {
            return false;
        } else {
            String ext = fileName.substring(dot);
            return !ext.equalsIgnoreCase(".wav") && !ext.equalsIgnoreCase(".m4a") ? false : true;
        }
    }

    public final void moveToRecordings(File f) {
        SharedPreferences prefs = this.getSharedPreferences("com.galrera.motiv", MODE_PRIVATE);
        String folder = prefs.getString("recording_path", "");
        String fileName = f.getName();
        if (!this.isAudioFile(fileName)) {
            return;
        } else {
            String fullPath = folder + "/" + fileName;

            File newPath;
            String previous;
            int copyIndex = 1;
            // Tries folder/name first, then numbered names from appendCopyIndex with index 1, 2
            // and so on until a path is free. For example, if take.wav exists, the next try is the
            // base name take with copy index 1, plus .wav.
            for (newPath = new File(fullPath); newPath.exists(); newPath = new File(fullPath)) {
                // isAudioFile already guaranteed a dot, so lastIndexOf never returns -1 here.
                previous = fileName.substring(fileName.lastIndexOf("."));
                String previousPath = fileName;
                fullPath = (new StringBuilder(folder)).append("/").append(MediaFileUtils.appendCopyIndex(MediaFileUtils.getFileNameWithoutExtension(previousPath), copyIndex)).append(previous).toString();
                copyIndex++;
            }

            // previous now holds the old absolute path, which is the value the MediaStore row is
            // matched on.
            previous = f.getAbsolutePath();
            // The MediaStore update and the scan run only if the rename succeeds. A failed rename
            // leaves the file where it is, with no report.
            if (f.renameTo(newPath)) {
                ContentValues values = new ContentValues();
                values.put("_data", fullPath);
                this.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_data=?", new String[]{previous});
                MediaScannerConnection.scanFile(this, new String[]{fullPath}, null, null);
            }

        }
    }

    @Override
    public void onBackPressed() {
        this.dismissProgress();
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_motivfiletransferreceiver);
        File f = null;
        this.dataUri = this.getIntent().getData();
        if (TextUtils.equals(this.dataUri.getScheme(), "file")) {
            String filePath = this.dataUri.getPath();
            f = new File(filePath);
        } else if (TextUtils.equals(this.dataUri.getScheme(), "content") && TextUtils.equals(this.dataUri.getAuthority(), "media")) {
            new Thread(new FileTransferTask(this, dataUri)).start();
        } else if (TextUtils.equals(this.dataUri.getScheme(), "content")) {

            new Thread(new FileTransferTask(this, dataUri)).start();
        }
        if(f!=null){
            showProgress();

            if(f.isDirectory()) {
                File[] files = f.listFiles();
                // A null listing, for example from an unreadable directory, is treated as empty.
                for(File subfile : files != null ? files : new File[0]) {
                    moveToRecordings(subfile);
                }
                // File.delete fails on a directory that still holds entries, such as the non-audio
                // files skipped above.
                f.delete();
            } else {
                moveToRecordings(f);
            }

            dismissProgress();
            startActivity(new Intent(this, MotivActivity.class));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        this.dismissProgress();
        super.onDestroy();
    }
}
