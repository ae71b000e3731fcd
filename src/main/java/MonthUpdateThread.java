/*
 * Background thread that rebuilds a stock's monthly bars (series 2) from its daily bars (series
 * 0). It first waits on the month loader and day updater threads. It then counts the missing
 * months: with no monthly rows it asks PageLoader for up to 300; otherwise it compares the last
 * monthly and daily dates and may fetch months older than the daily data. mergeDays then groups
 * daily rows after the last monthly date into per-month bars, capped at 300 in total, and saves
 * them when a data folder is set. Last, a pending price row is folded into the newest bar or
 * appended as a new one.
 */
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 月別更新スレッド
 */
final class MonthUpdateThread extends Thread {
	/**
	 * Last monthly date. mergeDays skips daily rows up to and including it, and takes all daily
	 * rows when it is null.
	 */
	private String	date;		//最終月の日付
	private int monthDiff;		//欠落月数
	private Calendar calendar;	//暦
	
	private StockData owner;	//対象銘柄
	
	/**
	 * コンストラクタ
	 */
	MonthUpdateThread(StockData d) {
		owner = d;
	}

	/**
	 * スレッド実行
	 */
	@Override
	public final void run() {
		PageLoader loader = null;
		
		// 先行スレッドの終了待ち合わせ
		TrendCalculator.joinThread(owner.monthLoader, 1);
		TrendCalculator.joinThread(owner.dayUpdater, 1);

		// Zero monthly rows takes the load-from-scratch branch; any other count takes the default
		// branch.
		switch (owner.counts[2]) {
		// Archive有り
		default:
			// Dates hold the year at positions 0-3, the month at 5-6 and the day at 8-9.
			date = owner.dates[2][owner.counts[2]-1];
			if (!date.equals(owner.dates[0][owner.counts[0]-1])) {
				int yyyy = Integer.parseInt(date.substring(0, 4));
				int mm = Integer.parseInt(date.substring(5, 7));
				int dd = Integer.parseInt(date.substring(8, 10));
				String day = owner.dates[0][owner.counts[0]-1];
				int nowY = Integer.parseInt(day.substring(0, 4));
				int nowM = Integer.parseInt(day.substring(5, 7));
				// Month 11 of one year against month 2 of the next gives 12 + 2 − 11 = 3.
				monthDiff = (nowY-yyyy)*12 + nowM-mm;
				calendar = new GregorianCalendar(yyyy, mm - 1, dd);
				// Counts the days left in the last monthly bar's month. At 0 the bar is complete.
				// With 1 or 2 left and a Friday, the remaining days are the weekend, so the bar
				// also counts as complete. Otherwise the code falls through and monthDiff grows by
				// one. For example, day 28 of a 30-day month is complete on a Friday but not on a
				// Wednesday.
				switch (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - dd) {
				case 0:
					break;
				case 1:
				case 2:
					if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
						break;
					}
				default:
					monthDiff++;
				}
				// Nothing is missing, so the thread returns without merging, saving or applying
				// pending data.
				if (monthDiff == 0) {
					return;
				}
				// 日別データより前の月を取得
				if (date.compareTo(owner.dates[0][0]) < 0) {
					if ((loader = new PageLoader(owner, 2, monthDiff)).openPage(0)) {
						return;
					}
					// If appending fails, the loader is dropped and date falls back to the current
					// last monthly date, or null when there is none.
					if (!loader.appendRow(date)) {
						loader = null;
						date = owner.counts[2] > 0
								? owner.dates[2][owner.counts[2]-1] : null;
						break;
					}
				}
			}
			break;
		// Archive無し
		case 0:
			// Asks for 300 months, which matches the cap applied in mergeDays.
			monthDiff = 300;
			if ((loader = new PageLoader(owner, 2, monthDiff)).openPage(0)) {
				return;
			}
			if (!loader.loadLatest()) {
				loader = null;
				date = owner.counts[2] > 0
						? owner.dates[2][owner.counts[2]-1] : "";
			}
			break;
		}

		if (loader != null) {
			loader.closeReader();
		}

		// 日別追加補完
		if (owner.dirty || monthDiff != 0) {
			mergeDays();
			if (StockData.dataDir != null) {
				StockData.saveRecords(owner, 2);
			}
		}
		
		// 保留中データの反映
		if (owner.pendingDate != null) {
			int index = owner.counts[2]-1;
			// Same year and month as the newest bar: that bar is updated by raising its high,
			// lowering its low and replacing its close and date. Otherwise the pending row becomes
			// a new bar.
			if (owner.dates[2][index].substring(0,7).equals(owner.pendingDate.substring(0,7))) {
				owner.dates[2][index] = owner.pendingDate;
				if (owner.prices[2][index][1] < owner.pendingPrices[1]) {
					owner.prices[2][index][1] = owner.pendingPrices[1];
				}
				if (owner.prices[2][index][2] > owner.pendingPrices[2]) {
					owner.prices[2][index][2] = owner.pendingPrices[2];
				}
				owner.prices[2][index][3] = owner.pendingPrices[3];
			}
			else {
				index++;
				owner.dates[2][index] = owner.pendingDate;
				owner.prices[2][index][0] = owner.pendingPrices[0];
				owner.prices[2][index][1] = owner.pendingPrices[1];
				owner.prices[2][index][2] = owner.pendingPrices[2];
				owner.prices[2][index][3] = owner.pendingPrices[3];
				owner.counts[2]++;
			}
		}
	}

	/**
	 * 月別追加データ補完
	 */
	private void mergeDays() {
		int size = owner.counts[0];
		int index = 0;
		if (date != null) {
			// A null daily entry stops the merge with a message. If every daily row is on or
			// before date, there is nothing to merge.
			while (index < size) {
				if (owner.dates[0][index] == null) {
					System.out.println("Month-追加データ 異常 = " + index + "/" + size);
					return;
				}
				else if (date.compareTo(owner.dates[0][index]) < 0) {
					break;
				}
				index++;
			}
			if (index >= size) {
				return;
			}
		}

		// The number of remaining daily rows bounds the number of months, so these buffers cannot
		// overflow.
		String dates[] = new String[size-index];
		double prices[][] = new double[size-index][4];
		int monthCount = 0;
		do {
			dates[monthCount] = owner.dates[0][index];
			// "yyyy/mm" plus "/32" sorts after every day of that month, so "…/05/32" takes in
			// "…/05/31" but stops at "…/06/01".
			String month = dates[monthCount].substring(0, 7) + "/32";
			// Each bar opens at its month's first daily row and keeps the running maximum high and
			// minimum low. It takes its close and date from the last row.
			prices[monthCount][0] = owner.prices[0][index][0];
			prices[monthCount][1] = owner.prices[0][index][1];
			prices[monthCount][2] = owner.prices[0][index][2];
			prices[monthCount][3] = owner.prices[0][index][3];
			index++;

			while (index < size && month.compareTo(owner.dates[0][index]) >= 0) {
				dates[monthCount] = owner.dates[0][index];
				if (prices[monthCount][1] < owner.prices[0][index][1]) {
					prices[monthCount][1] = owner.prices[0][index][1];
				}
				if (prices[monthCount][2] > owner.prices[0][index][2]) {
					prices[monthCount][2] = owner.prices[0][index][2];
				}
				prices[monthCount][3] = owner.prices[0][index][3];
				index++;
			}
			monthCount++;
		}
		while (index < size);
		
		int dataIndex = 0;
		int cIndex = owner.counts[2]-1;
		if (cIndex >= 0) {
			String month = dates[0].substring(0, 7);
			date = owner.dates[2][cIndex].substring(0, 7);
			// When the first new month matches the newest stored bar, the two are merged, and
			// dataIndex 1 stops that month from being appended again.
			if (month.equals(date)) {
				owner.dates[2][cIndex] = dates[0];
				if (owner.prices[2][cIndex][1] < prices[0][1]) {
					owner.prices[2][cIndex][1] = prices[0][1];
				}
				if (owner.prices[2][cIndex][2] > prices[0][2]) {
					owner.prices[2][cIndex][2] = prices[0][2];
				}
				owner.prices[2][cIndex][3] = prices[0][3];
				dataIndex = 1;
			}
		}
		cIndex++;
		// Keeps the total at 300: with cIndex 298 and 5 new months the shift is 3, shiftRecords is
		// called with 3 and 297, and writing restarts at 295.
		if (cIndex + (monthCount - dataIndex) - 300 > 0) {
			int shift = cIndex + (monthCount - dataIndex) - 300;
			cIndex -= shift;
			owner.shiftRecords(2, shift, 300-shift);
		}
		while (dataIndex < monthCount) {
			owner.dates[2][cIndex] = dates[dataIndex];
			owner.prices[2][cIndex][0] = prices[dataIndex][0];
			owner.prices[2][cIndex][1] = prices[dataIndex][1];
			owner.prices[2][cIndex][2] = prices[dataIndex][2];
			owner.prices[2][cIndex][3] = prices[dataIndex][3];
			dataIndex++;
			cIndex++;
		}
		// The count is updated only after all rows are written.
		owner.counts[2] = cIndex;
	}
}
