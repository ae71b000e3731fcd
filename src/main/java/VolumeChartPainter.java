/**
 * Draws the sub40 statistics panel: drawContent widens the range over the sub40 residual triples,
 * averages, highs, lows and the plus-and-minus spread from offset up to currentIndex, computes
 * grid lines shifted by smoothedTrend at the last index, and scales each series into fields that
 * drawOverlay draws, cyan for the three sub40 series and purple for the spreads; drawRangeText
 * labels the colours.
 */
final class VolumeChartPainter extends ChartPanel {

VolumeChartPainter(final StatsPanel chart) { super(chart); this.chart = chart; }
private StatsPanel chart;

final void drawContent() {
	maxValue = chart.stats.sub40Residuals[chart.offset][1];
	minValue = chart.stats.sub40Residuals[chart.offset][2];
for (int i = chart.offset; i < chart.currentIndex; i++) {
	updateRange(chart.stats.sub40Residuals[i]);
	updateMax(chart.stats.sub40Averages[i]);
	updateMax(chart.stats.sub40Highs[i]);
	updateMax(chart.stats.sub40Lows[i]);
	updateMax(chart.sub40Spread(i));
	updateMax(-chart.sub40Spread(i));
}
	range = maxValue - minValue;
	// Grid values are shifted by smoothedTrend at currentIndex - 1, so currentIndex must be at least
	// 1.
	computeGridLines(maxValue + chart.stats.smoothedTrend[chart.currentIndex - 1],
		minValue + chart.stats.smoothedTrend[chart.currentIndex - 1]);

	scaleRanges(chart.stats.sub40Residuals);
	scaledOpen = scaleValues(chart.stats.sub40Averages);
	scaledClose = scaleValues(chart.stats.sub40Highs);
	scaledHigh = scaleValues(chart.stats.sub40Lows);
// Slots below offset stay 0.0, and the second pass overwrites the spread with its negation in the
// same array.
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
	graphics.setColor(chart.cyanColor); drawPolylineFrom(scaledOpen);
	graphics.setColor(chart.cyanColor); drawPolylineFrom(scaledClose);
	graphics.setColor(chart.cyanColor); drawPolylineFrom(scaledHigh);
	graphics.setColor(chart.purpleColor); drawPolylineFrom(scaledLow);
	graphics.setColor(chart.purpleColor); drawPolylineFrom(scaledMid);
}

final void drawRangeText() {
	// Red marks the close line, cyan the three sub40 series and purple the two spreads.
	drawLegendItem(420, "終値", chart.redColor);
	drawLegendItem(470, "平均40", chart.cyanColor);
	drawLegendItem(520, "反動", chart.purpleColor);
	super.drawRangeText();
}
}
