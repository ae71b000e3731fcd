/*
 * Builds the view for one span. The constructor takes one of three series from chart.current by
 * spanIndex, fills a read-only text tab with the latest prices, band values and one-step
 * projections, then adds four chart tabs and a row of navigation buttons around a slider. The
 * navigation listeners shown end in moveTo, which clamps a target and sets the slider. Slider
 * changes go to a ChartRefreshListener2, and applySliderValue reads the slider back into
 * currentIndex and calls recomputeRange. recomputeRange rebuilds stats, the visible window
 * (offset, visibleCount) and the x-fraction arrays kept in this panel's fields, and the band
 * accessors combine the stats centre lines with their offset arrays.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

/**
 * チャートを表示する箱
 */
final class StatsPanel extends JPanel {
    private JTabbedPane tabPane;
    /**
     * These are kept as fields so that applySliderValue can set active on each of the four chart
     * tabs.
     */
    private ChartPanel chartTab, sub40Tab, sub2Tab, sub3Tab;

    /**
     * Labels indexed by spanIndex 0 to 2, used as the prefix of the status text.
     */
    private static String[] periodNames = {"日足","週足","月足"};

    final Color background = new Color(0xF8F8EC);
    final Color redColor = new Color(0xFF4070);
    final Color lightGreenColor = new Color(0xA0F070);
    final Color blueColor = new Color(0x8080F0);
    final Color greenColor = new Color(0x700FF28);
    final Color purpleColor = new Color(0xB030F0);
    final Color cyanColor = new Color(0x50D0D0);
    final Color bollingerColor = new Color(0xB030F0);
    final Color blackColor = new Color(0x000000);
    final Color lightGrayColor = new Color(0xCCCCCC);
    final Color silverColor = new Color(0xBBCCDD);
    final Color dimGrayColor = new Color(0x666666);
    final Color paleColor = new Color(0xE8E8FE);

    final Font labelFont = new Font("TimesRoman",Font.ITALIC,11);
    final int textSize=11*"    山田太郎(山田商事企画)".length()*7/6;

    /**
     * recordCount is the number of rows of the span in use. currentIndex is the slider position,
     * is the count of leading rows that stats covers, and starts at recordCount.
     */
    int recordCount, currentIndex;
    /**
     * Rows of the span's price series: columns 0 to 2 are printed as S, H and L, and column 3 as
     * the last value.
     */
    double[][] dataRows;
    /**
     * Dates parallel to dataRows, read from row offset up to row recordCount-1.
     */
    String[] dates;
    /**
     * Rebuilt by recomputeRange over the first currentIndex rows; the band accessors index its
     * arrays by row.
     */
    TrendCalculator stats;
    /**
     * The visible window: at most 256 rows, ending at currentIndex and starting at row offset.
     */
    int visibleCount, offset;

    /** コンテンツが表示される前に表示されるスプラッシュ */
    WaitGlassPane chartWindow;

    /** 各pane共通のrange index */
    VLineFinder rangeInfo;

    /**
     * Its value feeds currentIndex, and within this class only moveTo sets it after construction.
     */
    JSlider slider;
    /**
     * Vertical line positions as fractions of the window width, one per rangeInfo entry; the array
     * has only 30 slots.
     */
    double[] xPositions;
    /**
     * Fraction of the window width for each visible row index, from 0 to 1; its 256 slots match
     * the largest visibleCount.
     */
    double[] xRatios;
    /**
     * Row 0 holds left and row 1 right boundary fractions, with one column each for the thresholds
     * 7.5, 20 and 30.
     */
    double[][] boundsRatios;
    /**
     * Counts tickWatchdog calls since the last resetWatchdog.
     */
    int watchdogCount;

    /**
     * 指定期間のデータで初期化。
     */
    public StatsPanel(MoneyChart chart, final int spanIndex) {
        super();
        // Per-span amounts subtracted from the stored count; together with a checkTable entry they
        // set recordCount.
        final int[] periodLengths = {365, 2555, 3480};
        xPositions = new double[30];
        xRatios = new double[256];
        boundsRatios = new double[2][3];
        // The splash stays visible for the whole construction and is hidden on both exits: the
        // early No Data return and the normal end.
        this.chartWindow = chart.splash;
        chartWindow.setVisible(true);
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        setBackground(background);
        // This call comes before any of chart.current's counts, prices or dates are read below.
        chart.current.awaitUpdate(spanIndex+1);
        String spanName = periodNames[spanIndex];
        JTextArea leftPane = new JTextArea();
        leftPane.setBackground(background);
        leftPane.setEditable(false);
        // recordCount is the span's stored count, less periodLengths[spanIndex], plus the
        // checkTable entry chosen by spanIndex and the low four bits of LicenseKey.key.
        recordCount = chart.current.counts[spanIndex]-periodLengths[spanIndex] +
                MoneyChart.checkTable[spanIndex+(int)(LicenseKey.key&0xFL)];
        // A pending quote on span 0 adds one row to the count.
        if (spanIndex == 0 && chart.current.pendingDate != null) recordCount++;
        // With no rows the panel holds only the status text, added under the name 状態, and tabPane,
        // the slider and the chart tabs are never created.
        if (recordCount <= 0) {
            if (chart.current.error != null)
                chart.extractLabel.setText(spanName+":No Data;"+chart.current.error);
            else
                chart.extractLabel.setText(spanName+":No Data");
            leftPane.append(chart.extractLabel.getText()+"\n");
            add("状態", leftPane); chartWindow.setVisible(false);
            return;
        }
        // Starts at the newest row, so the first view shows the latest window.
        currentIndex = recordCount;
        this.dataRows = chart.current.prices[spanIndex];
        dates = chart.current.dates[spanIndex];
        String labelText = spanName+":"+recordCount+"件";
        // recomputeRange reads dataRows and dates, so both must be set first. It sets offset,
        // which the date range line and the slider minimum read below.
        chart.extractLabel.setText(labelText); recomputeRange();
        leftPane.append(chart.current.label+"("+chart.current.symbol+")\n");
        leftPane.append(labelText+"\n");
        // With a pending quote the summary shows the quote's values; otherwise it shows the last
        // stored row's.
        if (chart.current.pendingDate != null) {
            leftPane.append("最新="+chart.current.pendingPrices[3]+" ");
            leftPane.append("("+chart.current.pendingDate+" "+chart.current.pendingTime+")");
            leftPane.append(" S="+chart.current.pendingPrices[0]+", "
                    +"H="+chart.current.pendingPrices[1]+", "
                    +"L="+chart.current.pendingPrices[2]+"\n");
        } else {
            leftPane.append("最終="+dataRows[recordCount-1][3]+" ");
            leftPane.append("("+dates[recordCount-1]+")");
            leftPane.append(" S="+dataRows[recordCount-1][0]+", "
                    +"H="+dataRows[recordCount-1][1]+", "
                    +"L="+dataRows[recordCount-1][2]+"\n");
        }
        // Date range of the first visible window, from row offset to the last row.
        leftPane.append("["+dates[offset]+"～"+dates[recordCount-1]+"]\n\n");
        // Shows last*2 - previous as a one-step projection, e.g. 100 after 96 gives 104. A single
        // record is its own previous row, so its projection is itself.
        int previous = Math.max(recordCount-2, 0);
        leftPane.append("終値 =" + formatValue(dataRows[recordCount-1][3]));
        leftPane.append(" → " + formatValue(dataRows[recordCount-1][3]*2 -
                dataRows[previous][3]) + "\n");
        leftPane.append("\n");
        // Each band line prints low ～ high at the last row, then in parentheses each edge
        // projected the same way as the close.
        leftPane.append("sub40 =" + formatValue(sub40Low(recordCount-1)));
        leftPane.append(" ～ " + formatValue(sub40High(recordCount-1)) + "\n");
        leftPane.append("       (" + formatValue(sub40Low(recordCount-1) * 2 -
                sub40Low(previous)));
        leftPane.append(" ～ " + formatValue(sub40High(recordCount-1) * 2 -
                sub40High(previous)) + ")\n");
        leftPane.append("\n");
        leftPane.append("sub2  =" + formatValue(sub2Low(recordCount-1)));
        leftPane.append(" ～ " + formatValue(sub2High(recordCount-1)) + "\n");
        leftPane.append("       (" + formatValue(sub2Low(recordCount-1) * 2 -
                sub2Low(previous)));
        leftPane.append(" ～ " + formatValue(sub2High(recordCount-1) * 2 -
                sub2High(previous)) + ")\n");
        leftPane.append("\n");
        leftPane.append("sub2x =" + formatValue(sub2xLow(recordCount-1)));
        leftPane.append(" ～ " + formatValue(sub2xHigh(recordCount-1)) + "\n");
        leftPane.append("       (" + formatValue(sub2xLow(recordCount-1) * 2 -
                sub2xLow(previous)));
        leftPane.append(" ～ " + formatValue(sub2xHigh(recordCount-1) * 2 -
                sub2xHigh(previous)) + ")\n");
        leftPane.append("\n");
        leftPane.append("sub3  =" + formatValue(sub3Low(recordCount-1)));
        leftPane.append(" ～ " + formatValue(sub3High(recordCount-1)) + "\n");
        leftPane.append("       (" + formatValue(sub3Low(recordCount-1) * 2 -
                sub3Low(previous)));
        leftPane.append(" ～ " + formatValue(sub3High(recordCount-1) * 2 -
                sub3High(previous)) + ")\n");
        leftPane.append("\n");
        leftPane.append("sub3x =" + formatValue(sub3xLow(recordCount-1)));
        leftPane.append(" ～ " + formatValue(sub3xHigh(recordCount-1)) + "\n");
        leftPane.append("       (" + formatValue(sub3xLow(recordCount-1) * 2 -
                sub3xLow(previous)));
        leftPane.append(" ～ " + formatValue(sub3xHigh(recordCount-1) * 2 -
                sub3xHigh(previous)) + ")\n");
        // Each level is meanLine plus a multiple of sigmaLine at the last row; for example mean
        // 100 and sigma 5 give 130 for 6σ and 90 for -2σ.
        if (this.recordCount >= 52) { 
            leftPane.append("\n");
            leftPane.append(" 6σ ="+formatValue(stats.meanLine[recordCount-1]+stats.sigmaLine[recordCount-1]*6)+",");
            leftPane.append(" 4σ ="+formatValue(stats.meanLine[recordCount-1]+stats.sigmaLine[recordCount-1]*4)+",");
            leftPane.append(" 2σ ="+formatValue(stats.meanLine[recordCount-1]+stats.sigmaLine[recordCount-1]*2)+",");
            leftPane.append("-2σ ="+formatValue(stats.meanLine[recordCount-1]+stats.sigmaLine[recordCount-1]*-2)+"\n");
        }
        // Five tabs in order: the status text, then four ChartPanel subclasses, each built with
        // this panel.
        tabPane = new JTabbedPane();
        tabPane.add("範囲", leftPane);
        tabPane.add("主図", chartTab = new BandIndicatorPainter(this));
        tabPane.add("sub40", sub40Tab = new VolumeChartPainter(this));
        tabPane.add("sub2", sub2Tab = new PriceChartPainter(this));
        tabPane.add("sub3", sub3Tab = new ChartPainter(this));
        JButton button;
        Insets margin = new Insets(0,0,0,0);
        // Navigation buttons, each with a listener that holds this panel; the >>> and >| listeners
        // reach the slider through moveTo.
        button = new JButton("<<<");
            button.setForeground(new Color(0,0,255));
            button.setMargin(margin);
            button.addActionListener(new LargeStepListener(this));
        JButton button1 = new JButton("<<");
            button1.setForeground(new Color(0,0,255));
            button1.setMargin(margin);
            button1.addActionListener(new SmallStepListener(this));
        JButton button2 = new JButton("<");
            button2.setForeground(new Color(0,0,255));
            button2.setMargin(margin);
            button2.addActionListener(new ZoomOutListener(this));
        // The range is fixed here, from offset+1 to recordCount, and the slider starts at
        // currentIndex.
        slider = new JSlider(
                JSlider.HORIZONTAL,
                offset + 1,
                recordCount,
                currentIndex);
            slider.setOpaque(false);
            slider.setExtent(1);
            slider.addChangeListener(new ChartRefreshListener2(this));
        JButton button3 = new JButton(">");
            button3.setForeground(new Color(0,0,255));
            button3.setMargin(margin);
            button3.addActionListener(new StepForwardListener(this));
        JButton button4 = new JButton(">>");
            button4.setForeground(new Color(0,0,255));
            button4.setMargin(margin);
            button4.addActionListener(new JumpForwardListener(this));
        JButton button5 = new JButton(">>>");
            button5.setForeground(new Color(0,0,255));
            button5.setMargin(margin);
            button5.addActionListener(new JumpForwardListener2(this));
        JButton button6 = new JButton(">|");
            button6.setForeground(new Color(0,0,255));
            button6.setMargin(margin);
            button6.addActionListener(new JumpToEndListener(this));
        // The buttons chain leftward from the panel's top-right corner: each EAST edge meets the
        // WEST edge of the component to its right, and the slider sits 9 pixels lower.
        layout.putConstraint(SpringLayout.NORTH, button6, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, button6, 0, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.NORTH, button5, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, button5, 0, SpringLayout.WEST, button6);
        layout.putConstraint(SpringLayout.NORTH, button4, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, button4, 0, SpringLayout.WEST, button5);
        layout.putConstraint(SpringLayout.NORTH, button3, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, button3, 0, SpringLayout.WEST, button4);
        layout.putConstraint(SpringLayout.NORTH, slider, 9, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, slider, 0, SpringLayout.WEST, button3);
        layout.putConstraint(SpringLayout.NORTH, button2, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, button2, 0, SpringLayout.WEST, slider);
        layout.putConstraint(SpringLayout.NORTH, button1, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, button1, 0, SpringLayout.WEST, button2);
        layout.putConstraint(SpringLayout.NORTH, button, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, button, 0, SpringLayout.WEST, button1);
        // These are added before tabPane, so in Swing z-order they sit above it where they overlap
        // its top edge.
        add(button);
        add(button1);
        add(button2);
        add(slider);
        add(button3);
        add(button4);
        add(button5);
        add(button6);
        // tabPane is pinned to all four edges and fills the whole panel.
        layout.putConstraint(SpringLayout.NORTH,tabPane, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.SOUTH,tabPane, 0, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.WEST, tabPane, 0, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, tabPane, 0, SpringLayout.EAST, this);
        add(tabPane);

        chartWindow.setVisible(false); // コンテンツ更新完了
    }

    /**
     * スライダーを指定位置へ移動(範囲内に収める)
     */
    final void moveTo(int nTarget) {
        // For example, with offset 44 a target of 10 becomes 45, and with recordCount 300 a target
        // of 325 becomes 300.
        if (nTarget <= offset) {
            nTarget = offset + 1;
        } else {
            if (recordCount < nTarget) nTarget = recordCount;
        }
        slider.setValue(nTarget);
    }

    /**
     * スライダー位置で再計算し、表示中のタブを再描画
     */
    final void applySliderValue() {
        // currentIndex must be set before recomputeRange runs, because stats and the window are
        // derived from it.
        currentIndex = slider.getValue();
        recomputeRange();
        // All four chart tabs get active set, but only the selected component is repainted here.
        chartTab.active = true;
        sub40Tab.active = true;
        sub2Tab.active = true;
        sub3Tab.active = true;
        tabPane.getSelectedComponent().repaint();
    }

    /**
     * stats と VLineFinder を再計算
     */
    private void recomputeRange() {
        // stats covers rows 0 to currentIndex-1.
        stats = new TrendCalculator(currentIndex, dataRows);
        // For example, currentIndex 300 gives visibleCount 256 and offset 44, while currentIndex
        // 100 gives 100 and 0.
        if (currentIndex > 256) {
            visibleCount = 256;
            offset = currentIndex - 256;
        } else {
            visibleCount = currentIndex;
            offset = 0;
        }
        rangeInfo = new VLineFinder(dates, offset, currentIndex);
        // These locals are doubles, and the local offset shadows the field, so the divisions below
        // are floating point; length is the last window index.
        double length = visibleCount - 1, offset = this.offset;
        if (rangeInfo.count > 0) {
            // Maps each line's row index into the window as a fraction from 0 to 1; for example
            // offset 44, length 255 and a line at row 172 give 128/255, about 0.502.
            for (int idx = 0; idx < rangeInfo.count; ++idx) {
                xPositions[idx] = (rangeInfo.lineIndices[idx] - offset) / length;
            }
        }
        // xRatios[i] is i over length, so the last visible row maps to 1; with a single visible
        // row the loop does not run.
        xRatios[0] = 0;
        for (int idx = 1; idx < visibleCount; ++idx) {
            xRatios[idx] = (idx) / length;
        }
        // A left bound is the threshold past offset over length, and the right bound mirrors it
        // from the end; for example offset 0, length 255 and threshold 20 give 20/255 and 235/255.
        if (7.5 > offset) boundsRatios[0][0] = (7.5 - offset) / length;
        boundsRatios[1][0] = (length - 7.5) / length;
        if (20 > offset) boundsRatios[0][1] = (20 - offset) / length;
        boundsRatios[1][1] = (length - 20) / length;
        if (30 > offset) boundsRatios[0][2] = (30 - offset) / length;
        boundsRatios[1][2] = (length - 30) / length;
    }

    /**
     * sub2 band edges are smoothed60 plus the sub2Highs or sub2Lows value at row i; the lows are
     * added, so an edge below the centre comes from a negative entry.
     */
    final double sub2High(int i) {
        return stats.smoothed60[i] + stats.sub2Highs[i];
    }

    final double sub2Low(int i) {
        return stats.smoothed60[i] + stats.sub2Lows[i];
    }

    /**
     * sub3 edges sit on composite2 in the same way.
     */
    final double sub3High(int i) {
        return stats.composite2[i] + stats.sub3Highs[i];
    }

    final double sub3Low(int i) {
        return stats.composite2[i] + stats.sub3Lows[i];
    }

    /**
     * sub40 edges sit on smoothedTrend in the same way.
     */
    final double sub40High(int i) {
        return stats.smoothedTrend[i] + stats.sub40Highs[i];
    }

    final double sub40Low(int i) {
        return stats.smoothedTrend[i] + stats.sub40Lows[i];
    }

    /**
     * Half the band width, e.g. sub40Highs 3 and sub40Lows -1 give 2.
     */
    final double sub40Spread(int i) {
        return (stats.sub40Highs[i] - stats.sub40Lows[i]) / 2;
    }

    /**
     * Half the sub3 band width, used by sub3xHigh and sub3xLow.
     */
    final double sub3Spread(int i) {
        return (stats.sub3Highs[i] - stats.sub3Lows[i]) / 2;
    }

    /**
     * A symmetric band around smoothed60 using sub40's half-width; for example smoothed60 100 and
     * spread 2 give 98 to 102.
     */
    private double sub2xHigh(int i) {
        return stats.smoothed60[i] + sub40Spread(i);
    }

    private double sub2xLow(int i) {
        return stats.smoothed60[i] - sub40Spread(i);
    }

    /**
     * A symmetric band around composite2 using sub3's half-width.
     */
    private double sub3xHigh(int i) {
        return stats.composite2[i] + sub3Spread(i);
    }

    private double sub3xLow(int i) {
        return stats.composite2[i] - sub3Spread(i);
    }

    /**
     * 値を有効桁で返す
     */
    static String formatValue(double value) {
        String string;
        // Values between -10 and 10 keep up to 3 decimals, others 2, rounded by adding .5 and
        // dropping trailing zeros. Example: 3.14159 gives "3.142" and 25.5 gives "25.5". A negative
        // value is its magnitude with a minus sign.
        if (value < 0) return "-" + formatValue(-value);
        if (!(value <= -10) && !(10 <= value)) {
            // Rounding is applied once to the scaled value, so a carry reaches the integer part:
            // 9.9996 scales to 10000.1, giving integer 10 and fraction 0, so the result is "10".
            double scaled = value * 1000 + .5;
            long integer = (long) (scaled / 1000);
            string = String.valueOf(integer);
            long fraction;
            // Fraction digits are emitted one at a time and stop once the remainder is zero; for
            // example fraction 305 gives ".305" and 300 gives ".3".
            if ((fraction = (long) (scaled - integer * 1000.0)) > 0) {
                string += "." + String.valueOf(fraction / 100);
                if ((fraction %= 100) > 0) {
                    string += String.valueOf(fraction / 10);
                    if ((fraction %= 10) > 0)
                        string += String.valueOf(fraction);
                }
            }
        } else {
            // The same scheme with two places: 123.456 scales to 12346.1, giving integer 123 and
            // fraction 46, so the result is "123.46".
            double scaled = value * 100 + .5;
            long integer = (long) (scaled / 100);
            string = String.valueOf(integer);
            long fraction;
            if ((fraction = (long) (scaled - integer * 100.0)) > 0) {
                string += "." + String.valueOf(fraction / 10);
                if ((fraction %= 10) > 0)
                    string += String.valueOf(fraction);
            }
        }
        return string;
    }

    /**
     * Half the sub2 band width, computed the same way as sub40Spread.
     */
    final double sub2Spread(int i) {
        return (stats.sub2Highs[i] - stats.sub2Lows[i]) / 2;
    }

    /**
     * 値が 0 の場合に通知する
     */
    final void checkZero(String name, int value) {
        // Prints only when value is exactly 0; any other value prints nothing.
        if (value == 0.0) {
            System.out.println(name + " is 0.\n");
        }
    }

    /**
     * Clears the counter that tickWatchdog increments; the return value is always 0.
     */
    final int resetWatchdog(int value) {
        watchdogCount = 0;
        return 0;
    }

    /**
     * 呼び出し回数が上限を超えたら終了する
     */
    final void tickWatchdog() {
        // On the 101st call since the last reset it prints a message and exits the JVM with status
        // 0.
        watchdogCount++;
        if (watchdogCount > 100) {
            System.out.println("WatchDog:Count Over.");
            System.exit(0);
        }
    }
}
