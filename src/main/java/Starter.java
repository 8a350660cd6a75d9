import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Starter {
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e1) {
			// Fall back to the default look and feel.
		}
		
		if (System.getProperty("sun.arch.data.model").compareTo("32") != 0) {
			JOptionPane.showMessageDialog(null, "You are using the 64-bits Java Runtime Engine (JRE). Unfortunately, I3S only works with the 32-bits JRE.\nPlease install and/or use this version.");
			System.exit(0);
		}
		
		try {
			String installdir = System.getenv("I3SC_INSTALL");
			if (installdir == null || installdir.isEmpty()) {
				JOptionPane.showMessageDialog(null, "Could not find the I3SC_INSTALL environment variable. Possibly I3S Contour cannot be started.\nIf you just installed I3S, a restart may be required first.");
				installdir = "." + File.separator;
			}
				
			File inspire_directory = new File(installdir);
			if (inspire_directory.canWrite())		// When having a limited user account, we should not do the update-check	
				new Updates();

			
			// Start CoreI3SC.jar in a separate javaw.exe process, run from the install directory.
			// To start javaw.exe, get java.home and append the direct reference to the javaw.exe file. java(w).exe will always reside under the same bin-directory.
			String params[] = new String[5];
			params[0] = System.getProperty("java.home") + "\\bin\\javaw.exe";
			params[1] = "-Xms256M";
			params[2] = "-Xmx1024M";
			params[3] = "-jar";
			params[4] = "CoreI3SC.jar";
			
			Runtime.getRuntime().exec(params, null, new File(installdir));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Error while starting I3S Contour: " + e.getMessage());
		}
		
	}

}
