/*
 * Bridges the MIDlet and the BoxingGame canvas. The MIDlet constructor creates the game and a
 * thread for it, builds the twelve shared Command objects from game strings 72 through 83, and
 * registers itself as the canvas's command listener. start() must follow construction. Its first
 * call puts the canvas full screen on the display and starts a fresh game thread, and every call
 * resets the game if the game reports being suspended. Every command fired on the canvas is
 * forwarded to the game, and the exit command also ends the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class CommandMenu implements CommandListener {
    /**
     * Guards start() so the canvas is shown and the game thread launched only on the first call.
     */
    private boolean started = false;
    private BoxingGame game;
    private Display display;
    private Thread thread;
    /**
     * These are static and shared. commandAction matches exitCommand by reference, so a command
     * built before the last rebuildCommands no longer counts as exit.
     */
    public static Command exitCommand;
    public static Command doneCommand;
    public static Command selectCommand;
    public static Command backCommand;
    public static Command yesCommand;
    public static Command noCommand;
    public static Command menuCommand;
    public static Command pauseCommand;
    public static Command startCommand;
    public static Command skipCommand;
    public static Command okCommand;
    public static Command autoCommand;
    private MIDlet midlet;
    /**
     * Set by the MIDlet constructor to the most recently built menu; the no-argument constructor
     * leaves it unchanged.
     */
    public static CommandMenu instance;

    /**
     * Leaves game, display, MIDlet and commands unset, so only the MIDlet constructor prepares an
     * instance for start(), destroy() or commandAction.
     */
    public CommandMenu() {
    }

    public CommandMenu(MIDlet midlet) {
        instance = this;
        this.started = false;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.game = new BoxingGame(midlet);
        this.thread = new Thread(this.game);
        // Labels come from game strings 72–83 in this order. All share priority 20, so each
        // command's type (EXIT, OK, BACK, SCREEN) is what separates them for the platform.
        exitCommand = new Command(this.game.getString(72), Command.EXIT, 20);
        doneCommand = new Command(this.game.getString(73), Command.OK, 20);
        selectCommand = new Command(this.game.getString(74), Command.OK, 20);
        backCommand = new Command(this.game.getString(75), Command.BACK, 20);
        yesCommand = new Command(this.game.getString(76), Command.OK, 20);
        noCommand = new Command(this.game.getString(77), Command.BACK, 20);
        menuCommand = new Command(this.game.getString(78), Command.SCREEN, 20);
        pauseCommand = new Command(this.game.getString(79), Command.SCREEN, 20);
        startCommand = new Command(this.game.getString(80), Command.OK, 20);
        skipCommand = new Command(this.game.getString(81), Command.SCREEN, 20);
        okCommand = new Command(this.game.getString(82), Command.OK, 20);
        autoCommand = new Command(this.game.getString(83), Command.OK, 20);
        // Registered last, so no command can reach commandAction before every static command
        // exists.
        this.game.setCommandListener(this);
    }

    public final void start() {
        if (!this.started) {
            this.game.setFullScreenMode(true);
            this.display.setCurrent(this.game);
            // A new Thread is created because a Java Thread object can be started only once.
            this.thread = new Thread(this.game);
            this.started = true;
            this.thread.start();
        }
        // Runs on every call, including the first, so calling start() again on a suspended game
        // resets it.
        if (this.game.isSuspended()) {
            this.game.reset();
        }
    }

    public final void destroy() {
        if (this.thread != null) {
            this.thread = null;
        }
        this.midlet.notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d) {
        // Exceptions thrown while shutting down are swallowed, so the command is still passed on
        // to the game below.
        if (c == exitCommand) {
            try {
                this.destroy();
                this.midlet.notifyDestroyed();
            }
            catch (Exception ex) {
            }
        }
        // Every command, exit included, reaches the game so it can react to it as a key.
        this.game.setCommandKey(c);
    }

    /**
     * Uses the same indices, types and priority as the constructor. Displayables holding the old
     * Command objects are not updated here.
     */
    public final void rebuildCommands() {
        exitCommand = new Command(this.game.getString(72), Command.EXIT, 20);
        doneCommand = new Command(this.game.getString(73), Command.OK, 20);
        selectCommand = new Command(this.game.getString(74), Command.OK, 20);
        backCommand = new Command(this.game.getString(75), Command.BACK, 20);
        yesCommand = new Command(this.game.getString(76), Command.OK, 20);
        noCommand = new Command(this.game.getString(77), Command.BACK, 20);
        menuCommand = new Command(this.game.getString(78), Command.SCREEN, 20);
        pauseCommand = new Command(this.game.getString(79), Command.SCREEN, 20);
        startCommand = new Command(this.game.getString(80), Command.OK, 20);
        skipCommand = new Command(this.game.getString(81), Command.SCREEN, 20);
        okCommand = new Command(this.game.getString(82), Command.OK, 20);
        autoCommand = new Command(this.game.getString(83), Command.OK, 20);
    }
}
