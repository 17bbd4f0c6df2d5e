/*
 * Lets a class supply the Displayable that should be shown.
 */
package rendator.map;

import javax.microedition.lcdui.Displayable;

public interface ScreenProvider {
	public abstract Displayable getScreen();
}
