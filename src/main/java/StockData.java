/*
 * Holds one symbol's records for three periods with file suffixes d, w and m: parallel arrays of
 * dates, four prices per record and a count, plus a pending record kept outside the count.
 * loadRecords fills a period from a text file in the money directory; saveRecords copies it into
 * the recent arrays and hands that copy to a FileSaveThread, so the live arrays can change while
 * the file is written. Subclasses supply parsing and URLs.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JOptionPane;

abstract class StockData { static final String[]
	fileNames = { "stock_test0.htm", "stock_test1.htm", "stock_test2.htm" };
	boolean dirty = false, noRowsFound = false, formatErrorShown = false, timeoutShown = false;

	boolean accessErrorShown = false;
	abstract boolean isForex();
	abstract boolean isIndex();

	static int errorCount = 0, saveErrorCount = 0;

	abstract boolean parseRecord(final BufferedReader reader);

	public String symbol, error; int filePrefix = -1;
abstract String getQuoteUrl();
public String label; abstract String getHistoryUrl(int period, int page);

/* historic prices */
	public String[][] dates = new String[3][300 + 1];
	/**
	 * 301 slots: loadRecords stores at most 300, and DayCountThread can write a pending record at
	 * index counts, possibly 300, without raising the count.
	 */
	public double[][][] prices = new double[3][300 + 1][4];
	public int[] counts = new int[3];

	public String pendingDate;
	public String pendingTime;
	public double[] pendingPrices = new double[4];

	static File dataDir; static {
		try { // init data directory
			if (!(dataDir = new File("money")).exists()) dataDir.mkdir();
			else if (!dataDir.isDirectory()) dataDir = null;
		} catch (Exception e) {
JOptionPane.showMessageDialog(null,
	"銘柄情報ディレクトリの準備に失敗しました。", "MDE:銘柄情報準備失敗", JOptionPane.ERROR_MESSAGE);
			dataDir = null;
		}
	}
	UpdateThread dayLoader, weekLoader, monthLoader;
	/**
	 * Dates are "yyyy/MM/dd", so the day sits at characters 8-9 as the substring parsing here and
	 * in DayCountThread expects.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	DayCountThread dayUpdater;
	private WeekDataWorker weekUpdater;
	private MonthUpdateThread monthUpdater;

	static final String[] periods = { "d", "w", "m" };

	public String[][] recentDates = new String[3][300];
	public double[][][] recentPrices = new double[3][300][4];
	public int[] recentCounts = new int[3];

public StockData() {}

public final void startThreads() {
	// dayLoader is assigned before dayUpdater starts, since DayCountThread passes it to
	// joinThread.
	dayLoader = new UpdateThread(this, 0); dayLoader.start();
	weekLoader = new UpdateThread(this, 1); monthLoader = new UpdateThread(this, 2);
	weekLoader.start(); monthLoader.start();
	dayUpdater = new DayCountThread(this); dayUpdater.start();
	weekUpdater = new WeekDataWorker(this); weekUpdater.start();
	monthUpdater = new MonthUpdateThread(this); monthUpdater.start();
}

/**
 * targetPeriod counts from 1, unlike the 0-based period index of the arrays.
 */
public final void awaitUpdate(final int targetPeriod) {
	if (symbol == null) { showSystemError(); return; }
	Thread targetThread;
	switch (targetPeriod) {
	// Periods 1 to 3 map to dayUpdater, weekUpdater and monthUpdater. Any other value shows a
	// system error.
	case 1: targetThread = dayUpdater; break;
	case 2: targetThread = weekUpdater; break;
	case 3: targetThread = monthUpdater; break;
	default: showSystemError(); return;
	}
	TrendCalculator.joinThread(targetThread, 1);
}

private static void showSystemError() {
	JOptionPane.showMessageDialog(null,
		"システム異常が発生しました。", "MSE:システム異常", JOptionPane.ERROR_MESSAGE);
}

/* moves count records starting at index to the front */
final void shiftRecords(final int period, final int index, final int count) {
	// Copying upward from k = 0 works because i is never below k; with 300 records DayCountThread
	// calls shiftRecords(0, 1, 299), moving slots 1..299 to 0..298.
	for (int k = 0, i = index; k < count; k++, i++) {
		prices[period][k][0] = prices[period][i][0];
		prices[period][k][1] = prices[period][i][1];
		prices[period][k][2] = prices[period][i][2];
		prices[period][k][3] = prices[period][i][3];
		dates[period][k] = dates[period][i];
	}
}

static void loadRecords(final StockData holder, final int period) {
	String todayString = StockData.dateFormat.
		format(Calendar.getInstance().getTime());
	int i = 0;
	try {
		String path = holder.filePrefix + StockData.periods[period] + ".txt";
		File file = new File(StockData.dataDir, path);
		// A missing file or any exception leaves counts unchanged, since counts is assigned only
		// after reading ends.
		if (!file.exists()) return;
	try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
	loop: while (i < 300) {
		String line = reader.readLine();
		if (line == null) break loop;
		String[] field = line.split(",");
		int k;
		// Loading stops if a line lacks five fields, its date is longer than ten characters or
		// compares after today, or characters 8-9 are not a day from 01 to 31; a shorter date
		// throws instead.
		if (field.length != 5 || field[0].length() > 10 ||
			todayString.compareTo(field[0]) < 0 ||
			field[0].substring(8, 9).compareTo("0") < 0 ||
			field[0].substring(8, 9).compareTo("3") > 0 ||
			field[0].substring(9, 10).compareTo("0") < 0 ||
			field[0].substring(9, 10).compareTo("9") > 0 ||
			(k = Integer.parseInt(field[0].substring(8, 10))) <= 0 ||
			k > 31) break loop;
		holder.prices[period][i][0] = Double.parseDouble(field[1]);
		holder.prices[period][i][1] = Double.parseDouble(field[2]);
		holder.prices[period][i][2] = Double.parseDouble(field[3]);
		holder.prices[period][i][3] = Double.parseDouble(field[4]);
		holder.dates[period][i] = field[0]; i++;
	}
	}
	// Also cut at the first date not later than its predecessor: dates A, B, B give a count of 2.
	holder.counts[period] = i;
	// keep only records in ascending date order
	for (int k = 1; k < holder.counts[period]; k++)
		if (holder.dates[period][k].compareTo(holder.dates[period][k - 1])
		<= 0) { holder.counts[period] = k; break; }
	} catch (Exception e) {
		// Unparseable prices and short dates land here; errorCount is shared, so only two dialogs
		// appear.
		switch (errorCount++) {
	case 0: JOptionPane.showMessageDialog(null,
		"銘柄情報の読取に失敗しました。", "MFL:銘柄情報エラー", JOptionPane.ERROR_MESSAGE); break;
	case 1: JOptionPane.showMessageDialog(null,
		"銘柄情報の読取に失敗しました。\nこれ以降、同種エラーの報告を省略します。",
		"MFL:銘柄情報エラー", JOptionPane.ERROR_MESSAGE); break;
		}
	}
}

/* copies the records, then writes them on a separate thread */
static void saveRecords(final StockData holder, final int period) {
	holder.recentCounts[period] = holder.counts[period];
	for (int i = 0; i < holder.recentCounts[period]; i++) {
		if (holder.dates[period][i] == null) {
			System.out.println("save異常[" + period + "] = " + i + "/" +
				holder.recentCounts[period]); return;
		}
		// Dates are cut to ten characters so the written file passes loadRecords' length check.
		holder.recentDates[period][i] = holder.dates[period][i].length() <= 10 ?
			holder.dates[period][i] : holder.dates[period][i].substring(0, 10);
		holder.recentPrices[period][i][0] = holder.prices[period][i][0];
		holder.recentPrices[period][i][1] = holder.prices[period][i][1];
		holder.recentPrices[period][i][2] = holder.prices[period][i][2];
		holder.recentPrices[period][i][3] = holder.prices[period][i][3];
	}
	// index must be set before start because run reads it to pick the file and arrays.
	FileSaveThread saver = new FileSaveThread(holder); saver.index = period;
	TrendCalculator.adjustPriority(saver, -1); saver.start();
}
}
