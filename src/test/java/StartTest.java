/*
 * Starts the program and follows its opening by the screen's timer. brand0.png is shown once the
 * timer passes 5 and brand1.png once it passes 35. Past 61 a splash image appears with a prompt
 * whose blinkOn flag must flip, and the HighScoreCanvas instance is the current screen. Pressing
 * '5' then leads to the main menu list, whose seven items must be texts 1, 28, 10, 25, 7, 9 and 2
 * in that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void brandImagesThenSplashThenMainMenu() throws Exception {
        Host.start();
        Object screen = Host.get("HighScoreCanvas", "gameState");
        Host.until(() -> Host.screenInt("timer") > 5, "brand image");
        assertEquals("brand0.png", Host.get(Host.get(screen, "brandImage"), "path"));
        Host.until(() -> Host.screenInt("timer") > 35, "second brand image");
        assertEquals("brand1.png", Host.get(Host.get(screen, "brandImage"), "path"));
        Host.until(() -> Host.screenInt("timer") > 61, "splash");
        assertNotNull(Host.get(screen, "splashImage"));
        boolean blink = (Boolean) Host.get(screen, "blinkOn");
        Host.until(() -> (Boolean) Host.get(screen, "blinkOn") != blink, "blinking prompt");
        assertEquals(Host.get("HighScoreCanvas", "instance"), Host.current());

        Host.key('5');
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", "mainMenu"), "main menu");
        List menu = (List) Host.current();
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getString(i));
        }
        assertEquals(Arrays.asList(Host.text(1), Host.text(28), Host.text(10), Host.text(25), Host.text(7), Host.text(9), Host.text(2)), items);
    }
}
