/*
 * Holds one caretaker's name together with a lock address, a bit set of lock flags and an external
 * ID, all written through plain setters and read back through getters or testLockFlag.
 */
package se.calbevel.phone.core.data;

import se.calbevel.phone.core.bt.Util;

/** Used to hold a CareTaker/Lock information set.
 *
 */

public final class CareTakerLockItem {
    private String careTakerName;
    /**
     * Six zeroed bytes until replaced; the second constructor and the setters swap in the given
     * array reference rather than copying into it.
     */
    private byte[] lockBTAddress = new byte[6];
    private int lockFlags;
    private String externalID;

    public CareTakerLockItem() {
    }

    public CareTakerLockItem(String careTakerName, byte[] lockBTAddress) {
        this.careTakerName = careTakerName;
        this.lockBTAddress = lockBTAddress;
        this.lockFlags = 0;
        this.externalID = "";
    }

    public final byte[] getLockBTAddress() {
        return this.lockBTAddress;
    }

    public final void setLockBTAddress(byte[] lockBTAddress) {
        this.lockBTAddress = lockBTAddress;
    }

    public final void setLockBTAddress(String pLockBTAddress) {
        this.lockBTAddress = Util.hexToByteArray(pLockBTAddress);
    }

    public final String getCareTakerName() {
        return this.careTakerName;
    }

    public final void setCareTakerName(String careTakerName) {
        this.careTakerName = careTakerName;
    }

    public final void setLockFlags(final int pLockFlags) {
        this.lockFlags = pLockFlags;
    }

    public final void setLockType(byte pType) {
    }

    public final String getExternalID() {
        return this.externalID;
    }

    public final void setExternalID(String pExternalID) {
        this.externalID = pExternalID;
    }

    /**
     * True if any bit of the mask is set: with flags 0x05, mask 0x04 gives true and mask 0x02
     * gives false.
     */
    public final boolean testLockFlag(final int pFlag) {
        if ((lockFlags & pFlag) != 0) {
            return true;
        }

        return false;
    }
}
