import java.io.File;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

// Stand-in for the main program's jar, which Starter starts: a window that shows the folder it runs in.
public class CoreI3SC {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("Main program stand-in");
			frame.add(new JLabel("Running in " + new File("").getAbsolutePath()));
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
