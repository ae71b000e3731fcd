/*
 * Represents one currency pair for the StockData base class. The constructor maps a numeric pair
 * code to symbol, pairSymbol and label, and starts the inherited threads only when symbol is set.
 * getQuoteUrl and getHistoryUrl build the site requests from pairSymbol. parseRecord scans a quote
 * page line by line and fills the inherited pendingDate, pendingTime and pendingPrices. It returns
 * false on success and true on failure, and shows each kind of error dialog only while its
 * inherited flag is still unset.
 */
import java.io.BufferedReader;
import java.net.SocketTimeoutException;
import java.util.Calendar;

import javax.swing.JOptionPane;

final
class ForexSource extends StockData
{
  /**
   * Site ticker for the JPY pairs; it stays null for EUR/USD, NZD/JPY, the test code and unknown
   * codes.
   */
  private String pairSymbol=null;

  final boolean isForex() {
    return true;
  }

  final boolean isIndex() {
    return false;
  }

  public
  ForexSource(int code) {

    // filePrefix is assigned before the match, so even an unknown code is recorded there. The
    // EUR/USD and NZD/JPY cases leave symbol null, so the final check starts no threads for them.
    switch( filePrefix=code ) {

    case 4534101: // EUR/USD
      symbol=null; label="EUR/USD";
      break;

    case 5134916: // NZD/JPY
      symbol=null; label="NZD/JPY";
      break;
      
    case 4281668: 
      symbol="F1004";
      // pairSymbol carries "%3D", the URL-encoded "=". It is what getQuoteUrl and getHistoryUrl send.
      pairSymbol="AUDJPY%3DX"; 
      label="AUD/JPY"; 
      break;

    case 4543826:
      symbol="F1002";
      pairSymbol="EURJPY%3DX"; 
      label="EUR/JPY";
      break;
      
    case 4670032:
      symbol="F1003"; 
      pairSymbol="GBPJPY%3DX"; 
      label="GBP/JPY"; 
      break;

    case 4407620: 
      symbol="F1006"; 
      pairSymbol="CADJPY%3DX"; 
      label="CAD/JPY"; 
      break;
      
    case 4409414: 
      symbol="F1005"; 
      pairSymbol="CHFJPY%3DX" ; 
      label="CHF/JPY"; 
      break;

    case 5591876:
      symbol="F1001"; 
      pairSymbol="USDJPY%3DX"; 
      label="USD/JPY";   
      break;
      
    case 1: 
      symbol="stock_test.htm";
      label="テスト"; 
      break;
      
    // Returns early, so the thread start below is skipped.
    default: 
      symbol=null;
      label="未定義"; 
      return;
    }
  
    if(symbol!=null ) startThreads(); 
  }

  final String getQuoteUrl() {
    return "http://stocks.finance.yahoo.co.jp/stocks/detail/?code="+pairSymbol; 
  }

  // URL 指定
  final String getHistoryUrl(final int span, final int page) {
        
     // span picks both the look-back period and this tag, and must be 0, 1 or 2 because it indexes
     // this array.
     String[] spanTag = {"d","w","m"}; 

     Calendar to=Calendar.getInstance();
     Calendar from=Calendar.getInstance();
        
     switch( span ) {
     case 0: 
       from.add(Calendar.MONTH,-20);  // 20ヶ月前
       break;
     case 1: 
       from.add(Calendar.DATE,-2450); // 日単位.
       break;
     case 2:
       from.add(Calendar.MONTH,-350); // 350ヶ月前
       break;
     default:
       break;
     }
        
     StringBuilder sb=new StringBuilder("http://table.yahoo.co.jp/t?s=");

     sb.append(pairSymbol);
        
     sb.append("&a=");
     // Calendar months count from zero, hence the +1 here and for the end month.
     sb.append(from.get(Calendar.MONTH)+1); // 開始月
        
     sb.append("&b=");
     sb.append(from.get(Calendar.DAY_OF_MONTH)); // 開始日
      
     sb.append("&c=");
     sb.append(from.get(Calendar.YEAR)); // 開始年
      
     sb.append("&d=");
     sb.append(to.get(Calendar.MONTH)+1);
      
     sb.append("&e=");
     sb.append(to.get(Calendar.DAY_OF_MONTH));
      
     sb.append("&f=");
     sb.append(to.get(Calendar.YEAR));
      
     sb.append("&g=");
     sb.append(spanTag[span]); // 時間単位.
      
     sb.append("&q=");
     sb.append("t");
         
     sb.append("&y=");
     // page 2 gives y=100.
     sb.append(page*50); 

     sb.append("&z=");
     sb.append(pairSymbol); 

     sb.append("&x=.csv");

        return sb.toString();
   } // end of getHistoryUrl()


   final boolean parseRecord(final BufferedReader stm) {
     
     int step=0, linePos;
     int startYear=0;
     String line;

     try
     {
     // Steps run in a fixed order: marker line (0), current date (1), marker (2), bracketed date
     // (3) and price (4). A marker match raises step inside the first switch, so the second switch
     // parses that same line. Each continue reads the next line without advancing the step.
     while( step<5 ) {
	 
	 if( (line=stm.readLine())==null ) {
	   if( formatErrorShown ) return true;
	   formatErrorShown=true;
	   JOptionPane.showMessageDialog
         (null,"サイト・データの形式が違っています。","FCF:データ・エラー",JOptionPane.ERROR_MESSAGE);
	   return true;
	 }


       
         switch( step ) {
         case 0:  if( line.startsWith("<p>現在の日時：") ) {
           step++; 
         } else { 
           continue; 
         }
           break;
         
         case 2: if( line.startsWith("<td width=\"1%\" valign=\"middle\" nowrap class=\"yjSt\">") )
           { step++; break; }
           else continue;
         }
               
         switch( step ) {

         case 1: if( (linePos=line.indexOf("<strong>"))>=0 ) 
           { linePos+=8; 
           } else { continue; }
             
             if( (line=line.substring(linePos,line.indexOf("</strong>",linePos))) != null ) {
               // pendingDate starts as month/day and is compared with today's month/day, which is
               // the formatted date after its first five characters. A quote day later than today
               // must belong to last year, so startYear drops by one.
               pendingDate=VLineFinder.toMonthDay(line);
           
               // 年を切換える。
               Calendar toDay=Calendar.getInstance();
               String formatDate;
               String thisDate=(formatDate=dateFormat.format(toDay.getTime())).substring(5);
               startYear=Integer.parseInt(formatDate.substring(0,4));
               if( pendingDate.compareTo(thisDate)>0 ) startYear--;
               pendingDate=startYear+"/"+pendingDate; 
               // Keeps only the hour:minute captured after the month and day.
               pendingTime=line.replaceAll("\\d+月\\s*\\d+日\\s*(\\d+):(\\d+)","$1:$2");
             }
           break;

         case 3: if( (linePos=line.indexOf("<strong>（"))>=0 )
           { linePos+=9;
           } else { continue; }
             // Offset 9 skips the 8-character tag plus the full-width bracket. Only a value with a
             // slash at index 2, a month/day form, replaces pendingDate. A month/day later than
             // the step-1 date means the previous year.
             if( (line=line.substring(linePos,line.indexOf("）</strong>", linePos))).substring(2,3).equals("/") )
               {
                 if( line.compareTo(pendingDate.substring(5))>0 ) startYear--;
                 pendingDate=startYear+"/"+line;
               } 
             break;

         case  4: if( (linePos=line.indexOf("<span class=\"yjFL\">" ))>=0 ) 
           { linePos+=19; } else { continue; }     
             
             // The one quoted rate fills all four price slots.
             pendingPrices[0]=pendingPrices[1]=pendingPrices[2]=pendingPrices[3]=
             VLineFinder.parseNumber(line.substring(linePos,line.indexOf("</span>",linePos)));
             break;

         }
         ++step;
       } // end of while

       // false signals that all five steps completed.
       return false;

     } catch(SocketTimeoutException e) {
       // Timeouts also record error; other exceptions leave error untouched.
       error="TimeOut"; if( timeoutShown ) return true;
       timeoutShown=true;
       JOptionPane.showMessageDialog
         (null,"サイト・アクセス中に、中断しました。","FCT:タイム・アウト",JOptionPane.ERROR_MESSAGE);
       return true;
     } catch(Exception e) {
       if( accessErrorShown ) return true; accessErrorShown=true;
       JOptionPane.showMessageDialog
         (null,"サイト・アクセス中に、異常が発生しました。","FCE:サイト・エラー",JOptionPane.ERROR_MESSAGE);
       return true;
     }

 }  // end of parseRecord
}
