/*
 * Base for messages sent through a Dm800Client. Each instance reads its timeout and retry limit
 * from session settings when it is constructed, and builds an XML header with a message ID and the
 * current date-time, which subclasses embed in getMsg. The on... methods are empty hooks that
 * subclasses may override.
 */
package se.jalrizo.mobile.dm800;

import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

public abstract class OutgoingMessage {
    /**
     * This is the settings value times 1000, so 30 gives 30000. SessionHandler must already be set
     * up before any message is constructed.
     */
    public long timeout = SessionHandler.get().getSettings().requestTimeout * 1000;
    public int maxRetryCount = SessionHandler.get().getSettings().requestMaxRetryCount;
    protected String msgId;
    /**
     * Shared by all messages and only ever incremented, so IDs run "0", "1", "2" in the order of
     * each message's first getHeader call.
     */
    protected static long nextUniqueMsgId = 0;
    private static final String HEADER_TEMPLATE = 
                    "<MessageID>$MessageID</MessageID>" +   
                    "<DateTime>$DateTime</DateTime>";
    private Dm800Client sender;
    
    public void setSender(Dm800Client sender) {
        this.sender = sender;
    }
    
    public Dm800Client getSender() {
        return sender;
    }

    public abstract String getMsg();
    
    public String getHeader() {
        String header = HEADER_TEMPLATE;
        // The ID is fixed on the first call and reused on later calls, while DateTime is taken
        // anew each time.
        if (msgId == null) {
            msgId = String.valueOf(nextUniqueMsgId++);
        }
        header = StringUtil.replace(header, "$MessageID", msgId);
        header = StringUtil.replace(header,"$DateTime",CalendarUtil.getDateTimeString());
        return header;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }
    
    public void onFailureOrTimeout() { }
 
    public void onSuccessfulSend() { }

    public void onAbort() {}

    public String toString() {
        return StringUtil.getClassName(getClass().getName());
    }
}
