/*
 * Queries the Android MediaStore audio table, internal or external, for rows filtered by path
 * extension, search text and artist, newest first. Each row whose file still exists becomes an
 * AudioItem with a content URI. The selection string and its parameter list are built side by
 * side, so each placeholder's value must be added in the same order the placeholder appears.
 * insertAudio goes the other way: it registers a file in MediaStore with the app name as artist, a
 * value the toneSuffix filter can match.
 */
package com.lordavia.audiofitplus.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.model.AudioItem;
import com.lordavia.common.MyApp;
import com.lordavia.core.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioLibrary {
    public static List<AudioItem> querySystemAudio(int type, boolean anyType, String toneSuffix, String searchString) {
        ArrayList<String> params = new ArrayList<String>();
        String selection;
        Uri uri;
        String[] projection;
        // Type 0 selects internal storage and 1 external storage; any other value returns null
        // rather than an empty list.
        switch (type) {
            case 0:
                uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                // The last projection entry is the content URI text in double quotes; SQLite
                // treats a double-quoted name that matches no column as a string literal, so each
                // row carries the table's URI as an extra column.
                projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""};
                break;
            case 1:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection =
                        new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC, "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""};
                break;
            default:
                return null;
        }
        if (anyType) {
            // query all sound files for application
            selection = "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            params.add("%");
        } else {
            selection = "";
            // Adds one "LIKE ?" per extension, joined with OR; the length check skips the OR
            // before the first term, because tempSelection then holds only "(".
            String[] suffixes = getAudioExtensions();
            String tempSelection = "(";
            for (String suffix : suffixes) {
                params.add("%." + suffix);
                if (tempSelection.length() > 1) {
                    tempSelection += " OR ";
                }
                tempSelection += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            }
            tempSelection += ")";
            // For two extensions this yields "(((_data LIKE ?) OR (_data LIKE ?))) AND (_data NOT
            // LIKE ?)", with parameters "%.mp3", "%.wav" and then the exclusion pattern.
            selection += "(" + tempSelection + ") AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
            params.add("%espeak-data/scratch%");
        }
        if (searchString != null && searchString.length() > 0) {
            // Wraps the search text in % wildcards and matches it against title, artist and album;
            // any % or _ the text contains also acts as a wildcard, and the same pattern is added
            // three times, once per placeholder.
            String q = "%" + searchString + "%";
            selection = "(" + selection + " AND ((" + MediaStore.Audio.Media.TITLE + " LIKE ?) OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)))";
            params.add(q);
            params.add(q);
            params.add(q);
        }

        if (!TextUtils.isEmpty(toneSuffix)) {
            // Appended after the other clauses, this requires the artist column to equal
            // toneSuffix exactly.
            selection += " and artist = ? ";
            params.add(toneSuffix);
        }
        String[] paramsArray = new String[params.size()];
        paramsArray = params.toArray(paramsArray);
        Cursor c = MyApp.getAppContext().getContentResolver().query(uri, projection, selection, paramsArray, MediaStore.Audio.Media.DATE_ADDED + " desc");
        if (c != null) {
            c.close();
        }
        List<AudioItem> audioItems = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = MyApp.getAppContext().getContentResolver().query(uri, projection, selection, paramsArray, MediaStore.Audio.Media.DATE_ADDED + " desc");
            // moveToFirst returns false for an empty cursor, so a query with no rows yields an
            // empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // skip entries whose file no longer exists
                    if (!TextUtils.isEmpty(path) && !(new File(path).exists())) {
                        // continue inside this do-while jumps to the moveToNext check, so the loop
                        // still advances to the next row.
                        continue;
                    }
                    // Rows with an empty or null path reach here and are kept with that path.
                    AudioItem songItem = new AudioItem();
                    songItem.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                    songItem.setPath(path);
                    songItem.setDateAdded(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
                    songItem.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    songItem.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
                    songItem.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    songItem.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    songItem.setAlbum(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    songItem.setRingtone(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)) != 0);
                    songItem.setNotification(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0);
                    songItem.setMusic(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) != 0);
                    songItem.setAlarm(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)) != 0);

                    // The extra URI column may be named with or without the surrounding quotes, so
                    // both forms are tried; if neither is found, the item gets no content URI.
                    int column_index = -1;
                    switch (type) {
                        case 0:
                            column_index = cursor.getColumnIndex(
                                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
                            if (column_index < 0) {
                                column_index = cursor.getColumnIndex(
                                        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                                                + "\"");
                            }
                            break;
                        case 1:
                            column_index = cursor.getColumnIndex(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                            if (column_index < 0) {
                                column_index = cursor.getColumnIndex(
                                        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                                + "\"");
                            }
                            break;

                    }
                    if (column_index != -1) {
                        Uri contentUri = Uri.parse(cursor.getString(column_index) + "/"
                                + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        songItem.setContentUri(contentUri);
                    }
                    audioItems.add(songItem);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception while reading rows is logged, and the items gathered so far are
            // returned instead of an error.
            LogUtil.error("getSystemAudio.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return audioItems;
    }

    public static String[] getAudioExtensions() {
        // Returns a new array on each call; its order sets the order of the extension parameters
        // in querySystemAudio.
        return new String[]{"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    }

    public enum AudioFormat {
        M4A, MP3, WAV
    }

    //根据文件添加到系统媒体库中。
    public static Uri insertAudio(File file, long duration, AudioFormat af) {
        // Starts as the M4A type, which stays in place if af matches no case.
        String mime = "audio/mp4a-latm";
        switch (af) {
            case M4A:
                mime = "audio/mp4a-latm";
                break;
            case MP3:
                mime = "audio/mp3";
                break;
            case WAV:
                mime = "audio/wav";
                break;
        }
        // The app name is stored as the artist, so querySystemAudio with this name as toneSuffix
        // selects rows added here.
        String artist = MyApp.getAppContext().getResources().getString(R.string.app_name_common);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, file.getName());
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        // Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        return MyApp.getAppContext().getContentResolver().insert(uri, values);

    }
}
