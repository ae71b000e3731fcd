/**
 * Derives smoothed trend lines, residual bands and a shifted mean and sigma series from
 * four-column price rows, where column 1 is scanned as the high, column 2 as the low and column 3
 * as the close. The constructor runs a fixed chain: fitTrend sets a trend line and the first
 * residuals, smoothTrend and smoothBands add centred moving averages of residuals to a base, and
 * computeStdDev fills meanLine and sigmaLine. Package fields expose the results. highValue and
 * lowValue are scratch state shared by updateRange and every window scan. Two static helpers raise
 * a thread's priority and wait for it.
 */
class TrendCalculator {
    private double[][] rawData;
    private int count;
    private double highValue;
    private double lowValue;
    private double slope;
    private double intercept;
    private double[] trend;
    private double[] trendBase;
    double[] smoothedTrend;
    double[][] sub40Residuals;
    double[] sub40Averages;
    double[] sub40Highs;
    double[] sub40Lows;
    double[] composite40;
    private double[] trendBase60;
    double[] smoothed60;
    double[][] sub2Residuals;
    double[] sub2Averages;
    double[] sub2Highs;
    double[] sub2Lows;
    double[] composite2;
    double[][] sub3Residuals;
    double[] sub3Averages;
    double[] sub3Highs;
    double[] sub3Lows;
    double[] composite3;
    double[] meanLine;
    double[] sigmaLine;

    /**
     * All work arrays hold 301 rows, so count must not exceed 301. The order matters:
     * smoothTrend(60) reads sub2Residuals, filled by fitTrend, before the second smoothBands
     * overwrites it, and the third smoothBands builds on composite2 from the second.
     */
    public TrendCalculator(int count, double[][] rawData) {
        this.trend = new double[301];
        this.trendBase = new double[301];
        this.smoothedTrend = new double[301];
        this.sub40Residuals = new double[301][4];
        this.sub40Averages = new double[301];
        this.sub40Highs = new double[301];
        this.sub40Lows = new double[301];
        this.composite40 = new double[301];
        this.trendBase60 = new double[301];
        this.smoothed60 = new double[301];
        this.sub2Residuals = new double[301][4];
        this.sub2Averages = new double[301];
        this.sub2Highs = new double[301];
        this.sub2Lows = new double[301];
        this.composite2 = new double[301];
        this.sub3Residuals = new double[301][4];
        this.sub3Averages = new double[301];
        this.sub3Highs = new double[301];
        this.sub3Lows = new double[301];
        this.composite3 = new double[301];
        this.meanLine = new double[301];
        this.sigmaLine = new double[301];
        this.rawData = rawData;
        this.count = count;
        // fitTrend must run first, because it fills trend and the sub2Residuals rows that
        // smoothTrend averages.
        this.fitTrend();
        // Period 40 gives half = roundHalfUp(5.0) = 5, an 11-row window; period 60 below gives
        // roundHalfUp(7.5) = 8, a 17-row window.
        this.smoothTrend(40, this.trendBase, this.smoothedTrend);
        // For period 40, smoothBands averages over 7 rows (averageHalf 3, from 2.5) and takes
        // extremes over 41 rows (rangeHalf 20); period 60 gives 9 and 61 rows.
        this.smoothBands(40, this.smoothedTrend, this.sub40Residuals, this.sub40Averages, this.sub40Highs, this.sub40Lows, this.composite40);
        this.smoothTrend(60, this.trendBase60, this.smoothed60);
        this.smoothBands(60, this.smoothed60, this.sub2Residuals, this.sub2Averages, this.sub2Highs, this.sub2Lows, this.composite2);
        this.smoothBands(60, this.composite2, this.sub3Residuals, this.sub3Averages, this.sub3Highs, this.sub3Lows, this.composite3);
        this.computeStdDev();
    }

    private void updateRange(double[] row) {
        if(this.highValue < row[1]) {
            this.highValue = row[1];
        }

        if(this.lowValue > row[2]) {
            this.lowValue = row[2];
        }

    }

    /**
     * Returns the rounded magnitude, so 7.5 gives 8 and -2.4 gives 2; every caller here passes a
     * positive value.
     */
    private static int roundHalfUp(double value) {
        return value >= 0.0D?(int)(value + 0.5D):(int)(-value + 0.5D);
    }

    // Least-squares line over the row index (the y terms are fixed at 0), then residuals of each row.
    private void fitTrend() {
        // Seeds from row 0, so the scan finds the overall high of column 1 and the low of column
        // 2.
        this.highValue = this.rawData[0][1];
        this.lowValue = this.rawData[0][2];
        // This is the sum of the indices 0 to count-1. With the y sums fixed at zero both
        // numerators are 0, so for a count of two or more the slope and intercept are 0, the trend
        // is flat at 0 and each residual equals its raw value.
        double sumX = this.count * (this.count - 1.0D) / 2.0D;
        double sumXY = 0.0D;
        double sumXX = 0.0D;

        for(int i = 0; i < this.count; ++i) {
            this.updateRange(this.rawData[i]);
            sumXX += i * i;
            sumXY += i * 0;
        }

        double denominator = this.count * sumXX - sumX * sumX;
        this.slope = (this.count * sumXY - sumX * 0.0D) / denominator;
        this.intercept = (sumXX * 0.0D - sumXY * sumX) / denominator;

        for(int i = 0; i < this.count; ++i) {
            this.trend[i] = this.slope * i + this.intercept;
            this.sub2Residuals[i][0] = this.rawData[i][0] - this.trend[i];
            this.sub2Residuals[i][1] = this.rawData[i][1] - this.trend[i];
            this.sub2Residuals[i][2] = this.rawData[i][2] - this.trend[i];
            this.sub2Residuals[i][3] = this.rawData[i][3] - this.trend[i];
        }

    }

    /**
     * Takes a centred average of residual column 3, clipped at the data ends and divided by the
     * rows actually used: with half 5, row 0 averages rows 0 to 5 (6 rows). The average goes to
     * averages, and trend plus that average goes to output.
     */
    private void smoothTrend(int period, double[] averages, double[] output) {
        int half = roundHalfUp(period / 8.0D);

        for(int i = 0; i < this.count; ++i) {
            int from = i - half;
            int to = i + half + 1;
            if(from < 0) {
                from = 0;
            }

            if(to > this.count) {
                to = this.count;
            }

            double sum = 0.0D;

            for(int k = from; k < to; ++k) {
                sum += this.sub2Residuals[k][3];
            }

            averages[i] = sum / (to - from);
            output[i] = this.trend[i] + averages[i];
        }

    }

    /**
     * Residuals are measured against base, so highs and lows hold extremes relative to base rather
     * than prices; output is base plus the short residual average.
     */
    private void smoothBands(int period, double[] base, double[][] residuals, double[] averages, double[] highs, double[] lows, double[] output) {
        for(int i = 0; i < this.count; ++i) {
            residuals[i][0] = this.rawData[i][0] - base[i];
            residuals[i][1] = this.rawData[i][1] - base[i];
            residuals[i][2] = this.rawData[i][2] - base[i];
            residuals[i][3] = this.rawData[i][3] - base[i];
        }

        int rangeHalf = roundHalfUp(period / 2.0D);
        int averageHalf = roundHalfUp(rangeHalf / 8.0D);

        for(int i = 0; i < this.count; ++i) {
            int from = i - averageHalf;
            int to = i + averageHalf + 1;
            if(from < 0) {
                from = 0;
            }

            if(to > this.count) {
                to = this.count;
            }

            double sum = 0.0D;

            for(int k = from; k < to; ++k) {
                sum += residuals[k][3];
            }

            averages[i] = sum / (to - from);
            from = i - rangeHalf;
            to = i + rangeHalf + 1;
            if(from < 0) {
                from = 0;
            }

            if(to > this.count) {
                to = this.count;
            }

            // Reseeding from the window's first row keeps extremes from earlier windows or earlier
            // calls from leaking in.
            this.highValue = residuals[from][1];
            this.lowValue = residuals[from][2];

            for(int k = from; k < to; ++k) {
                this.updateRange(residuals[k]);
            }

            highs[i] = this.highValue;
            lows[i] = this.lowValue;
            output[i] = base[i] + averages[i];
        }

    }

    // Mean and standard deviation of the last 26 closes, shifted 26 rows ahead.
    private void computeStdDev() {
        int i;
        // Rows 0 to 51 start at zero; the loop below then overwrites row 51 (from i = 25), so
        // values begin there.
        for(i = 0; i < 52; ++i) {
            this.sigmaLine[i] = this.meanLine[i] = 0.0D;
        }

        // i runs from 25 to count - 27, so each window of rows i-25 to i is full and the target i
        // + 26 stops at count - 1; i = 25 reads rows 0 to 25 and writes row 51.
        for(i = 25; i < this.count - 26; ++i) {
            double sum = 0.0D;
            double sumSquares = 0.0D;

            for(int k = 0; k < 26; ++k) {
                sum += this.rawData[i - k][3];
                sumSquares += this.rawData[i - k][3] * this.rawData[i - k][3];
            }

            this.meanLine[i + 26] = sum / 26.0D;
            // This is the population deviation: the mean of the squares minus the squared mean,
            // with both divided by 26.
            this.sigmaLine[i + 26] = Math.sqrt(sumSquares / 26.0D - this.meanLine[i + 26] * this.meanLine[i + 26]);
        }

    }

    /**
     * Leaves every array null; only the other constructor computes anything.
     */
    TrendCalculator() {
    }

    /**
     * Raising caps the priority at 10 and lowering floors it at 1, which keeps setPriority inside
     * Thread's allowed range.
     */
    static void adjustPriority(Thread thread, int delta) {
        int priority = thread.getPriority() + delta;
        if(delta > 0) {
            if(priority > 10) {
                priority = 10;
            }
        } else if(priority <= 0) {
            priority = 1;
        }

        thread.setPriority(priority);
    }

    /**
     * Returns 0 for null, 1 when the thread has already finished or joins normally, and 2 if the
     * waiting thread is interrupted; a live thread gets its priority raised by one first.
     */
    static int joinThread(Thread thread, int option) {
        if(thread == null) {
            return 0;
        } else if(!thread.isAlive()) {
            return 1;
        } else {
            adjustPriority(thread, 1);

            try {
                thread.join();
                return 1;
            } catch (InterruptedException e) {
                return 2;
            }
        }
    }
}
