/*
 * Shows a scrolling list of alarm items, leaving subclasses to fill the list and to supply the
 * widget shown when it stays empty. Focusing an item records its id and offers the ShowAlarmInfo
 * command, which then finds that item by id and opens it on the alarm page, so a focus must come
 * first.
 */
package se.jalrizo.mobile.ui.alarm;

import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.ui.AbstractBasePage;

public abstract class AbstractAlarmListPage extends AbstractBasePage {

    static final int MAX_STORED_ALARMS = 10;

    AlarmListItem selectedItem;

    private String selectedId;

    public void setSelectedItem(AlarmListItem item) {
	selectedItem = item;
    }

    /**
     * With no list on the screen yet, a new unattached one with the same id is returned;
     * populateScreen attaches it to the scroll pane.
     */
    public List getAlarmList() {
	Widget widget = screen.getWidget("ALARM_LIST");
	if (widget instanceof List) {
	    return (List) widget;
	} else {
	    List list = new List();
	    list.setId("ALARM_LIST");
	    return list;
	}
    }

    public AlarmListItem getFirstAlarm() {
	Widget firstChild = getAlarmList().getChild();
	// A TextArea child is the no-alarms placeholder, so this yields null, as does an empty list.
	if (firstChild instanceof TextArea) {
	    return null;
	} else {
	    return (AlarmListItem) firstChild;
	}
    }

    public void populateScreen(Screen screen) {
	screen.setStyleClass("alarmlist");
	ScrollPane scrollPane = new ScrollPane();
	scrollPane.setUseMarkers(false);
	scrollPane.setShowScrollBar(false);
	screen.add(scrollPane);
	List list = getAlarmList();
	scrollPane.add(list);
	populateAlarmList(list);
	if (list.getChild() == null)
	    list.add(getNoAlarmsIndicator());
    }

    abstract void populateAlarmList(List list);

    abstract Widget getNoAlarmsIndicator();

    public boolean onMessage(Object identifier, Object[] arguments) {
	if (TmCmd.ShowAlarmInfo.equals(identifier)) {
	    AlarmListItem item = (AlarmListItem) screen.getWidget(selectedId);
	    // There is no match when nothing was focused yet or the focused item is gone, and the
	    // message is then left unhandled.
	    if (item == null) {
		return false;
	    } else {
		setSelectedItem(item);
		AlarmPage.get().loadAndShowAlarm(item.alarmInfo);
		return false;
	    }
	} else if ("AlarmListItemFocus".equals(identifier)) {
	    selectedId = arguments[0].toString();
	    addLeftCommand(TmCmd.ShowAlarmInfo);
	    return false;
	}
	return super.onMessage(identifier, arguments);
    }

    protected void disposeScreen() {
	screen = null;
	selectedItem = null;
    }

    public void onRemoved() {
	disposeScreen();
    }
}
