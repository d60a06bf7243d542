package se.jalrizo.mobile.dm800;

import se.jalrizo.mobile.util.StringUtil;

public abstract class Request extends OutgoingMessage {
        
    private static final String TEMPLATE = 
        "<Request>" +
        "$MsgHeader" +
        "<Data>$DataTag</Data>" +
        "</Request>";

    public String getMsg() {
        String msg = TEMPLATE;
        msg = StringUtil.replace(msg, "$MsgHeader", getHeader());
        msg = StringUtil.replace(msg, "$DataTag", getData());
        return msg;
    }
    
    /**
     * This method gets called with the response object when we receive a 
     * server response for this request. Abstract class does nothing in this 
     * method. Derived classes may override this method to extract data
     * from the server response and do other handling.
     */
    public void onResponse(Object data)
    {
    }
    
    public abstract String getData();
}
