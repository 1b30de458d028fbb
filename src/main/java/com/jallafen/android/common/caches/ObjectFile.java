/*
 * Reads, writes and deletes one Java-serialized object in the app's files directory, stored under
 * the given name plus ".ser". Errors are logged instead of thrown: read then returns null, and
 * write just logs and returns.
 */
package com.jallafen.android.common.caches;

import android.util.Log;

import com.jallafen.android.common.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One serialized object in the app's files: the store behind the caches, so their data outlives
 * the process.
 */
class ObjectFile {

    private static final String TAG = "ObjectFile";

    private final String name;

    ObjectFile(String name) {
        this.name = name;
    }

    synchronized Object read() {
        File file = this.file();
        // A missing file means nothing was stored yet, so null is returned without logging.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
            return input.readObject();
        } catch (Exception e) {
            Log.e(TAG, this.name + ": " + e.getMessage());
            return null;
        }
    }

    synchronized void write(Serializable object) {
        try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(this.file()))) {
            output.writeObject(object);
        } catch (Exception e) {
            Log.e(TAG, this.name + ": " + e.getMessage());
        }
    }

    synchronized void delete() {
        this.file().delete();
    }

    private File file() {
        // Depends on Application.onCreate having run, because the directory comes from its static
        // instance.
        return new File(Application.getInstance().getFilesDir(), this.name + ".ser");
    }
}
