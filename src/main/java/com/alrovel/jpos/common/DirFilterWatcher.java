package com.alrovel.jpos.common;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name contains the filter text ("ACM" accepts "ttyACM0"); an empty
 * filter accepts every file.
 */
public class DirFilterWatcher implements FileFilter {
    private final String filter;

    public DirFilterWatcher(String filter) {
        this.filter = filter;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().contains(filter);
    }
}
