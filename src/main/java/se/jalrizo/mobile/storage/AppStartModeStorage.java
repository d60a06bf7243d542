/*
 * Keeps one app start mode, an int with the date it last changed, as a single Floggy record, and
 * caches it in a static field. AppStartMode serializes itself by hand: it writes mode then
 * changeDate, and reading must take them in the same order. getAppStartMode loads the record
 * lazily on first use. setAppStartMode changes the cached object and saves it, so later reads see
 * the new value without going back to storage.
 */
package se.jalrizo.mobile.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.CalendarUtil;

public class AppStartModeStorage {

    /**
     * Cache shared by all callers. It is null until the first getAppStartMode, after which that
     * same object is returned and modified.
     */
    static AppStartMode appStartMode;

    public static class AppStartMode implements Persistable, __Persistable {
        public static int NORMAL = 0;

        public static int AUTOSTART_AND_ALARM = 1;

        public static int AUTOSTART_AND_CLOSE = 2;

        public int mode;

        public Date changeDate;

        /**
         * Record id, read and set by the manager through __getId and __setId. It starts at -1
         * before the object is stored.
         */
        public int __id = -1;

        public int __getId() {
            return __id;
        }

        public void __setId(int id) {
            __id = id;
        }

        /**
         * The record store name is fixed here, so existing stored data is found only while this
         * string stays the same.
         */
        public String getRecordStoreName() {
            return "AppStartModeStorage$AppStartMode";
        }

        /**
         * The field order must match __serialize: an int first, then the date read by
         * SerializationHelper.
         */
        public void __deserialize(byte[] data, boolean isSlim) throws Exception {
            final DataInputStream inputstream = new DataInputStream(new ByteArrayInputStream(data));
            mode = inputstream.readInt();

            changeDate = SerializationHelper.readDate(inputstream);
            inputstream.close();
        }

        public byte[] __serialize() throws Exception {
            final FloggyOutputStream outputstream = new FloggyOutputStream();
            outputstream.writeInt(mode);

            SerializationHelper.writeDate(outputstream, changeDate);
            outputstream.flush();
            return outputstream.toByteArray();
        }

        public void __delete() throws Exception {
        }
    }

    public static void setAppStartMode(int mode) {
        try {
            // The cached object is changed before the save. If the save fails, the cache already
            // holds the new mode and date.
            AppStartMode appStartMode = getAppStartMode();
            appStartMode.mode = mode;
            appStartMode.changeDate = CalendarUtil.getTime();
            PersistableManager.getInstance().save(appStartMode);
        } catch (FloggyException ex) {
            EventLog.addError("Failed to save last session mode.", ex);
        }
    }

    public static AppStartMode getAppStartMode() {
        if (appStartMode == null) {
            loadAppStartMode();
        }
        return appStartMode;
    }

    private static AppStartMode loadAppStartMode() {
        try {
            ObjectSet result = PersistableManager.getInstance().find(AppStartMode.class, null, null);
            // With no stored record, a default object is made with mode 0, the value of NORMAL,
            // and a null changeDate. When records exist, only the first one returned is used.
            if (result.size() == 0) {
                appStartMode = new AppStartMode();
            } else {
                appStartMode = (AppStartMode) result.get(0);
            }
        } catch (FloggyException ex) {
            EventLog.addError("Failed to get start mode.", ex);
            // A lookup failure also falls back to a new default object, so getAppStartMode returns
            // a usable object rather than null.
            appStartMode = new AppStartMode();
        }

        return appStartMode;
    }

}
