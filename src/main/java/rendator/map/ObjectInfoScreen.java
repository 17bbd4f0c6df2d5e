/*
 * Loads the attributes of one map object and shows them on a form. One constructor looks up a
 * selection point with a tolerance, and the other looks up a layer and feature id. Each one shows
 * progress and creates the HTTP request with this screen as its listener. parseResponse reads the
 * object id, the organization count and key/value items, then adds fields for a fixed set of keys.
 * When the count is positive it also adds an item whose command opens an OrganizationList for that
 * id. Back and Cancel return by popping the screen stack.
 */
package rendator.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import rendator.MapMIDlet;
import rendator.net.HttpRequest;
import rendator.net.LoadListener;
import rendator.ui.ScreenManager;

public final class ObjectInfoScreen extends BaseScreen implements
        LoadListener, ItemCommandListener {

    private Form form;

    /**
     * Kept so that the progress screen's Cancel can stop the running request.
     */
    private HttpRequest request;
    
    /**
     * Read from the id element; the organizations item uses it to load the list.
     */
    private int objectId = 0;
    
    /**
     * Read from the count element; a positive value adds the organizations item.
     */
    private int organizationCount;
    
    private int cityId;

    /**
     * Decoded key to value; keys outside the fixed set shown by parseResponse are stored but never
     * displayed.
     */
    private Hashtable attributes = new Hashtable();

    /**
     * Stays null unless the count is positive; commandAction(Command, Item) matches the pressed
     * item against it.
     */
    private StringItem organizationsItem;

    /**
     * Looks up whatever lies near point (x, y) within tolerance, e.g.
     * cityId=1&selectionX=...&selectionY=...&tolerance=....
     */
    public ObjectInfoScreen(int cityId, long x, long y, long tolerance) {
        this.form = new Form("Информация");
        this.form.addCommand(new Command("Назад", Command.BACK, 2));
        this.form.setCommandListener(this);
        // Progress appears first; the form is shown only after parseResponse fills it.
        showProgress("Информация", "Загрузка информации...");

        this.cityId = cityId;
        
        StringBuffer buf = new StringBuffer();

        buf.append("cityId=");
        buf.append(cityId);
        buf.append("&");
        buf.append("selectionX=");
        buf.append(x);
        buf.append("&");
        buf.append("selectionY=");
        buf.append(y);
        buf.append("&");
        buf.append("tolerance=");
        buf.append(tolerance);

        // Replies come back through parseResponse or onError.
        this.request = new HttpRequest("http://maps-service.example/info.aspx",
                buf.toString(), this);
    }

    /**
     * Создает форму отображения информации об объекте по его идентификатору
     * и слою.
     */
    public ObjectInfoScreen(int cityId, long feature, long layer) {
        this.form = new Form("Информация");
        this.form.addCommand(new Command("Назад", Command.BACK, 2));
        this.form.setCommandListener(this);
        showProgress("Информация", "Загрузка информации...");

        this.cityId = cityId;
        
        StringBuffer buf = new StringBuffer();

        buf.append("cityId=");
        buf.append(cityId);
        buf.append("&");
        buf.append("layer=");
        buf.append(layer);
        buf.append("&");
        buf.append("feature=");
        buf.append(feature);

        // Same endpoint as the point constructor; only the parameters differ.
        this.request = new HttpRequest("http://maps-service.example/info.aspx",
                buf.toString(), this);
    }

    public Displayable getScreen() {
        return this.form;
    }

    /**
     * Обработка ошибки загрузки данных.
     */
    public void onError(IOException e) {
        // Pops the screen stack and shows the error over the popped screen.
        showError("Невозможно загрузить информацию об объекте. Ошибка: " + e,
                ScreenManager.getInstance().popScreen().getScreen());
    }

    /**
     * Разбор загруженных XML данных.
     */
    public void parseResponse(InputStream istream, int contentLength)
            throws IOException {
        // Expected shape: info holding id, count and items, where each item carries key and value
        // attributes, then end of document.
        try {
            org.kxml2.io.KXmlParser parser = new org.kxml2.io.KXmlParser();
            parser.setInput(new InputStreamReader(istream));

            parser.nextTag();
            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "info");
            setProgress(parser.getColumnNumber() * 100 / contentLength);
            parser.nextTag();

            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "id");
            // An empty or non-numeric id throws NumberFormatException, which is caught below.
            objectId = Integer.parseInt(parser.nextText());
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "id");
            parser.nextTag();

            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "count");
            organizationCount = Integer.parseInt(parser.nextText());
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "count");

            parser.nextTag();
            parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "items");
            // Each item start tag adds one attribute; the items end tag ends the loop.
            while (parser.nextTag() == org.xmlpull.v1.XmlPullParser.START_TAG) {
                setProgress(parser.getColumnNumber() * 100 / contentLength);

                parser.require(org.xmlpull.v1.XmlPullParser.START_TAG, null, "item");

                String key = parser.getAttributeValue(null, "key");
                key = HttpRequest.decode(key);

                String value = parser.getAttributeValue(null, "value");
                value = HttpRequest.decode(value);

                // A repeated key replaces the earlier value.
                attributes.put(key, value);

                parser.nextText();
                parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "item");
            }
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "items");
            parser.nextTag();
            parser.require(org.xmlpull.v1.XmlPullParser.END_TAG, null, "info");
            parser.next();
            parser.require(org.xmlpull.v1.XmlPullParser.END_DOCUMENT, null, null);
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            // Structural XML errors reach the caller as an IOException.
            throw new IOException("initialized by XmlPullParserException (Information.java:110)");
        } catch (NumberFormatException e) {
            // A bad id or count shows a warning instead of the form, returning to the popped
            // screen.
            showWarning("Информация отсутствует", ScreenManager.getInstance().popScreen().getScreen());
            return;
        }

        // Fields are added in this fixed order, and each only when its key is present.
        if (attributes.containsKey("Почтовый индекс")) {
            this.form.append(new StringItem("Почтовый индекс: ",
                    (String) attributes.get("Почтовый индекс")));
        }
        if (attributes.containsKey("Район")) {
            this.form.append(new StringItem("Район: ",
                    (String) attributes.get("Район")));
        }
        // The street alone is shown only when no house number came; otherwise the next block shows
        // "street, number".
        if (attributes.containsKey("Улица")
                && !attributes.containsKey("Номер")) {
            this.form.append(new StringItem("Улица: ",
                    (String) attributes.get("Улица")));
        }
        if (attributes.containsKey("Улица") && attributes.containsKey("Номер")) {
            this.form.append(new StringItem("Адрес: ", new StringBuffer(
                    (String) attributes.get("Улица")).append(", ").append(
                    (String) attributes.get("Номер")).toString()));
        }
        // The second address is shown only when both its street and number are present.
        if (attributes.containsKey("Улица2")
                && attributes.containsKey("Номер (второй)")) {
            this.form.append(new StringItem("Адрес (второй): ", new StringBuffer(
                    (String) attributes.get("Улица2")).append(", ").append(
                    (String) attributes.get("Номер (второй)")).toString()));
        }

        if (attributes.containsKey("Назначение")) {
            this.form.append(new StringItem("Назначение: ",
                (String) attributes.get("Назначение")));
        }
        
        if (attributes.containsKey("Название")) {
            this.form.append(new StringItem("Название: ",
                (String) attributes.get("Название")));
        }

        if (attributes.containsKey("Максимальная этажность")) {
            this.form.append(new StringItem("Максимальная этажность: ",
                (String) attributes.get("Максимальная этажность")));
        }

        if (attributes.containsKey("Остановка")) {
            this.form.append(new StringItem("Остановка: ",
                (String) attributes.get("Остановка")));
        }

        if (organizationCount > 0) {
            this.form.append(organizationsItem = new StringItem("Организации: ",
                    String.valueOf(organizationCount)));

            // The item's command is routed to commandAction(Command, Item) through this screen as
            // item listener.
            organizationsItem.addCommand(new Command("Перейти", Command.SCREEN, 1));
            organizationsItem.setItemCommandListener(this);
        }

        showScreen(this.form);
    }

    /**
     * Обработка активации команд формы.
     */
    public void commandAction(Command command, Displayable displayable) {
        Display display = MapMIDlet.instance.getDisplay();
        ScreenManager screenStack = ScreenManager.getInstance();
        
        if (command.getCommandType() == Command.BACK) {
            display.setCurrent(screenStack.popScreen().getScreen());
        } else if (command.getCommandType() == Command.CANCEL) {
            // The progress form's Отмена cancels the running request before returning to the
            // previous screen.
            request.cancel();
            showWarning("Загрузка отменена", screenStack.popScreen().getScreen());
        }
    }
    
    
    
    /**
     * Обработка активации команд Item.
     */
    public void commandAction(Command command, Item item) {
        // Pushes this form before creating the list so that it stays on the stack beneath the
        // organizations.
        if (item == organizationsItem) {
            ScreenManager screenStack = ScreenManager.getInstance();
            screenStack.pushScreen(this);
            
            OrganizationList orgList = new OrganizationList(cityId);
            orgList.loadByObject(objectId);
            
        }
    }

    /**
     * No caching: always false, and saveToCache stores nothing.
     */
    public boolean loadFromCache(String title) {
        return false;
    }

    public void saveToCache(String title) {
    }

}
