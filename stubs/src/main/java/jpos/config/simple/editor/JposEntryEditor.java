/*
 * Stand-in for the JavaPOS config-loader's entry editor (jpos.config.simple.editor.JposEntryEditor),
 * which no served release of javapos-config-loader has. It holds only the two static members that
 * com.alrovel.jpos.editor.DeviceEditor calls: a window that lists the logical names of the JavaPOS
 * registry, shows the selected entry's properties, lets a value be changed and saves the registry
 * through the registry's own save.
 */
package jpos.config.simple.editor;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;
import jpos.util.JposEntryUtility;

public class JposEntryEditor {

	private static int closeOperation = JFrame.DISPOSE_ON_CLOSE;
	private static JFrame frame = null;

	/**
	 * Sets what closing the editor window does (a JFrame close operation).
	 */
	public static void setDefaultFrameCloseOperation(int operation) {
		closeOperation = operation;
	}

	/**
	 * Shows or hides the editor window; the window is built the first time it is shown.
	 */
	public static void setFrameVisible(final boolean visible) {
		SwingUtilities.invokeLater(() -> {
			if (frame == null) {
				frame = createFrame();
			}
			frame.setDefaultCloseOperation(closeOperation);
			frame.setVisible(visible);
		});
	}

	private static JFrame createFrame() {
		final JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();

		List<String> names = new ArrayList<>();
		for (Enumeration<?> e = registry.getEntries(); e.hasMoreElements();) {
			names.add(((JposEntry) e.nextElement()).getLogicalName());
		}
		Collections.sort(names);
		final JList<String> list = new JList<>(names.toArray(new String[0]));

		final DefaultTableModel model = new DefaultTableModel(new Object[] {"Name", "Value"}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 1;
			}
		};
		JTable table = new JTable(model);

		// Selecting a logical name fills the table with that entry's properties, sorted by name.
		list.addListSelectionListener(ev -> {
			model.setRowCount(0);
			if (list.getSelectedValue() == null) {
				return;
			}
			JposEntry entry = registry.getJposEntry(list.getSelectedValue());
			List<String> props = new ArrayList<>();
			for (Enumeration<?> e = entry.getPropertyNames(); e.hasMoreElements();) {
				props.add((String) e.nextElement());
			}
			Collections.sort(props);
			for (String prop : props) {
				model.addRow(new Object[] {prop, String.valueOf(entry.getPropertyValue(prop))});
			}
		});

		// An edited value is parsed to the property's type and stored in the entry.
		model.addTableModelListener(ev -> {
			if (ev.getType() != TableModelEvent.UPDATE || ev.getColumn() != 1) {
				return;
			}
			int row = ev.getFirstRow();
			JposEntry entry = registry.getJposEntry(list.getSelectedValue());
			String prop = (String) model.getValueAt(row, 0);
			String text = (String) model.getValueAt(row, 1);
			try {
				entry.modifyPropertyValue(prop, JposEntryUtility.parsePropValue(text, entry.getPropertyType(prop)));
			} catch (Exception e) {
				JOptionPane.showMessageDialog(frame, prop + ": " + e.getMessage(), "Invalid value", JOptionPane.ERROR_MESSAGE);
				model.setValueAt(String.valueOf(entry.getPropertyValue(prop)), row, 1);
			}
		});

		JButton save = new JButton("Save");
		save.addActionListener(ev -> {
			try {
				registry.save();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(frame, e.getMessage(), "Save failed", JOptionPane.ERROR_MESSAGE);
			}
		});

		JFrame f = new JFrame("JavaPOS entries");
		f.getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(table)), BorderLayout.CENTER);
		f.getContentPane().add(save, BorderLayout.SOUTH);
		f.setSize(700, 400);
		return f;
	}
}
