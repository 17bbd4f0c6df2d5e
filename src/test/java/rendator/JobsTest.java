/*
 * Walks the booted MIDlet through a user's tasks in name order, and each test starts from the
 * screen the previous one left. The tasks are the splash and menu, choosing a city, the map's
 * loads, pans and zooms, building info and organizations, address and directory search, the
 * rubricator, settings, help and exit with restart. Tests act by command labels and row texts.
 * They check titles, rows, form labels, private fields read by reflection, record stores and image
 * pixels. Later tests depend on the city, view, selected building and settings that earlier ones
 * set, so the order cannot change.
 */
package rendator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rendator.Emulator.*;

import java.util.Arrays;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import rendator.map.CityListScreen;
import rendator.map.MapCanvas;
import rendator.map.SettingsScreen;
import rendator.map.UpdateCanvas;
import rendator.ui.ScreenManager;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of JOBS.md, through the booted MIDlet, in the order a user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @BeforeClass
    public static void start() {
        // Boots only once per JVM, because Emulator's guard ignores later calls.
        boot();
    }

    /** Waits for the map to show a newly loaded image. */
    private static Image mapLoaded(Image previous) {
        MapCanvas map = MapCanvas.getInstance();
        // A load counts as finished when the map is current, its image is set and differs from the
        // previous one, and viewMode is back to 0; the pan and zoom previews below set it to 1 and
        // 2.
        waitFor("map loaded", d -> d == map && field(map, "mapImage") != null && field(map, "mapImage") != previous
                && field(map, "viewMode").equals(0));
        // the load's thread clears the preview state just after it sets the image
        sleep(100);
        // The new image is returned so the next call can tell the following load apart from this
        // one.
        return (Image) field(map, "mapImage");
    }

    @Test
    public void job01StartShowsSplashThenShortMenu() {
        // The first screen recorded during boot must be the splash class, and before a city is
        // chosen the menu offers five rows.
        assertEquals("rendator.map.UpdateCanvas", bootScreens.get(0));
        List menu = (List) waitTitle("Меню");
        assertEquals(Arrays.asList("Список городов", "Настройки", "Помощь", "О программе", "Выход"),
                Arrays.asList(rows(menu)));
    }

    @Test
    public void job02UpdateCheckShowsNewerVersion() throws Exception {
        // the last check stored is older than the step limit of 7 days
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Eight bytes, a timestamp eight days old, replace record 1 of InformerStore, so the new
        // splash sees a check as due; setRecord relies on record 1 already existing.
        new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        RecordStore store = RecordStore.openRecordStore("InformerStore", true);
        store.setRecord(1, bytes.toByteArray(), 0, 8);
        store.closeRecordStore();

        UpdateCanvas splash = new UpdateCanvas();
        MapMIDlet.instance.getDisplay().setCurrent(splash.getScreen());
        // The splash is ready once it offers Далее; the version and message are then read from its
        // fields.
        waitFor("update message", d -> d == splash && commands(d).contains("Далее"));
        assertTrue(commands(splash).contains("Скачать"));
        assertEquals("1.1.0", field(splash, "latestVersion"));
        assertEquals("Доступна новая версия: карты грузятся быстрее.", field(splash, "message"));
        command(splash, "Далее");
        waitTitle("Меню");
    }

    @Test
    public void job03CityListSetsTheCity() {
        select((List) waitTitle("Меню"), "Список городов");
        // Three rows with nothing chosen yet, so index 0 (Не выбран) is selected.
        List cities = (List) waitFor("cities", d -> d instanceof List && ((List) d).size() == 3);
        assertEquals(Arrays.asList("Не выбран", "Заречный", "Озёрный"), Arrays.asList(rows(cities)));
        assertEquals(0, cities.getSelectedIndex());
        select(cities, "Заречный");
        // Choosing the second row sets city id 1 and widens the menu to eight rows that start with
        // Поиск.
        List menu = (List) waitFor("full menu", d -> "Меню".equals(d.getTitle()) && ((List) d).size() == 8);
        assertEquals("Поиск", menu.getString(0));
        assertEquals(1, MapCanvas.getInstance().getCityId());
        select(menu, "Список городов");
        // Reopened, the list marks the city chosen before.
        assertEquals(1, list("Список городов").getSelectedIndex());
        command(list("Список городов"), "Назад");
        list("Меню");
    }

    @Test
    public void job04MapLoadsMovesPansAndZooms() {
        select(list("Меню"), "Карта");
        MapCanvas map = MapCanvas.getInstance();
        // Отмена on the first load returns to the screen that opened the map
        command((Displayable) field(map, "loadingView"), "Отмена");
        alert("Загрузка отменена");
        select(list("Меню"), "Карта");
        Image overview = mapLoaded(null);
        int x = (Integer) field(map, "cursorX");
        // KEY_NUM6 moves the cursor right by one.
        key(Canvas.KEY_NUM6);
        waitFor("cursor moved", d -> field(map, "cursorX").equals(x + 1));

        command(map, "Увеличить");
        Image zoomed = mapLoaded(overview);
        long minX = (Long) field(map, "viewMinX");
        // Увеличить halves the view's width, from the whole city's 100000 to 50000.
        assertEquals(50000L, (Long) field(map, "viewMaxX") - minX);

        // held at the left edge, the cursor stops and the map pans with a preview, then reloads
        access().keyPressed(Canvas.KEY_NUM4);
        for (int i = 0; i < 20; i++) {
            access().keyRepeated(Canvas.KEY_NUM4);
        }
        access().keyReleased(Canvas.KEY_NUM4);
        waitFor("preview", d -> field(map, "viewMode").equals(1));
        Image panned = mapLoaded(zoomed);
        assertTrue((Long) field(map, "viewMinX") < minX);

        command(map, "Весь город");
        Image whole = mapLoaded(panned);
        assertEquals(Arrays.asList(0L, 100000L), Arrays.asList(field(map, "viewMinX"), field(map, "viewMaxX")));

        // 0 zooms in and * out, each with a preview first
        key(Canvas.KEY_NUM0);
        // After the preview, 0 halves the span to 50000 and * doubles it back to 100000.
        waitFor("zoom preview", d -> field(map, "viewMode").equals(2));
        Image zoomedIn = mapLoaded(whole);
        assertEquals(50000L, (Long) field(map, "viewMaxX") - (Long) field(map, "viewMinX"));
        key(Canvas.KEY_STAR);
        waitFor("zoom preview", d -> field(map, "viewMode").equals(2));
        mapLoaded(zoomedIn);
        assertEquals(100000L, (Long) field(map, "viewMaxX") - (Long) field(map, "viewMinX"));

        // Меню leaves the map for the menu, and the menu's Назад returns to the map, so the next
        // test starts there.
        command(map, "Меню");
        command(list("Меню"), "Назад");
        waitFor("map", d -> d == map);
    }

    @Test
    public void job05SelectReloadsWithTheBuilding() {
        MapCanvas map = MapCanvas.getInstance();
        Image before = (Image) field(map, "mapImage");
        // Инфо is offered only once a building is selected; KEY_NUM5 selects the building under
        // the cursor and reloads the map.
        assertFalse(commands(map).contains("Инфо"));
        key(Canvas.KEY_NUM5);
        mapLoaded(before);
        assertTrue(commands(map).containsAll(Arrays.asList("Инфо", "Организации")));
        // the renderer fills the selected building, the one under the cursor, in its own colour
        int[] pixel = new int[1];
        ((Image) field(map, "mapImage")).getRGB(pixel, 0, 1, (Integer) field(map, "cursorX"), (Integer) field(map, "cursorY"), 1, 1);
        // The alpha byte is masked off before comparing the RGB value.
        assertEquals(0xE04020, pixel[0] & 0xFFFFFF);

        // The organizations list is titled with its range and total, here 1 to 4 of 4.
        command(map, "Организации");
        command(list("Орг. с 1 по 4 из 4"), "Назад");
        waitFor("map", d -> d == map);
    }

    @Test
    public void job06ObjectInfoShowsTheBuilding() {
        command(MapCanvas.getInstance(), "Инфо");
        // form waits until the info form holds items rather than a loading gauge; the eighth line
        // holds the organization count.
        Form info = form("Информация");
        assertEquals(Arrays.asList("Почтовый индекс: ", "Район: ", "Адрес: ", "Назначение: ", "Название: ",
                "Максимальная этажность: ", "Остановка: ", "Организации: "), labels(info));
        assertEquals("Ленина, 1", ((StringItem) info.get(2)).getText());
        assertEquals("4", ((StringItem) info.get(7)).getText());
    }

    @Test
    public void job07OrganisationsOfTheObjectAreListedAndKept() throws Exception {
        Form info = form("Информация");
        // Перейти is an item command on the count line, fired through the item's own listener.
        itemCommand(info.get(7), "Перейти");
        List orgs = list("Орг. с 1 по 4 из 4");
        assertEquals(Arrays.asList("Супермаркет Ромашка", "Супермаркет Сибирь", "Хлебный дом", "Сеть Плюс"),
                Arrays.asList(rows(orgs)));
        assertNotNull(orgs.getImage(0));
        // The list was cached: record 1 of FirmCache begins with the request parameters as a UTF
        // string.
        RecordStore cache = RecordStore.openRecordStore("FirmCache", false);
        assertEquals("cityId=1&objectId=101&offset=0&number=10",
                new DataInputStream(new ByteArrayInputStream(cache.getRecord(1))).readUTF());
        cache.closeRecordStore();
    }

    @Test
    public void job08FirmDetailOpensAndReturns() {
        // Each Назад that follows goes back one screen: firm, organizations, info, map, then the
        // menu.
        select(list("Орг. с 1 по 4 из 4"), "Супермаркет Ромашка");
        Form firm = form("Супермаркет Ромашка");
        // The labels follow the order of the items in the answer, each with ': ' appended.
        assertEquals(Arrays.asList("Название: ", "Адрес: ", "Телефон: ", "E-mail: ", "Сайт: ", "Рубрика: "), labels(firm));
        assertEquals("info@romashka.example", ((StringItem) firm.get(3)).getText());
        command(firm, "Назад");
        command(list("Орг. с 1 по 4 из 4"), "Назад");
        command(form("Информация"), "Назад");
        waitFor("map", d -> d == MapCanvas.getInstance());
        command(MapCanvas.getInstance(), "Назад");
        list("Меню");
    }

    @Test
    public void job09aPreviousResultsBeforeAnySearch() {
        select(list("Меню"), "Поиск");
        select(list("Поиск"), "Предыдущие результаты");
        // With no search run yet, Предыдущие результаты only raises an alert.
        alert("Ничего не найдено");
        command(list("Поиск"), "Назад");
        assertEquals(8, list("Меню").size());
    }

    @Test
    public void job09bAddressSearchListsAndOpensTheMap() {
        select(list("Меню"), "Поиск");
        select(list("Поиск"), "По карте");
        // The form's fields are addressed by position.
        Form search = form("Поиск по карте");
        ((TextField) search.get(0)).setString("лен");
        ((TextField) search.get(1)).setString("1");
        command(search, "Искать");
        List addresses = list("Адр. с 1 по 2 из 2");
        // Each address row ends with its count of organizations.
        assertEquals(Arrays.asList("Ленина, 1 (4 орг.)", "Ленина, 12 (1 орг.)"), Arrays.asList(rows(addresses)));

        // Организации on the second row opens that address's list; selecting the row instead opens
        // the map.
        addresses.setSelectedIndex(1, true);
        command(addresses, "Организации");
        command(list("Орг. с 1 по 1 из 1"), "Назад");
        MapCanvas map = MapCanvas.getInstance();
        Image before = (Image) field(map, "mapImage");
        select(list("Адр. с 1 по 2 из 2"), "Ленина, 12 (1 орг.)");
        mapLoaded(before);
        // The map opens with building 104 selected and a view that covers x from 44000 to 52000.
        assertEquals(104, field(map, "featureId"));
        assertTrue((Long) field(map, "viewMinX") <= 44000 && (Long) field(map, "viewMaxX") >= 52000);
        command(map, "Назад");
        command(list("Адр. с 1 по 2 из 2"), "Назад");
        command(form("Поиск по карте"), "Назад");
        command(list("Поиск"), "Назад");
        list("Меню");
    }

    @Test
    public void job10DirectorySearchByFirmAndByRubric() {
        select(list("Меню"), "Поиск");
        select(list("Поиск"), "По справочнику");
        Form search = form("Поиск по справочнику");
        ((TextField) search.get(0)).setString("маркет");
        command(search, "Искать");
        // Twelve matches are paged by ten, so row 10 is Следующий, which leads to the next page.
        List firms = list("Орг. с 1 по 10 из 12");
        assertEquals("Следующий", firms.getString(10));
        command(firms, "Назад");

        // In MIDP, setSelectedIndex does not notify the form's ItemStateListener, so it is called
        // by hand; the search then returns rubrics instead of organizations.
        search = form("Поиск по справочнику");
        ((ChoiceGroup) search.get(1)).setSelectedIndex(1, true);
        ((ItemStateListener) field(search, Form.class, "itemStateListener")).itemStateChanged(search.get(1));
        ((TextField) search.get(0)).setString("шин");
        command(search, "Искать");
        select(list("Рубр. с 1 по 1 из 1"), "ШИНЫ/диски");
        assertEquals("Шиномонтаж Колесо", list("Орг. с 1 по 1 из 1").getString(0));
    }

    @Test
    public void job11PreviousResultsShowTheLastList() {
        // Backs out to the search menu and reopens the last result, which is the rubric list.
        command(list("Орг. с 1 по 1 из 1"), "Назад");
        command(list("Рубр. с 1 по 1 из 1"), "Назад");
        command(form("Поиск по справочнику"), "Назад");
        select(list("Поиск"), "Предыдущие результаты");
        command(list("Рубр. с 1 по 1 из 1"), "Назад");
        command(list("Поиск"), "Назад");
        list("Меню");
    }

    @Test
    public void job12RubricatorBrowsesToOrganisations() throws Exception {
        select(list("Меню"), "Рубрикатор");
        List top = list("Справочник");
        assertEquals(Arrays.asList("Авто / Мото", "Торговля", "Услуги / Быт"), Arrays.asList(rows(top)));
        select(top, "Торговля");
        select(list("Торговля"), "Продукты / Напитки");
        select(list("Продукты / Напитки"), "Супермаркеты");
        // Ten organizations plus the Следующий row make 11.
        assertEquals(11, list("Орг. с 1 по 10 из 12").size());
        // Record 1 of RubricCache holds cityId=1, so the rubricator was stored for the chosen
        // city.
        RecordStore cache = RecordStore.openRecordStore("RubricCache", false);
        assertEquals("cityId=1", new DataInputStream(new ByteArrayInputStream(cache.getRecord(1))).readUTF());
        cache.closeRecordStore();

        // each Назад returns one level, up to the menu
        command(list("Орг. с 1 по 10 из 12"), "Назад");
        command(list("Продукты / Напитки"), "Назад");
        command(list("Торговля"), "Назад");
        command(list("Справочник"), "Назад");
        list("Меню");
    }

    @Test
    public void job13SettingsRefuseSpeedZeroAndAreKept() throws Exception {
        select(list("Меню"), "Настройки");
        Form settings = form("Настройки");
        ((Gauge) settings.get(1)).setValue(0);
        command(settings, "Назад");
        // Speed 0 is refused with an alert on Назад, and the settings form is shown again.
        alert("Ускорение курсора должно быть не меньше 1 и не больше 5");
        settings = form("Настройки");
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
        ((Gauge) settings.get(1)).setValue(3);
        command(settings, "Назад");
        list("Меню");
        // The first choice, checked, and speed 3 are stored in record 1 as a boolean followed by
        // an int.
        RecordStore store = RecordStore.openRecordStore("SettingStore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertTrue(in.readBoolean());
        assertEquals(3, in.readInt());
        store.closeRecordStore();
    }

    @Test
    public void job14HelpAndAboutReturnToTheMenu() {
        select(list("Меню"), "Помощь");
        assertEquals("Перемещение карты: ", labels(form("Помощь")).get(0));
        command(form("Помощь"), "Назад");
        select(list("Меню"), "О программе");
        command(form("О программе"), "Назад");
        list("Меню");
        // Every screen pushed on the way has been popped, so the stack is empty at the menu.
        assertNull(ScreenManager.getInstance().peekScreen());
    }

    @Test
    public void job15ExitAsksSavesAndTheNextStartRestores() throws Exception {
        select(list("Меню"), "Выход");
        // Нет returns to the menu without exiting.
        command(form("Выход"), "Нет");
        assertNull(ScreenManager.getInstance().peekScreen());
        select(list("Меню"), "Выход");
        assertEquals("Выйти?", ((StringItem) form("Выход").get(0)).getText());
        MapCanvas map = MapCanvas.getInstance();
        // The view bounds are kept to compare with those restored after the restart.
        long[] view = {(Long) field(map, "viewMinX"), (Long) field(map, "viewMinY"), (Long) field(map, "viewMaxX"), (Long) field(map, "viewMaxY")};
        // Registers the MIDlet with the emulator's launcher, so that after Да exits the program a
        // launcher list offers to start it again.
        org.microemu.app.launcher.Launcher.addMIDletEntry(new org.microemu.MIDletEntry("Rendator", MapMIDlet.class));
        MapMIDlet exited = MapMIDlet.instance;
        command(form("Выход"), "Да");

        // the next start, with the program's singletons as a new JVM has them
        for (Class<?> c : new Class<?>[] {MapCanvas.class, SettingsScreen.class, CityListScreen.class, ScreenManager.class}) {
            // Clearing each static instance field makes getInstance build new objects, as in a
            // fresh run.
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        List launcher = (List) waitFor("launcher", d -> d instanceof List && "Rendator".equals(((List) d).getString(0)));
        select(launcher, "Rendator");
        // A new MapMIDlet.instance marks the restart.
        waitFor("restart", d -> MapMIDlet.instance != exited);
        assertEquals("Поиск", list("Меню").getString(0));
        MapCanvas restored = MapCanvas.getInstance();
        assertEquals(1, restored.getCityId());
        assertArrayEquals(view, new long[] {(Long) field(restored, "viewMinX"), (Long) field(restored, "viewMinY"),
                (Long) field(restored, "viewMaxX"), (Long) field(restored, "viewMaxY")});
        assertEquals(3, SettingsScreen.getInstance().getCursorSpeed());
        assertTrue(SettingsScreen.getInstance().isShowTraffic());

        // the same map, with the downloaded kilobytes drawn in the corner now that traffic is shown
        select(list("Меню"), "Карта");
        mapLoaded(null);
        // Paints into an offscreen image so that a pixel near the top-right corner can be read.
        Image screen = Image.createImage(restored.getWidth(), restored.getHeight());
        restored.paint(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, restored.getWidth() - 2, 1, 1, 1);
        assertEquals(0xFFCC00, pixel[0] & 0xFFFFFF);
    }
}
