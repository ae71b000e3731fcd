final class PriceChartPainter extends ChartPanel {

PriceChartPainter(final StatsPanel chart) { super(chart); this.chart = chart; }
private StatsPanel chart;

final void drawContent() {
	// The range starts from columns 1 and 2 of the offset row and is widened over rows offset to
	// currentIndex - 1.
	maxValue = chart.stats.residuals4[chart.offset][1];
	minValue = chart.stats.residuals4[chart.offset][2];
for (int i = chart.offset; i < chart.currentIndex; i++) {
	updateRange(chart.stats.residuals4[i]);
	updateMax(chart.stats.bandFive[i]);
	updateMax(chart.stats.bandSix[i]);
	updateMax(chart.stats.bandSeven[i]);
	// Both signs of the spread are included so the mirrored band drawn from scaledMid stays inside
	// the range.
	updateMax(chart.sub40Spread(i));
	updateMax(-chart.sub40Spread(i));
}
	range = maxValue - minValue;
	// Grid values are shifted by the last price at currentIndex - 1, so currentIndex must be at
	// least 1.
	computeGridLines(maxValue + chart.stats.smoothed60[chart.currentIndex - 1],
		minValue + chart.stats.smoothed60[chart.currentIndex - 1]);

	scaleRanges(chart.stats.residuals4);
	scaledOpen = scaleValues(chart.stats.bandFive);
	scaledClose = scaleValues(chart.stats.bandSix);
	scaledHigh = scaleValues(chart.stats.bandSeven);
// Sized to currentIndex, so entries below offset stay 0. The same array is refilled with the
// negated spread for scaledMid.
double[] mv40 = new double[chart.currentIndex];
for (int i = chart.offset; i < chart.currentIndex; i++)
	mv40[i] = chart.sub40Spread(i);
	scaledLow = scaleValues(mv40);
for (int i = chart.offset; i < chart.currentIndex; i++)
	mv40[i] = -chart.sub40Spread(i);
	scaledMid = scaleValues(mv40);
}

final void drawOverlay() {
	drawCandles();
	graphics.setColor(chart.redColor); drawCloseLine();
	graphics.setColor(chart.grayColor); drawPolylineFrom(scaledOpen);
	graphics.setColor(chart.grayColor); drawPolylineFrom(scaledClose);
	graphics.setColor(chart.grayColor); drawPolylineFrom(scaledHigh);
	graphics.setColor(chart.brownColor); drawPolylineFrom(scaledLow);
	graphics.setColor(chart.brownColor); drawPolylineFrom(scaledMid);
}

final void drawRangeText() {
	drawLegendItem(420, "終値", chart.redColor);
	drawLegendItem(470, "平均2", chart.grayColor);
	drawLegendItem(520, "反動", chart.brownColor);
	super.drawRangeText();
}
}
