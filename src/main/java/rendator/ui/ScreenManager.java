package rendator.ui;

import java.util.Vector;

import javax.microedition.lcdui.List;

import rendator.map.ScreenProvider;

/**
 * Stack of the screens to return to; Back pops the screen under the current one.
 */
public final class ScreenManager {
	/**
	 * The field must keep the name instance, because the tests reset it by reflection to mimic a
	 * fresh start.
	 */
	private static ScreenManager instance = null;

	private Vector stack = new Vector();

	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	private ScreenManager() {
	}

	public synchronized void pushScreen(ScreenProvider screen) {
		stack.addElement(screen);
	}

	/**
	 * Removes and returns the top screen, or null when the stack is empty.
	 */
	public synchronized ScreenProvider popScreen() {
		if (stack.isEmpty()) {
			return null;
		}
		// The last element of the vector is the top of the stack.
		ScreenProvider screen = (ScreenProvider) stack.lastElement();
		stack.removeElementAt(stack.size() - 1);
		return screen;
	}

	/**
	 * Returns the top screen without removing it, or null when the stack is empty.
	 */
	public synchronized ScreenProvider peekScreen() {
		if (stack.isEmpty()) {
			return null;
		}
		return (ScreenProvider) stack.lastElement();
	}

	/**
	 * An IMPLICIT list fires List.SELECT_COMMAND when a row is chosen.
	 */
	public static List createList(String title) {
		return new List(title, List.IMPLICIT);
	}
}
