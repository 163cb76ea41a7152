/*
 * Checks a fresh start and new levels: the frame, its four menus, the palette of 38 named tiles
 * with icons, which items need an open cave, and the limit of ten caves. CAVE_ITEMS holds
 * menu/item paths that are disabled with no cave and enabled once one opens.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {
	static final String[] CAVE_ITEMS = { "File/Save", "File/Save As...", "File/Close", "File/Level Properties...", "Edit/Cut",
			"Edit/Copy", "Edit/Select All", "Edit/View Map as Text...", "Options/Allow Multiples", "Options/View-Text Formatting", "Options/Zoom" };

	@AfterEach
	void close() throws Exception {
		Ui.closeAll();
	}

	void assertCaveItems(Ui ui, boolean enabled) {
		// Splitting on "/" turns each entry into the path that Ui.item walks.
		for(String path : CAVE_ITEMS)
			assertEquals(enabled, ui.item(path.split("/")).isEnabled(), path);
	}

	@Test
	void startShowsMenusPaletteAndDisabledCaveItems() throws Exception {
		Ui ui = new Ui();
		assertEquals("Cavemaker V2", ui.frame.getTitle());
		assertTrue(ui.frame.isShowing());
		String menus = "";
		for(int i = 0; i < ui.frame.getJMenuBar().getMenuCount(); i++)
			menus += ui.frame.getJMenuBar().getMenu(i).getText() + " ";
		assertEquals("File Edit Options Window ", menus);

		JTable palette = ui.table(null);
		assertEquals(38, palette.getRowCount());
		Set<String> names = new HashSet<>();
		for(int row = 0; row < 38; row++){
			int r = row;
			// Each row's renderer is prepared on the event thread, and the set gathers the label
			// texts.
			Ui.onEdt(() -> {
				Component c = palette.prepareRenderer(palette.getCellRenderer(r, 0), r, 0);
				assertNotNull(((JLabel) c).getIcon());
				names.add(((JLabel) c).getText());
			});
		}
		// 38 distinct texts means no two palette rows share a name.
		assertEquals(38, names.size());
		assertTrue(names.contains("Terrain") && names.contains("Ladder") && names.contains("Shockwave Error"));
		// Exactly one button reads Clear Selection.
		assertEquals(1, Ui.all(ui.frame.getContentPane(), JButton.class).stream().filter(b -> b.getText().equals("Clear Selection")).count());

		assertTrue(ui.item("File", "New Level").isEnabled());
		assertCaveItems(ui, false);
		assertFalse(ui.item("Edit", "Paste").isEnabled());
		assertFalse(ui.item("Window", "Close All").isEnabled());
	}

	@Test
	void newLevelOpensEmptyCavesUpToTen() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		assertEquals(1, ui.caves().length);
		assertEquals("Untitled", ui.caves()[0].getTitle());
		JTable t = ui.table();
		assertEquals(40, t.getRowCount());
		assertEquals(40, t.getColumnCount());
		// Every cell of a new level is empty, which reads as -1.
		for(int r = 0; r < 40; r++)
			for(int c = 0; c < 40; c++)
				assertEquals(-1, Ui.tile(t, r, c));
		assertCaveItems(ui, true);
		assertTrue(ui.item("Window", "Close All").isEnabled());

		for(int i = 2; i <= 10; i++)
			ui.click("File", "New Level");
		assertEquals(10, ui.caves().length);
		// An eleventh New Level shows a message containing Max: 10 and opens nothing.
		ui.click("File", "New Level");
		assertTrue(Ui.message().contains("Max: 10"));
		Ui.answer("OK");
		assertEquals(10, ui.caves().length);
	}
}
