/*
 * Runs one round of a same-colour block game on a 10 by 16 grid of colours, drawn as 5-pixel
 * blocks with 1-pixel gaps. The caller's thread spins in run() until the key handler clears
 * running. Arrow keys move a cursor, and any other key removes the orthogonally connected group of
 * equal colour under it if that group has at least two cells. After each removal, zusammenruecken
 * closes the gaps and drops empty rows, and the grid is searched for any remaining pair. gamestate
 * stays 0 during play and becomes 1 on the end key or 2 when no pair is left.
 */
package evberen;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class EvbeRenGame extends Canvas {

    public static final int KEY_LSK = -1;
    public static final int KEY_RSK = -4;
    public static final int KEY_DIAL = -11;
    public static final int KEY_END = -12;
    public static final int KEY_NAVY_UP = -59;
    public static final int KEY_NAVY_DOWN = -60;
    public static final int KEY_NAVY_LEFT = -61;
    public static final int KEY_NAVY_RIGHT = -62;
    public static final int BLOCK_WIDTH = 5;
    public static final int BLOCK_HEIGHT = 5;
    public final ColorRGB cred = new ColorRGB(255, 0, 0);
    public final ColorRGB cgreen = new ColorRGB(0, 255, 0);
    public final ColorRGB cblue = new ColorRGB(0, 0, 255);
    public final ColorRGB cyellow = new ColorRGB(255, 255, 0);
    public final ColorRGB cpink = new ColorRGB(255, 0, 255);
    public final ColorRGB cwhite = new ColorRGB(255, 255, 255);
    public final ColorRGB cblack = new ColorRGB(0, 0, 0);
    public final ColorRGB cdeleted = new ColorRGB(255, 255, 255);

    /**
     * Volatile because run() polls it on one thread while keyPressed and klickedyclick clear it
     * from the event thread.
     */
    public volatile boolean running;
    public int gamestate;

    private int aktx, akty, altx, alty = 0;
    /**
     * Indexed [x][y]: x selects the screen row (vertical position) and y the column; cblack marks
     * an empty cell.
     */
    private ColorRGB[][] spielfeld;
    private boolean firstPaint;
    /**
     * Starts at 10 and drops by one for each row that zusammenruecken removes, so loops bounded by
     * it skip the rows that were cleared.
     */
    private int maxx;
    private int maxy;

    public EvbeRenGame() {
        altx = akty = aktx = 0;
        gamestate = 0;
        firstPaint = true;

        // Spielfeld setup
        Random r = new Random();
        // Seeding with the current time gives a different grid each game.
        r.setSeed((new Date()).getTime());
        spielfeld = new ColorRGB[10][16];
        maxx = spielfeld.length;
        maxy = spielfeld[0].length;

        ColorRGB[] colors = new ColorRGB[5]; // TODO: Nicht hardcoden
        colors[0] = cred;
        colors[1] = cgreen;
        colors[2] = cblue;
        colors[3] = cyellow;
        colors[4] = cpink;

        for (int x = 0; x < maxx; ++x)
            for (int y = 0; y < maxy; ++y) {
                // Picks an index from 0 to 4 into colors.
                int zufall = Math.abs(r.nextInt()) % colors.length;
                spielfeld[x][y] = colors[zufall];
            }
    }

    protected void paint(Graphics g) {
        // When the cursor has not moved since the last paint, which includes the first paint when
        // all four are 0, the whole screen is cleared and redrawn. Otherwise only the old cell is
        // redrawn to erase the cursor dot, and alt is brought up to date.
        if ((aktx == altx) && (akty == alty)) {
            // Gelungener Initialaufbau
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            firstPaint = false;
            for (int x = 0; x < maxx; ++x)
                for (int y = 0; y < maxy; ++y) {
                    if (!spielfeld[x][y].equals(cblack)) {
                        this.drawBlock(x, y, g);
                    }
                }
        } else {
            this.drawBlock(altx, alty, g);
            altx = aktx;
            alty = akty;
        }
        this.drawFadenkreuz(aktx, akty, g);
    }

    protected void drawBlock(int x, int y, Graphics g) {
        ColorRGB act = spielfeld[x][y];
        // Der Block
        g.setColor(act.r, act.g, act.b);
        // Each cell takes 6 pixels, a 5-pixel block plus a gap. For example, x=2 and y=3 gives a
        // block at left 18 and top 12.
        g.fillRect(y * BLOCK_WIDTH + y, x * BLOCK_HEIGHT + x, BLOCK_WIDTH, BLOCK_HEIGHT);
        // Untere Linie
        if ((x < (maxx - 1)) && (spielfeld[x + 1][y].equals(act))) {
            g.setColor(act.r, act.g, act.b);
            g.drawLine(y * BLOCK_WIDTH + y, x * BLOCK_HEIGHT + x + BLOCK_HEIGHT, y * BLOCK_WIDTH
                    + y + BLOCK_WIDTH - 1, x * BLOCK_HEIGHT + x + BLOCK_HEIGHT);
        }
        // Rechte Linie
        if ((y < (maxy - 1)) && (spielfeld[x][y + 1].equals(act))) {
            g.setColor(act.r, act.g, act.b);
            g.drawLine(y * BLOCK_WIDTH + y + BLOCK_WIDTH, x * BLOCK_HEIGHT + x, y * BLOCK_WIDTH + y
                    + BLOCK_WIDTH, x * BLOCK_HEIGHT + x + BLOCK_HEIGHT - 1);
        }
    }

    public int anzahlBloecke() {
        int anzahl = 0;
        for (int x = 0; x < maxx; ++x)
            for (int y = 0; y < maxy; ++y)
                if (!spielfeld[x][y].equals(cblack))
                    anzahl++;
        return anzahl;
    }

    protected void drawFadenkreuz(int x, int y, Graphics g) {
        // Yellow and green are light, so the cursor is drawn black on them and white on everything
        // else.
        if ((spielfeld[x][y].equals(cyellow)) || (spielfeld[x][y].equals(cgreen)))
            g.setColor(cblack.r, cblack.g, cblack.b);
        else
            g.setColor(cwhite.r, cwhite.g, cwhite.b);
        // A 3-pixel dot inset 1 pixel into the 5-pixel block.
        g.fillArc((y * BLOCK_WIDTH) + y + 1, (x * BLOCK_HEIGHT) + x + 1, 3, 3, 0, 360);
    }

    /**
     * True only for a non-empty cell with at least one of its up to four orthogonal neighbours
     * equal to it; this is what makes a cell clickable.
     */
    private boolean hatNachbarn(int x, int y) {
        // Das Feld ist leer
        ColorRGB ich = spielfeld[x][y];
        if (ich.equals(cblack))
            return false;

        // Oben
        if (x > 0) {
            if (spielfeld[x - 1][y].equals(ich))
                return true;
        }
        if (x < maxx - 1) {
            if (spielfeld[x + 1][y].equals(ich))
                return true;
        }
        if (y > 0) {
            if (spielfeld[x][y - 1].equals(ich))
                return true;
        }
        if (y < maxy - 1) {
            if (spielfeld[x][y + 1].equals(ich))
                return true;
        }
        return false;
    }

    private void recursiveEinfaerben(int x, int y, ColorRGB farbe) {
        ColorRGB ich = spielfeld[x][y];
        // The cell is recoloured before recursing, so a neighbour that is already visited no
        // longer equals ich and is not entered again. Recursion depth can reach the number of
        // cells in the group.
        spielfeld[x][y] = farbe;

        if (x > 0) {
            if (spielfeld[x - 1][y].equals(ich))
                recursiveEinfaerben(x - 1, y, farbe);
        }
        if (x < maxx - 1) {
            if (spielfeld[x + 1][y].equals(ich))
                recursiveEinfaerben(x + 1, y, farbe);
        }
        if (y > 0) {
            if (spielfeld[x][y - 1].equals(ich))
                recursiveEinfaerben(x, y - 1, farbe);
        }
        if (y < maxy - 1) {
            if (spielfeld[x][y + 1].equals(ich))
                recursiveEinfaerben(x, y + 1, farbe);
        }
    }

    private void zusammenruecken() {
        boolean spalteleer;
        for (int x = 0; x < maxx; ++x) {
            spalteleer = true;
            // Scans y from high to low, so cells that shift down into y have already been checked
            // and are not deleted.
            for (int y = maxy - 1; y >= 0; y--) {
                // Example with maxy 3 and a row [A, D, B] where D is deleted: at y=1 the B moves
                // to index 1 and index 2 becomes empty, giving [A, B, empty].
                if (spielfeld[x][y].equals(cdeleted)) {

                    // Löschvorgang (es rückt einfach alles runter, und ganz unten kommt ein leeres
                    // Feld hin
                    // TODO: Verbesserungsfähig
                    for (int j = y; j < maxy - 1; ++j) {
                        spielfeld[x][j] = spielfeld[x][j + 1];
                    }
                    spielfeld[x][maxy - 1] = cblack;

                } else if (!spielfeld[x][y].equals(cblack))
                    spalteleer = false;
            }
            // spalteleer stays true only if no cell in row x was neither deleted nor empty.
            if (spalteleer == true) { // Ganze Spalte ist leer, also nach links schieben
                for (int i = x; i < (maxx - 1); ++i)
                    for (int j = 0; j < maxy; ++j)
                        spielfeld[i][j] = spielfeld[i + 1][j];
                for (int j = 0; j < maxy; ++j) {
                    spielfeld[maxx - 1][j] = cblack;
                }
                maxx--;
                // Undoes the ++x so the row that was just moved into index x is checked too.
                x--; // Damit er bei der nächsten Spalte umap weitermacht!
            }
        }
    }

    private void klickedyclick(int x, int y) {
        // Clicks on empty cells or on single cells with no equal neighbour do nothing.
        if (!spielfeld[x][y].equals(cblack)) {
            if (hatNachbarn(x, y)) {
                recursiveEinfaerben(x, y, cdeleted);
                zusammenruecken();
                repaint();

                // Ist das Spiel Game Over?
                boolean hatmoeglichkeiten = false;
                // Game over when no remaining cell has an equal neighbour. gamestate 2 tells
                // EvbeRen to show the blocks left.
                for (int i = 0; (i < maxx) && (!hatmoeglichkeiten); ++i) {
                    for (int j = 0; (j < maxy) && (!hatmoeglichkeiten); ++j) {
                        if (hatNachbarn(i, j))
                            hatmoeglichkeiten = true;
                    }
                }
                if (!hatmoeglichkeiten) {
                    gamestate = 2;
                    // Ends run(), so the caller gets control back with gamestate 2.
                    running = false;
                }
            }
        }
    }

    /**
     * Busy-waits until running is cleared by the end key or by game over.
     */
    public void run() throws InterruptedException, IllegalArgumentException {
        running = true;
        while (running) {
        }
    }

    protected void keyPressed(int keyCode) {
        switch (keyCode) {
        case KEY_NAVY_UP:
            if (aktx > 0) {
                // The old position is saved so paint can redraw that cell without the cursor.
                altx = aktx;
                alty = akty;
                aktx--;
            }
            repaint();
            break;
        case KEY_NAVY_DOWN:
            // Bounds come from the full array rather than maxx, so the cursor can still move onto
            // removed rows, which hold only empty cells.
            if (aktx < (spielfeld.length - 1)) {
                altx = aktx;
                alty = akty;
                aktx++;
            }
            repaint();
            break;
        case KEY_NAVY_LEFT:
            if (akty > 0) {
                altx = aktx;
                alty = akty;
                akty--;
            }
            repaint();
            break;
        case KEY_NAVY_RIGHT:
            if (akty < (spielfeld[0].length - 1)) {
                altx = aktx;
                alty = akty;
                akty++;
            }
            repaint();
            break;
        case KEY_END: // quit
            // gamestate 1 tells the caller that the game was ended by a key and not by game over.
            gamestate = 1;
            running = false;
            break;
        default:
            // Any key that is not a navigation or end key acts as a click on the cursor cell.
            klickedyclick(aktx, akty);
            break;
        }
    }

    public void cleanup() {
    }

}
