import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// チャート表示リスナ
final class ShowChartListener implements ActionListener {

  private MoneyChart manager;

  // コンストラクタ
  ShowChartListener(MoneyChart manager) {
    // Holds the MoneyChart whose splash wait window is shown around every searchCode call.
    this.manager = manager;
  }

  // イベントハンドラ
  @Override
  public final void actionPerformed(ActionEvent e) {

    // ウエイト・ウィンドウ表示
    manager.splash.setVisible(true);

    // チャート表示
    MoneyChart.searchCode(manager);

    // ウエイト・ウィンドウ消去
    manager.splash.setVisible(false);

  }
  
}
