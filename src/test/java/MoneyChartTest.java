/*
 * Checks the window's own behaviour on the shared instance from TestWindow: the licence prompts
 * that lead to trial mode, the labels and tab states after looking up sample 1 or an unknown code,
 * the clear button, the manual and identification dialogs, and exit. Dialog checks search
 * TestWindow.seen, which keeps the text of every dialog answered so far in the run. Exit runs
 * ExitRun in a second JVM, since ending this one would end the test run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The window's own jobs: start and licence prompt, lookups without the quote site, the buttons. */
public class MoneyChartTest {

	@Test
	public void startRefusesAWrongCodeAndCancelStartsTrialMode() throws Exception {
		// The watcher answers the first prompt with a wrong code and the re-entry prompt with its
		// last button, so the program starts in trial mode with key 0.
		MoneyChart chart = TestWindow.window();
		assertTrue(TestWindow.seenDialog("CCI:利用許諾コード入力"));
		assertTrue(TestWindow.seenDialog("CCR:利用許諾コード再入力"));
		assertTrue(chart.getTitle().endsWith(" 試用モード"));
		assertEquals(0, LicenseKey.key);
		// button throws when a text is missing, so this loop checks that all four buttons exist.
		for (String text : new String[] {"消去", "終了", "説明書", "識別情報"}) TestWindow.button(chart.getContentPane(), text);
		assertEquals("表紙 日足 週足 月足", chart.tabs.getTitleAt(0) + " " + chart.tabs.getTitleAt(1) + " "
				+ chart.tabs.getTitleAt(2) + " " + chart.tabs.getTitleAt(3));
	}

	@Test
	public void sampleCodeOneShowsItsNameAndEnablesTheCharts() throws Exception {
		MoneyChart chart = TestWindow.search("1");
		assertEquals("テスト", chart.instructionLabel.getText());
		assertEquals("stock_test.htm", chart.searchLabel.getText());
		assertEquals("テスト", chart.resultLabel.getText());
		assertTrue(chart.tabs.isEnabledAt(1) && chart.tabs.isEnabledAt(2) && chart.tabs.isEnabledAt(3));
	}

	@Test
	public void aCodeThatIsNoNumberNorNameWarnsAndShowsUnknown() throws Exception {
		MoneyChart chart = TestWindow.search("ABC");
		assertTrue(TestWindow.seenDialog("SIC:銘柄コード・エラー"));
		assertEquals("不明", chart.instructionLabel.getText());
		assertEquals("検索不能", chart.searchLabel.getText());
		assertEquals("無し", chart.extractLabel.getText());
		assertFalse(chart.tabs.isEnabledAt(1));
	}

	@Test
	public void clearResetsTheCodeLabelsAndTabsAndANewSearchBuildsNewCharts() throws Exception {
		MoneyChart chart = TestWindow.search("1");
		StatsPanel before = TestWindow.tab(1);
		// Clear resets the code, labels, selected tab and current data. The next search must then
		// create a new daily panel rather than reuse the old one.
		TestWindow.edt(() -> TestWindow.button(chart.getContentPane(), "消去").doClick());
		assertEquals("", chart.codeField.getText());
		assertEquals("未検索", chart.instructionLabel.getText());
		assertEquals("未抽出", chart.extractLabel.getText());
		assertEquals(0, chart.tabs.getSelectedIndex());
		assertFalse(chart.tabs.isEnabledAt(1) || chart.tabs.isEnabledAt(2) || chart.tabs.isEnabledAt(3));
		assertNull(chart.current);
		TestWindow.search("1");
		assertNotSame(before, TestWindow.tab(1));
	}

	@Test
	public void manualShowsTheReadMe() throws Exception {
		MoneyChart chart = TestWindow.window();
		TestWindow.edt(() -> TestWindow.button(chart.getContentPane(), "説明書").doClick());
		// Recorded dialog text is the title plus each label's and text component's text, joined by
		// newlines, so both strings match parts of it.
		assertTrue(TestWindow.seenDialog("CMN:説明書\nMoneyChart 説明書"));
		assertTrue(TestWindow.seenDialog("試用モード\n起動時に利用許諾コード"));
	}

	@Test
	public void identificationShowsTheVersionAndHardwareId() throws Exception {
		MoneyChart chart = TestWindow.window();
		TestWindow.edt(() -> TestWindow.button(chart.getContentPane(), "識別情報").doClick());
		assertTrue(TestWindow.seenDialog("ソフトウェア識別情報 : MoneyChart ver.1.0.2 試用モード"));
		// The hardware id shown must equal the string form of a fresh LicenseKey.
		assertTrue(TestWindow.seenDialog("ハードウェア識別情報 : " + new LicenseKey()));
	}

	/** Exit ends the JVM, so it runs in a program of its own: {@link ExitRun}. */
	@Test
	public void exitEndsTheProgram() throws Exception {
		// Runs ExitRun with this JVM's java binary and class path and with UTF-8 file encoding;
		// its output goes to this process's console.
		Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "ExitRun")
				.inheritIO().start();
		// ExitRun exits with 2 if the program is not in trial mode and with 3 if it is still
		// running 30 seconds after the exit button. Exit code 0 within 60 seconds therefore means
		// the button ended that JVM.
		assertTrue(run.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, run.exitValue());
	}
}
