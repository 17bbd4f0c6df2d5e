/*
 * Holds the map settings as a lazily created singleton, edits two of them in a form, and persists
 * them through StoreUtil and the Persistable contract. getInstance sets defaults in the
 * constructor and then lets StoreUtil.loadParams overwrite them from the store. getScreen builds a
 * new form on each call; on Back, applySettings reads, checks and saves it, and the screen is
 * popped only when no error alert comes back. Step percent, zoom factor, animation and
 * update-check days keep their constructor values.
 */
package rendator.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStoreNotFoundException;

import rendator.MapMIDlet;
import rendator.ui.ScreenManager;

public final class SettingsScreen extends BaseScreen implements Persistable {
    private int updateCheckDays;

    private int stepPercent;

    private int zoomFactor;

    private boolean showTraffic;

    private boolean animate;

    private int cursorSpeed;

    private Form form;


    private static SettingsScreen instance = null;

	public static SettingsScreen getInstance() {
		if (instance == null) {
			instance = new SettingsScreen();
            StoreUtil.loadParams(instance);
		}

		return instance;
	}

    private SettingsScreen() {
        updateCheckDays = 7;
        stepPercent = 25;
        zoomFactor = 2;
        showTraffic = false;
        animate = true;
        cursorSpeed = 1;
    }


    // Only the traffic flag and the cursor speed are persisted
    public final byte[] serialize() throws IOException {
        ByteArrayOutputStream arrOut = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(arrOut);
        // Record layout: one boolean byte and then a 4-byte big-endian int, 5 bytes in all;
        // deserialize must read the same fields in the same order.
        dos.writeBoolean(showTraffic);
        dos.writeInt(cursorSpeed);
        dos.close();

        byte[] arrStoreData = arrOut.toByteArray();
        arrOut.close();

        return arrStoreData;
    }

    /**
     * A null array, taken as no stored record, is reported as RecordStoreNotFoundException; an
     * array shorter than 5 bytes makes the reads throw EOFException, an IOException.
     */
    public final void deserialize(byte[] arrStoreData) throws IOException, RecordStoreNotFoundException {
        if (arrStoreData == null) {
        	throw new RecordStoreNotFoundException();
        }

        ByteArrayInputStream arrIn = new ByteArrayInputStream(arrStoreData);

        DataInputStream dis = new DataInputStream(arrIn);
        showTraffic = dis.readBoolean();
        cursorSpeed = dis.readInt();
        dis.close();
        arrIn.close();
    }

    public final String getStoreName() {
        return "SettingStore";
    }


	/**
	 * An error alert is shown over the form so the value can be corrected; only a successful apply
	 * pops back to the previous screen.
	 */
	public final void commandAction(Command c, Displayable d) {
        Display display = MapMIDlet.instance.getDisplay();
        ScreenManager sm = ScreenManager.getInstance();

		if (c.getCommandType() == Command.BACK) {
            Alert err = applySettings();
            if (err != null) {
                display.setCurrent(err, form);
            } else {
                display.setCurrent(sm.popScreen().getScreen());
            }
        }
    }

	// Takes the values from the form and stores them; restores the old values if saving fails
	private Alert applySettings() {
        // Relies on the order getScreen appends items: item 0 is the traffic ChoiceGroup and item
        // 1 the speed gauge.
        ChoiceGroup cg = (ChoiceGroup) form.get(0);
        Gauge gauge = (Gauge) form.get(1);

        // One flag, matching the single choice in the group.
        boolean[] trafficFlags = new boolean[1];
        cg.getSelectedFlags(trafficFlags);


        boolean showTrafficBck = showTraffic;
        int cursorSpeedBck = cursorSpeed;

        // The accepted range is 1 to 5; since the gauge's maximum is 5, a value of 0 is what this
        // rejects.
        if ((gauge.getValue() < 1) || (gauge.getValue() > 5)) {
            return new Alert("Ошибка",
                    "Ускорение курсора должно быть не меньше 1 и не больше 5",
                    null, null);
        }

        showTraffic = trafficFlags[0];
        cursorSpeed = gauge.getValue();

        // If saving fails, both fields and the checkbox go back to their values from before this
        // call.
        if (!StoreUtil.saveParams(this)) {
            showTraffic = showTrafficBck;
            cursorSpeed = cursorSpeedBck;

            cg.setSelectedFlags(new boolean[] { showTrafficBck });

            return new Alert("Ошибка",
                "Ошибка сохранения в базу данных",
                null, null);
        }

        return null;
    }

	public final int getStepPercent() {
		return stepPercent;
	}

	public final int getZoomFactor() {
		return zoomFactor;
	}

	public final boolean isShowTraffic() {
		return showTraffic;
	}

	public final boolean isAnimate() {
		return animate;
	}

	public final int getCursorSpeed() {
		return cursorSpeed;
	}

	public final int getUpdateCheckDays() {
		return updateCheckDays;
	}


	/**
	 * A new form is built on every call from the current fields and replaces form, so
	 * commandAction and applySettings work on the latest one.
	 */
	public final Displayable getScreen() {
		form = new Form("Настройки");

		ChoiceGroup cg = new ChoiceGroup("Трафик Интернет",
				ChoiceGroup.MULTIPLE);
		cg.insert(0, "показывать", null);
		cg.setSelectedFlags(new boolean[] { showTraffic });
		// Interactive gauge with maximum 5, starting at cursorSpeed.
		Gauge gauge = new Gauge("Ускорение курсора", true, 5, cursorSpeed);

		form.append(cg);
		form.append(gauge);

		form.addCommand(new Command("Назад", Command.BACK, 2));
		form.setCommandListener(this);

		return form;
	}
}
