/*
 * Holds the app's shared constants and static helpers: mapping file names to MIME types, storing
 * UserData as Base64-encoded JSON in a config folder on external storage, string helpers that edit
 * a name's extension, building MediaObject lists from a cursor, copying files, writing video
 * thumbnails and formatting video durations. getConfigFolder and getImageFolder create their
 * directories on first use, so saveData, loadData and other callers never have to. Caught errors
 * are printed or logged, and the methods return a default (a fresh UserData, false, null or no
 * file) rather than throwing.
 */
package com.video.locker;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
    public static final String PREFS_FILE = "prefs";
    public static final String PREFS_RATED = "rated";
    public static final String PREFS_CURRENT_VERSION = "version";
    public static final String PREFS_FIRST_LAUNCH = "first_launch";
    public static final String PREFS_RATING_REM = "rating_reminder";
    /**
     * Gates log(); it is not final, so logging can be switched at runtime. getDurationMark calls
     * Log.e directly and ignores it.
     */
    public static boolean LOG_ENABLED = true;
    public static final String FOLDER_NAME = "Video_Locker";
    public static final String FOLDER_NAME_LOCK = ".lock";
    public static final String FOLDER_NAME_CONFIG = "config";
    public static final String STORE_CODE = "gp";
    public static final String URL_BASE = "https://www.app.example/";
    /**
     * The two %s placeholders are meant for String.format, filled with the email first and the key
     * second.
     */
    public static final String URL_FORGOT_PWD = URL_BASE + "webserver/vl_pinmailer.php?command=forgotPassword&email=%s&key=%s";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; the L suffix makes the whole product a long.
     */
    public static final long ONE_DAY = 1000L * 60 * 60 * 24;
    public static final long RATING_REMINDER_GAP = ONE_DAY;
    public static final String BANNER_ADMOB_ID_GP = "YOUR_ADMOB_BANNER_ID_GP";
    public static final String BANNER_ADMOB_ID_AM = "YOUR_ADMOB_BANNER_ID_AM";
    public static final String BANNER_ADMOB_ID_OTHERS = "YOUR_ADMOB_BANNER_ID_OTHERS";
    public static final String INTER_GP = "YOUR_ADMOB_INTERSTITIAL_ID_GP";


    static MimeTypeMap MIME_MAP = MimeTypeMap.getSingleton();

    /**
     * getFileExtensionFromUrl takes the text after the last dot of the last path segment, for
     * example "clip.MP4" gives "MP4", which the local table maps to "video". Extensions not in the
     * table go to the system map, which may return null. A name that yields an empty extension
     * finds nothing in either table.
     */
    public static String getMimeType(String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);

        String mime = getMime(extension);

        if (TextUtils.isEmpty(mime))
            mime = MIME_MAP.getMimeTypeFromExtension(extension);

        log("IL", "ext : " + extension + " mime: " + mime);
        return mime;
    }

    /**
     * Matching ignores case, and the result is only the top-level type ("video" or "image"), not a
     * full type such as "video/mp4".
     */
    private static String getMime(String extension) {
        if (extension.equalsIgnoreCase("MP4"))
            return "video";
        if (extension.equalsIgnoreCase("3gp"))
            return "video";



        if (extension.equalsIgnoreCase("AVI"))
            return "video";
        if (extension.equalsIgnoreCase("wmv"))
            return "video";
        if (extension.equalsIgnoreCase("flv"))
            return "video";
        if (extension.equalsIgnoreCase("mov"))
            return "video";
        if (extension.equalsIgnoreCase("png"))
            return "image";
        if (extension.equalsIgnoreCase("jpg"))
            return "image";
        if (extension.equalsIgnoreCase("jpeg"))
            return "image";
        if (extension.equalsIgnoreCase("gif"))
            return "image";
        if (extension.equalsIgnoreCase("bmp"))
            return "image";
        if (extension.equalsIgnoreCase("tiff"))
            return "image";

        return null;
    }


    /**
     * The JSON text is Base64-encoded with flags 0 (DEFAULT, which wraps lines) and overwrites
     * config.lck; getBytes uses the platform charset, UTF-8 on Android, which matches the decoding
     * in loadData.
     */
    public static void saveData(UserData data) {
        String str = data.toJSON().toString();
        File outDir = getConfigFolder();
        File outFile = new File(outDir, "config.lck");
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outFile);
            outputStream.write(Base64.encode(str.getBytes(), 0));
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a missing file or any caught failure yields a fresh UserData with empty
     * strings and activated false.
     */
    public static UserData loadData() {
        File outDir = getConfigFolder();

        // Any plain config.json in the folder is deleted on every load; only config.lck is read.
        File json = new File(outDir, "config.json");
        if(json.exists()) {
            json.delete();
        }

        File outFile = new File(outDir, "config.lck");
        UserData userData = new UserData();
        if (outFile.exists()) {
            InputStream inputStream;
            try {
                inputStream = new FileInputStream(outFile);
                byte[] read = new byte[500];

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                // Reads in 500-byte chunks until read returns -1, so files of any size are
                // gathered whole before decoding.
                int len = inputStream.read(read, 0, read.length);
                while (len > 0) {
                    bytes.write(read, 0, len);
                    len = inputStream.read(read, 0, read.length);
                }
                inputStream.close();

                String str = new String(Base64.decode(bytes.toByteArray(), 0));
                JSONObject jsonObject = new JSONObject(str);
                userData = UserData.fromJSON(jsonObject);

            } catch (FileNotFoundException e) {
                log("ABCD", "FNE : " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                log("ABCD", "IOE : " + e.getMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                log("ABCD", "IOE : " + e.getMessage());
                e.printStackTrace();
            }
        } else
            log("ABCD", "File not found : " + outFile.getAbsolutePath());
        return userData;
    }


    /**
     * Scans from the end and appends each character, so the extension comes back reversed:
     * "clip.mp4" gives "4pm". A name without a dot gives the whole name reversed, and "" gives "".
     */
    public static String getFileExtension(String title) {
        int len = title.length();
        String ext = "";
        if (len > 0) {
            for (int i = len - 1; i > -1; i--) {

                String ch = title.charAt(i) + "";

                if (TextUtils.equals(ch, ".")) {

                    break;
                } else
                    ext += ch;
            }
        }
        return ext;
    }

    /**
     * Reverses the text after the last dot in place, so "clip.4pm" gives "clip.mp4" and two calls
     * restore the name. Because of the i > 0 test, a name with no dot (i = -1) or a dot only at
     * index 0, such as ".4pm", comes back unchanged.
     */
    public static String reverseFileExtension(String title) {
        int len = title.length();
        String ext = "";

        if (len > 0) {
            int i = len - 1;
            for (; i > -1; i--) {
                String ch = title.charAt(i) + "";

                if (TextUtils.equals(ch, ".")) {
                    break;
                } else
                    ext += ch;
            }

            if (i > 0)
                title = title.substring(0, i) + "." + ext;
        }
        return title;
    }

    /**
     * Replaces the text after the last dot: "video.mp4" with "thmb" gives "video.thmb", and ".mp4"
     * gives ".thmb". An empty title is returned unchanged.
     */
    public static String changeFileExtension(String title, String extension) {
        int len = title.length();
        String ext = "";

        if (len > 0) {
            int i = len - 1;
            for (; i > -1; i--) {
                String ch = title.charAt(i) + "";

                if (TextUtils.equals(ch, ".")) {
                    break;
                } else
                    ext += ch;
            }

            // Without a dot the whole title is kept and the extension appended.
            if (i > -1)
                title = title.substring(0, i);
            title += ("." + extension);
        }
        return title;
    }

    /**
     * Expects column 0 to hold an int id and column 1 a file path; the cursor is always closed
     * here, so the caller must not use it afterwards. A null or empty cursor gives an empty list.
     */
    public static List<MediaObject> extractMediaList(Cursor cursor, MediaType type) {
        List<MediaObject> list = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String path = cursor.getString(1);
                long creationDate = getCreationDate(path);

                list.add(new MediaObject(cursor.getInt(0), path, type, creationDate));
                log("ABCD", "IOE : " + path);

            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return list;

    }

    /**
     * The file's last-modified time in epoch milliseconds; File.lastModified gives 0 for a path
     * that does not exist.
     */
    private static long getCreationDate(String path) {
        return new File(path).lastModified();
    }


    /**
     * Writes a frame of the video beside it, as the .thmb file that the viewer shows.
     */
    public static void createThumbnail(String sourcePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(sourcePath);
            // Asks for the frame nearest time 0 µs; a null frame writes no file.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame != null) {
                // The thumbnail sits beside the source with the extension swapped, for example
                // "a/video.mp4" gives "a/video.thmb", and holds JPEG data at quality 80.
                OutputStream outputStream = new FileOutputStream(changeFileExtension(sourcePath, "thmb"));
                frame.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                outputStream.close();
            }
            retriever.release();
        } catch (Exception e) {
            log("ABCD", "thumbnail : " + e.getMessage());
        }
    }

    /**
     * Resolves to <external storage>/Video_Locker/config; mkdirs runs only when the folder is
     * missing, and its result is not checked.
     */
    public static File getConfigFolder() {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, Utils.FOLDER_NAME);
        File dirConfig = new File(dir, Utils.FOLDER_NAME_CONFIG);
        if (!dirConfig.exists()) {
            dirConfig.mkdirs();
        }
        return dirConfig;
    }

    /**
     * The hidden .lock folder gets an empty .nomedia file only when it is first created; this
     * marker tells the Android media scanner to skip the folder.
     */
    public static File getImageFolder() {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, Utils.FOLDER_NAME);
        File dirLock = new File(dir, Utils.FOLDER_NAME_LOCK);
        if (!dirLock.exists()) {
            dirLock.mkdirs();
            File nomediafile = new File(dirLock, ".nomedia");
            try {
                nomediafile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dirLock;
    }

    /**
     * Creates the destination's parent folders, overwrites any existing dest, and copies in
     * 1000-byte chunks until read returns -1. Returns true only when every read, write and close
     * succeeded.
     */
    public static boolean copyFile(File source, File dest) {
        boolean operationSuccessful = false;

        File folder = dest.getParentFile();
        if(!folder.exists())
            folder.mkdirs();

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(dest);

            byte[] read = new byte[1000];

            int readBytes = inputStream.read(read, 0, read.length);
            if (readBytes > 0)
                outputStream.write(read, 0, readBytes);
            while (readBytes > 0) {
                readBytes = inputStream.read(read, 0, read.length);
                if (readBytes > 0)
                    outputStream.write(read, 0, readBytes);
            }
            inputStream.close();
            outputStream.close();
            operationSuccessful = true;
        } catch (FileNotFoundException e1) {
            log("ABCD", "FILE " + e1.getMessage());
            e1.printStackTrace();
        } catch (IOException e) {
            log("ABCD", "IO " + e.getMessage());
            e.printStackTrace();
        }
        return operationSuccessful;
    }

    /**
     * Writes at debug level, and only while LOG_ENABLED is true.
     */
    public static void log(String tag, String message) {
        if (LOG_ENABLED)
            Log.d(tag, message);
    }

    /**
     * returns Video duration in the format (h:)?mm:ss
     */
    public static String getDurationMark(String path, MediaMetadataRetriever retriever) {
        // The caller owns the retriever and it is not released here; an unreadable source gives
        // "?:??".
        try {
            retriever.setDataSource(path);
        } catch (Exception ex) {
            Log.e("getDurationMark", ex.toString());
            return "?:??";
        }

        String sDuration = null;
        try {
            Log.e("file", path);
            sDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception ex) {
            Log.e("getDurationMark", ex.toString());
        }
        // The duration metadata is in milliseconds, and integer division drops the remainder. A
        // missing value counts as 0 and gives "00:00".
        int iDuration = Integer.parseInt(sDuration != null && !sDuration.isEmpty() ? sDuration : "0") / 1000;

        // Example: 3,725,400 ms gives 3725 s, so hours = 1, minutes = 2, seconds = 5, formatted as
        // "1:02:05". Hours are printed only when non-zero and are never padded, while minutes and
        // seconds are always two digits.
        int hours = iDuration / 3600;
        int minutes = (iDuration % 3600) / 60;
        int seconds = iDuration % 60;

        StringBuilder durationBuilder = new StringBuilder();
        if (hours > 0) {
            durationBuilder.append(hours);
            durationBuilder.append(":");
        }

        if (minutes < 10) {
            durationBuilder.append("0");
            durationBuilder.append(minutes);
        } else {
            durationBuilder.append(minutes);
        }
        durationBuilder.append(":");

        if (seconds < 10) {
            durationBuilder.append("0");
            durationBuilder.append(seconds);
        } else {
            durationBuilder.append(seconds);
        }

        return durationBuilder.toString();
    }


}
