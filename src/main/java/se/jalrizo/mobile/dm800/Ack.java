/*
 * Builds an acknowledgement message by wrapping the inherited header in Ack tags.
 */
package se.jalrizo.mobile.dm800;

public class Ack extends OutgoingMessage {
    public String getMsg() {
        return "<Ack>" + getHeader() + "</Ack>";
    }
}
