final class VolumeChartPainter extends ChartPanel {

VolumeChartPainter(final StatsPanel chart) { super(chart); this.chart = chart; }
private StatsPanel chart;

final void drawContent() {
	// The range starts from columns 1 and 2 of the offset row and is widened over the visible
	// rows.
	maxValue = chart.stats.smoothedBands[chart.offset][1];
	minValue = chart.stats.smoothedBands[chart.offset][2];
for (int i = chart.offset; i < chart.currentIndex; i++) {
	updateRange(chart.stats.smoothedBands[i]);
	updateMax(chart.stats.bandOne[i]);
	updateMax(chart.stats.bandTwo[i]);
	updateMax(chart.stats.bandThree[i]);
	// Both signs are included so the mirrored reaction band fits inside the range.
	updateMax(chart.sub40Spread(i));
	updateMax(-chart.sub40Spread(i));
}
	range = maxValue - minValue;
	// Grid values are shifted by the volume at currentIndex - 1, so currentIndex must be at least
	// 1.
	computeGridLines(maxValue + chart.stats.smoothedTrend[chart.currentIndex - 1],
		minValue + chart.stats.smoothedTrend[chart.currentIndex - 1]);

	scaleRanges(chart.stats.smoothedBands);
	scaledOpen = scaleValues(chart.stats.bandOne);
	scaledClose = scaleValues(chart.stats.bandTwo);
	scaledHigh = scaleValues(chart.stats.bandThree);
// Entries below offset stay 0. The array is refilled with negated values for scaledMid.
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
	graphics.setColor(chart.darkGreenColor); drawPolylineFrom(scaledOpen);
	graphics.setColor(chart.darkGreenColor); drawPolylineFrom(scaledClose);
	graphics.setColor(chart.darkGreenColor); drawPolylineFrom(scaledHigh);
	graphics.setColor(chart.brownColor); drawPolylineFrom(scaledLow);
	graphics.setColor(chart.brownColor); drawPolylineFrom(scaledMid);
}

final void drawRangeText() {
	drawLegendItem(420, "終値", chart.redColor);
	drawLegendItem(470, "平均40", chart.darkGreenColor);
	drawLegendItem(520, "反動", chart.brownColor);
	super.drawRangeText();
}
}
