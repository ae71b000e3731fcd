import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * >| ボタンイベントリスナ
 */
final class JumpToEndListener implements ActionListener {
    private StatsPanel panel;

    JumpToEndListener(StatsPanel v) {
        panel = v;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Moves to the last record.
        panel.moveTo(panel.recordCount);
    }
}
