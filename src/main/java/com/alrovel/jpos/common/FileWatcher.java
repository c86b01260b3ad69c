package com.alrovel.jpos.common;

import java.io.File;
import java.util.TimerTask;

/**
 * A FileWatcher object. Monitors whether a file exists on the filesystem.
 */
public abstract class FileWatcher extends TimerTask {

  private boolean exists;
  private File file;

  /**
   * Creates a FileWatcher object for the given file.
   */
  public FileWatcher(File file) {
    this.file = file;
    // The state at construction is the baseline, so a file already present does not trigger
    // onChange on the first run.
    exists = file.exists();
  }

  /**
   * Called when the change is detected. You need to override this method to
   * perform some useful action.
   */
  protected abstract void onChange(File file);

  @Override
  public final void run() {
    boolean bExists = file.exists();
    // Only transitions fire. onChange gets no flag, so it must check file.exists() to learn which
    // way the file changed.
    if (exists != bExists) {
      exists = bExists;
      onChange(file);
    }
  }
}
