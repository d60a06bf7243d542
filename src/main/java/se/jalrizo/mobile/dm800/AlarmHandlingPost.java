/*
 * Serializes one alarm's handling status as an AlarmHandling XML element, built fresh from the
 * stored alarm and status on each getData call.
 */
package se.jalrizo.mobile.dm800;

import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.util.XmlWriter;

public class AlarmHandlingPost extends Post {
    AlarmInfo alarmInfo;
    String status;

    public AlarmHandlingPost(AlarmInfo alarmInfo, String status) {
        this.alarmInfo = alarmInfo;
        this.status = status;
    }

    public String getData() {
        XmlWriter xml = new XmlWriter("AlarmHandling");
        xml.addTag("AlarmCode", alarmInfo.alarmCode);
        xml.addTag("AlarmNr", alarmInfo.alarmNr);
        xml.addTag("Status", status);
        // Sender ID, address, port and operator number are written only when isDm80Alarm returns
        // false, so DM80 alarm posts carry just code, number and status.
        if(!alarmInfo.isDm80Alarm()) {
            xml.addTag("SenderID", alarmInfo.senderId);
            xml.addTag("SenderIP", alarmInfo.senderIpAddress);
            xml.addTag("SenderPort", alarmInfo.senderPort);
            xml.addTag("OperatorNo", alarmInfo.operatorNo); 
        }
        xml.endTag();
        return xml.toString();
    }

    public String toString() {
        return "AlarmHandlingPost-" + status;
    }
}
