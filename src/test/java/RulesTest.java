import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** The rules the charts rest on: reading saved rows, the date labels, the summary's numbers, the lookup cache. */
public class RulesTest {

	/** Saved rows are read up to the first bad line and while dates keep rising; a broken file keeps the count. */
	@Test
	public void savedRowsAreReadUpToTheFirstBadOrOutOfOrderLine() throws Exception {
		TestWindow.window();
		String ok = "2026/01/05,1,2,0.5,1.5\n2026/01/06,1,2,0.5,1.5\n";
		String[][] cases = {
			{ok + "2026/01/07,1,2,0.5,1.5\n", "3"},
			{ok + "2026/01/07,1,2,0.5\n2026/01/08,1,2,0.5,1.5\n", "2"},
			{ok + "2999/01/07,1,2,0.5,1.5\n", "2"},
			{ok + "2026/01/00,1,2,0.5,1.5\n", "2"},
			{ok + "2026/01/32,1,2,0.5,1.5\n", "2"},
			{ok + "2026/01/06,1,2,0.5,1.5\n2026/01/09,1,2,0.5,1.5\n", "2"},
			{ok + "2026/1/7,1,2,0.5,1.5\n", "7"},
		};
		for (String[] c : cases) {
			StockData holder = new ForexSource(4534101);
			holder.counts[0] = 7;
			try (PrintStream out = new PrintStream(new File("money", "4534101d.txt"))) { out.print(c[0]); }
			StockData.loadRecords(holder, 0);
			assertEquals(c[0], Integer.parseInt(c[1]), holder.counts[0]);
		}
		TestWindow.waitFor("MFL dialog", () -> TestWindow.seenDialog("MFL:銘柄情報エラー"));
	}

	@Test
	public void dateLabelsUnderTheLinesFollowTheSpanOfTheWindow() {
		String[] months = new String[60], days = new String[60], years = new String[60];
		for (int i = 0; i < 60; i++) {
			months[i] = String.format("%04d/%02d/15", 2021 + i / 12, 1 + i % 12);
			days[i] = String.format("2026/%02d/%02d", 3 + i / 28, 1 + i % 28);
			years[i] = String.format("%04d/06/30", 1960 + i);
		}
		VLineFinder finder = new VLineFinder(months, 0, 60);
		assertEquals("6月", finder.label);
		assertEquals("2021/07", finder.getBreakLabel(0));
		finder = new VLineFinder(days, 0, 60);
		assertEquals("5日", finder.label);
		assertEquals("03/06", finder.getBreakLabel(0));
		finder = new VLineFinder(years, 0, 60);
		assertEquals("2年", finder.label);
		// 1960 and 1961 share a two-year bucket, so the first line is at 1962
		assertEquals("1962", finder.getBreakLabel(0));
	}

	/** A live quote in a new week and month becomes a new weekly and monthly row with all four prices. */
	@Test
	public void aQuoteInANewWeekAndMonthBecomesARowWithItsOpen() {
		StockData holder = new ForexSource(4534101);
		for (int period = 0; period < 3; period++) {
			holder.dates[period][0] = "2026/11/27";
			holder.counts[period] = 1;
		}
		holder.pendingDate = "2026/12/01";
		holder.pendingPrices = new double[] {1470, 1476, 1459, 1474};
		new WeekDataWorker(holder).run();
		new MonthUpdateThread(holder).run();
		for (int period = 1; period <= 2; period++) {
			assertEquals(2, holder.counts[period]);
			assertEquals("2026/12/01", holder.dates[period][1]);
			assertArrayEquals(holder.pendingPrices, holder.prices[period][1], 0);
		}
	}

	@Test
	public void summaryValuesKeepThreeDecimalsBelowTenAndTwoAbove() {
		assertEquals("3.142", StatsPanel.formatValue(3.14159));
		assertEquals("0.05", StatsPanel.formatValue(0.05));
		assertEquals("25.5", StatsPanel.formatValue(25.5));
		assertEquals("1234.57", StatsPanel.formatValue(1234.567));
		assertEquals("100", StatsPanel.formatValue(100));
	}

	@Test
	public void onlyLookupsThatFoundAnIdAreCached() throws Exception {
		TestWindow.window();
		CurrencyCache cache = new CurrencyCache();
		StockData sample = cache.getStockData("1");
		assertSame(sample, cache.getStockData("1"));
		assertNotSame(cache.getStockData("ABC"), cache.getStockData("ABC"));
		TestWindow.settle(sample);
	}
}
