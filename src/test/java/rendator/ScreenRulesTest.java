/*
 * Drives the application's screens through the static helpers of Emulator and checks what each
 * step leaves showing. It covers organisation paging, cancelling a load, error alerts, the search
 * forms' refusals, rubric name formatting, and the map canvas's saved state and view fitting.
 * showMenu runs before every test, empties the ScreenManager stack and shows a new main menu, so a
 * screen that goes back lands on that menu. Tests that change the MapCanvas singleton put its
 * state back, because the same instance serves later tests.
 */
package rendator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rendator.Emulator.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;

import rendator.map.AddressListScreen;
import rendator.map.BaseScreen;
import rendator.map.FirmDetail;
import rendator.map.MainMenu;
import rendator.map.MapCanvas;
import rendator.map.ObjectInfoScreen;
import rendator.map.OrganizationList;
import rendator.map.RubricList;
import rendator.ui.ScreenManager;

/** The rules the jobs rest on, each screen opened as its caller opens it, over a fresh main menu. */
public class ScreenRulesTest {
    /**
     * Tests that build a screen directly push this menu first, so it lies beneath that screen as
     * it would when opened from the menu.
     */
    private MainMenu menu;

    @Before
    public void showMenu() {
        boot();
        // Clears screens left by an earlier test; popScreen does the work, so the loop body is
        // empty.
        while (ScreenManager.getInstance().popScreen() != null) {
        }
        menu = new MainMenu(false);
        MapMIDlet.instance.getDisplay().setCurrent(menu.getScreen());
        list("Меню");
    }

    /** Отмена on the screen's progress form, as soon as it shows. */
    private static void cancel(Object screen) {
        // Typed as Object so one helper serves AddressListScreen, ObjectInfoScreen and RubricList,
        // with the form read through BaseScreen by reflection.
        command((Displayable) field(screen, BaseScreen.class, "progressForm"), "Отмена");
    }

    @Test
    public void organisationsArePagedTenAtATime() {
        ScreenManager.getInstance().pushScreen(menu);
        // The title below reads rows 1 to 10 of 12 for rubric 211 in city 1.
        new OrganizationList(1).loadByRubric(211);
        List first = list("Орг. с 1 по 10 из 12");
        // Ten firms fill indexes 0 to 9, so index 10 is Следующий; twelve firms at ten a page make
        // pages of 10 and 2.
        assertEquals(Arrays.asList("Супермаркет Ромашка", "Следующий"), Arrays.asList(first.getString(0), first.getString(10)));
        select(first, "Следующий");
        // The last page has the two remaining firms and only Предыдущий, as nothing follows row
        // 12.
        List second = list("Орг. с 11 по 12 из 12");
        assertEquals(Arrays.asList("Супермаркет Полёт", "Супермаркет Маяк", "Предыдущий"), Arrays.asList(rows(second)));
        // the first page comes back from the record store, with no request
        long bytes = rendator.net.HttpRequest.totalBytes;
        select(second, "Предыдущий");
        // Ten firms plus Следующий make 11 rows, so the first page has no Предыдущий.
        assertEquals(11, list("Орг. с 1 по 10 из 12").size());
        assertEquals(bytes, rendator.net.HttpRequest.totalBytes);
    }

    @Test
    public void cancelDuringLoadingReturnsToThePreviousScreen() {
        ScreenManager.getInstance().pushScreen(menu);
        AddressListScreen addresses = new AddressListScreen(1);
        addresses.searchAddresses("лен", "");
        cancel(addresses);
        alert("Загрузка отменена");
        list("Меню");

        ScreenManager.getInstance().pushScreen(menu);
        // Building the screen starts its load, so cancel can follow the constructor directly.
        cancel(new ObjectInfoScreen(1, 101L, 7L));
        alert("Загрузка отменена");
        list("Меню");

        ScreenManager.getInstance().pushScreen(menu);
        cancel(new RubricList(1, "шин"));
        alert("Загрузка отменена");
        list("Меню");
        // Each cancel went back by popping the menu pushed for it, so after three the stack is
        // empty.
        assertEquals(null, ScreenManager.getInstance().peekScreen());

        // the map's loading screen: the view before the load comes back
        select(list("Меню"), "Карта");
        MapCanvas map = MapCanvas.getInstance();
        Object view = field(map, "viewMaxX");
        // Zooming in starts a map load, whose loadingView carries the Отмена command.
        command(waitFor("map", d -> d == map), "Увеличить");
        command((Displayable) field(map, "loadingView"), "Отмена");
        alert("Загрузка отменена");
        waitFor("map", d -> d == map);
        assertEquals(view, field(map, "viewMaxX"));
    }

    @Test
    public void firmLoadErrorReturnsUnderTheAlert() {
        ScreenManager.getInstance().pushScreen(menu);
        // The constructor starts the load itself; the back-end answers 404 for firm 999.
        new FirmDetail(1, 999, "Нет такой");
        // The alert text ends with the exception's toString, class name then message.
        alert("Невозможно загрузить информацию об организации. Ошибка: java.io.IOException: HTTP 404");
        list("Меню");
    }

    @Test
    public void searchFormsRefuseEmptyFieldsAndCutTheHouse() {
        select(list("Меню"), "Поиск");
        select(list("Поиск"), "По карте");
        Form address = form("Поиск по карте");
        command(address, "Искать");
        alert("Введите название улицы");
        // Field 1 is the house and field 0 the street, as the alerts and the search below show.
        TextField house = (TextField) address.get(1);
        // Under MIDP setString does not call the form's ItemStateListener, so it is fetched from
        // Form's private field and called as a user's edit would call it; 123456 comes back cut to
        // 12345.
        house.setString("123456");
        ((javax.microedition.lcdui.ItemStateListener) field(address, Form.class, "itemStateListener")).itemStateChanged(house);
        assertEquals("12345", house.getString());
        // The house is emptied so the next search goes by a street that matches nothing.
        house.setString("");
        ((TextField) address.get(0)).setString("нет такой");
        command(address, "Искать");
        alert("Ничего не найдено");
        command(form("Поиск по карте"), "Назад");

        select(list("Поиск"), "По справочнику");
        Form directory = form("Поиск по справочнику");
        ((TextField) directory.get(0)).setString("  ");
        // Two spaces count as empty, so blank input is refused like none.
        command(directory, "Искать");
        alert("Введите строку поиска");
        form("Поиск по справочнику");
    }

    @Test
    public void rubricNamesAreSplitOnSlashesAndCapitalised() throws Exception {
        ScreenManager.getInstance().pushScreen(menu);
        RubricList rubrics = new RubricList(1, "шин");
        Method format = RubricList.class.getDeclaredMethod("formatRubricName", String.class);
        format.setAccessible(true);
        // Each part between slashes is trimmed, capitalised and lower-cased after its first
        // letter, then joined with space, slash, space.
        assertEquals("Авто / Мото / Вело", format.invoke(rubrics, "АВТО/ мото /вело"));
        assertEquals("Ремонт двигателей", format.invoke(rubrics, "ремонт ДВИГАТЕЛЕЙ"));
        assertEquals("Ёлки / Cafe", format.invoke(rubrics, "ёЛКИ/Cafe"));
        assertEquals("", format.invoke(rubrics, ""));
        list("Рубр. с 1 по 1 из 1");
    }

    @Test
    public void mapStateRoundTripsAndRefusesEmptyOrInvertedBounds() throws Exception {
        MapCanvas map = MapCanvas.getInstance();
        byte[] state = map.serialize();
        map.deserialize(state);
        assertTrue(Arrays.equals(state, map.serialize()));
        // Each set repeats or reverses a value within one coordinate pair, giving an empty or
        // inverted area.
        for (long[] bounds : new long[][] {{10, 10, 10, 20}, {10, 10, 20, 10}, {20, 10, 10, 20}}) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(2);
            for (long b : bounds) {
                out.writeLong(b);
            }
            try {
                map.deserialize(bytes.toByteArray());
                // Reached only if the bytes were accepted; the catch below takes only
                // RecordStoreNotFoundException, so this error fails the test.
                throw new AssertionError("accepted " + Arrays.toString(bounds));
            } catch (RecordStoreNotFoundException refused) {
                assertTrue(Arrays.equals(state, map.serialize()));
            }
        }
    }

    @Test
    public void mapViewTakesTheScreenProportionsAndHoldsTheWholeArea() throws Exception {
        MapCanvas map = MapCanvas.getInstance();
        byte[] state = map.serialize();
        Method fit = MapCanvas.class.getDeclaredMethod("fitBounds", long.class, long.class, long.class, long.class);
        fit.setAccessible(true);
        // Both fields are static, hence get and set on null; their values are kept for the
        // finally.
        java.lang.reflect.Field sw = MapCanvas.class.getDeclaredField("screenWidth");
        java.lang.reflect.Field sh = MapCanvas.class.getDeclaredField("screenHeight");
        sw.setAccessible(true);
        sh.setAccessible(true);
        Object[] screen = {sw.get(null), sh.get(null)};
        // a portrait screen, as most phones have
        sw.set(null, 240);
        sh.set(null, 320);
        try {
            // a wide and a tall area
            for (long[] area : new long[][] {{0, 0, 100000, 10000}, {0, 0, 10000, 100000}}) {
                // Both areas start at 0, so area[2] and area[3] are their width and height.
                fit.invoke(map, area[0], area[1], area[2], area[3]);
                long width = (Long) field(map, "viewMaxX") - (Long) field(map, "viewMinX");
                long height = (Long) field(map, "viewMaxY") - (Long) field(map, "viewMinY");
                assertTrue(Arrays.toString(area), width >= area[2] && height >= area[3]);
                // Within one unit: the wide area's width of at least 100000 gives a height of at
                // least 133333, holding its 10000; the tall area's height of 100000 needs a width
                // of 75000.
                assertEquals(Arrays.toString(area), width * 320 / 240, height, 1);
            }
        } finally {
            // Restores screen size and map state, since later tests share the MapCanvas singleton.
            sw.set(null, screen[0]);
            sh.set(null, screen[1]);
            map.deserialize(state);
        }
    }

    @Test
    public void mapLoadErrorAfterAPreviewShowsTheMapAgain() throws Exception {
        select(list("Меню"), "Карта");
        MapCanvas map = MapCanvas.getInstance();
        waitFor("map", d -> d == map);
        Object view = field(map, "viewMaxX");
        // Kept so the finally points later requests back at the usual proxy.
        String port = System.getProperty("http.proxyPort");
        // a proxy that never answers; closing it, once the progress shows, fails the request
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // Key 0 starts a map load, as the wait for loadingView shows.
            key(Canvas.KEY_NUM0);
            waitFor("loading", d -> d == field(map, "loadingView"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        Displayable error = waitFor("load error", d -> d instanceof Alert
                && ((Alert) d).getString().startsWith("Невозможно загрузить карту"));
        access().commandAction(Alert.DISMISS_COMMAND, error);
        waitFor("map", d -> d == map);
        // viewMode back to 0 and viewMaxX unchanged: the map shows its view from before the load.
        assertEquals(Arrays.asList(0, view), Arrays.asList(field(map, "viewMode"), field(map, "viewMaxX")));
        // The loading commands are gone: Меню is present and Отмена is not.
        assertTrue(commands(map).toString(), commands(map).contains("Меню") && !commands(map).contains("Отмена"));
    }
}
