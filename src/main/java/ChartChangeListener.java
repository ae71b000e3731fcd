import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// チャート表示範囲更新リスナ
final class ChartChangeListener implements ChangeListener {

  private MoneyChart manager;

  // コンストラクタ
  ChartChangeListener(MoneyChart manager) {
    // Holds the MoneyChart whose splash wait window is shown around every changeTab call.
    this.manager = manager;
  }

  // イベントハンドラ
  @Override
  public final void stateChanged(ChangeEvent e) {

    // ウエイト・ウィンドウ表示
    manager.splash.setVisible(true);

    // 表示範囲更新
    MoneyChart.changeTab(manager, e);

    // ウエイト・ウィンドウ消去
    manager.splash.setVisible(false);

  }

}
