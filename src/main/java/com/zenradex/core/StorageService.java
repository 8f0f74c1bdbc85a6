/*
 * Wraps the app's default SharedPreferences with typed getters and setters that commit through
 * apply, and reads and writes whole files by relative name in the app's private files directory.
 * readText and writeText add UTF-8 conversion on top of readBytes and writeBytes; reads report any
 * failure as null, and writes only log it.
 */
package com.zenradex.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Key-value storage on one SharedPreferences, plus private files under the app's files dir.
 */
public class StorageService {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Context context;
    private final SharedPreferences preferences;

    public StorageService(Context context) {
        // The application context outlives any screen, so holding it keeps no Activity alive; the
        // passed context is used when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right afterwards sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /** Returns null when the file does not exist or cannot be read. */
    public String readText(String name) {
        byte[] data = readBytes(name);
        return data == null ? null : new String(data, UTF_8);
    }

    public void writeText(String name, String text) {
        writeBytes(name, text.getBytes(UTF_8));
    }

    /** Returns null when the file does not exist or cannot be read. */
    public byte[] readBytes(String name) {
        File file = getFile(name);
        if (!file.isFile())
            return null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Sized to the file's length so a typical read needs no growth; the loop still reads
            // until the end of the stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Writes to a temporary file first, so a failed write leaves the old content. A failure is
     * logged and otherwise ignored: callers use the files as a cache.
     */
    public void writeBytes(String name, byte[] data) {
        File file = getFile(name);
        File parent = file.getParentFile();
        // A name with a directory part, such as "a/b.json", gets its directories created first.
        if (parent != null && !parent.isDirectory())
            parent.mkdirs();
        // The temporary file sits next to the target, named as the target plus ".tmp".
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(data);
            // Closed before the rename so the data is written out first; setting out to null keeps
            // the finally block from closing it again.
            out.close();
            out = null;
            // If renaming over an existing file fails, the old file is deleted and the rename is
            // tried once more; a second failure goes to the catch.
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file))
                    throw new IOException("Cannot write " + file);
            }
        } catch (IOException e) {
            // Removes the partial temporary file.
            temp.delete();
            Log.w("StorageService", "Cannot write " + name, e);
        } finally {
            close(out);
        }
    }

    public void deleteFile(String name) {
        getFile(name).delete();
    }

    private File getFile(String name) {
        return new File(context.getFilesDir(), name);
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
