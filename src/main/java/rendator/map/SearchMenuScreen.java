/*
 * Lets the user choose a search mode from an implicit list: the address search form, the rubric
 * search form, or the last result screen stored through SearchForm.setState. Back and the chosen
 * screens work through the shared screen stack.
 */
package rendator.map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import rendator.MapMIDlet;
import rendator.ui.ScreenManager;

public final class SearchMenuScreen extends BaseScreen {

    /**
     * The entry order matches switch cases 0 to 2 in commandAction.
     */
    private String menuItems[] = {"По карте", "По справочнику",
        "Предыдущие результаты"};

    private List menuList;

    /**
     * Создает список доступных способов поиска информации.
     */
    public SearchMenuScreen() {
        // In an IMPLICIT list, choosing an entry delivers List.SELECT_COMMAND.
        this.menuList = new List("Поиск", List.IMPLICIT, menuItems, null);
        this.menuList.addCommand(new Command("Назад", Command.BACK, 2));
        this.menuList.setCommandListener(this);
    }

    public Displayable getScreen() {
        return this.menuList;
    }

    /**
     * Обработка активации команд List.
     */
    public void commandAction(Command command, Displayable displayable) {
        Display display = MapMIDlet.instance.getDisplay();
        ScreenManager screenStack = ScreenManager.getInstance();
        
        if (command == List.SELECT_COMMAND) {
            // This screen is pushed before a choice opens another screen, so its Back returns here.
            switch (this.menuList.getSelectedIndex()) {
                // Поиск по карте
                case 0:
                    screenStack.pushScreen(this);
                    ScreenProvider provider = SearchForm.newAddressSearch();
                    display.setCurrent(provider.getScreen());
                    break;

                // Поиск по справочнику
                case 1:
                    screenStack.pushScreen(this);
                    provider = SearchForm.newRubricSearch();
                    display.setCurrent(provider
                        .getScreen());
                    break;
                
                // Предыдущий результат поиска
                case 2:
                    // Null when no result screen has been stored yet.
                    provider = SearchForm.getState();
                    if (provider == null) {
                        // Nothing is pushed here; the alert goes back to this menu.
                        display.setCurrent(new Alert("Поиск",
                                "Ничего не найдено", null, null), this.getScreen());
                    } else {
                        screenStack.pushScreen(this);
                        display.setCurrent(provider.getScreen());
                    }
                    break;
            }
        } else if (command.getCommandType() == Command.BACK) {
            // Back returns to the screen that opened the menu by popping the stack.
            display.setCurrent(screenStack.popScreen().getScreen());
        }
    }

}
