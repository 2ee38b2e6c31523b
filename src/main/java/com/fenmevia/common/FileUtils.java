/*
 * Static file helpers. They read text and bytes through java.nio, with text always decoded as
 * UTF-8. Delete and exists checks return false for null. Writing creates missing parent folders.
 * Recursive deletion is used to prune old passive face model folders.
 */
package com.fenmevia.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    public static String readFile(File file) throws IOException {
        // Decodes as UTF-8 whatever the platform default charset is.
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    public static String readText(File file) throws IOException {
        return readFile(file);
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static boolean deleteFile(File file) {
        // Returns false for a null file and when the delete fails.
        return file != null && file.delete();
    }

    public static boolean deleteFile(String path) {
        // A null path gives false instead of throwing.
        return path != null && deleteFile(new File(path));
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean exists(String path) {
        return fileExists(path);
    }

    public static boolean writeToFile(String path, String text) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // Creates missing parent folders first; a bare file name has no parent and is written
            // relative to the working directory.
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            // Errors are logged and turned into false, so the boolean result is the only sign of
            // failure.
            AppLog.error("FileUtils", "writeToFile " + path + " : " + e);
            return false;
        }
    }

    /**
     * Deletes every "PassiveFaceTrainingModel_" folder under root except keepFolder.
     */
    public static void removeOldModels(String root, String keepFolder) {
        File[] folders = new File(root).listFiles();
        // listFiles gives null when root is missing or is not a folder, and then there is nothing
        // to delete.
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            // Example: with keepFolder PassiveFaceTrainingModel_3, the folder
            // PassiveFaceTrainingModel_2 is deleted, while plain files with that prefix and other
            // folders are left alone.
            if (folder.isDirectory() && folder.getName().startsWith("PassiveFaceTrainingModel_")
                    && !folder.getName().equals(keepFolder)) {
                deleteTree(folder);
            }
        }
    }

    /** Deletes the file, or the folder with all it holds. */
    public static void deleteTree(File file) {
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // File.delete cannot remove a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
