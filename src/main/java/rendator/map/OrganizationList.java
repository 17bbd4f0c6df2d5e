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

/**
 * Список с организациями
 */
public final class OrganizationList extends BaseScreen implements LoadListener {
    //Форма
    private List list;
    /**
     * Icon used for rows whose isAdvert is "1".
     */
    private Image flagIcon;

    // Команды
    private Command menuCommand;

    // Номер города
    private int cityId;

    // Организации
    private Vector organizations;
    private String query;
    private int queryType;

    // Идентификатор рубрики или здания
    private int rubricId;
    private int objectId;
    
    // Параметры области, для запроса по области
    private long selectionX;
    private long selectionY;
    private long tolerance;

    // Тип
    private static final int MODE_UNKNOWN = 0;
    private static final int MODE_RUBRIC = 1;
    private static final int MODE_OBJECT = 2;
    /**
     * Each mode records which load method and saved parameters the paging methods must call again.
     */
    private static final int MODE_SELECT_AREA = 3;
    private static final int MODE_SEARCH = 4;

    // Режим списка (по какому запросу используется)
    private int mode = MODE_UNKNOWN;

    // Признак, что список используется для поиска
    private boolean isSearch = false;

    // Смещение, для страниц в списке
    private int pageOffset = 0;
    /**
     * Number of items requested per page; it is sent as "number" and used in all paging
     * arithmetic.
     */
    private int pageSize = 10;

    // Общее количество элементов
    private int totalCount = 0;

    // Адаптер для загрузки
    private HttpRequest request;

    /**
     * Конструктор.
     * Основные действия с формой.
     */
    public OrganizationList(int cityId) {
        // Добавляем команды
        list = ScreenManager.createList("Организации");
        list.addCommand(new Command("Назад", Command.BACK, 2));
        list.addCommand(menuCommand = new Command("Меню", Command.SCREEN, 1));
        list.setCommandListener(this);

        this.cityId = cityId;

        // Создаем массив для хранения дополнительной
        // информации об организациях
        organizations = new Vector();

        // Пытаемся загрузить иконку
        try {
            // If the icon cannot be loaded, flagIcon stays null and advertised rows are appended
            // without an image.
            flagIcon = Image.createImage("/flag.png");
        } catch (IOException ex) {
            // Молчим...
        }
    }

    /**
     * Обработчик команд
     */
    public final void commandAction(Command cmd, Displayable source) {
        int index = list.getSelectedIndex();

        Display display = MapMIDlet.instance.getDisplay();
        ScreenManager manager = ScreenManager.getInstance();

        if (cmd.getCommandType() == Command.BACK) {
            display.setCurrent(manager.popScreen().getScreen());
        } else if (cmd == menuCommand) {
            // This list is pushed so the menu can return here with Back.
            manager.pushScreen(this);
            display.setCurrent(new MainMenu().getScreen());
        } else if (cmd.getCommandType() == Command.CANCEL) {
            // Cancelling drops the pending load and returns to the screen that was pushed before
            // this one.
            request.cancel();
            showWarning("Загрузка отменена", manager.popScreen().getScreen());
        } else if (cmd == List.SELECT_COMMAND) {
            try {
                // Пытаемся получить элемент списка
                Hashtable item = (Hashtable) organizations.elementAt(index);
                int id = Integer.parseInt((String) item.get("id"));
                String name = (String) item.get("name");

                // This list is pushed before FirmDetail opens so that Back returns to the same
                // page.
                manager.pushScreen(this);
                new FirmDetail(cityId, id, name);
            } catch (ArrayIndexOutOfBoundsException ex) {
                // Проверим, возможно получили другой элемент списка
                if (list.getString(index).equals("Предыдущий")) {
                    // Предыдущая страница
                    previousPage();
                } else if (list.getString(index).equals("Следующий")) {
                    // Следующая страница
                    nextPage();
                }
            }
        }
    }

    /**
     * Переход на предыдущую страницу
     */
    private void previousPage() {
        // Page 0 is the first page, so there is nothing before it.
        if (pageOffset <= 0) {
            return;
        }

        // Уменьшаем смещение и вызываем нужный метод
        // для загрузки нужных данных
        pageOffset--;
        // The saved mode and its parameters repeat the last query with the new page number. In
        // MODE_UNKNOWN no case matches, so pageOffset changes without a reload.
        switch (mode) {
            case MODE_RUBRIC:
                loadByRubric(rubricId);
                break;

            case MODE_OBJECT:
                loadByObject(objectId);
                break;

            case MODE_SELECT_AREA:
                loadBySelection(selectionX, selectionY, tolerance);
                break;

            case MODE_SEARCH:
                search(query, queryType);
                break;
        }
    }

    /**
     * Переход на следующую страницу
     */
    private void nextPage() {
        // pageOffset is a page number, not an item offset. With pageSize 10 and totalCount 25,
        // pages 0 to 2 exist; on page 2, (2+1)*10 = 30 >= 25, so there is no next page.
        if ((pageOffset + 1) * pageSize >= totalCount) {
            return;
        }

        // Увеличиваем смещение и вызываем нужный метод
        // для загрузки нужных данных
        pageOffset++;
        switch (mode) {
            case MODE_RUBRIC:
                loadByRubric(rubricId);
                break;

            case MODE_OBJECT:
                loadByObject(objectId);
                break;

            case MODE_SELECT_AREA:
                loadBySelection(selectionX, selectionY, tolerance);
                break;

            case MODE_SEARCH:
                search(query, queryType);
                break;
        }
    }

    /**
     * Загрузка всех организаций для выбранной рубрики
     */
    public final void loadByRubric(int rubricId) {
        mode = MODE_RUBRIC;
        this.rubricId = rubricId;

        // Запускаем запрос
        showProgress("Организации", "Загрузка организаций...");

        String params = "cityId=" + cityId + "&" +
                        "rubricId=" + rubricId + "&" +
                        "offset=" + pageOffset + "&" +
                        "number=" + pageSize;

        // isSearch decides in parseResponse whether the result list is handed to SearchForm.
        isSearch = false;
        request = new HttpRequest("http://backend.citymap.example/catalog.aspx", params, this, true);
    }

    /**
     * Загрузка всех организаций в здании
     */
    public final void loadByObject(int objectId) {
        mode = MODE_OBJECT;
        this.objectId = objectId;

        // Запускаем запрос
        showProgress("Организации", "Загрузка организаций...");

        String params = "cityId=" + cityId + "&" +
                        "objectId=" + objectId + "&" +
                        "offset=" + pageOffset + "&" +
                        "number=" + pageSize;

        isSearch = false;
        request = new HttpRequest("http://backend.citymap.example/catalog.aspx", params, this, true);
    }

    /**
     * Загрузка организаций в выделенной области
     */
    public final void loadBySelection(long x, long y, long tolerance) {
        mode = MODE_SELECT_AREA;
        selectionX = x;
        selectionY = y;
        this.tolerance = tolerance;

        // Запускаем запрос
        showProgress("Организации", "Загрузка организаций...");

        String params = "cityId=" + cityId + "&" +
                        "selectionX=" + x + "&" +
                        "selectionY=" + y + "&" +
                        "tolerance=" + tolerance + "&" +
                        "offset=" + pageOffset + "&" +
                        "number=" + pageSize;

        isSearch = false;
        request = new HttpRequest("http://backend.citymap.example/catalog.aspx", params, this);
    }

    /**
     * Поиск организаций
     */
    public final void search(String query, int type) {
        mode = MODE_SEARCH;

        // Запускаем запрос
        showProgress("Организации", "Загрузка организаций...");

        // Types 1 and any other unlisted value leave the type parameter empty.
        String queryType = "";
        switch (type) {
            case 0:
                queryType = "firm";
                break;

            case 2:
                queryType = "email";
                break;

            case 3:
                queryType = "site";
                break;

            case 4:
                queryType = "phone";
                break;
        }

        // Сохраняем параметры запроса
        this.query = query;
        // The numeric type is kept so that paging can call search again with the same arguments.
        this.queryType = type;

        String params = "cityId=" + cityId + "&" +
                        "query=" + HttpRequest.encode(query) + "&" +
                        "type=" + queryType + "&" +
                        "offset=" + pageOffset + "&" +
                        "number=" + pageSize;

        isSearch = true;
        request = new HttpRequest("http://backend.citymap.example/search.aspx", params, this);
    }

    /**
     * Обработчик ошибки при загрузке
     */
    public final void onError(IOException ex) {
        // On a failed load this screen is popped and the error is shown over the previous screen.
        showError("Невозможно загрузить список организаций. Ошибка: " + ex,
                  ScreenManager.getInstance().popScreen().getScreen());
    }

    /**
     * Обработчик данных
     */
    public final void parseResponse(InputStream response, int length) throws IOException {
        // Сначала сбрасываем ранее выбранные параметры
        clearList();

        // Парсим ответ
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(response));

            // Читаем список организаций
            parser.nextTag();
            parser.require(KXmlParser.START_TAG, null, "list");

            // Читаем количество организаций в списке
            totalCount = Integer.parseInt(parser.getAttributeValue(null, "count"));
            while(parser.nextTag() == KXmlParser.START_TAG) {
                // Обновляем информаци о байтах
                setProgress(parser.getColumnNumber() * 100 / length);

                // Читаем организацию
                parser.require(KXmlParser.START_TAG, null, "item");

                // Получаем информацию об организации
                String id = parser.getAttributeValue(null, "id");
                String name = HttpRequest.decode(parser.getAttributeValue(null, "name"));
                String isAdvert = parser.getAttributeValue(null, "isAdvert");
                // The attribute is optional; defaulting it to "0" keeps the stored value non-null,
                // which saveToCache needs for writeUTF.
                if (isAdvert == null) {
                    isAdvert = "0";
                }

                // Сохраняем эту информацию в нашей таблице
                Hashtable item = new Hashtable();
                item.put("id", id);
                item.put("name", name);
                item.put("isAdvert", isAdvert);

                if (isAdvert.equals("1")) {
                    list.append(name, flagIcon);
                } else {
                    list.append(name, null);
                }

                organizations.addElement(item);

                // Переходим к следующей организации
                parser.nextText();
                parser.require(KXmlParser.END_TAG, null, "item");
            }
            parser.require(KXmlParser.END_TAG, null, "list");
            parser.next();
            parser.require(KXmlParser.END_DOCUMENT, null, null);
        } catch (XmlPullParserException wrappedEx) {
            // Parse errors are rethrown as IOException so callers of parseResponse see a single
            // failure type.
            throw new IOException("initialized by XmlPullParserException (FirmList.java:202)");
        }

        // Проверим, есть ли данные
        if (totalCount <= 0) {
            showWarning("Ничего не найдено", ScreenManager.getInstance().popScreen().getScreen());
        } else {
            // Проверим, нужно ли добавлять ссылку на предыдущие
            if (pageOffset > 0) {
                list.append("Предыдущий", Image.createImage("/prev.png"));
            }

            // Проверим, нужно ли добавлять ссылку на следующий
            if ((pageOffset + 1) * pageSize < totalCount) {
                list.append("Следующий", Image.createImage("/next.png"));
            }

            // Если мы на форме поиска, то загрузим сюда еще раз эту же форму
            if (isSearch) {
                SearchForm.setState(this);
            }

            // Shows the item range of the current page. With pageSize 10 and totalCount 25, page 1
            // gives "с 11 по 20 из 25" and page 2 gives "с 21 по 25 из 25", because min caps the
            // upper bound at the total.
            list.setTitle("Орг. с " + (pageOffset * pageSize + 1) + " по " + Math.min((pageOffset + 1) * pageSize, totalCount) + " из " + totalCount);
            showScreen(list);
        }
    }

    /**
     * Установка заголовка
     */
    public final void setTitle(String title) {
        list.setTitle(title);
    }

    /**
     * Возвращает объект формы для отображения
     */
    public final Displayable getScreen() {
        return list;
    }

    /**
     * Сброс списка
     */
    private void clearList() {
        // An empty list needs no clearing, so the method returns before touching the vector.
        if (list.size() <= 0) {
            return;
        }

        // Здесь важно - идти с конца!
        for (int i = list.size() - 1; i >= 0; i--) {
            list.delete(i);
        }

        // Сбрасываем массив
        organizations.removeAllElements();
    }

    /**
     * Сохранение данных в rms
     */
    public final void saveToCache(String params) {
        if (params == null) {
            return;
        }

        RecordStore rs = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            // Пытаемся открыть хранилище
            rs = RecordStore.openRecordStore("FirmCache", true);

            // Сначала поищем запись с такими же параметрами
            byte[] record = findRecord(rs, params);
            // A record with the same params already exists, so nothing is written and duplicates
            // never accumulate.
            if (record != null) {
                return;
            }

            // Записей по данным параметрам нет
            // Создаем или добавляем запись в конец хранилища
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            // Записываем в поток все данные
            dataOutputStream.writeUTF(params);
            dataOutputStream.writeLong(System.currentTimeMillis());
            dataOutputStream.writeInt(totalCount);
            dataOutputStream.writeInt(organizations.size());
            for (int i = 0; i < organizations.size(); i++) {
                Hashtable item = (Hashtable) organizations.elementAt(i);
                dataOutputStream.writeUTF((String) item.get("id"));
                dataOutputStream.writeUTF((String) item.get("name"));
                dataOutputStream.writeUTF((String) item.get("isAdvert"));
            }

            // Получаем массив байт и сохраняем его в RMS
            byte[] buf = byteArrayOutputStream.toByteArray();
            rs.addRecord(buf, 0, buf.length);
        } catch (RecordStoreFullException dex) {
            // Попробуем удалить хранилище RMS, чтобы следующий раз все заработало
            try {
                // When the store is full, the whole cache is dropped, so the next save starts from
                // an empty store; the current page is not saved. An open store can't be deleted,
                // so it is closed first.
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
                RecordStore.deleteRecordStore("FirmCache");
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }

            dex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }

                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }

                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Поиск записи (фирмы) в хранилище
     */
    private static byte[] findRecord(RecordStore rs, String params) {
        try {
            // Проверяем все записи на все ли такой поиск уже был
            RecordEnumeration enumeration = rs.enumerateRecords(null, null, true);
            int length = enumeration.numRecords();
            for (int i = 0; i < length; i++) {
                // Читаем запись
                byte[] record = rs.getRecord(enumeration.nextRecordId());

                // Проверяем
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                String tmpParams = dataInputStream.readUTF();
                if (tmpParams.equals(params)) {
                    dataInputStream.close();
                    byteArrayInputStream.close();

                    return record;
                }
            }

            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Попытка загрузить данные из кэша
     */
    public final boolean loadFromCache(String params) {
        RecordStore rs = null;
        try {
            // Открываем хранилище
            rs = RecordStore.openRecordStore("FirmCache", true);

            // Ищем данные
            byte[] record = findRecord(rs, params);
            if (record == null) {
                // Данных не найдено
                throw new RecordStoreNotFoundException();
            }

            // Сбрасываем текущий список
            clearList();

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            // Читаем идентификатор записи
            dataInputStream.readUTF();

            // Читаем время
            dataInputStream.readLong();

            // Читаем кол-во элементов
            totalCount = dataInputStream.readInt();

            // Читаем список фирм
            int count = dataInputStream.readInt();
            for (int i = 0; i < count; i++) {
                Hashtable item = new Hashtable();

                String id = dataInputStream.readUTF();
                String name = dataInputStream.readUTF();
                String isAdvert = dataInputStream.readUTF();

                item.put("id", id);
                item.put("name", name);
                item.put("isAdvert", isAdvert);

                if (isAdvert.equals("1")) {
                    list.append(name, flagIcon);
                } else {
                    list.append(name, null);
                }

                organizations.addElement(item);
            }

            // Проверим, есть ли данные
            if (totalCount <= 0) {
                showWarning("Ничего не найдено", ScreenManager.getInstance().popScreen().getScreen());
                return true;
            }

            // Проверим, нужно ли добавлять ссылку на предыдущие
            if (pageOffset > 0) {
                list.append("Предыдущий", Image.createImage("/prev.png"));
            }

            // Проверим, нужно ли добавлять ссылку на следующий
            if ((pageOffset + 1) * pageSize < totalCount) {
                list.append("Следующий", Image.createImage("/next.png"));
            }

            // Если мы на форме поиска, то загрузим сюда еще раз эту же форму
            if (isSearch) {
                SearchForm.setState(this);
            }

            list.setTitle("Орг. с " + (pageOffset * pageSize + 1) + " по " + Math.min((pageOffset + 1) * pageSize, totalCount) + " из " + totalCount);

            dataInputStream.close();
            byteArrayInputStream.close();

            rs.closeRecordStore();

            showScreen(list);
            return true;
        } catch (InvalidRecordIDException ex) {
            // Данных не найдено
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }

        // Reached only after an exception, so any failure here means the caller must load the data
        // from the network.
        return false;
    }
}
