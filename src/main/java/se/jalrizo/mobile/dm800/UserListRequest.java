/*
 * A Request for user information about one phone number, which getData places into the MENumber
 * element exactly as given.
 */
package se.jalrizo.mobile.dm800;

import se.jalrizo.mobile.util.StringUtil;

public class UserListRequest extends Request {
    
    String phoneNumber;
    
    private static final String TEMPLATE = 
        "<RequestUserInformation>" +
        "<MENumber>$MENumber</MENumber>" +
        "</RequestUserInformation>";
    
    public UserListRequest(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getData() {
        String msg = TEMPLATE;
        msg = StringUtil.replace(msg,"$MENumber",phoneNumber);
        return msg;
    }
    
}
