/*
 * Extends the owner's weekly series (index 1) from its daily series (index 0) on its own thread.
 * run hands owner.weekLoader and owner.dayUpdater to TrendCalculator.joinThread, then works out
 * how many weekly rows are missing, loading pages through PageLoader when the weekly series is
 * empty or ends before the first daily date. If owner.dirty is set or rows are missing,
 * mergeWeekData folds daily rows dated after the field date into weekly bars and writes them back.
 * Last, a pending quote updates or appends the newest weekly row. The fields date, weekStart and
 * missingWeeks carry state from run into mergeWeekData.
 */
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 週足補完用スレッド
 */
final class WeekDataWorker extends Thread {

    /**
     * counts, dates and prices are indexed by series: 0 is read as daily rows and 1 is written as
     * weekly rows.
     */
    private StockData owner;
    /** 週足の比較基準となる日付 */
    private String date;
    /** 週の比較用カレンダー */
    private Calendar weekStart;
    /**
     * missingWeeks counts weekly rows still missing, and any nonzero value forces a merge;
     * dayOfWeek is the Calendar weekday of the last stored weekly row.
     */
    private int missingWeeks, dayOfWeek;

    WeekDataWorker(StockData owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        PageLoader loader = null;
        TrendCalculator.joinThread(owner.weekLoader, 1);
        TrendCalculator.joinThread(owner.dayUpdater, 1);
        switch (owner.counts[1]) {
            // With no weekly rows, missingWeeks 300 forces a merge after loading. An openPage result
            // of true ends the thread at once.
            case 0:
                // 週足が無い場合は最新分を読み込む
                missingWeeks = 300;
                if ((loader = new PageLoader(owner,1,250)).openPage(1)) return;
                else {
                    // When loadLatest returns false the loader is dropped and date is re-read,
                    // giving "" for an empty weekly series; both "" and null make mergeWeekData
                    // start at the first daily row.
                    if (loader.loadLatest()) ;
                    else {
                        loader = null;
                        date = (owner.counts[1]>0)? owner.dates[1][owner.counts[1]-1]: "";
                    }
                }
                break;
            default:
            {
                date = owner.dates[1][owner.counts[1]-1];
                // Weekly rows already end on the newest daily date, so nothing is missing and
                // missingWeeks stays 0.
                if (date.equals(owner.dates[0][owner.counts[0]-1])) break;
                // 未取得の週数を求める
                final String lastDate = owner.dates[0][owner.counts[0]-1];
                // Date strings are parsed at fixed positions (year 0-4, month 5-7, day 8-10), with
                // the month made 0-based for GregorianCalendar.
                final var lastCalendar = new GregorianCalendar(
                        Integer.parseInt(lastDate.substring(0, 4)),
                        Integer.parseInt(lastDate.substring(5, 7)) - 1,
                        Integer.parseInt(lastDate.substring(8, 10)));
                weekStart = new GregorianCalendar(
                        Integer.parseInt(date.substring(0, 4)),
                        Integer.parseInt(date.substring(5, 7)) - 1,
                        Integer.parseInt(date.substring(8, 10)));
                missingWeeks = (int) ((lastCalendar.getTimeInMillis() -
                        weekStart.getTimeInMillis()) / 86400000);
                int endDayOfWeek = lastCalendar.get(Calendar.DAY_OF_WEEK);
                dayOfWeek = weekStart.get(Calendar.DAY_OF_WEEK);
                // Aligns the day count to whole weeks and adds one unless the weekly row falls on
                // Calendar.FRIDAY. For example, a Friday weekly date with a Wednesday daily date
                // 12 days later gives (12-(4-6))/7 = 2.
                missingWeeks -= endDayOfWeek - dayOfWeek;
                missingWeeks /= 7;
                if (dayOfWeek != 6) missingWeeks++;
                // With zero missing weeks the thread ends here, skipping both the merge and the
                // pending quote.
                if (missingWeeks == 0) return;
                // Weekly data that ends before the first daily date cannot be filled from daily
                // rows, so a page is loaded instead; the string comparison follows date order
                // because the format is fixed-width.
                if (date.compareTo(owner.dates[0][0]) < 0) {
                    if ((loader = new PageLoader(owner,1,missingWeeks-50)).openPage(1)) return;
                    if (loader.appendRow(date)) ; else {
                        loader = null;
                        date = (owner.counts[1]>0)? owner.dates[1][owner.counts[1]-1]: null;
                    }
                }
            }
        }
        if (loader != null) loader.closeReader();
        if (owner.dirty || missingWeeks != 0) {
            mergeWeekData();
            if (StockData.dataDir != null) StockData.saveRecords(owner, 1);
        } // 週足が更新された場合のみ
        if (owner.pendingDate != null) { // 週足リアルタイム
            int idx;
            if ((idx = owner.counts[1]-1) >= 0) {
                date = owner.dates[1][idx];
                // 最終履歴が現在週に含まれる場合は最終履歴を書き換える
                Calendar latest = new GregorianCalendar(
                        Integer.parseInt(date.substring(0, 4)),
                        Integer.parseInt(date.substring(5, 7)) - 1,
                        Integer.parseInt(date.substring(8, 10)));
                // Moves to the Saturday that ends the row's week, since Calendar counts Sunday as
                // 1 and Saturday as 7; for example a Wednesday (4) gains 3 days.
                latest.add(Calendar.DATE,7-latest.get(Calendar.DAY_OF_WEEK));
                // A quote dated strictly before that Saturday folds into the last row: the high
                // only rises, the low only falls, the last value is replaced and column 0 is kept.
                if (owner.pendingDate.compareTo(StockData.dateFormat.format(latest.getTime())) < 0) {
                    owner.dates[1][idx] = owner.pendingDate;
                    if (owner.prices[1][idx][1] < owner.pendingPrices[1])
                        owner.prices[1][idx][1] = owner.pendingPrices[1];
                    if (owner.prices[1][idx][2] > owner.pendingPrices[2])
                        owner.prices[1][idx][2] = owner.pendingPrices[2];
                    owner.prices[1][idx][3] = owner.pendingPrices[3];
                    return;
                } else ++idx;
            } else idx = 0;
            owner.dates[1][idx] = owner.pendingDate;
            owner.prices[1][idx][0] = owner.pendingPrices[0];
            owner.prices[1][idx][1] = owner.pendingPrices[1];
            owner.prices[1][idx][2] = owner.pendingPrices[2];
            owner.prices[1][idx][3] = owner.pendingPrices[3];
            ++owner.counts[1];
        } // 週足リアルタイム
    }

    /**
     * Folds daily rows dated after date into weekly bars and writes them into series 1, leaving
     * counts[1] at the new row count.
     */
    private void mergeWeekData() {
        int dayOffset = 0, dayCount, weekPos, weekCount, tmp;
        String[] weekDates;
        double[][] weekPrices;
        dayCount = owner.counts[0];
        // Finds the first daily row strictly after date; if there is none, the weekly series is
        // left unchanged.
        if (date != null) do { // 指定された日付以降の最初のレコードへ
            if (dayOffset >= dayCount) return;
            if (owner.dates[0][dayOffset] == null) {
                System.out.println("Week-追加データ 異常 = "+dayOffset+"/"+dayCount);
                return;
            }
            if (date.compareTo(owner.dates[0][dayOffset]) < 0) break;
            ++dayOffset;
        } while (true);
        weekDates  = new String[dayCount-dayOffset];
        weekPrices = new double[dayCount-dayOffset][4];
        weekPos = 0;
        // Each bar starts at one daily row and absorbs the following rows up to its Saturday:
        // column 0 comes from the first row, 1 is the maximum, 2 the minimum, and 3 and the date
        // come from the last row.
        do { // 日足から週足を求める
            weekDates[weekPos] = owner.dates[0][dayOffset];
            Calendar calendar = new GregorianCalendar(
                    Integer.parseInt(weekDates[weekPos].substring(0, 4)),
                    Integer.parseInt(weekDates[weekPos].substring(5, 7)) - 1,
                    Integer.parseInt(weekDates[weekPos].substring(8, 10)));
            calendar.add(Calendar.DATE,7-calendar.get(Calendar.DAY_OF_WEEK));
            String endDate = StockData.dateFormat.format(calendar.getTime());
            weekPrices[weekPos][0]=owner.prices[0][dayOffset][0];
            weekPrices[weekPos][1]=owner.prices[0][dayOffset][1];
            weekPrices[weekPos][2]=owner.prices[0][dayOffset][2];
            weekPrices[weekPos][3]=owner.prices[0][dayOffset][3];
            ++dayOffset;
            while (dayOffset < dayCount && endDate.compareTo(owner.dates[0][dayOffset])>=0) {
                weekDates[weekPos] = owner.dates[0][dayOffset];
                if (weekPrices[weekPos][1]<owner.prices[0][dayOffset][1])
                    weekPrices[weekPos][1]=owner.prices[0][dayOffset][1];
                if (weekPrices[weekPos][2]>owner.prices[0][dayOffset][2])
                    weekPrices[weekPos][2]=owner.prices[0][dayOffset][2];
                weekPrices[weekPos][3]=owner.prices[0][dayOffset][3];
                ++dayOffset;
            }
            ++weekPos;
        } while (dayOffset < dayCount);
        weekCount = weekPos;
        weekPos = 0;
        // If the first new bar ends on the same Saturday as the last stored row, it is folded into
        // that row and weekPos skips past it.
        if ((tmp = owner.counts[1]-1) >= 0) {
            Calendar prev = new GregorianCalendar(
                    Integer.parseInt(weekDates[0].substring(0, 4)),
                    Integer.parseInt(weekDates[0].substring(5, 7)) - 1,
                    Integer.parseInt(weekDates[0].substring(8, 10)));
            prev.add(Calendar.DATE,7-prev.get(Calendar.DAY_OF_WEEK));
            date = owner.dates[1][tmp];
            weekStart = new GregorianCalendar(
                    Integer.parseInt(date.substring(0, 4)),
                    Integer.parseInt(date.substring(5, 7)) - 1,
                    Integer.parseInt(date.substring(8, 10)));
            weekStart.add(Calendar.DATE,7-weekStart.get(Calendar.DAY_OF_WEEK));
			if (prev.equals(weekStart)) {
                owner.dates[1][tmp] = weekDates[0];
                if (owner.prices[1][tmp][1] <
                        weekPrices[0][1])
                    owner.prices[1][tmp][1] =
                            weekPrices[0][1];
                if (owner.prices[1][tmp][2] >
                        weekPrices[0][2])
                    owner.prices[1][tmp][2] =
                            weekPrices[0][2];
                owner.prices[1][tmp][3] =
                        weekPrices[0][3]; ++weekPos;
            }
        }
        dayOffset = tmp+1;
        // dayOffset becomes the write index, counts[1], and at most 300 rows are kept. The excess
        // goes to shiftRecords and pulls the write index back by the same amount; for example 290
        // stored rows and 15 new bars give an excess of 5, with writes at rows 285 to 299.
        if ((tmp = dayOffset+weekCount-weekPos-300) > 0) {
            dayOffset -= tmp;
            owner.shiftRecords(1, tmp, 300-tmp);
        }
        while (weekPos < weekCount) {
            owner.dates[1][dayOffset] = weekDates[weekPos];
            owner.prices[1][dayOffset][0] =
                    weekPrices[weekPos][0];
            owner.prices[1][dayOffset][1] =
                    weekPrices[weekPos][1];
            owner.prices[1][dayOffset][2] =
                    weekPrices[weekPos][2];
            owner.prices[1][dayOffset][3] =
                    weekPrices[weekPos][3];
            ++weekPos; ++dayOffset;
        }
        owner.counts[1] = dayOffset;
    }

}
