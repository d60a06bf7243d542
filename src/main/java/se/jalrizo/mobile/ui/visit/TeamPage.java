/*
 * Lets the user pick a team from the session's team list and then starts loading that team's data.
 * populateScreen fills a list with one item per team, and onMessage reads the focused item when
 * the select command arrives. Cancel logs out or goes back, depending on how the page was reached.
 */
package se.jalrizo.mobile.ui.visit;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm800.data.Team;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.LoginPage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;

/**
 * Page for team selection
 */
public class TeamPage extends AbstractBasePage {
	/**
	 * Built in populateScreen and read through its focus manager in onMessage; onRemoved sets it
	 * to null.
	 */
	List teamList;


	public static TeamPage get() {
		return TmMIDlet.get().getTeamPage();
	}

	protected void populateScreen(Screen screen) {
		screen.setStyleClass("teamlist");
		setTitle(Texts.TITLE_GROUP_SELECTION);
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setUseMarkers(false);
		screen.add(scrollPane);
		teamList = new List();
		scrollPane.add(teamList);

		Vector teams = SessionHandler.get().getTeamList();
		for (Enumeration e = teams.elements(); e.hasMoreElements();) {
			Team team = (Team) e.nextElement();
			// Each item uses the team id as its widget id, which onMessage reads back as the
			// chosen team.
			ListItem li = new ListItem();
			li.add(new Text().setText(team.name));
			li.setId(team.id);
			teamList.add(li);
		}
		// An empty team list leaves no child, so focus is requested only when an item exists.
		if (teamList.getChild() != null)
			teamList.getChild().requestFocus();

		addLeftCommand(TmCmd.SelectTeam);
		addRightCommand(TmCmd.Cancel);
	}

	public boolean onMessage(Object identifier, Object[] arguments) {
		if (TmCmd.SelectTeam.equals(identifier)) {
			Widget focusedWidget = teamList.getFocusManager().getFocusedWidget();
			if (focusedWidget instanceof ListItem) {
				ListItem li = (ListItem) focusedWidget;
				String teamId = li.getId();
				// The loading alert is shown and the canvas revalidated before the data request;
				// this branch does not return, so it falls through to super.onMessage.
				TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA, 60000);
				Kuix.getCanvas().revalidateAsSoonAsPossible();
				VisitHandler.get().requestRequiredData(teamId);
			}
		} else if (TmCmd.Cancel.equals(identifier)) {
			// Cancelling right after login with an active session logs out instead of returning to
			// the login page; both paths return false without calling super.
			if (previousPage == LoginPage.get() && SessionHandler.get().isLoggedIn()) {
				SessionHandler.get().logoutUser();
			} else {
				showPrevious();
			}
			return false;
		}
		return super.onMessage(identifier, arguments);
	}

	public void onRemoved() {
		teamList = null;
		super.onRemoved();
	}
}
