/*
 * Keeps the profile as statics and stores it as five ints in record 1 of the store, in the order
 * options, currentLevel, hasSave, savedLevel, flags; load and refresh must use the same order.
 * load resets everything to a new profile before reading, so a missing record leaves the defaults.
 * Both end by rebuilding the status line, which needs labels to be loaded first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved game: one record in the record store "progress".
 */
public class Progress {

	/** Bit 0x80000000: tutorial done. */
	public static int options;
	public static int currentLevel;
	/** Saves made. */
	public static int hasSave;
	/** The object of the last save. */
	public static int savedLevel;
	/**
	 * Lines of /labels.txt; only labels[0] is used here.
	 */
	public static String[] labels;
	/** The HUD's second line. */
	public static String statusText;

	/** Reads the record, or starts a new profile (sound on). */
	public static void load() {
		options = 0;
		currentLevel = 0;
		hasSave = 0;
		savedLevel = 0;
		// A new profile starts with flags 64, sound on.
		GMIDlet.flags = 64;
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0) {
				// Record ids start at 1, so the first record refresh adds is the one read here.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				options = in.readInt();
				currentLevel = in.readInt();
				hasSave = in.readInt();
				savedLevel = in.readInt();
				// If the read fails part way, the fields already read keep their record values and
				// the rest keep the defaults set above.
				GMIDlet.flags = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// no readable record: a new profile
		}
		refresh(false);
	}

	/** Updates the status line and, with save, writes the record. */
	public static void refresh(boolean save) {
		// Label "Level" and level 3 give "Level 3".
		statusText = labels[0] + " " + currentLevel;
		if (!save)
			return;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(options);
			out.writeInt(currentLevel);
			out.writeInt(hasSave);
			out.writeInt(savedLevel);
			out.writeInt(GMIDlet.flags);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("progress", true);
			// The first save adds the record and later saves overwrite it, so the store holds a
			// single record.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			// the game goes on unsaved
		}
	}
}
