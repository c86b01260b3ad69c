package com.alrovel.jpos.editor;

import javax.swing.JFrame;

import jpos.config.simple.editor.JposEntryEditor;

/**
 * Launcher for the JposEntryEditor window.
 */
public class DeviceEditor {
    		
    /**
      * Main method of the DeviceEditor application.
      *
      * @param args arguments
      */
    public static void main(String[] args) {

    	// Set before the frame is shown so that closing the window ends the JVM.
    	JposEntryEditor.setDefaultFrameCloseOperation( JFrame.EXIT_ON_CLOSE);
    	JposEntryEditor.setFrameVisible(true);
    }
}
