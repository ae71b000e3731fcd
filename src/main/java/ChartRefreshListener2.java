/*
 * Forwards each change event it receives to the shared StatsPanel's applySliderValue, keeping no
 * state beyond that panel reference.
 */
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ChartRefreshListener2 implements ChangeListener {
    private StatsPanel chart;

    ChartRefreshListener2(StatsPanel chart) {
        this.chart = chart;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        this.chart.applySliderValue();
    }
}
