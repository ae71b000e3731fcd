/*
 * Abstract Swing panel that draws a framed price chart. Each paint may let a subclass fill data
 * through drawContent, then draws the frame, vertical separators, date breaks, horizontal grid
 * lines with value labels, the subclass overlay, a marker and a caption. updateMax and updateRange
 * widen maxValue and minValue; range is not assigned in this class and must be set before
 * computeGridLines and the scaling methods run. The scaling methods turn values into fractions
 * where 0 is the frame top and 1 the bottom. The draw helpers multiply these by drawHeight, and
 * the xRatios of chartModel by drawWidth.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

// チャート表示クラス
abstract class ChartPanel extends JPanel {


  // インスタンス変数
  boolean active;              // 描画更新フラグ

  // インスタンス定数
  final StatsPanel chartModel; // チャートモデル

  // データ格納配列
  private double scaledRanges[][] = new double[256][4];  // 四本値スケーリング配列
  double scaledOpen[] = new double[256];      // 始値スケーリング配列
  double scaledClose[] = new double[256];     // 終値スケーリング配列
  double scaledHigh[] = new double[256];      // 高値スケーリング配列
  double scaledLow[] = new double[256];       // 安値スケーリング配列
  double scaledMid[] = new double[256];      // ミッド値スケーリング配列
  /**
   * Replaced with the current context at the start of every paintComponent, so the helpers that
   * draw through it only work during a paint.
   */
  Graphics graphics;

  // レンジ変数
  double maxValue;                  // 最大値
  double minValue;                  // 最小値
  /**
   * Divisor in every scaling step; computeGridLines returns with no grid lines when it is 0.
   */
  double range;                     // 最大・最小レンジ
  
  /**
   * gridPositions[i] is a fraction of drawHeight measured from the frame top, and gridValues[i] is
   * the value shown for the same line; only the first pointCount entries are meaningful.
   */
  private double gridPositions[] = new double[20];    // グラフ枠内横線位置配列
  private double gridValues[] = new double[20];       // グラフ枠内横線値配列

  private double gridBottom;                 // 最下部横線値
  private double gridTop;               // 最上部横線値
  private double gridStep;               // 横線間隔
  private int pointCount;  // 横線数
  private int startIndex;         // オフセット変数
  private boolean loading;     // 初回描画フラグ
  private int xOffset;        // X位置オフセット
  private double xShift;       // X位置シフト(端数)

  double yOffset; // Y位置オフセット
  private double drawWidth; // チャート描画枠幅
  double drawHeight; // チャート描画枠高さ
  private int axisWidth; // 描画枠幅
  private int axisHeight; // 描画枠高さ
  private int labelLineY; // 日付ラベル横線位置
  private int captionY; // 注釈位置
  /**
   * Holds one x per visible point; like the other per-point arrays it has 256 slots, so
   * chartModel.visibleCount must not exceed 256.
   */
  int pixelX[] = new int[256]; // 描画X位置配列

  // コンストラクタ
  public ChartPanel(StatsPanel chartModel) {
    this.chartModel = chartModel;
    // Both flags start true, so the first paint runs drawContent and shows chartWindow while it
    // works.
    loading = true;
    active = true;
    setBackground(chartModel.background);
  }
  
  // 描画メソッド
  abstract void drawContent();
  
  // オーバーレイ描画メソッド
  abstract void drawOverlay();
  
  // 範囲テキスト描画メソッド
  void drawRangeText() {
    String text;
    graphics.setColor(Color.BLACK);
    // The left caption gives the lowest and highest grid values and the grid step; the right one,
    // at x 160, gives the first visible date through the date at currentIndex - 1, plus the
    // rangeInfo label when breaks exist.
    text = "\n[" + StatsPanel.formatValue(gridBottom) + "～" + StatsPanel.formatValue(gridTop);
    text += ";+" + StatsPanel.formatValue(gridStep) + "]\n";
    graphics.drawString(text, 0, captionY);
    text = "[" + chartModel.dates[chartModel.offset];
    text += "～" + chartModel.dates[chartModel.currentIndex - 1] + "]";
    if (chartModel.rangeInfo.count > 0) {
      text += chartModel.rangeInfo.label;
    }
    graphics.drawString(text, 160, captionY);
    
    return;
    
  }
  
  // 基本チャートパネル描画
  @Override
  public void paintComponent(Graphics graphics) {

    // 親メソッド呼び出し
    super.paintComponent(graphics);
    
    // グラフィックスオブジェクト初期化
    this.graphics = graphics;
    
    // drawContent runs only while active is true; other repaints, such as after a resize, redraw
    // from the arrays it filled last time.
    if (active){
      // 初回描画時の処理
      if (loading) {
        // ウエイト・ウィンドウ表示
        chartModel.chartWindow.setVisible(true);
      }
      // 描画とデータ更新
      this.drawContent();
    }//if active
    
    // Sizes are recomputed after drawContent on every paint. The frame is 50 px narrower than the
    // panel, leaving room for value labels at axisWidth + 5, and 90% as tall; date labels sit 20
    // px and the caption 40 px below its bottom edge.
    xShift = yOffset = startIndex = xOffset = 0;
    drawWidth = this.getWidth() - 50.0;
    drawHeight = this.getHeight() * 0.9;
    axisWidth = this.getWidth() - 50;
    axisHeight = (int) drawHeight;
    labelLineY = axisHeight + 20;
    captionY = axisHeight + 40;

    // X位置を補正
    for (int i = 0; i < chartModel.visibleCount; i++) {
      // xRatios are fractions of the frame width: with a 650 px panel drawWidth is 600, so a ratio
      // of 0.5 lands at x 300.
      pixelX[i] = (int) (chartModel.xRatios[i] * drawWidth + xShift);
    }

    // グラフ枠描画
    graphics.setColor(chartModel.blackColor);
    // 左縦軸
    graphics.drawLine(0, 0, 0, axisHeight);
    // 上横軸
    graphics.drawLine(0, 0, axisWidth, 0);
    // 下横軸
    graphics.drawLine(0, axisHeight, axisWidth, axisHeight);

    // 縦区切り線描画
    graphics.setColor(chartModel.silverColor);
    // Each boundsRatios[0] line is drawn only while chartModel.offset is below its threshold of
    // 7.5, 20 or 30; the boundsRatios[1] lines are always drawn.
    if (7.5 > chartModel.offset) {
      drawVerticalLine(chartModel.boundsRatios[0][0]);
    }
    drawVerticalLine(chartModel.boundsRatios[1][0]);
    if (20.0 > chartModel.offset) {
      drawVerticalLine(chartModel.boundsRatios[0][1]);
    }
    drawVerticalLine(chartModel.boundsRatios[1][1]);
    if (30.0 > chartModel.offset) {
      drawVerticalLine(chartModel.boundsRatios[0][2]);
    }
    drawVerticalLine(chartModel.boundsRatios[1][2]);

    // 縦区切り線描画
    graphics.setColor(chartModel.lightGrayColor);
    if (chartModel.rangeInfo.count > 0) {
      for (int i = 0; i < chartModel.rangeInfo.count; i++) {
        drawVerticalLine(chartModel.xPositions[i]);
      }
      // 日付表示
      graphics.setColor(Color.BLACK);
      for (int i = 0; i < chartModel.rangeInfo.count; i++) {
        graphics.drawString(chartModel.rangeInfo.getBreakLabel(i),
            (int) (chartModel.xPositions[i] * drawWidth), labelLineY);
      }
    }

    // 横線描画
    if (pointCount != 0) {
      graphics.setColor(chartModel.lightGrayColor);
      for (int i = 0; i < pointCount; i++) {
        int position = (int) (gridPositions[i] * drawHeight + yOffset);
        graphics.drawLine(0, position, axisWidth, position);
      }

      // ラベル表示
      graphics.setColor(Color.black);
      for (int i = 0; i < pointCount; i++) {
        // ラベル文字列
        String label = StatsPanel.formatValue(gridValues[i]);
        // The label's baseline sits 5 px below its grid line.
        graphics.drawString(label, axisWidth + 5, (int) (gridPositions[i]
            * drawHeight + yOffset) + 5);
      }
    }

    // オーバーレイ描画
    this.drawOverlay();

    // マーカー描画
    drawMarker();
    // 日付・範囲描画
    drawRangeText();

    // 初回描画時の処理
    if (active){
      // Only the first active paint hides chartWindow; clearing active means drawContent will not
      // run again until active is set back to true.
      if (loading) {
        // ウエイト・ウィンドウ消去
        chartModel.chartWindow.setVisible(false);
        loading = false;
      }
      this.active = false;
    }//if active

  }

  // 最大・最小レンジ検索
  final void updateMax(double value) {
    // A value that raises maxValue is not compared with minValue in the same call.
    if (maxValue < value) {
      maxValue = value;
    } else if (minValue > value) {
      minValue = value;
    }
  }

  // 最大・最小レンジ検索
  final void updateRange(double[] values) {
    // Only column 1 can raise maxValue and only column 2 can lower minValue, the same columns
    // drawCandles uses for the bar ends.
    if (maxValue < values[1]) {
      maxValue = values[1];
    }
    if (minValue > values[2]) {
      minValue = values[2];
    }
  }

  // 横線座標・値計算
  final void computeGridLines(double top, double bottom) {

    double addStep; // 加算ステップ
    double basis; // 基準値
    int step; // ステップ数

    pointCount = 0;
    if (range == 0){
      return;
    }
    // ステップ基準値・ステップ数計算
    basis = 1;
    // The loops scale range by powers of ten into addStep, from 5 up to below 50, keeping addStep
    // * basis equal to range: range 370 gives addStep 37 and basis 10, range 0.3 gives 30 and
    // 0.01.
    addStep = range;
    if (addStep > 5.0) {
      while (addStep >= 50) {
        addStep /= 10;
        basis *= 10;
      }
    } else {
      while (addStep < 5) {
        addStep *= 10;
        basis /= 10;
      }
    }
    // step is addStep / 5 truncated, so 1 to 9, and 9 becomes 10; gridStep is half of basis *
    // step, so range 37 gives step 7 and gridStep 3.5.
    step = (int) (addStep / 5);
    if (step > 8) {
      step = 10;
    }

    // 横線タイプ（無効）
    boolean type1;
    // 横線タイプ初期化
    type1 = false;

    if (type1) {
      basis /= 2;
      if (addStep >= 50.0) {
        addStep /= 10.0;
        basis *= 10;
        step = (int) (addStep / 5);
        if (addStep == 5.0) {
          basis /= 2;
          step = (int) (addStep / 5);
        }
      }
    } else {
      // 基準値刻みの線数
      double lines = Math.floor(top / basis) - Math.ceil(bottom / basis) + 1.0;
      // 五本未満の場合
      if (lines < 5){
        // lines counts the multiples of basis between bottom and top; when fewer than 5 fit, basis
        // shrinks tenfold and step is taken from the new count, giving finer lines.
        lines *= 10;
        basis /= 10;
        step = (int) (lines / 5);
        // デバッグ報告
        chartModel.checkZero("step",step);
      }
    }

    gridStep = (basis * step) / 2.0;

    // 横線値計算
    gridBottom = Math.ceil(bottom / gridStep) * gridStep;
    // gridBottom is the lowest multiple of gridStep at or above bottom, and gridTop the highest
    // value reached from it in whole steps without passing top: top 137, bottom 100 and step 3.5
    // give 101.5 and 136.5.
    double temp1 = top - gridBottom;
    double temp2 = temp1 / gridStep;
    gridTop = Math.floor(temp2) * gridStep + gridBottom;
    // 横線数検算
    if (gridStep == 0) {
      System.out.println("横罫線増分異常.");
      System.out.println("step=" + step + ",rate=" + basis);
      return;
    }
    // Estimates how many steps the loop below would take; above 100 the method returns with no
    // lines.
    temp2 = (range - (top - gridTop)) / gridStep;
    if (temp2 > 100) {
      System.out.println("横罫線数　異常.");
      System.out.println("y_size=" + range
          + ",mx=" + top + ",hlineT=" + gridTop + ",step2=" + gridStep);
      System.out.println("mx-hlineT=" + (top - gridTop)
          + ",y_size-(mx-hlineT)=" + (range - (top - gridTop)));
      return;
    }
    //-- 横線座標・値計算
    chartModel.resetWatchdog(0);
    // Tracing top 137, range 37, gridTop 136.5 and step 3.5: temp1 runs 0.5, 4.0 and so on to
    // 35.5, storing 11 lines from 136.5 down to 101.5.
    temp1 = top - gridTop;
    // Lines run downward from gridTop. Positions are distances from top as fractions of range,
    // so 0 is the frame top.
    while (temp1 <= range) {
      chartModel.tickWatchdog();
      // 座標・値配列格納
      gridValues[pointCount] = top - temp1;
      gridPositions[pointCount++] = temp1 / range;
      temp1 += gridStep;
    }
    
  }


  // 終値ライン配列
  final double[] scaleValues(double[] sourceValues) {
    // maxValue maps to 0 and minValue to 1, so with minValue 100 and range 37 the value 118.5
    // becomes 0.5; slot 0 reads source index chartModel.offset.
    double[] scaledValues = new double[256];
    // Any exception ends the loop, so slots from the failing index onward stay 0.
    try {
      for (int i = 0; i < chartModel.visibleCount; i++) {
        scaledValues[i] = 1
            - (sourceValues[chartModel.offset + i] - minValue) / range;
      }
    } catch (Exception e) {
      // 範囲外は計算済み分のみ返却
    }
    return scaledValues;
  }
  
  // 四本値配列計算・スケーリング
  final void scaleRanges(double[][] sourceValues) {
    // 四本値計算
    for (int i = 0; i < chartModel.visibleCount; i++) {
      // Same mapping as scaleValues, applied to all four columns, for drawCloseLine, drawCandles
      // and drawMarker; with no try, an exception here reaches the caller.
      scaledRanges[i][0] = 1
          - (sourceValues[chartModel.offset + i][0] - minValue) / range;
      scaledRanges[i][1] = 1
          - (sourceValues[chartModel.offset + i][1] - minValue) / range;
      scaledRanges[i][2] = 1
          - (sourceValues[chartModel.offset + i][2] - minValue) / range;
      scaledRanges[i][3] = 1
          - (sourceValues[chartModel.offset + i][3] - minValue) / range;
    }
    return;
  }
  
  // 凡例文字列描画
  final void drawLegendItem(int itemX, String itemLabel, Color itemColor) {
    graphics.setColor(itemColor);
    // The 5 by 5 swatch sits 8 px above the caption baseline, and its text starts 10 px to the
    // right.
    graphics.fillRect(itemX, captionY - 8, 5, 5);
    graphics.drawString(itemLabel, itemX + 10, captionY);
  }

  // スケーリング済み配列の折れ線描画
  final void drawPolylineFrom(double[] yArray) {
    // 縦座標計算
    int pointY[] = new int[256];
    for (int i = 0; i < chartModel.visibleCount; i++) {
      // Expects fractions such as scaleValues returns; the polyline joins the first visibleCount
      // points, with x taken from pixelX.
      pointY[i] = (int) (yArray[i] * drawHeight + yOffset);
    }
    graphics.drawPolyline(pixelX, pointY, chartModel.visibleCount);
    return;
  }
  

  // 終値ライン描画
  final void drawCloseLine() {
    // 縦座標計算
    int closeY[] = new int[256];
    for (int i = 0; i < chartModel.visibleCount; i++) {
      closeY[i] = (int) (scaledRanges[i][3] * drawHeight + yOffset);
    }
    graphics.drawPolyline(pixelX, closeY, chartModel.visibleCount);
    return;
  }

  // ローソク足ライン描画メソッド
  final void drawCandles() {
    graphics.setColor(chartModel.dimGrayColor);
    for (int i = 0; i < chartModel.visibleCount; i++) {
      int xPosition = pixelX[i];
      // Each point gets a vertical bar from column 1 to column 2 and a 5 px tick across it at
      // column 0.
      int highY = (int) (scaledRanges[i][1] * drawHeight + yOffset);
      int lowY = (int) (scaledRanges[i][2] * drawHeight + yOffset);
      graphics.drawLine(xPosition, highY, xPosition, lowY);
      int midY = (int) (scaledRanges[i][0] * drawHeight + yOffset);
      graphics.drawLine(xPosition - 2, midY, xPosition + 2, midY);
    }
    return;
  }

  // 縦区切り線描画
  private void drawVerticalLine(double posX) {
    int xPosition = (int) (posX * drawWidth);
    graphics.drawLine(xPosition, 0, xPosition, axisHeight);
    return;
  }

  // マーカー描画
  private void drawMarker() {

    // 表示座標
    int x = this.getWidth() - chartModel.textSize;
    int y;

    // 障害物判断フラグ
    int flag = 0;

    // 表示座標判断変数
    int index;
    // 横線がある場合
    if (pointCount > 0) {

      // 第一基準線上に余白がある場合
      if ((int) (gridPositions[0] * drawHeight + yOffset) - 4 > 11) {
        // Bit 1 means there is room above the top grid line, and bit 2 room below the bottom one
        // inside the frame; -4 and +11 are the baselines for text just above or just below a line.
        flag |= 1;
      }
      // 最下基準線下に余白がある場合
      if ((int) (gridPositions[pointCount - 1] * drawHeight + yOffset) + 11 < this
          .getHeight() * 9 / 10) {
        flag |= 2;
      }
      // 右端のマーカー幅内でのチャートとの衝突判定
      index = chartModel.visibleCount;
      // Scans back over points inside the right-hand marker area; smaller fractions are higher on
      // screen, so bits 4 and 16 mark a high above the first or second line, and bits 8 and 32 a
      // low below the last or second-to-last line.
      while (--index >= 0 && pixelX[index] >= x) {
        // 第一基準線との重なり判定
        if (scaledRanges[index][1] < gridPositions[0]) {
          flag |= 4;
        }
        // 最下基準線との重なり判定
        if (scaledRanges[index][2] > gridPositions[pointCount - 1]) {
          flag |= 8;
        }
        // 第二線が存在する場合
        if (pointCount > 2) {
          // 第二基準線との重なり判定
          if (scaledRanges[index][1] < gridPositions[1]) {
            flag |= 16;
          }
          // 下から二本目の基準線との重なり判定
          if (scaledRanges[index][2] > gridPositions[pointCount - 2]) {
            flag |= 32;
          }
        }
      }

      // 縦座標決定
      if ((flag & 32) == 0) { // 最下基準線上
        // Tried in order: above the bottom line unless bit 32 is set; below it if there is room
        // and no low crosses it; below the top line unless bit 16 is set; above it if there is
        // room and no high crosses it; otherwise the left edge.
        y = (int) (gridPositions[pointCount - 1] * drawHeight + yOffset) - 4;
      } else if ((flag & 10) == 2) { // 最下基準線下
        y = (int) (gridPositions[pointCount - 1] * drawHeight + yOffset) + 11;
      } else if ((flag & 16) == 0) { // 第一基準線下
        y = (int) (gridPositions[0] * drawHeight + yOffset) + 11;
      } else if ((flag & 5) == 1) { // 第一基準線上
        y = (int) (gridPositions[0] * drawHeight + yOffset) - 4;
      } else {
        // 左端のマーカー幅内でのチャートとの衝突判定
        index = 0;
        // Covers points within textSize px of the left edge, setting bits 64 to 512 with the
        // meanings of bits 4 to 32.
        while (index < chartModel.visibleCount && pixelX[index] <= chartModel.textSize) {
          // 第一基準線との重なり判定
          if (scaledRanges[index][1] < gridPositions[0]) {
            flag |= 64;
          }
          // 最下基準線との重なり判定
          if (scaledRanges[index][2] > gridPositions[pointCount - 1]) {
            flag |= 128;
          }
          if (pointCount > 2) {
            // 第二基準線との重なり判定
            if (scaledRanges[index][1] < gridPositions[1]) {
              flag |= 256;
            }
            // 下から二本目の基準線との重なり判定
            if (scaledRanges[index][2] > gridPositions[pointCount - 2]) {
              flag |= 512;
            }
          }
          index++;
        }

        // Without bit 512 the marker goes above the bottom line; otherwise the same order is tried
        // with the left-side bits, ending above the bottom line.
        if ((flag & 512) != 0) {
          if ((flag & 130) == 2) { // 最下基準線下
            y = (int) (gridPositions[pointCount - 1] * drawHeight + yOffset) + 11;
          } else if ((flag & 256) == 0) { // 第一基準線下
            y = (int) (gridPositions[0] * drawHeight + yOffset) + 11;
          } else if ((flag & 65) == 1) { // 第一基準線上
            y = (int) (gridPositions[0] * drawHeight + yOffset) - 4;
          } else { // 最下基準線上
            y = (int) (gridPositions[pointCount - 1] * drawHeight + yOffset) - 4;
          }
        } else { // 最下基準線上
          y = (int) (gridPositions[pointCount - 1] * drawHeight + yOffset) - 4;
        }
        // 左端
        x = 10;
      }

    } else { // 横線がない場合
      // 左下
      y = this.getHeight() * 9 / 10 - 4;
    }
    // マーカー（丸）描画
    graphics.setColor(chartModel.paleColor);
    graphics.drawString("○", x, y);
    // The small c is drawn 2 px right of and 1 px above the circle, so it sits inside it.
    graphics.drawString("c", x + 2, y - 1);
    // マーカーラベル
    Font font = graphics.getFont();
    // The earlier font is restored, so drawRangeText, which runs next, keeps the panel font.
    graphics.setFont(chartModel.labelFont);
    // 署名
    graphics.drawString("    山田太郎(山田企画)", x, y);
    graphics.setFont(font);

    return;

  }

}
