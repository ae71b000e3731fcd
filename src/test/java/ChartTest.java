/*
 * Drives the shared program window through sample code 1 and checks the daily, weekly and monthly
 * panels: record counts, the newest dates, the summary text, pixel counts of drawn lines and the
 * files written under money/. Every test goes through TestWindow, which starts one window per JVM,
 * so the tests share that window and its saved files. TestWindow.search waits for the lookup's
 * update threads before anything is asserted. File checks poll with waitFor, since the rows may be
 * written after search returns. One test swaps chart.current for a hand-built holder and restores
 * the shown data in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

/** Daily, weekly and monthly charts of the sample code 1 (stock_test*.htm), in trial mode. */
public class ChartTest {
	/**
	 * The tests count pixels of exactly these RGB values to tell that a close line and candles
	 * were drawn; paintedPixels ignores the alpha byte.
	 */
	static final Color CLOSE = new Color(0xFF4070), CANDLE = new Color(0x666666);

	/**
	 * These checks hold for any panel of sample 1: the summary begins with the name and page, it
	 * holds every listed line, and all four chart tabs paint more than 100 pixels of each colour.
	 */
	static void assertDraws(StatsPanel panel) throws Exception {
		String summary = TestWindow.summary(panel);
		assertTrue(summary, summary.startsWith("テスト(stock_test.htm)\n"));
		for (String line : new String[] {"終値 =", "sub40 =", "sub2  =", "sub2x =", "sub3  =", "sub3x =", " 6σ =", "-2σ ="})
			assertTrue(line, summary.contains(line));
		// Tabs 1 to 4 of the inner pane are the charts; tab 0 holds the summary text.
		for (int chart = 1; chart <= 4; chart++) {
			assertTrue("close line " + chart, TestWindow.paintedPixels(panel, chart, CLOSE) > 100);
			assertTrue("candles " + chart, TestWindow.paintedPixels(panel, chart, CANDLE) > 100);
		}
		// At least one vertical date line must fall inside the shown window.
		assertTrue(panel.rangeInfo.count > 0);
	}

	@Test
	public void dailyChartLoadsThePagesSavesThemAndDraws() throws Exception {
		MoneyChart chart = TestWindow.search("1");
		StatsPanel panel = TestWindow.tab(1);
		// There are 149 daily rows, the newest on 2026/12/16. Trial mode shows 20 fewer, so the
		// panel holds 129, and its newest shown record is 2026/11/18, as the summary line below
		// states.
		assertEquals(149, chart.current.counts[0]);
		assertEquals("2026/12/16", chart.current.dates[0][148]);
		assertEquals(149 - 20, panel.recordCount);
		assertTrue(panel.rangeInfo.getBreakLabel(0).matches("\\d\\d/\\d\\d"));
		assertDraws(panel);
		assertTrue(TestWindow.summary(panel).contains("\n日足:129件\n最終=1291.0 (2026/11/18)"));
		// Polls for up to about 20 seconds until all 149 rows are saved.
		TestWindow.waitFor("money/1d.txt", () -> TestWindow.lines("money/1d.txt").size() == 149);
		// Row 148, the last, is the newest day, saved as the date followed by four prices.
		assertEquals("2026/12/16,1470.0,1476.0,1459.0,1474.0", TestWindow.lines("money/1d.txt").get(148));
	}

	@Test
	public void weeklyChartAddsWeeksBuiltFromDailyRowsAndDraws() throws Exception {
		MoneyChart chart = TestWindow.search("1");
		StatsPanel panel = TestWindow.tab(2);
		StockData data = chart.current;
		// pages 1 and 2 give 99 rows; the daily rows after them become weekly bars up to the newest day
		assertTrue(data.counts[1] > 99);
		assertEquals("2026/12/16", data.dates[1][data.counts[1] - 1]);
		// Trial mode hides 10 weekly records, against 20 daily and 5 monthly.
		assertEquals(data.counts[1] - 10, panel.recordCount);
		assertDraws(panel);
		TestWindow.waitFor("money/1w.txt", () -> TestWindow.lines("money/1w.txt").size() == data.counts[1]);
	}

	@Test
	public void monthlyChartLoadsFromPageZeroAndDraws() throws Exception {
		MoneyChart chart = TestWindow.search("1");
		StatsPanel panel = TestWindow.tab(3);
		// Monthly also gets 149 rows, of which 144 are shown.
		assertEquals(149, chart.current.counts[2]);
		assertEquals(149 - 5, panel.recordCount);
		assertDraws(panel);
		TestWindow.waitFor("money/1m.txt", () -> TestWindow.lines("money/1m.txt").size() == 149);
	}

	/** 21 daily rows leave one shown in trial mode: the panel still builds, and each projection is the record itself. */
	@Test
	public void aChartWithOneShownRecordBuildsItsSummaryAndDraws() throws Exception {
		MoneyChart chart = TestWindow.window();
		StockData shown = chart.current, holder = new ForexSource(4534101);
		holder.symbol = "F0000";
		for (int i = 0; i < 21; i++) {
			holder.dates[0][i] = String.format("2026/11/%02d", i + 1);
			holder.prices[0][i] = new double[] {100, 110, 90, 100 + i};
		}
		holder.counts[0] = 21;
		StatsPanel[] panel = new StatsPanel[1];
		// The panel is built while holder is chart.current. The finally block restores the shown
		// data even if construction throws, so later tests on the shared window see it.
		chart.current = holder;
		try {
			TestWindow.edt(() -> panel[0] = new StatsPanel(chart, 0));
		} finally {
			chart.current = shown;
		}
		// 21 rows less the 20 hidden leaves one record. Its close is 100 + 0, so the close line
		// shows 100 on both sides of the arrow.
		assertEquals(1, panel[0].recordCount);
		assertTrue(TestWindow.summary(panel[0]).contains("\n終値 =100 → 100\n"));
		// No count is asserted: painting a one-record chart only has to finish without throwing.
		TestWindow.paintedPixels(panel[0], 1, CLOSE);
	}

	@Test
	public void buttonsAndSliderMoveTheWindowEndWithinTheRecords() throws Exception {
		TestWindow.search("1");
		StatsPanel panel = TestWindow.tab(1);
		int last = panel.recordCount;
		String[] buttons = {"<<<", "<<", "<", ">", ">>", ">>>", ">>>", "<<<", ">|"};
		// Traced from last: <<< moves 25 back, << 5 more to -30, < 1 more to -31. Then > and >>
		// undo those, >>> reaches the end, and a second >>> stays there. <<< goes back 25 and >|
		// returns to the end.
		int[] ends = {-25, -30, -31, -30, -25, 0, 0, -25, 0};
		for (int i = 0; i < buttons.length; i++) {
			String text = buttons[i];
			TestWindow.edt(() -> TestWindow.button(panel, text).doClick());
			assertEquals(text, last + ends[i], panel.currentIndex);
			// After every move, the last vertical line stays left of currentIndex.
			assertTrue(panel.rangeInfo.lineIndices[panel.rangeInfo.count - 1] < panel.currentIndex);
		}
		TestWindow.edt(() -> panel.slider.setValue(10));
		assertEquals(10, panel.currentIndex);
		// From 10, a 25-step jump back stops at 1, the lowest end the window takes, not at -15.
		TestWindow.edt(() -> TestWindow.button(panel, "<<<").doClick());
		assertEquals(1, panel.currentIndex);
		TestWindow.edt(() -> panel.slider.setValue(60));
		assertEquals(60, panel.currentIndex);
		assertTrue(((ChartPanel) TestWindow.charts(panel).getComponentAt(2)).active);
		assertTrue(TestWindow.paintedPixels(panel, 1, CLOSE) > 50);
	}

	@Test
	public void restartReadsTheSavedHistoryBackAndFetchesNothingOlder() throws Exception {
		TestWindow.search("1");
		// Waits until all three files are saved before reading them back.
		TestWindow.waitFor("saved files", () -> TestWindow.lines("money/1d.txt").size() == 149
				&& TestWindow.lines("money/1m.txt").size() == 149 && TestWindow.lines("money/1w.txt").size() > 99);
		java.util.List<String> daily = TestWindow.lines("money/1d.txt");
		// A new cache holds none of the window's lookups, so this lookup starts from what was
		// saved under money/.
		StockData again = new CurrencyCache().getStockData("1");
		TestWindow.settle(again);
		assertEquals(149, again.counts[0]);
		assertEquals(149, again.counts[2]);
		assertEquals(TestWindow.lines("money/1w.txt").size(), again.counts[1]);
		assertEquals(daily.get(0).substring(0, 10), again.dates[0][0]);
		// Nothing read back is marked dirty, and the daily file stays line for line as it was.
		assertFalse(again.dirty);
		assertEquals(daily, TestWindow.lines("money/1d.txt"));
	}
}
