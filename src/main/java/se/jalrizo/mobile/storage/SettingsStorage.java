/*
 * Reads and writes the application's StoredSettings through Floggy, and the shared instance comes
 * from the running TmMIDlet. getStoredSettings falls back to a new StoredSettings when nothing is
 * stored. It does the same when the load fails, after it has wiped all stored settings.
 */
package se.jalrizo.mobile.storage;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.StoredSettings;

public class SettingsStorage {

    public static SettingsStorage get() {
        return TmMIDlet.get().getSettingsStorage();
    }

    public SettingsStorage() {
    }
    public StoredSettings getStoredSettings() {
        try {
            ObjectSet result = PersistableManager.getInstance().find(StoredSettings.class, null, null);
            if (result.size() > 0) {
                return (StoredSettings) result.get(0);
            }
        } catch (Exception e) {
            EventLog.addError("Failed to get settings.", e);
            deleteAllStoredSettings();
        }
        return new StoredSettings();
    }
    /**
     * Only FloggyException is caught and logged, so other exceptions reach the caller. Unlike
     * storeSessionSettings, this does not clear existing records first.
     */
    public void setSettings(StoredSettings settings) {
        try {
            PersistableManager.getInstance().save(settings);
            EventLog.add("Saved settings.");
        } catch (FloggyException e) {
            EventLog.addError("Failed to save settings.", e);
        }
    }

    public void deleteAllStoredSettings() {
        try {
        	EventLog.add("Removing all stored settings...");
            PersistableManager.getInstance().deleteAll(StoredSettings.class);
        } catch (Exception e) {
            EventLog.addError("Failed to remove all stored settings.", e);
        }
    }
}
