/*
 * Pulls price rows for one symbol and one period out of the HTML history tables of a quote site,
 * or out of local test files, and adds them to the owner's per-period arrays. openSite must run
 * first: it passes the quote page to owner.parseRecord, then openPage leaves the shared reader
 * just past the first row marker of page 0. loadLatest, appendRow and loadSince then read cells
 * line by line through parseCell, let classifyLine decide whether another row, the next page or
 * the end follows, and hand the newest-first buffer to flushRows. Every boolean method returns
 * true on failure, and most error dialogs are gated by flags on the owner.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JOptionPane;

// Reads daily price rows for one stock from the quote site pages
final class PageLoader {
    /**
     * Shared stream of the page being read; openPage replaces it, and classifyLine closes it and
     * sets it to null before moving to the next page.
     */
    private BufferedReader reader;
    /**
     * Last line read; classifyLine inspects it after each row, and appendRow compares it with the
     * stored date's cell once reading stops.
     */
    private String currentLine;
    /**
     * Rows in page order, newest first; per row index 1 is the high, 2 the low and 3 the close.
     */
    private double[][] prices;
    private String[] rowDates;
    private int rowCount;
    /**
     * Index into the owner's counts, prices and dates arrays, also passed to getHistoryUrl.
     */
    private int period;
    /**
     * Page currently open; classifyLine opens pageIndex + 1 when a page ends full.
     */
    private int pageIndex;
    /**
     * Bounds both buffers and the row loops in readRows and loadSince.
     */
    private int rowCapacity;
    private StockData owner;

    PageLoader(StockData stockData, int period, int rowCapacity) {
        this.owner = stockData;
        this.reader = null;
        this.period = period;
        this.rowCapacity = rowCapacity;
        this.prices = new double[rowCapacity][4];
        this.rowDates = new String[rowCapacity];
        this.rowCount = 0;
    }

    /**
     * Returns true on failure. Local resource files are used instead of the network when
     * owner.symbol equals "stock_test.htm".
     */
    final boolean openSite() {
        try {
            if (this.owner.symbol.equals("stock_test.htm")) {
                // The existence check looks in the working directory, while the stream itself
                // comes from the class path.
                if (!new File("stock_test.htm").exists()) return true;
                InputStream in = getClass().getClassLoader()
                    .getResourceAsStream("stock_test.htm");
                this.reader = new BufferedReader(new InputStreamReader(in));
            } else {
                URL url = new URL(this.owner.getQuoteUrl());
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                InputStream in = conn.getInputStream();
                // The quote page is decoded as UTF-8, while history pages in openPage use EUC-JP.
                this.reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            }
            // A true result from parseRecord counts as failure; otherwise the quote page is closed
            // and page 0 is opened so the reader sits at its first row.
            if (this.owner.parseRecord(this.reader)) return true;
            this.closeReader();
            this.openPage(0);
            return false;
        } catch (SocketTimeoutException e) {
            // The error is recorded before the flag check, so a timeout is noted even when its
            // dialog is suppressed.
            this.owner.error = "TimeOut";
            // The timeoutShown, accessErrorShown, noRowsFound and formatErrorShown flags make each
            // kind of error dialog appear only once.
            if (this.owner.timeoutShown) return true;
            this.owner.timeoutShown = true;
            JOptionPane.showMessageDialog(null, "サイト・アクセス開始中に、中断しました。", "MOT:タイム・アウト", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            if (this.owner.accessErrorShown) return true;
            this.owner.accessErrorShown = true;
            JOptionPane.showMessageDialog(null, "サイトにアクセス出来ませんでした。", "MOE:サイト・エラー", JOptionPane.ERROR_MESSAGE);
        }
        return true;
    }

    /**
     * Opens history page number page and reads forward to the line that begins the first row,
     * returning false with the reader there. Test mode has pages 0 to 2 from StockData.fileNames
     * and network mode pages 0 to 6; a higher page, a missing file or a page without the marker
     * returns true.
     */
    final boolean openPage(int page) {
        this.pageIndex = page;
        try {
            if (this.owner.symbol.equals("stock_test.htm")) {
                if (page > 2) return true;
                String name = StockData.fileNames[page];
                if (!new File(name).exists()) return true;
                InputStream in = getClass().getClassLoader()
                    .getResourceAsStream(name);
                this.reader = new BufferedReader(new InputStreamReader(in));
            } else {
                if (page > 6) return true;
                URL url = new URL(this.owner.getHistoryUrl(this.period, page));
                URLConnection conn = url.openConnection();
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                InputStream in = conn.getInputStream();
                this.reader = new BufferedReader(new InputStreamReader(in, "EUC-JP"));
            }
            while ((this.currentLine = this.reader.readLine()) != null) {
                if (this.currentLine.startsWith("<tr align=right bgcolor=\"#ffffff\">")) return false;
            }
            // No row marker was found; the first time sets the flag, and both paths end by
            // returning true.
            if (this.owner.noRowsFound) return true;
            this.owner.noRowsFound = true;
        } catch (SocketTimeoutException e) {
            this.owner.error = "TimeOut";
            if (this.owner.timeoutShown) return true;
            this.owner.timeoutShown = true;
            JOptionPane.showMessageDialog(null, "サイト・アクセス開始中に、中断しました。", "MOT:タイム・アウト", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            if (this.owner.accessErrorShown) return true;
            this.owner.accessErrorShown = true;
            JOptionPane.showMessageDialog(null, "サイトにアクセス出来ませんでした。", "MOE:サイト・エラー", JOptionPane.ERROR_MESSAGE);
        }
        return true;
    }

    /**
     * Codes: 1 for end of stream, 0 when another row follows on this or the next page, 2 for any
     * other line, -1 for the end of the data and 3 when the next page can't be opened.
     */
    private int classifyLine(String line) {
        if (line == null) {
            return 1;
        }
        if (line.startsWith("</tr><tr align=right bgcolor=\"#ffffff\">")) {
            return 0;
        }
        if (!line.startsWith("</tr></table>")) {
            return 2;
        }
        // A full page is taken as 50 rows, so a table end after 73 rows gives 23 and -1, the last
        // partial page. After 50 or 100 rows the next page is opened, and 0 lets reading go on
        // with its first row.
        if (this.rowCount % 50 != 0) {
            return -1;
        }
        if (this.reader != null) {
            this.closeReader();
            this.reader = null;
        }
        if (this.openPage(this.pageIndex + 1)) return 3;
        return 0;
    }

    /**
     * Reads with no date cutoff until the buffer is full or the data ends, then appends every row
     * read.
     */
    final boolean loadLatest() {
        if (this.readRows(null)) return true;
        if (this.rowCount > 0) this.flushRows(0);
        return false;
    }

    /**
     * Reads rows newer than date. If reading stopped on a row other than the one for date, the
     * oldest fetched row is merged into the last stored record: its high can only rise, its low
     * can only fall, and its close and date are replaced. Only the newer rows are appended.
     */
    final boolean appendRow(String date) {
        if (this.readRows(date)) return true;
        // Rebuilds the date cell the way the page writes it, with 年, 月 and 日 after year, month and
        // day and leading zeros dropped, so parts "04" and "05" become 4 and 5.
        StringBuilder region = new StringBuilder().append("<td><small>");
        String[] parts = date.split("/");
        if (parts[1].startsWith("0")) parts[1] = parts[1].substring(1);
        if (parts[2].startsWith("0")) parts[2] = parts[2].substring(1);
        String key = region.append(parts[0] + "年" + parts[1] + "月" + parts[2] + "日")
            .append("</small></td>").toString();
        // Index of the newest record already stored for this period.
        int last = this.owner.counts[this.period] - 1;
        if (!key.equals(this.currentLine)) {
            // The decrement also keeps the merged row out of flushRows.
            int oldest = --this.rowCount;
            if (this.owner.prices[this.period][last][1] < this.prices[oldest][1]) {
                this.owner.prices[this.period][last][1] = this.prices[oldest][1];
            }
            if (this.owner.prices[this.period][last][2] > this.prices[oldest][2]) {
                this.owner.prices[this.period][last][2] = this.prices[oldest][2];
            }
            this.owner.prices[this.period][last][3] = this.prices[oldest][3];
            this.owner.dates[this.period][last] = this.rowDates[oldest];
        }
        if (this.rowCount > 0) this.flushRows(0);
        return false;
    }

    /**
     * Parses whole rows into the buffer until it is full, the data ends, or a row dated on or
     * before cutoff is reached; it stores nothing in the owner.
     */
    private boolean readRows(String cutoff) {
        // Forex and index rows have cells 0 to 4, others cells 0 to 6, where cell 5 is skipped and
        // cell 6 is the adjusted close.
        int expected = (this.owner.isForex() || this.owner.isIndex()) ? 4 : 6;
        try {
            while (this.rowCount < this.rowCapacity) {
                int col = 0;
                while (true) {
                    if ((this.currentLine = this.reader.readLine()) == null) {
                        if (this.owner.formatErrorShown) return true;
                        this.owner.formatErrorShown = true;
                        JOptionPane.showMessageDialog(null, "サイト・データの形式が違っています。", "MAF:データ・エラー", JOptionPane.ERROR_MESSAGE);
                        return true;
                    }
                    // After the last cell one more line is read and this break leaves it in
                    // currentLine for classifyLine: with expected 6, cells 0 to 6 are parsed, col
                    // becomes 7 and the next line ends the row.
                    if (col > expected) break;
                    // The date text starts after the 11 characters of <td><small>. Rows come
                    // newest first, so the first row dated on or before cutoff stops reading with
                    // col still 0 and is not stored.
                    if (col == 0 && cutoff != null) {
                        int end;
                        if ((end = this.currentLine.indexOf("</small></td>", 11)) < 0) {
                            if (this.owner.formatErrorShown) return true;
                            this.owner.formatErrorShown = true;
                            JOptionPane.showMessageDialog(null, "サイト・データの形式が違っています。", "MDFED0:データ・エラー", JOptionPane.ERROR_MESSAGE);
                            return true;
                        }
                        if (cutoff.compareTo(VLineFinder.toSlashDate(this.currentLine.substring(11, end))) >= 0) break;
                    }

                    if (this.parseCell(col, this.currentLine)) return true;

                    ++col;
                }
                // col stays 0 only when the cutoff was reached.
                if (col == 0) break;
                // -1 ends reading and 0 continues with the next row; codes 1, 2 and 3 all end in
                // the format error below.
                int code = this.classifyLine(this.currentLine);
                if (code == -1) break;
                if (code == 0) continue;
                this.owner.formatErrorShown = true;
                JOptionPane.showMessageDialog(null, "サイト・データの形式が違っています。", "MAFT:データ・エラー", JOptionPane.ERROR_MESSAGE);
                System.out.println("append0:No Data-End for " + this.owner.symbol + " at " + this.rowCount + ":" + this.currentLine);
                return true;
            }
            // Reached on a normal end or a full buffer; owner.error is cleared only here.
            this.reader.close();
            this.owner.error = null;
        } catch (SocketTimeoutException e) {
            this.owner.error = "TimeOut";
            if (this.owner.timeoutShown) return true;
            this.owner.timeoutShown = true;
            JOptionPane.showMessageDialog(null, "サイト・アクセス中に、中断しました。", "MAT:タイム・アウト", JOptionPane.ERROR_MESSAGE);
            return true;
        } catch (Exception e) {
            if (this.owner.accessErrorShown) return true;
            this.owner.accessErrorShown = true;
            JOptionPane.showMessageDialog(null, "サイト・アクセス中に、異常が発生しました。", "MAE:サイト・エラー", JOptionPane.ERROR_MESSAGE);
            System.out.println("append0:Error at " + this.rowCount + ":" + this.currentLine);
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Reads like readRows but ends on more classifyLine codes, then marks the owner dirty and
     * appends whatever rows were read.
     */
    final boolean loadSince(String cutoff) {
        int expected = (this.owner.isForex() || this.owner.isIndex()) ? 4 : 6;
        try {
            while (this.rowCount < this.rowCapacity) {
                int col = 0;
                while (true) {
                    if ((this.currentLine = this.reader.readLine()) == null) {
                        if (this.owner.formatErrorShown) return true;
                        this.owner.formatErrorShown = true;
                        JOptionPane.showMessageDialog(null, "サイト・データの形式が違っています。", "MDF:データ・エラー", JOptionPane.ERROR_MESSAGE);
                        return true;
                    }
                    if (col > expected) break;
                    if (col == 0 && cutoff != null) {
                        int end;
                        if ((end = this.currentLine.indexOf("</small></td>", 11)) < 0) {
                            if (this.owner.formatErrorShown) return true;
                            this.owner.formatErrorShown = true;
                            JOptionPane.showMessageDialog(null, "サイト・データの形式が違っています。", "MDFED:データ・エラー", JOptionPane.ERROR_MESSAGE);
                            return true;
                        }
                        if (cutoff.compareTo(VLineFinder.toSlashDate(this.currentLine.substring(11, end))) >= 0) break;
                    }

                    if (this.parseCell(col, this.currentLine)) return true;

                    ++col;
                }
                if (col == 0) break;
                int code = this.classifyLine(this.currentLine);
                // Only code 2, a line that is neither a row break nor a table end, is an error
                // here; -1, 1 and 3 end reading and keep the rows gathered so far.
                if (code == 0) continue;
                if (code == 2) {
                    this.owner.formatErrorShown = true;
                    JOptionPane.showMessageDialog(null, "サイト・データの形式が違っています。", "MDFT:データ・エラー", JOptionPane.ERROR_MESSAGE);
                    System.out.println("append_all:No Data-End for " + this.owner.symbol);
                    return true;
                }
                break;
            }
            // classifyLine may already have closed the reader and set it to null, hence the check
            // before closing.
            this.owner.dirty = this.rowCount > 0;
            if (this.reader != null) this.reader.close();
            if (this.owner.dirty) this.flushRows(0);
            this.owner.error = null;
        } catch (SocketTimeoutException e) {
            this.owner.error = "TimeOut";
            if (this.owner.timeoutShown) return true;
            this.owner.timeoutShown = true;
            JOptionPane.showMessageDialog(null, "サイト・アクセス中に、中断しました。", "MDT:タイム・アウト", JOptionPane.ERROR_MESSAGE);
            return true;
        } catch (Exception e) {
            if (this.owner.accessErrorShown) return true;
            this.owner.accessErrorShown = true;
            JOptionPane.showMessageDialog(null, "サイト・アクセス中に、異常が発生しました。", "MDE:サイト・エラー", JOptionPane.ERROR_MESSAGE);
            return true;
        }
        return false;
    }

    /**
     * Closes and clears the reader; a failing close is ignored and leaves the field as it was.
     */
    final void closeReader() {
        try {
            if (this.reader == null) return;
            this.reader.close();
            this.reader = null;
        } catch (Exception e) {
        }
    }

    /**
     * Parses one cell line into the buffer row at rowCount, returning true with a dialog when the
     * cell tags are missing and true without one when the buffer is already full.
     */
    private boolean parseCell(int col, String raw) {
        double close;
        // Cell 5 is skipped without parsing.
        if (col == 5) return false;
        if (!raw.startsWith("<td><small>")) {
            JOptionPane.showMessageDialog(null, "サイト・データの形式が違っています。", "MDFI:データ・エラー", JOptionPane.ERROR_MESSAGE);
            return true;
        }
        if (this.rowCount >= this.rowCapacity) return true;
        int end;
        if ((end = raw.indexOf("</small></td>", 11)) < 0) {
            JOptionPane.showMessageDialog(null, "サイト・データの形式が違っています。", "MDFE:データ・エラー", JOptionPane.ERROR_MESSAGE);
            return true;
        }
        String val = raw.substring(11, end);
        switch (col) {
            case 0: {
                this.rowDates[this.rowCount] = VLineFinder.toSlashDate(val);
                break;
            }
            case 6: {
                // Rescale the row's prices to the adjusted close
                if ((close = VLineFinder.parseNumber(val)) != this.prices[this.rowCount][3]) {
                    // Example: a close of 200 and an adjusted close of 100 give ratio 0.5, so a
                    // high of 220 becomes 110; the close is then set to the adjusted value itself.
                    double ratio = close / this.prices[this.rowCount][3];
                    for (int i = 0; i < 4; ++i) {
                        this.prices[this.rowCount][i] = this.prices[this.rowCount][i] * ratio;
                    }
                    this.prices[this.rowCount][3] = close;
                    break;
                }
                break;
            }
            case 4: {
                // For non-forex symbols bold tags around the close are stripped, then the case
                // falls through to store it at index 3.
                if (!this.owner.isForex()) {
                    val = val.replaceAll("<b>([^<]+)</b>", "$1");
                }
            }
            default: {
                // Cell n goes to index n - 1, so cells 2, 3 and 4 fill the high, low and close.
                this.prices[this.rowCount][col - 1] = VLineFinder.parseNumber(val);
                break;
            }
        }
        // The row counts only after its last cell, 4 or 6, so a row broken off earlier is
        // overwritten by the next one.
        if (col == (this.owner.isForex() || this.owner.isIndex() ? 4 : 6)) {
            ++this.rowCount;
        }
        return false;
    }

    /**
     * Copies buffered rows from index rowCount - 1 down to start after the owner's current count,
     * turning newest-first into oldest-first, and stores the new count. At most 300 records fit:
     * with 280 stored and 40 buffered, slot becomes 260, shiftRecords gets 20 and 260, rows fill
     * 260 to 299, and the count ends at 300.
     */
    private void flushRows(int start) {
        int slot;
        if ((slot = this.owner.counts[this.period]) + this.rowCount > 300) {
            slot = 300 - this.rowCount;
            this.owner.shiftRecords(this.period, this.owner.counts[this.period] - slot, slot);
        }
        int src = this.rowCount - 1;
        while (src >= start) {
            this.owner.prices[this.period][slot][0] = this.prices[src][0];
            this.owner.prices[this.period][slot][1] = this.prices[src][1];
            this.owner.prices[this.period][slot][2] = this.prices[src][2];
            this.owner.prices[this.period][slot][3] = this.prices[src][3];
            this.owner.dates[this.period][slot] = this.rowDates[src];
            --src;
            ++slot;
        }
        this.owner.counts[this.period] = slot;
    }
}
