/*
 * These helpers share one MoneyChart window per JVM. window() clears money/ and starts the program
 * on first use; every later call returns the same frame. A daemon thread polls every 100 ms for
 * newly shown dialogs and answers each one once on the event thread, recording its text in seen
 * for seenDialog to search. search types a code and waits for the data's update threads; tab and
 * charts reach the panels; paintedPixels renders a chart off screen. waitFor and lines poll files
 * that are saved in the background, and edt blocks until the event thread has run a Swing call.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The program's window, started once per JVM through MoneyChart.main, and a watcher that answers
 * its dialogs as a user would: a wrong licence code at the first prompt, then Cancel (trial mode),
 * and OK on every message. Each dialog's title and text are kept in {@link #seen}.
 */
final class TestWindow {
	/**
	 * Never cleared, so a dialog seen in one test stays visible to every later one.
	 */
	static final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	private static Thread watcher;
	/**
	 * Only window() sets this; start() alone, as ExitRun uses it, leaves it null.
	 */
	private static MoneyChart chart;

	static synchronized MoneyChart window() throws Exception {
		if (chart == null) {
			// Deleting the saved files on first start gives each JVM no history. Subdirectories
			// are not removed, and a missing folder yields null.
			File[] old = new File("money").listFiles();
			if (old != null) for (File f : old) f.delete();
			chart = start();
		}
		return chart;
	}

	static MoneyChart start() throws Exception {
		// The watcher starts before main so that the licence prompts shown during start get
		// answered.
		watchDialogs();
		MoneyChart.main(new String[0]);
		for (Frame f : Frame.getFrames()) if (f instanceof MoneyChart) return (MoneyChart) f;
		throw new AssertionError("no MoneyChart window");
	}

	static synchronized void watchDialogs() {
		if (watcher != null) return;
		// Weak keys let closed dialogs be collected, and add returns false for a dialog already
		// answered, so each dialog is answered once.
		Set<Window> handled = Collections.newSetFromMap(new WeakHashMap<>());
		watcher = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && handled.add(w)) SwingUtilities.invokeLater(() -> answer((JDialog) w));
				// Interruption ends the loop; otherwise the thread runs as a daemon until the JVM
				// exits.
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	private static void answer(JDialog dialog) {
		StringBuilder text = new StringBuilder(dialog.getTitle());
		List<JButton> buttons = new ArrayList<>();
		for (Component c : all(dialog)) {
			if (c instanceof JLabel) text.append('\n').append(((JLabel) c).getText());
			if (c instanceof JTextComponent) text.append('\n').append(((JTextComponent) c).getText());
			// An exact class match keeps subclasses of JButton, such as Swing's arrow buttons, out
			// of the choice.
			if (c.getClass() == JButton.class) buttons.add((JButton) c);
		}
		seen.add(text.toString());
		// CCI, the first licence prompt, gets a wrong code and its first button. Every other
		// dialog gets its last button, which is Cancel on the re-entry prompt and the only button
		// on a message.
		if (dialog.getTitle().startsWith("CCI")) {
			((JTextField) all(dialog).stream().filter(c -> c instanceof JTextField).findFirst().get()).setText("WRONG-CODE");
			buttons.get(0).doClick();
		} else {
			buttons.get(buttons.size() - 1).doClick();
		}
	}

	/**
	 * Depth-first, with each container listed before its children, so button returns the first
	 * match in that order.
	 */
	static List<Component> all(Container root) {
		List<Component> list = new ArrayList<>();
		for (Component c : root.getComponents()) {
			list.add(c);
			if (c instanceof Container) list.addAll(all((Container) c));
		}
		return list;
	}

	static JButton button(Container root, String text) {
		for (Component c : all(root)) if (c instanceof JButton && text.equals(((JButton) c).getText())) return (JButton) c;
		throw new AssertionError("no button " + text);
	}

	/**
	 * invokeAndWait blocks until the action has run and rethrows its exception wrapped; it throws
	 * if called on the event thread itself.
	 */
	static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** Types the code and presses Enter, then waits until the lookup's threads are done. */
	static MoneyChart search(String code) throws Exception {
		MoneyChart chart = window();
		// postActionEvent fires the field's action listeners as pressing Enter would.
		edt(() -> { chart.codeField.setText(code); chart.codeField.postActionEvent(); });
		settle(chart.current);
		return chart;
	}

	static void settle(StockData data) throws InterruptedException {
		// Waits on periods 1 to 3 only when a symbol was found, then pauses 300 ms for any work
		// still queued. Any MSE dialog seen so far fails the call.
		if (data.symbol != null) for (int period = 1; period <= 3; period++) data.awaitUpdate(period);
		Thread.sleep(300);
		if (seenDialog("MSE:")) throw new AssertionError("MSE:システム異常");
	}

	/** Selects chart tab 1 (日足), 2 (週足) or 3 (月足) and returns its panel. */
	static StatsPanel tab(int index) throws Exception {
		MoneyChart chart = window();
		edt(() -> chart.tabs.setSelectedIndex(index));
		// Index 0 is the cover tab, so 1 to 3 are the daily, weekly and monthly panels.
		return (StatsPanel) chart.tabs.getComponentAt(index);
	}

	static JTabbedPane charts(StatsPanel panel) {
		// The panel's first nested tab pane holds the summary at 0 and the four charts at 1 to 4.
		return (JTabbedPane) all(panel).stream().filter(c -> c instanceof JTabbedPane).findFirst().get();
	}

	static String summary(StatsPanel panel) {
		return ((JTextComponent) charts(panel).getComponentAt(0)).getText();
	}

	/** Paints chart tab 1 to 4 (主図, sub40, sub2, sub3) into an image and counts the pixels of a colour. */
	static int paintedPixels(StatsPanel panel, int chartTab, java.awt.Color color) throws Exception {
		BufferedImage image = new BufferedImage(700, 400, BufferedImage.TYPE_INT_RGB);
		edt(() -> {
			ChartPanel chart = (ChartPanel) charts(panel).getComponentAt(chartTab);
			// The chart is sized to the image and marked active before it paints into the image on
			// the event thread.
			chart.setSize(700, 400);
			chart.active = true;
			Graphics2D g = image.createGraphics();
			chart.paint(g);
			g.dispose();
		});
		int count = 0;
		for (int x = 0; x < 700; x++)
			for (int y = 0; y < 400; y++) if ((image.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) count++;
		return count;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 200 polls 100 ms apart, about 20 seconds, then one last check.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		if (!condition.getAsBoolean()) throw new AssertionError("timed out waiting for " + what);
	}

	static boolean seenDialog(String titleAndText) {
		// A synchronized list must be locked by hand while it is streamed, or a dialog recorded
		// meanwhile could break the iteration.
		synchronized (seen) {
			return seen.stream().anyMatch(s -> s.contains(titleAndText));
		}
	}

	static List<String> lines(String path) {
		try {
			return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}
}
