package evberen;

/**
 * A colour of the board, by its red, green and blue parts from 0 to 255. Cells are compared by
 * instance, each holds one of the game's own colours.
 */
public class ColorRGB {

    public final int r;
    public final int g;
    public final int b;

    public ColorRGB(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
