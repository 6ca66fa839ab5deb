/*
 * Gives one fixed path, pic.jpg in the app's private files folder, so every caller reads and
 * writes the same file.
 */
package com.example.H5PlusPlugin;

import android.content.Context;

import java.io.File;

class FileUtil {
    /**
     * The one file in the app's files folder where the camera saves the shot and recognition
     * reads it.
     */
    public static File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }
}
