/*
 * Checks Options > Zoom against the front cave: the checked radio item, the table's row height and
 * whether Zoom In and Zoom Out are enabled.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ZoomTest {
	@AfterEach
	void close() throws Exception {
		Ui.closeAll();
	}

	void assertZoom(Ui ui, String radio, int rowHeight, boolean zoomIn, boolean zoomOut) {
		assertTrue(ui.item("Options", "Zoom", radio).isSelected(), radio);
		assertEquals(rowHeight, ui.table().getRowHeight());
		assertEquals(zoomIn, ui.item("Options", "Zoom", "Zoom In").isEnabled());
		assertEquals(zoomOut, ui.item("Options", "Zoom", "Zoom Out").isEnabled());
	}

	@Test
	void zoomChangesTheCaveAndTheMenuFollowsTheActiveCave() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "New Level");
		assertZoom(ui, "100%", 33, false, true);
		ui.click("Options", "Zoom", "Zoom Out");
		assertZoom(ui, "75%", 25, true, true);
		// The steps run 100, 75, 50, 37.5 and 25%, with row heights 33, 25, 17, 13 and 9. Zoom In
		// is disabled at 100% and Zoom Out at 25%.
		for(int i = 0; i < 3; i++)
			ui.click("Options", "Zoom", "Zoom Out");
		assertZoom(ui, "25%", 9, true, false);
		ui.click("Options", "Zoom", "Zoom In");
		assertZoom(ui, "37.5%", 13, true, true);
		ui.click("Options", "Zoom", "100%");
		assertZoom(ui, "100%", 33, false, true);

		ui.click("Options", "Zoom", "50%");
		// A new cave starts at 100%; closing it returns the menu to the remaining cave's 50%.
		ui.click("File", "New Level");
		assertZoom(ui, "100%", 33, false, true);
		ui.click("File", "Close");
		assertEquals(1, ui.caves().length);
		assertZoom(ui, "50%", 17, true, true);
	}
}
