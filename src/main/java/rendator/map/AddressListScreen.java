/*
 * Shows one page of address search results and acts on the chosen row. searchAddresses stores the
 * street and house and sends a paged HTTP query. The reply arrives in parseResponse, which clears
 * the screen, fills list rows and results entries in the same order, adds previous/next rows, sets
 * a range title and shows the list. commandAction relies on that order: an index inside results
 * opens that address on the map or loads its organizations. An index past results is a navigation
 * row, which changes page and repeats the query. page, pageSize and totalCount are shared by the
 * parser, the title and the paging methods.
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

import rendator.MapMIDlet;
import rendator.net.HttpRequest;
import rendator.net.LoadListener;
import rendator.ui.ScreenManager;

/**
 * Класс отображения списка найденных адресов.
 */
public final class AddressListScreen extends BaseScreen implements LoadListener {

    /**
     * Address rows in the same order as results, followed by at most two navigation rows
     * ("Предыдущий", "Следующий").
     */
    private List addressList;

    /**
     * Zero-based page index; it is sent as the offset parameter of the query.
     */
    private int page = 0;

    /**
     * Rows requested per page; also used for the title range and to decide whether a next page
     * exists.
     */
    private int pageSize = 10;

    /**
     * Total matches from the list element's count attribute; replaced on every parse.
     */
    private int totalCount = 0;

    /**
     * One Hashtable per parsed item; entry i describes list row i.
     */
    private Vector results;

    private Command menuCommand;

    private Command organizationsCommand;

    /**
     * Идентификатор подключенного к компоненту города.
     */
    private int cityId = 0;

    /**
     * HTTP запрос обнаруженных адресов.
     */
    private HttpRequest request = null;
    
    /**
     * Kept with house so that paging can repeat the same query for another page.
     */
    private String street;
    
    private String house;

    /**
     * Создает контейнер отображения адресов.
     */
    public AddressListScreen(int cityId) {
        this.addressList = ScreenManager.createList("");
        this.addressList.addCommand(this.menuCommand = new Command("Меню",
                Command.SCREEN, 1));
        this.addressList.addCommand(this.organizationsCommand = new Command(
                "Организации", Command.SCREEN, 3));
        // Back has no field; commandAction recognises it by its BACK type.
        this.addressList.addCommand(new Command("Назад", Command.BACK, 2));
        this.addressList.setCommandListener(this);

        this.cityId = cityId;
        this.results = new Vector();
    }

    /**
     * Выполняет поиск адресов.
     */
    public void searchAddresses(String street, String house) {
        this.street = street;
        this.house = house;
        
        // Progress is shown before the request is created; the list itself appears only after a
        // successful parse.
        showProgress("Адреса", "Загрузка адресов...");

        // For city 3 on the first page the query reads
        // cityId=3&street=...&house=...&type=address&offset=0&number=10.
        StringBuffer buf = new StringBuffer();
        buf.append("cityId=");
        buf.append(cityId);
        buf.append("&");
        buf.append("street=");
        buf.append(HttpRequest.encode(this.street));
        buf.append("&");
        buf.append("house=");
        buf.append(HttpRequest.encode(this.house));
        buf.append("&");
        buf.append("type=address&");
        buf.append("offset=");
        buf.append(this.page);
        buf.append("&");
        buf.append("number=");
        buf.append(this.pageSize);

        // This screen is the LoadListener, so the reply comes back through parseResponse or
        // onError.
        this.request = new HttpRequest("http://maps-service.example/search.aspx",
                buf.toString(), this);
    }

    /**
     * Обработка ошибки загрузки данных.
     */
    public void onError(IOException e) {
        // Pops the screen stack and uses the popped screen as the one to show after the error.
        showError("Невозможно загрузить список адресов. Ошибка: " + e,
                ScreenManager.getInstance().popScreen().getScreen());
    }

    /**
     * Разбор XML документа.
     */
    public void parseResponse(InputStream istream, int contentLength)
            throws IOException {
        // Removes the old page's rows and entries first, so a new page replaces rather than
        // extends the list.
        clearResults();
        
        try {
            org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
            parser.setInput(new InputStreamReader(istream));

            parser.nextTag();
            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "list");
            // A missing or non-numeric count makes parseInt throw NumberFormatException, which
            // this method does not catch.
            this.totalCount = Integer.parseInt(parser.getAttributeValue(null, "count"));
            
            // Each item start tag adds one result; the list end tag stops the loop.
            while (parser.nextTag() == org.xmlpull.v1.XmlPullParser.START_TAG) {
                // Percentage from the parser column over the response length, e.g. column 500 of
                // 2000 gives 25.
                setProgress(parser.getColumnNumber() * 100 / contentLength);

                parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "item");

                String streetName = parser.getAttributeValue(null, "street");
                streetName = HttpRequest.decode(streetName);
                String houseName = parser.getAttributeValue(null, "house");
                houseName = HttpRequest.decode(houseName);
                // Parsed only to decide the row text; it is not stored in the entry.
                int firmCount = Integer.parseInt(parser.getAttributeValue(null, "firmCount"));

                // Coordinates, layer and feature are stored as raw strings and are parsed only
                // when the address is selected.
                Hashtable object = new Hashtable();
                object.put("street", streetName);
                object.put("house", houseName);
                object.put("feature", parser.getAttributeValue(null, "feature"));
                object.put("layer", parser.getAttributeValue(null, "layer"));
                // Минимальные координаты по оси X обнаруженного адреса
                object.put("minX", parser.getAttributeValue(null, "minX"));
                // Минимальные координаты по оси Y обнаруженного адреса
                object.put("minY", parser.getAttributeValue(null, "minY"));
                // Максимальные координаты по оси X обнаруженного адреса
                object.put("maxX", parser.getAttributeValue(null, "maxX"));
                // Максимальные координаты по оси Y обнаруженного адреса
                object.put("maxY", parser.getAttributeValue(null, "maxY"));

                // Gives rows such as "Lenina, 5 (3 орг.)"; with no firms the suffix is left off.
                if (firmCount > 0) {
                    this.addressList.append(new StringBuffer().append(
                            streetName).append(", ").append(houseName).append(
                                    " (").append(firmCount).append(" орг.)").toString(),
                            null);
                } else {
                    this.addressList.append(new StringBuffer()
                            .append(streetName).append(", ").append(houseName)
                            .toString(), null);
                }

                // Added right after its row, which keeps row index and results index equal.
                results.addElement(object);

                // Skips the item's text so that the parser stands on its end tag.
                parser.nextText();
                parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "item");
            }
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "list");

            parser.next();
            parser.require(org.xmlpull.v1.XmlPullParser.END_DOCUMENT, null, null);
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            // Any XML structure error reaches the caller as an IOException.
            throw new IOException("initialize by XmlPullParserException (AddressList.java:105)");
        }

        // With a zero count the list is not shown; the warning returns to the screen popped from
        // the stack.
        if (this.totalCount <= 0) {
            showWarning("Ничего не найдено", ScreenManager.getInstance().popScreen().getScreen());
            return;
        }

        if (this.page > 0) {
            this.addressList.append("Предыдущий", Image
                    .createImage("/prev.png"));
        }

        // Next exists only while rows remain, e.g. page 1, size 10, total 25: 20 < 25, so the row
        // is added.
        if ((this.page + 1) * this.pageSize < this.totalCount) {
            this.addressList.append("Следующий", Image
                    .createImage("/next.png"));
        }

        // Registers this screen so the search menu's previous-results entry can reopen it via
        // SearchForm.getState.
        SearchForm.setState(this);
        // For page 2, size 10, total 25 this gives "Адр. с 21 по 25 из 25", because min(30, 25)
        // caps the upper bound.
        this.addressList.setTitle(new StringBuffer().append("Адр. с ").append(
                this.page * this.pageSize + 1).append(" по ").append(
                        Math.min((this.page + 1) * this.pageSize, this.totalCount)).append(
                                " из ").append(this.totalCount).toString());

        showScreen(this.addressList);
    }

    public Displayable getScreen() {
        return this.addressList;
    }

    /**
     * Позволяет установить новый заголовок списка адресов.
     */
    public void setListTitle(String title) {
        this.addressList.setTitle(title);
    }

    /**
     * Обработка активации команд List.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Read once and used both to look up the result and to read a navigation row's label.
        int index = this.addressList.getSelectedIndex();
        
        Display display = MapMIDlet.instance.getDisplay();
        ScreenManager screenStack = ScreenManager.getInstance();
        
        if (command.getCommandType() == Command.BACK) {
            display.setCurrent(screenStack.popScreen().getScreen());
        } else if (command == List.SELECT_COMMAND) {
            try {
                // For a navigation row the index is past the end of results, so elementAt throws
                // ArrayIndexOutOfBoundsException and control moves to the catch.
                Hashtable object = (Hashtable) this.results
                        .elementAt(index);

                MapCanvas map = MapCanvas.getInstance();
                // The stored strings are parsed into the map's bounding box, layer and feature
                // ids.
                map.openFeatureArea(cityId, Long
                        .parseLong((String) object.get("minX")), Long
                        .parseLong((String) object.get("minY")), Long
                        .parseLong((String) object.get("maxX")), Long
                        .parseLong((String) object.get("maxY")), Integer
                        .parseInt((String) object.get("layer")), Integer
                        .parseInt((String) object.get("feature")), 5);
                
                // Puts this list on the stack so that a later pop returns to it.
                screenStack.pushScreen(this);
            } catch (ArrayIndexOutOfBoundsException e) {
                // Выбран пункт навигации после списка адресов
                if (this.addressList.getString(index).equals("Предыдущий")) {
                    previousPage();
                } else if (this.addressList.getString(index).equals("Следующий")) {
                    nextPage();
                }
            }
        } else if (command == this.menuCommand) {
            // Pushed first so that the main menu's pop comes back to this page.
            screenStack.pushScreen(this);
            display.setCurrent(new MainMenu().getScreen());
        } else if (command == this.organizationsCommand) {
            // On a navigation row the lookup throws and the command does nothing.
            try {
                Hashtable object = (Hashtable) this.results
                        .elementAt(index);
                String streetName = (String) object.get("street");
                String houseName = (String) object.get("house");
                
                screenStack.pushScreen(this);
                OrganizationList orgList = new OrganizationList(cityId);
                orgList.setTitle(new StringBuffer()
                        .append("Организации по адресу \"")
                        .append(streetName).append(", ").append(houseName)
                        .append("\"").toString());
                // The address's feature id selects the organizations to load.
                orgList.loadByObject(Integer.parseInt((String) object
                        .get("feature")));
            } catch (ArrayIndexOutOfBoundsException e) {
                // Выбран не адрес, а пункт навигации
            }
        } else if (command.getCommandType() == Command.CANCEL) {
            // Comes from the progress screen while a request is running; it cancels the request
            // and returns to the previous screen.
            request.cancel();
            showWarning("Загрузка отменена", screenStack.popScreen().getScreen());
        }
    }

    /**
     * Возврат к предыдущей странице результатов поиска.
     */
    private void previousPage() {
        // Already on the first page; no request is sent.
        if (this.page <= 0) {
            return;
        }
        
        this.page--;
        // Repeats the stored query; parseResponse then replaces the list contents.
        searchAddresses(this.street, this.house);
        
    }

    /**
     * Переход на следующую страницу результатов поиска.
     */
    private void nextPage() {
        // E.g. page 2, size 10, total 25: 30 >= 25, so there is no next page.
        if ((this.page + 1) * this.pageSize >= this.totalCount) {
            return;
        }
        this.page++;
        searchAddresses(this.street, this.house);
        
    }

    /**
     * Освобождает ранее полученные результаты поиска.
     */
    private void clearResults() {
        // Results only grow together with rows, so an empty list also means results is empty.
        if (this.addressList.size() <= 0) {
            return;
        }

        // Deletes from the end so that the remaining indices do not shift while removing.
        for (int i = this.addressList.size() - 1; i >= 0; i--) {
            this.addressList.delete(i);
        }

        this.results.removeAllElements();
    }

    /**
     * No caching: the caller always gets false, and saveToCache stores nothing.
     */
    public boolean loadFromCache(String title) {
        return false;
    }

    public void saveToCache(String title) {
    }
}
