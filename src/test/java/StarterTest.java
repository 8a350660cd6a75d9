/*
 * Stamps the last update check as now, runs Starter.main, then finds the child process started
 * with CoreI3SC.jar and checks its exact arguments and its working folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class StarterTest {
	@Test
	void startsTheMainProgramInTheInstallFolder() throws Exception {
		Preferences.userRoot().node("I3SC_Options").putLong("LastUpdateCheckTimeStamp", System.currentTimeMillis());
		Starter.main(new String[0]);
		ProcessHandle child = ProcessHandle.current().children().filter(p -> p.info().arguments().map(a -> List.of(a).contains("CoreI3SC.jar")).orElse(false))
				.findFirst().orElseThrow();
		try {
			assertEquals(List.of("-Xms256M", "-Xmx1024M", "-jar", "CoreI3SC.jar"), List.of(child.info().arguments().get()));
			// Reads the working folder from the Linux /proc link, and toRealPath makes both sides
			// real paths.
			assertEquals(Paths.get(System.getenv("I3SC_INSTALL")).toRealPath(), Files.readSymbolicLink(Paths.get("/proc/" + child.pid() + "/cwd")));
		}
		finally {
			child.destroy();
		}
	}
}
