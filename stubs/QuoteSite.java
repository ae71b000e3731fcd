/*
 * 相場サイトの代役 (stand-in for the quote site), not the real site.
 * MoneyChart fetches its quotes from the URLs that StockSource and ForexSource build; no such
 * site can be reached here, so this small server answers those paths from the data files beside
 * it. Point the program at it with the JVM's proxy setting. From the repository root:
 *   java stubs/QuoteSite.java 8080
 *   java -Dfile.encoding=UTF-8 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 -jar target/moneychart.jar
 * Data: stubs/SYMBOL.txt, line 1 the name, then one daily row a line, oldest first:
 *   yyyy/MM/dd,open,high,low,close[,volume]
 * Paths: /stocks/search/?s=CODE (redirect to the detail page), /stocks/detail/?code=SYMBOL
 * (the quote page), /t?... (one page of the history table, 50 rows, newest first).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class QuoteSite {
	static final Path DATA = Paths.get("stubs");
	static final String ROW = "<tr align=right bgcolor=\"#ffffff\">";

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/stocks/search/", QuoteSite::search);
		server.createContext("/stocks/detail/", QuoteSite::detail);
		server.createContext("/t", QuoteSite::table);
		server.start();
		System.out.println("QuoteSite listening on 127.0.0.1:" + args[0]);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	/** Name on line 0, then rows {date, open, high, low, close, volume}, oldest first; null if unknown. */
	static List<String[]> load(String symbol) throws IOException {
		if (symbol == null || symbol.contains("/")) return null;
		Path file = DATA.resolve(symbol + ".txt");
		if (!Files.isRegularFile(file)) return null;
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			if (!line.isBlank()) rows.add((line + ",0").split(","));
		return rows;
	}

	static void send(HttpExchange ex, int status, String body, String charset) throws IOException {
		byte[] bytes = body.getBytes(charset);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=" + charset);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
	}

	static void search(HttpExchange ex) throws IOException {
		String code = query(ex).getOrDefault("s", "");
		String[] names = DATA.toFile().list();
		for (String name : names == null ? new String[0] : names) {
			if (!code.isEmpty() && name.startsWith(code + ".") && name.endsWith(".txt")) {
				String symbol = name.substring(0, name.length() - 4);
				ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
						+ "/stocks/detail/?code=" + symbol);
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
		}
		send(ex, 200, "<html><body><p>「" + code + "」に一致する銘柄はありません。</p></body></html>\n", "UTF-8");
	}

	static void detail(HttpExchange ex) throws IOException {
		String symbol = query(ex).get("code");
		List<String[]> rows = load(symbol);
		if (rows == null || rows.size() < 3) { send(ex, 404, "<html><body>Not Found</body></html>\n", "UTF-8"); return; }
		String[] last = rows.get(rows.size() - 1), prev = rows.get(rows.size() - 2);
		LocalDate day = LocalDate.parse(last[0].replace('/', '-'));
		StringBuilder page = new StringBuilder("<html>\n<head><title>").append(rows.get(0)[0])
			.append("【").append(symbol.replaceAll("\\..*", "")).append("】：株価</title></head>\n<body>\n")
			.append("<p>現在の日時：<strong>").append(day.getMonthValue()).append("月").append(day.getDayOfMonth())
			.append("日 15:00</strong></p>\n<table><tr>\n")
			.append(String.format("<td width=\"1%%\" valign=\"middle\" nowrap class=\"yjSt\"><strong>（%02d/%02d）</strong></td>\n",
				day.getMonthValue(), day.getDayOfMonth()))
			.append("</tr></table>\n<div class=\"btnDelay marT2\">20分ディレイ株価</div>\n")
			.append("<td class=\"stoksPrice\"><span class=\"yjFL\">").append(number(last[4])).append("</span></td>\n");
		String[][] items = {{"前日終値", prev[4]}, {"始値", last[1]}, {"高値", last[2]}, {"安値", last[3]}};
		for (String[] item : items)
			page.append("<dl><dt>").append(item[0]).append("</dt>\n<dd class=\"ymuiEditLink mar0\"><strong>")
				.append(number(item[1])).append("</strong></dd></dl>\n");
		send(ex, 200, page.append("</body>\n</html>\n").toString(), "UTF-8");
	}

	static String number(String value) {
		return new DecimalFormat("#,##0.###").format(Double.parseDouble(value));
	}

	static void table(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		List<String[]> rows = load(q.get("s"));
		if (rows == null) { send(ex, 404, "<html><body>Not Found</body></html>\n", "EUC-JP"); return; }
		String from = date(q, "c", "a", "b"), to = date(q, "f", "d", "e"), span = q.getOrDefault("g", "d");
		// 日足から週足・月足を作る: 最初の始値、最高値、最安値、最後の終値、出来高の合計、最後の日付
		List<double[]> bars = new ArrayList<>();
		List<String> dates = new ArrayList<>();
		String key = null;
		for (String[] row : rows.subList(1, rows.size())) {
			if (row[0].compareTo(from) < 0 || row[0].compareTo(to) > 0) continue;
			LocalDate day = LocalDate.parse(row[0].replace('/', '-'));
			String rowKey = span.equals("w") ? day.with(DayOfWeek.MONDAY).toString()
				: span.equals("m") ? row[0].substring(0, 7) : row[0];
			double[] v = new double[6];
			for (int i = 0; i < 5; i++) v[i] = Double.parseDouble(row[i + 1]);
			if (rowKey.equals(key)) {
				double[] bar = bars.get(bars.size() - 1);
				bar[1] = Math.max(bar[1], v[1]);
				bar[2] = Math.min(bar[2], v[2]);
				bar[3] = v[3];
				bar[4] += v[4];
				dates.set(dates.size() - 1, row[0]);
			} else {
				bars.add(v);
				dates.add(row[0]);
				key = rowKey;
			}
		}
		int start = Integer.parseInt(q.getOrDefault("y", "0"));
		boolean stock = !"t".equals(q.get("q"));
		StringBuilder page = new StringBuilder("<html>\n<head><title>").append(rows.get(0)[0])
			.append("：時系列</title></head>\n<body>\n<table>\n<tr><th>日付</th><th>始値</th><th>高値</th><th>安値</th><th>終値</th>")
			.append(stock ? "<th>出来高</th><th>調整後終値</th>" : "").append("</tr>\n");
		int n = 0;
		for (int i = bars.size() - 1 - start; i >= 0 && n < 50; i--, n++) {
			double[] bar = bars.get(i);
			String[] d = dates.get(i).split("/");
			page.append(n == 0 ? ROW : "</tr>" + ROW).append("\n")
				.append(cell(Integer.parseInt(d[0]) + "年" + Integer.parseInt(d[1]) + "月" + Integer.parseInt(d[2]) + "日"));
			for (int k = 0; k < 4; k++) page.append(cell(number(String.valueOf(bar[k]))));
			if (stock) page.append(cell(number(String.valueOf(bar[4])))).append(cell(number(String.valueOf(bar[3]))));
		}
		page.append(n > 0 ? "</tr></table>\n" : "</table>\n<p>該当するデータはありません。</p>\n");
		send(ex, 200, page.append("</body>\n</html>\n").toString(), "EUC-JP");
	}

	static String cell(String text) {
		return "<td><small>" + text + "</small></td>\n";
	}

	static String date(Map<String, String> q, String year, String month, String day) {
		return String.format("%04d/%02d/%02d", Integer.parseInt(q.get(year)), Integer.parseInt(q.get(month)),
			Integer.parseInt(q.get(day)));
	}
}
