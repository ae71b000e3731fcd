// 通貨・株価データキャッシュクラス
final class CurrencyCache {
  
  
  // インスタンス定数
  private StockData caches[];  // 株価データ配列
  private String codes[];  // キャッシュキー配列

  // インスタンス変数
  private int overflow;          // キャッシュ満杯後の置換カウンタ
  private int position;          // 株価キャッシュ保持数

  // コンストラクタ
  public CurrencyCache() {
    
    // インスタンス変数初期化
    this.caches = new StockData[16];
    // Both arrays hold 16 slots; codes[i] is the lookup key for caches[i].
    this.codes = new String[16];

    this.overflow = 0;
    this.position = 0;
    
    return;
    
  }
  
  // 株価データセット取得
  public final StockData getStockData(String code) {
    
    // ローカルフィールド
    int i; // カウンタ
    StockData cData;  // 株価データ

    // 既存銘柄判断
    for (i = 0; i < position; i++) {
      // A null code throws here.
      if (code.equals(this.codes[i])) {
        // キャッシュされていれば返却
        return this.caches[i];
      }
    }

    // 外国通貨コード
    if (code.equals("USD") || code.equals("US") || code.equals("U")){
      i = 5591876;
    } else if(code.equals("EUR") || code.equals("EU") || code.equals("E")){
      i = 4543826;
    } else if(code.equals("GBP") || code.equals("GB") || code.equals("G")){
      i = 4670032;
    } else if(code.equals("AUD") || code.equals("AU") || code.equals("A")){
      i = 4281668;
    } else if(code.equals("CHF") || code.equals("CH")){
      i = 4409414;
    } else if(code.equals("CAD") || code.equals("CA")){
      i = 4407620;
    } else {
      // Codes matching none of the currency names give -1 and are fetched as stock data.
      i = -1;
    }
    if (i > 0){
      // 外国通貨の場合
      cData = new ForexSource(i);
    } else {
      // 新規取得
      cData = new StockSource(code);
    }
    
    // 正常取得
    if (cData.symbol != null) {
      // Only results with a non-null symbol are stored. After 16 entries, overflow cycles through
      // slots 0 to 15, so the oldest is replaced first.
      if (position < 16) {
        // 新規追加
        i = position++;
      } else {
        // 古い順に置換
        i = overflow++ % 16;
      }
      // 取得株価データ書き込み
      caches[i] = cData;
      codes[i] = code;
    }

    return cData;
    
  }
  
}
