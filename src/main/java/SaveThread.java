import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JOptionPane;

// 株価データ保存スレッド
final class SaveThread extends Thread {

  // 保存対象データ
  private StockSource data;

  // コンストラクタ
  SaveThread(StockSource data) {
    // The cache file receives the symbol line, then the label.
    this.data = data;
  }

  // スレッド処理
  @Override
  public final void run() {
    // スレッドスイッチ
    yield();

    // データ保存
    try {

      // ローカルフィールド
      PrintStream writer;

      // ファイル書き込み
      writer = new PrintStream(this.data.cacheFile);

      // ヘッダー
      writer.println(this.data.symbol);

      // 本体データ
      writer.print(this.data.label);

      // 後片付け
      writer.close();
      if (writer.checkError()) throw new IOException();

      // 保存失敗時の処理
    } catch (Exception e) {
      // エラー回数に応じて報告
      switch (StockSource.cacheSaveErrorCount++) {
      // 0 case: 初回
      case 0:
        // StockSource.cacheSaveErrorCount is shared by every save. Only the first two failures show
        // a dialog; later failures just increase the count.
        JOptionPane.showMessageDialog(null, "銘柄情報保存に失敗しました。",
            "SFS:銘柄情報エラー", JOptionPane.ERROR_MESSAGE);
        break;
      // 1 case: 二回目
      case 1:
        JOptionPane.showMessageDialog(null, "銘柄情報保存に失敗しました。\n"
            + "これ以降、同種エラーの報告を省略します。", "SFS:銘柄情報エラー",
            JOptionPane.ERROR_MESSAGE);
        break;
      // 三回目以降は回数のみ増加
      default:
      }

    }

  }

}
