import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// アクションイベント処理リスナ
final class ChartEventListener implements ActionListener {

  private MoneyChart manager;

  // コンストラクタ
  ChartEventListener(MoneyChart manager) {
    // Holds the MoneyChart whose splash wait window is shown around every exitApplication call.
    this.manager = manager;
  }

  // イベントハンドラ
  @Override
  public final void actionPerformed(ActionEvent e) {

    // ウエイト・ウィンドウ表示
    manager.splash.setVisible(true);

    // イベント処理
    MoneyChart.exitApplication(manager, e);

    // ウエイト・ウィンドウ消去
    manager.splash.setVisible(false);

  }
  
}
