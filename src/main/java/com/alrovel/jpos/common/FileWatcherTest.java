package com.alrovel.jpos.common;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class FileWatcherTest
{
    /**
     *
     * @param args Arguments from command line (not used)
     */
    public static void main(String[] args)
    {
        // Watch the file for changes
        TimerTask task = new FileWatcher(new File("c:/temp/"+"text.txt")) {
            // Called each time text.txt appears or disappears. This example only prints the file
            // name.
            protected void onChange(File file) {
                // here we code the action on a change
                System.out.println(
                    "File "+ file.getName() +" have change !" );
            }
        };
        // A non-daemon Timer keeps the program alive after main returns. The file is checked every
        // 1000 ms, starting now.
        Timer timer = new Timer();
        // repeat the check every second
        timer.schedule(task, new Date(), 1000 );
    }

}
