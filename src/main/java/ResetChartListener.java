/*
 * Action handler that only calls the static MoneyChart.showAbout; unlike the other listeners, it
 * shows no wait window.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// ダイアログ表示リスナ
final class ResetChartListener implements ActionListener {
  
  private MoneyChart manager;
  
  // コンストラクタ
  ResetChartListener(MoneyChart manager) {
    this.manager = manager;
  }

  // イベントハンドラ
  @Override
  public final void actionPerformed(ActionEvent e) {
    
    // ダイアログ
    MoneyChart.showAbout();

  }
  
}
