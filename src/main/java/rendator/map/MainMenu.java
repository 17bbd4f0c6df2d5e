/*
 * Builds the main menu List and sends each chosen entry to its screen through the MIDlet's
 * Display. With complexMode false it begins with search, map and rubricator entries; with true it
 * offers only city list, settings, help, about and exit. commandAction matches entries by their
 * displayed text, so the labels in the constructor and the comparisons must stay identical. Before
 * leaving, the menu pushes itself onto ScreenManager, and the screens it opens come back by
 * popping it.
 */
package rendator.map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import rendator.MapMIDlet;
import rendator.ui.ScreenManager;

public final class MainMenu extends BaseScreen {
	private List menu;

	public MainMenu() {
		this(false);
	}

	public MainMenu(boolean complexMode) {
		menu = new List("Меню", List.IMPLICIT);
		menu.setCommandListener(this);

		ScreenManager sm = ScreenManager.getInstance();

		// Back is offered only when ScreenManager already holds a screen to go back to.
		if (sm.peekScreen() != null) {
			menu.addCommand(new Command("Назад", Command.BACK, 1));
		}

		if (!complexMode) {
			menu.append("Поиск", null);
			menu.append("Карта", null);
			menu.append("Рубрикатор", null);
		}

		menu.append("Список городов", null);
		menu.append("Настройки", null);
		menu.append("Помощь", null);
		menu.append("О программе", null);
		menu.append("Выход", null);
	}


	public final Displayable getScreen() {
		return menu;
	}


	public final void commandAction(Command c, Displayable d) {
		if (c == List.SELECT_COMMAND) {

			String selected = menu.getString(menu.getSelectedIndex());
			// This menu is pushed before the chosen screen is shown, so that screen's Back returns
			// here. The exit question returns by itself.
			if (!selected.equals("Выход")) {
				ScreenManager.getInstance().pushScreen(this);
			}

			Display display = MapMIDlet.instance.getDisplay();

			if (selected.equals("Карта")) {
				display.setCurrent(MapCanvas.getInstance().getScreen());
			} else if (selected.equals("Рубрикатор")) {
				int cityId = MapCanvas.getInstance().getCityId();
				// No screen is set on the display here for the rubricator; only the RubricList is
				// constructed.
				new RubricList(cityId);
            } else if (selected.equals("Поиск")) {
                SearchMenuScreen searchMenu = new SearchMenuScreen();
                display.setCurrent(searchMenu.getScreen());
			} else if (selected.equals("Список городов")) {
				CityListScreen cityList = CityListScreen.getInstance();
				// getInstance begins loading if needed, and until the list is loaded getScreen
				// defers to the progress state.
				display.setCurrent(cityList.getScreen());
			} else if (selected.equals("Настройки")) {
				SettingsScreen settings = SettingsScreen.getInstance();
				display.setCurrent(settings.getScreen());
			} else if (selected.equals("Помощь")) {
				showHelp();
			} else if (selected.equals("О программе")) {
				showAbout();
			} else if (selected.equals("Выход")) {
				MapMIDlet.instance.exitWithConfirm(true);
			}
		} else if (c.getCommandType() == Command.BACK) {
			MapMIDlet.instance.getDisplay().setCurrent(
					ScreenManager.getInstance().popScreen().getScreen());
		}
	}

	/**
	 * Lists the keypad keys for moving and zooming the map; the zoom-out key shown depends on the
	 * MIDlet's device flags.
	 */
	private void showHelp() {
		Form helpForm = new Form("Помощь");

		helpForm.addCommand(new Command("Назад", Command.BACK, 1));
		helpForm.setCommandListener(this);

		StringBuffer sb = new StringBuffer();
		sb.append("Влево: <4>\n");
		sb.append("Вправо: <6>\n");
		sb.append("Вверх: <2>\n");
		sb.append("Вниз: <8>\n");
		sb.append("Вверх/Влево: <1>\n");
		sb.append("Вверх/Вправо: <3>\n");
		sb.append("Вниз/Влево: <7>\n");
		sb.append("Вниз/Вправо: <9>\n");
		sb.append("Выделить: <5>");

		helpForm.append(new StringItem("Перемещение карты: ", sb.toString()));

		sb = new StringBuffer();

		sb.append("Увеличить: <+>\n");

		// Some devices use <0> instead of <*> for zooming out
		if (MapMIDlet.isNokia || MapMIDlet.isPhilips) {
			sb.append("Уменьшить: <0>");
		} else {
			sb.append("Уменьшить: <*>");
		}
		helpForm.append(new StringItem("Масштабирование карты: ", sb
				.toString()));

		MapMIDlet.instance.getDisplay().setCurrent(helpForm);
	}

	private void showAbout() {
		Form aboutForm = new Form("О программе");
		aboutForm.addCommand(new Command("Назад", Command.BACK, 1));
		aboutForm.setCommandListener(this);

		aboutForm
				.append("© 2007 ГородКарта версия для мобильных телефонов");

		MapMIDlet.instance.getDisplay().setCurrent(aboutForm);
	}
}
