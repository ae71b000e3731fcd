/*
 * Button handler that shows the manager's splash wait window, calls showReadMe on the manager, and
 * hides the window once that call returns.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// 説明書ボタンリスナ
final class RedrawChartListener implements ActionListener {

  private MoneyChart manager;

  // コンストラクタ
  RedrawChartListener(MoneyChart manager) {
    this.manager = manager;
  }

  // イベントハンドラ
  @Override
  public final void actionPerformed(ActionEvent e) {

    // ウエイト・ウィンドウ表示
    manager.splash.setVisible(true);

    // 説明書表示
    manager.showReadMe();

    // ウエイト・ウィンドウ消去
    manager.splash.setVisible(false);

  }
  
}
