/*
 * Shared base for the map application's screens: it keeps one lazily built progress form with a
 * ten-step gauge and switches the display through the MIDlet's Display. showProgress sets
 * progressShown and showScreen clears it, so getCurrentScreen returns whichever was put up last,
 * the progress form or the subclass screen. Subclasses supply getScreen and commandAction, and the
 * progress form's cancel command reaches that same commandAction.
 */
package rendator.map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import rendator.MapMIDlet;

public abstract class BaseScreen implements ScreenProvider, CommandListener {
	private Gauge progressGauge = null;

    private Form progressForm = null;

    private boolean progressShown = false;

	public final void showProgress(String title, String name) {
		showProgress(title, name, true);
	}

	/**
	 * The form is built only on the first call, so the title, name and cancellable values of later
	 * calls are ignored and only the gauge goes back to 0; with cancellable false no command or
	 * listener is attached.
	 */
	public final void showProgress(String title, String name, boolean cancellable) {
		if (progressForm == null) {
			progressForm = new Form(title);

			if (cancellable) {
				progressForm.addCommand(new Command("Отмена", Command.CANCEL, 1));
				progressForm.setCommandListener(this);
			}

			progressGauge = new Gauge(name, false, 10, 0);
			progressForm.append(progressGauge);
		} else {
			progressGauge.setValue(0);
		}

        MapMIDlet.instance.getDisplay().setCurrent(progressForm);

		progressShown = true;
	}

	/**
	 * Example: 45 percent gives 45 / 10 = 4 of the gauge's 10 steps; before the first showProgress
	 * the call does nothing.
	 */
	public final void setProgress(int percent) {
		if (progressGauge != null) {
			// The gauge has 10 steps
			progressGauge.setValue(percent / 10);
		}
	}

	public final void showScreen(Displayable displayable) {
        MapMIDlet.instance.getDisplay().setCurrent(displayable);

		progressShown = false;
	}

	public final Displayable getCurrentScreen() {
		if (progressShown) {
			return progressForm;
		} else {
			return this.getScreen();
		}
	}

	protected static void showWarning(String message, Displayable screen) {
		Display display = MapMIDlet.instance.getDisplay();
        display.setCurrent(new Alert("Предупреждение", message, null,
				AlertType.INFO), screen);
	}

	protected static void showError(String message, Displayable screen) {
		Display display = MapMIDlet.instance.getDisplay();
        display.setCurrent(new Alert("Ошибка", message, null, AlertType.ERROR),
				screen);
	}

	public abstract Displayable getScreen();

	public abstract void commandAction(Command c, Displayable d);
}
