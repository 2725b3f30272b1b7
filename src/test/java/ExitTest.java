/*
 * Starts the program, chooses the main menu entry showing text 2, then waits until LocalizedMidlet
 * clears its static midlet field and the host's current MIDlet is no longer the one Host started.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitLeavesTheProgram() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.select(Host.text(2));
        Host.until(() -> Host.get("LocalizedMidlet", "midlet") == null, "exit");
        assertNull(Host.get("LocalizedMidlet", "midlet"));
        Host.until(() -> MIDletBridge.getCurrentMIDlet() != Host.midlet, "host takes over");
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
