/*
 * Keeps log items in a private MIDP record store, each record being one LogItem written by
 * externalize and read back by internalize. Deletion takes two phases: deleteLogItem and
 * deleteAllLogItems rewrite records with DELETED status, getRecordCount and getLogItem skip such
 * records, and commit removes them from the store. A caller that drains the log reads one pending
 * item with getLogItem, marks its id deleted, repeats, then calls commit. Each method opens and
 * closes the store itself and logs failures instead of throwing them. A static battery status is
 * kept alongside but never touches the store.
 */
package se.calbevel.phone.core.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import se.calbevel.phone.core.util.FileLogger;

/**
 *
 * A class used to store, read and delete <i>LogItem</i> records in the event log
 * see <br><code>se.calbevel.phone.core.data.LogItem</code> for more information
 * @see LogItem
 *
 */

public class EventLog{
    /**
     * Event codes stored in log items; values 3 and 7 through 11 have no constant in this class.
     */
    public static final int EVENT_UNLOCK = 0;
    public static final int EVENT_LOCK = 1;
    public static final int EVENT_LEAVE = 2;
    public static final int EVENT_PHONE_UPDATED = 4;
    public static final int EVENT_LOCK_UPDATED = 5;
    public static final int EVENT_ARRIVE = 6;
    public static final int EVENT_TEST_COVERAGE = 12;
    public static final int EVENT_TMP_KEY_USED = 13;
    public static final int EVENT_PASS_THRU_USED = 14;
    public static final int EVENT_BATTERY_CHANGE = 15;
    public static final int EVENT_LOCK_SETTINGS = 16;
    /**
     * Shared across all callers; stays 0 until setBatteryStatus is called.
     */
    private static int batteryStatus = 0;
    public static final String logStoreName = "Eventlog";
    public static final int VERSION = 2;

    /**
     *
     * Saves one log item to the event log
     *
     * @param pLogItem The log item to save
     */
    public static void saveLogItem(LogItem pLogItem) {
        try {
            // The create flag makes the first save create the store; private auth mode and
            // writable access are fixed here and repeated in every method.
            RecordStore logStore = RecordStore.openRecordStore(logStoreName, true, RecordStore.AUTHMODE_PRIVATE, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteArrayOutputStream);

            pLogItem.externalize(output);
            // Each record is exactly one serialized item; both toByteArray calls return copies of
            // the same bytes, so offset 0 and the length match.
            logStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);

            logStore.closeRecordStore();

        } catch (Exception e) {
            // Failures are only logged, so a caller cannot tell that the item was not saved.
            FileLogger.logMsg("Kan ej lagra i Eventlog : " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }
    }

    /**
     *
     * Goes trough the event log and counts all items that are not marked as deleted
     *
     * @return The number of items not marked as deleted
     */
    public static int getRecordCount() {
        int result = 0;

        try {
            // Because the store is created if missing, an absent log counts as 0 items.
            RecordStore logStore = RecordStore.openRecordStore(logStoreName, true, RecordStore.AUTHMODE_PRIVATE, true);
            // With no filter or comparator, MIDP gives no order guarantee for the records.
            RecordEnumeration artEnumeration = logStore.enumerateRecords(null, null, false);

            byte[] bytes = null;
            // One LogItem is reused; internalize overwrites its fields for each record.
            LogItem logItem = new LogItem();

            while (artEnumeration.hasNextElement()) {
                bytes = logStore.getRecord(artEnumeration.nextRecordId());
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

                logItem.internalize(new DataInputStream(byteArrayInputStream));

                // status 1 marks a deleted item
                if (logItem.getStatus() != LogItem.DELETED) {
                    result++;
                }

            }

            artEnumeration.destroy();
            logStore.closeRecordStore();

        } catch (Exception e) {
            FileLogger.logMsg("Exception getRecordCount() in Eventlog : " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }

        // On an exception the partial count is returned, e.g. two normal records read before a
        // third fails to parse gives 2.
        return result;
    }

    /**
     *
     * Callers needs to store the data from the parameter. This function can't be used to
     * get more than one log item
     *
     * @param pLogItem A log item that receives the data
     * @return -1 = if no item is pending or something went wrong
     */
    public static int getLogItem(LogItem pLogItem) {
        // -1 means both "nothing pending" and "error".
        int recordId = -1;

        try {
            RecordStore logStore = RecordStore.openRecordStore(logStoreName, true, RecordStore.AUTHMODE_PRIVATE, true);
            RecordEnumeration artEnumeration = logStore.enumerateRecords(null, null, false);

            // Reads records until one has NORMAL status; e.g. a deleted record followed by a
            // normal one returns the normal one's id, while only deleted records end at -1.
            do {
                if (!artEnumeration.hasNextElement()) {
                    recordId = -1;
                    break;
                }

                // Set before parsing so that, when the loop ends on a NORMAL item, this is that
                // item's id.
                recordId = artEnumeration.nextRecordId();
                byte[] bytes = logStore.getRecord(recordId);

                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                DataInputStream inputStream = new DataInputStream(byteArrayInputStream);
                // The caller's item is overwritten each pass, so after a -1 it may hold data from
                // a deleted record; check the return value first.
                pLogItem.internalize(inputStream);

            } while (pLogItem.getStatus() != LogItem.NORMAL);

            artEnumeration.destroy();
            logStore.closeRecordStore();

        } catch (Exception e) {
            // Any id already found is discarded, so a failed close also reports -1.
            recordId = -1;
            FileLogger.logMsg("Exception getLogItem() in Eventlog : " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }

        return recordId;
    }

    /**
     *
     * Deletes one item in the event log
     *
     * @param recordId An existing record Id, which will be deleted
     *                 Delete is done by updating the status to deleted, need to commit after
     */
    public static void deleteLogItem(int recordId) {
        // Marks one record deleted by reading it, changing the status and writing it back with
        // setRecord under the same id; the space is freed only by commit.
        try {
            LogItem logItem = new LogItem();

            RecordStore logStore = RecordStore.openRecordStore(logStoreName, true, RecordStore.AUTHMODE_PRIVATE, true);

            // An id that does not exist makes getRecord throw, which is caught and logged below.
            byte[] bytes = logStore.getRecord(recordId);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            DataInputStream inputStream = new DataInputStream(byteArrayInputStream);

            logItem.internalize(inputStream);
            logItem.setStatus(LogItem.DELETED);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteArrayOutputStream);

            logItem.externalize(output);

            logStore.setRecord(recordId, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);

            logStore.closeRecordStore();

        } catch (Exception e) {
            FileLogger.logMsg("Kan ej radera i:Eventlog : " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }
    }

    /**
     * Applies the same read, mark and rewrite as deleteLogItem to every record, including ones
     * already deleted.
     */
    public static void deleteAllLogItems(){

        int recordId;

        try{
            LogItem logItem = new LogItem();

            RecordStore logStore = RecordStore.openRecordStore(logStoreName, true, RecordStore.AUTHMODE_PRIVATE, true);
            RecordEnumeration artEnumeration = logStore.enumerateRecords(null, null, false);

            // The enumeration does not track changes, so rewriting records here does not disturb
            // the iteration.
            while(artEnumeration.hasNextElement()){
                recordId = artEnumeration.nextRecordId();

                byte[] bytes = logStore.getRecord(recordId);

                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                DataInputStream inputStream = new DataInputStream(byteArrayInputStream);

                logItem.internalize(inputStream);
                logItem.setStatus(LogItem.DELETED);

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(byteArrayOutputStream);

                logItem.externalize(output);
                logStore.setRecord(recordId, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            logStore.closeRecordStore();
        }
        catch(Exception e){
            FileLogger.logMsg("Kan ej radera i:Eventlog : " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
            return;
        }
    }

    /**
     * Removes all items marked as deleted from the record store
     */
    public static void commit() {
        // Physically removes records left with DELETED status; call it after the deletions.
        int recordId;

        try{
            LogItem logItem = new LogItem();

            RecordStore logStore = RecordStore.openRecordStore(logStoreName, true, RecordStore.AUTHMODE_PRIVATE, true);
            RecordEnumeration artEnumeration = logStore.enumerateRecords(null, null, false);

            while(artEnumeration.hasNextElement()){
                recordId = artEnumeration.nextRecordId();

                byte[] bytes = logStore.getRecord(recordId);

                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                DataInputStream inputStream = new DataInputStream(byteArrayInputStream);

                logItem.internalize(inputStream);
                // Only DELETED records are removed; NORMAL and any other status stay.
                if(logItem.getStatus() == LogItem.DELETED){
                    // The enumeration holds its own set of ids, so removing the current record
                    // does not break the remaining iteration.
                    logStore.deleteRecord(recordId);
                }
            }
            artEnumeration.destroy();
            logStore.closeRecordStore();
        }
        catch(Exception e){
            FileLogger.logMsg("Exception getLogRecord in Eventlog : " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
            return;
        }
    }

    /**
     * Each read is logged at INFO under the Bluetooth area.
     */
    public static int getBatteryStatus(){
        FileLogger.logMsg("Batteristatus = " + Integer.toString(batteryStatus), FileLogger.AREA_BT, FileLogger.INFO);
        return batteryStatus;
    }

    /**
     * Stores the new value before logging it, so the log line shows the value just set.
     */
    public static void setBatteryStatus(int batteryStatus) {
        EventLog.batteryStatus = batteryStatus;
        FileLogger.logMsg("Batteristatus = " + Integer.toString(batteryStatus), FileLogger.AREA_BT, FileLogger.INFO);
    }


}
