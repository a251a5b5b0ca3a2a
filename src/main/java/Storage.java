import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's settings, its saved records and the last menu choice. Each record store holds one
 * record; settings are kept in the store "settings".
 */
public final class Storage {
	private static final String SETTINGS_STORE = "settings";
	private static final int SETTING_COUNT = 8;

	/**
	 * Valid indexes are 0..7. Other indexes throw in getSetting, setSetting and storeSetting.
	 */
	private static int[] settings = new int[SETTING_COUNT];
	private static String pendingName;
	private static ByteArrayOutputStream pendingBytes;
	static int event;
	public static int selectedItem;
	static MenuFlow menuFlow;

	/**
	 * Reads the settings stored at the last run; missing ones are 0.
	 */
	static void loadSettings() {
		// Cleared first, so a missing store leaves every setting at 0.
		settings = new int[SETTING_COUNT];
		DataInputStream in = openInput(SETTINGS_STORE);
		if (in != null) {
			try {
				for (int index = 0; index < SETTING_COUNT; ++index) {
					settings[index] = in.readInt();
				}
				in.close();
			} catch (Exception ex) {
				// A short or corrupt record leaves the remaining settings at 0.
			}
		}
	}

	public static int getSetting(int index) {
		return settings[index];
	}

	/**
	 * Changes only the running value. storeSetting also writes it to the store.
	 */
	public static void setSetting(int index, int value) {
		settings[index] = value;
	}

	public static void storeSetting(int index, int value) {
		settings[index] = value;
		// Rewrites all eight settings, 32 bytes, as one record.
		DataOutputStream out = openOutput(SETTINGS_STORE);
		try {
			for (int idx = 0; idx < SETTING_COUNT; ++idx) {
				out.writeInt(settings[idx]);
			}
			commit();
		} catch (Exception ex) {
			// The running value is kept even when it cannot be saved.
		}
	}

	/**
	 * The record of store `name`, or null when there is none.
	 */
	public static DataInputStream openInput(String name) {
		RecordStore store = null;
		try {
			// With false a missing store throws instead of being created, and it reads as null.
			store = RecordStore.openRecordStore(name, false);
			// Only record 1 is used. MIDP's getRecord returns null for a record with no data, so
			// an empty record also reads as none.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception ex) {
			return null;
		} finally {
			// Runs after the bytes are already copied into the returned stream.
			close(store);
		}
	}

	/**
	 * A stream whose bytes `commit` writes as the record of store `name`.
	 */
	public static DataOutputStream openOutput(String name) {
		// Only one write can be pending. A second openOutput before commit drops the first one's
		// bytes.
		pendingName = name;
		pendingBytes = new ByteArrayOutputStream();
		return new DataOutputStream(pendingBytes);
	}

	public static void commit() throws Exception {
		if (pendingName != null) {
			String name = pendingName;
			// Cleared before writing, so a failed write is not repeated by a later commit. A
			// commit with nothing pending does nothing.
			pendingName = null;
			writeRecord(name, pendingBytes.toByteArray());
		}
	}

	private static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// A new store's first addRecord gets id 1. After that, record 1 is overwritten.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
				// Nothing is pending on a store once its record is written.
			}
		}
	}

	public static int currentEvent() {
		return event;
	}

	/**
	 * Shows framework screen `screen`.
	 */
	public static void enterState(int screen) {
		menuFlow.showScreen(screen);
	}
}
