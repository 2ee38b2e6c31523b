package com.fenmevia.passivefacedetection;

import com.fenmevia.common.FileUtils;

import java.io.File;

/**
 * The folders of one liveness session: the frames scored for the result and the debug frames.
 * close() deletes them.
 */
public class SessionDirectory {

    private final File root;
    public final File historyDirectory;
    public final File debugDirectory;

    public SessionDirectory(File root) {
        this.root = root;
        historyDirectory = new File(root, "history");
        debugDirectory = new File(root, "debug");
        historyDirectory.mkdirs();
        debugDirectory.mkdirs();
    }

    public void close() {
        FileUtils.deleteTree(root);
    }
}
