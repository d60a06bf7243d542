/*
 * Page for dialling a number: populateScreen puts one phone number field on the screen with Call
 * on the left key and Back on the right. A Call message passes the field's text to UiUtil.call,
 * and all other messages go to the base page's handlers.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.TextField;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;

public class CallPage extends AbstractBasePage {

    public static CallPage get() {
        return TmMIDlet.get().getCallPage();
    }

    protected void populateScreen(Screen screen) {
        setTitle(Texts.TITLE_CALL);

        screen.add(getPhoneNumberTextField());

        addLeftCommand(TmCmd.Call);
        addRightCommand(TmCmd.Back);
    }

    /**
     * Looks the field up by id on the current screen and builds it on the first call from
     * populateScreen; later calls return that same field while the screen lives.
     */
    TextField getPhoneNumberTextField() {
        TextField item = (TextField) screen.getWidget("phone_tf");
        if (item == null) {
            item = new TextField();
            // Phone number input without predictive text
            item.setConstraints(524291);

            item.setId("phone_tf");
        }
        return item;
    }

    public boolean onMessage(Object identifier, Object[] arguments) {
        if (TmCmd.Call.equals(identifier)) {
            String number = getPhoneNumberTextField().getText();

            UiUtil.call(number);
            return true;
        }

        return super.onMessage(identifier, arguments);
    }
}
