/*
 * Button handler that moves the StatsPanel view to 25 below the slider's current value.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final
class LargeStepListener implements ActionListener
{
  private StatsPanel chart;
  LargeStepListener(StatsPanel chart) {
    this.chart=chart;
  }
  public final void actionPerformed(final ActionEvent evt) {
    chart.moveTo(chart.slider.getValue()-25);
  }
}
