import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// 消去ボタンリスナ
final class ChartRefreshListener implements ActionListener {
  
  private MoneyChart manager;
  
  // コンストラクタ
  ChartRefreshListener(MoneyChart manager) {
    // Holds the MoneyChart whose splash wait window is shown around every clearCode call.
    this.manager = manager;
  }

  // イベントハンドラ
  @Override
  public final void actionPerformed(ActionEvent e) {

    // ウエイト・ウィンドウ表示
    manager.splash.setVisible(true);
    
    // 検索消去
    MoneyChart.clearCode(manager);
    
    // ウエイト・ウィンドウ消去
    manager.splash.setVisible(false);

  }

}
