final class PriceChartPainter extends ChartPanel {

PriceChartPainter(final StatsPanel chart) { super(chart); this.chart = chart; }
private StatsPanel chart;

final void drawContent() {
	// The range starts from columns 1 and 2 of the offset row and is widened over rows offset to
	// currentIndex - 1.
	maxValue = chart.stats.priceHighs[chart.offset][1];
	minValue = chart.stats.priceHighs[chart.offset][2];
for (int i = chart.offset; i < chart.currentIndex; i++) {
	updateRange(chart.stats.priceHighs[i]);
	updateMax(chart.stats.priceLows[i]);
	updateMax(chart.stats.priceOpens[i]);
	updateMax(chart.stats.priceCloses[i]);
	// Both signs of the spread are included so the mirrored band drawn from scaledMid stays inside
	// the range.
	updateMax(StatsPanel.sub40Spread(chart, i));
	updateMax(-StatsPanel.sub40Spread(chart, i));
}
	range = maxValue - minValue;
	// Grid values are shifted by the last price at currentIndex - 1, so currentIndex must be at
	// least 1.
	computeGridLines(maxValue + chart.stats.priceLasts[chart.currentIndex - 1],
		minValue + chart.stats.priceLasts[chart.currentIndex - 1]);

	scaleRanges(chart.stats.priceHighs);
	scaledOpen = scaleValues(chart.stats.priceLows);
	scaledClose = scaleValues(chart.stats.priceOpens);
	scaledHigh = scaleValues(chart.stats.priceCloses);
// Sized to currentIndex, so entries below offset stay 0. The same array is refilled with the
// negated spread for scaledMid.
double[] mv40 = new double[chart.currentIndex];
for (int i = chart.offset; i < chart.currentIndex; i++)
	mv40[i] = StatsPanel.sub40Spread(chart, i);
	scaledLow = scaleValues(mv40);
for (int i = chart.offset; i < chart.currentIndex; i++)
	mv40[i] = -StatsPanel.sub40Spread(chart, i);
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
