import javax.swing.SwingUtilities;

/** Starts the program, passes the licence prompt in trial mode and presses 終了; exit code 3 if it is still running. */
public class ExitRun {
	public static void main(String[] args) throws Exception {
		MoneyChart chart = TestWindow.start();
		if (!chart.getTitle().endsWith("試用モード")) System.exit(2);
		SwingUtilities.invokeLater(() -> TestWindow.button(chart.getContentPane(), "終了").doClick());
		Thread.sleep(30000);
		System.exit(3);
	}
}
