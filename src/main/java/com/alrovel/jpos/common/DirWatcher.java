package com.alrovel.jpos.common;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class periodically monitors a directory and takes action in the case of
 * additions and removal of files to and from the monitored directory.
 *
 */
public abstract class DirWatcher extends TimerTask {

    /**
     * The directory to be monitored.
     */
    private final String path;

    /**
     * A list of files in the monitored directory.
     */
    private File[] filesArray;

    /**
     * A HashMap of files from the monitored directory.
     */
    private final HashMap<File, Long> dir =
            new HashMap<File, Long>();

    /**
     * File filter used when listing the directory.
     */
    private final DirFilterWatcher dfw;

    /**
     * Static logger instance.
     */
    private static final Logger LOG =
                                LogManager.getLogger(DirWatcher.class);

    /**
     * This constructor receives the name of the directory to monitor.
     *
     * @param path The directory name to monitor.
     */
    public DirWatcher(final String path) {
        this(path, "");
    }

    /**
     * This constructor receives the name of the directory to monitor, as well
     * as the file extensions to filter.
     *
     * @param path The directory name to monitor.
     * @param filter The file extensions to look for in the directory.
     */
    public DirWatcher(final String path, final String filter) {

        this.path = path;
        dfw = new DirFilterWatcher(filter);
        // listFiles returns null for a missing or unreadable directory. The map then starts empty,
        // so the first successful run() reports every file as "add".
        filesArray = new File(path).listFiles(dfw);

        if (filesArray == null) {
            LOG.error("DirWatcher: Invalid directory path.");
            return;
        }

        for (File file : filesArray) {
            dir.put(file, file.lastModified());
        }
    }

    /**
     * Action to be performed by this timer task.
     */
    @Override
    public final void run() {

        // Only additions and deletions are reported, and a File is matched by its path name.
        filesArray = new File(path).listFiles(dfw);

        // A failed listing skips the tick and leaves the map untouched, so a briefly unreadable
        // directory is not reported as deletions.
        if (filesArray == null) {
            LOG.error("Run: Invalid directory path.");
            return;
        }

        HashSet<File> currentFiles = new HashSet<File>(Arrays.asList(filesArray));
        // A snapshot of the old keys, so dir can be changed while the differences are walked.
        HashMap<File, Long> tempDir = new HashMap<File, Long>(dir);
        Set<File> copy = new HashSet<File>(tempDir.keySet());

        // Deleted = old minus current. With old {a, b} and current {b, c}, a is deleted.
        copy.removeAll(currentFiles);

        for (File deletedFile : copy) {
            dir.remove(deletedFile);
            // All deletions are reported before any additions, and on the timer's thread.
            onChange(deletedFile, "delete");
        }

        copy.clear();
        copy.addAll(currentFiles);
        // Added = current minus old. With the same example, c is added.
        copy.removeAll(tempDir.keySet());

        for (File addedFile : copy)
        {
            dir.put(addedFile, addedFile.lastModified());
            onChange(addedFile, "add");
        }
    }

    /**
     * This method is triggered when there are any changes to the directory.
     *
     * @param file The changed file.
     * @param action The action performed on the changed file (add or delete).
     */
    protected abstract void onChange(File file, String action);
}
