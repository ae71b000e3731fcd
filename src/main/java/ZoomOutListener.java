/*
 * On each action, asks the chart to move to one position before the slider's current value, with
 * no bounds check in this class.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ZoomOutListener implements ActionListener {
    private StatsPanel chart;

    ZoomOutListener(StatsPanel chart) {
        this.chart = chart;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.chart.moveTo(this.chart.slider.getValue() - 1);
    }
}
