/*
 * Runs new Updates() against UpdateServer, which is set as the HTTP proxy, so requests for the
 * example URL get files from a temporary folder. Each test writes I3SC_Version.txt there and
 * starts a helper thread that answers the dialogs and records their messages. It then checks those
 * messages, the stored options and the files in the I3SC_INSTALL folder. The options and the
 * installed notes are cleared before each test, and the helper is stopped after it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// The update jobs through new Updates(), as Starter calls it, against the update server stand-in
class UpdatesTest {
	static final String NOTES = "Update_Notes.txt";
	static final String URL = "http://www.contour-updates.example/i3s/download/updates/";
	/**
	 * If the I3SC_INSTALL variable is unset, the class fails to load.
	 */
	static final Path install = Paths.get(System.getenv("I3SC_INSTALL"));
	/**
	 * Updates stores its answers in this node, as the asserts on UpdateCheckOption show.
	 */
	static final Preferences options = Preferences.userRoot().node("I3SC_Options");

	/**
	 * It is static, so one folder serves the whole class through the server that is started once.
	 */
	@TempDir
	static Path served;
	static Path updates;
	static HttpServer server;
	/**
	 * Synchronized because the helper thread adds to it while the test thread reads it.
	 */
	final List<String> messages = Collections.synchronizedList(new ArrayList<>());
	Thread helper;

	@BeforeAll
	static void startServer() throws IOException {
		updates = Files.createDirectories(served.resolve("i3s/download/updates"));
		Files.writeString(updates.resolve(NOTES), "new notes\n");
		// Port 0 takes any free port, which is read back for the proxy setting.
		server = UpdateServer.start(0, served);
		// Plain http requests for the example host now go to the local server, which serves by
		// path, for the rest of the JVM.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@BeforeEach
	void checkDue() throws Exception {
		// From cleared options the update question shows, and questionFollowsTheAnswerAndTheMonth
		// relies on this.
		options.clear();
		Files.deleteIfExists(install.resolve(NOTES));
	}

	@AfterEach
	void stopHelper() throws IOException {
		// Interrupting ends the helper's loop, and pause keeps the interrupt flag set.
		helper.interrupt();
		Files.deleteIfExists(install.resolve(NOTES));
	}

	static void versionFile(int version, int major, String file) throws IOException {
		// With file "N.enc" the FILE line asks for URL + "N.enc" into $I3SC_INSTALL; with null no
		// FILE line is written.
		Files.writeString(updates.resolve("I3SC_Version.txt"), "VERSION=" + version + "\nMAJOR=" + major + "\nSIZE=38\nHTTP=http://www.contour-updates.example/i3s/download/notes.html\n" +
				(file == null ? "" : "FILE=" + URL + file + " $I3SC_INSTALL\n"));
	}

	// From a helper thread, answers each JOptionPane that shows with the next answer (any further one is closed) and keeps its message; ends the previous helper
	void answer(Object... answers) {
		if (helper != null)
			helper.interrupt();
		messages.clear();
		helper = new Thread(() -> {
			// Each pane is answered once even though its dialog stays listed over many passes; the
			// set's size numbers the panes in order.
			Set<JOptionPane> seen = new HashSet<>();
			while (!Thread.currentThread().isInterrupted()) {
				for (Window window : Window.getWindows())
					for (Component component : window instanceof JDialog && window.isShowing() ? ((JDialog) window).getContentPane().getComponents() : new Component[0])
						if (component instanceof JOptionPane && seen.add((JOptionPane) component)) {
							JOptionPane pane = (JOptionPane) component;
							messages.add(pane.getMessage().toString());
							// The n-th pane gets answers[n-1], so after answer("Ok") a second pane
							// gets CLOSED_OPTION.
							Object value = seen.size() <= answers.length ? answers[seen.size() - 1] : JOptionPane.CLOSED_OPTION;
							pause(300);		// the dialog resets its value once its shown event arrives
							// setValue closes the dialog; a String picks a button by its text, and
							// an Integer such as YES_OPTION is the answer itself.
							SwingUtilities.invokeLater(() -> pane.setValue(value));
						}
				pause(50);
			}
		});
		helper.start();
	}

	static void pause(long millis) {
		try { Thread.sleep(millis); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	@Test
	void automaticUpdateInstallsTheFile() throws Exception {
		// Option 0 is what "Check without asking" stores, so the first dialog is the update offer.
		options.putInt("UpdateCheckOption", 0);
		versionFile(24, 20, NOTES + ".enc");
		answer(JOptionPane.YES_OPTION, "Ok");
		new Updates();
		assertEquals(2, messages.size(), messages.toString());
		assertTrue(messages.get(0).contains("Do you want to update?"));
		assertTrue(messages.get(1).startsWith("Update completed"));
		// Byte equality shows that the download was decrypted with the server's key.
		assertArrayEquals(Files.readAllBytes(updates.resolve(NOTES)), Files.readAllBytes(install.resolve(NOTES)));
		assertFalse(Files.exists(install.resolve(NOTES + ".enc")) || Files.exists(install.resolve(NOTES + ".tmp")));
	}

	@Test
	void questionFollowsTheAnswerAndTheMonth() throws Exception {
		versionFile(24, 20, NOTES + ".enc");
		answer("No");
		new Updates();
		assertEquals(1, messages.size(), messages.toString());
		assertEquals(1, options.getInt("UpdateCheckOption", 1));
		assertFalse(Files.exists(install.resolve(NOTES)));

		// A zero stamp makes the last check long past, so the question shows again.
		options.putLong("LastUpdateCheckTimeStamp", 0);
		answer(JOptionPane.CLOSED_OPTION);
		new Updates();
		assertEquals(1, messages.size(), "closed as No: " + messages);

		options.putLong("LastUpdateCheckTimeStamp", 0);
		answer("Never check for updates", "Ok");
		new Updates();
		assertEquals(2, messages.size(), messages.toString());
		assertEquals(2, options.getInt("UpdateCheckOption", 1));

		options.putInt("UpdateCheckOption", 1);
		new Updates();
		// Option 1 just after a check shows nothing: messages was not cleared, since answer was
		// not called, so it still holds two.
		assertEquals(2, messages.size(), "checked within 30 days: " + messages);

		options.putInt("UpdateCheckOption", 0);
		options.putLong("LastUpdateCheckTimeStamp", 0);
		answer(JOptionPane.CLOSED_OPTION);
		new Updates();
		assertEquals(1, messages.size(), "update question closed as No: " + messages);
		assertFalse(Files.exists(install.resolve(NOTES)));
	}

	@Test
	void reportsLatestVersionAndMajorUpdate() throws Exception {
		versionFile(23, 20, null);
		answer("Check without asking", "Ok");
		new Updates();
		assertEquals(0, options.getInt("UpdateCheckOption", 1));
		assertEquals(2, messages.size(), messages.toString());
		assertTrue(messages.get(1).contains("You have the latest version"));

		options.putLong("LastUpdateCheckTimeStamp", 0);
		versionFile(30, 23, null);
		answer("Ok");
		new Updates();
		assertEquals(1, messages.size(), messages.toString());
		assertTrue(messages.get(0).startsWith("A major update (version 0.3.0)"));
	}

	@Test
	void failedUpdateLeavesTheInstalledFile() throws Exception {
		options.putInt("UpdateCheckOption", 0);
		// The server sends an existing .enc file unchanged, so this plain text fails decryption.
		Files.writeString(updates.resolve("Broken.txt.enc"), "this text was never encrypted, it does not decrypt");
		Files.writeString(install.resolve("Broken.txt"), "installed");
		versionFile(24, 20, "Broken.txt.enc");
		answer(JOptionPane.YES_OPTION, "Ok");
		try {
			new Updates();
			assertEquals(2, messages.size(), messages.toString());
			assertTrue(messages.get(1).startsWith("Update failed while downloading"));
			assertEquals("installed", Files.readString(install.resolve("Broken.txt")));
			assertFalse(Files.exists(install.resolve("Broken.txt.enc")) || Files.exists(install.resolve("Broken.txt.tmp")));
		}
		finally {
			Files.delete(install.resolve("Broken.txt"));
		}

		// a destination that the move cannot replace: a folder that holds a file
		Path inside = Files.createDirectories(install.resolve(NOTES)).resolve("inside");
		Files.writeString(inside, "installed");
		options.putLong("LastUpdateCheckTimeStamp", 0);
		versionFile(24, 20, NOTES + ".enc");
		answer(JOptionPane.YES_OPTION, "Ok");
		try {
			new Updates();
			assertEquals(2, messages.size(), messages.toString());
			// This time decryption succeeds, so the failure happens at the install step.
			assertTrue(messages.get(1).startsWith("Update failed while installing"));
			assertEquals("installed", Files.readString(inside));
		}
		finally {
			Files.delete(inside);
			Files.delete(install.resolve(NOTES));
			// The .tmp may remain after a failed install, so it may or may not exist here.
			Files.deleteIfExists(install.resolve(NOTES + ".tmp"));
		}
	}
}
