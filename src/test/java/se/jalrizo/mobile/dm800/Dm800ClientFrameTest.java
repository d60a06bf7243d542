package se.jalrizo.mobile.dm800;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kobjects.base64.Base64;

import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.dm800.data.LatestAlarm;
import se.jalrizo.mobile.dm800.data.SttXmlParser;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.SttCipher;

public class Dm800ClientFrameTest {

    /** The client's outgoing messages read their settings through the MIDlet. */
    @BeforeClass
    public static void midlet() {
        if (TmMIDlet.get() == null) {
            new TmMIDlet();
        }
    }

    /** A server Post frame (0x02 Base64(SttCipher(gzip(xml))) 0x03) is read and parsed by the client's own methods (receive). */
    @Test
    public void serverFrameBecomesAlarmWithPerson() throws Exception {
        final Vector received = new Vector();
        Dm800Client client = client(received);
        String xml = "<Post><MessageID>7</MessageID><DateTime>"
                + CalendarUtil.getDateTimeString() + "</DateTime><Data><AlarmMessage>"
                + "<AlarmNr>42</AlarmNr><Message/><VoiceAlarm>true</VoiceAlarm><Unknown><X>1</X></Unknown>"
                + "<PersonInfo><FirstName>Åsa</FirstName><PersonKey><SSN>19300101-1234</SSN></PersonKey></PersonInfo>"
                + "<LatestAlarmList><AlarmCode>A1</AlarmCode><LatestAlarm><DateTime>2009-03-05 07:08:09</DateTime>"
                + "<AlarmType>Fall</AlarmType></LatestAlarm></LatestAlarmList>"
                + "</AlarmMessage></Data></Post>";
        receive(client, xml);

        assertEquals(1, received.size());
        AlarmInfo alarm = (AlarmInfo) received.elementAt(0);
        assertEquals("42", alarm.alarmNr);
        assertEquals("", alarm.message);
        assertTrue(alarm.voiceAlarm);
        assertEquals("Åsa", alarm.personInfo.firstName);
        assertEquals("19300101-1234", alarm.personInfo.ssn);
        LatestAlarm latest = (LatestAlarm) alarm.latestAlarms.elementAt(0);
        assertEquals("Fall", latest.alarmType);
        assertEquals("2009-03-05 07:08:09", CalendarUtil.getDateTimeString(latest.dateTime));
    }

    /** A client whose listener keeps the error texts and the data it is handed. */
    private static Dm800Client client(final Vector events) {
        return new Dm800Client((Dm800Client.IDm800ClientListener) Proxy.newProxyInstance(
                Dm800ClientFrameTest.class.getClassLoader(), new Class[] { Dm800Client.IDm800ClientListener.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("dm800ClientError") || method.getName().equals("dm800ClientReceivedData")) {
                        events.addElement(args[0]);
                    }
                    return null;
                }));
    }

    /** The client reads and parses one message from the server, framed as the server sends it, after noise. */
    private static void receive(Dm800Client client, String xml) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes("UTF-8"));
        gzip.close();
        byte[] frame = ("noise\u0002" + Base64.encode(SttCipher.EncryptMessage(zipped.toByteArray())) + "\u0003")
                .getBytes("US-ASCII");
        Method read = Dm800Client.class.getDeclaredMethod("readXmlMessage", DataInputStream.class);
        Method parse = Dm800Client.class.getDeclaredMethod("parseXmlMessage", SttXmlParser.class);
        read.setAccessible(true);
        parse.setAccessible(true);
        parse.invoke(client, new SttXmlParser((byte[]) read.invoke(client, new DataInputStream(new ByteArrayInputStream(frame)))));
    }

    /** Messages with more in them than the client uses, or that answer nothing it sent, are read to their end. */
    @Test
    public void errorsStrayAnswersAndFullerUserEntriesAreReadWhole() throws Exception {
        Vector events = new Vector();
        Dm800Client client = client(events);
        String head = "<MessageID>9</MessageID><DateTime>" + CalendarUtil.getDateTimeString() + "</DateTime>";
        receive(client, "<Error>" + head + "<Status>Unknown request</Status><Request>" + head
                + "<Data><Unknown/></Data></Request></Error>"); // the request it refused comes back in it
        assertEquals("Received error msg: Unknown request", events.lastElement());
        receive(client, "<Nack>" + head + "</Nack>"); // no Post is waiting for it
        receive(client, "<Response>" + head + "<Data><DataResponse><TeamList><PersonnelID>1</PersonnelID>"
                + "</TeamList></DataResponse></Data></Response>"); // no Request is waiting for it
        receive(client, "<Post>" + head + "<Data><UserInformationList><UserInformation><UserName>anna</UserName>"
                + "<FirstName>Anna</FirstName></UserInformation></UserInformationList></Data></Post>");
        assertEquals("[anna]", events.lastElement().toString());
    }
}
