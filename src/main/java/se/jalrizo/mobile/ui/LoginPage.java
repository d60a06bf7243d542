/*
 * Builds the login screen: a header, a radio list of known users, a hidden free-entry username
 * field and a password field, with Login on the left command and settings, exit and about on the
 * right. Each widget getter looks its widget up by id on the screen and creates it only when
 * absent, so after the screen is populated every getter returns the same widget. Picking a radio
 * button fires "SelectUser", which either copies the chosen name into the username field or
 * reveals that field for typing. Login then matches the field's text against the session handler's
 * user list, attaches an MD5 of the password and hands the user to the session handler.
 */
package se.jalrizo.mobile.ui;

import java.util.Vector;

import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.widget.Choice;
import org.kalmeo.kuix.widget.RadioButton;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextField;

import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.util.CryptoUtil;

public class LoginPage extends AbstractBasePage {
	public static LoginPage get() {
		return TmMIDlet.get().getLoginPage();
	}
	
	/**
	 * The order of the adds sets the vertical layout: header, username label, radio list, the
	 * hidden username field, then password label and field.
	 */
	public void populateScreen(Screen screen) {
		screen.setStyleClass("login");
		setTitle(Texts.TITLE_START);
		
		Container body = new Container();
		screen.add(body);

		ScrollPane pane = new ScrollPane("loginscrollpane");
		body.add(pane);
		pane.setUseMarkers(false);

		// Hide the scrollbar
		pane.getScrollBar().setVisible(false);

		Container c = new Container();
		pane.add(c);

		// Only displays that are not small get the larger header font; a null style leaves the
		// default.
		c.add(newLabelItem(Texts.LABEL_LOGIN, isSmallDisplay() ? null : "font-size:large;"));

		c.add(newLabelItem(Texts.LABEL_USERNAME));
		c.add(getUsernameList());
		c.add(getUsernameTextField());

		c.add(newLabelItem(Texts.LABEL_PASSWORD));
		c.add(getPasswordTextField());

		addLeftCommand(TmCmd.Login);

		addRightCommand(TmCmd.ShowSettings);
		addRightCommand(TmCmd.Exit);
		addRightCommand(TmCmd.ShowAbout);
	}
	
	/**
	 * Its text is what Login reads as the username, so selecting a listed user also writes that
	 * name here while the field stays hidden; it is shown only for the other-user entry.
	 */
	private TextField getUsernameTextField() {
		TextField item = (TextField) screen.getWidget("user_tf");
		if (item == null) {
			item = new TextField();
			item.setConstraints(0);
			item.setMaxSize(32);
			item.setId("user_tf");
			item.setVisible(false);
		}
		return item;
	}
	
	/**
	 * The "*" entry for another user is added first, then one button per known user whose value is
	 * that user's name, which the SelectUser handler copies into the username field.
	 */
	private Choice getUsernameList() {
		Choice item = (Choice) screen.getWidget("user_list");
		if (item == null) {
			item = new Choice();
			// Each change of selection reaches onMessage with the identifier "SelectUser".
			item.getRadioGroup().setOnChange("SelectUser");
			item.requestFocus();
			item.setId("user_list");
			
			Vector list = SessionHandler.get().getUserList();
			// With no user list the choice is hidden and left empty.
			if (list == null) {
				item.setVisible(false);
				return item;
			}
			
			RadioButton otherRb = new RadioButton();
			otherRb.add(new Text().setText(Texts.VALUE_OTHER_USER));
			otherRb.setValue("*");
	        item.getRadioGroup().add(otherRb);
			
			for (int i=0;i<list.size();i++) {
				User user = (User)list.elementAt(i);
				RadioButton rb = new RadioButton();
				rb.add(new Text().setText(user.name));
				rb.setValue(user.name);
		        item.getRadioGroup().add(rb);
			}
		}
		return item;
	}
	
	private TextField getPasswordTextField() {
		TextField item = (TextField) screen.getWidget("pwd_tf");
		if (item == null) {
			item = new TextField();
			// Non-predictive password input
			item.setConstraints(589824);
			item.setMaxSize(32);
			item.setId("pwd_tf");
		}
		return item;
	}

	private String getUserName() {
		return getUsernameTextField().getText();
	}

	/**
	 * A null field text becomes an empty string, so the MD5 step always gets a string.
	 */
	private String getPassword() { 
		String pwd = getPasswordTextField().getText();
		if (pwd == null) {
			pwd = "";
		}
		return pwd;
	}
	
    /**
     * Handled commands return false; any other identifier is passed to the base page.
     */
    public boolean onMessage(Object identifier, Object[] arguments) {
		if (TmCmd.ShowAbout.equals(identifier)) {
			TmMIDlet.get().ShowAboutAlert();
		}
		else if (TmCmd.Exit.equals(identifier)) {
			KuixMIDlet.getDefault().destroyImpl();
		}
		else if (TmCmd.Login.equals(identifier)) {
			Vector userList = SessionHandler.get().getUserList();
			User userToLogin = null;
			
			// The loop does not stop at a match, so if two users share a name the later one in the
			// list is used.
			for (int i=0;i<userList.size();i++) {
				User u = (User)userList.elementAt(i);
			      if (u.name.equals(getUserName())) {
			    	  userToLogin = u;
			      }
			}
			
			// A typed name that matches no known user yields a fresh User; a null or empty name
			// leaves userToLogin null and Login does nothing.
			if (userToLogin == null && getUserName() != null && getUserName().length() > 0) {
			    userToLogin = new User();
				userToLogin.name = getUserName();
			}
			
			if (userToLogin != null) {
			    // Only the hash of the entered text is stored on the user; an empty password is
			    // hashed as the empty string.
			    userToLogin.password = CryptoUtil.md5Sum(getPassword());
				// If a logout is still in progress, the connection is dropped before the new login
				// starts.
				if(SessionHandler.get().isLoggingOut()){
					Dm80Handler.get().disconnect();
				}
			    SessionHandler.get().loginUser(userToLogin);
			}
		}
		else if (TmCmd.ShowSettings.equals(identifier)) {
			SettingsPage.get().showLoading();
		}
		else if (TmCmd.Cancel.equals(identifier)) {
			SessionHandler.get().logoutUser();
		}
		else if ("SelectUser".equals(identifier)) {
			// The value is "*" for the other-user entry, otherwise the listed user's name.
			String user = getUsernameList().getRadioGroup().getSelectedRadioButton().getValue();
			if ("*".equals(user)) {
				getUsernameTextField().setVisible(true);
				// Clearing the text stops a previously selected name from being submitted as the
				// typed one.
				getUsernameTextField().setText("");
				getUsernameTextField().requestFocus();
			}
			else {
				getUsernameTextField().setVisible(false);
				getUsernameTextField().setText(user);
				getPasswordTextField().requestFocus();
			}
		}
		else {
			return super.onMessage(identifier, arguments);
		}
		return false;
	}

}
