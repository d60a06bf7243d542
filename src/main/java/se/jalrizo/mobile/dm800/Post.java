/*
 * Wraps a subclass's getData payload and the shared header in a Post element; by default the ack
 * and nack handlers only log.
 */
package se.jalrizo.mobile.dm800;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.StringUtil;

public abstract class Post extends OutgoingMessage {
    private static final String TEMPLATE = 
        "<Post>" +
        "$MsgHeader" +
        "<Data>$DataTag</Data>" +
        "</Post>";

    public String getMsg() {
        String msg = TEMPLATE;
        // Calling getHeader here assigns the message ID the first time the message is built.
        msg = StringUtil.replace(msg, "$MsgHeader", getHeader());
        msg = StringUtil.replace(msg, "$DataTag", getData());
        return msg;
    }
    
    public void onAck()
    {
        EventLog.add("Received Ack, doing nothing.");
    }
    
    public void onNack()
    {
        EventLog.add("Received Nack, doing nothing.");
    }

    public abstract String getData();
}
