/*
 * Drives the EvbeRen MIDlet end to end through MicroEmulator's headless host, with a new host
 * thread for each test. A test waits for the game canvas and may overwrite its private board by
 * reflection with lay. It then sends key codes straight to keyPressed and reads back the board,
 * the cursor and the shown form, also by reflection. The @Before method waits for the game to be
 * running before any key is sent, and the @After method ends the game and exits the MIDlet. lay
 * and dump share one mapping of letters to the game's own ColorRGB instances, so a dumped board
 * can be compared with the string that laid it.
 */
package evberen;

import static evberen.EvbeRenGame.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host for each test. Boards are rows joined by
 * '/', a letter a cell (r, g, b, y, p; '.' empty), empty cells at a row's end left out.
 */
public class EvbeRenTest {

    /**
     * The centre key, sent as the click that removes the group under the cursor.
     */
    private static final int KLICK = Canvas.KEY_NUM5;
    private Thread host;
    private EvbeRen midlet;

    @Before
    public void start() throws Exception {
        // Headless.main gets its own thread; the start test expects that thread to finish once
        // startApp has launched the game.
        host = new Thread() {
            public void run() {
                Headless.main(new String[] { "--appclassloader", "system", "evberen.EvbeRen" });
            }
        };
        host.start();
        // Keys count only once run() has set running.
        for (int i = 0; i < 1000 && !await(EvbeRenGame.class).running; i++)
            Thread.sleep(10);
        // Read only after the wait, so the bridge already holds the started MIDlet.
        midlet = (EvbeRen) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void exit() throws Exception {
        // Skips the teardown when a test has already stopped the game thread, as the exit test
        // does.
        if (spiel().isAlive()) {
            if (current() instanceof EvbeRenGame)
                press((EvbeRenGame) current(), KEY_END, 1);
            command("exitCommand");
            spiel().join(5000);
        }
    }

    @Test
    public void startShowsRandomBoardWithCursorTopLeft() throws Exception {
        EvbeRenGame game = await(EvbeRenGame.class);
        // Ten rows of sixteen cells, each holding a colour, none empty.
        assertTrue(dump(game).matches("([rgbyp]{16}/){9}[rgbyp]{16}"));
        assertEquals("0,0", cursor(game));
        host.join(5000);
        assertFalse("startApp returns while the game runs", host.isAlive());
    }

    @Test
    public void navigationKeysMoveTheDotAndRedrawTheOldCell() throws Exception {
        EvbeRenGame game = lay("rr/b");
        Image bild = Image.createImage(96, 60);
        game.paint(bild.getGraphics());
        press(game, KEY_NAVY_RIGHT, 1);
        game.paint(bild.getGraphics());
        int[] punkte = new int[7];
        // Reads seven pixels of image row 2, from x 2 to 8; the first must be the red of cell 0,0,
        // painted again without the dot once the cursor has left it.
        bild.getRGB(punkte, 0, 7, 2, 2, 7, 1);
        assertEquals(0xff0000, punkte[0] & 0xffffff);
        assertEquals(0xffffff, punkte[6] & 0xffffff);
        press(game, KEY_NAVY_DOWN, 1);
        // The cursor reads as aktx,akty, so down raised the first value and right raised the
        // second.
        assertEquals("1,1", cursor(game));
        press(game, KEY_NAVY_LEFT, 1);
        press(game, KEY_NAVY_UP, 1);
        assertEquals("0,0", cursor(game));
    }

    @Test
    public void cursorStopsAtTheArrayEdgesEvenWhenRowsDropped() throws Exception {
        EvbeRenGame game = lay("rr/gg");
        // Removes the red pair, which empties row 0 so that it drops out.
        press(game, KLICK, 1);
        press(game, KEY_NAVY_UP, 1);
        press(game, KEY_NAVY_LEFT, 1);
        assertEquals("0,0", cursor(game));
        press(game, KEY_NAVY_DOWN, 20);
        press(game, KEY_NAVY_RIGHT, 20);
        // Still reaches 9,15, the last index of the 10 by 16 array, though fewer rows now hold
        // blocks.
        assertEquals("9,15", cursor(game));
    }

    @Test
    public void clickRemovesTheGroupAloneRowsCloseUpAndOneVerticalPairKeepsTheGame() throws Exception {
        // Clicking 0,0 takes the r at 0,0, 0,1 and 1,1, which touch across rows, but not the r at
        // 0,3 or at 2,0. Each row then closes to the left, leaving the g at 0,0 and 1,0 as the
        // only matching pair, so running stays true.
        EvbeRenGame game = lay("rrgr/grbg/rprb");
        press(game, KLICK, 1);
        assertEquals("gr/gbg/rprb", dump(game));
        assertTrue(game.running);
    }

    @Test
    public void emptiedRowsDropOutAndTheRowsAfterMoveUp() throws Exception {
        EvbeRenGame game = lay("rr/g/g/bb");
        // Row 1's g sits above row 2's g; removing that pair empties both rows.
        press(game, KEY_NAVY_DOWN, 1);
        press(game, KLICK, 1);
        assertEquals("rr/bb", dump(game));
    }

    @Test
    public void loneOrEmptyCellDoesNothing() throws Exception {
        EvbeRenGame game = lay("rg/bb");
        press(game, KLICK, 1);
        press(game, KEY_NAVY_RIGHT, 5);
        press(game, KLICK, 1);
        // The slash after bb shows that row 2 is still counted in maxx, so neither click dropped a
        // row.
        assertTrue(dump(game).startsWith("rg/bb/"));
    }

    @Test
    public void lastRemovalShowsGameOverWithBlocksLeft() throws Exception {
        // Removing rr leaves g above bgb with no equal neighbours, so the game ends; 1 plus 3
        // blocks gives the count of 4.
        press(lay("rrg/bgb"), KLICK, 1);
        assertEquals("Game Over!\nBlocks left: 4", text(await(Form.class)));
    }

    @Test
    public void endKeyQuitsToTheAboutText() throws Exception {
        press(await(EvbeRenGame.class), KEY_END, 1);
        assertTrue(text(await(Form.class)).startsWith("EvbeRen 1.0 (c) 2004 by "));
    }

    @Test
    public void newGameStartsAFreshBoard() throws Exception {
        EvbeRenGame alt = await(EvbeRenGame.class);
        press(alt, KEY_END, 1);
        command("startCommand");
        EvbeRenGame neu = await(EvbeRenGame.class);
        assertNotSame(alt, neu);
        assertFalse(dump(alt).equals(dump(neu)));
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        press(await(EvbeRenGame.class), KEY_END, 1);
        command("exitCommand");
        spiel().join(5000);
        assertFalse(spiel().isAlive());
        // After exit the bridge no longer returns this MIDlet.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test(timeout = 20000)
    public void pauseEndsTheGameWithTheMenuAndResumeReturnsToIt() throws Exception {
        midlet.pauseApp();
        Form menu = await(Form.class);
        // The form shown on pause holds no items.
        assertEquals(0, menu.size());
        midlet.startApp();
        Thread.sleep(200);
        // startApp after a pause leaves that form shown instead of going back to the game canvas.
        assertSame(menu, current());
    }

    private Thread spiel() throws Exception {
        return (Thread) feld(EvbeRen.class, "spielThread").get(midlet);
    }

    /** Reads the MIDlet's own display: a Display.getDisplay from here could race its first one. */
    private Object current() throws Exception {
        Object m = MIDletBridge.getCurrentMIDlet();
        Display display = m instanceof EvbeRen ? (Display) feld(EvbeRen.class, "display").get(m) : null;
        return display == null ? null : display.getCurrent();
    }

    /**
     * Polls every 10 ms for about 10 s, then fails the test if the display still shows another
     * type.
     */
    private <T> T await(Class<T> type) throws Exception {
        for (int i = 0; i < 1000 && !type.isInstance(current()); i++)
            Thread.sleep(10);
        if (!type.isInstance(current()))
            fail("no " + type.getSimpleName() + " shown");
        return type.cast(current());
    }

    private void command(String name) throws Exception {
        // The commands are static fields, hence get(null); awaiting the form also fails the test
        // when no form is shown.
        midlet.commandAction((Command) feld(EvbeRen.class, name).get(null), await(Form.class));
    }

    private static String text(Form form) {
        return ((StringItem) form.get(0)).getText();
    }

    /**
     * Calls keyPressed directly on the test thread, mal times, with no key release.
     */
    private static void press(EvbeRenGame game, int key, int mal) {
        for (int i = 0; i < mal; i++)
            game.keyPressed(key);
    }

    private static Field feld(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static String cursor(EvbeRenGame game) throws Exception {
        return feld(EvbeRenGame.class, "aktx").get(game) + "," + feld(EvbeRenGame.class, "akty").get(game);
    }

    private static List<ColorRGB> farben(EvbeRenGame game) {
        // List positions follow the letters of ".rgbyp": 0 is black, the empty cell, then red,
        // green, blue, yellow and pink. indexOf finds them by instance, since ColorRGB keeps
        // Object's equals.
        return Arrays.asList(game.cblack, game.cred, game.cgreen, game.cblue, game.cyellow, game.cpink);
    }

    private EvbeRenGame lay(String board) throws Exception {
        EvbeRenGame game = await(EvbeRenGame.class);
        ColorRGB[][] spielfeld = (ColorRGB[][]) feld(EvbeRenGame.class, "spielfeld").get(game);
        String[] zeilen = board.split("/");
        for (int x = 0; x < spielfeld.length; x++)
            for (int y = 0; y < spielfeld[x].length; y++) {
                // Padding with sixteen dots keeps charAt(y) in range for up to sixteen columns,
                // including rows the string leaves out.
                String zeile = (x < zeilen.length ? zeilen[x] : "") + "................";
                spielfeld[x][y] = farben(game).get(".rgbyp".indexOf(zeile.charAt(y)));
            }
        return game;
    }

    private static String dump(EvbeRenGame game) throws Exception {
        ColorRGB[][] spielfeld = (ColorRGB[][]) feld(EvbeRenGame.class, "spielfeld").get(game);
        String s = "";
        // Stops at maxx, so rows the game has dropped do not show even though the array still
        // holds them.
        for (int x = 0; x < feld(EvbeRenGame.class, "maxx").getInt(game); x++) {
            String zeile = "";
            for (int y = 0; y < spielfeld[x].length; y++)
                zeile += "?.rgbyp".charAt(farben(game).indexOf(spielfeld[x][y]) + 1);
            // Trailing dots are cut, so blue followed by empties dumps as "b" and an empty row as
            // "".
            s += (x > 0 ? "/" : "") + zeile.replaceAll("\\.+$", "");
        }
        return s;
    }
}
