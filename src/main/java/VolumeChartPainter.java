final class VolumeChartPainter extends ChartPanel {

VolumeChartPainter(final StatsPanel chart) { super(chart); this.chart = chart; }
private StatsPanel chart;

final void drawContent() {
	// The range starts from columns 1 and 2 of the offset row and is widened over the visible
	// rows.
	maxValue = chart.stats.volHighs[chart.offset][1];
	minValue = chart.stats.volHighs[chart.offset][2];
for (int i = chart.offset; i < chart.currentIndex; i++) {
	updateRange(chart.stats.volHighs[i]);
	updateMax(chart.stats.volLows[i]);
	updateMax(chart.stats.volOpens[i]);
	updateMax(chart.stats.volCloses[i]);
	// Both signs are included so the mirrored reaction band fits inside the range.
	updateMax(chart.reactionSpread(i));
	updateMax(-chart.reactionSpread(i));
}
	range = maxValue - minValue;
	// Grid values are shifted by the volume at currentIndex - 1, so currentIndex must be at least
	// 1.
	computeGridLines(maxValue + chart.stats.volLasts[chart.currentIndex - 1],
		minValue + chart.stats.volLasts[chart.currentIndex - 1]);

	scaleRanges(chart.stats.volHighs);
	scaledOpen = scaleValues(chart.stats.volLows);
	scaledClose = scaleValues(chart.stats.volOpens);
	scaledHigh = scaleValues(chart.stats.volCloses);
// Entries below offset stay 0. The array is refilled with negated values for scaledMid.
double[] mv40 = new double[chart.currentIndex];
for (int i = chart.offset; i < chart.currentIndex; i++)
	mv40[i] = chart.reactionSpread(i);
	scaledLow = scaleValues(mv40);
for (int i = chart.offset; i < chart.currentIndex; i++)
	mv40[i] = -chart.reactionSpread(i);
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
