/*
 * On each action, asks the chart to move to five positions past the slider's current value, with
 * no bounds check in this class.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JumpForwardListener implements ActionListener {
    private StatsPanel chart;

    JumpForwardListener(StatsPanel chart) {
        this.chart = chart;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.chart.moveTo(this.chart.slider.getValue() + 5);
    }
}
