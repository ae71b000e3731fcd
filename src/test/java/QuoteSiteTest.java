/*
 * Runs QuoteSite.java as a separate local HTTP server for the whole class and points this JVM's
 * HTTP proxy properties at it, so the program's quote requests are answered from the data files
 * under stubs/. The tests look up a stock number, a blank code, USD and an unknown number. For
 * each, they compare the newest shown close with the matching row of that symbol's data file. Two
 * tests replace chart.searcher with a new CurrencyCache so that lookups are not served from cached
 * data. One test writes saved weekly and monthly files by hand to check how they are completed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stock, index and currency lookups and their charts against the quote site's stand-in
 * (stubs/QuoteSite.java), which the program reaches through the JVM's proxy setting.
 */
public class QuoteSiteTest {
	/**
	 * The server process, and its port as a string for the proxy property.
	 */
	static Process site;
	static String port;

	@BeforeClass
	public static void startSite() throws Exception {
		// Opening a socket on port 0 gets a free port, which is closed again before the server
		// binds it.
		try (ServerSocket free = new ServerSocket(0)) { port = String.valueOf(free.getLocalPort()); }
		// java runs the single source file directly from the basedir directory, so its relative
		// stubs path resolves. stderr is merged into stdout, so a start failure shows on the first
		// line read below.
		site = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/QuoteSite.java", port).directory(new File(System.getProperty("basedir"))).redirectErrorStream(true).start();
		// readLine blocks until the server prints its first line. Any other text, or end of
		// stream, fails the class at once with that text as the message.
		String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
		assertTrue(String.valueOf(line), line != null && line.startsWith("QuoteSite listening"));
		// The standard http.proxyHost and http.proxyPort properties route this JVM's plain-http
		// URL connections through the local server, which answers by request path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@AfterClass
	public static void stopSite() {
		// Stops the server and clears the proxy properties so that later classes connect directly.
		site.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The data file's close on the newest date that trial mode shows. */
	static void assertLastCloseIsTheData(StatsPanel panel, String symbol) throws Exception {
		// date is the newest record that trial mode shows. The file's row for that date must give
		// the close in column 4, which the panel holds at index 3.
		String date = panel.dates[panel.recordCount - 1];
		// get throws if the file has no row for that date, which fails the test.
		String row = TestWindow.lines(System.getProperty("basedir") + "/stubs/" + symbol + ".txt").stream()
				.filter(r -> r.startsWith(date + ",")).findFirst().get();
		assertEquals(Double.parseDouble(row.split(",")[4]), panel.dataRows[panel.recordCount - 1][3], 1e-9);
		// The summary prints that close as a double, such as 1291.0, followed by the date in
		// brackets.
		assertTrue(TestWindow.summary(panel).contains("\n最終=" + panel.dataRows[panel.recordCount - 1][3] + " (" + date + ")"));
		assertTrue(TestWindow.paintedPixels(panel, 1, ChartTest.CLOSE) > 100);
	}

	@Test
	public void stockNumberShowsItsNameKeepsItAndDrawsFromTheSiteThenFromTheSavedRows() throws Exception {
		MoneyChart chart = TestWindow.search("9999");
		assertEquals("見本工業", chart.instructionLabel.getText());
		assertEquals("9999.T", chart.searchLabel.getText());
		assertLastCloseIsTheData(TestWindow.tab(1), "9999.T");
		assertLastCloseIsTheData(TestWindow.tab(2), "9999.T");
		StatsPanel monthly = TestWindow.tab(3);
		assertLastCloseIsTheData(monthly, "9999.T");
		assertTrue(TestWindow.summary(monthly).contains(" 6σ ="));
		// The lookup saves the symbol and the name as the two lines of money/9999.txt.
		assertEquals(List.of("9999.T", "見本工業"), TestWindow.lines("money/9999.txt"));
		// 300 daily rows in all; the weekly and monthly files must match the counts held in
		// memory.
		TestWindow.waitFor("saved rows", () -> TestWindow.lines("money/9999d.txt").size() == 300
				&& TestWindow.lines("money/9999w.txt").size() == chart.current.counts[1]
				&& TestWindow.lines("money/9999m.txt").size() == chart.current.counts[2]);
		// The counts are copied before the second lookup replaces chart.current.
		int[] counts = chart.current.counts.clone();

		// restart with the site gone: the name comes from money/9999.txt, the charts from the saved rows
		try (ServerSocket closed = new ServerSocket(0)) { System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort())); }
		// The proxy port now names a port that was just closed, so any fetch fails. The repeated
		// lookup must still match the earlier counts and closes.
		try {
			// A new cache makes the lookup go through the saved files instead of returning the
			// cached data.
			chart.searcher = new CurrencyCache();
			TestWindow.search("9999");
			assertEquals("見本工業", chart.instructionLabel.getText());
			assertEquals(counts[0], chart.current.counts[0]);
			assertEquals(counts[2], chart.current.counts[2]);
			assertLastCloseIsTheData(TestWindow.tab(1), "9999.T");
		} finally {
			// Puts the live server back for the other tests.
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Saved weekly and monthly rows that end mid-week and mid-month before the daily rows begin: the
	 * site's bars complete the last saved row, and the newer ones follow it in date order.
	 */
	@Test
	public void savedWeeksAndMonthsOlderThanTheDailyRowsAreCompletedInDateOrder() throws Exception {
		// window() comes first because its first call deletes the money/ files, which would remove
		// the files written next.
		MoneyChart chart = TestWindow.window();
		try (PrintStream out = new PrintStream(new File("money", "9999w.txt"))) {
			// The saved weekly rows end on Wednesday 2025/06/18, and the saved monthly rows also
			// end on 2025/06/18.
			out.print("2025/06/06,1125,1204,1114,1195\n2025/06/13,1195,1196,1150,1167\n2025/06/18,1169,1171,1127,1153\n");
		}
		try (PrintStream out = new PrintStream(new File("money", "9999m.txt"))) {
			out.print("2025/05/30,1099,1123,1084,1115\n2025/06/18,1125,1163,1114,1153\n");
		}
		chart.searcher = new CurrencyCache();
		try {
			StockData data = TestWindow.search("9999").current;
			// Dates must rise strictly through both the weekly and the monthly arrays, and each
			// array ends on the newest day.
			for (int period = 1; period <= 2; period++) {
				for (int i = 1; i < data.counts[period]; i++)
					assertTrue(data.dates[period][i], data.dates[period][i - 1].compareTo(data.dates[period][i]) < 0);
				assertEquals("2026/12/16", data.dates[period][data.counts[period] - 1]);
			}
			// The week of 2025/06/18 becomes the row for 2025/06/20. The open of 1169 is kept from
			// the saved row, the high rises from 1171 to 1180, the low stays 1127, and the close
			// becomes 1157.
			assertEquals("2025/06/20", data.dates[1][2]);
			assertArrayEquals(new double[] {1169, 1180, 1127, 1157}, data.prices[1][2], 1e-9);
			// The June month likewise ends on 2025/06/30, keeping its open of 1125 and its low of
			// 1114, with the high raised to 1204 and the close at 1159.
			assertEquals("2025/06/30", data.dates[2][1]);
			assertArrayEquals(new double[] {1125, 1204, 1114, 1159}, data.prices[2][1], 1e-9);
			TestWindow.waitFor("saved rows", () -> TestWindow.lines("money/9999w.txt").size() == data.counts[1]
					&& TestWindow.lines("money/9999m.txt").size() == data.counts[2]);
		} finally {
			// The hand-written files and the cache holding their data are dropped, so later
			// lookups of 9999 start from the site.
			new File("money", "9999w.txt").delete();
			new File("money", "9999m.txt").delete();
			chart.searcher = new CurrencyCache();
		}
	}

	@Test
	public void blankCodeIsTheNikkeiAverage() throws Exception {
		// An empty code looks up the index whose data file is 998407.O.
		MoneyChart chart = TestWindow.search("");
		assertEquals("日経平均", chart.instructionLabel.getText());
		assertEquals("998407.O", chart.searchLabel.getText());
		assertLastCloseIsTheData(TestWindow.tab(1), "998407.O");
		assertLastCloseIsTheData(TestWindow.tab(3), "998407.O");
	}

	@Test
	public void usdIsTheDollarYenPair() throws Exception {
		MoneyChart chart = TestWindow.search("USD");
		assertEquals("USD/JPY", chart.instructionLabel.getText());
		// The search label shows F1001, while the rows come from the USDJPY=X data file.
		assertEquals("F1001", chart.searchLabel.getText());
		assertLastCloseIsTheData(TestWindow.tab(1), "USDJPY=X");
		assertLastCloseIsTheData(TestWindow.tab(2), "USDJPY=X");
	}

	@Test
	public void aNumberTheSiteDoesNotKnowShowsTheError() throws Exception {
		// The server has no data file for 1234, so the lookup finds no quote and the program shows
		// the SNE dialog and the error labels.
		MoneyChart chart = TestWindow.search("1234");
		assertTrue(TestWindow.seenDialog("SNE:ダウンロード異常"));
		assertEquals("不明", chart.instructionLabel.getText());
		assertEquals("Error", chart.searchLabel.getText());
		assertFalse(chart.tabs.isEnabledAt(1));
	}
}
