/*
 * Glass pane that shows the wait cursor, registered on the given frame when constructed.
 */
import java.awt.Cursor;

import javax.swing.JComponent;
import javax.swing.JFrame;

public
final class WaitGlassPane extends JComponent
{
  public WaitGlassPane(JFrame frame) {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    frame.setGlassPane(this);
  }
}
