/*
 * MIDlet entry point that publishes itself through a static instance field, reads the handset
 * platform once and opens the update-check canvas as the first screen. Exiting goes through
 * exitWithConfirm. With confirmation it shows a yes/no form and goes back to the previous screen
 * on no. Without confirmation it saves the map settings through StoreUtil and calls
 * notifyDestroyed. Other classes reach the Display and the platform browser through this instance.
 */
package rendator;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import rendator.map.MapCanvas;
import rendator.map.StoreUtil;
import rendator.map.UpdateCanvas;

public class MapMIDlet extends MIDlet {
	
	/**
	 * Assigned in the constructor, so it is non-null once the platform has created the MIDlet;
	 * other classes use it to reach the display, the version and the exit methods.
	 */
	static public MapMIDlet instance = null;
	
    private Display display = null;
    /**
     * Holds the screen that was current when the exit form opened, so that choosing No can return
     * to it.
     */
    private Displayable previousScreen;
    
    /**
     * Both flags are set once in initialize from the prefix of the microedition.platform property
     * and are never reset.
     */
    public static boolean isNokia = false;
    public static boolean isPhilips = false;
    
    /**
     * Replaced in initialize by the MIDlet-Version attribute; UpdateCanvas compares it with the
     * version the server reports.
     */
    public String version = "1.0.0";
    
    protected void startApp() throws MIDletStateChangeException {
    	System.out.println("startApp");
    	
        // display is assigned only in initialize, so a startApp that follows pauseApp resumes
        // without building the first screen again.
        if (display != null) {
            return; // Игнорируем вызов startApp() в случае, если
                    // метод уже выполнялся
        }

        initialize();
    }
    
    protected void pauseApp() {
    	System.out.println("pauseApp");
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    	System.out.println("destroyApp");
        // Goes through exitApp so the map settings are saved before notifyDestroyed.
        exitApp();
    }

    public MapMIDlet() {
        instance = this;
    }

    private void initialize() {
        display = Display.getDisplay(this);
        version = getAppProperty("MIDlet-Version");
        if (System.getProperty("microedition.platform").startsWith("Nokia")) {
        	isNokia = true;
        }
        if (System.getProperty("microedition.platform").startsWith("Philips")) {
        	isPhilips = true;
        }
        
        UpdateCanvas informer = new UpdateCanvas();
        display.setCurrent(informer.getScreen());
    }

    /**
     * Завершение работы приложения без подтверждения.
     */
    public final void exitApp() {
    	exitWithConfirm(false);
    }

    /**
     * When inMap is true a confirmation form is shown and nothing is saved yet; when it is false
     * the settings are saved and the MIDlet ends at once.
     */
    public final void exitWithConfirm(boolean inMap) {
    	if (inMap) {
			previousScreen = display.getCurrent();
            
            Form confirmForm = new Form("Выход");
            confirmForm.append("Выйти?");
            
            Command yesCommand = new Command("Да", Command.OK,1);
            confirmForm.addCommand(yesCommand);
            
            confirmForm.addCommand(new Command("Нет", Command.CANCEL,1));
            confirmForm.setCommandListener(new CommandListener() {
                public void commandAction(Command c, Displayable d) {
                	// Commands are told apart by type. Yes goes through exitApp, so the map
                	// settings are still saved on a confirmed exit.
                	if (c.getCommandType() == Command.OK) {
						exitApp();
					} else if (c.getCommandType() == Command.CANCEL) {
						display.setCurrent(previousScreen);
					}
                }
            });
			
			display.setCurrent(confirmForm);
		} else {
			StoreUtil.saveParams(MapCanvas.getInstance());
			notifyDestroyed();
		}
    }
    
    /** Returns current display instance */
    public final Display getDisplay() { return display; }
    
	/**
	 * In MIDP, platformRequest returns true when the MIDlet must exit before the platform can
	 * handle the URL; the caller decides what to do with that.
	 */
	public final boolean openUrl(String url) throws ConnectionNotFoundException, Exception {
		return platformRequest (url);
	}
}
