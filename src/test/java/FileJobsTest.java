/*
 * Exercises the file jobs through the Ui driver: opening level text, the reasons an open fails,
 * saving, the save prompt on close, level properties and the settings kept across an exit. Files
 * are written and read in a JUnit temporary directory. Ui.read turns CRLF into LF, so the expected
 * texts use plain line ends. A level file is a title line, terrain, background and water lines,
 * then one line per row of tiles.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.security.Permission;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileJobsTest {
	@TempDir
	File dir;

	@AfterEach
	void close() throws Exception {
		Ui.closeAll();
	}

	/**
	 * Answers the chooser of File > Open... with f; any error dialog that follows is left for the
	 * caller.
	 */
	void open(Ui ui, File f) throws Exception {
		ui.click("File", "Open...");
		Ui.choose(f);
	}

	@Test
	void openReadsALevelSkipsRowsOfAnotherWidthAndKeepsTypesWithMoreAfterThem() throws Exception {
		Ui ui = new Ui();
		// The rows are 5, 2 and 5 wide. The 2-wide row is skipped, giving 2 rows by 5 columns, and
		// the saved copy leaves it out.
		open(ui, Ui.write(new File(dir, "open.txt"), "Opened", "terrain 4", "background 1", "water murky", "x#  D", "xx", "x\"bkx"));
		assertEquals("Opened", ui.caves()[0].getTitle());
		JTable t = ui.table();
		assertEquals(2, t.getRowCount());
		assertEquals(5, t.getColumnCount());
		// Under terrain 4, x reads as 41, and the double quote at (1, 1) reads as 17.
		assertEquals(41, Ui.tile(t, 0, 0));
		assertEquals(17, Ui.tile(t, 1, 1));
		assertEquals("Opened\nterrain 4\nbackground 1\nwater murky\nx#  D\nx\"bkx", ui.saveAs(new File(dir, "copy.txt")));

		// The extra words after the terrain number and the water type are read past and dropped on
		// save; under terrain 3, x reads as 40.
		open(ui, Ui.write(new File(dir, "trailing.txt"), "Trailing", "terrain 3 rocky", "background 1", "water murky deep", "xxx", "x#x"));
		assertEquals(40, Ui.tile(ui.table(), 0, 0));
		assertEquals("Trailing\nterrain 3\nbackground 1\nwater murky\nxxx\nx#x", ui.saveAs(new File(dir, "trailing copy.txt")));
	}

	@Test
	void openErrorsGiveTheirReasonAndOpenNothing() throws Exception {
		Ui ui = new Ui();
		File good = Ui.write(new File(dir, "good.txt"), "Good", "terrain 1", "background 1", "water clear", "x x");
		open(ui, good);
		// Each row holds the file name, the reason expected at the end of the message and the
		// lines to write. level.dat has the same lines as a valid file, so its name alone is
		// rejected; terrain 5 is out of range; water.txt ends before its water line. good.txt is
		// not rewritten, since it is already open.
		String[][] files = {
				{ "level.dat", "(Not valid pirate cave file)", "T", "terrain 1", "background 1", "water clear", "x" },
				{ "terrain.txt", "(Invalid terrain type)", "T", "terrain 5", "background 1", "water clear", "x" },
				{ "water.txt", "(Invalid water type)", "T", "terrain 1", "background 1" },
				{ "good.txt", "(Selected file already in use)" } };
		for(String[] f : files){
			File file = new File(dir, f[0]);
			if(f.length > 2)
				Ui.write(file, java.util.Arrays.copyOfRange(f, 2, f.length));
			open(ui, file);
			assertTrue(Ui.message().startsWith("Error Opening Cave"), f[0]);
			assertTrue(Ui.message().endsWith(file.getPath() + " " + f[1]), Ui.message());
			Ui.answer("OK");
			// After every failed open, the good cave is still the only one.
			assertEquals(1, ui.caves().length);
		}
	}

	@Test
	void saveWritesTheLevelTextAndRefusesAPathOpenInAnotherCave() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		ui.click("Options", "Allow Multiples", "Doors");
		// Each entry is row, column and tile; with multiple doors allowed, both 23s at (0, 1) and
		// (0, 3) stay.
		int[][] placed = { { 0, 0, 0 }, { 0, 1, 23 }, { 0, 3, 23 }, { 1, 0, 17 } };
		for(int[] p : placed){
			ui.place(p[2], p[0], p[1], p[0], p[1]);
		}
		String empty = " ".repeat(40);
		// Row 0 is written as x, D, a space and d, then spaces to 40 characters. Row 1 starts with
		// a double quote, and 38 blank rows follow.
		String text = "'\nterrain 1\nbackground 1\nwater clear\nxD d" + empty.substring(4) + "\n\"" + empty.substring(1)
				+ ("\n" + empty).repeat(38);
		File level = new File(dir, "level.txt");
		ui.click("File", "Save As...");
		// The name is typed without .txt, and the file is written as level.txt.
		Ui.choose(new File(dir, "level"));
		assertEquals(text, Ui.read(level));

		ui.click("File", "Close");
		open(ui, level);
		for(int[] p : placed)
			assertEquals(p[2] == 0 ? 38 : p[2], Ui.tile(ui.table(), p[0], p[1]));
		ui.place(1, 1, 0, 1, 0);
		ui.click("File", "Save");
		// Save writes back to the opened file; tile 1 at (1, 0) replaces the double quote with b.
		assertEquals(text.replace("\n\"", "\nb"), Ui.read(level));

		ui.click("File", "New Level");
		ui.place(2);
		ui.click("File", "Save As...");
		// Saving the new cave over level.txt, which the other cave uses, first asks to replace it
		// and then refuses; the file keeps its b.
		Ui.choose(level);
		assertEquals("The file already exists", Ui.dialog().getTitle());
		Ui.answer("Yes");
		assertEquals("Error Saving Cave\nSelected file already in use", Ui.message());
		Ui.answer("OK");
		assertTrue(Ui.read(level).contains("\nb"));

		// Save All prompts once, for the cave that has no file yet, and its tile 2 is written as k
		// at (0, 0).
		ui.click("File", "Save All");
		Ui.choose(new File(dir, "second.txt"));
		assertTrue(Ui.read(new File(dir, "second.txt")).endsWith("\nk" + empty.substring(1) + ("\n" + empty).repeat(39)));
		ui.click("File", "Save As...");
		// The cave now uses second.txt, so typing second again asks to replace it; Cancel leaves
		// things as they are.
		Ui.choose(new File(dir, "second"));
		assertEquals("The file already exists", Ui.dialog().getTitle());
		Ui.answer("Cancel");
	}

	@Test
	void closeAsksToSaveAModifiedCaveAndCancelKeepsItOpen() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		ui.place(1);
		// A placed tile makes the cave modified, so Close asks Save?; Cancel keeps the cave and No
		// closes it without writing.
		ui.click("File", "Close");
		assertEquals("Save?", Ui.dialog().getTitle());
		Ui.answer("Cancel");
		assertEquals(1, ui.caves().length);
		ui.click("File", "Close");
		Ui.answer("No");
		assertEquals(0, ui.caves().length);
		assertFalse(ui.item("File", "Close").isEnabled());

		for(int i = 0; i < 2; i++){
			ui.click("File", "New Level");
			ui.place(1);
		}
		// Close All asks about each modified cave in turn: No closes one, and Cancel stops and
		// keeps the other.
		ui.click("Window", "Close All");
		Ui.answer("No");
		Ui.answer("Cancel");
		assertEquals(1, ui.caves().length);

		//an undo or redo after a save is a change to save
		ui.saveAs(new File(dir, "saved.txt"));
		ui.click("Edit", "Undo");
		ui.click("File", "Close");
		Ui.answer("Cancel");
		// After this Save, only the Redo that follows makes Close ask again.
		ui.click("File", "Save");
		ui.click("Edit", "Redo");
		ui.click("File", "Close");
		assertEquals("Save?", Ui.dialog().getTitle());
		Ui.answer("No");
	}

	@Test
	void levelPropertiesSetTitleSizeTerrainAndWaterAndCancelKeepsThem() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		ui.place(0, 0, 0, 0, 1);
		ui.place(1, 2, 2, 2, 2);
		// The title is cut to 20 characters and the resize keeps the top-left cells. Terrain index
		// 2 turns the placed tile 0 cells into 40.
		ui.properties("A title of more than twenty", 3, 4, 2, "water dark");
		assertEquals("A title of more than", ui.caves()[0].getTitle());
		JTable t = ui.table();
		assertEquals(4, t.getRowCount());
		assertEquals(3, t.getColumnCount());
		assertEquals(40, Ui.tile(t, 0, 0));
		assertEquals(40, Ui.tile(t, 0, 1));
		assertEquals(1, Ui.tile(t, 2, 2));

		ui.click("File", "Level Properties...");
		JDialog d = Ui.dialog();
		// The dialog reopens with the cave's current water and terrain; the Other title and width
		// 100 are then dropped by Cancel.
		assertEquals("water dark", Ui.all(d, JComboBox.class).get(1).getSelectedItem());
		assertEquals(2, Ui.all(d, JComboBox.class).get(0).getSelectedIndex());
		Ui.onEdt(() -> Ui.all(d, JSpinner.class).get(0).setValue(100));
		Ui.type("Other", "Cancel");
		assertEquals("A title of more than", ui.caves()[0].getTitle());
		assertEquals(3, ui.table().getColumnCount());

		// 100 by 100 is 10000 tiles, above the 8000 in the message. No returns to the same dialog
		// object with the size unchanged.
		ui.properties("A title of more than", 100, 100, 2, "water dark");
		assertTrue(Ui.message().startsWith("Cave dimensions are too big (max: 8000 tiles)."));
		Ui.answer("No");
		assertEquals(3, ui.table().getColumnCount());
		assertSame(d, Ui.dialog());
		Ui.answer("Cancel");
	}

	@Test
	void exitWritesSettingsAndTheNextStartReopensTheSavedCave() throws Exception {
		// The settings file and the default locale are both restored in finally, so later tests
		// start from defaults.
		File settings = new File("images/settings.txt");
		Locale locale = Locale.getDefault();
		try{
			Ui ui = new Ui();
			ui.click("File", "New Level");
			ui.saveAs(new File(dir, "kept.txt"));
			ui.click("Options", "Allow Multiples", "Doors");
			ui.click("Options", "View-Text Formatting", "Add Terrain Border");
			ui.click("Options", "Zoom", "50%");
			ui.click("File", "New Level");
			ui.place(1);
			// The security manager throws on the exitVM permission, so Exit returns to the test
			// instead of ending the JVM; finally removes it whatever happens.
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission p) {
					if(p.getName().startsWith("exitVM"))
						throw new SecurityException("the test traps the exit");
				}
			});
			try{
				ui.click("File", "Exit");
				// No answers the save prompt for the unsaved second cave.
				Ui.answer("No");
			}
			finally{
				System.setSecurityManager(null);
			}
			assertEquals(0, ui.caves().length);
			Ui.closeAll();

			//the zoom is read back where the decimal separator is a comma
			Locale.setDefault(Locale.GERMANY);
			ui = new Ui();
			// The next start reopens only the saved cave, and the Doors, Add Terrain Border and
			// 50% settings come back as they were left.
			assertEquals(1, ui.caves().length);
			assertTrue(ui.item("Options", "Allow Multiples", "Doors").isSelected());
			assertFalse(ui.item("Options", "View-Text Formatting", "Add Terrain Border").isSelected());
			assertTrue(ui.item("Options", "Zoom", "50%").isSelected());
			// A row height of 17 is the 50% step, against 33 at 100%.
			assertEquals(17, ui.table().getRowHeight());
		}
		finally{
			Locale.setDefault(locale);
			settings.delete();
		}
	}
}
