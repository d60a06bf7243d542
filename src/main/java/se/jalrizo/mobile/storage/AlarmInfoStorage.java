/*
 * Stores AlarmInfo records through Floggy's PersistableManager and reads them back by storage id,
 * by operator or by age. Every method catches the library's failures and logs them, so callers get
 * null, an empty Vector or no effect instead of an exception. Listing alarms has a side effect: if
 * reading fails for any reason, all stored AlarmInfo records are deleted. The inner Filter and
 * Comparator classes hold the query rules that find applies record by record.
 */
package se.jalrizo.mobile.storage;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Comparator;
import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm800.data.AlarmInfo;

public class AlarmInfoStorage {
    /**
     * Returns the instance held by TmMIDlet instead of creating one.
     */
    public static AlarmInfoStorage get() {
        return TmMIDlet.get().getAlarmInfoStorage();
    }

    public void storeAlarmInfo(AlarmInfo alarmInfo) {
        try {
            PersistableManager manager = PersistableManager.getInstance();
            // A failed save is only logged, so the caller cannot tell it apart from a successful
            // one.
            manager.save(alarmInfo);
        } catch (FloggyException ex) {
            EventLog.addError("Failed to save alarm", ex);
        }
    }

    public void deleteOldEntries(Date dateTimeLimit) throws IOException {
        try {
            // Only completed alarms registered before the limit are matched. No comparator is
            // given, so they are deleted in whatever order find returns them.
            ObjectSet entries = PersistableManager.getInstance().find(AlarmInfo.class, new OldAlarmFilter(dateTimeLimit), null);

            for (int i = 0; i < entries.size(); i++) {
                AlarmInfo ai = (AlarmInfo) entries.get(i);
                PersistableManager.getInstance().delete(ai);
            }
        } catch (Exception ex) {
            EventLog.addError("Failed to delete old alarms.", ex);
        }
    }

    public Vector getLightAlarms(String operator) {
        try {
            PersistableManager manager = PersistableManager.getInstance();
            // Matches alarms of one operator, sorted newest first by AlarmRegisteredComparator.
            // The Vector is presized to the match count and filled in that order.
            ObjectSet alarms = manager.find(AlarmInfo.class, new OperatorFilter(operator), new AlarmRegisteredComparator(), true);

            Vector alarmList = new Vector(alarms.size());
            for (int i = 0; i < alarms.size(); i++) {
                alarmList.addElement(alarms.get(i));
            }

            return alarmList;
        } catch (Exception ex) {
            EventLog.addError("Failed to get alarms.", ex);
            // Reading failed; delete all alarmInfo-entries.
            deleteAllAlarms();
            return new Vector();
        }
    }

    public AlarmInfo getAlarm(int storageId) {
        try {
            PersistableManager manager = PersistableManager.getInstance();

            AlarmInfo ai = new AlarmInfo();
            // Loads the record with this storage id into a fresh object. On any failure null is
            // returned, so callers must check for it.
            manager.load(ai, storageId);
            return ai;
        } catch (Exception ex) {
            EventLog.addError("Failed to get alarm.", ex);
        }
        return null;
    }

    public void deleteAllAlarms() {
        try {
            EventLog.add("Removing all alarms...");
            PersistableManager.getInstance().deleteAll(AlarmInfo.class);
        } catch (FloggyException ex) {
            EventLog.addError("Failed to delete all stored alarms.", ex);
        }
    }

    public void deleteAlarmInfo(AlarmInfo lai) {
        try {
            EventLog.add("Removing LightAlarmInfo...");
            PersistableManager.getInstance().delete(lai);
        } catch (FloggyException ex) {
            EventLog.addError("Failed to delete LightAlarmInfo.", ex);
        }
    }
    
 // Inner filter-classes.

    class AlarmNrFilter implements Filter {
        String alarmNr;

        AlarmNrFilter(String alarmNr) {
            this.alarmNr = alarmNr;
        }

        public boolean matches(Persistable persistable) {
            AlarmInfo ai = (AlarmInfo) persistable;
            return this.alarmNr.equals(ai.getAlarmNr());
        }
    }

    class OldAlarmFilter implements Filter {
        java.util.Date dateTimeLimit;

        OldAlarmFilter(java.util.Date dateTimeLimit) {
            this.dateTimeLimit = dateTimeLimit;
        }

        public boolean matches(Persistable persistable) {
            AlarmInfo ai = (AlarmInfo) persistable;
            // The time comparison is strict. With a limit of 5000 ms, a Completed alarm registered
            // at 4999 matches and one at 5000 does not. Alarms with any other status are kept
            // regardless of age.
            return "Completed".equals(ai.getStatus()) && ai.getTimeRegistered().getTime() < this.dateTimeLimit.getTime();
        }
    }

    class OperatorFilter implements Filter {
        String operator;

        OperatorFilter(String operator) {
            this.operator = operator;
        }

        public boolean matches(Persistable persistable) {
            AlarmInfo ai = (AlarmInfo) persistable;
            // equals is called on the stored alarm's operator. A null argument therefore matches
            // nothing, while a stored alarm whose operator is null throws.
            return ai.getOperator().equals(this.operator);
        }
    }

    class AlarmRegisteredComparator implements Comparator {
        public int compare(Persistable persistable1, Persistable persistable2) {
            AlarmInfo alarm1 = (AlarmInfo) persistable1;
            AlarmInfo alarm2 = (AlarmInfo) persistable2;
            // Returns 1 when the first alarm is older, which puts newer alarms first. Alarms
            // registered at 1000 and 2000 compare as 1, so the 2000 alarm is listed first; equal
            // times give 0.
            if (alarm1.getTimeRegistered().getTime() < alarm2.getTimeRegistered().getTime()) {
                return 1;
            }
            if (alarm1.getTimeRegistered().getTime() > alarm2.getTimeRegistered().getTime()) {
                return -1;
            }
            return 0;
        }
    }
    
}
