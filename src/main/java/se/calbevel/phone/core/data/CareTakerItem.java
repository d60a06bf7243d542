/*
 * Holds one care-taker entry read by unpack from a DataInputStream, whose field layout depends on
 * the database version passed in; the getters then expose the parsed fields.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;

public class CareTakerItem{
    private byte[] lockBTAddress = new byte[6];
    private String careTakerName;
    private int careTakerId;
    private int careTakerNumber;
    private boolean logEnabled;

    public CareTakerItem(boolean logEnabled){
        this.logEnabled = logEnabled;
    }

    public byte[] getLockBTAddress() {
        return lockBTAddress;
    }

    public String getCareTakerName() {
        return careTakerName;
    }

    public int getCareTakerId() {
        return careTakerId;
    }

    public void unpack(DataInputStream dis, int dbVersion){
        try {
            // Versions below 6 hold a number and a name only, so the lock address stays all zero
            // and careTakerId stays 0.
            if (dbVersion < 6) {
                careTakerNumber = Data.readUnsignedShort(dis);
                careTakerName = dis.readUTF();
            } else {
                // From version 6 on, a 6-byte address comes first and fills the preallocated array
                // in place.
                dis.read(lockBTAddress);
                careTakerId = Data.readUnsignedShort(dis);
                careTakerName = dis.readUTF();
            }
        } catch (Exception e) {
            FileLogger.logMsg("CareTakerItem::unpack(): " + e.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
            // Any read failure is logged and rethrown unchecked, so callers never get a half-read
            // item back silently.
            throw new RuntimeException(e.toString());
        }
        if (logEnabled){
            // For version 6 and later careTakerNumber is never set, so this logs 0.
            FileLogger.logMsg("CareTaker: " + careTakerName + " : " + Integer.toString(careTakerNumber), FileLogger.AREA_DATA, FileLogger.DETAILED);
        }

    }
}
