import java.util.Calendar;
import java.util.GregorianCalendar;

final class DayCountThread extends Thread {
private StockData owner; private String dateText; private int missingDays;

DayCountThread(final StockData owner) { this.owner = owner; }

public final void run() {
	// dayLoader is passed to joinThread before the stored count and dates are read.
	TrendCalculator.joinThread(owner.dayLoader, 1);
// (1) Deal with wait days
	switch (owner.counts[0]) {
	case 0:
		missingDays = 300;
		break; // no stored records: request 300 records
	default:
		dateText = owner.dates[0][owner.counts[0] - 1];
	Calendar current = Calendar.getInstance();
	// Dates are yyyy/MM/dd. The month is reduced by 1 because Calendar months start at 0.
	Calendar historic = new GregorianCalendar(
			Integer.parseInt(dateText.substring(0, 4)),
			Integer.parseInt( dateText.substring(5, 7)) - 1,
			Integer.parseInt( dateText.substring(8, 10)));
	missingDays = (int) ((current.getTimeInMillis() - historic.getTimeInMillis())
								/ (1000L * 60 * 60 * 24));
	// count weekdays only
	int weekDay = current.get(Calendar.DAY_OF_WEEK);
	int shift = weekDay - historic.get(Calendar.DAY_OF_WEEK);
	// Converts calendar days to weekdays. Example: Monday to the next week's Wednesday is 9 days
	// with shift 2, and (9 - 2) / 7 * 5 + 2 = 7. On Saturday one day is taken off, so Friday to
	// Saturday gives 0 and the run ends.
	missingDays = (missingDays - shift) / 7 * 5 + shift;
	if (weekDay == Calendar.SATURDAY) missingDays--;
		if (missingDays == 0) return;
		break;
	}
// (2) Update price history
	PageLoader loader = new PageLoader(owner, 0, missingDays);
	// A true result from openSite ends the run before anything is loaded.
	if (loader.openSite()) return;
	switch (owner.counts[0]) {
	case 0:
		if (!loader.loadSince(null)) {
			// With still no records, there is nothing to save or close.
			if (owner.counts[0] == 0) return;
			loader = null;
		}
		break;
	default:
		// loadSince runs only if the pending record did not settle the update. If both fail,
		// tryAddRecord(0) retries without the missingDays > 1 guard.
		if (!tryAddRecord(missingDays) && !loader.loadSince(owner.dates[0][owner.counts[0] - 1])) {
			loader = null;
			// Refreshes dateText so tryAddRecord compares against the latest stored date.
			if (owner.dirty) dateText = owner.dates[0][owner.counts[0] - 1]; // preserve it
			tryAddRecord(0);
		}
		break;
	}
// (3) Preserve new data
	if (owner.dirty && StockData.dataDir != null) StockData.saveRecords(owner, 0);
// (4) Finalizing
	if (loader != null) loader.closeReader();
// (5) Append the pending record after the stored ones
	if (owner.pendingDate == null) return;
	dateText = owner.dates[0][owner.counts[0] - 1];
	if (owner.pendingDate.equals(dateText)) { owner.pendingDate = null; return; }
	if (owner.isForex() && new GregorianCalendar(
		Integer.parseInt(owner.pendingDate.substring(0, 4)),
		Integer.parseInt( owner.pendingDate.substring(5, 7)) - 1,
		Integer.parseInt( owner.pendingDate.substring(8, 10))).
		get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
		owner.pendingDate = null; return; // nodata on saturday
	}
	// Written at index counts[0] without raising the count, so it stays outside the stored range.
	// The 301st slot keeps this in bounds when 300 records are held.
	int n = owner.counts[0];
	owner.dates[0][n] = owner.pendingDate;
	owner.prices[0][n][0] = owner.pendingPrices[0];
	owner.prices[0][n][1] = owner.pendingPrices[1];
	owner.prices[0][n][2] = owner.pendingPrices[2];
	owner.prices[0][n][3] = owner.pendingPrices[3];
}

private boolean tryAddRecord(final int missingDays) {
	// Returns true when the pending record makes a page load unnecessary. Only the final path
	// appends it and sets dirty.
	if (owner.pendingDate == null) return false;
	if (!owner.isForex() && dateText.equals(owner.pendingDate)) { owner.pendingDate = null; return true; }
	if (missingDays > 1) return false;
	if (owner.isForex()) return true;
	Calendar current = Calendar.getInstance();
	// Today's record before 16:00 is not stored yet.
	if (owner.pendingDate.equals(StockData.dateFormat.format(current.getTime())) &&
	current.get(Calendar.HOUR_OF_DAY) < 16) return true; // open market
	int n = owner.counts[0];
	// Keeps at most 300 records. With n = 300, m = 1: records 1 to 299 move to 0 to 298, and the
	// new one goes to 299.
	if (n >= 300) {
		int m = n + 1 - 300;
		owner.shiftRecords(0, m, 300 - m); n = 299; // keep latest 300 days
	}
	owner.dates[0][n] = owner.pendingDate;
	owner.prices[0][n][0] = owner.pendingPrices[0];
	owner.prices[0][n][1] = owner.pendingPrices[1];
	owner.prices[0][n][2] = owner.pendingPrices[2];
	owner.prices[0][n][3] = owner.pendingPrices[3];
	owner.counts[0] = n + 1;
	owner.dirty = true; owner.pendingDate = null;
	return true;
}
}
