package org.galvilio.clients;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.galvilio.server.TestDatabase;

/**
 * What the client job tests share: waiting for the screens, finding their components, acting as
 * the user does, and reading the test database.
 */
public final class SwingTestSupport {

	private SwingTestSupport() {
	}

	/** The first column of the first row, or null when there is none. */
	public static String query(String sql) throws Exception {
		// The result set, statement and connection are closed on return and on an exception.
		try (Connection c = TestDatabase.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Waits up to 30 seconds for the condition. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 300 tries 100 ms apart make 30 seconds; time spent inside the condition comes on top.
		for (int i = 0; i < 300; i++) {
			try {
				// A null or false result counts as not yet.
				if (Boolean.TRUE.equals(condition.call())) {
					return true;
				}
			} catch (RuntimeException e) {
				// the screens are still being built
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** The showing components of a type under a window or panel, in the order they were added. */
	public static <T extends Component> List<T> all(Component root, Class<T> type) {
		return all(root, type, true);
	}

	public static <T extends Component> List<T> all(Component root, Class<T> type, boolean showing) {
		List<T> found = new ArrayList<T>();
		// With showing false, hidden components are listed too. A parent comes before its
		// children, depth first.
		if (type.isInstance(root) && (root.isShowing() || !showing)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				found.addAll(all(c, type, showing));
			}
		}
		return found;
	}

	public static void click(AbstractButton button) {
		// The click is only queued, so this returns before its effects; callers wait with waitFor.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Types into a field and presses Enter, as the edit listeners expect. */
	public static void typeAndEnter(JTextComponent field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			field.setText(text);
			for (KeyListener l : field.getKeyListeners()) {
				// Only keyReleased is called, with Enter, so listeners that act on keyPressed or
				// keyTyped see nothing.
				l.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
	}
}
