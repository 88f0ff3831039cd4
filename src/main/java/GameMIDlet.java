/*
 * Creates one GameScreen on the first startApp and shows it on every start; quit ends the MIDlet,
 * while pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    private GameScreen gameScreen;

    protected void startApp() {
        // startApp can run again after a pause, so the screen is built once and then reused.
        if (gameScreen == null) {
            gameScreen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        notifyDestroyed();
    }
}
