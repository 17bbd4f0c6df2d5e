package rendator;

import static org.junit.Assert.assertEquals;
import static rendator.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of JOBS.md, through the booted MIDlet, in the order a user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @BeforeClass
    public static void start() {
        boot();
    }

    private static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    @Test
    public void job01StartShowsSplashThenShortMenu() {
        assertEquals("rendator.map.UpdateCanvas", bootScreens.get(0));
        List menu = (List) waitTitle("Меню");
        assertEquals(Arrays.asList("Список городов", "Настройки", "Помощь", "О программе", "Выход"),
                Arrays.asList(rows(menu)));
    }
}
