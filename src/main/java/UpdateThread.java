/**
 * 更新スレッド
 */
final class UpdateThread extends Thread {
	/**
	 * Which series to load; it is passed to loadRecords.
	 */
	private int index;
	
	private StockData owner;	//対象銘柄
	
	/**
	 * コンストラクタ
	 */
	public UpdateThread(StockData d, int i) {
		owner = d;
		index = i;
	}
	
	/**
	 * スレッド実行
	 */
	@Override
	public final void run() {
		// Without a data folder there are no records to load.
		if (StockData.dataDir == null) {
			return;
		}
		StockData.loadRecords(owner, index);
	}
}
