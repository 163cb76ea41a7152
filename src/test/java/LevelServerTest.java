/*
 * Tests File > Load against a separate java process serving stored levels on a free local port.
 * The port is set as this JVM's HTTP proxy, so the program's requests reach it. Each test answers
 * the load prompt and checks the loaded cave's title, its saved text, or the error shown.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//File > Load through the level server stand-in, started as the README starts it
class LevelServerTest {
	static Process server;

	@BeforeAll
	static void startServer() throws Exception {
		int port;
		// Binding port 0 picks a free port, which is released again for the server process to
		// take.
		try(ServerSocket s = new ServerSocket(0)){
			port = s.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LevelServer.java", "" + port)
				.redirectErrorStream(true).start();
		// Reading one line of output waits until the server reports that it is listening.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// The proxy properties go into this JVM, where Ui runs the program.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + port);
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@AfterEach
	void close() throws Exception {
		Ui.closeAll();
	}

	@Test
	void loadsTheStoredLevelsOfTheDefaultUserAndGalleryId(@TempDir File dir) throws Exception {
		Ui ui = new Ui();
		ui.click("File", "Load", "From Username...");
		// OK accepts the prompt's default answer; the gallery load below also keeps its default.
		Ui.answer("OK");
		assertEquals("Explorer's Cave", ui.caves()[0].getTitle());
		assertEquals(Ui.read(new File("stubs/levels/users/caveexplorer.txt")).trim(), ui.saveAs(new File(dir, "user.txt")));

		ui.click("File", "Load", "From User-Level Database...");
		Ui.answer("OK");
		assertEquals("Captain's Gallery", ui.caves()[0].getTitle());
		assertEquals(Ui.read(new File("stubs/levels/gallery/494.txt")).trim(), ui.saveAs(new File(dir, "gallery.txt")));
		assertEquals(2, ui.caves().length);
	}

	@Test
	void unknownUserGivesAnErrorAndAnEmptyAnswerOpensNothing() throws Exception {
		Ui ui = new Ui();
		ui.click("File", "Load", "From Username...");
		Ui.type("nobody", "OK");
		assertTrue(Ui.message().startsWith("Error Opening Cave"));
		assertTrue(Ui.message().endsWith("username=nobody (Could Not Connect)"));
		Ui.answer("OK");
		ui.click("File", "Load", "From Username...");
		// An empty answer opens nothing and shows no further dialog.
		Ui.type("", "OK");
		assertNull(Ui.shown());
		assertEquals(0, ui.caves().length);
	}
}
