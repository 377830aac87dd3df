package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.animation.ValueAnimator;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.galrera.motiv.R;
import com.galrera.motiv.taglibrary.AudioTag;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import analytics2.StorageInfo;
import app.audio2.RecordingItem;
import app.audio.FileConversionBase;
import artwork.ArtworkCallback;
import preset.Preset;
import prefs.PreferenceHelper;

//MediaStore rows of the recordings, their names and formatting, stored settings and small UI helpers
public class MediaStoreUtils {

    /**
     * Columns of the recordings queries. Callers read them by slot: 0 date, 2 size, 3 duration
     * (ms), 4 album id, 5 row id, 6 display name, 8 file path.
     */
    public static final String[] PROJECTION = {
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATA
    };

    // Folder of the recordings under the shared storage, and its recently deleted subfolder
    private static final String RECORDINGS_PATH = "Music/Motiv Recordings";
    private static final String DELETED_PATH = RECORDINGS_PATH + "/RecentlyDeleted";
    // Days a recording stays in the recently deleted folder
    private static final int DELETED_KEEP_DAYS = 30;
    // Name of the app's own preferences file
    private static final String PREFS_NAME = "com.galrera.motiv";

    // Results of updateMedia, updateMediaInBatch and updateStatus
    private static final int STATUS_FAILED = 0;
    private static final int STATUS_DONE = 1;
    // The user was asked for write access with the given request code; the caller waits for the answer
    private static final int STATUS_PERMISSION_REQUESTED = 2;
    // Batch update that needs write access; the caller asks once for all such rows
    private static final int STATUS_DEFERRED = 3;

    // Characters a file name cannot hold
    private static final String RESERVED_CHARS = "\\/:*?\"<>|";
    // Default recording name: "yyyy-MM-dd HH.mm.ss" and an extension
    private static final Pattern DEFAULT_NAME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}\\.\\d{2}\\.\\d{2}\\.\\w+");

    // The tip shown when a microphone is connected, while it is showing
    public AlertDialog tipDialog;

    // ---- MediaStore rows ----

    //insert a pending audio row, the caller writes the file and clears the pending flag
    public static Uri createMediaUri(Context context, String displayName, String relativePath, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    //set name, duration and pending flag of a written recording
    public static void setRecordingMetadata(Context context, Uri uri, String name, long duration, int pending) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.IS_PENDING, pending);
        context.getContentResolver().update(uri, values, null, null);
    }

    //set name, duration and size of a copied recording and publish it
    public static void updateMediaFile(Context context, Uri uri, String name, long duration, long size) {
        context.getContentResolver().update(uri, recordingValues(name, duration, size), null, null);
    }

    //publish a finished recording, moved to the recently deleted folder when toRecentlyDeleted
    public static void updateMediaEntry(Context context, Uri uri, String name, long duration, long size, boolean toRecentlyDeleted) {
        ContentValues values = recordingValues(name, duration, size);
        if (toRecentlyDeleted) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, DELETED_PATH);
        }
        context.getContentResolver().update(uri, values, null, null);
    }

    //set name, date and size of an imported recording and publish it
    public static void updateRecordingDetails(Context context, Uri uri, String name, long dateAdded, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    private static ContentValues recordingValues(String name, long duration, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        return values;
    }

    //update a row; a row of another app needs the user's consent, asked under requestCode
    public static int updateMedia(Context context, Uri uri, ContentValues values, int requestCode) {
        return updateMediaInBatch(context, uri, values, requestCode, false);
    }

    //like updateMedia, but with defer set a row needing consent is left to the caller (STATUS_DEFERRED)
    public static int updateMediaInBatch(Context context, Uri uri, ContentValues values, int requestCode, boolean defer) {
        try {
            context.getContentResolver().update(uri, values, null, null);
            return STATUS_DONE;
        } catch (RecoverableSecurityException e) {
            return defer ? STATUS_DEFERRED : requestAccess(context, e, requestCode);
        } catch (RuntimeException e) {
            return STATUS_FAILED;
        }
    }

    //delete a row; a row of another app needs the user's consent, asked under requestCode
    public static int updateStatus(Context context, Uri uri, int requestCode) {
        try {
            return context.getContentResolver().delete(uri, null, null) > 0 ? STATUS_DONE : STATUS_FAILED;
        } catch (RecoverableSecurityException e) {
            return requestAccess(context, e, requestCode);
        }
    }

    // The answer comes back to the activity's onActivityResult under requestCode.
    private static int requestAccess(Context context, RecoverableSecurityException e, int requestCode) {
        if (!(context instanceof Activity)) {
            return STATUS_FAILED;
        }
        IntentSender sender = e.getUserAction().getActionIntent().getIntentSender();
        try {
            ((Activity) context).startIntentSenderForResult(sender, requestCode, null, 0, 0, 0, null);
            return STATUS_PERMISSION_REQUESTED;
        } catch (IntentSender.SendIntentException sendException) {
            return STATUS_FAILED;
        }
    }

    //copy title, artist, album, track and comment tags from one recording to another, under a new title
    public static void copyMetadata(Context context, Uri source, Uri target, String title) {
        String sourcePath = getFilePath(context, source);
        String targetPath = getFilePath(context, target);
        if (sourcePath == null || targetPath == null) {
            return;
        }
        AudioTag tag = new AudioTag();
        String[] tags = tag.readTag(sourcePath);
        if (tags == null || tags.length < 5) {
            return;
        }
        int track;
        try {
            track = Integer.parseInt(tags[3].trim());
        } catch (NumberFormatException | NullPointerException e) {
            track = 0;
        }
        tag.writeTag(targetPath, MediaFileUtils.getFileNameWithoutExtension(title), tags[1], tags[2], track, tags[4]);
    }

    //copy the artwork from one recording to another
    public static void copyMediaExtras(Context context, Uri source, Uri target) {
        String sourcePath = getFilePath(context, source);
        String targetPath = getFilePath(context, target);
        if (sourcePath == null || targetPath == null) {
            return;
        }
        ArtworkCallback.TagStorage storage = new ArtworkCallback.TagStorage();
        byte[] image = storage.read(sourcePath);
        if (image != null) {
            storage.write(targetPath, image);
        }
    }

    // ---- lookups ----

    //size of a row's file in bytes, 0 when it cannot be opened
    public static long getFileSize(Context context, Uri uri) {
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor != null ? descriptor.getStatSize() : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    public static String getDisplayName(Context context, Uri uri) {
        return queryString(context, uri, MediaStore.MediaColumns.DISPLAY_NAME);
    }

    public static String getFilePath(Context context, Uri uri) {
        return queryString(context, uri, MediaStore.MediaColumns.DATA);
    }

    // in seconds
    public static long getDateAdded(Context context, Uri uri) {
        String value = queryString(context, uri, MediaStore.MediaColumns.DATE_ADDED);
        return value != null ? Long.parseLong(value) : 0;
    }

    // in seconds
    public static long getDateModified(Context context, Uri uri) {
        String value = queryString(context, uri, MediaStore.MediaColumns.DATE_MODIFIED);
        return value != null ? Long.parseLong(value) : 0;
    }

    //file path of the recording with the given display name, null when there is none
    public static String getMediaPath(Context context, String displayName) {
        Cursor cursor = MediaFileUtils.queryRecordingsByName(context, displayName);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }

    //display name without extension
    public static String getBaseName(Context context, Uri uri) {
        return MediaFileUtils.getFileNameWithoutExtension(getDisplayName(context, uri));
    }

    //artwork saved for a recording in the app's files as <name>_<ext>.jpeg, null when there is none
    public static String findAlbumArtPath(Context context, String displayName) {
        if (displayName == null) {
            return null;
        }
        String extension = displayName.substring(displayName.lastIndexOf(".") + 1);
        File file = new File(context.getFilesDir(), MediaFileUtils.getFileNameWithoutExtension(displayName) + "_" + extension + ".jpeg");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    // Value of one column of the row, null without a row, column or value.
    private static String queryString(Context context, Uri uri, String column) {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        } catch (RuntimeException e) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(column);
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            cursor.close();
        }
    }

    //duration in ms read from the file, 0 when it cannot be read
    public static long getDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //duration in ms of the first track that has one
    public static long readDuration(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    return format.getLong(MediaFormat.KEY_DURATION) / 1000;
                }
            }
            return 0;
        } finally {
            extractor.release();
        }
    }

    //duration text of a file, "00:00" when it cannot be read
    public static String getFormattedDuration(String path) {
        long duration;
        try {
            duration = readDuration(path);
        } catch (IOException e) {
            duration = 0;
        }
        return formatDuration(normalizeDuration(duration));
    }

    //bit rate in kbps of an m4a recording, from its size in bytes and duration in seconds
    public static int getStreamDuration(Context context, Uri uri, long durationSeconds, long size) {
        if (durationSeconds <= 0) {
            return 0;
        }
        return (int) Math.round(size * 8.0 / durationSeconds / 1000.0);
    }

    //folder of the recordings, made when missing
    public static File getRecordingDir(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Motiv Recordings");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getRecordingsPath(Context context) {
        return getRecordingDir(context).getAbsolutePath();
    }

    //free space on the recordings storage in MB
    public long getAvailableSpaceMb() {
        return StorageInfo.getAvailableMb();
    }

    //true for the formats the app records: wav, flac and m4a
    public static boolean isAudioFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        String name = fileName.toLowerCase(Locale.ROOT);
        return name.endsWith(".wav") || name.endsWith(".flac") || name.endsWith(".m4a");
    }

    //list entry of a converted recording at path, duration in ms; its row is looked up by path
    public static RecordingItem createRecordingItem(Context context, File path, long duration) {
        Uri uri = Uri.fromFile(path);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{path.getAbsolutePath()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            cursor.close();
        }
        String name = path.getName();
        String extension = name.substring(name.lastIndexOf(".") + 1);
        long seconds = normalizeDuration(duration);
        long size = path.length();
        int bitRate = extension.equalsIgnoreCase("m4a") ? getStreamDuration(context, uri, seconds, size) : 0;
        return new RecordingItem(uri, RECORDINGS_PATH, name, path.lastModified() / 1000, formatFileSize(context, size), size,
                formatDuration(seconds), null, extension, seconds, 0, bitRate);
    }

    //keep the MediaStore uri of a recording that waits for its name, under its file name
    public static void storeRecordingInfo(Context context, String fileName, RecordingItem item) {
        storeValue(context, fileName, item.uri.toString());
    }

    // ---- names and formatting ----

    //ms to whole seconds, rounded to the nearest
    public static long normalizeDuration(long durationMs) {
        return (durationMs + 500) / 1000;
    }

    //seconds as "MM:SS", or "H:MM:SS" from an hour on
    public static String formatDuration(long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    //bytes as "1.5 MB" and the like
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    //date given in seconds, in the given SimpleDateFormat pattern
    public static String formatDate(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000));
    }

    //sample rate in kHz, e.g. "44.1 KHz" (capital) or "48 kHz"; null below 44.1 kHz
    public static String formatSampleRate(Context context, int sampleRate, boolean capital) {
        if (sampleRate < 44100) {
            return null;
        }
        String value = sampleRate % 1000 == 0 ? String.valueOf(sampleRate / 1000) : String.valueOf(sampleRate / 1000.0);
        return value + (capital ? " KHz" : " kHz");
    }

    //labels of the AAC bit rates, e.g. "128 Kbps", indexed by BitRate ordinal ("" where none applies)
    public static String[] getBitRateLabels(Context context) {
        FileConversionBase.BitRate[] rates = FileConversionBase.BitRate.values();
        String[] labels = new String[rates.length];
        for (int i = 0; i < rates.length; i++) {
            int kbps = rates[i].getBitRateInKbps();
            labels[i] = kbps == 0 ? "" : kbps + " " + context.getString(R.string.txt_audio_format_kbps_capital);
        }
        return labels;
    }

    //name shown in the list: the file name without extension
    public static String getDisplayName(String name) {
        return MediaFileUtils.getFileNameWithoutExtension(name);
    }

    //name shown for a recently deleted recording, "take@del1700000000000.wav" gives "take"
    public static String getDeletedDisplayName(String name) {
        String displayName = getDisplayName(name);
        int mark = displayName.lastIndexOf("@del");
        return mark < 0 ? displayName : displayName.substring(0, mark);
    }

    //days until a recently deleted recording goes, from the deletion time in its name
    public static long getRemainingDays(String name) {
        long deleted;
        try {
            deleted = Long.parseLong(name.substring(name.lastIndexOf("@del") + 4, name.lastIndexOf(".")));
        } catch (RuntimeException e) {
            deleted = 0;
        }
        long elapsedDays = (System.currentTimeMillis() - deleted) / DateUtils.DAY_IN_MILLIS;
        return Math.max(0, DELETED_KEEP_DAYS - elapsedDays);
    }

    //name of a recording moved to the recently deleted folder: "take.wav" gives "take@del<now ms>.wav"
    public static String resolveFileName(String name) {
        int dot = name.lastIndexOf(".");
        String extension = dot < 0 ? "" : name.substring(dot);
        return MediaFileUtils.getFileNameWithoutExtension(name) + "@del" + System.currentTimeMillis() + extension;
    }

    //true for a name made by createDefaultFileName
    public static boolean isDefaultName(String name) {
        return name != null && DEFAULT_NAME.matcher(name).matches();
    }

    //name with reserved characters replaced by '_', trimmed
    public static String sanitizeName(String name) {
        StringBuilder sb = new StringBuilder(name.trim());
        for (int i = 0; i < sb.length(); i++) {
            if (RESERVED_CHARS.indexOf(sb.charAt(i)) >= 0) {
                sb.setCharAt(i, '_');
            }
        }
        return sb.toString();
    }

    //message why a name cannot be used as a file name, null when it can
    public static String findConflictMessage(Context context, String name) {
        if (name == null || name.trim().isEmpty()) {
            return context.getString(R.string.txt_filename_empty_message);
        }
        for (int i = 0; i < name.length(); i++) {
            if (RESERVED_CHARS.indexOf(name.charAt(i)) >= 0) {
                return context.getString(R.string.txt_filename_invalid_characters_message, RESERVED_CHARS);
            }
        }
        return null;
    }

    //names of the presets, each once, in list order
    public static List<String> getPresetNames(List<Preset> presets) {
        List<String> names = new ArrayList<>();
        for (Preset preset : presets) {
            if (!names.contains(preset.name)) {
                names.add(preset.name);
            }
        }
        return names;
    }

    // ---- devices ----

    //label of the phone's own microphone
    public static String getBuiltInDeviceName(Resources resources) {
        return resources.getString(R.string.txt_builtin_mic_label);
    }

    //label followed by the device's product name, unless they are the same
    public static String formatDeviceName(Context context, String label, String productName) {
        if (productName == null || productName.isEmpty() || productName.equalsIgnoreCase(label)) {
            return label;
        }
        return label + " (" + productName + ")";
    }

    //true while a wired headset with a microphone is plugged in
    public static boolean isExternalMicConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return true;
            }
        }
        return false;
    }

    // ---- stored settings ----

    private static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String key, String defaultValue) {
        return getAppPreferences(context).getString(key, defaultValue);
    }

    public static void storeValue(Context context, String key, String value) {
        getAppPreferences(context).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getAppPreferences(context).edit().putBoolean(key, value).apply();
    }

    //boolean in the settings' preferences
    public static void setPrefBoolean(Context context, String key, boolean value) {
        PreferenceHelper.getPreferences(context).edit().putBoolean(key, value).apply();
    }

    //set while a file operation runs, so a start after a crash can report it
    public static void setConversionFlag(Context context, boolean running) {
        setPrefBoolean(context, "prefsFileOperationStart", running);
    }

    //set when the firmware update prompt was answered, cleared to show it again
    public static void setPromptFlag(Context context, boolean dismissed) {
        setPrefBoolean(context, "fw_update_flg_dismissed", dismissed);
    }

    public static void storeFirmwareUpdating(Context context, boolean updating) {
        setPrefBoolean(context, "prefsFirmwareUpdating", updating);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        return PreferenceHelper.getPreferences(context).getBoolean("prefsCheckboxSendAnalytics", true);
    }

    //stored theme: 0 light, 1 dark, 2 follow the system
    public static int getNightModeIndex(Context context) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        if (prefs.getBoolean("prefsCheckboxLightTheme", false)) {
            return 0;
        }
        return prefs.getBoolean("prefsCheckboxDarkTheme", false) ? 1 : 2;
    }

    //true when the stored theme is dark, or follows a system in night mode
    public static boolean isNightActive(Context context) {
        switch (getNightModeIndex(context)) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
    }

    //true when the context's configuration is in night mode
    public static boolean isNightMode(Context context) {
        return context != null && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // ---- UI ----

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isMultiWindow(Context context) {
        return context instanceof Activity && ((Activity) context).isInMultiWindowMode();
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    //set a view's height, animated over the short animation time when animate
    public static void animateViewHeight(final View view, int height, boolean animate) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!animate) {
            params.height = height;
            view.setLayoutParams(params);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), height);
        animator.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    //branded colour when enabled, grey otherwise, on the icon or else on the title
    public static void tintMenuItem(Context context, MenuItem item, boolean enabled) {
        int color = context.getColor(enabled ? R.color.color_app_branded : R.color.color_app_non_selected);
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon.mutate().setTint(color);
            item.setIcon(icon);
        } else if (item.getTitle() != null) {
            SpannableString title = new SpannableString(item.getTitle().toString());
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
            item.setTitle(title);
        }
    }

    public static void setKeepScreenOn(Context context, boolean on) {
        if (context instanceof Activity) {
            if (on) {
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    //show the tip for a connected microphone, unless it is showing or the user hid it for good
    public void showTipDialog(Activity activity) {
        if (activity.isFinishing() || (tipDialog != null && tipDialog.isShowing())
                || getAppPreferences(activity).getBoolean("prefsHideTip", false)) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_tip, null);
        final CheckBox hideBox = (CheckBox) view.findViewById(R.id.checkBoxHideMessage);
        final Context appContext = activity.getApplicationContext();
        tipDialog = new AlertDialog.Builder(activity).setView(view).create();
        view.findViewById(R.id.buttonGotIt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideBox.isChecked()) {
                    putBoolean(appContext, "prefsHideTip", true);
                }
                reset();
            }
        });
        tipDialog.show();
    }

    //dismiss the tip, if it shows
    public void reset() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        tipDialog = null;
    }
}
