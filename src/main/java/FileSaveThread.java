/*
 * Writes one period's snapshot from the recent arrays to a text file named from filePrefix and the
 * period letter, one "date,v1,v2,v3,v4" line per record; index selects the period and must be set
 * before start.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JOptionPane;

final class FileSaveThread extends Thread {
private StockData owner; public int index;

FileSaveThread(final StockData owner) { this.owner = owner; }

public final void run() {
	yield();
	try {
		String path = owner.filePrefix + StockData.periods[index] + ".txt";
		File file = new File(StockData.dataDir, path);
		PrintStream writer = new PrintStream(file);
		for (int i = 0; i < owner.recentCounts[index]; i++)
			writer.println(owner.recentDates[index][i] + "," +
				owner.recentPrices[index][i][0] + "," +
				owner.recentPrices[index][i][1] + "," +
				owner.recentPrices[index][i][2] + "," +
				owner.recentPrices[index][i][3]);
		writer.close();
		// PrintStream does not throw on write errors, so checkError after close turns them into an
		// exception.
		if (writer.checkError()) throw new IOException();
	} catch (Exception e) {
		// saveErrorCount is static and shared, so only the first two failures across all instances
		// show a dialog.
		switch (StockData.saveErrorCount++) {
		case 0: JOptionPane.showMessageDialog(null,
			"銘柄情報の保存に失敗しました。", "MFS:銘柄情報エラー", JOptionPane.ERROR_MESSAGE); break;
		case 1: JOptionPane.showMessageDialog(null,
			"銘柄情報の保存に失敗しました。\nこれ以降、同種エラーの報告を省略します。",
				"MFS:銘柄情報エラー", JOptionPane.ERROR_MESSAGE); break;
		}
	}
}
}
