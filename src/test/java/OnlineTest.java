import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The online high scores against the stand-in server, on a free port named in the test's JAD. */
public class OnlineTest {

    static HttpServer server;
    static int port;

    /**
     * Records the port the server reports, and later calls start on that port again, so the first
     * call fixes the port for the whole class.
     */
    static void serve(boolean question) throws Exception {
        server = ScoreServer.start(port, ScoreServer.DEFAULT_KEY, question);
        port = server.getAddress().getPort();
    }

    @BeforeClass
    public static void start() throws Exception {
        serve(false);
        File jad = File.createTempFile("online", ".jad");
        String text = new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
        // (?m) lets ^ and $ match at each line, so only the line starting with this key is
        // replaced.
        Files.write(jad.toPath(), text.replaceAll("(?m)^ProvisionX-Highscore-Url:.*$",
                "ProvisionX-Highscore-Url: http://127.0.0.1:" + port + "/hiscore/in").getBytes("UTF-8"));
        // This first server only fixes the port; each test serves its own.
        server.stop(0);
        Host.start(jad.getAbsolutePath());
        Host.toMainMenu();
    }

    /** Each test gets an empty server and starts at the main menu. */
    @Before
    public void emptyServerAndMainMenu() throws Exception {
        serve(false);
        // setScreen is called on the class to put the main menu back whatever screen the previous
        // test ended on.
        Host.call(Host.cls("HighScoreCanvas"), "setScreen", Host.get("HighScoreCanvas", "mainMenu"));
        mainMenu();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the screen in this field of HighScoreCanvas. */
    static void screen(String field) throws InterruptedException {
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", field), field);
    }

    static void mainMenu() throws InterruptedException {
        screen("mainMenu");
    }

    /** Waits for a form with this title and returns its texts. */
    static String form(String title) throws InterruptedException {
        Host.until(() -> Host.current() instanceof Form && title.equals(Host.current().getTitle()), title);
        return Host.formText();
    }

    static void online(int mode) throws Exception {
        Host.choose(Host.text(10));
        screen("modeList");
        Host.choose(Host.text(mode));
    }

    static String rankLine(int rank) {
        // formatText fills text 43 with the rank and a newline, giving the heading line the table
        // form starts with.
        return (String) Host.call(Host.cls("LocalizedMidlet"), "formatText", 43, new String[] {rank + "\n"});
    }

    @Test
    public void viewShowsTheServersTable() throws Exception {
        // Seeds the server with the program's own request, then leaves the table it shows
        Host.cls("ScoreSubmitter").getConstructor(String.class, int.class, String.class, String.class, String.class, String.class, String.class)
                .newInstance(Host.get("HighScoreCanvas", "serverUrl"), 1, Host.get("HighScoreCanvas", "gameCode"),
                        Host.get("HighScoreCanvas", "portalCode"), "score", "Ann", "30000");
        // The form titled ScoreServer.TITLE shows that the request has been answered; the text-6
        // command then returns to the main menu.
        form(ScoreServer.TITLE);
        Host.command(Host.text(6));
        mainMenu();

        online(11);
        // One entry line, a blank line and the footer, each ended by the newline formText adds
        // after every item.
        assertEquals("1. Ann - 30000\n\n" + ScoreServer.FOOTER + "\n", form(ScoreServer.TITLE));
        Host.command(Host.text(6));
        mainMenu();
    }

    @Test
    public void aNewFirstPlaceIsSentOnceAndRanked() throws Exception {
        Host.choose(Host.text(1));
        Host.until(() -> Host.screenInt("state") == 3 && Host.get(Host.get("GameScreen", "instance"), "hero") != null, "level");
        // A score of 25000 with no lives left makes the level restart end the game, and the
        // text-39 form then asks for a name in its item 2.
        Host.set("Hero", "score", 25000);
        Host.set("Hero", "livesLeft", 0);
        Host.key(-6);
        Host.choose(Host.text(52));
        form(Host.text(39));
        ((TextField) ((Form) Host.current()).get(2)).setString("Tess");
        // Confirming with text 45 sends the name, and the text-28 form follows.
        Host.command(Host.text(45));
        form(Host.text(28));
        Host.command(Host.text(6));
        mainMenu();

        online(12);
        // Submitting shows text 19 in a form titled by text 20; confirming sends the score and the
        // table starts with the rank-1 line and Tess.
        assertEquals(Host.text(19), form(Host.text(20)).trim());
        Host.command(Host.text(45));
        String table = form(ScoreServer.TITLE);
        assertTrue(table, table.startsWith(rankLine(1) + "\n1. Tess - 25000\n"));
        Host.command(Host.text(6));
        mainMenu();

        online(12);
        // A second submit of the same score shows text 15 instead of sending it again.
        assertEquals(Host.text(15), form(Host.text(20)).trim());
        Host.command(Host.text(6));
        screen("modeList");
    }

    @Test
    public void aQuestionShowsItsChoicesAndTheAnswerGetsTheTable() throws Exception {
        server.stop(0);
        // The server is replaced on the same port by one that asks a question.
        serve(true);
        online(11);
        assertTrue(form(ScoreServer.QUESTION_TITLE).startsWith(ScoreServer.QUESTION_TEXT + "\n"));
        // Item 2 of the question form is the choice group; its labels must equal
        // ScoreServer.CHOICES in order, and choice 1 is sent with text 13.
        ChoiceGroup choices = (ChoiceGroup) ((Form) Host.current()).get(2);
        String[] shown = new String[choices.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = choices.getString(i);
        }
        assertArrayEquals(ScoreServer.CHOICES, shown);
        choices.setSelectedIndex(1, true);
        Host.command(Host.text(13));
        assertTrue(form(ScoreServer.TITLE).endsWith(ScoreServer.FOOTER + "\n"));
        Host.command(Host.text(6));
        mainMenu();
    }

    @Test
    public void withTheServerDownViewAlertsAndSubmitOffersARetry() throws Exception {
        server.stop(0);
        online(11);
        // With no server, viewing yields a form titled by text 22 with text 21.
        assertEquals(Host.text(21), form(Host.text(22)).trim());
        Host.command(Host.text(6));
        screen("modeList");

        // isTopRanked is set directly so that submitting is offered without playing a game.
        Host.set("HighScoreCanvas", "isTopRanked", true);
        Host.choose(Host.text(12));
        form(Host.text(20));
        Host.command(Host.text(45));
        // Sending with the server down turns the form into text 23 alone; the server is then
        // started and the same command sent again.
        Host.until(() -> Host.formText().equals(Host.text(23) + "\n"), "retry form");
        serve(false);
        Host.command(Host.text(45));
        assertTrue(form(ScoreServer.TITLE).startsWith(rankLine(1)));
        Host.command(Host.text(6));
        mainMenu();
    }

    /**
     * Writes, big-endian through DataOutputStream, a long 0, ints 1 and -1, the title, the count,
     * then each string with writeUTF.
     */
    static byte[] tableReply(int count, String... strings) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0);
        out.writeInt(1);
        out.writeInt(-1);
        out.writeUTF(ScoreServer.TITLE);
        out.writeInt(count);
        for (String s : strings) {
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aTruncatedReplyOrTooLargeCountAlertsInsteadOfATable() throws Exception {
        Object canvas = Host.get("HighScoreCanvas", "instance");
        // pendingMode is set through getField, which finds only public fields.
        canvas.getClass().getField("pendingMode").setInt(canvas, 1);
        // The first reply claims one entry but carries only one string; the second claims
        // Integer.MAX_VALUE entries. Each must end in the text-22 alert and back at the mode list.
        for (byte[] reply : new byte[][] {tableReply(1, "Ann"), tableReply(Integer.MAX_VALUE, "Ann", "30000", ScoreServer.FOOTER)}) {
            Host.call(canvas, "handleResponse", (Object) reply);
            assertEquals(Host.text(21), form(Host.text(22)).trim());
            Host.command(Host.text(6));
            screen("modeList");
        }
    }
}
