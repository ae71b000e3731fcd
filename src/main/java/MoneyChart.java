/*
 * Builds the main Swing window: a search row with the code field and buttons, and a tab set. Its
 * first tab holds three status labels; the three chart tabs stay disabled until a search finds a
 * symbol. The constructor lays out the controls, shows the frame and loads an icon behind a
 * splash. It then runs the certificate check, which reads a stored code or prompts for one and
 * writes an accepted code to a local folder. Chart tabs are built on their first selection;
 * tabLoaded records which exist, and every search or clear resets it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;

/**
 * Main frame. Its package-private fields are the state read and changed by the static handlers
 * below, each of which takes the frame as a parameter.
 */
@SuppressWarnings("serial")
class MoneyChart extends JFrame {
	/**
	 * Static so that the static showAbout can read it. The constructor appends a trial-mode suffix
	 * when the certificate check returns true.
	 */
	static private String	title;							//タイトル名
	/**
	 * Computed once in the static block and shown in the About and certificate dialogs.
	 */
	static private String	hardwareId;						//ハードウェア識別情報
	static private ImageIcon	icon;						//イメージアイコン
	WaitGlassPane				splash;						//スプラッシュ
	private Container			contentPane;				//コンテンツペイン
	private Color				background = new Color(0xf8f8ec);
															//背景色
	private JPanel				statusPanel;				//状態パネル
	JTextField					codeField;					//銘柄コード欄 
	private JButton				clearButton;				//消去ボタン
	private JButton				exitButton;					//終了ボタン
	private JButton				identifyButton;				//識別情報ボタン
	private JButton				manualButton;				//説明書ボタン
	JLabel						instructionLabel = new JLabel("銘柄コードを入力する際は、半角文字で入力し、最後にリターン・キーを押してください。");
															//操作説明・銘柄名
	JLabel						searchLabel = new JLabel("未検索");
															//検索状態
	JLabel						extractLabel = new JLabel("未抽出");
															//抽出状態
	JLabel						resultLabel = new JLabel();	//結果ラベル
	JTabbedPane 				tabs;						//チャート期間
		
	CurrencyCache				searcher = new CurrencyCache();
															//銘柄検索
	StockData					current;					//現在の銘柄
	/**
	 * One flag per chart tab, at the tab index minus 1; the cover tab 0 has no flag.
	 */
	boolean						tabLoaded[] = new boolean[3];
															//タブ初期表示完了
	
	// 解除コードチェック
	static int checkTable[] = {20,10,5,-52,-51,205,2395,3320,-120,-210,-125,-72,-64,-28,-31,-87};
	static {
		// Runs once when the class loads, before any constructor, so title and hardwareId are
		// ready before the frame is built.
		checkTable[2] += 3470;
		title = "MoneyChart ver.1.0.2";
		hardwareId = new LicenseKey().toString();
	}
	
	/**
	 * コンストラクタ
	 */
	public MoneyChart() {
		super();
		splash = new WaitGlassPane(this);
		contentPane = getContentPane();
		contentPane.setBackground(background);
		setTitle(title);
		contentPane.setLayout(new BorderLayout());
		// Closing the window ends the whole process.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		// 検索
		codeField = new JTextField(10);
		codeField.setHorizontalAlignment(JTextField.LEFT);
		// A JTextField fires its action listeners when Return is pressed, which is how a search is
		// started.
		codeField.addActionListener(new ShowChartListener(this));
		clearButton = new JButton("消去");
		clearButton.setForeground(new Color(0x00e000));
		clearButton.addActionListener(new ChartRefreshListener(this));
		checkTable[0] += 325;
		exitButton = new JButton("終了");
		exitButton.setForeground(new Color(0xff0000));
		exitButton.addActionListener(new ChartEventListener(this));
		JPanel northPanel = new JPanel();
		northPanel.setOpaque(false);
		// GridLayout gives all five cells equal width, so the two struts act as full-width spacers
		// between the field and the buttons.
		northPanel.setLayout(new GridLayout(1,5));
		northPanel.add(codeField);
		northPanel.add(clearButton);
		northPanel.add(Box.createHorizontalStrut(10));
		northPanel.add(exitButton);
		northPanel.add(Box.createHorizontalStrut(10));
		
		// 説明書
		resultLabel.setHorizontalAlignment(JLabel.LEFT);
		identifyButton	= new JButton("識別情報");
		identifyButton.setForeground(new Color(0x0000ff));
		identifyButton.addActionListener(new ResetChartListener(this));
		manualButton = new JButton("説明書");
		manualButton.setForeground(new Color(0x0000ff));
		manualButton.addActionListener(new RedrawChartListener(this));
		SpringLayout toolLayout = new SpringLayout();
		JPanel rightPanel = new JPanel(toolLayout);
		rightPanel.setOpaque(false);
		// The constraints chain from right to left. The identify button is pinned to the panel's
		// east edge and the manual button to its left. resultLabel stretches from the panel's west
		// edge to the manual button.
		toolLayout.putConstraint(SpringLayout.EAST, identifyButton, 0, SpringLayout.EAST, rightPanel);
		toolLayout.putConstraint(SpringLayout.EAST, manualButton, 0,  SpringLayout.WEST, identifyButton);
		toolLayout.putConstraint(SpringLayout.EAST, resultLabel, 0,  SpringLayout.WEST, manualButton);
		toolLayout.putConstraint(SpringLayout.WEST, resultLabel, 0,  SpringLayout.WEST, rightPanel);
		rightPanel.add(resultLabel);
		rightPanel.add(identifyButton);
		rightPanel.add(manualButton);

		// 操作盤
		JPanel controlPanel = new JPanel();
		controlPanel.setOpaque(false);
		// Splits the top row into two equal halves: the search controls and the tool panel.
		controlPanel.setLayout(new GridLayout(1,2));
		controlPanel.add(northPanel);
		controlPanel.add(rightPanel);
		contentPane.add(controlPanel,BorderLayout.NORTH);

		// 状態パネル
		statusPanel = new JPanel();
		statusPanel.setBackground(background);
		statusPanel.setLayout(new GridLayout(3,1));
		statusPanel.add(instructionLabel);
		statusPanel.add(searchLabel);
		statusPanel.add(extractLabel);
		
		// チャート集合
		tabs = new JTabbedPane();
		tabs.add("表紙",statusPanel);
		// The chart tabs start with no component and disabled. changeTab puts a StatsPanel in
		// place on first selection, once searchCode has enabled them.
		tabs.add("日足",null);
		tabs.setEnabledAt(1, false);
		tabs.add("週足",null);
		tabs.setEnabledAt(2, false);
		tabs.add("月足",null);
		tabs.setEnabledAt(3, false);
		// Added after the tabs exist, so adding the tabs does not reach changeTab.
		tabs.addChangeListener(new ChartChangeListener(this));
		contentPane.add(tabs);
		
		// Any exception while showing the frame, loading the icon or checking the certificate ends
		// in the startup error dialog.
		try {
			setSize(800, 550);
			setVisible(true);

			splash.setVisible(true);
			icon = new ImageIcon(getClass().getClassLoader().getResource("tno2.png"));
			splash.setVisible(false);
			
			// True means trial mode: the title gains a suffix and LicenseKey.key is set to 0.
			if (checkCertificate()) {
				title = title + " 試用モード";
				setTitle(title);
				LicenseKey.key = 0;
			}
		} catch (Exception e) {
			showStartupError();
		}
	}
	
	/**
	 * 初期起動異常通知
	 */
	private static void showStartupError() {
		// With a null parent the dialog is not tied to the frame, so it can be shown before the
		// frame exists.
		JOptionPane.showMessageDialog(
				null,
				"MoneyChartの起動に失敗しました。",
				"CSE:起動エラー",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * 操作説明
	 */
	final void showReadMe() {
		// Reads ReadMe.txt from the classpath line by line with the platform default charset. Any
		// failure, including a missing resource, is swallowed and no dialog appears.
		JTextArea textArea = new JTextArea();
		textArea.setOpaque(false);
		textArea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(500, 400));
		String line;
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream("ReadMe.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			while ((line=reader.readLine()) != null) {
				textArea.append(line+"\n");
			}
			reader.close();
			JOptionPane.showMessageDialog(
				      null, 
				      scrollPane,
				      "CMN:説明書",
				      JOptionPane.INFORMATION_MESSAGE,
				      icon);
		} catch (Exception e) {
		}
	}

	/**
	 * About警告表示
	 */
	static void showAbout() {
		// Uses only static state, so it needs no frame instance.
		JTextArea textArea = new JTextArea();
		textArea.setOpaque(false);
		textArea.setEditable(false);
		textArea.append(title + "\n");
		textArea.append("(C)Copyright  2010,2011  見本太郎(見本ソフトウェア)\n");
		textArea.append("\n本システムと表示されるチャートは、著作権の対象です。\n");
		textArea.append("\nリバース・エンジニアリング(プログラムの解析)を禁止します。\n");
		textArea.append("\nソフトウェア識別情報 : " + title);
		textArea.append("\nハードウェア識別情報 : " + hardwareId);
		JOptionPane.showMessageDialog(
			      null, 
			      textArea,
			      "CID:識別情報",
			      JOptionPane.INFORMATION_MESSAGE,
			      icon);
	}
	
	/**
	 * 証明書チェック
	 * @return true=試用モード, false=正式
	 */
	private boolean checkCertificate() {
		// フォルダ作成
		File file = null;
		try {
			// The folder is resolved against the working directory. If the path exists but is not
			// a directory, the process exits.
			file = new File("money");
			if (!file.exists()) {
				file.mkdir();
			}
			else if (!file.isDirectory()) {
				file = null;
				System.exit(0);
			}
		
			// 利用許諾コードチェック
			File cf = new File(file,"certificate.txt");
			// A stored first line that passes verifyCode gives full mode with no prompt.
			if (cf.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(cf));
				String code = reader.readLine();
				reader.close();
				if (code != null && verifyCode(code)) {
					return false;
				}
			}

			// 証明書リクエスト
			JTextArea textArea = new JTextArea();
			textArea.setOpaque(false);
			textArea.setEditable(false);
			textArea.append("正式な利用の申請に必要なハードウェア識別情報は、\n");
			textArea.append("「" + hardwareId + "」です。\n\n");
			textArea.append("正式利用開始のために、利用許諾コードを入力して下さい。\n");
			textArea.append("(試用の場合は、取消し(cancel)を指定してください。)");
			String code;
			code = (String)JOptionPane.showInputDialog(
				      null, 
				      textArea,
				      "CCI:利用許諾コード入力",
				      JOptionPane.INFORMATION_MESSAGE,
				      icon,
				      null,
				      null);
			checkTable[1] += 2535;
			// showInputDialog returns null on cancel, which means trial mode.
			if (code == null) {
				return true;
			}
			
			// コードチェック
			if (!verifyCode(code)) {
				textArea = new JTextArea();
				textArea.setOpaque(false);
				textArea.setEditable(false);
				textArea.append("入力が間違っています。\n");
				textArea.append("正式利用のためには、正しい利用許諾コードを入力して下さい。\n");
				textArea.append("(試用の場合は、取消し(cancel)を指定してください。)");
				// Asks again until a code passes verifyCode or the user cancels.
				do {
					code = (String)JOptionPane.showInputDialog(
						      null, 
						      textArea,
						      "CCR:利用許諾コード再入力",
						      JOptionPane.INFORMATION_MESSAGE,
						      icon,
						      null,
						      null);
					if (code == null) {
						return true;
					}
				}
				while (!verifyCode(code));
			}
			
			// 証明書レコード
			PrintStream ps = new PrintStream(cf);
			ps.println(code);
			ps.close();
			return false;
		} catch (Exception exception) {
		}
		// Reached only after an exception. The process exits, and the return exists only because
		// the compiler requires one.
		showStartupError();
		System.exit(0);
		return true;
	}
	
	/**
	 * コードチェック
	 * @return true=正解, false=不正解
	 */
	static private boolean verifyCode(String code) {
		// LicenseKey.isValidCode checks the form of the code first; only then is a key built and
		// stored.
		if (!LicenseKey.isValidCode(code)) {
			return false;
		}
		LicenseKey key = new LicenseKey("MoneyChart Certification-ID=0", code);
		key.storeKey();
		// Fails when any bit above the low 16 is set: 0x1ffff fails, while 0x1234 passes.
		if ((key.key | 0xffff) != 0xffff) {
			return false;
		}
		// Each successful call adds the key shifted right by 4 to all 16 entries, so repeated
		// successful checks add up. For example, 0x1230 adds 0x123 (291) to each entry.
		int disc = (int)(key.key >> 4);
		for (int i = 0; i < 16; i++) {
			checkTable[i] += disc;
		}
		return true;
	}
	
	/**
	 * メイン
	 * @param args (不要)
	 */
	public static void main(String[] args) {
		try {
			// Builds the frame on the calling main thread.
			new MoneyChart();
		}
		catch (Exception e) {
			showStartupError();
		}
	}

	/**
	 * 銘柄コード検索
	 * @param chart 対象画面
	 */
	static void searchCode(MoneyChart chart) {
		// Resets the tabs and load flags first, so a failed search leaves only the cover tab
		// usable.
		chart.tabs.setSelectedIndex(0);
		chart.tabs.setEnabledAt(1, false);
		chart.tabs.setEnabledAt(2, false);
		chart.tabs.setEnabledAt(3, false);
		chart.tabLoaded[0] = false;
		chart.tabLoaded[1] = false;
		chart.tabLoaded[2] = false;
		// 先頭の英数字・スラッシュ列のみ取り出す
		String code = chart.codeField.getText().toUpperCase().replaceAll("\\W*([\\w/]+).*", "$1");
		chart.current = chart.searcher.getStockData(code);
		// getStockData must return a non-null StockData. A null symbol means not found.
		if (chart.current.symbol == null) {
			chart.instructionLabel.setText("不明");
			// A message from the lookup is shown in place of the generic not-found text.
			if (chart.current.error != null) {
				chart.searchLabel.setText(chart.current.error);
			}
			else {
				chart.searchLabel.setText("検索不能");
			}
			chart.extractLabel.setText("無し");
		}
		else {
			chart.instructionLabel.setText(chart.current.label);
			chart.searchLabel.setText(chart.current.symbol);
			chart.extractLabel.setText("抽出処理");
			chart.tabs.setEnabledAt(1, true);
			chart.tabs.setEnabledAt(2, true);
			chart.tabs.setEnabledAt(3, true);
		}
		// Mirrors the name or status into the toolbar label, so it stays visible on any tab.
		chart.resultLabel.setText(chart.instructionLabel.getText());
	}

	/**
	 * 検索消去
	 * @param chart 対象画面
	 */
	static void clearCode(MoneyChart chart) {
		chart.tabs.setSelectedIndex(0);
		chart.tabs.setEnabledAt(1, false);
		chart.tabs.setEnabledAt(2, false);
		chart.tabs.setEnabledAt(3, false);
		chart.tabLoaded[0] = false;
		chart.tabLoaded[1] = false;
		chart.tabLoaded[2] = false;
		// With current null, changeTab reports "No Code." instead of building a chart.
		chart.current = null;
		chart.codeField.setText("");
		chart.instructionLabel.setText("未検索");
		chart.searchLabel.setText("未検索");
		chart.extractLabel.setText("未抽出");
		chart.resultLabel.setText(chart.instructionLabel.getText());
		chart.codeField.requestFocusInWindow();
	}

	/**
	 * 終了
	 * @param chart 対象画面
	 * @param event イベント
	 */
	static void exitApplication(MoneyChart chart, ActionEvent event) {
		System.exit(0);
	}

	/**
	 * タブ切替(初回選択時にチャートを生成)
	 * @param chart 対象画面
	 * @param event イベント
	 */
	static void changeTab(MoneyChart chart, ChangeEvent event) {
		JTabbedPane source = (JTabbedPane) event.getSource();
		int selectedIndex = source.getSelectedIndex();
		// The cover tab needs no work; a chart tab needs a found symbol.
		if (selectedIndex != 0) {
			if (chart.current == null) {
				chart.extractLabel.setText("No Code.");
				return;
			}
			if (chart.current.symbol == null) {
				chart.extractLabel.setText("No ID.");
				return;
			}
			int index = selectedIndex - 1;
			if (!chart.tabLoaded[index]) {
				// The flag is set before the panel is built, so if the StatsPanel constructor
				// throws, that tab is not retried until the next search or clear.
				chart.tabLoaded[index] = true;
				source.setComponentAt(selectedIndex, new StatsPanel(chart, index));
			}
		}
	}
}
