package com.alrovel.jpos.common;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DirWatcherTest
{
    /**
     *
     * @param args Arguments from command line (not used)
     */
    public static void main(String[] args)
    {
        // Watch the directory for changes
        TimerTask task = new DirWatcher("c:/temp", "ACM") {
            // Called for each change DirWatcher reports. This example only prints the file name
            // and action.
            protected void onChange(File file, String action) {
                // here we code the action on a change
                System.out.println(
                    "File "+ file.getName() +" action: "+action );
            }
        };
        // A Timer created this way runs on a non-daemon thread, so the program keeps running after
        // main returns. The check runs every 1000 ms, starting immediately.
        Timer timer = new Timer();
        // repeat the check every second
        timer.schedule(task, new Date(), 1000 );
    }

}
