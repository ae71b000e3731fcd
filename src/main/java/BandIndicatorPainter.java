/**
 * Computes and draws a price chart overlaid with several smoothed series, their band highs and
 * lows, and four standard-deviation bands, all read from the shared StatsPanel. drawContent runs
 * first: it widens the value range over each series from offset up to currentIndex, derives the
 * range and grid lines, then turns each series into a scaled array kept in a field. drawOverlay
 * later draws those fields as polylines, one colour per group, and drawRangeText adds a legend
 * before the base class's own range text. drawOverlay therefore needs drawContent to have filled
 * the fields for the current data.
 */
final class BandIndicatorPainter extends ChartPanel {
    /**
     * These 256-slot arrays only hold until drawContent replaces them with the arrays returned by
     * scaleValues; drawOverlay reads the four band arrays at indices up to visibleCount - 1.
     */
    private double[] sub2LowBand = new double[256];
    private double[] sub3HighBand = new double[256];
    private double[] sub3LowBand = new double[256];
    private double[] sub40HighBand = new double[256];
    private double[] sub40LowBand = new double[256];
    private double[] bandUpper6 = new double[256];
    private double[] bandUpper4 = new double[256];
    private double[] bandUpper2 = new double[256];
    private double[] bandLower2 = new double[256];
    private StatsPanel chart;

    private BandIndicatorPainter(StatsPanel chart, byte marker) {
        super(chart);
        this.chart = chart;
    }

    /**
     * Must run before drawOverlay, because every scaled array that drawOverlay draws is assigned
     * here.
     */
    @Override
    final void drawContent() {
        // Seeds the range from columns 1 and 2 of the first visible row, so the seed comes from
        // real data rather than from zero.
        this.maxValue = this.chart.dataRows[this.chart.offset][1];
        this.minValue = this.chart.dataRows[this.chart.offset][2];

        int row;
        // Price rows go through updateRange and each plotted series through updateMax; the mean
        // and sigma bands are not passed in, so they do not affect the range.
        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            this.updateRange(this.chart.dataRows[row]);
            this.updateMax(this.chart.stats.smoothed60[row]);
            this.updateMax(this.chart.stats.composite2[row]);
            this.updateMax(this.chart.stats.composite3[row]);
            this.updateMax(this.chart.stats.composite40[row]);
            this.updateMax(this.chart.sub2High(row));
            this.updateMax(this.chart.sub2Low(row));
            this.updateMax(this.chart.sub3High(row));
            this.updateMax(this.chart.sub3Low(row));
            this.updateMax(this.chart.sub40High(row));
            this.updateMax(this.chart.sub40Low(row));
        }

        // Range and grid lines are derived only after every row has been seen, before any of the
        // scale calls below.
        this.range = this.maxValue - this.minValue;
        this.computeGridLines(this.maxValue, this.minValue);
        this.scaleRanges(this.chart.dataRows);
        // These four fields hold smoothed60, composite2, composite3 and composite40 in that order,
        // whatever their names suggest.
        this.scaledOpen = this.scaleValues(this.chart.stats.smoothed60);
        this.scaledClose = this.scaleValues(this.chart.stats.composite2);
        this.scaledHigh = this.scaleValues(this.chart.stats.composite3);
        this.scaledLow = this.scaleValues(this.chart.stats.composite40);
        // One buffer of length currentIndex is reused for the six sub-band series and the four
        // sigma bands; each loop rewrites only rows offset to currentIndex - 1, so slots before
        // offset stay 0.0.
        double[] values = new double[this.chart.currentIndex];

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.sub2High(row);
        }

        this.scaledMid = this.scaleValues(values);

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.sub2Low(row);
        }

        this.sub2LowBand = this.scaleValues(values);

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.sub3High(row);
        }

        this.sub3HighBand = this.scaleValues(values);

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.sub3Low(row);
        }

        this.sub3LowBand = this.scaleValues(values);

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.sub40High(row);
        }

        this.sub40HighBand = this.scaleValues(values);

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.sub40Low(row);
        }

        this.sub40LowBand = this.scaleValues(values);

        // The band lines are the mean plus 6, 4 and 2 sigma and the mean minus 2 sigma; mean 100
        // with sigma 3 gives 118, 112, 106 and 94.
        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.stats.meanLine[row] + this.chart.stats.sigmaLine[row] * 6.0D;
        }

        this.bandUpper6 = this.scaleValues(values);

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.stats.meanLine[row] + this.chart.stats.sigmaLine[row] * 4.0D;
        }

        this.bandUpper4 = this.scaleValues(values);

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.stats.meanLine[row] + this.chart.stats.sigmaLine[row] * 2.0D;
        }

        this.bandUpper2 = this.scaleValues(values);

        for(row = this.chart.offset; row < this.chart.currentIndex; ++row) {
            values[row] = this.chart.stats.meanLine[row] - this.chart.stats.sigmaLine[row] * 2.0D;
        }

        this.bandLower2 = this.scaleValues(values);

    }

    /**
     * Candles and the red close line go first, then each series with its band pair in its group
     * colour (blue for 2, green for 3, cyan for 40), so later lines sit on top.
     */
    @Override
    final void drawOverlay() {
        this.drawCandles();
        this.graphics.setColor(this.chart.redColor);
        this.drawCloseLine();
        this.graphics.setColor(this.chart.lightGreenColor);
        this.drawPolylineFrom(this.scaledOpen);
        this.graphics.setColor(this.chart.blueColor);
        this.drawPolylineFrom(this.scaledClose);
        this.graphics.setColor(this.chart.greenColor);
        this.drawPolylineFrom(this.scaledHigh);
        this.graphics.setColor(this.chart.cyanColor);
        this.drawPolylineFrom(this.scaledLow);
        this.graphics.setColor(this.chart.blueColor);
        this.drawPolylineFrom(this.scaledMid);
        this.graphics.setColor(this.chart.blueColor);
        this.drawPolylineFrom(this.sub2LowBand);
        this.graphics.setColor(this.chart.greenColor);
        this.drawPolylineFrom(this.sub3HighBand);
        this.graphics.setColor(this.chart.greenColor);
        this.drawPolylineFrom(this.sub3LowBand);
        this.graphics.setColor(this.chart.cyanColor);
        this.drawPolylineFrom(this.sub40HighBand);
        this.graphics.setColor(this.chart.cyanColor);
        this.drawPolylineFrom(this.sub40LowBand);
        this.graphics.setColor(this.chart.bollingerColor);
        // バンドは52本目から描く
        int[] xs = new int[204];
        int[] upper6 = new int[204];
        int[] upper4 = new int[204];
        int[] upper2 = new int[204];
        int[] lower2 = new int[204];
        // The 204 slots hold rows 52 to 255, so visibleCount must not exceed 256.
        for(int row = 52; row < this.chart.visibleCount; ++row) {
            xs[row - 52] = this.pixelX[row];
            // Pixel y is value*drawHeight + yOffset, truncated toward zero by the int cast.
            upper6[row - 52] = (int)(this.bandUpper6[row] * this.drawHeight + this.yOffset);
            upper4[row - 52] = (int)(this.bandUpper4[row] * this.drawHeight + this.yOffset);
            upper2[row - 52] = (int)(this.bandUpper2[row] * this.drawHeight + this.yOffset);
            lower2[row - 52] = (int)(this.bandLower2[row] * this.drawHeight + this.yOffset);
        }
        // Each polyline takes visibleCount - 52 points, which matches the slots filled above;
        // visibleCount 120 draws 68 points, for rows 52 to 119.
        this.graphics.drawPolyline(xs, upper6, this.chart.visibleCount - 52);
        this.graphics.drawPolyline(xs, upper4, this.chart.visibleCount - 52);
        this.graphics.drawPolyline(xs, upper2, this.chart.visibleCount - 52);
        this.graphics.drawPolyline(xs, lower2, this.chart.visibleCount - 52);
    }

    /**
     * Legend entries sit 50 pixels apart, from x 420 to 670, and reuse the colours chosen in
     * drawOverlay, so a colour change has to be made in both places.
     */
    @Override
    final void drawRangeText() {
        this.drawLegendItem(420, "終値", this.chart.redColor);
        this.drawLegendItem(470, "合成", this.chart.lightGreenColor);
        this.drawLegendItem(520, "合成40", this.chart.cyanColor);
        this.drawLegendItem(570, "合成2", this.chart.blueColor);
        this.drawLegendItem(620, "合成3", this.chart.greenColor);
        this.drawLegendItem(670, "Bol", this.chart.bollingerColor);
        super.drawRangeText();
    }

    /**
     * Delegates to the private constructor, which hands the panel to the base class and also keeps
     * it for data, stats and colours.
     */
    BandIndicatorPainter(StatsPanel chart) {
        this(chart, (byte)0);
    }
}
