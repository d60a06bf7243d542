package se.calbevel.phone.core.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RijndaelEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.kobjects.base64.Base64;

import se.calbevel.phone.core.bt.Util;
import se.calbevel.phone.core.util.Constants;
import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;
import se.calbevel.phone.core.web.ActivationPackage;

/**
 * Holds the device state: persisted settings and activation package, group data loaded from one of
 * two alternating stores, temporary keys, seeds and the login session.
 */
public final class Model {

    private ActivationPackage activationPackage;

    private int storeRevision;

    private int settingsFlags;
    private int syncInterval;

    private String statusText;

    private long lastUpdateCheckTime; // time of the last update check

    private static String coreId = "CORE-";

    private boolean externalSystem; // caretakers are correlated with an external id

    public boolean isEmulator;

    private int unusedCounter;
    private String localBtAddress;

    // keeps the current lock's address
    private byte[] currentLockAddr;

    // The datastore name where the data can be read
    private String dataKey;

    // Contains the groups, each with its lock, user, caretaker and external id lists
    private GroupEntryList groupData;

    // Current access level for the user
    private int accessLevel;

    // User name and password
    private String userName;
    private String passWord;

    private UserItem currentUser;

    // Contains the caretaker/lock entries
    private Vector activeCareTakers;

    // Is data valid?
    private boolean valid;
    
    private boolean loggedIn;

    // the current lock item object
    private LockItem currentLock;

    private boolean passThruWasUsed;
    private boolean tmpKeyWasUsed;

    // the temporary keys
    private ActiveKeyList tmpKeys;

    // the random seeds
    private byte[] seeds;

    // have we gotten the flag that seeds are used?
    private boolean seedsSupported;

    private boolean dirty;

    /**
     * Initializes the model instance
     */
    public Model(String deviceId, String coreNumber, boolean emulator) {
        lastUpdateCheckTime = 0;

        dirty = false;
        userName = "";
        loggedIn = false;
        settingsFlags = 2;
        statusText = "";
        // coreId is static, so the core number appended here is shared by all instances. With core
        // number "3" it reads "CORE-3".
        coreId = coreId + coreNumber;
        localBtAddress = deviceId;
        externalSystem = true;
        isEmulator = emulator;
        unusedCounter = 0;
        activationPackage = new ActivationPackage();
        accessLevel = Constants.UserLevelLoggedOut; // all other bits are cleared
        groupData = new GroupEntryList(false);
        activeCareTakers = new Vector();
        tmpKeys = new ActiveKeyList();
        seeds = new byte[352];
        seedsSupported = true;
        tmpKeyWasUsed = false;
        passThruWasUsed = false;
        currentLockAddr = null;

        // The default store is set before readSettings, which replaces it with the persisted key.
        // validate must come after, so groups load from the store the last commit chose.
        dataKey = "Calbevel_Data_1";
        readSettings();
        validate(dataKey);
    }

    /**
     * Reads the stored settings from the record store.
     */
    private void readSettings() {

        byte[] theSetting;
        ByteArrayInputStream bais;
        DataInputStream dis;
        RecordStore rms = null;

        try {
            rms = RecordStore.openRecordStore("Calbevel_Settings", true, RecordStore.AUTHMODE_PRIVATE, true);
            int nRecords = rms.getNumRecords();
            if (nRecords == 0) {
                dataKey = "Calbevel_Data_1";
            } else {
                theSetting = rms.getRecord(1);
                bais = new ByteArrayInputStream(theSetting);
                dis = new DataInputStream(bais);

                // Field order must match saveSettings exactly. For any version other than 10
                // nothing more is read and the constructor defaults stay, including dataKey
                // "Calbevel_Data_1".
                int version = dis.readInt();
                if (version == 10) {
                    dataKey = dis.readUTF();
                    storeRevision = dis.readInt();
                    settingsFlags = dis.readInt();
                    syncInterval = dis.readInt();
                    statusText = dis.readUTF();
                    lastUpdateCheckTime = dis.readLong();

                    activationPackage.internalize(dis);
                } else {
                    FileLogger.logMsg("Unknown settings version", FileLogger.AREA_DATA, FileLogger.ERROR);
                }
            }

        } catch (Exception ex) {
            FileLogger.logMsg("Error in readSettings(): " + ex.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }

    }

    private void saveSettings() {

        try {
            RecordStore rms = RecordStore.openRecordStore("Calbevel_Settings", true, RecordStore.AUTHMODE_PRIVATE, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Version
            dos.writeInt(10);

            dos.writeUTF(dataKey);
            dos.writeInt(storeRevision);
            dos.writeInt(settingsFlags);
            dos.writeInt(syncInterval);
            dos.writeUTF(statusText);
            dos.writeLong(lastUpdateCheckTime);

            // Written last, matching readSettings, which reads it after the timestamp.
            activationPackage.externalize(dos);

            // A new record store gives its first record id 1, the id readSettings reads and the
            // update below overwrites.
            if (rms.getNumRecords() == 0) {
                rms.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rms.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            }
            rms.closeRecordStore();

        } catch (Exception ex) {
            FileLogger.logMsg("Error in saveSettings(): " + ex.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }
    }

    public static String getCoreVersion() {
        return coreId;
    }

    /**
     * If we has performed a Registration we have the info needed for the web service
     * calls
     * @return true if the registration data is present
     */
    public final boolean isRegistered() {

        boolean retval;

        // All three decoded values must be non-empty; a value that fails to decode counts as
        // missing.
        retval = (!getSystemVersion().equalsIgnoreCase("") && !getDatabaseIdentifier().equalsIgnoreCase("") && !getWebServiceUrl().equalsIgnoreCase(""));
        return retval;

    }

    public final boolean isLoggedIn() {

        return loggedIn;
    }
    

    public final String getWebServiceUrl() {
        return safeDecode(activationPackage.WebserviceURL) + "/integrationlayer.asmx";
    }

    public final String getDatabaseIdentifier() {
        return safeDecode(activationPackage.DatabaseIdentifier);
    }

    public final String getSystemVersion() {
        return safeDecode(activationPackage.SystemVersion);
    }

    public final int getProtocolVersion() {
        int version;
        String theSystemVersion = getSystemVersion();

        // Matching is on the suffix and is case-sensitive. A version ending "V6" gives 6 and "V5"
        // gives 5; anything else, including "" from a failed decode, gives 4.
        if (theSystemVersion.endsWith("V6")) {
            version = 6;
        } else if (theSystemVersion.endsWith("V5")) {
            version = 5;
        } else {
            version = 4;
        }

        return version;
    }

    public final int getLogoutTime() {
        int retval;
        try {
            // Group file version 7 and up carries the time in the first group; older data takes it
            // from the activation package. Any failure, such as no group loaded or an unparsable
            // value, gives 60.
            if (groupData.getHeader().getVersion() >= 7) {
                GroupEntry ge = (GroupEntry) groupData.getItems().elementAt(0);
                retval =  ge.getAutoLogOutTime();
            }
            else {
                retval =  Integer.parseInt(safeDecode(activationPackage.AutoLogoutTime));
            }
        } catch (Exception e) {
            retval = 60;
            FileLogger.logMsg("Error in getLogoutTime(): " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }
        return retval;
    }

    public final String getLocalBTAddress() {
        return localBtAddress;
    }

    public final int getConnRetries() {
        return 0;
    }

    public final String getUserName() {
        return userName;
    }

    public final String getPassWord() {
        return passWord;
    }

    public final String getDataKey() {
        return dataKey;
    }

    public final String getFreeStore() {
        String retval;

        // The two data stores alternate, and this returns whichever is not active. Any key other
        // than "Calbevel_Data_1" maps to "Calbevel_Data_1".
        if (!dataKey.equals("Calbevel_Data_1")) {
            retval = "Calbevel_Data_1";
        } else {
            retval = "Calbevel_Data_2";
        }

        return retval;
    }

    public final String getDataStore() {
        return "Calbevel_Data";
    }

    public final String getCurrentLockAddr() {
        String retval;

        if (currentLockAddr != null) {
            retval = Util.addressToHex(currentLockAddr);
        } else {
            retval = "";
        }

        return retval;
    }

    public final String getCurrentLockSeeds() { 
        // Encodes the whole array; before storeSeeds this is the 352-byte array from the
        // constructor.
        return Base64.encode(seeds);
    }

    public final Vector getActiveCareTakers() {
        return activeCareTakers;
    }

    public final boolean isExternalSystem() {
        return externalSystem;
    }

    public final boolean isCTListHidden() {
        GroupEntry ge = (GroupEntry) groupData.getItems().elementAt(0);

        return ge.isCTListHidden();
    }

    /**
     * Returns the first caretaker entry with this lock address. Below protocol 6 it is returned as
     * stored. From 6 on, the lock must also be in the first group's lock list, and a new item is
     * built with that lock's flags and type. Returns null when nothing matches.
     */
    public final CareTakerLockItem lookupCaretaker(byte[] lockAddr) {
        Vector v = activeCareTakers;
        int n = v.size();

        for (int i = 0; i < n; i++) {
            CareTakerLockItem ctli = (CareTakerLockItem) v.elementAt(i);
            if (Util.compareAddress(ctli.getLockBTAddress(), lockAddr)) {
                if (getProtocolVersion() < 6) {
                    return ctli;
                }
                GroupEntry ge = (GroupEntry) groupData.getItems().elementAt(0);
                int x = ge.getLockList().findItem(ctli.getLockBTAddress());
                if (x == Constants.KErrNotFound) {
                    /*
                     * If we didn't find the lock in our lock list then this CT Lock item is invalid
                     * for now and I continue the search
                     */
                    continue;
                }
                /*
                 * Ok, we have found the lock and will construct a CTLockItem that we'll return
                 */
                LockItem li = (LockItem) ge.getLockList().getItems().elementAt(x);
                CareTakerLockItem tmp = new CareTakerLockItem();
                tmp.setLockBTAddress(ctli.getLockBTAddress());
                tmp.setCareTakerName(ctli.getCareTakerName());
                tmp.setLockFlags(li.getFlags());
                tmp.setLockType(li.getLockType());
                if (isExternalSystem()) {
                    CareTakerList ctl = ge.getCareTakerList();
                    int ctItem = ctl.findItem(ctli.getLockBTAddress());
                    if (ctItem != Constants.KErrNotFound) {
                        CareTakerItem ct = (CareTakerItem) ctl.getItems().elementAt(ctItem);
                        ExternalIdList eil = ge.getExternalIdList();
                        int careTakerId = ct.getCareTakerId();

                        // find the external id entry for the caretaker's internal id
                        int r = Constants.KErrNotFound;
                        // Bounded by the header's item count, not the vector size. The first entry
                        // with the caretaker's internal id wins; without one, the external id is
                        // left unset.
                        for (int j = 0; j < eil.getHeader().getItemCount(); j++) {
                            ExternalIdItem candidate = (ExternalIdItem) eil.getItems().elementAt(j);
                            if (candidate.getIntId() == careTakerId) {
                                r = j;
                                break;
                            }
                        }

                        if (r != Constants.KErrNotFound) {
                            ExternalIdItem eii = (ExternalIdItem) eil.getItems().elementAt(r);
                            tmp.setExternalID(eii.getExtId());
                        }
                    }
                }

                return tmp;
            }
        }

        FileLogger.logMsg("Found no caretaker for: " + Util.addressToHex(lockAddr), FileLogger.AREA_DATA, FileLogger.ERROR);

        return null;
    }

    /**
     * Empties every list of every group and the group list itself. Until restoreMem reloads them,
     * methods that read the first group either throw from elementAt or find nothing.
     */
    public final void releaseMem() {
        GroupEntryList groupList = groupData;
        short x = groupList.getHeader().getItemCount();
        for (int i = 0; i < x; i++) {
            GroupEntry locals = (GroupEntry) groupList.getItems().elementAt(i);

            locals.getLockList().getItems().removeAllElements();
            locals.getUserList().getItems().removeAllElements();
            locals.getCareTakerList().getItems().removeAllElements();
            locals.getExternalIdList().getItems().removeAllElements();
        }
        groupList.getItems().removeAllElements();
    }

    public final void restoreMem() {
        // Reloads from the active store and re-runs the cache check, so the data can still end up
        // invalid.
        validate(dataKey);
    }

    /**
     * Follows the external id to the internal caretaker id, then to the caretaker's lock; any
     * missing link logs and returns null. External ids match ignoring case and the first match
     * wins. The result carries no external id.
     */
    public final CareTakerLockItem getCTLIForExtId(String extId) {
        GroupEntryList groupList = groupData;
        GroupEntry ge = (GroupEntry) groupList.getItems().elementAt(0);

        ExternalIdList eil = ge.getExternalIdList();
        int extPos = Constants.KErrNotFound;
        for (int i = 0; i < eil.getHeader().getItemCount(); i++) {
            ExternalIdItem eii = (ExternalIdItem) eil.getItems().elementAt(i);
            if (eii.getExtId().equalsIgnoreCase(extId)) {
                extPos = i;
                break;
            }
        }

        if (extPos == Constants.KErrNotFound) {
            FileLogger.logMsg("Found no extId", FileLogger.AREA_DATA, FileLogger.DETAILED);
            return null;
        }
        ExternalIdItem eii = (ExternalIdItem) eil.getItems().elementAt(extPos);

        int careTakerId = eii.getIntId();

        CareTakerList ctl = ge.getCareTakerList();
        int ctI = ctl.findItem(careTakerId);
        if (ctI == Constants.KErrNotFound) {
            FileLogger.logMsg("Found no CT", FileLogger.AREA_DATA, FileLogger.DETAILED);
            return null;
        }


        CareTakerItem ct = (CareTakerItem) ctl.getItems().elementAt(ctI);

        LockList ll = ge.getLockList();
        int lockPos = ll.findItem(ct.getLockBTAddress());
        if (lockPos == Constants.KErrNotFound) {
            FileLogger.logMsg("Found no lock", FileLogger.AREA_DATA, FileLogger.DETAILED);
            return null;
        }
        LockItem li = (LockItem) ll.getItems().elementAt(lockPos);
       
        CareTakerLockItem returnItem = new CareTakerLockItem();
        returnItem.setLockBTAddress(li.getAddress());
        returnItem.setCareTakerName(ct.getCareTakerName());
        returnItem.setLockFlags(li.getFlags());
        returnItem.setLockType(li.getLockType());

        return returnItem;
    }

    /**
     * The caretaker is looked up by the parsed address, and the returned item keeps that parsed
     * address rather than the lock list's.
     */
    public final CareTakerLockItem getCTLIForBTAddr(String BTAddr) {
        GroupEntryList groupList = groupData;

        GroupEntry ge = (GroupEntry) groupList.getItems().elementAt(0);

        CareTakerList ctl = ge.getCareTakerList();
        int ctItem = ctl.findItem(Util.hexToByteArray(BTAddr));
        if (ctItem == Constants.KErrNotFound) {
            FileLogger.logMsg("Found no CT", FileLogger.AREA_DATA, FileLogger.DETAILED);
            return null;
        }
        CareTakerItem ct = (CareTakerItem) ctl.getItems().elementAt(ctItem);

        LockList ll = ge.getLockList();
        int lockPos = ll.findItem(ct.getLockBTAddress());
        if (lockPos == Constants.KErrNotFound) {
            FileLogger.logMsg("Found no lock", FileLogger.AREA_DATA, FileLogger.DETAILED);
            return null;
        }
        LockItem li = (LockItem) ll.getItems().elementAt(lockPos);

        CareTakerLockItem returnItem = new CareTakerLockItem();
        returnItem.setLockBTAddress(Util.hexToByteArray(BTAddr));
        returnItem.setCareTakerName(ct.getCareTakerName());
        returnItem.setLockFlags(li.getFlags());
        returnItem.setLockType(li.getLockType());

        return returnItem;
    }

    /**
     * Go through all groups and try to find the BTAddress
     * @param BTAddress the lock's Bluetooth address
     * @return the lock id, or -1 if the lock was not found
     */
    public final int getLockId(byte[] BTAddress) {
        // Reset first so a miss leaves currentLock null; a hit sets it to the found lock as a side
        // effect. Unlike the other lookups, this searches every group.
        currentLock = null;

        for (int i = 0; i < groupData.getHeader().getItemCount(); i++) {
            // Get the current group
            GroupEntry localGroup = (GroupEntry) groupData.getItems().elementAt(i);

            // Try to locate the lock with the BT Address
            int lockItem = localGroup.getLockList().findItem(BTAddress);

            // If we found the address we can exit the loop early
            if (lockItem != Constants.KErrNotFound) {
                currentLock = (LockItem) localGroup.getLockList().getItems().elementAt(lockItem);
                return currentLock.getLockId();
            }
        }

        return -1;
    }

    public final byte[] getKeyFile(byte[] BTAddress) {
        byte[] keyData = null;
        FileStorage fs = FileStorage.getInstance();

        // Format the key file name
        String keyFile = Util.addressToHex(BTAddress) + ".KEY";
        try {
            // Read from the active store under the upper-cased hex address plus ".KEY"; returns
            // null on any failure.
            keyData = fs.getFileData(dataKey, keyFile.toUpperCase());
        } catch (Exception exception) {
            FileLogger.logMsg("Exception in getKeyFile(...): " + exception.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
        }

        return keyData;
    }

    public final int getKeyFileVersion(byte[] BTAddress) {
        int retval = 0;
        FileStorage fs = FileStorage.getInstance();

        // Format the key file name
        String keyFile = Util.addressToHex(BTAddress) + ".KEY";
        try {
            // Returns 0 on any failure.
            retval = fs.getFileVersion(dataKey, keyFile.toUpperCase());
        } catch (Exception exception) {
            FileLogger.logMsg("Exception in getKeyFileVersion(): " + exception.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
        }

        return retval;
    }

    public final Vector getLocksToLoad(int flag) {
        // Only the first group is scanned. currentLock ends as the last lock examined, not one
        // that matched. On an error, the addresses collected so far are returned.
        currentLock = null;

        // Local group reference
        GroupEntry localGroup;

        // create the returning Vector
        Vector addrVector = new Vector();

        try {

            // Here we only use the first group
            localGroup = (GroupEntry) groupData.getItems().elementAt(0);

            // For each lock..
            int i;
            int lockCount = localGroup.getLockList().getHeader().getItemCount();
            for (i = 0; i < lockCount; i++) {
                currentLock = (LockItem) localGroup.getLockList().getItems().elementAt(i);

                // if the lock has the requested flag..
                if (currentLock.testFlag(flag)) {
                    addrVector.addElement(Util.addressToHex(currentLock.getAddress()));
                }
            }
        } catch (Exception exception) {
            FileLogger.logMsg("Exception in getLocksToLoad(): " + exception.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }

        return addrVector;
    }

    public final boolean passThruWasUsed() {
        return passThruWasUsed;
    }

    public final void setPassThruWasUsed(boolean value) {
        passThruWasUsed = value;
    }

    public final boolean tmpKeyWasUsed() {
        return tmpKeyWasUsed;
    }

    public final void setTmpKeyWasUsed(boolean value) {
        tmpKeyWasUsed = value;
    }

    /**
     * Add a temporary key to the ActiveKeyList
     *
     * @param BTAddr the lock's Bluetooth address
     */
    public final void addTmpKey(byte[] BTAddr) {
        int r;
        ActiveKeyList akl = tmpKeys;

        r = akl.findItem(BTAddr);
        // An address already present keeps its existing entry and state; no duplicate is added.
        if (r == Constants.KErrNotFound) {
            DeviceRecord dr = new DeviceRecord(BTAddr);
            akl.addElement(dr);
        }
    }

    /**
     * Get the payload for the temporary key.
     *
     * @param BTAddr the lock's Bluetooth address
     * @return the payload, or null if there is no temporary key
     */
    public final byte[] getTmpKey(byte[] BTAddr) {
        byte[] retval = null;
        DeviceRecord dr;


        int r = tmpKeys.findItem(BTAddr);
        if (r != Constants.KErrNotFound) {
            dr = (DeviceRecord) tmpKeys.elementAt(r);
            retval = dr.getPayload();
        }

        return retval;
    }

    public final void deleteTmpKey(byte[] BTAddr) {
        int r;
        ActiveKeyList akl = tmpKeys;

        r = akl.findItem(BTAddr);

        if (r != Constants.KErrNotFound) {
            DeviceRecord dr = (DeviceRecord) akl.elementAt(r);
            // One use is consumed and the entry is removed. It is appended back at the end only
            // while uses remain. Example: remaining 2 becomes 1 and the entry moves to the end of
            // the list. Remaining 1 becomes 0 and the entry is dropped, as is one already at 0.
            if (dr.getRemaining() > 0) {
                dr.decrementRemaining();
            }
            akl.removeElementAt(r);
            if (dr.getRemaining() > 0) {
                akl.addElement(dr);
            }
        }
    }

    /**
     * Stores the seeds
     *
     * @param seeds the random seeds
     */
    public final void storeSeeds(byte[] seeds) {
        // Keeps the caller's array itself, so later changes to it show in getCurrentLockSeeds.
        this.seeds = seeds;
    }

    public final boolean seedsSupported() {
        return seedsSupported;
    }

    public final void setSeedsSupported(boolean seedsSupported) {
        this.seedsSupported = seedsSupported;
    }

    /**
     * Rebuilt from scratch from the first group's caretakers, with only address and name set. From
     * protocol 6 on, lookupCaretaker takes flags and type from the lock list instead. After an
     * error, the list holds only the entries added so far.
     */
    public final void buildCareTakersListV6() {
        try {
            activeCareTakers.removeAllElements();
            GroupEntry ge = (GroupEntry) groupData.getItems().elementAt(0);
            for (int i = 0; i < ge.getCareTakerList().getHeader().getItemCount(); i++) {
                CareTakerItem tmpCTI = (CareTakerItem) ge.getCareTakerList().getItems().elementAt(i);
                CareTakerLockItem ctli = new CareTakerLockItem();

                ctli.setLockBTAddress(tmpCTI.getLockBTAddress());
                ctli.setCareTakerName(tmpCTI.getCareTakerName());
                activeCareTakers.addElement(ctli);
            }
        } catch (Exception e) {
            FileLogger.logMsg("buildCareTakersListV6(): " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }
    }

    public final void commitData() {

        // The new data must already be written to the free store (see getFreeStore) before this
        // runs. The key moves to that store and the store just left is destroyed. dataKey is
        // switched before the destroy call, so a failed destroy still leaves the new key in
        // effect.
        try {
            // switch data key and destroy the old storage
            if (dataKey.equals("Calbevel_Data_1")) {
                dataKey = "Calbevel_Data_2";
                FileStorage.getInstance().DestroyStorage("Calbevel_Data_1");
            } else {
                dataKey = "Calbevel_Data_1";
                FileStorage.getInstance().DestroyStorage("Calbevel_Data_2");
            }
        } catch (Exception e) {
            FileLogger.logMsg("Error when destroying storage: " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }

        // Persists the new dataKey with the commit time so a restart reads the committed store.
        // validate then reloads the groups from it with a fresh cache age.
        setLastUpdateCheckTime(System.currentTimeMillis());
        saveSettings();
        validate(dataKey);
        FileLogger.logMsg("CommitData() RSkey = " + dataKey, FileLogger.AREA_DATA, FileLogger.DETAILED);
    }

    public final void wipeData() {
        try {
            FileStorage.getInstance().DestroyStorage("Calbevel_Data_1");
            FileStorage.getInstance().DestroyStorage("Calbevel_Data_2");
            EventLog.deleteAllLogItems();
            EventLog.commit();
        } catch (Exception e) {
            FileLogger.logMsg("Error when destroying storage: " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }
        // Runs against the current key after both stores are gone, so valid reflects the wiped
        // storage.
        validate(dataKey);
    }

    public final int validate(String storageKey) {
        int retval;

        // Cleared first so any early return leaves the data marked invalid.
        valid = false;

        // GROUPS.GRP is read first, then for each group its lock, user, caretaker and external id
        // files. The first non-zero result stops the loop and is returned.
        retval = groupData.readList(storageKey, "GROUPS.GRP");
        if (retval == 0) {

            // No error means that we at least has a group
            GroupEntryList groupList = groupData;

            short listLength = groupList.getHeader().getItemCount();
            FileLogger.logMsg("GROUPS.GRP", FileLogger.AREA_DATA, FileLogger.DETAILED);
            FileLogger.logMsg(Integer.toString(groupList.getHeader().getYear()) + "-" + Integer.toString(groupList.getHeader().getMonth()) + "-" + Integer.toString(groupList.getHeader().getDay()) + " " + Integer.toString(groupList.getHeader().getHour()) + ":" + Integer.toString(groupList.getHeader().getMinute()), FileLogger.AREA_DATA, FileLogger.DETAILED);
            int i;
            for (i = 0; i < listLength; i++) {
                GroupEntry locals = (GroupEntry) groupList.getItems().elementAt(i);
                FileLogger.logMsg(locals.getName(), FileLogger.AREA_DATA, FileLogger.DETAILED);

                String fileName;
                // and for each group we must read group content.
                fileName = Data.formatFileName(locals.getId(), "LOX");
                retval = locals.getLockList().readList(storageKey, fileName);
                if (retval != 0) {
                    break;
                }

                fileName = Data.formatFileName(locals.getId(), "USR");
                retval = locals.getUserList().readList(storageKey, fileName);
                if (retval != 0) {
                    break;
                }

                fileName = Data.formatFileName(locals.getId(), "CTA");
                retval = locals.getCareTakerList().readList(storageKey, fileName);
                if (retval != 0) {
                    break;
                }
                fileName = Data.formatFileName(locals.getId(), "EID");

                retval = locals.getExternalIdList().readList(storageKey, fileName);
                if (retval != 0) {
                    break;
                }
            }
        }

        if (retval != 0) {
            FileLogger.logMsg("Error when reading group files: " + retval, FileLogger.AREA_DATA, FileLogger.ERROR);
            return retval;
        }

        // Freshly read files are still rejected when the cache age is out of range.
        retval = validateCache();
        if (retval != 0) {
            FileLogger.logMsg("Error when validating cache: " + retval, FileLogger.AREA_DATA, FileLogger.ERROR);
            return retval;
        }

        // if we reach this point we set the data as valid
        valid = true;

        retval = 0;

        return retval;
    }

    public final boolean isValid() {
        
        // We are "valid" if our memory structure exists and the cache is valid

        if (valid) {
            // This can only turn valid off: a stale cache clears it, but a false value is never
            // restored here, so validate or restoreMem must run.
            if (validateCache() == Constants.KErrOutOfDate) {
                valid = false;
            }
        } else {
            FileLogger.logMsg("Data is not valid!", FileLogger.AREA_DATA, FileLogger.ERROR);
        }

        // Cache invalid => return false
        return valid;
    }

    public final int validateCache() {
        int retval;

        int cacheAge = calcCacheAge();

        // The cache age must be within the configured cache time
        if (cacheAge >= -24 && cacheAge < getCacheValidHours()) {
            retval = 0;
        } else {
            retval = Constants.KErrOutOfDate;
        }

        return retval;
    }

    public final int calcCacheAge() {
        int age = 0;
        long lastUpdate = 0;
        long current = 0;

        // Below protocol 6, lastUpdate stays 0 and is replaced by the current time, so the age is
        // always 0 and the cache never goes out of date. The same holds while lastUpdateCheckTime
        // is still 0.
        if (getProtocolVersion() >= 6) {
            lastUpdate = getLastUpdateCheckTime();
        }

        current = System.currentTimeMillis();

        // if no caching "lastUpdate" should = 0
        if (lastUpdate == 0) {
            lastUpdate = current;
        }

        long cacheAge = current - lastUpdate;

        // return the cache age in hours
        age = (int) (cacheAge / (1000 * 60 * 60));
        return age;
    }

    public final int getCacheValidHours() {
        int retval;
        try {
            // Same source rule as getLogoutTime; the fallback is 336 hours.
            if (groupData.getHeader().getVersion() >= 7) {
                GroupEntry ge = (GroupEntry) groupData.getItems().elementAt(0);
                retval = ge.getCacheValidHours();
            } else {
                retval = Integer.parseInt(safeDecode(activationPackage.CashValidTime));
            }
        } catch (Exception e) {
            retval = 14 * 24; // Defaults is 14 days converted to hours
            FileLogger.logMsg("Error in getCacheValidHours(): " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }

        return retval;
    }

    public final long getLastUpdateCheckTime() {
        return lastUpdateCheckTime;
    }

    public final void setCurrentLockBTAddr(byte[] addr) {
        // Stores the caller's array; getCurrentLockAddr returns "" while it is null.
        currentLockAddr = addr;
    }

    /**
     * This method sets the Activation package
     * @param activationPackage the activation package to store
     */
    public final void setActivationPackage(ActivationPackage activationPackage) {

        // Persisted at once, so the package survives a restart.
        this.activationPackage = activationPackage;
        saveSettings();
    }

    /**
     * This method sets the Last update check timestamp
     * @param updateTime the timestamp in milliseconds
     */
    public final void setLastUpdateCheckTime(long updateTime) {

        // Persisted at once; calcCacheAge measures from this value from protocol 6 on.
        lastUpdateCheckTime = updateTime;
        saveSettings();

    }

    /**
     * This method creates a SHA256 digest of a string and returns it.
     * @param strData the string to digest
     * @return Base64 encoded digest
     */
    public final String SHA256Digest(String strData) {
        SHA256Digest digest;
        byte[] out;
        String retString;

        digest = new SHA256Digest();
        // getBytes uses the platform default encoding, so the digest of non-ASCII text depends on
        // it. The result is 32 bytes, which is 44 Base64 characters.
        digest.update(strData.getBytes(), 0, strData.getBytes().length);
        
        out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);

        retString = Base64.encode(out);
        return retString;
    }
    
    public static byte[] SHA256DigestBytes(String str) {
        SHA256Digest digest;
        byte[] out;

        digest = new SHA256Digest();
        digest.update(str.getBytes(), 0, str.getBytes().length);
        
        out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);

        return out;
    }

    /**
     * This method tries to do a safe decode of the string.
     * If there is an error an empty string is returned
     *
     * @param strData encoded String
     * @return decoded String
     */
    public final String safeDecode(String strData) {

        String retData;

        try {
            // The device's Bluetooth address is the decryption key, so stored activation values
            // decode only with the address this Model was built with. Any failure yields "", which
            // makes isRegistered false and getProtocolVersion fall back to 4.
            retData = decodeString(strData, localBtAddress);
        } catch (Exception e) {
            retData = "";
            FileLogger.logMsg("Error in safeDecode(): " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
        }

        return retData;
    }

    /**
     * This method decodes a Base64 encoded string using Rijndael in CBC mode.
     * The key is the SHA256 digest of the given key string.
     *
     * @param encodedData Base64 encoded String
     * @return decoded String
     */
    public static String decodeString(String encodedData, String inKey) {

        byte data[];
        byte out[];
        int outlen;
        int datalen;

        boolean forEncryption = false;

        try {

            // The decoded layout is a 16-byte IV followed by the ciphertext. At least 32 bytes are
            // needed: the IV plus one 16-byte block.
            data = Base64.decode(encodedData);
            datalen = data.length;
            if (datalen < 32) {
                throw new Exception("String to short");
            }

            // copy out the IV
            byte[] iv = new byte[16];
            byte[] encData = new byte[datalen - 16];

            // Extract the IV and data from the incoming data
            System.arraycopy(data, 0, iv, 0, 16);
            System.arraycopy(data, 16, encData, 0, datalen - 16);

            // Create a key param with the SHA256 key and the IV
            KeyParameter keyParam = new KeyParameter(SHA256DigestBytes(inKey));
            // The key is the 32-byte SHA-256 of inKey, giving a 256-bit Rijndael key. The block
            // size is the engine's default 128 bits, matching the 16-byte IV.
            ParametersWithIV keyParamWithIV = new ParametersWithIV(keyParam, iv);

            byte[] inBuffer = encData;

            // Initialize cipher
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RijndaelEngine()));

            // With no padding given, PaddedBufferedBlockCipher uses PKCS7, so doFinal strips the
            // padding and throws when it is not well formed.
            int mainOutLen = cipher.getOutputSize(inBuffer.length);
            out = new byte[mainOutLen];

            // Decoded array
            outlen = 0;
            StringBuffer Message = new StringBuffer();

            cipher.init(forEncryption, keyParamWithIV);

            outlen = cipher.processBytes(inBuffer, 0, inBuffer.length, out, 0);

            // Copy the bytes to the output
            for (int i = 0; i < outlen; i++) {
                // Each decrypted byte becomes one char directly; no character-set decoding is
                // applied.
                Message.append((char) out[i]);
            }

            outlen = cipher.doFinal(out, 0);

            // Copy the bytes to the output
            for (int i = 0; i < outlen; i++) {
                Message.append((char) out[i]);
            }


            return Message.toString();
        } catch (Throwable ex) {
            // Errors leave unchecked with their original type; safeDecode turns any of them into
            // "".
            throw rethrow(ex);
        }

    }

    /**
     * This method encrypts or decrypts a byte array using Rijndael in CBC mode.
     * The key is the SHA256 digest of the given key string.
     *
     * @param data The raw data
     * @return the encrypted or decrypted data
     */
    public static byte[] cipherByteArray(byte[] data, String key, boolean encrypt) {


        byte out[];

        try {

            // Decryption needs at least one 16-byte block. Encryption accepts any length; an empty
            // input encrypts to a single 16-byte padding block.
            if (data.length < 16 && encrypt == false) {
                throw new Exception("String to short");
            }

            // Create a key param with the SHA256 key
            KeyParameter keyParam = new KeyParameter(SHA256DigestBytes(key));

            // Initialize cipher
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new RijndaelEngine()));

            // initialize the cipher
            cipher.init(encrypt, keyParam);

            int mainOutLen = cipher.getOutputSize(data.length);
            out = new byte[mainOutLen];
            int finOutLen = 0;

            // First do the main data
            mainOutLen = cipher.processBytes(data, 0, data.length, out, 0);

            // Then the rest
            finOutLen = cipher.doFinal(out, mainOutLen);

            // Do we have a padded array?
            if (mainOutLen + finOutLen != out.length) {

                // copy out the used bytes
                byte[] usedOut = new byte[mainOutLen + finOutLen];

                // Extract the data 
                System.arraycopy(out, 0, usedOut, 0, mainOutLen + finOutLen);
                return usedOut;
            }

            return out;

        } catch (Throwable ex) {
            throw rethrow(ex);
        }

    }

    /**
     * This method tries to login a user with a user name and password
     * @param theUserName the user name
     * @param thePassWord the plain password
     * @return true if the user was logged in
     */
    public final boolean validateUser(String theUserName, String thePassWord) {

        boolean retval = false;

        // isValid can drop the data to invalid when the cache has aged out, which blocks every
        // login until validate succeeds again.
        if (!isValid()) {
            return false;
        }

        // Convert the incoming password to a digest
        String inPasswordDigest = SHA256Digest(thePassWord);

        // if access level = -1 we don't bother to go through the group list
        if (accessLevel == Constants.UserLevelLocked) {
            return false;
        }

        // Local group reference
        GroupEntry localGroup;

        // Here we only use the first group
        if (groupData.getItems().elementAt(0) != null) {
            localGroup = (GroupEntry) groupData.getItems().elementAt(0);
        } else {
            FileLogger.logMsg("No group data!", FileLogger.AREA_DATA, FileLogger.ERROR);
            return false;
        }

        // Validate against the user data
        for (int i = 0; i < localGroup.getUserList().getHeader().getItemCount(); i++) {

            // get the user
            UserItem tmpUser = (UserItem) localGroup.getUserList().getItems().elementAt(i);

            // if we have a matching user name
            if (tmpUser.getUserName().equalsIgnoreCase(theUserName)) {

                // The stored password is compared as the Base64 SHA-256 digest, exactly and
                // case-sensitively, while the user name match ignores case. The loop does not stop
                // at a match, so with duplicate names the last matching user decides the login.
                if (tmpUser.getPassWord().compareTo(inPasswordDigest) == 0) {

                    // OK user and pass match
                    userName = theUserName;
                    // Only the digest is kept, never the plain password.
                    passWord = inPasswordDigest;

                    // keep the current user item in case someone want's more data about that
                    currentUser = tmpUser;

                    // define access level, if admin or not
                    if (currentUser.getUserLevel() == Constants.UserLevelLockSmith) {
                        accessLevel = Constants.UserLevelLockSmith;
                    } else {
                        accessLevel = Constants.UserLevelNormal;
                    }

                    retval = true;
                    
                    loggedIn = true;
                }
            }

        }

        return retval;
    }

    public final void inValidateUser() {
        accessLevel = Constants.UserLevelLoggedOut;
        loggedIn = false;
        userName = "";
        passWord = null;
        currentUser = null;

        // Local group reference
        GroupEntry localGroup;

        for (int i = 0; i < groupData.getHeader().getItemCount(); i++) {
            // get the group
            localGroup = (GroupEntry) groupData.getItems().elementAt(i);

        }
    }

    /**
     * The RuntimeException return type only lets callers write "throw rethrow(ex)" so the compiler
     * treats the path as ending; with a non-null argument it never returns. With null it returns
     * null, and throwing that raises NullPointerException.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t != null) {
            return rethrow0(t);
        }
        return null;
    }

    /**
     * Throws any throwable without declaring it.
     *
     * @param <T> just to get unchecked exception semantics
     * @param t throwable to throw
     * @return <tt>RuntimeException</tt> declares possibility to be thrown
     * @throws T any exception
     */
    private static <T extends Throwable> RuntimeException rethrow0(Throwable t) throws T {
        // Generics are erased, so this cast is not checked at run time and the original throwable
        // is thrown unchanged, checked or not, without a throws clause.
        throw (T) t;
    }
}
