/*
 * Keeps string values in files under the app's private files directory, one file per id. getFile
 * turns any id, such as a URL, into a flat file name from the SHA-1 hex of its UTF-8 bytes, and
 * store, getString and remove all go through it. init must run first so that the directory exists;
 * until then writes fail and are only logged.
 */
package com.lanrarix.android.app.service;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.io.File;
import java.io.IOException;

/**
 * A key/value store of files under getFilesDir()/store. Each entry's file is named by the SHA-1
 * hex of its id, so URLs can be ids.
 */
public class LanrarixStore {
    private static final LanrarixLogger logger = new LanrarixLogger(LanrarixStore.class);

    private final File dir;

    public LanrarixStore(Context context) {
        dir = new File(context.getFilesDir(), "store");
    }

    public void init() {
        dir.mkdirs();
    }

    /**
     * With async true the write runs on the AsyncTask thread pool and the call returns at once, so
     * a getString right after it may still see the old content or null. Write errors are logged
     * and never thrown.
     */
    public void store(final String id, final String value, boolean async) {
        Runnable write = new Runnable() {
            @Override
            public void run() {
                try {
                    Files.asCharSink(getFile(id), Charsets.UTF_8).write(value);
                } catch (IOException e) {
                    logger.e("Could not store " + id, e);
                }
            }
        };
        if (async) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(write);
        } else {
            write.run();
        }
    }

    /**
     * Null when absent.
     */
    public String getString(String id) {
        // A missing file and a failed read both give null, so callers can't tell the two apart.
        File file = getFile(id);
        if (!file.exists()) {
            return null;
        }
        try {
            return Files.asCharSource(file, Charsets.UTF_8).read();
        } catch (IOException e) {
            logger.e("Could not read " + id, e);
            return null;
        }
    }

    public File getFile(String id) {
        return new File(dir, Hashing.sha1().hashString(id, Charsets.UTF_8).toString());
    }

    /**
     * Returns false when no file existed for the id.
     */
    public boolean remove(String id) {
        return getFile(id).delete();
    }
}
