/*
 * Looks up each image by a key such as avatar_ plus the user id, trying the LRU memory cache, then
 * the file images/<key>.png, then the server. Requests are shared per key through the loading map.
 * Server bytes are written to the file only after they decode. Hits found on the device are posted
 * to the main looper, while fetched results reach listeners straight from the response callback.
 */
package com.zenradex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.core.web.BinaryResult;
import com.zenradex.core.web.ParamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Avatars, course icons and achievement images from the server, kept in memory and in files.
 * Icons and achievements are taken from the files when there; avatars, which change, are asked
 * from the server first and taken from the files only when it does not answer.
 */
public class ImageManager {

    public interface Listener {
        void onResult(Bitmap result);
    }

    private final StorageService storage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Listeners waiting per key; a key is present only while its request is out.
     */
    private final Map<String, List<Listener>> loading = new HashMap<>();
    /**
     * The budget is a sixteenth of the heap, capped at 16 MiB and measured in bytes through
     * sizeOf. Example: a 256 MiB heap gives 16 MiB, and a 128 MiB heap gives 8 MiB.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 16, 16 * 1024 * 1024)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // At least 1, so every entry counts toward the budget.
            return Math.max(1, value.getByteCount());
        }
    };

    public ImageManager(Context context, StorageService storage) {
        this.storage = storage;
    }

    public void getAvatar(int userId, Listener listener) {
        load("avatar_" + userId, "GetAvatar", ParamMap.create().add("userId", userId), false, listener);
    }

    /** Only what is kept on this device; never asks the server. */
    public void getAvatarFromCache(int userId, Listener listener) {
        String key = "avatar_" + userId;
        Bitmap bitmap = memory.get(key);
        // A missing or undecodable file gives null, which is still delivered.
        deliver(listener, bitmap != null ? bitmap : fromFile(key));
    }

    /** Keeps a user's new avatar, as if the server had just sent it. */
    public void setAvatar(int userId, byte[] data) {
        String key = "avatar_" + userId;
        // The old bitmap is dropped and the file is decoded again, so memory holds the new image;
        // data that does not decode leaves no memory entry.
        storage.writeBytes(fileName(key), data);
        memory.remove(key);
        fromFile(key);
    }

    public void getCourseIcon(int courseId, Listener listener) {
        load("course_" + courseId, "GetCourseIcon", ParamMap.create().add("courseId", courseId), true, listener);
    }

    public void getAchievement(int achievementId, Listener listener) {
        load("achievement_" + achievementId, "GetAchievementIcon", ParamMap.create().add("achievementId", achievementId), true, listener);
    }

    /**
     * With fit set and a size given, the image is subsampled to about that size (by powers of
     * two, never below it); otherwise it is decoded whole. Null when the data is no image.
     */
    public Bitmap decodeImage(byte[] data, int width, int height, boolean fit) {
        if (data == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (fit && width > 0 && height > 0) {
            // The bounds-only pass reads the size without decoding pixels. If the data is no
            // image, outWidth is -1, so sample stays 1.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // Example: 1000x800 fitted to 200x200 gives sample 4, about 250x200; sample 8 would
            // give 125x100, which is below the size.
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
                sample *= 2;
            // A fresh Options clears inJustDecodeBounds for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private void load(final String key, String action, ParamMap params, boolean preferFile, Listener listener) {
        Bitmap bitmap = memory.get(key);
        // Avatars skip the file here so the server can send a newer one.
        if (bitmap == null && preferFile)
            bitmap = fromFile(key);
        if (bitmap != null) {
            deliver(listener, bitmap);
            return;
        }
        // One request per image; later callers wait for the same answer.
        List<Listener> waiting = loading.get(key);
        if (waiting != null) {
            waiting.add(listener);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(listener);
        loading.put(key, waiting);
        App.getInstance().getWebService().request(BinaryResult.class, action, params, new Response.Listener<BinaryResult>() {
            @Override
            public void onResponse(BinaryResult response) {
                Bitmap result = null;
                if (response.isSuccessful()) {
                    // Decoded before writing, so only server bytes that form an image reach the
                    // file.
                    result = decodeImage(response.getBody(), 0, 0, false);
                    if (result != null)
                        storage.writeBytes(fileName(key), response.getBody());
                }
                // A failed or undecodable answer falls back to the kept file.
                if (result == null)
                    result = fromFile(key);
                if (result != null)
                    memory.put(key, result);
                // remove runs before the loop, so a listener can start a fresh load for the same
                // key; null listeners are skipped, and none of these calls go through the handler.
                for (Listener l : loading.remove(key))
                    if (l != null) l.onResult(result);
            }
        });
    }

    private Bitmap fromFile(String key) {
        Bitmap bitmap = decodeImage(storage.readBytes(fileName(key)), 0, 0, false);
        if (bitmap != null)
            memory.put(key, bitmap);
        return bitmap;
    }

    private static String fileName(String key) {
        // Every image is named .png, whatever format its bytes are in.
        return "images/" + key + ".png";
    }

    private void deliver(final Listener listener, final Bitmap bitmap) {
        if (listener == null) return;
        // Posting makes even an immediate hit arrive after the caller returns, and on the main
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(bitmap);
            }
        });
    }
}
