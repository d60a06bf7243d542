/*
 * Works the data layer against the in-memory record stores that TestPhone.start installs, shared
 * by every test in the class. Files are written through FileStorage with a 19-byte version 7
 * header and read back through GroupEntryList, GroupList, Model and EventLog. The last test checks
 * Model's cipher against plain AES and that an activation package written by one Model is read by
 * another for the same address.
 */
package se.calbevel.phone.core.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.Test;

import se.calbevel.phone.TestPhone;

public class ModelTest {

    private static String address;

    @BeforeClass
    public static void phone() throws Exception {
        address = TestPhone.start();
    }

    @Test
    public void groupFilesAreReadThroughTheirHeaders() throws Exception {
        // One group record: a short, the name in modified UTF-8, auto logout minutes, cache hours,
        // then a short that is zero.
        ByteArrayOutputStream grp = header(1);
        DataOutputStream d = new DataOutputStream(grp);
        d.writeShort(1);
        d.writeUTF("Hemtjänst");
        d.writeShort(30); // auto logout
        d.writeShort(5);  // cache hours
        d.writeShort(0);  // hidden, padding
        FileStorage fs = FileStorage.getInstance();
        fs.setFile("Calbevel_Data_1", "GROUPS.GRP", "20240517", 1, grp.toByteArray());
        String[] types = {"LOX", "CTA", "EID"};
        for (int i = 0; i < types.length; i++) {
            // The LOX, CTA and EID files carry only a header with a record count of zero.
            fs.setFile("Calbevel_Data_1", "00001." + types[i], "20240517", 1, header(0).toByteArray());
        }
        ByteArrayOutputStream usr = header(1);
        d = new DataOutputStream(usr);
        d.writeUTF("anna");
        // 44 Base64 characters of the SHA-256 of "1234", the password validateUser is given below.
        d.write(Base64.getEncoder().encode(MessageDigest.getInstance("SHA-256").digest("1234".getBytes())));
        d.write(new byte[] {2, 0, 0, 0, 0, 0}); // level, padding, no entries
        fs.setFile("Calbevel_Data_1", "00001.USR", "20240517", 1, usr.toByteArray());

        GroupEntryList groups = new GroupEntryList(false);
        // readList gives 0 on success, and the header bytes written above are then read back field
        // by field.
        assertEquals(0, groups.readList("Calbevel_Data_1", "GROUPS.GRP"));
        PacketHeader h = groups.getHeader();
        assertEquals(1, h.getItemCount());
        assertEquals(7, h.getVersion());
        // The date and time come from header bytes 7-11 as written: 24, 5, 17, 8, 30.
        assertEquals("24-5-17 8:30", h.getYear() + "-" + h.getMonth() + "-" + h.getDay() + " " + h.getHour() + ":" + h.getMinute());
        assertEquals("Hemtjänst", ((GroupEntry) groups.getItems().elementAt(0)).getName());

        Model model = new Model(address, "1", false);
        assertTrue(model.isValid());
        assertEquals(5, model.getCacheValidHours());
        assertEquals(30, model.getLogoutTime());
        assertTrue(model.validateUser("anna", "1234"));
        model.inValidateUser(); // the logout when the server no longer knows the phone
        assertFalse(model.isLoggedIn());

        // a groups file of the old format (type 4, 8-byte header): its record is skipped, not read
        byte[] old = new byte[8 + 22];
        // An old-format header: type 4 in byte 0 and a record count of 1 in byte 6, followed by
        // one 22-byte record of zeros.
        old[0] = 4;
        old[6] = 1;
        fs.setFile("Calbevel_Data_2", "GROUPS.GRP", "20240517", 1, old);
        assertEquals(0, new GroupList(false).readFiles("Calbevel_Data_2"));
    }

    @Test
    public void theEventLogHandsOutASavedItemUntilItIsDeleted() {
        EventLog.saveLogItem(new LogItem("anna", address, "00A096000502", EventLog.EVENT_LOCK, 0));
        LogItem item = new LogItem();
        // getLogItem fills the given item and returns its id, and once that id is deleted it
        // returns -1.
        int id = EventLog.getLogItem(item);
        assertEquals(EventLog.EVENT_LOCK, item.getActionId());
        EventLog.deleteLogItem(id);
        assertEquals(-1, EventLog.getLogItem(new LogItem()));
    }

    @Test(expected = RecordStoreException.class)
    public void aKeyFileTheBatchCannotStoreIsReported() throws Exception {
        FileStorage fs = FileStorage.getInstance();
        fs.batchStart("Calbevel_Data_1");
        fs.batchStop(); // the closed stores that a batch start which cannot open them leaves
        // Writing to the stores a stopped batch left closed must throw, as the expected exception
        // says.
        fs.batchsetFile("00A096000502.KEY", "20240517", 1, new byte[25]);
    }

    /** A version 7 file header: 19 bytes, record count big-endian at 5-6, date at 7-11. */
    private static ByteArrayOutputStream header(int count) {
        // Bytes: version 7, length 19 as 0, 19, three zeros, the count's low byte, the date and
        // time 24-5-17 8:30, then seven zeros; count must stay below 256.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(7);
        b.write(new byte[] {0, 19, 0, 0, 0, (byte) count, 24, 5, 17, 8, 30, 0, 0, 0, 0, 0, 0, 0}, 0, 18);
        return b;
    }

    @Test
    public void encodeDecodeRoundTrip() throws Exception {
        byte[] data = "00001.USR holds the users".getBytes();
        // Must equal AES-CBC with a zero IV under the SHA-256 of the address, as built by
        // TestPhone.aes, and decrypt back to the same bytes.
        byte[] stored = Model.cipherByteArray(data, address, true);
        assertArrayEquals(TestPhone.aes(address, Cipher.ENCRYPT_MODE, new byte[16]).doFinal(data), stored);
        assertArrayEquals(data, Model.cipherByteArray(stored, address, false));

        // Written through one Model and read through a new one, so the check goes through the
        // record store and not an object's fields.
        new Model(address, "1", false).setActivationPackage(TestPhone.activation(address, "Calbevel V6", "http://127.0.0.1"));
        Model model = new Model(address, "1", false);
        assertTrue(model.isRegistered());
        assertEquals(6, model.getProtocolVersion());
        // The service path is appended to the URL from the package.
        assertEquals("http://127.0.0.1/integrationlayer.asmx", model.getWebServiceUrl());
        // A Model for another address reports no registration from this store.
        assertFalse(new Model("0022446688AA", "1", false).isRegistered());
    }
}
