/*
 * Moves the panel's slider to its last record, recordCount, when the >| button fires, and moveTo
 * clamps it like any other target.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * >| ボタンイベントリスナ
 */
final class JumpToEndListener implements ActionListener {
    private StatsPanel panel;

    JumpToEndListener(StatsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        panel.moveTo(panel.recordCount);
    }
}
