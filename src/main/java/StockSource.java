/*
 * Resolves a stock or index code to a site symbol and display label, then supplies the request
 * URLs and quote-page parser for the StockData base class. The constructor turns the text code
 * into filePrefix through parseCode and gives the index and test codes fixed symbols. Other codes
 * first try the cache file; otherwise they query the site's search page, whose redirect carries
 * the symbol. A symbol found by that lookup starts a SaveThread when dataDir is set, and the
 * inherited threads start once any symbol exists. parseRecord walks the quote page through a fixed
 * sequence of marker lines and value lines.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;

import javax.swing.JOptionPane;

final
class StockSource extends StockData
{

  /**
   * readCache sets this to dataDir/<filePrefix>.txt whenever dataDir is non-null, even if the file
   * does not exist yet. The file holds the symbol on its first line and the label on its second.
   */
  File cacheFile;
  /**
   * Static, so the two dialogs it allows are counted across all instances.
   */
  private  static int cacheReadErrorCount=0; // Source のエラー回数
  static     int    cacheSaveErrorCount=0;
  private SaveThread cacheSaver;

  final boolean isForex() {
    return false;
  }

  final boolean isIndex() {
   
    // Every code below 256 counts: the Nikkei code 0, the test code 1, 'T', 'J', the -1 error code
    // and any small numeric code all return true.
    if( filePrefix < 256 ) {
      return true;
    } else {
      return false;
    }

  }
  /*************************************************************************** 
   *  引数: 銘柄コード
   *   戻: 銘柄番号, <0:無効, 0:日経平均, 1:テスト, 'T':TOPIX, 'J':JASDAQ
   ***************************************************************************/
  private static
  int parseCode(String code) {
    
    // Letter codes return their char value, 'T' as 84 and 'J' as 74. Both stay below 256, as
    // isIndex and getHistoryUrl expect.
    if( code.equals("") ) return 0; // Nikkei 225
 
    if( code.equals("TOPIX") ) return 'T'; 
    if( code.equals("T") ) return 'T'; 

    if( code.equals("JASDAQ") ) return 'J'; // = 'J'
    if( code.equals("J") ) return 'J'; // = 'J'

    int value;
    // A non-numeric string, or a number outside int range, fails here and yields -1. A negative
    // number string passes through, and the constructor then treats it as undefined.
    try { value=Integer.parseInt(code); }
    catch( Exception e ) {
      JOptionPane.showMessageDialog
      (null,"銘柄コードが異常です。","SIC:銘柄コード・エラー",JOptionPane.WARNING_MESSAGE);
      return -1;
    }
    
    return value;
  }

   // end of parseCode()

   // コンストラクタ
  
   public
   StockSource(final String code) {
     
    // Anything negative, not only the -1 from parseCode, leaves symbol null and returns before any
    // thread starts.
    filePrefix=parseCode(code);
    if( filePrefix<0 ) {
     symbol=null;
     label="未定義"; 
     return;
    }

    switch( filePrefix ) {

    case 0: 
      symbol="998407.O"; 
      label="日経平均"; 
      break;

    case 1: 
      symbol="stock_test.htm"; 
      label="テスト"; 
      break;

    case 'T': 
      symbol="998405.T"; 
      label="TOPIX"; 
      break;

    case 'J': 
      symbol="23337.Q"; 
      label="JASDAQ"; 
      break;

    default: 

      // A cache hit supplies symbol and label. It skips both the network lookup and the cache save
      // thread below.
      if( readCache() ) break;

      // error stays "Error" unless the lookup reaches the end of the redirect branch.
      label = symbol = null; error="Error";
      
      // 市場IDの収得.
      try {
     
        String urlStem="http://stocks.finance.yahoo.co.jp/stocks/search/";
        String param="s="+filePrefix+"&ei=UTF-8"+"&d=lv";//s=銘柄ID
        URL url = new URL(urlStem+"?"+param);
   
         HttpURLConnection http; //接続コネクタの設定.
         (http=(HttpURLConnection)url.openConnection()).setConnectTimeout(5000);
         http.setDoInput(true); 
         // With redirects off, the search reply's Location header is read directly, and its text
         // after "?code=" is the symbol. A reply without that header ends in the general catch,
         // and one without "?code=" leaves symbol null.
         http.setInstanceFollowRedirects(false);
     
        // リダイレクトを抑制する.
        String redirect;
        int linePos; 
        if(( linePos=(redirect=http.getHeaderField("Location")).indexOf("?code=") )>=0 ) {
          // The label starts as the symbol and is replaced only if a title line is found.
          symbol=label=redirect.substring(linePos+6); 
          http.disconnect();
         
          //再接続とストリームの取り込み.
          URL url2 = new URL(redirect);
          HttpURLConnection http2=(HttpURLConnection)url2.openConnection();
        
          http2.setReadTimeout(5000);
          http2.setConnectTimeout(5000); // 5000ミリ秒
     
          InputStream in = http2.getInputStream();   
          BufferedReader r=new BufferedReader(new InputStreamReader(in,"UTF-8"));
          String line; 
          while( (line=r.readLine()) !=null ) {  
            if((linePos = line.indexOf("<title>"))>=0) {
              // Offset 7 skips "<title>"; the name runs up to the first 【 after it.
              label=line.substring(linePos+7,line.indexOf("【",linePos+7));
              break;
            }
          }
     
          // line is null only when the stream ended without a title, so label still equals the
          // symbol.
          if(line==null) { 
            System.out.println("No Name for "+symbol); 
          }

          r.close(); in.close(); http2.disconnect();

          error=null;

        }

      }
      catch(SocketTimeoutException e) 
      {
        error="TimeOut"; 
        // timeoutShown and accessErrorShown let each dialog show only while its flag is still unset.
        if( !timeoutShown ) {
          timeoutShown=true;
          JOptionPane.showMessageDialog
            (null,"銘柄情報取得中にタイム・アウトしました。","SNT:タイム・アウト",JOptionPane.ERROR_MESSAGE);
        }
      }
      catch(Exception e) 
      {
        if( !accessErrorShown ) {
           accessErrorShown=true;
           JOptionPane.showMessageDialog
             (null,"銘柄情報取得中に、サイトにアクセス出来ませんでした。","SNE:ダウンロード異常",JOptionPane.ERROR_MESSAGE);
        }
      }
    
      // The cache save thread needs both a resolved symbol and a data directory.
      if( symbol==null || dataDir==null ) {
      } else {
        // キャッシュ保存スレッドの生成
        if( dataDir!=null ) {
          cacheSaver=new SaveThread(this);
          cacheSaver.start();
        }
      }
    }//end of switch()
  
    // This check runs after a cache hit, a fixed code and the lookup alike; only a resolved symbol
    // starts the threads.
    if(symbol!=null ) startThreads(); 

  }//end of StockSource()

  private 
  boolean readCache() {

      // Without a data directory there is no cache, and cacheFile stays unset.
      if( dataDir == null ) return false; 

      try {

        // キャッシュ・ファイル名の生成.
        cacheFile=new File(dataDir, filePrefix+".txt");
        if( !cacheFile.exists() ) return false;
        try( BufferedReader r=new BufferedReader(new FileReader(cacheFile)) ) {
      
        // symbol is assigned before the label check, so a one-line file returns false with symbol
        // already overwritten; the constructor then clears it.
        if( (symbol=r.readLine()) ==null ) return false;
        if( (label=r.readLine()) ==null ) return false;
        error=null;

        return true;
        }
      
      } catch( Exception e ) {

        // The first failure shows a plain dialog and the second adds that later reports are
        // omitted. Every later failure shows nothing.
        switch( cacheReadErrorCount++ ) {
      
        case  0:
          JOptionPane.showMessageDialog
            (null,"銘柄情報読取に失敗しました。","SFL:銘柄情報エラー",  JOptionPane.ERROR_MESSAGE);
          break;
        case  1:
          JOptionPane.showMessageDialog
            (null,"銘柄情報読取に失敗しました。\nこれ以降、同種エラーの報告を省略します。","SFL:銘柄情報エラー",JOptionPane.ERROR_MESSAGE);
          break;
        }
      
        // The constructor overwrites this with "Error" right after a false return.
        error = "Error;ID search"; 
      
      }

      return false;

  }


  final String getQuoteUrl() {
    return "http://stocks.finance.yahoo.co.jp/stocks/detail/?code="+symbol;
  }
   
  // URL 指定
  final String getHistoryUrl(final int span, final int page) {
        
     String[] spanTag = {"d","w","m"}; 

     Calendar to=Calendar.getInstance();
     Calendar from=Calendar.getInstance();
        
     // Spans 0, 1 and 2 pair these look-back periods with the tags d, w and m. span must be one of
     // them because it indexes spanTag.
     switch( span ) {
     case 0: 
       from.add(Calendar.MONTH,-20);  // 20ヶ月前
       break;
     case 1: 
       from.add(Calendar.DATE,-2800); // 日単位.
       break;
     case 2:
       from.add(Calendar.MONTH,-350); // 350ヶ月前
       break;
     default:
       break;
     }

     StringBuilder buf;

     buf=new StringBuilder("http://table.yahoo.co.jp/t?");

     buf.append("c=");
     buf.append(from.get(Calendar.YEAR));
       buf.append("&a=");
     buf.append( 1+from.get(Calendar.MONTH));
       buf.append("&b=");
     buf.append(from.get(Calendar.DAY_OF_MONTH));

     buf.append("&f=");
     buf.append(to.get(Calendar.YEAR));
       buf.append("&d=");
     buf.append(to.get(Calendar.MONTH)+1);
       buf.append("&e=");
     buf.append(to.get(Calendar.DAY_OF_MONTH));

     buf.append("&g=");
     buf.append(spanTag[span]);
     
     buf.append("&s="); buf.append(symbol);
     // y rises in steps of 50, so page 2 gives y=100.
     buf.append("&y="); buf.append(page*50);

     buf.append("&x=.csv");

     // パラメーターの追加.
     if( filePrefix<256 ) { 
       buf.append("&q=t&z="); buf.append(symbol); 
     }
     
     return buf.toString();
   } // end of getHistoryUrl()


   final boolean parseRecord(final BufferedReader stm) {
     
     // at maps a step number to a pendingPrices slot. Only steps 9, 11 and 13 reach the default
     // branch, giving slots 0, 1 and 2, so the NOT entries are never used as indexes.
     final int   NOT=-1;
     final int[] at= {NOT,NOT,NOT,NOT,NOT,NOT,NOT,NOT,
		      NOT,  0,NOT
		      ,  1,NOT
		      ,  2};
     int step=0, linePos;
     int startYear=0;
     String line;

     try
     {
       // Each even step waits for its marker line, and on a match raises step so the second switch
       // handles that same line. The odd step then reads its value, and the final ++step moves on
       // to the next marker. A continue reads the next line at the same step, so steps 0 to 13
       // pass in order and reaching 14 means success.
       while( step<14 ) {
	 
	 // End of stream before step 14 returns true, the failure result. The dialog shows once, while
	 // formatErrorShown is unset.
	 if( (line=stm.readLine())==null ) {
	   if( formatErrorShown ) return true;
	   formatErrorShown=true;
	   JOptionPane.showMessageDialog
         (null,"サイト・データの形式が違っています。","SCF:データ・エラー",JOptionPane.ERROR_MESSAGE);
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
                  
         case 4: if( line.startsWith("<div class=\"btnDelay marT2\">20分ディレイ株価</div>") )
         { step++; break; }
           else continue;

         case 6: 
         case 8: 
	 case 10: 
	 case 12: if( line.startsWith("<dd class=\"ymuiEditLink mar0\">") )
           { step++; break; }
           else continue;
         }        
         
         switch( step ) {

         case 1: if( (linePos=line.indexOf("<strong>"))>=0 ) 
         { linePos+=8; 
         } else { continue; }
         if( (line=line.substring(linePos,line.indexOf("</strong>",linePos))) != null ) {
           pendingDate=VLineFinder.toMonthDay(line);
           
           // 年を切換える。
           Calendar toDay=Calendar.getInstance();
           String formatDate;
           String thisDate=(formatDate=dateFormat.format(toDay.getTime())).substring(5);
           startYear=Integer.parseInt(formatDate.substring(0,4));
           // A quote month/day later than today's means the quote is from last year.
           if( pendingDate.compareTo(thisDate)>0 ) startYear--;
           pendingDate=startYear+"/"+pendingDate; 
           pendingTime=line.replaceAll("\\d+月\\s*\\d+日\\s*(\\d+):(\\d+)","$1:$2");
         }
         break;

       case 3: if( (linePos=line.indexOf("<strong>（"))>=0 )
       { linePos+=9;
       } else { continue; }     
         // A month/day in the bracket replaces the date; a value without a slash at index 2 keeps
         // the step-1 date.
         if( (line=line.substring(linePos,line.indexOf("）</strong>", linePos))).substring(2,3).equals("/") )
         {
           if( line.compareTo(pendingDate.substring(5))>0 ) startYear--;
           pendingDate=startYear+"/"+line;
         } 
         break;

       case  5: if( (linePos=line.indexOf("<span class=\"yjFL\">" ))>=0 ) 
       { linePos+=19; } else { continue; }     
         pendingPrices[3]=VLineFinder.parseNumber(line.substring(linePos,line.indexOf("</span>",linePos)));
         break;

        // The first dd marker only advances the count; its line yields no value.
        case 7: break;

       default: if( (linePos=line.indexOf("<strong>" ))>=0 ) 
         { linePos+=8; 
         } else { continue; }       
         pendingPrices[at[step]]=VLineFinder.parseNumber(line.substring(linePos,line.indexOf("</strong>",linePos)));
         break;
       }

       ++step;

     } // end of while

     return false;

   } catch(SocketTimeoutException e) {
     // Timeouts record error. Like other exceptions, they show their dialog only while its flag is
     // unset, then return true.
     error="TimeOut"; if( timeoutShown ) return true;
     timeoutShown=true;
     JOptionPane.showMessageDialog
            (null,"サイト・アクセス中に、中断しました。","SCT:タイム・アウト",JOptionPane.ERROR_MESSAGE);
     return true;
   } catch(Exception e) {
     if( accessErrorShown ) return true; accessErrorShown=true;
     JOptionPane.showMessageDialog
       (null,"サイト・アクセス中に、異常が発生しました。","SCE:サイト・エラー",JOptionPane.ERROR_MESSAGE);
     return true;
   }

 }  // end of parseRecord
}
