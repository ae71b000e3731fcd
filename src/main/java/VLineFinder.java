//----------------------------------------------
// 縦罫線をみつける
//----------------------------------------------
public class VLineFinder{
/**
 * 縦罫線の日付ラベル
 */
  String label;

/**
 * 縦罫線の数
 */
  int count;

/**
 * 縦罫線の行番号配列
 */
	int[] lineIndices;

	/**
	 * 先頭の一致文字数による区分（0, 5, 11）
	 */
	int labelStart;

	/**
	 * 比較した日付部分の終端位置
	 */
	int labelEnd;

	/**
	 * 日付文字列配列
	 */
	String[] dates;

/**
 * 行範囲 start～end の日付から縦罫線の位置とラベルを求める
 */
  public VLineFinder(String[] dates,int start,int end) {


		// 縦線を見つけ、ラベルをセットする（最大30本）
		lineIndices = new int[30];
		// Kept so getBreakLabel can slice labels later; count starts at 0 and stays 0 when any
		// check below returns early.
		this.dates = dates;
		count = 0;
		// Needs at least 20 rows. The endpoint strings must have 10 or more characters and are
		// compared on at most 16, with fields read at positions 0-4, 5-7, 8-10, 11-13 and 14-16.
		if (start<0) return;
		if (end-start<20) return;
		int len, len2, len3;
		if ((len=dates[start].length())<10) return;
		if (len>16) len = 16;
		String first = dates[start].substring(0,len);
		if ((len2=dates[end-1].length())<10) return;
		if (len2>16) len2 = 16;
		String last = dates[end-1].substring(0,len2);
		// The same prefix at both ends means no field changes across the range, so there are no
		// lines.
		if (first.equals(last)) return;
		if(len>len2){
			len3 = len2;
		}else{
			len3 = len;
		}
		// 先頭から一致する文字数を数える
		int i;
		// i ends as the length of the common prefix, which picks the coarsest field that differs.
		for(i=0;i<len3;++i){
			if(first.charAt(i)!=last.charAt(i)){
				break;
			}
		}
		// 比較範囲がすべて一致したときは何もしない
		if (i>=len3) return;
		label = "";
		// labelStart drops the shared leading fields from labels: 0 keeps the year, 5 starts at
		// the month and 11 at the hour.
		if(i<4)labelStart = 0;
		else if(i<10)labelStart = 5;
		else labelStart = 11;

		int divisor;
		int sub = 0;
		boolean dayUnit = false;
		int diff = 0;
		int unitStart;
		int unitEnd;
		// 期間の長さから罫線の単位を決める
		select: {
			// in year unit
			if (i<4) {
				labelEnd = 4;
				// The span is in years here: above 15 gives 2-year lines and 9 to 15 yearly lines;
				// otherwise it becomes months and falls through.
				diff = Integer.parseInt(last.substring(0,4)) - Integer.parseInt(first.substring(0,4));
				unitStart = 2; // position of unit
				unitEnd = 4;
				if(diff>8){
					divisor = 2;
					label = "2年";
					if(diff<=15){
						label = "年";
						divisor = 1;
					}
					break select;
				}
				diff *= 12;
			}
			// Months and days count from 1, so sub makes them zero-based before dividing; the hour
			// step resets it to 0.
			sub = 1;
			// in month unit
			if (i<7) {
				labelEnd = 7;
				// For example, 2019/11 to 2021/02 gives 2*12 + (2-11) = 15 months, so the lines
				// are monthly with divisor 1.
				diff += Integer.parseInt(last.substring(5,7)) - Integer.parseInt(first.substring(5,7));
				if(diff>8){
					unitStart = 5;
					unitEnd = 7;
					label = "6月";
					divisor = 6;
					if(diff<=38){
						label = "3月";
						divisor = 3;
						if(diff<=26){
							label = "2月";
							divisor = 2;
							if(diff<=15){
								label = "月";
								divisor = 1;
							}
						}
					}
					break select;
				}
				diff *= 30;
			}
			// diff is now the span in months times 30, and above 5*end-7 the lines are monthly;
			// with end 40 the limit is 193, so 7 months (210) gives monthly lines.
			if(diff>(5*end-7)){
				// in month unit
				labelEnd = 7;
				unitStart = 5;
				unitEnd = 7;
				label = "月";
				divisor = 1;
			}else{
				// in day unit
				if (i<10) {
					labelEnd = 10;
					// The span is in days here: above 88 gives 10-day steps, 31 to 88 five-day
					// steps and 9 to 30 daily lines; otherwise it converts to hours.
					diff += Integer.parseInt(last.substring(8,10)) - Integer.parseInt(first.substring(8,10));
					if(diff>8){
						dayUnit = true;
						unitStart = 8;
						unitEnd = 10;
						label = "10日";
						divisor = 10;
						if(diff<=88){
							label = "5日";
							divisor = 5;
							if(diff<=30){
								label = "日";
								divisor = 1;
							}
						}
						break select;
					}
					diff *= 24;
				}
				// in hour unit
				if (len3<13) {
					return;
				}
				sub = 0;
				if (i<13) {
					labelEnd = 13;
					// The span is in hours here: above 59 gives 12-hour steps, 30 to 59 six-hour,
					// 15 to 29 three-hour and 5 to 14 hourly; otherwise it converts to minutes.
					diff += Integer.parseInt(last.substring(11,13)) - Integer.parseInt(first.substring(11,13));
					if(diff>4){
						unitStart = 11;
						unitEnd = 13;
						label = "12時";
						divisor = 12;
						if(diff<=59){
							label = "6時";
							divisor = 6;
							if(diff<=29){
								label = "3時";
								divisor = 3;
								if(diff<=14){
									label = "時";
									divisor = 1;
								}
							}
						}
						break select;
					}
					diff *= 60;
				}
				// in minute unit
				if (len3<15) {
					return;
				}
				diff += Integer.parseInt(last.substring(14,16)) - Integer.parseInt(first.substring(14,16));
				// Spans of 4 minutes or less give no lines.
				if (!(diff>4)) return;
				labelEnd = 16;
				unitStart = 14;
				unitEnd = 16;
				label = "30分";
				divisor = 30;
				if (diff<=149){
					label = "15分";
					divisor = 15;
					if (diff<=74){
						// 10分単位は十の位の1文字で比較する
						label = "10分";
						unitEnd = 15;
						divisor = 1;
						if (diff<=49){
							label = "5分";
							// Returns to both minute digits after the 10-minute case narrowed
							// unitEnd.
							unitEnd = 16;
							divisor = 5;
							if(diff<=24){
								label = "分";
								divisor = 1;
							}
						}
					}
				}
			}
		}
		// create v-line.
		String prev = first.substring(unitStart,unitEnd);
		String cur = last;
		// The first row's bucket, so only a later change of bucket draws a line.
		int lastStep = (Integer.parseInt(prev) - sub) / divisor;
		// The for update moves prev to cur even after skipped rows; rows too short for the field
		// keep the previous value.
		for(int j=start+1;j<end;j++,prev=cur){
			if (dates[j].length()<unitEnd){
				continue;
			}
			cur = dates[j].substring(unitStart,unitEnd);
			if (prev.equals(cur)){
				continue;
			}
			// Buckets are (value - sub) / divisor: in 5-day units day 07 is bucket 1 and day 11 is
			// bucket 2, so a line is drawn at the day-11 row.
			if (divisor != 1) {
				int num = Integer.parseInt(cur);
				if (sub != 0) num--;
				if(num/divisor==lastStep){
					continue;
				}
				lastStep = num/divisor;
				// Day 31 (num 30) makes its own bucket; it is skipped, but lastStep still moves,
				// so the next month's first day still draws a line.
				if (dayUnit && num == 30) continue;
			}
			// At most 30 lines are kept; the next one prints diagnostics and stops the scan.
			if (count<30){
				lineIndices[count++] = j;
				continue;
			}
			System.out.println("too many v-line.");
			System.out.println("line="+cur);
			System.out.println("step="+divisor);
			break;
		}
	}

  /**
   * Leaves lineIndices and dates null and count at 0.
   */
  public VLineFinder() {
  }

	/**
	 * 縦罫線 i の下に描く日付ラベル（異なる部分から比較単位の終端まで）
	 */
	String getBreakLabel(int i) {
		// i must be below count. The label runs from the first differing field to the end of the
		// unit field, so labelStart 5 and labelEnd 10 turn "2021/03/05" into "03/05".
		return dates[lineIndices[i]].substring(labelStart, labelEnd);
	}


	/**
	 * コンマを含む文字列を実数値に変換する
	 * @param str 小数点、コンマを含む文字列
	 * @return 変換された実数値
	 */
	public static double parseNumber(String str) {
		// Removes every comma, then parses, so "1,234.5" gives 1234.5; other non-numeric text
		// makes Double.parseDouble throw NumberFormatException.
		StringBuilder stringBuilder = new StringBuilder(str);
		int i;
		while (true) {
			i = stringBuilder.indexOf(",");
			if (i<0) break;
			stringBuilder = stringBuilder.replace(i,i+1,"");
		}
		return Double.parseDouble(stringBuilder.toString());
	}
	/**
	 * 日本語日付文字列をスラッシュ区切り形式に変換する
	 * @param str 日本語形式の日付文字列
	 * @return スラッシュ区切りの日付文字列
	 */
	public static String toSlashDate(String str) {
		// For example, "2021年3月5日" becomes "2021/03/05"; without 日 the day is written as 00, and a
		// missing 年 or 月 makes substring throw.
		String[] post = new String[3];
		int i,j,k;
		i = str.indexOf("年");
		j = str.indexOf("月",i+1);
		k = str.indexOf("日",j+1);
		post[0] = str.substring(0,i).trim();
		post[1] = str.substring(i+1,j).trim();
		if (post[1].length()<2) post[1]="0"+post[1];
		if (k>=0) {
			post[2] = str.substring(j+1,k).trim();
			if (post[2].length()<2) post[2]="0"+post[2];
			return post[0]+"/"+post[1]+"/"+post[2];
		} else {
			return post[0]+"/"+post[1]+"/00";
		}
	}
	/**
	 * 日本語日付文字列から月日部分のみを抽出・整形する
	 * @param str 日本語形式の日付文字列
	 * @return 月/日形式の文字列
	 */
	public static String toMonthDay(String str) {
		// For example, "3月5日" becomes "03/05", with both parts zero-padded to two digits.
		String[] post = new String[2];
		int i,j;
		i = str.indexOf("月");
		j = str.indexOf("日",i+1);
		post[0] = str.substring(0,i).trim();
		if (post[0].length()<2) post[0]="0"+post[0];
		post[1] = str.substring(i+1,j).trim();
		if (post[1].length()<2) post[1]="0"+post[1];
		return post[0]+"/"+post[1];
	}
}
