/*
 * MIDlet entry point holding the game's shared statics: the GameScreen canvas, the SoundPlayer and
 * the sound and running flags. The first startApp builds, shows and starts the canvas. Later calls
 * only show the same canvas again. pauseApp forwards to GameScreen.pause, and destroyApp clears
 * running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CGame extends MIDlet {

    public static boolean running;
    public static boolean soundOn = true;
    public static SoundPlayer sound;
    public static GameScreen canvas;
    private static CGame midlet;

    public final void startApp() {
        // The midlet identity check tells a first launch apart from a resume after pause.
        if (midlet != this) {
            midlet = this;
            soundOn = true;
            sound = null;
            canvas = new GameScreen();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public final void pauseApp() {
        GameScreen.pause();
    }

    public final void destroyApp(boolean unconditional) {
        running = false;
    }

    public static void initSound() {
        sound = new SoundPlayer();
    }

    /**
     * Relies on startApp having run, since midlet is only assigned there.
     */
    public static void quit() {
        midlet.notifyDestroyed();
    }
}
