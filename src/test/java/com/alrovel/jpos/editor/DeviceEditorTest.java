/*
 * Runs the editor's main and checks, on the Swing event thread, that its window shows and ends the
 * program when closed.
 */
package com.alrovel.jpos.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** DeviceEditor shows the entry editor's window, which ends the program when it is closed. */
class DeviceEditorTest {

    @Test
    void showsTheEditorThatExitsOnClose() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run)");
        DeviceEditor.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            // Takes the JVM's first frame, so no other frame may exist before this test.
            JFrame frame = (JFrame) Frame.getFrames()[0];
            assertTrue(frame.isVisible());
            assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
            // dispose sends no closing event, so EXIT_ON_CLOSE does not stop the test JVM.
            frame.dispose();
        });
    }
}
