/*
 * Builds a search form in one of two modes and turns the entered text into a result screen. The
 * static factories choose the mode: the address form has street and house fields, and the catalog
 * form has one text field plus a choice of what to search by. On the search command the form
 * pushes itself onto the ScreenManager stack and creates an AddressListScreen, a RubricList or an
 * OrganizationList, which loads and shows itself. A static state slot holds a screen provider
 * shared by all instances.
 */
package rendator.map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import rendator.MapMIDlet;
import rendator.ui.ScreenManager;

public final class SearchForm extends BaseScreen implements ItemStateListener {
	private Form form;

	private Command searchCommand;
	/**
	 * 0 for the address form and 1 for the catalog form; decides how commandAction reads the
	 * fields.
	 */
	private int mode;
	/**
	 * Selected index of the search-by choice, kept current by itemStateChanged; index 1 is the
	 * rubric option.
	 */
	private int searchType = 0;
	
	/**
	 * Shared across all instances; RubricList stores its search result screen here.
	 */
	private static ScreenProvider state = null;

	public static SearchForm newAddressSearch() {
		SearchForm search = new SearchForm();
		search.buildAddressForm();
		return search;
	}

	public static SearchForm newRubricSearch() {
		SearchForm search = new SearchForm();
		search.buildRubricForm();
		return search;
	}

	/**
	 * Only the factories call this, and they always follow it with a build method that sets mode
	 * and adds the fields.
	 */
	private SearchForm() {
		form = new Form("");
		form.addCommand(searchCommand = new Command("Искать", Command.SCREEN, 1));
		form.addCommand(new Command("Назад", Command.BACK, 2));
		form.setCommandListener(this);
		form.setItemStateListener(this);
	}

	private void buildAddressForm() {
		mode = 0;
		form.setTitle("Поиск по карте");
		final TextField street = new TextField("Улица", null, 50, TextField.ANY);
		final TextField house = new TextField("Дом", null, 50, TextField.ANY);
		form.append(street);
		form.append(house);
	}

	private void buildRubricForm() {
		mode = 1;
		form.setTitle("Поиск по справочнику");
		final TextField text = new TextField("", null, 50, TextField.ANY);
		final ChoiceGroup searchBy = new ChoiceGroup("", Choice.EXCLUSIVE);
		searchBy.append("Фирма", null);
		searchBy.append("Рубрика", null);
		searchBy.append("E-mail", null);
		searchBy.append("Сайт", null);
		searchBy.append("Телефон", null);
		searchBy.setSelectedIndex(searchType, true);
		form.append(text);
		form.append(searchBy);	
	}

	public Displayable getScreen() {
		return form;
	}

	public void commandAction(final Command c, final Displayable d) {
		final Display display = MapMIDlet.instance.getDisplay();
		final ScreenManager manager = ScreenManager.getInstance();

		if (c.getCommandType() == Command.BACK) {
			display.setCurrent(manager.popScreen().getScreen());
			return;
		}
		
		// form.get(0) is the text field in both layouts. An empty query shows an alert and stays
		// on the form. Rubric search (searchType 1) goes to RubricList, and any other choice
		// passes its index to OrganizationList.search.
		if (c == searchCommand && mode == 1) {
			String query = ((TextField) form.get(0)).getString().trim();
			if (query.equals("")) {
				display.setCurrent(new Alert("Ошибка", "Введите строку поиска", null, null), form);
				return;
			}
				
			int cityId = MapCanvas.getInstance().getCityId();

			if (searchType != 1) {
				manager.pushScreen(this);
				final OrganizationList list = new OrganizationList(cityId);
				list.setTitle("Поиск \"" + query + "\"");
				list.search(query, searchType);
			} else {
				manager.pushScreen(this);
				new RubricList(cityId, query);			
			}

		} else if (c == searchCommand && mode == 0) {
			final String street = ((TextField) form.get(0)).getString().trim();
			final String house = ((TextField) form.get(1)).getString().trim();
			if (street.equals("")) {
				display.setCurrent(new Alert("Ошибка", "Введите название улицы", null, null), form);
				return;
			}
			// The house is added to the title only when given. Example: street "Main" and house
			// "5" give "Main, 5", while the search itself receives street and house separately.
			final String query = house.equals("") ? street : street + ", " + house;
			int cityId = MapCanvas.getInstance().getCityId();
			manager.pushScreen(this);
			final AddressListScreen list = new AddressListScreen(cityId);
			list.setListTitle("Поиск \"" + query + "\"");
			list.searchAddresses(street, house);
		}

	}
	
	public void itemStateChanged(final Item item) {
		// Caps the house field at five characters, so a sixth typed character is cut off. The
		// field is recognised only by its label.
		if (mode == 0 && item.getLabel().equals("Дом") && ((TextField)item).size() >= 5)
			((TextField)item).setString(((TextField)item).getString().substring(0, 5));

		// The class name is matched exactly, so a platform subclass of ChoiceGroup would not
		// update searchType.
		if (mode == 1 && item.getClass().getName().equals("javax.microedition.lcdui.ChoiceGroup"))
			searchType = ((ChoiceGroup)item).getSelectedIndex();	
	}
	
	public static ScreenProvider getState() {
		return state;
	}

	public static void setState(ScreenProvider state) {
		SearchForm.state = state;
	}
}
