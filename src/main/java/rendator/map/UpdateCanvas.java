/*
 * Startup screen that decides whether to fetch a remote XML description of the latest version,
 * shows the result, and then hands over to the main menu. Its only persisted state is the time of
 * the last check, stored as one long in its own RMS store; StoreUtil calls back into getStoreName,
 * serialize and deserialize. When a check is due, the canvas shows a loading text until
 * parseResponse fills message, url and latestVersion. It then either offers download and continue
 * commands or goes straight to the menu. paint and keyReleased share contentY and scrollY to
 * scroll the text.
 */
package rendator.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import rendator.MapMIDlet;
import rendator.net.HttpRequest;
import rendator.net.LoadListener;

public final class UpdateCanvas extends Canvas implements LoadListener, Persistable, ScreenProvider, CommandListener, Runnable {
    
    private Command nextCommand;
    
    private Command downloadCommand;
    
    private Command exitCommand;
    
    /**
     * Milliseconds since the epoch of the last update check; zero means no time is set, and
     * serialize then returns null.
     */
    private long lastCheckTime;
    
    private String message;
    
    private String latestVersion;
    
    /**
     * paint writes the bottom edge of the drawn content here, in screen coordinates; keyReleased
     * reads it to tell whether content lies below the screen. The constructor's value is
     * overwritten by the first paint.
     */
    private int contentY;
    
    /**
     * Vertical scroll offset in pixels. It is zero or negative and changes in steps of 10; paint
     * starts drawing at this offset.
     */
    private int scrollY;
    
    /**
     * Starts true, so only the loading text is drawn until stopProgress clears it.
     */
    private boolean progressing = true;
    
    private Image logo;
    
    private SettingsScreen settings = SettingsScreen.getInstance();
    
    private String url;
    
    /**
     * Width of the scroll thumb; the bar column is two pixels wider, and text wrapping leaves the
     * same margin.
     */
    private int scrollBarWidth = 2;

    /**
     * A check is skipped when the seconds since lastCheckTime are fewer than the configured days
     * times 86400. For example, with a 7-day setting the limit is 604800 seconds, so a check made
     * three days (259200 seconds) ago leads to the menu after the two-second pause.
     */
    public UpdateCanvas() {
        //Creating futur commands
        downloadCommand = new Command("Скачать", Command.SCREEN, 0);
        exitCommand = new Command("Выход", Command.OK, 1);
        nextCommand = new Command("Далее", Command.SCREEN, 1);
        // One listener handles both the commands of this canvas and those of the error alert built
        // in onError.
        setCommandListener(this);
        
        // Loading logo:
        try {
            // If the image cannot be read, logo stays null and paint leaves out the logo block.
            logo = Image.createImage("/logo100.png");
            contentY = getHeight()/2 + logo.getHeight()/2 + 10;
        } catch (IOException ioEx) {
            // Logo is null in this case
        }
        
        // Trying to load last check time from RMS:
        if (StoreUtil.loadParams(this)) {
            // If successfully loaded
            if ((System.currentTimeMillis() - lastCheckTime)/1000 < settings.getUpdateCheckDays() * 24 * 60 * 60) {
                // Show main screen if the update was checked not so far ago
                new Thread(this).start();
            } else {
                // If the time for new update check has come, start checking update
                lastCheckTime = System.currentTimeMillis();
                // The new time is kept in memory only; it reaches RMS in parseResponse after a
                // successful parse, so a check that fails leaves the stored time unchanged.
                startProgress();
                // This canvas is passed as the LoadListener; parseResponse and onError below are
                // its callbacks.
                new HttpRequest("http://updates.example/message.xml", "", this);
            }
        } else {
            // In case it's a new installation
            lastCheckTime = System.currentTimeMillis();
            // This covers a first run or an unreadable store. Storing the current time means the
            // first real check waits a full period.
            StoreUtil.saveParams(this);
            new Thread(this).start();
        }
    }
    
    private void startProgress() {
        progressing = true;
    }
    
    private void stopProgress() {
        progressing = false;
        System.out.println("Informer.unsetProgress(): progressing = false");
        // Making this canvas current shows the version details and the commands just added.
        MapMIDlet.instance.getDisplay().setCurrent(this);
    }
    
    /** Thread run method */
    public void run() {
        try {
            // The two-second pause keeps the startup screen visible; an interrupt only shortens
            // the wait before the menu opens.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        showNextScreen();
    }

    /**
     * Each released key scrolls 10 pixels. Down works only while the content bottom, measured by
     * the last paint, is below the screen; up works only until the offset is back at zero. Every
     * key, handled or not, triggers a repaint.
     */
    protected void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.DOWN:
                if (contentY > getHeight()) scrollY -= 10;
                break;
            case Canvas.UP:
                if (scrollY < 0) scrollY += 10;
                break;
            default:
        }
            
        repaint();
    }

    /**
     * Blocks are laid out top to bottom and contentY advances after each one, so afterwards
     * contentY equals scrollY plus the total content height. While progressing, only the logo and
     * the loading text are drawn and no scroll bar appears.
     */
    protected void paint(Graphics g) {
        Font f = g.getFont();
        int fh = f.getHeight();
        int w = getWidth();
        int h = getHeight();
        
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,w,h);
        
        // Restarting from scrollY on each paint keeps the layout in step with the current scroll
        // offset.
        contentY = scrollY;
        
        if (logo != null) {
            g.drawImage(logo, getWidth()/2, contentY + 10, Graphics.HCENTER|Graphics.TOP);
            // Leaves a 10-pixel margin above and below the logo.
            contentY += 10 + logo.getHeight() + 10;
        }
        
        g.setColor(0x000000);
        
        if (progressing) {
            g.drawString("Идет загрузка...", getWidth()/2, contentY, Graphics.HCENTER|Graphics.TOP);
        } else {
        	String availableVersionText = "Доступная версия: " + latestVersion;
        	String installedVersionText = "Установленная версия: " + MapMIDlet.instance.version;
        	
            // An empty message is skipped because wrapText returns null for empty text; the two
            // version lines always carry their label, so they are never empty.
            if ( (message != null) && (!message.equals("")) ) {
                // The wrap width leaves room for the scroll bar column, which is scrollBarWidth
                // plus 2 pixels wide.
                String[] lines = wrapText(message, f, getWidth() - scrollBarWidth - 2);
                for (int i = 0, length = lines.length; i < length; i++) {
                    g.drawString(lines[i], 0, contentY + i * fh, Graphics.LEFT|Graphics.TOP);
                }
                contentY += lines.length * fh;
            }
            
            String[] lines = wrapText(availableVersionText, f, getWidth() - scrollBarWidth - 2);
            for (int i = 0, length = lines.length; i < length; i++) {
                g.drawString(lines[i], 0, contentY + i * fh, Graphics.LEFT|Graphics.TOP);
            }
            contentY += lines.length * fh;
            
            lines = wrapText(installedVersionText, f, getWidth() - scrollBarWidth - 2);
            for (int i = 0, length = lines.length; i < length; i++) {
                g.drawString(lines[i], 0, contentY + i * fh, Graphics.LEFT|Graphics.TOP);
            }
            contentY += lines.length * fh;
            
            // drawScrollBar gets the offset and the content bottom so that it can rebuild the
            // total content height.
            drawScrollBar(g, scrollY, contentY, h);
            
        }
    }

    /**
     * Breaking text into strings
     * 
     */
    private static String[] wrapText(String stringToWrap, Font currentFont, int width) {
        // Text narrower than width comes back as one line. Longer text is trimmed and grown one
        // character at a time, and a line is cut as soon as its measured width reaches width.
        if (stringToWrap.length() == 0) {
            return null;
        }

        if (currentFont.stringWidth(stringToWrap) < width) {
            return new String[] { stringToWrap };
        }

        Vector res = new Vector();
        char[] origStringCharArray = stringToWrap.trim().toCharArray();

        // i is the exclusive end of the candidate line and j, always i - 1, is the index of its
        // last character; both advance together.
        int i = 1;
        int j = 0;
        int lineStart = 0;
        int subLength = 0;
        int stringLength = origStringCharArray.length;

        // Example with 10-pixel characters, width 55 and "hello world". "hello" measures 50 and
        // fits. At i = 6, "hello " measures 60, so it breaks before j = 5; that character is a
        // space, so the line is "hello " and lineStart becomes 5. At i = 11, " world" measures 60;
        // the break character 'd' and the one before it are not spaces, giving " worl-" with
        // lineStart 10, and the remainder "d" is the last line.
        for (; i <= stringLength; i++, j++) {
            subLength = i - lineStart;
            if (currentFont.charsWidth(origStringCharArray, lineStart, subLength) < width) {
                // still fits in the line
                continue;
            }
            
            char ch = '-';
            // The line is marked with a space when the break falls on a space or right after a
            // space or period; otherwise it gets a hyphen.
            if ( origStringCharArray[j] == ' ' || origStringCharArray[j-1] == ' ' || origStringCharArray[j-1] == '.' )
                ch = ' ';
            res.addElement(new StringBuffer().append(new String(origStringCharArray, lineStart, j - lineStart)).append(ch).toString());
            // The character that did not fit starts the next line, so no text is dropped.
            lineStart = j;
        }
        // Whatever is left after the last break becomes the final line, with no mark.
        res.addElement(new String(origStringCharArray, lineStart, stringLength - lineStart));

        String[] wrappedStringArray = new String[res.size()];
        for (int k = 0; k < res.size(); k++) {
            wrappedStringArray[k] = (String) res.elementAt(k);
        }

        return wrappedStringArray;
    }
    
    /**
     * The thumb length and position are scaled to the track, which is canvasHeight - 2 pixels.
     * Example: canvas 200, content 400 tall, scrolled 100. contentBottom is 300, so maxY is 400,
     * barLength is 200 * 198 / 400 = 99 and barShiftY is 100 * 198 / 400 = 49.
     */
    private void drawScrollBar(Graphics g, int currentY, int contentBottom, int canvasHeight) {
        int maxY = Math.abs(currentY) + contentBottom;
        int barLength = canvasHeight * ( canvasHeight - 2 ) / maxY;
        int barShiftY = Math.abs(currentY) * (canvasHeight - 2) / maxY;
        
        // The thumb exceeds the track only when maxY is below the canvas height, that is when all
        // content fits; then no bar is drawn.
        if (barLength > getHeight() - 2) return;
        
        if ( barShiftY + 1 + barLength > getHeight() - 1) {
            // Shortens the thumb so it ends at the last track pixel, getHeight() - 1.
            barLength = barLength - ( barShiftY + 1 + barLength - getHeight() + 1 );
            }
        int oldColor = g.getColor();
        g.setColor(0xFFFFFF);
        g.fillRect(getWidth()-(scrollBarWidth+2), 0, scrollBarWidth+2, getHeight());
        g.setColor(0xC0C0C0);
        g.fillRect(getWidth()-(scrollBarWidth+1), 1, scrollBarWidth, getHeight()-2);
        g.setColor(0xFF6600);
        g.fillRect(getWidth()-(scrollBarWidth+1), barShiftY+1, scrollBarWidth, barLength);
        // Restores the caller's colour so the drawing that follows is not affected.
        g.setColor(oldColor);
    }

    /**
     * Shows a modal error alert whose only command is exit. In MIDP, adding a command to an Alert
     * removes its default dismiss command, so leaving the alert goes through commandAction.
     */
    public final void onError(IOException ioe) {
        Display display = MapMIDlet.instance.getDisplay();
        Alert errorAlert = new Alert("Ошибка", "Ошибка соединения. К сожалению, дальнейшая работа с приложением невозможна", null, AlertType.ERROR);
        errorAlert.setTimeout(Alert.FOREVER);
        errorAlert.setCommandListener(this);
        errorAlert.addCommand(exitCommand);
        display.setCurrent(errorAlert);
    }
    
    /**
     * Does nothing; the update check keeps no cache.
     */
    public final void saveToCache(String message) {
        
    }
    
    /**
     * Accepts only a message element holding description, url and version in that order, followed
     * by the end of the document. Any other layout makes require throw.
     */
    public final void parseResponse(InputStream in, int contentLength) throws IOException {
        
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(in));
            
            // nextTag skips whitespace text between elements and fails on any other content.
            parser.nextTag();
            
            parser.require(KXmlParser.START_TAG, null, "message");
            parser.nextTag();
            
            // Parsing message description:
            
            parser.require(KXmlParser.START_TAG, null, "description");
            
            // nextText returns the element's text and leaves the parser on its end tag, which the
            // next require checks.
            message = HttpRequest.decode(parser.nextText());
            
            parser.require(KXmlParser.END_TAG, null, "description");
            parser.nextTag();
            
            // Parsing update url:
            
            parser.require(KXmlParser.START_TAG, null, "url");
            
            url = HttpRequest.decode(parser.nextText());
            
            parser.require(KXmlParser.END_TAG, null, "url");
            parser.nextTag();
            
            // Parsing latest version info:
            
            parser.require(KXmlParser.START_TAG, null, "version");
            
            latestVersion = HttpRequest.decode(parser.nextText());
            
            parser.require(KXmlParser.END_TAG, null, "version");
            parser.nextTag();
            
            parser.require(KXmlParser.END_TAG, null, "message");
            
            // next is used instead of nextTag because the end of the document is not a tag.
            parser.next();
            
            parser.require(KXmlParser.END_DOCUMENT, null, null);
        }
        catch (XmlPullParserException e) {
            // The parser error is rethrown as the IOException this callback declares; the new
            // check time is then not saved.
            throw new IOException("initialized by XmlPullParserException (Informer.load)");
        }
        
        // Save the check time in the RecordStore:
        StoreUtil.saveParams(this);
        
        // Any difference, not only a higher number, counts as a new version; trim removes
        // whitespace around the server's text. If the versions are equal the menu opens without
        // stopProgress.
        if (!latestVersion.trim().equals(MapMIDlet.instance.version)) {
            // If new version is available, offer downloading it or going on:
            addCommand(downloadCommand);
            // These commands are added only here, so they appear only when the versions differ.
            addCommand(nextCommand);
            stopProgress();
            repaint();
        } else {
            // In other way, start the application:
            showNextScreen();
        }
        
    }

    public final boolean loadFromCache(String url) {
        // Always false, so nothing is ever served from a cache.
        return false;
    }

    public final Displayable getScreen() {
        return this;
    }

    /**
     * Empty; this canvas shows no title.
     */
    public final void setTitle(String title) {
    }

    /**
     * Commands are matched by identity against the three fields created in the constructor.
     */
    public final void commandAction(Command c, Displayable d) {        
        if (c == downloadCommand) {
            openDownloadPage();
        } else if (c == exitCommand) {
            MapMIDlet.instance.exitApp();
        } else if (c == nextCommand) {
            showNextScreen();
        }
    }

    /**
     * Loads the saved map settings into the shared MapCanvas instance and passes true to MainMenu
     * when that load fails.
     */
    private void showNextScreen() {
        MapCanvas map = MapCanvas.getInstance();
        Display display = MapMIDlet.instance.getDisplay();
        MainMenu menu = new MainMenu(!StoreUtil.loadParams(map));
        display.setCurrent(menu.getScreen());
    }
    
    private void openDownloadPage() {
        try {
            // The query parameter holds the current milliseconds, so each request URL differs.
            // platformRequest's boolean result is ignored; the app exits after the call either
            // way.
            MapMIDlet.instance.openUrl(url + "?r=" + System.currentTimeMillis());
            MapMIDlet.instance.exitApp();
        } catch (ConnectionNotFoundException e) {
            MapCanvas map = MapCanvas.getInstance();
            Alert alert = new Alert("Ошибка","Неправильный адреса вебсайта",null,AlertType.ERROR);
            Display display = MapMIDlet.instance.getDisplay();
            MainMenu menu = new MainMenu(!StoreUtil.loadParams(map));
            // setCurrent with two screens shows the alert first and switches to the menu once the
            // alert is dismissed.
            display.setCurrent(alert, menu.getScreen());
            System.out.println("invalid URL: " + e.getMessage());
        } catch (Exception e) {
            // Any other failure shows an informational alert instead and also continues to the
            // menu.
            MapCanvas map = MapCanvas.getInstance();
            Alert alert = new Alert("Предупреждение","Ваш телефон не поддерживает данной функции",null,AlertType.INFO);
            Display display = MapMIDlet.instance.getDisplay();
            MainMenu menu = new MainMenu(!StoreUtil.loadParams(map));
            display.setCurrent(alert, menu.getScreen());
            e.printStackTrace();
        }
    }
    
    /**
     * Получает сериализованные параметры объекта и восстанавливает настройки.
     * 
     * @param bytes Сериализованные параметры
     * 
     * 
     * @throws IOException В случае возникновения ошибки ввода/вывода
     * @throws RecordStoreNotFoundException В случае, если параметры не
     * найдены
     */
    public final void deserialize(byte[] bytes) throws IOException, RecordStoreNotFoundException {
        // Проверяем аргументы на пустоту
        if (bytes == null) {
            // Null record data is reported as a missing store, which loadParams catches and turns
            // into false.
            throw new RecordStoreNotFoundException();
        }

        // Используем байтовый массив для создания
        // объекта типа InputStream
        ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
        // Reads exactly the one long that serialize writes.
        DataInputStream din = new DataInputStream(bin);

        // Читаем отдельно все параметры
        
        lastCheckTime = din.readLong();

        // Очищаем потоки ввода/вывода
        din.close();
        bin.close();
    }

    /**
     * Имя хранилища в RMS.
     * 
     */
    public final String getStoreName() {
        // This store is separate from the one for map settings, so the two saves do not overwrite
        // each other.
        return "InformerStore";
    }
    
    /**
     * Возвращает сериализованные параметры объекта.
     * 
     * @return сериализованные параметры объекта или null, если время проверки не задано
     * 
     * @throws IOException В случае, если возникла ошибка данных
     */
    public final byte[] serialize() throws IOException {
        // Zero means no time was recorded; both save points in this class set the time before
        // saving.
        if (lastCheckTime == 0) {
            return null;
        }
        
        ByteArrayOutputStream b_out = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b_out);

        // Записываем отдельно все текущие данные приложения
        out.writeLong(lastCheckTime);

        // Чистим потоки ввода/вывода
        out.close();

        // writeLong produces 8 bytes, so the record is always 8 bytes long.
        byte[] bytes = b_out.toByteArray();

        // Закрываем потоков ввода/вывода
        b_out.close();

        return bytes;
    }
}
