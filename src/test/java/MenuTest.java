/*
 * Checks the main menu's Help, About and settings screens against one program started once for the
 * class. Before each test atMainMenu asserts the main menu is current, so every test has to return
 * there. The settings test also restarts the host to check that its toggles were stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu();
    }

    @Before
    public void atMainMenu() throws Exception {
        assertEquals(Host.get("HighScoreCanvas", "mainMenu"), Host.current());
    }

    @Test
    public void helpShowsKeysAndBackReturns() throws Exception {
        Host.choose(Host.text(7));
        assertEquals(Host.text(7), Host.current().getTitle());
        String help = Host.formText();
        // The help form must contain texts 106, 105 and 8, and no %U placeholder may be left
        // unfilled.
        assertTrue(help, help.contains(Host.text(106)) && help.contains(Host.text(105)) && help.contains(Host.text(8)));
        assertFalse(help, help.contains("%U"));
        Host.command(Host.text(6));
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", "mainMenu"), "main menu");
    }

    @Test
    public void aboutShowsTextAndBackReturns() throws Exception {
        Host.choose(Host.text(9));
        assertEquals(Host.text(9), Host.current().getTitle());
        assertTrue(Host.formText().contains(Host.text(24)));
        Host.command(Host.text(6));
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", "mainMenu"), "main menu");
    }

    /**
     * Opens a settings row, expects a list of exactly two choices titled with that row, picks one
     * and waits for the settings list again.
     */
    private static void toggle(String row, String choice) throws Exception {
        Host.choose(row);
        List toggle = (List) Host.current();
        assertEquals(row, toggle.getTitle());
        assertEquals(2, toggle.size());
        Host.choose(choice);
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", "settingsList"), "settings list");
    }

    @Test
    public void settingsAreSavedWhenLeftAndKeptAfterRestart() throws Exception {
        Host.choose(Host.text(25));
        toggle(Host.text(27), Host.text(32));
        toggle(Host.text(35), Host.text(32));
        boolean[] options = (boolean[]) Host.get("HighScoreCanvas", "optionStates");
        // Choosing text 32 on rows 27 and 35 clears options 0 and 2.
        assertFalse(options[0] || options[2]);
        // Leaving the settings list with the text-6 command comes before the restart that checks
        // the stored values.
        Host.command(Host.text(6));
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", "mainMenu"), "main menu");

        Host.restart();
        // Read right after restart, before the main menu: options 0 and 2 stay cleared and option
        // 1, untouched, is still set.
        boolean[] restored = (boolean[]) Host.get("HighScoreCanvas", "optionStates");
        assertFalse(restored[0]);
        assertTrue(restored[1]);
        assertFalse(restored[2]);
        Host.toMainMenu();
        Host.choose(Host.text(25));
        Host.choose(Host.text(27));
        // Row 27's list opens with index 1 selected, matching the choice kept across the restart;
        // text 31 is then chosen before leaving.
        assertEquals(1, ((List) Host.current()).getSelectedIndex());
        Host.choose(Host.text(31));
        Host.command(Host.text(6));
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", "mainMenu"), "main menu");
    }
}
