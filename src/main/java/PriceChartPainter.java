/**
 * Draws the price panel from StatsPanel statistics between offset and currentIndex: drawContent
 * widens the value range over the residual triples, the three sub2 series and the plus-and-minus
 * sub40 spread, sets grid lines shifted by smoothed60, and scales each series into the fields
 * drawOverlay then draws in red, blue and purple; drawRangeText adds the matching legend.
 */
final class PriceChartPainter extends ChartPanel {

PriceChartPainter(final StatsPanel chart) { super(chart); this.chart = chart; }
private StatsPanel chart;

final void drawContent() {
	maxValue = chart.stats.sub2Residuals[chart.offset][1];
	minValue = chart.stats.sub2Residuals[chart.offset][2];
for (int i = chart.offset; i < chart.currentIndex; i++) {
	updateRange(chart.stats.sub2Residuals[i]);
	updateMax(chart.stats.sub2Averages[i]);
	updateMax(chart.stats.sub2Highs[i]);
	updateMax(chart.stats.sub2Lows[i]);
	updateMax(chart.sub40Spread(i));
	updateMax(-chart.sub40Spread(i));
}
	range = maxValue - minValue;
	// Grid values are shifted by smoothed60 at currentIndex - 1, so currentIndex must be at
	// least 1.
	computeGridLines(maxValue + chart.stats.smoothed60[chart.currentIndex - 1],
		minValue + chart.stats.smoothed60[chart.currentIndex - 1]);

	scaleRanges(chart.stats.sub2Residuals);
	scaledOpen = scaleValues(chart.stats.sub2Averages);
	scaledClose = scaleValues(chart.stats.sub2Highs);
	scaledHigh = scaleValues(chart.stats.sub2Lows);
// Slots below offset stay 0.0; the same array is filled first with the spread and then with its
// negation.
double[] spreads = new double[chart.currentIndex];
for (int i = chart.offset; i < chart.currentIndex; i++)
	spreads[i] = chart.sub40Spread(i);
	scaledLow = scaleValues(spreads);
for (int i = chart.offset; i < chart.currentIndex; i++)
	spreads[i] = -chart.sub40Spread(i);
	scaledMid = scaleValues(spreads);
}

final void drawOverlay() {
	drawCandles();
	graphics.setColor(chart.redColor); drawCloseLine();
	graphics.setColor(chart.blueColor); drawPolylineFrom(scaledOpen);
	graphics.setColor(chart.blueColor); drawPolylineFrom(scaledClose);
	graphics.setColor(chart.blueColor); drawPolylineFrom(scaledHigh);
	graphics.setColor(chart.purpleColor); drawPolylineFrom(scaledLow);
	graphics.setColor(chart.purpleColor); drawPolylineFrom(scaledMid);
}

final void drawRangeText() {
	// Legend entries sit at x 420, 470 and 520, one per colour used in drawOverlay.
	drawLegendItem(420, "終値", chart.redColor);
	drawLegendItem(470, "平均2", chart.blueColor);
	drawLegendItem(520, "反動", chart.purpleColor);
	super.drawRangeText();
}
}
