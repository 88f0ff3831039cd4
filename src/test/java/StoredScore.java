import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** An earlier session: leaves a high score in the record store "SITCHigh", as GameScreen writes it, and ends. */
public class StoredScore extends MIDlet {

    static int score;

    protected void startApp() {
        try {
            RecordStore store = RecordStore.openRecordStore("SITCHigh", true);
            // Two bytes, big-endian, as Phone.storedHighScore reads them; bits above 16 are lost.
            store.addRecord(new byte[]{(byte) (score >> 8), (byte) score}, 0, 2);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IllegalStateException(e);
        }
        // Ends itself, so Phone can wait for it to go before it starts the game.
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
