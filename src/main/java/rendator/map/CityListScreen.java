/*
 * Loads the city list from a backend over HTTP, shows it with a marker icon on the city the map
 * has open, and opens the map at the chosen city's bounds. getInstance creates the singleton and
 * calls loadCities, which builds the list with a leading "not selected" entry, shows the progress
 * form and creates the HttpRequest with this as listener. parseResponse fills cityList and cities
 * in step, sets loaded and shows the list, so list entry i maps to cities element i - 1.
 * currentIndex holds the marked entry and is shared by commandAction, run, openCity and getScreen.
 */
package rendator.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import rendator.MapMIDlet;
import rendator.net.HttpRequest;
import rendator.net.LoadListener;
import rendator.ui.ScreenManager;

public final class CityListScreen extends BaseScreen implements LoadListener, Runnable {
	private List cityList;

	/**
	 * One Hashtable per city with String values under id, name, minX, minY, maxX and maxY, in the
	 * order of list entries 1 onward.
	 */
	private Vector cities;

    private HttpRequest loader = null;

	/**
	 * Set only after a full parse; while false, getScreen defers to getCurrentScreen and
	 * loadCities starts a new load.
	 */
	private boolean loaded;

	/**
	 * Index in cityList of the entry carrying selectedIcon; 0 means no city.
	 */
	private int currentIndex;


	private static CityListScreen instance;

	private Image selectedIcon;

	private Image unselectedIcon;

	/**
	 * Every call runs loadCities, not only the first, and it returns at once once loaded is set,
	 * so a failed or cancelled load is started again on the next call.
	 */
	public static CityListScreen getInstance() {
		if (instance == null) {
			instance = new CityListScreen();
		}

		instance.loadCities();
		return instance;
	}

	/**
	 * A failed image load is swallowed, leaving that icon null.
	 */
	private CityListScreen() {
		try {
			selectedIcon = Image.createImage("/selected1.png");
			unselectedIcon = Image.createImage("/selected0.png");
		} catch (IOException e) { }
	}


	private void loadCities() {
		if (loaded) {
			return;
		}

		// Loading starts with a progress screen; parseResponse switches to the list when it
		// finishes.
		cityList = ScreenManager.createList("Список городов");
		cityList.addCommand(new Command("Назад", Command.BACK, 2));
		cityList.setCommandListener(this);
		cityList.append("Не выбран", null);

		// The list and cities both start fresh on each attempt, so a new load doesn't append to
		// entries from an earlier one.
		cities = new Vector();

		this.showProgress("Список городов", "Загрузка списка...");

		String url = "http://backend.citymap.example/city.aspx";
		String params = "";

		loader = new HttpRequest(url, params, this);
	}


    /**
     * Selecting the entry that is already marked does nothing; otherwise a copy List with the same
     * strings and images is shown at once and run moves the mark on a new thread. Back shows the
     * screen popped from ScreenManager; Cancel, from the progress form, calls loader.cancel and
     * shows a warning in front of the popped screen.
     */
    public final void commandAction(Command c, Displayable d) {
        Display display = MapMIDlet.instance.getDisplay();
        ScreenManager sm = ScreenManager.getInstance();

		if (c == List.SELECT_COMMAND) {
			int selectedIndex = cityList.getSelectedIndex();

			if (selectedIndex==currentIndex)
				return;

			// Show a copy of the list while the selection marks are redrawn in the background
			Image[] images = new Image[cityList.size()];
			String[] messages = new String[cityList.size()];
			
			for (int index = 0; index < cityList.size(); index++) {
				images[index] = cityList.getImage(index);
				messages[index] = cityList.getString(index);
			}

			List cityListEx = new List("Список городов", List.IMPLICIT, messages, images);
			cityListEx.addCommand(new Command("Назад", Command.BACK, 2));
			cityListEx.setSelectedIndex(selectedIndex, true);
			
			display.setCurrent(cityListEx);


			Thread runnableSelect = new Thread(this);
			runnableSelect.start();
		}

		if (c.getCommandType() == Command.BACK) {
			display.setCurrent(sm.popScreen().getScreen());

			return;
		}

		if (c.getCommandType() == Command.CANCEL) {
			loader.cancel();

			showWarning("Загрузка отменена", sm.popScreen().getScreen());
			return;
		}		
	}

	/**
	 * Example: list entry 3 reads cities element 2. The area is reopened only when MapCanvas holds
	 * a different city id. Afterwards the top of the ScreenManager stack, the menu pushed on the
	 * way here, is discarded and a new full-mode MainMenu is shown.
	 */
	private void openCity() {
		if (currentIndex == 0) {
			showWarning("Выберите город", cityList);
			return;
		}

		Hashtable cityitem = (Hashtable) cities.elementAt(currentIndex - 1);

		int cityId = Integer.parseInt((String) cityitem.get("id"));

		MapCanvas mc = MapCanvas.getInstance();
		if (mc.getCityId() != cityId) {
			mc.openCityArea(cityId,
					Long.parseLong((String) cityitem.get("minX")), Long
							.parseLong((String) cityitem.get("minY")), Long
							.parseLong((String) cityitem.get("maxX")), Long
							.parseLong((String) cityitem.get("maxY")), false);
		}

        ScreenManager sm = ScreenManager.getInstance();
        sm.popScreen();

		MapMIDlet.instance.getDisplay().setCurrent(new MainMenu(false).getScreen());
	}


    // Moves the selection mark from the current city to the chosen one
    public final void run() {
		int selectedIndex = cityList.getSelectedIndex();

		String currentName = cityList.getString(currentIndex);
		String selectedName = cityList.getString(selectedIndex);

		
		// Delete and insert at the same index swaps an entry's icon while every other index stays
		// put, so selectedIndex, read before the changes, still points at the chosen city.
		// Example: with currentIndex 2 and selection 5, entry 2 gets unselectedIcon and entry 5
		// selectedIcon.
		cityList.delete(currentIndex);
		cityList.insert(currentIndex, currentName, unselectedIcon);
		cityList.delete(selectedIndex);
		cityList.insert(selectedIndex, selectedName, selectedIcon);

		
        cityList.setSelectedIndex(selectedIndex, true);
        currentIndex = selectedIndex;

        MapMIDlet.instance.getDisplay().setCurrent(cityList);

        // Choosing entry 0 only moves the mark and leaves the list on screen.
        if (currentIndex != 0) {
        	openCity();
        }
    }


	/**
	 * When loaded, every icon is reset and the mark goes to the entry whose id equals the
	 * MapCanvas city id, or to entry 0 when none matches; currentIndex follows it.
	 */
	public final Displayable getScreen() {
		if (!loaded) {
			return getCurrentScreen();
		} else {
			int selected = 0;

			int cityId = MapCanvas.getInstance().getCityId();

			cityList.set(0, cityList.getString(0), unselectedIcon);

			// Runs 1 through cities.size() because list entry i holds cities element i - 1.
			for (int i = 1; i <= cities.size(); i++) {
				Hashtable cityitem = (Hashtable) cities.elementAt(i - 1);

				cityList.set(i, cityList.getString(i), unselectedIcon);

				if (Integer.parseInt((String) cityitem.get("id")) == cityId) {
					selected = i;
				}
			}

			cityList.set(selected, cityList.getString(selected), selectedIcon);
			cityList.setSelectedIndex(selected, true);
			currentIndex = selected;

			return cityList;
		}
	}

	/**
	 * Pops the screen pushed before this one and shows the error alert in front of it; loaded
	 * stays false, so the next getInstance loads again.
	 */
	public final void onError(IOException e) {
        ScreenManager sm = ScreenManager.getInstance();

        showError("Невозможно загрузить список городов. Ошибка: " + e, sm.popScreen().getScreen());
	}

	/**
	 * No caching here: nothing is saved, and loadFromCache returns false.
	 */
	public final void saveToCache(String message) {
	}

	public final boolean loadFromCache(String reason) {
		return false;
	}

	/**
	 * Expects a cityList root holding only city elements with id, name, minX, minY, maxX and maxY
	 * attributes; only the name passes through HttpRequest.decode. Any XML structure error comes
	 * out as an IOException, leaving loaded false.
	 */
	public final void parseResponse(InputStream in, int contentLength) throws IOException {
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(in));
			parser.nextTag();

			parser.require(XmlPullParser.START_TAG, null, "cityList");

			while (parser.nextTag() == XmlPullParser.START_TAG) {
				// Progress is the parser's column over contentLength; e.g. column 500 of 2000
				// bytes gives 25 percent, which is 2 gauge steps.
				setProgress(parser.getColumnNumber() * 100 / contentLength);

				parser.require(XmlPullParser.START_TAG, null,
						"city");

				String name = HttpRequest.decode(parser.getAttributeValue(null, "name"));

				Hashtable cityitem = new Hashtable();
				cityitem.put("id", parser.getAttributeValue(null, "id"));
				cityitem.put("name", name);
				cityitem.put("minX", parser.getAttributeValue(null, "minX"));
				cityitem.put("minY", parser.getAttributeValue(null, "minY"));
				cityitem.put("maxX", parser.getAttributeValue(null, "maxX"));
				cityitem.put("maxY", parser.getAttributeValue(null, "maxY"));

				cityList.append(name, null);
				cities.addElement(cityitem);

				// nextText consumes any text inside city and moves to its end tag, which require
				// then checks.
				parser.nextText();
				parser.require(XmlPullParser.END_TAG, null,
						"city");
			}
			parser.require(XmlPullParser.END_TAG, null, "cityList");
			parser.next();

			parser.require(XmlPullParser.END_DOCUMENT, null, null);
		} catch (XmlPullParserException e) {
			throw new IOException("initialized by XmlPullParserException (CityList.java:155)");
		}

		// loaded is set before showScreen, so getScreen builds the marked list instead of
		// deferring to the progress form.
		loaded = true;
		this.showScreen(this.getScreen());
                
	}
}
