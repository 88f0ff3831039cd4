import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** The real MIDlet in MicroEmulator's headless runner, played with the phone's keys: one game a test JVM. */
final class Phone {

    /**
     * Indexed by pose: pose 0 is key "1", 1 is "2", 2 is "3" and the special pose 3 is "5".
     */
    static final String[] POSE_KEYS = {"1", "2", "3", "5"};

    /**
     * Set by waitForMenu; get reads this instance, so nothing works before a start has shown the
     * game.
     */
    private static GameScreen game;

    private Phone() {
    }

    /** Starts the game as a first start, on MicroEmulator's memory record store; gives the states it went through. */
    static List<Integer> start() {
        // The system class loader makes the MIDlet's GameScreen the class this test casts to and
        // reflects on.
        Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
        return waitForMenu();
    }

    /** Starts the game on a record store in which an earlier session left storedScore. */
    static void startWithStoredScore(int storedScore) throws Exception {
        // The file record store lives under user.home, so a fresh directory keeps out scores from
        // earlier runs.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        // A static field, since the runner makes StoredScore itself and takes no arguments for it.
        StoredScore.score = storedScore;
        Headless.main(new String[]{"--rms", "file", "--usesystemclassloader", "StoredScore"});
        // The game starts only after StoredScore has written its record and ended.
        waitFor("the earlier session to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof StoredScore), 10);
        Headless.main(new String[]{"--rms", "file", "--usesystemclassloader", "GameMIDlet"});
        waitForMenu();
    }

    private static List<Integer> waitForMenu() {
        List<Integer> states = new ArrayList<Integer>();
        waitFor("the game", () -> display().getCurrent() instanceof GameScreen, 10);
        game = (GameScreen) display().getCurrent();
        waitFor("the main menu", () -> {
            int state = get("gameState");
            // Only changes are kept, so the list is the order of states seen; a state shorter than
            // one 10 ms poll can be missed.
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
            // State 5 is the menu, and menuDirty 0 means it is fully drawn.
            return state == 5 && (int) get("menuDirty") == 0;
        }, 20);
        return states;
    }

    /** Presses and releases a key of the phone: "1", "2", "3", "5", "UP", "DOWN", "SELECT", "SOFT1", ... */
    static void press(String key) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object button : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) button).getName().equals(key)) {
                input.buttonPressed((J2SEButton) button, '\0');
                // The game loop needs frames to see the key down, then up. Callers read fields
                // right after press returns, so they rely on the second sleep too.
                sleep(150);
                input.buttonReleased((J2SEButton) button, '\0');
                sleep(150);
                return;
            }
        }
        // A name that matches no button fails the test.
        fail("no key " + key);
    }

    /** Moves the menu's highlight to item and chooses it with FIRE. */
    static void choose(int item) {
        // DOWN is pressed once per poll until the highlight arrives; the menu wraps, so every item
        // can be reached.
        waitFor("menu item " + item, () -> {
            if ((int) get("menuSelection") == item) {
                return true;
            }
            press("DOWN");
            return false;
        }, 5);
        press("SELECT");
    }

    /** Waits for a new head in play and gives its pose: 0, 1, 2, or 3 for the special pose. */
    static int head() {
        // hitFlash must be off, so a head that was just answered is not taken for a new one.
        waitFor("a head", () -> (int) get("gameState") == 20 && (boolean) get("actionActive")
                && !(boolean) get("hitFlash"), 20);
        return get("pendingAction");
    }

    /** Waits for a head of pose 0, 1 or 2, letting special poses go by. */
    static int normalHead() {
        int pose;
        while ((pose = head()) == 3) {
            letGo();
        }
        return pose;
    }

    /** Waits for a head of the special pose, answering others only to keep the bar from emptying or filling. */
    static void specialHead() {
        int pose;
        while ((pose = head()) != 3) {
            // Under 50 the head is answered, to keep the bar from emptying. Otherwise it is let
            // go, so the bar does not fill and end the stage.
            if ((int) get("health") < 50) {
                answer(pose);
            } else {
                letGo();
            }
        }
    }

    static void answer(int pose) {
        press(POSE_KEYS[pose]);
    }

    static void answerWrongly(int pose) {
        // Always another pose's key: pose 3 gives "1".
        press(POSE_KEYS[(pose + 1) % 4]);
    }

    static void letGo() {
        waitFor("the head to go", () -> !(boolean) get("actionActive"), 3);
    }

    /** Answers every head with its key until the bar is full. */
    static void fillTheBar() {
        while (!(boolean) get("hitPowerFull")) {
            answer(head());
        }
    }

    /** Answers every head wrongly until the bar is empty and the player flops. */
    static void flop() {
        while ((int) get("gameState") == 20) {
            // A flop leaves state 20, and no key is pressed after that.
            waitFor("a head or the flop", () -> (int) get("gameState") != 20 || (boolean) get("actionActive"), 5);
            if ((int) get("gameState") == 20) {
                answerWrongly(get("pendingAction"));
            }
        }
    }

    /** Pages through the text boxes on show, a key at a time, until done holds. */
    static void pageThroughBoxes(BooleanSupplier done) {
        waitFor("the boxes to close", () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            int phase = get("textPhase");
            // Only phases 1 to 3 take a key. The first press shows the whole page and the next
            // turns it; done is checked before each press.
            if (phase >= 1 && phase <= 3) {
                press("0");
            }
            return false;
        }, 30);
    }

    /** The animation state of sprites[sprite]; -1 hides it. */
    static int spriteState(int sprite) {
        return ((byte[]) get("spriteAnim"))[sprite];
    }

    /**
     * The text box on show from a box list: "clearBoxes" the stage-clear boxes, "introBoxes" the story, "gameOverBoxes"
     * game over.
     */
    static int box(String boxes) {
        // Row 0 of the list, at the box now selected.
        return ((byte[][]) get(boxes))[0][(int) get("selectedIndex")];
    }

    static void show(Displayable displayable) {
        display().setCurrent(displayable);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameScreen game() {
        return game;
    }

    /** Whether row y of the phone's screen holds a pixel of colour rgb. */
    static boolean rowHas(int y, int rgb) {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage();
        // Scans x from 0 to 127, the screen width this relies on.
        for (int x = 0; x < 128; x++) {
            // The mask drops alpha, so rgb is given without it.
            if ((screen.getRGB(x, y) & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** The score that the record store "SITCHigh" holds. */
    static int storedHighScore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SITCHigh", false);
        // The store must already exist (false creates none) and hold a record; only the first is
        // read.
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // Big-endian, as StoredScore writes it: bytes 0x10, 0xE1 give 4321.
        return (record[0] & 0xff) << 8 | record[1] & 0xff;
    }

    /** A field of the running GameScreen. */
    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(game);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test.
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition may run many times before the deadline, so a side effect inside it, such
        // as a press, repeats.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited " + seconds + " s for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
