package com.alrovel.jpos.common;

import java.io.File;
import java.util.TimerTask;

/**
 * Abstract class that defines our TimerTask. We create a subclass of the 
 * java.util.TimerTask class that scans for changes to the existence of
 * a file. The onChange() method is abstract and is implemented by a subclass.
 */
public abstract class FileWatcher extends TimerTask{
    private long timeStamp;
    private boolean exists;
    private File file;

    /**
     * Provide the constructor with the File to look for on some interval.
     * @param file File to watch
     */
    public FileWatcher(File file) {
    this.file = file;
    // Existence is captured here, so a file already present at construction does not fire onChange
    // on the first run.
    exists = file.exists();
    }

    /** Look for changes in the existence of the given file. */
    @Override
    public final void run() {
        // The result is discarded. Only existence is compared, so edits to a file that already
        // exists never trigger onChange.
        file.lastModified();
        boolean bExists = file.exists();
        
        // Fires only when existence flips between runs. A file created and deleted within one
        // interval goes unnoticed.
        if( exists != bExists ) {
            exists = bExists;

            // trigger change event
            onChange( file );
        }
    
    }

    /**
     * Called when the file appears or disappears
     * Here we MUST relegate the action on this event
     * @param file The file that changed
     */
    protected abstract void onChange(File file);
}
