/*
 * Shows a catalog of rubrics in a list screen, filled either from a server response or from the
 * RubricCache record store. Each constructor builds the list and at once starts an HTTP request.
 * The result comes back through parseResponse, which uses the searching flag to pick the
 * rubric-tree format or the paged search format, or through onError. Rows in the list and the
 * Hashtable entries in items share the same indexes, and in search mode paging rows are appended
 * after them. Selecting a row opens a deeper RubricList or an OrganizationList after pushing this
 * screen onto the ScreenManager stack, so Back can return to it.
 */
package rendator.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import rendator.MapMIDlet;
import rendator.net.HttpRequest;
import rendator.net.LoadListener;
import rendator.ui.ScreenManager;

public final class RubricList extends BaseScreen implements LoadListener {
	private List list;
	/**
	 * Holds one Hashtable per list row at the same index, with the string keys id, name and level.
	 */
	private Vector items;
	private int cityId = 0;

	private Command menuCommand;

	private String query;
	/**
	 * Zero-based page of search results, used for the request, the paging rows and the title.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;
	/**
	 * Total matches reported by the count attribute of the last search response.
	 */
	private int totalCount = 0;

	/**
	 * Set by each request method and read by parseResponse to decide which XML layout to expect.
	 */
	private boolean searching = false;

	/**
	 * The request in flight, kept so the cancel command can stop it.
	 */
	private HttpRequest request;

	/**
	 * Shared setup for all constructors; it must run before any request method, because those
	 * methods use list and cityId.
	 */
	private void init(int cityId) {
		list = ScreenManager.createList("Справочник");
		list.addCommand(new Command("Назад", Command.BACK, 2));
		list.addCommand(menuCommand = new Command("Меню", Command.SCREEN, 1));
		list.setCommandListener(this);
		this.cityId = cityId;
		items = new Vector();
	}

	public RubricList(int cityId) {
		init(cityId);
		requestTopRubrics();
	}

	/**
	 * Used only when drilling into a rubric from commandAction; the caller sets the title after
	 * construction.
	 */
	private RubricList(int cityId, int rubricId) {
		init(cityId);
		requestRubrics(rubricId);
	}
	
	public RubricList(int cityId, String query) {
		init(cityId);
		searchRubrics(query);
	}

	/**
	 * Loads the children of rubricId; it shares the catalog endpoint and the rubricator response
	 * format with requestTopRubrics.
	 */
	private void requestRubrics(int rubricId) {
		showProgress("Справочник", "Загрузка рубрик...");
		String params = "cityId=" + cityId + "&" + "rubricId=" + rubricId;
		searching = false;
		request = new HttpRequest("http://backend-mobile.citymap.example/catalog.aspx", params, this, true);
	}

	private void requestTopRubrics() {
		showProgress("Справочник", "Загрузка рубрик...");
		String params = "cityId=" + cityId;
		searching = false;
		request = new HttpRequest("http://backend-mobile.citymap.example/catalog.aspx", params, this, true);
	}

	/**
	 * Also drives paging: previousPage and nextPage change pageIndex and call this again with the
	 * stored query. The offset parameter carries the page index itself, and number carries the
	 * page size.
	 */
	private void searchRubrics(String query) {
		setTitle("Поиск \"" + query + "\"");
		this.query = query;
		showProgress("Справочник", "Загрузка рубрик...");
		String params = "cityId=" + cityId + "&" + "query=" + HttpRequest.encode(query) + "&type=rubric&"
			+ "offset=" + pageIndex + "&" + "number=" + pageSize;
		searching = true;
		request = new HttpRequest("http://backend-mobile.citymap.example/search.aspx", params, this);
	}

	private void setTitle(String title) {
		list.setTitle(title);
	}

	public Displayable getScreen() {
		return list;
	}

	/**
	 * Pops the previous screen off the stack and shows the error over it, so a failed load never
	 * leaves this list on screen.
	 */
	public void onError(final IOException e) {
		showError("Невозможно загрузить список рубрик. Ошибка: " + e,
				ScreenManager.getInstance().popScreen().getScreen());
	}

	/**
	 * Clears old rows first, so a reload or a page change replaces the rows instead of appending
	 * to them. Each item element becomes one row, with its name passed through formatRubricName
	 * and its level kept as given. Any mismatch in the XML structure is rethrown as IOException,
	 * so the caller handles it like a network failure.
	 */
	public void parseResponse(final InputStream is, int contentLength) throws IOException {
		clearItems();

		if (searching) {
			parseSearchResponse(is, contentLength);
			return;
		}
		
		try {
			final KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(is));
			parser.nextTag();
			parser.require(KXmlParser.START_TAG, null, "rubricator");
			
			while (parser.nextTag() == KXmlParser.START_TAG) {
				// Progress is scaled to a percentage of contentLength. Example: 300 of 1200 gives 25.
				setProgress(parser.getColumnNumber() * 100 / contentLength);
				parser.require(KXmlParser.START_TAG, null, "item");
				String name = HttpRequest.decode(parser.getAttributeValue(null, "name"));
				name = formatRubricName(name);
				Hashtable h = new Hashtable();
				h.put("id", parser.getAttributeValue(null, "id"));
				h.put("name", name);
				h.put("level", parser.getAttributeValue(null, "level"));
				list.append(name, null);
				items.addElement(h);
				// Skips the item's text content and stops on its end tag, which the next require
				// checks.
				parser.nextText();
				parser.require(KXmlParser.END_TAG, null, "item");
				
			}
			parser.require(KXmlParser.END_TAG, null, "rubricator");
			parser.next();
			parser.require(KXmlParser.END_DOCUMENT, null, null);
		} catch (final XmlPullParserException e) {
			throw new IOException("initialized by XmlPullParserException (RubricList.java:138)");
		}
		showScreen(list);		
	}

	/**
	 * Expects a list element whose count attribute gives the total matches, followed by item
	 * children. Every result gets level 3, so selecting one always opens an organization list.
	 */
	private void parseSearchResponse(final InputStream is, int contentLength) throws IOException {
		try {
			final KXmlParser parser = new KXmlParser();
			parser.setInput(new InputStreamReader(is));
			parser.nextTag();
			parser.require(KXmlParser.START_TAG, null, "list");
			totalCount = Integer.parseInt(parser.getAttributeValue(null, "count"));
			
			while (parser.nextTag() == KXmlParser.START_TAG) {
				setProgress(parser.getColumnNumber() * 100 / contentLength);
				parser.require(KXmlParser.START_TAG, null, "item");
				String name = HttpRequest.decode(parser.getAttributeValue(null, "name"));

				Hashtable h = new Hashtable();
				h.put("id", parser.getAttributeValue(null, "id"));
				h.put("name", name);
				h.put("level", "3");
				list.append(name, null);
				items.addElement(h);
				parser.nextText();
				parser.require(KXmlParser.END_TAG, null, "item");
			}
			parser.require(KXmlParser.END_TAG, null, "list");
			parser.next();
			parser.require(KXmlParser.END_DOCUMENT, null, null);
		} catch (final XmlPullParserException e) {
			throw new IOException("initialized by XmlPullParserException (RubricList.java:184)");
		}
		
		// With no matches this screen is dropped, and the warning leads back to the previous
		// screen.
		if (totalCount <= 0) {
			showWarning("Ничего не найдено", ScreenManager.getInstance().popScreen().getScreen());
			return;
		}

		// Paging rows come after all result rows, so their indexes fall outside items, which
		// commandAction relies on. Example with pageSize 10 and totalCount 25: page 0 gets only
		// the next row, page 1 gets both, and page 2 gets only the previous row, since 30 is not
		// below 25.
		if (pageIndex > 0)
			list.append("Предыдущий", Image.createImage("/prev.png"));

		if ((pageIndex + 1) * pageSize < totalCount)
			list.append("Следующий", Image.createImage("/next.png"));

		// Records this list in SearchForm's shared state as the latest search result screen.
		SearchForm.setState(this);
		// Shows the visible range. Example: pageIndex 2, pageSize 10 and totalCount 25 give 21 to
		// 25 of 25.
		list.setTitle("Рубр. с " + (pageIndex*pageSize+1) + 
				" по " + Math.min((pageIndex+1)*pageSize, totalCount) + " из " + totalCount);
		showScreen(list);
	}

	/**
	 * Handles back, menu, cancel and row selection. Each path that opens a new screen pushes this
	 * screen first, and back pops.
	 */
	public void commandAction(Command c, Displayable d) {
		Display display = MapMIDlet.instance.getDisplay();
		ScreenManager manager = ScreenManager.getInstance();

		if (c.getCommandType() == Command.BACK) {
			display.setCurrent(manager.popScreen().getScreen());
			return;
		}
		
		if (c == menuCommand) {
			manager.pushScreen(this);
			display.setCurrent(new MainMenu().getScreen());
			return;
		}
		
		// Cancel comes from the progress screen: the pending request is stopped, and the warning
		// leads back to the previous screen.
		if (c.getCommandType() == Command.CANCEL) {
			if (request != null)
				request.cancel();
			showWarning("Загрузка отменена", manager.popScreen().getScreen());
			return;
		}

		// For a paging row, elementAt throws ArrayIndexOutOfBoundsException, which sends control
		// to the catch block that reads the row's label instead.
		if (c == List.SELECT_COMMAND) {
			final int index = list.getSelectedIndex();
			try {
				final Hashtable h = (Hashtable) items.elementAt(index);
				final int level = Integer.parseInt((String) h.get("level"));
				final int id = Integer.parseInt((String) h.get("id"));
				final String title = (String) h.get("name");

				manager.pushScreen(this);
				// Levels below 3 are rubric groups and open another RubricList, whose own request
				// shows it. Level 3 and above open the organizations of that rubric.
				if (level < 3) {
					final RubricList rubricList = new RubricList(cityId, id);
					rubricList.setTitle(title);
				} else {
					final OrganizationList orgList = new OrganizationList(cityId);
					orgList.loadByRubric(id);
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				// the paging entries follow the rubric items and have no data of their own
				if (list.getString(index).equals("Предыдущий"))
					previousPage();
				else if (list.getString(index).equals("Следующий"))
					nextPage();
			}
		}
	}

	/**
	 * Guarded so the page index never drops below zero; the new request reloads this same list.
	 */
	private void previousPage() {
		if (pageIndex <= 0)
			return;
		pageIndex--;
		searchRubrics(query);
	}

	/**
	 * Does nothing once the current page already reaches totalCount.
	 */
	private void nextPage() {
		if ((pageIndex + 1) * pageSize >= totalCount)
			return;
		pageIndex++;
		searchRubrics(query);
	}

	/**
	 * Deletes from the end so the indexes of the remaining rows stay valid while removing.
	 */
	private void clearItems() {
		if (list.size() <= 0)
			return;
		
		for (int i = list.size() - 1; i >= 0; i--)
			list.delete(i);

		for (int i = items.size() - 1; i >= 0; i--)
			items.removeElementAt(i);

	}

	/**
	 * Splits the name on slashes, trims and capitalizes each part, then rejoins the parts with
	 * spaced slashes. Example: "КАФЕ/ бары" becomes "Кафе / Бары". A name with no slash is only
	 * capitalized.
	 */
	private String formatRubricName(String name) {
		if (name.length() <= 0)
			return name;
	
		int index;
	
		Vector parts = new Vector();
		index = name.indexOf('/');
		while (index != -1) {
			parts.addElement(capitalize(name.substring(0, index).trim()));
			name = name.substring(index + 1).trim();
			index = name.indexOf('/');
		}
		parts.addElement(capitalize(name));
	
		if (parts.size() == 1)
			return (String)parts.elementAt(0);
	
		if (parts.size() == 2)
			return parts.elementAt(0) + " / " + parts.elementAt(1);
	
		StringBuffer buffer = new StringBuffer();
		buffer.append(parts.elementAt(0) + " / ");
	
		for (int i = 1; i < parts.size() - 1; i++)
			buffer.append(parts.elementAt(i) + " / ");
	
		buffer.append(parts.elementAt(parts.size() - 1));
	
		return buffer.toString();
	}
	
	/**
	 * Upper-cases the first character and lower-cases the rest. Only Cyrillic letters change;
	 * Latin and other characters pass through as they are.
	 */
	private String capitalize(String s) {
		if (s.length() <= 0)
			return s;
	
		int len = s.length();

		char[] cArray = s.toCharArray();
		cArray[0] = toUpperChar(cArray[0]);

		for (int i = 1; i < len; i++)
			cArray[i] = toLowerChar(cArray[i]);

		return new String(cArray);
	}
	
	private static boolean isLowerCyrillic(char c) {
		return (c >= 'а' && c <= 'я' || c == 'ё');	
	}

	private static boolean isUpperCyrillic(char c) {
		return (c >= 'А' && c <= 'Я' || c == 'Ё');
	}

	private char toUpperChar(char ch) {
		// 'ё' lies outside the contiguous range, so it cannot be shifted by 32
		if (ch == 'ё')
			return 'Ё';
		// Basic Cyrillic lowercase letters lie 32 code points above their uppercase forms; for
		// example, 'а' minus 32 is 'А'.
		if (isLowerCyrillic(ch))
			return (char) (ch - 32);
		return ch;
	}

	private char toLowerChar(char ch) {
		if (ch == 'Ё')
			return 'ё';
		if (isUpperCyrillic(ch))
			return (char) (ch + 32);
		return ch;
	}
	
	/**
	 * Stores the current items under query q in the RubricCache record store, adding a record only
	 * if none already holds q. When the store is full, the whole store is deleted, so these items
	 * are not saved and the earlier entries are lost. Other errors are printed and ignored.
	 */
	public void saveToCache(String q) {
		if (q == null) return;

		RecordStore recordStore = null;
		ByteArrayOutputStream outputStream = null;
		DataOutputStream out = null;
		try {
			recordStore = RecordStore.openRecordStore("RubricCache", true);

			// search cached query
			byte[] previousCache = findCacheRecord(recordStore, q);
			if (previousCache != null)
				return;
			
			// perform caching
			outputStream = new ByteArrayOutputStream();
			out = new DataOutputStream(outputStream);
			// Record layout: query, save time, item count, then id, name and level for each item.
			// loadFromCache reads the fields back in this same order.
			out.writeUTF(q);
			out.writeLong(System.currentTimeMillis());
			out.writeInt(items.size());
			for (int i = 0; i < items.size(); i++) {
				Hashtable h = (Hashtable) items.elementAt(i);
				out.writeUTF((String)h.get("id"));
				out.writeUTF((String)h.get("name"));
				out.writeUTF((String)h.get("level"));
			}
			byte[] byteArray = outputStream.toByteArray();
			recordStore.addRecord(byteArray, 0, byteArray.length);
		} catch (RecordStoreFullException storeException) {
			try {
				// an open store can't be deleted
				if (recordStore != null) {
					recordStore.closeRecordStore();
					recordStore = null;
				}
				RecordStore.deleteRecordStore("RubricCache");
			} catch (RecordStoreException recordStoreException) {
				recordStoreException.printStackTrace();
			}
			storeException.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
				if (out != null)
					out.close();
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Scans every record and compares its leading UTF string with q. Returns the bytes of the
	 * first match, or null when nothing matches or a read fails. The caller keeps the store open
	 * and closes it.
	 */
	private static byte[] findCacheRecord(RecordStore recordStore, String q) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			RecordEnumeration iterator = recordStore.enumerateRecords(null, null,
					true);
			for (int i = 0; i < iterator.numRecords(); i++) {
				byte[] byteArray = recordStore.getRecord(iterator.nextRecordId());
				bais = new ByteArrayInputStream(byteArray);
				dis = new DataInputStream(bais);
				String query = dis.readUTF();
				if (query.equals(q)) {
					dis.close();
					bais.close();
					return byteArray;
				}
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Fills the list from the record cached for q, shows it and returns true. Returns false when
	 * no record matches, which is signalled internally by throwing RecordStoreNotFoundException,
	 * or on any read error. Rows are cleared only after a match is found, so a miss leaves the
	 * current rows in place.
	 */
	public boolean loadFromCache(String q) {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			recordStore = RecordStore.openRecordStore("RubricCache", true);
			byte[] byteArray = findCacheRecord(recordStore, q);
			if (byteArray == null) throw new RecordStoreNotFoundException();
			clearItems();

			bais = new ByteArrayInputStream(byteArray);
			dis = new DataInputStream(bais);

			// skip the cached query and its timestamp
			dis.readUTF();
			dis.readLong();
			int count = dis.readInt();

			for (int i = 0; i < count; i++) {
				Hashtable h = new Hashtable();
				String id = dis.readUTF();
				String name = dis.readUTF();
				String level = dis.readUTF();
				h.put("id", id);
				h.put("name", name);
				h.put("level", level);
				list.append(name, null);
				items.addElement(h);
			}
			dis.close();
			bais.close();

			recordStore.closeRecordStore();
			showScreen(list);

		} catch (InvalidRecordIDException ex) {
			ex.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return true;
	}


}
