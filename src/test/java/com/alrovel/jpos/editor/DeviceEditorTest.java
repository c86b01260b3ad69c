package com.alrovel.jpos.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DeviceEditor opens the entry editor on jpos.xml; a changed value is in the file after Save. */
class DeviceEditorTest {

    @Test
    void editsAndSavesAnEntry(@TempDir Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run)");
        Path xml = dir.resolve("jpos.xml");
        Files.copy(Paths.get("jpos.xml"), xml);
        System.setProperty("jpos.config.populatorFile", xml.toString());

        DeviceEditor.main(new String[0]);
        List<Component> all = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                collect(f, all);
            }
        });
        JList<?> names = find(all, JList.class);
        JTable props = find(all, JTable.class);
        SwingUtilities.invokeAndWait(() -> {
            names.setSelectedValue("SerialScanner", false);
            for (int row = 0; row < props.getRowCount(); row++) {
                if (props.getValueAt(row, 0).equals("portName")) {
                    assertEquals("/tmp/ttyV0", props.getValueAt(row, 1));
                    props.setValueAt("/tmp/ttyV9", row, 1);
                }
            }
            for (Component c : all) {
                if (c instanceof JButton && ((JButton) c).getText().equals("Save")) {
                    ((JButton) c).doClick();
                }
            }
        });
        assertTrue(Files.readString(xml).contains("/tmp/ttyV9"));
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                f.dispose();
            }
        });
    }

    private static void collect(Container c, List<Component> all) {
        for (Component child : c.getComponents()) {
            all.add(child);
            if (child instanceof Container) {
                collect((Container) child, all);
            }
        }
    }

    private static <T> T find(List<Component> all, Class<T> type) {
        return all.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }
}
