/*
 * onHandleIntent reads the track, its asset folder and the sound type from extras whose names
 * start with PREFIX, then picks the public folder for that type. On Android 10 and later it writes
 * the track's bytes through a media store row it inserts first; before that it writes them into a
 * file and then registers the file's path. On success, or after any IOException or runtime
 * failure, it sends one local broadcast, so a listening screen always hears back. IntentService
 * handles the intents one at a time on one worker thread.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: it copies the track to the
 * matching public folder of external storage through the media store and sets it with
 * RingtoneManager, then reports RINGTONE_SET or ERROR by a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixtavio.pro.pubgringtonesfree.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The alarm and notification types pick their own folders; every other value, ringtone
            // included, uses the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The copy takes the last segment of the track's URI as its name, e.g. sounds/beep.mp3
            // gives beep.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For the three known types, exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store writes the file itself, into the given folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // copy closes this stream when it finishes, which completes the file that the
                // media store created.
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; if the folder can't be made, the
                // FileOutputStream below throws and the failure is reported as ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                // A file of the same name already in that folder is overwritten.
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Android 10 the file is written first and then registered through its DATA
                // path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Makes the new row the default sound for the given type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type).putExtra(PREFIX + "RINGTONE_URI", uri);
        } catch (IOException | RuntimeException e) {
            // getMessage may be null, so String.valueOf stores the text null rather than leaving
            // the extra absent.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Every category of a broadcast must appear in a receiver's filter, so receivers must list
        // the default category to get this one.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void copy(AudioItem item, String folder, OutputStream to) throws IOException {
        // try-with-resources closes both streams, even when a read or write fails.
        try (InputStream in = open(item, folder); OutputStream out = to) {
            byte[] buffer = new byte[8192];
            // The loop ends at end of stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        switch (item.source) {
            case ASSET:
                // Asset tracks are paths under the optional folder, e.g. folder tones and uri
                // beep.mp3 open tones/beep.mp3.
                return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            case FILE:
                // FILE tracks hold a filesystem path, not a file: URI.
                return new FileInputStream(item.uri);
            default:
                // Every other source, REMOTE included, is opened as a URL stream.
                return new URL(item.uri).openStream();
        }
    }
}
