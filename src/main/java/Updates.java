/*
 * Runs an update check at most once a month. The constructor reads the saved options from user
 * Preferences, fetches a key=value version file over HTTP into an UpdateFile and compares its
 * VERSION with the stored current version. When allowed, it downloads each listed file, passes it
 * to FileDecryptor and moves the results into folders named by environment variables.
 * downloadFiles drives downloadSingleFile, and the two share the downloaded counter and the
 * monitor field to report cumulative progress. moveDownloadedFiles runs only after every download
 * succeeded. Errors collect in one StringBuffer and are shown in dialogs, some of which offer to
 * open a web page.
 */
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class Updates {
	/**
	 * Created anew by downloadFiles and used by downloadSingleFile, so downloadSingleFile must
	 * only run from inside downloadFiles, while this is non-null.
	 */
	MonitorProgress monitor = null;
	static {
		// Runs when the class is first initialised, which happens when Starter constructs Updates.
		// Without the native library getUAC cannot be called, so the whole JVM ends here and the
		// main program is never launched.
		try {
			System.loadLibrary("i3sc_trace");
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Could not load library i3sc_trace.dll.\n");
			JOptionPane.showMessageDialog(null, "Could not load library i3sc_trace.dll.");
			System.exit(0);
		}
	}

	/**
	 * Parsed contents of the server version file. files and locations are index-aligned: entry i
	 * of locations is the environment-variable name whose value is the destination folder of file
	 * i. The numbers stay 0 and http stays null when their key is absent.
	 */
	private class UpdateFile {
		public ArrayList<String> files;
		public ArrayList<String> locations;
		public String http;
		public int size;
		public int major;
		public int version;
		
		public UpdateFile() {
			size = 0;
			major = 0;
			version = 0;
			files = new ArrayList<String>(10);
			locations = new ArrayList<String>(10);
			http = null;
		}
	}
	
	/**
	 * Bytes received across all files of one update run. downloadFiles resets it, so the progress
	 * percentage is cumulative against the single SIZE total.
	 */
	int downloaded = 0;

	/**
	 * Any nonzero value makes the update prompt warn about User Account Control, and exactly 1
	 * selects the UAC-specific message after a failed download.
	 */
	public native int getUAC();
	
	/**
	 * The whole check runs inside the constructor and blocks on modal dialogs. Option values: 0
	 * checks without asking and skips the already-latest message, 1 asks first, 2 never checks,
	 * and 3 checks this once and then stores 2.
	 */
	public Updates() {
		if (!isCheckDue())
			return;
		
		// The timestamp is written before the option is read or the user is asked. Declining,
		// choosing never, or a failed check therefore all still postpone the next check by 30
		// days.
		setCheckTimeStamp();
		
		// Check the option setting under Tools->Options
		int setting = Preferences.userRoot().node("I3SC_Options").getInt("UpdateCheckOption", 1);
		
		if (setting == 2)		// 2 means: never check
			return;
		
		if (setting == 1) {	// 1 means: ask
			Object[] options = { "Yes", "No", "Check without asking", "Never check for updates" };
			int result = JOptionPane.showOptionDialog(null, "Last check for updates was more than a month ago. Do you want to check now? (Next check in 30 days)",
					"I3S Contour update check",
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
			// Choosing No or closing the dialog ends the check. Choice 2 stores 0 for future runs,
			// but the local setting keeps its value 1, so the already-latest message still appears
			// in this run.
			if (result == 1 || result == JOptionPane.CLOSED_OPTION)
				return;
			if (result == 2)
				Preferences.userRoot().node("I3SC_Options").putInt("UpdateCheckOption", 0);
			if (result == 3) {
				Preferences.userRoot().node("I3SC_Options").putInt("UpdateCheckOption", 2);
				JOptionPane.showMessageDialog(null, "You can reverse this decision later via the Tools->Options menu.");
				return;
			}
		}
		
		if (setting == 3)		// 3 means: update once, then never check
			Preferences.userRoot().node("I3SC_Options").putInt("UpdateCheckOption", 2);

		// Checking not forbidden - get version info from server
		StringBuffer error_message = new StringBuffer();
		UpdateFile uf = new UpdateFile();
		
		// A missing version file still returns true with version left at 0, so the comparison
		// below falls into the already-latest branch.
		if (readUpdateFile(uf, error_message) == false) {
			JOptionPane.showMessageDialog(null, "Update check failed.\n" + error_message.toString());
			return;
		}
		
		int available_version = uf.version;
		int current_version = getCurrentVersion();
		
		if (available_version <= current_version) {
			if (setting != 0)
				JOptionPane.showMessageDialog(null, "You have the latest version of I3S Contour.");
			return;
		}
		
		// Automatic install happens only when the server's MAJOR value is below the installed
		// version. For example, with installed 130 and VERSION 135, MAJOR 120 downloads, while
		// MAJOR 140 sends the user to a web page instead. Versions are shown as three digits: 135
		// becomes 1.3.5 via /100, (%100)/10 and %10.
		if (uf.major < current_version) {
			int result;

			if (getUAC() != 0)
				result = JOptionPane.showConfirmDialog(null, "Version " + (available_version / 100) + "." + ((available_version % 100) / 10) + "." + (available_version % 10) +
						" of I3S Contour is available. However you have User Account Control turned on.\nThe update might fail because of this. Do you want to try anyway?", "I3S Contour update available",
						JOptionPane.YES_NO_OPTION);
			else
				result = JOptionPane.showConfirmDialog(null, "Version " + (available_version / 100) + "." + ((available_version % 100) / 10) + "." + (available_version % 10) +
					" of I3S Contour is available. Do you want to update?", "I3S Contour update available", JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION)
				return;

			// Nothing is moved unless every file downloaded and decrypted. The manual-download
			// link swaps .html for _DIY.html in the server's HTTP page, so notes.html becomes
			// notes_DIY.html.
			if (!downloadFiles(uf.files, uf.size, error_message)) {
				if (getUAC() == 1)
					showMessageWithBrowserOption("Update failed while downloading. User Account Control (UAC) is turned on and, in combination with Java, this makes\nautomatic updates impossible. Turn UAC off or download and install the updates manually from the I3S website.\nThe existing version was not changed.", "Update failed",
							uf.http != null ? uf.http.replace(".html", "_DIY.html") : "http://www.contour-updates.example/i3s/download/I3S_download.html");
				else if (uf.http != null)
					showMessageWithBrowserOption("Update failed while downloading. " + error_message.toString() + "\nYou can download and install the updates manually from the I3S website.\nThe existing version was not changed.", "Update failed",
							uf.http.replace(".html", "_DIY.html"));
				else
					JOptionPane.showMessageDialog(null, "Update failed while downloading. The existing version was not changed.");
				return;
			}
			
			if (!moveDownloadedFiles(uf.files, uf.locations, error_message)) {
				showMessageWithBrowserOption("Update failed while installing. You can download and install the updates manually from the I3S website.\nThe existing version was not changed.", "Update failed",
						uf.http != null ? uf.http.replace(".html", "_DIY.html") : "http://www.contour-updates.example/i3s/download/I3S_download.html");
				return;
			}
			
			if (uf.http != null)
				showMessageWithBrowserOption("Update completed. You are referred to the web page below for an overview of the changes:\n\n" + uf.http + "\n", "Update completed", uf.http);
			else
				JOptionPane.showMessageDialog(null, "Update completed");
		}
		else {
			if (uf.http != null)
				showMessageWithBrowserOption("A major update (version " + (available_version / 100) + "." + ((available_version % 100) / 10) + "." + (available_version % 10) +
						") is available which cannot be installed automatically.\nYou are referred to the web page below for further instructions:\n\n" + uf.http + "\n", "Major update", uf.http);
			else
				showMessageWithBrowserOption("A major update (version " + (available_version / 100) + "." + ((available_version % 100) / 10) + "." + (available_version % 10) +
						") is available which cannot be installed automatically.\nYou are referred to the I3S website for further instructions.", "Major update", "http://www.contour-updates.example/i3s/download/I3S_download.html");
		}
	}

	
	/**
	 * Works in two passes. The first resolves and checks every destination, so a missing variable
	 * or a read-only existing file stops the update before any file is moved. The second moves
	 * each file and stops at the first failure.
	 */
	private boolean moveDownloadedFiles(ArrayList<String> files, ArrayList<String> locations, StringBuffer error_message) {
		String installdir = getInstallDir();
		int i = 0;

		// Test the desired destination paths: each existing destination file must be writable.
		for (i = 0; i < files.size(); i++) {
			String directory = locations.get(i);
			String environment = System.getenv(directory);
			if (environment == null) {
				error_message.append("Unknown environment variable " + locations.get(i));
				return false;
			}
			
			// Destination names drop the .enc suffix and turn every uppercase X into a space, so a
			// listed aXb.dll.enc is checked as "a b.dll" in the folder the variable names.
			String old_name = files.get(i).replace('X', ' ').replace(".enc", "");
			String basename = old_name.substring(old_name.lastIndexOf('/') + 1);
			File destination = new File(environment + "//" + basename);
			if (destination.exists())
				if (!destination.canWrite()) {
					error_message.append("File " + destination.toString() + " is not writable. Check your privileges.");
					return false;
				}
		}
		
		// At this point, all destination paths should be writable. It could still fail, but that is less likely.
		for (i = 0; i < files.size(); i++) {
			String directory = locations.get(i);
			String environment = System.getenv(directory);

			// The source is the downloaded basename without .enc, plus .tmp, in the install
			// folder, and it keeps any X. For example, aXb.dll.enc is read from aXb.dll.tmp and
			// written as "a b.dll".
			String old_name = files.get(i).replace(".enc", "");
			String basename = old_name.substring(old_name.lastIndexOf('/') + 1);
			File source = new File(installdir + "//" + basename + ".tmp");

			old_name = old_name.replace('X', ' ');
			basename = old_name.substring(old_name.lastIndexOf('/') + 1);
			File destination = new File(environment + "//" + basename);
			try {
				Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException ex) {
				error_message.append("Cannot move " + source.toString() + " to " + destination.toString() + "\n" + ex.toString());
				return false;
			}
			System.err.println("Rename " + source.toString() + "  -->  " + destination.toString());
		}
		
		return true;
	}
	
	
	/**
	 * total_size is the SIZE value from the version file and is only used for the percentage. The
	 * monitor is closed on both the failure path and the success path.
	 */
	private boolean downloadFiles(ArrayList<String> files, int total_size, StringBuffer error_message) {
		downloaded = 0;		// Reset total nr of bytes downloaded
		monitor = new MonitorProgress();

		for (int i = 0; i < files.size(); i++) {
			System.err.println("Downloading " + files.get(i));
			if (downloadSingleFile(files.get(i), total_size, error_message) == false) {
				monitor.exit();
				return false;
			}
		}
		
		try { Thread.sleep(500); }
		catch (Exception e) { }
		monitor.exit();
		return true;
	}
	
	
	/**
	 * Writes the URL's content under its bare file name in the install folder, hands that file to
	 * FileDecryptor.decrypt, and deletes it whatever the outcome. Only names ending in .enc are
	 * accepted.
	 */
	private boolean downloadSingleFile(String source, int total_size, StringBuffer error_message) {
		boolean result = true;
		byte buffer[] = new byte[100000];

		String installdir = getInstallDir();
		String filename_only = source.substring(source.lastIndexOf('/') + 1);
		final String localname = installdir + "//" + filename_only;
						
		// Always use encrypted files.
		if (!source.endsWith(".enc")) {
			error_message.append("Input file " + source + " is not properly encrypted.");
			return false;
		}
												
		BufferedInputStream in_buffer = null;
		FileOutputStream file_stream = null;
		try {
			// Get input stream
			URL url = new URL(source);
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);

			in_buffer = new BufferedInputStream(conn.getInputStream());
			file_stream = new FileOutputStream(localname);
			int read;

			System.err.println("Writing to " + localname);
			while(true) {
				read = in_buffer.read(buffer, 0, buffer.length);
				if (read == -1)
					break;
				
				// Give progress feedback
				downloaded += read;
				// Casting to long before multiplying keeps downloaded*100 from overflowing int
				// once more than about 21 MB has arrived. For example, 50,000 of 200,000 bytes
				// gives 25. A SIZE of 0 or less shows 0 instead of dividing by zero.
				monitor.setValue(total_size > 0 ? (int) ((long) downloaded * 100 / total_size) : 0);
				
				file_stream.write(buffer, 0, read);
			}
			in_buffer.close();
			file_stream.close();
		}
		catch (MalformedURLException ex) {
			error_message.append("URL exception while downloading " + source + "\n" + ex.toString());
			return false;
		}
		catch (IOException ex) {
			error_message.append("IO exception while downloading " + source + "\n" + ex.toString());
			result = false;		// Do not return, as we need to delete the (probably corrupted) file
		}
		finally {		// Closed before the local file is decrypted and deleted
			try {
				if (file_stream != null)
					file_stream.close();
				if (in_buffer != null)
					in_buffer.close();
			}
			catch (IOException ex) { }
		}
		
		// If everything went fine, local file will be decrypted.
		// If not, this local file should be deleted anyway but the program should not return yet..
		if (FileDecryptor.decrypt(localname, error_message) == false) {
			// The prefix is inserted at the front so it reads before whatever detail decrypt
			// appended.
			error_message.insert(0, "Decryption of " + localname + " failed.\n");
			result = false;
		}
		
		File tdest = new File(localname);
		if (tdest.exists())
			tdest.delete();
		
		return result;
	}
	
	
	/**
	 * Reads lines of the form KEY=value until the end of the stream or the first line without '='.
	 * VERSION, MAJOR and SIZE are parsed as ints and HTTP is kept as text. A repeated key
	 * overwrites the earlier value, while repeated FILE lines accumulate. Returns false with a
	 * message for URL, host or IO failures.
	 */
	private boolean readUpdateFile(UpdateFile uf, StringBuffer error_message) {
		BufferedReader in_buffer = null;
		try {
			URL url = new URL("http://www.contour-updates.example/i3s/download/updates/I3SC_Version.txt");
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.setUseCaches(false);

			in_buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while(true) {
				String line = in_buffer.readLine();
				if (line == null)
					break;
				int pos = line.indexOf('=');
				
				if (pos == -1)	// Prematurely finished?
					break;
					
				if (line.substring(0, pos).compareTo("VERSION") == 0) {
					uf.version = Integer.parseInt(line.substring(pos + 1)); 
					System.err.println("Version: " + uf.version);
				}
				
				if (line.substring(0, pos).compareTo("MAJOR") == 0) {
					uf.major = Integer.parseInt(line.substring(pos + 1)); 
					System.err.println("Major: " + uf.major);
				}
				
				if (line.substring(0, pos).compareTo("SIZE") == 0) {
					uf.size = Integer.parseInt(line.substring(pos + 1)); 
					System.err.println("Size: " + uf.size);
				}

				if (line.substring(0, pos).compareTo("HTTP") == 0) {
					uf.http = line.substring(pos + 1); 
					System.err.println("Http: " + uf.http);
				}
				
				else if (line.substring(0, pos).compareTo("FILE") == 0) {
					// FILE lines carry the URL and a variable name separated by " $". For example,
					// FILE=<url>/aXb.dll.enc $APPDIR adds the URL to files and APPDIR to
					// locations.
					int split = line.indexOf(" $");
					uf.files.add(line.substring(pos + 1, split));
					uf.locations.add(line.substring(split + 2));
					System.err.println("File: " + line.substring(pos + 1, split) + " to $" + line.substring(split+2));
				}
			}
			in_buffer.close();
		}
		catch (MalformedURLException ex) {
			error_message.append("URL exception while reading the update file:\n" + ex.toString());
			return false;
		}
		catch (FileNotFoundException ex) {	// Temporary unavailable? Just report 'no updates available'. Don't bother the user with questions.
			return true;
		}
		catch (UnknownHostException ex) {
			error_message.append("Cannot set up the connection. Either the I3S website is down or your network is not available.");
			return false;
		}
		catch (IOException ex) {
			error_message.append("IO exception: " + ex.toString());
			return false;
		}
		finally {
			try {
				if (in_buffer != null)
					in_buffer.close();
			}
			catch (IOException ex) { }
		}
		
		return true;
	}
	
	
	/**
	 * Used by both the download step and the move step, so both agree on where the temporary files
	 * live.
	 */
	private String getInstallDir() {
		String installdir = System.getenv("I3SC_INSTALL");
		return(installdir == null || installdir.isEmpty() ? "." : installdir);		// Starter then runs from the current folder
	}
	
	
	private int getCurrentVersion() {
		// Returns the stored version number, or 23 when none has been saved yet. The value is
		// compared directly with the server's VERSION and MAJOR.
		return(Preferences.userRoot().node("I3SC_Options").getInt("CurrentVersion", 23));
	}
	
	
	private boolean isCheckDue() {
		Date now = new Date();
		long time_stamp = Preferences.userRoot().node("I3SC_Options").getLong("LastUpdateCheckTimeStamp", 0);

		// Compares whole seconds against 2,592,000 (30 × 24 × 3600). With no stored stamp, the
		// default 0 makes the check due at once.
		return(((now.getTime() / 1000) - (time_stamp / 1000)) > (30 * 24 * 3600));		// Do this once a month (= 30 days)
	}
	
	
	private void setCheckTimeStamp() {
		Date now = new Date();
		Preferences.userRoot().node("I3SC_Options").putLong("LastUpdateCheckTimeStamp", now.getTime());
	}
	
	
	/**
	 * Option 1 is the Go to website button. If the browser cannot be opened or the link is not a
	 * valid URI, the message is shown again as a plain dialog.
	 */
	private void showMessageWithBrowserOption(String message, String title, String web_location) {
		try {
			Object[] options = { "Ok", "Go to website" };
			int result = JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
			if (result == 1)
				Desktop.getDesktop().browse(new URI(web_location));
		}
		catch (IOException | URISyntaxException ex1) {
			JOptionPane.showMessageDialog(null, message);
		}
	}
}
