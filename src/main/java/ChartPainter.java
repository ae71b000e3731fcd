/**
 * Works out and draws a residual chart for a StatsPanel over the visible rows from chart.offset up
 * to currentIndex. drawContent sets maxValue and minValue from the residuals, the three averages
 * and the spread taken with both signs. It then scales the residual ranges and five band series
 * into the band fields. drawOverlay later paints candles, a close line and those five stored
 * bands, so drawContent must run first. drawRangeText adds three legend entries and then calls the
 * inherited text drawing.
 */
@SuppressWarnings("serial")
final class ChartPainter extends ChartPanel {
	private StatsPanel chart;
	private double[] upperBand = new double[256];
	private double[] middleBand = new double[256];
	private double[] lowerBand = new double[256];
	private double[] gainBand = new double[256];
	private double[] lossBand = new double[256];
	
	/**
	 * コンストラクタ
	 * @param c 親
	 */
	ChartPainter(StatsPanel c) {
		super(c);
		chart = c;
	}
	
	/**
	 * 表示範囲と描画値の計算
	 */
	@Override
	final void drawContent() {
		// The range starts from elements 1 and 2 of the residual row at offset, so that row must
		// exist. The loop then passes every visible row and band value through updateRange and
		// updateMax.
		maxValue = this.chart.stats.sub3Residuals[this.chart.offset][1];
		minValue = this.chart.stats.sub3Residuals[this.chart.offset][2];

		for (int index = this.chart.offset; index < this.chart.currentIndex; index++) {
			updateRange(this.chart.stats.sub3Residuals[index]);
			updateMax(this.chart.stats.sub3Highs[index]);
			updateMax(this.chart.stats.sub3Averages[index]);
			updateMax(this.chart.stats.sub3Lows[index]);
			updateMax(this.chart.sub3Spread(index));
			// The spread is passed with both signs so the range also covers the mirrored loss
			// band.
			updateMax(-this.chart.sub3Spread(index));
		}

		range = maxValue - minValue;
		// Grid lines use the range shifted by composite2 at currentIndex-1. The plotted series
		// below are scaled against the unshifted range.
		computeGridLines(maxValue+this.chart.stats.composite2[this.chart.currentIndex-1], minValue+this.chart.stats.composite2[this.chart.currentIndex-1]);

		scaleRanges(this.chart.stats.sub3Residuals);

		upperBand = scaleValues(this.chart.stats.sub3Highs);

		middleBand = scaleValues(this.chart.stats.sub3Averages);

		lowerBand = scaleValues(this.chart.stats.sub3Lows);

		// Sized to currentIndex but filled only from offset, so earlier entries stay 0. The loss
		// band reuses the array by overwriting the same indices.
		double values[] = new double[this.chart.currentIndex];
		for (int index = this.chart.offset; index < this.chart.currentIndex; index++) {
			values[index] = this.chart.sub3Spread(index);
		}
		gainBand = scaleValues(values);

		for (int index = this.chart.offset; index < this.chart.currentIndex; index++) {
			values[index] = -this.chart.sub3Spread(index);
		}
		lossBand = scaleValues(values);
	}
	
	/**
	 * チャート描画
	 */
	@Override
	final void drawOverlay() {
		// Later calls paint over earlier ones: candles go at the bottom, then the close line, then
		// the bands.
		drawCandles();

		graphics.setColor(this.chart.redColor);
		drawCloseLine();

		graphics.setColor(this.chart.greenColor);
		drawPolylineFrom(upperBand);

		graphics.setColor(this.chart.greenColor);
		drawPolylineFrom(middleBand);

		graphics.setColor(this.chart.greenColor);
		drawPolylineFrom(lowerBand);

		graphics.setColor(this.chart.purpleColor);
		drawPolylineFrom(gainBand);

		graphics.setColor(this.chart.purpleColor);
		drawPolylineFrom(lossBand);
	}
	
	/**
	 * 凡例描画
	 */
	@Override
	final void drawRangeText() {
		// Legend entries sit 50 apart horizontally and are drawn before the inherited range text.
		drawLegendItem(420, "終値", this.chart.redColor);
		drawLegendItem(470, "平均3", this.chart.greenColor);
		drawLegendItem(520, "反動", this.chart.purpleColor);
		super.drawRangeText();
	}
}
