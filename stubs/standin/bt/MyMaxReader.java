/*
 * Stands in for a MyMax RFID reader: a device on the (emulated) Bluetooth radio that connects to the
 * phone's MyMaxMID service (RFCOMM channel 1) and answers its connect command with a card's UID.
 */
package standin.bt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Usage: MyMaxReader PHONE_ADDRESS UID [READER_ADDRESS], in a JVM on the radio (see {@link Radio}): a card
 * with this UID (hex) is held to the reader. The reader connects once the phone listens (within 30 s);
 * the phone sends C3 02 00 (connect, MIFARE, AFI 0), the reader answers 'a', 0, the UID's length and the
 * UID in one piece, until the phone sends AC (switch off).
 */
public final class MyMaxReader {

    private MyMaxReader() {
    }

    public static void main(String[] args) throws Exception {
        read(args.length > 2 ? args[2] : "0B1000000300", args[0], args[1]);
    }

    /** The reader, a device of its own, reads the card to the phone once (on the calling thread). */
    public static void read(String readerAddress, String phone, String uid) throws Exception {
        Radio.device(readerAddress);
        StreamConnection c = null;
        for (long end = System.currentTimeMillis() + 30000; c == null; Thread.sleep(200)) {
            try {
                c = (StreamConnection) MicroeditionConnector.open("btspp://" + phone + ":1;authenticate=false;encrypt=false");
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        try {
            InputStream in = c.openInputStream();
            OutputStream out = c.openOutputStream();
            byte[] answer = new byte[3 + uid.length() / 2];
            answer[0] = 'a';
            answer[2] = (byte) (uid.length() / 2);
            for (int i = 3; i < answer.length; i++) {
                answer[i] = (byte) Integer.parseInt(uid.substring(2 * i - 6, 2 * i - 4), 16);
            }
            for (int b; (b = in.read()) != -1 && b != 0xAC; ) {
                if (b == 0xC3) {
                    in.read(); // card type
                    in.read(); // AFI
                    out.write(answer);
                    out.flush();
                    System.out.println("MyMax reader: card " + uid + " read to " + phone);
                }
            }
        } finally {
            c.close();
        }
    }
}
