/*
 * Exercises the editing jobs of the running program through the Ui driver: placing and clearing
 * tiles, the one-door rule, undo and redo, copy, cut and paste across caves, the text view of a
 * map and the Window menu. Each test starts the program with new Ui and opens a level with File >
 * New Level. It then reads tiles back from the front cave's table, where -1 means an empty cell.
 * The pixel helper paints a cell's icon into an image so the test can check how clones are drawn.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EditJobsTest {
	@AfterEach
	void close() throws Exception {
		// Disposing every window after each test keeps a frame or dialog left by one test from
		// being found by Ui.shown or Ui.dialog in the next.
		Ui.closeAll();
	}

	//the colour at the middle of a cell as the table draws it
	static int pixel(JTable t, int row, int column) throws Exception {
		// The icon is painted at (0, 0) and sampled at (16, 16), its middle in a 32 by 32 image;
		// the alpha byte of the sample tells whether the tile was drawn translucent.
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		Ui.onEdt(() -> {
			// The renderer is prepared on the event thread and returns the label set up for that
			// cell, selection colours included; only its icon is painted, without text or
			// background.
			JLabel cell = (JLabel) t.prepareRenderer(t.getCellRenderer(row, column), row, column);
			Graphics g = image.createGraphics();
			cell.getIcon().paintIcon(cell, g, 0, 0);
			g.dispose();
		});
		return image.getRGB(16, 16);
	}

	/**
	 * Checks every cell of the inclusive rectangle from (row, column) to (lastRow, lastColumn);
	 * the message names the failing cell.
	 */
	static void assertTiles(JTable t, int tile, int row, int column, int lastRow, int lastColumn) {
		for(int r = row; r <= lastRow; r++)
			for(int c = column; c <= lastColumn; c++)
				assertEquals(tile, Ui.tile(t, r, c), "(" + r + ", " + c + ")");
	}

	@Test
	void tilesArePlacedByDoubleClickInsertAndAltKeysAndCleared() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		JTable t = ui.table();
		// Selects rows 0 to 1 and columns 0 to 1, then double-clicks palette row 13, so all four
		// cells take 13.
		ui.place(13, 0, 0, 1, 1);
		assertTiles(t, 13, 0, 0, 1, 1);
		Ui.select(t, 2, 0, 2, 1);
		// Selecting palette row 18 alone changes nothing in the cave; Insert on the cave table
		// then puts that palette tile into the selected cells.
		Ui.onEdt(() -> ui.table(null).setRowSelectionInterval(18, 18));
		Ui.key(t, 0, KeyEvent.VK_INSERT);
		assertTiles(t, 18, 2, 0, 2, 1);
		Ui.select(t, 3, 0, 3, 0);
		// Alt+Shift+quote and Alt+X each set the selected cell by key, here to 17 and then 38.
		Ui.key(t, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK, KeyEvent.VK_QUOTE);
		assertEquals(17, Ui.tile(t, 3, 0));
		Ui.key(t, KeyEvent.ALT_MASK, KeyEvent.VK_X);
		assertEquals(38, Ui.tile(t, 3, 0));

		Ui.select(t, 0, 0, 1, 1);
		// Delete and the Clear Selection button both empty the selected cells, which then read as
		// -1.
		Ui.key(t, 0, KeyEvent.VK_DELETE);
		assertTiles(t, -1, 0, 0, 1, 1);
		Ui.select(t, 2, 0, 2, 1);
		Ui.press(Ui.button(ui.frame.getContentPane(), "Clear Selection"));
		assertTiles(t, -1, 2, 0, 2, 1);

		//a clone is drawn as the nearest earlier tile that is not a clone, translucent; after an empty tile, as a clone
		ui.place(1, 5, 0, 5, 0);
		// Row 5 holds tile 1 followed by two 36s, and row 6 has an empty cell before a 36, giving
		// both cases of the comment above.
		ui.place(36, 5, 1, 5, 2);
		ui.place(36, 6, 1, 6, 1);
		// Moving the selection away from rows 5 and 6 makes the sampled cells render unselected.
		Ui.select(t, 9, 9, 9, 9);
		int crate = pixel(t, 5, 0);
		assertEquals(0xff, crate >>> 24);
		// Shift takes 0, 8 and 16, so the blue, green and red bytes of (5, 2) must each be within
		// 2 of tile 1's, to allow for blending.
		for(int shift = 0; shift < 24; shift += 8)
			assertEquals(crate >> shift & 0xff, pixel(t, 5, 2) >> shift & 0xff, 2);
		assertTrue(pixel(t, 5, 2) >>> 24 < 0xff);
		// (6, 1) follows an empty cell, so it is drawn opaque and in colours other than tile 1's.
		assertEquals(0xff, pixel(t, 6, 1) >>> 24);
		assertNotEquals(crate & 0xffffff, pixel(t, 6, 1) & 0xffffff);
	}

	@Test
	void aSecondDoorRemovesTheFirstUnlessMultipleDoorsAreAllowed() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		JTable t = ui.table();
		ui.place(23, 0, 0, 0, 0);
		// With multiples off, the 23 at (0, 0) is removed and the placement over row 1 keeps only
		// its first cell, (1, 0).
		ui.place(23, 1, 0, 1, 3);
		assertEquals(-1, Ui.tile(t, 0, 0));
		assertTiles(t, 23, 1, 0, 1, 0);
		assertTiles(t, -1, 1, 1, 1, 3);

		// With Allow Multiples > Doors checked, the 23s at (1, 0), (2, 0) and (2, 1) all stay.
		ui.click("Options", "Allow Multiples", "Doors");
		ui.place(23, 2, 0, 2, 1);
		assertTiles(t, 23, 1, 0, 2, 0);
		assertEquals(23, Ui.tile(t, 2, 1));

		// Copy takes the last selection, rows 1 to 2 by columns 0 to 1. Doors is toggled off again
		// before the paste, so the paste at (4, 4) keeps a 23 there and removes every 23 left in
		// rows 1 and 2.
		ui.click("Edit", "Copy");
		ui.click("Options", "Allow Multiples", "Doors");
		Ui.select(t, 4, 4, 4, 4);
		ui.click("Edit", "Paste");
		assertTiles(t, -1, 1, 0, 2, 4);
		assertEquals(23, Ui.tile(t, 4, 4));
		assertEquals(-1, Ui.tile(t, 4, 5));
	}

	@Test
	void undoAndRedoEditsAndResizes() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		JMenuItem undo = ui.item("Edit", "Undo"), redo = ui.item("Edit", "Redo");
		assertFalse(undo.isEnabled());
		ui.place(1);
		assertTrue(undo.isEnabled());
		assertFalse(redo.isEnabled());
		// Width 5 and height 4 resize the table to 4 rows by 5 columns, a second undoable step
		// after the placement.
		ui.properties("", 5, 4, 0, "water clear");
		assertEquals(4, ui.table().getRowCount());

		// The first Undo brings back the 40 by 40 of a new level and keeps the tile. The second
		// removes the tile and leaves nothing to undo.
		ui.click("Edit", "Undo");
		assertEquals(40, ui.table().getRowCount());
		assertEquals(1, Ui.tile(ui.table(), 0, 0));
		assertTrue(redo.isEnabled());
		ui.click("Edit", "Undo");
		assertEquals(-1, Ui.tile(ui.table(), 0, 0));
		assertFalse(undo.isEnabled());

		ui.click("Edit", "Redo");
		assertEquals(1, Ui.tile(ui.table(), 0, 0));
		// Redo replays in the same order, the tile first and then the resize, which keeps (0, 0).
		ui.click("Edit", "Redo");
		assertEquals(5, ui.table().getColumnCount());
		assertEquals(1, Ui.tile(ui.table(), 0, 0));
		assertFalse(redo.isEnabled());
		assertTrue(undo.isEnabled());
	}

	@Test
	void copyPastesAtTheSelectionAlsoInAnotherCaveAndCutEmptiesTheRegion() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		JTable a = ui.table();
		ui.place(1);
		// Palette tile 0 is stored as 38 plus the cave's terrain index, so it reads 38 here and 39
		// in the terrain-1 cave below.
		ui.place(0, 0, 1, 0, 1);
		// Paste stays disabled until something has been copied.
		assertFalse(ui.item("Edit", "Paste").isEnabled());
		Ui.select(a, 0, 0, 0, 1);
		ui.click("Edit", "Copy");
		Ui.select(a, 5, 5, 5, 5);
		ui.click("Edit", "Paste");
		assertEquals(1, Ui.tile(a, 5, 5));
		assertEquals(38, Ui.tile(a, 5, 6));

		ui.click("File", "New Level");
		ui.properties("", 40, 40, 1, "water clear");
		JTable b = ui.table();
		ui.click("Edit", "Paste");
		assertEquals(1, Ui.tile(b, 0, 0));
		assertEquals(39, Ui.tile(b, 0, 1));
		// Only the first copied column fits at the bottom-right cell; the paste still places it.
		Ui.select(b, 39, 39, 39, 39);
		ui.click("Edit", "Paste");
		assertEquals(1, Ui.tile(b, 39, 39));
		Ui.key(b, 0, KeyEvent.VK_DELETE);
		assertEquals(-1, Ui.tile(b, 39, 39));
		// Select All then Copy replaces the clipboard with the whole of cave b, whose (39, 39) is
		// now empty.
		ui.click("Edit", "Select All");
		ui.click("Edit", "Copy");

		ui.click("Window", "Untitled");
		Ui.select(a, 5, 5, 5, 6);
		// Cut empties the region and replaces the copied 40 by 40 block; the paste at (7, 7) gets
		// both cells back, the tile 0 cell as 38 in cave a's terrain.
		ui.click("Edit", "Cut");
		assertTiles(a, -1, 5, 5, 5, 6);
		Ui.select(a, 7, 7, 7, 7);
		ui.click("Edit", "Paste");
		assertEquals(1, Ui.tile(a, 7, 7));
		assertEquals(38, Ui.tile(a, 7, 8));
	}

	@Test
	void viewMapAsTextFormatsTheLevelAndCopiesIt() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		ui.properties("", 3, 2, 0, "water clear");
		ui.place(1, 0, 1, 0, 1);
		// The text begins with a single-quote title line, then terrain index 0 written as 1, the
		// background and the water.
		String head = "'\r\nterrain 1\r\nbackground 1\r\nwater clear\r\n";
		ui.click("Edit", "View Map as Text...");
		String text = Ui.all(Ui.dialog(), JTextArea.class).get(0).getText();
		// With the default formatting the 3 by 2 map gets a border of x, tile 1 shows as b and
		// empty cells as spaces. Sixteen lines of 16 x and a final #D follow, and every line ends
		// in CRLF.
		assertEquals(head + "xxxxx\r\nx b x\r\nx   x\r\nxxxxx" + ("\r\n" + "x".repeat(16)).repeat(16) + "\r\n#D", text);
		Ui.answer("Copy");
		assertEquals(text, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		Ui.answer("Close");

		// With all three options toggled off, the border, the 16 lines and the #D are gone and
		// only the bare map remains.
		for(String option : new String[] { "Add Terrain Border", "Add Starting Postion and Door If Absent", "Add Text For Caves That Are Too Small" })
			ui.click("Options", "View-Text Formatting", option);
		ui.click("Edit", "View Map as Text...");
		assertEquals(head + " b \r\n   ", Ui.all(Ui.dialog(), JTextArea.class).get(0).getText());
		Ui.answer("Close");
	}

	@Test
	void windowMenuListsTheCavesByTitleAndBringsOneToTheFront() throws Exception {
		Ui ui = new Ui();
		for(String title : new String[] { "First", "Second" }){
			ui.click("File", "New Level");
			ui.properties(title, 40, 40, 0, "water clear");
		}
		List<String> listed = new ArrayList<>();
		// Menu 3 is Window; its first two items are skipped, and the caves follow in the order
		// they were opened.
		for(int i = 2; i < ui.frame.getJMenuBar().getMenu(3).getItemCount(); i++)
			listed.add(ui.frame.getJMenuBar().getMenu(3).getItem(i).getText());
		assertEquals(List.of("First", "Second"), listed);
		ui.click("Window", "First");
		// Choosing First makes it caves()[0], the front frame of the desktop, and selects it.
		assertEquals("First", ui.caves()[0].getTitle());
		assertTrue(ui.caves()[0].isSelected());
	}
}
