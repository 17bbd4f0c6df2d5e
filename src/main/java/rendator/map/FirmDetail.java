/*
 * Shows one organization's details as a form of labelled lines, one for each item of the XML
 * answer, in the order received. The constructor builds the form, shows progress and starts the
 * request. The request's own thread then calls parseResponse or onError back on this object, and a
 * successful parse ends by showing the form. Back and Cancel both return to the screen popped from
 * ScreenManager's stack; Cancel first stops the request.
 */
package rendator.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import rendator.MapMIDlet;
import rendator.net.HttpRequest;
import rendator.net.LoadListener;
import rendator.ui.ScreenManager;

/**
 * Card of one organization: every item of the answer as a line, in the order received.
 */
public final class FirmDetail extends BaseScreen implements LoadListener {

    private Form form;

    private HttpRequest request;

    /**
     * The form and its listener must exist before the HttpRequest is built, because its
     * constructor starts the loading thread at once and that thread appends to the form.
     */
    public FirmDetail(int cityId, int firmId, String name) {
        this.form = new Form(name);
        this.form.addCommand(new Command("Назад", Command.BACK, 2));
        this.form.setCommandListener(this);
        showProgress("Организация", "Загрузка информации...");

        this.request = new HttpRequest("http://backend.citymap.example/firm.aspx",
                "cityId=" + cityId + "&firmId=" + firmId, this);
    }

    public Displayable getScreen() {
        return this.form;
    }

    public void onError(IOException e) {
        showError("Невозможно загрузить информацию об организации. Ошибка: " + e,
                ScreenManager.getInstance().popScreen().getScreen());
    }

    /**
     * Runs on the request's thread. It expects a firm element that holds only item elements with
     * key and value attributes. Any other shape makes require throw; the catch turns that into an
     * IOException, which HttpRequest passes to onError, and the form is then never shown.
     */
    public void parseResponse(InputStream istream, int contentLength) throws IOException {
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(istream));

            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "firm");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                setProgress(parser.getColumnNumber() * 100 / contentLength);
                parser.require(XmlPullParser.START_TAG, null, "item");

                // Both attributes are URL-decoded as UTF-8, so a value escaped with %XX, or with
                // '+' for spaces, appears as plain text.
                String key = HttpRequest.decode(parser.getAttributeValue(null, "key"));
                String value = HttpRequest.decode(parser.getAttributeValue(null, "value"));
                this.form.append(new StringItem(key + ": ", value));

                parser.nextText();
                parser.require(XmlPullParser.END_TAG, null, "item");
            }
            parser.require(XmlPullParser.END_TAG, null, "firm");
            parser.next();
            parser.require(XmlPullParser.END_DOCUMENT, null, null);
        } catch (XmlPullParserException e) {
            throw new IOException("initialized by XmlPullParserException (FirmDetail)");
        }

        showScreen(this.form);
    }

    public void commandAction(Command command, Displayable displayable) {
        ScreenManager screenStack = ScreenManager.getInstance();

        if (command.getCommandType() == Command.BACK) {
            MapMIDlet.instance.getDisplay().setCurrent(screenStack.popScreen().getScreen());
        } else if (command.getCommandType() == Command.CANCEL) {
            request.cancel();
            showWarning("Загрузка отменена", screenStack.popScreen().getScreen());
        }
    }

    /**
     * The request is built without the cached flag, so HttpRequest never consults this or
     * saveToCache.
     */
    public boolean loadFromCache(String params) {
        return false;
    }

    public void saveToCache(String params) {
    }
}
