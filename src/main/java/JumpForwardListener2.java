/*
 * Moves the panel's slider 25 records forward when the >>> button fires, and moveTo clamps the
 * target to the slider's range.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * >>> ボタンイベントリスナ
 */
final class JumpForwardListener2 implements ActionListener {
    private StatsPanel panel;

    JumpForwardListener2(StatsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        panel.moveTo(panel.slider.getValue()+25);
    }
}
