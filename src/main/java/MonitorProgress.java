import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

// Window with a progress bar, shown while the update files download. Callers may be on any thread: the window is handled on the event thread.
public class MonitorProgress {
	private JFrame frame;
	private JProgressBar progress_bar;

	public MonitorProgress() {
		SwingUtilities.invokeLater(() -> {
			progress_bar = new JProgressBar(0, 100);
			progress_bar.setStringPainted(true);
			frame = new JFrame("Downloading updates");
			frame.add(progress_bar);
			frame.setSize(350, 80);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}

	// Percentage downloaded
	public void setValue(int value) {
		SwingUtilities.invokeLater(() -> progress_bar.setValue(value));
	}

	public void exit() {
		SwingUtilities.invokeLater(() -> frame.dispose());
	}
}
