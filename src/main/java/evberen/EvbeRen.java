package evberen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Hauptklasse des Spiels.
 * 
 */
public class EvbeRen extends MIDlet implements CommandListener, Runnable {

    private Display display;
    private EvbeRenGame gameScreen;
    private Form menuForm;

    // Commands
    private static final Command startCommand = new Command("New Game", Command.OK, 0);

    private static final Command exitCommand = new Command("Exit", Command.EXIT, 0);

    /**
     * Variable, welches für das Warten auf Button notwendig ist.
     */
    private volatile Command commandIssued;

    private boolean running;

    private Thread spielThread;

    /**
     * Wird von MIDP aufgerufen wenn das Programm startet oder weiterläuft. Das Spiel läuft in
     * einem eigenen Thread, damit startApp sofort zurückkehrt; beim Weiterlaufen wartet dieser
     * noch im Menü.
     */
    protected void startApp() {
        if (spielThread == null) {
            spielThread = new Thread(this);
            spielThread.start();
        }
    }

    public void run() {
        try {
            boolean exit = false;

            // Each pass builds a fresh game, so every new round starts with a new random board.
            do {
                display = Display.getDisplay(this);
                gameScreen = new EvbeRenGame();
                display.setCurrent(gameScreen);

                // Blocks this thread until the game clears its running flag, by the end key or
                // when no move is left.
                gameScreen.run();

                menuForm = new Form("EvbeRen");
                menuForm.addCommand(startCommand);
                menuForm.addCommand(exitCommand);
                menuForm.setCommandListener(this);
                // gamestate 1: per Taste beendet, 2: Game Over
                if (gameScreen.gamestate == 1) {
                    menuForm
                            .append("EvbeRen 1.0 (c) 2004 by Max Muster <max@muster.example>. Look at http://evberen.example for new versions.");
                } else if (gameScreen.gamestate == 2) {
                    menuForm.append("Game Over!\nBlocks left: "
                            + gameScreen.anzahlBloecke());
                }
                // show a menu and wait for command

                display.setCurrent(menuForm);

                // waiting for user selection
                commandIssued = null;

                // The field was cleared just before, so a command from an earlier menu cannot end
                // this wait at once. commandAction sets it from the UI thread.
                while (commandIssued != startCommand
                        && commandIssued != exitCommand) {
                }

                if (commandIssued == exitCommand) {
                    exit = true;
                }
            } while (!exit);
            // Reached only after Exit was chosen.
            destroyApp(false);
        } catch (java.lang.InterruptedException ie) {
        } catch (java.lang.IllegalArgumentException iae) {
        } catch (Exception e) {
        }
    }

    /**
     * Wird von MIDP aufgerufen wenn das Programm pausiert wird.
     *  
     */
    protected void pauseApp() {
        running = false;
        // Clearing the game's flag ends its run(), so the loop in run() moves on to the menu.
        gameScreen.running = false;
    }

    /**
     * Wird von MIDP aufgerufen, damit das Programm die Ressourcen frei gibt.
     */
    protected void destroyApp(boolean unconditional) {
        // Relies on run() having already created gameScreen and display.
        gameScreen.cleanup();
        display.setCurrent(null);
        running = false;
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only records the command; the loop in run() polls this field.
        commandIssued = command;
    }
}
