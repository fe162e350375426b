/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.utils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes a file, or a folder with all it holds. True when nothing is left at the path, also
     * when nothing was there.
     */
    public static boolean deleteFile(String path) {
        delete(new File(path));
        return !new File(path).exists();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
