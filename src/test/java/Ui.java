import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

//drives the running program as a user does: its menus, its dialogs and its tables
class Ui {
	final JFrame frame;

	//starts the program as its main does
	Ui() throws Exception {
		// A test's frames are disposed afterwards but stay in Frame.getFrames(), so the last
		// displayable Cavemaker is taken.
		Cavemaker.main(new String[0]);
		JFrame newest = null;
		for(Frame f : Frame.getFrames())
			if(f instanceof Cavemaker && f.isDisplayable())
				newest = (JFrame) f;
		frame = newest;
		sync();
	}

	//closes every window the test opened
	static void closeAll() throws Exception {
		onEdt(() -> { for(Window w : Window.getWindows()) w.dispose(); });
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void sync() throws Exception {
		onEdt(() -> {});
	}

	//clicks a button as a user does; a modal dialog it opens is left waiting for its answer
	static void press(AbstractButton b) throws Exception {
		// invokeLater keeps a modal dialog from blocking the test thread. The dialog's own event
		// loop still runs the sync that follows.
		SwingUtilities.invokeLater(b::doClick);
		sync();
	}

	static <T extends Component> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		// An internal frame is searched only through its content pane, which skips its title bar
		// buttons.
		for(Component child : c instanceof JInternalFrame ? new Component[] { ((JInternalFrame) c).getContentPane() } : c.getComponents()){
			if(type.isInstance(child))
				found.add(type.cast(child));
			if(child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/**
	 * Menus are walked through their popup's subelements, and the first item with matching text
	 * wins. A missing step ends in a NullPointerException.
	 */
	JMenuItem item(String... path) {
		MenuElement e = frame.getJMenuBar();
		for(String text : path){
			MenuElement next = null;
			for(MenuElement child : e.getSubElements())
				for(MenuElement m : child instanceof JMenuItem ? new MenuElement[] { child } : child.getSubElements())
					if(next == null && m instanceof JMenuItem && text.equals(((JMenuItem) m).getText()))
						next = m;
			e = next;
		}
		return (JMenuItem) e;
	}

	void click(String... path) throws Exception {
		JMenuItem i = item(path);
		assertTrue(i.isEnabled(), String.join(" > ", path) + " is disabled");
		press(i);
	}

	//the newest dialog on screen, or null
	static JDialog shown() {
		JDialog shown = null;
		for(Window w : Window.getWindows())
			if(w instanceof JDialog && w.isShowing())
				shown = (JDialog) w;
		return shown;
	}

	//the newest modal dialog on screen, waited for
	static JDialog dialog() throws Exception {
		// The wait is at most 100 tries of 50 ms, so about 5 seconds.
		for(int tries = 0; tries < 100; tries++){
			if(shown() != null)
				return shown();
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog on screen");
	}

	static AbstractButton button(Container c, String text) {
		for(AbstractButton b : all(c, AbstractButton.class))
			if(text.equals(String.valueOf(b.getText()).trim()))
				return b;
		throw new AssertionError("no button " + text);
	}

	static void answer(String button) throws Exception {
		press(button(dialog(), button));
	}

	static String message() throws Exception {
		return all(dialog(), JOptionPane.class).get(0).getMessage().toString();
	}

	//types into the dialog's first text field, then presses the button
	static void type(String text, String button) throws Exception {
		JTextField field = all(dialog(), JTextField.class).get(0);
		onEdt(() -> field.setText(text));
		answer(button);
	}

	//answers the file chooser with a path, typed as a user types it
	static void choose(File f) throws Exception {
		JFileChooser chooser = all(dialog(), JFileChooser.class).get(0);
		// The approve button is named by the chooser's UI, because its text differs between Open
		// and Save.
		type(f.getPath(), chooser.getUI().getApproveButtonText(chooser));
	}

	JInternalFrame[] caves() {
		return all(frame, JDesktopPane.class).get(0).getAllFrames();
	}

	//the active cave's tile table, or the palette when no cave is given
	JTable table(JInternalFrame cave) {
		for(JTable t : all(cave == null ? frame.getContentPane() : cave, JTable.class))
			if(cave != null || SwingUtilities.getAncestorOfClass(JInternalFrame.class, t) == null)
				return t;
		return null;
	}

	JTable table() {
		return table(caves()[0]);
	}

	static void select(JTable t, int row, int column, int lastRow, int lastColumn) throws Exception {
		onEdt(() -> {
			t.setRowSelectionInterval(row, lastRow);
			t.setColumnSelectionInterval(column, lastColumn);
		});
	}

	//a tile as the table holds it: its palette index, -1 when empty
	static int tile(JTable t, int row, int column) {
		Object v = t.getValueAt(row, column);
		return v == null ? -1 : (Integer) v;
	}

	//sends a released key to the table's own key listeners
	static void key(JTable t, int modifiers, int code) throws Exception {
		KeyEvent e = new KeyEvent(t, KeyEvent.KEY_RELEASED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
		// Only keyReleased is sent, and only to the table's own listeners.
		onEdt(() -> { for(KeyListener l : t.getKeyListeners()) l.keyReleased(e); });
	}

	//double-clicks a palette tile
	void place(int tile) throws Exception {
		JTable palette = table(null);
		// The event has a click count of 2 and goes only to the listener that is the frame itself.
		MouseEvent e = new MouseEvent(palette, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false);
		onEdt(() -> {
			palette.setRowSelectionInterval(tile, tile);
			for(MouseListener l : palette.getMouseListeners())
				if(l == frame)
					l.mouseClicked(e);
		});
	}

	//selects a region of the active cave, then double-clicks a palette tile
	void place(int tile, int row, int column, int lastRow, int lastColumn) throws Exception {
		select(table(), row, column, lastRow, lastColumn);
		place(tile);
	}

	//File > Level Properties..., answered with OK
	void properties(String title, int width, int height, int terrain, String water) throws Exception {
		click("File", "Level Properties...");
		JDialog d = dialog();
		onEdt(() -> {
			all(d, JSpinner.class).get(0).setValue(width);
			all(d, JSpinner.class).get(1).setValue(height);
			all(d, JComboBox.class).get(0).setSelectedIndex(terrain);
			all(d, JComboBox.class).get(1).setSelectedItem(water);
		});
		type(title, "OK");
	}

	//File > Save As... to a file, then its text with plain line ends
	String saveAs(File f) throws Exception {
		click("File", "Save As...");
		choose(f);
		return read(f);
	}

	static String read(File f) throws Exception {
		// CRLF is normalized so that saved files compare with "\n" text.
		return Files.readString(f.toPath()).replace("\r\n", "\n");
	}

	static File write(File f, String... lines) throws Exception {
		// Lines are joined with "\n", with no line end after the last.
		Files.writeString(f.toPath(), String.join("\n", lines));
		return f;
	}
}
