/*
 * Shows one care visit on a Kuix screen and runs its lifecycle: start, choosing performed
 * services, ending, and locking or unlocking the door. setVisit must run before the screen is
 * built, because populateScreen reads the visit's person info and service lists. populateScreen
 * builds a header and a tab folder, and which tabs it adds depends on whether the visit has ended
 * or has an exception. Soft-key commands and checkbox events come back through onMessage, which
 * changes visit.performedServices in place and calls startVisit or endVisit. The timeStarted field
 * is shared by setUiAsStarted, endVisit and onRemoved, and it adds the time spent on the page to
 * visit.timeSpentOnVisit in seconds.
 */
package se.jalrizo.mobile.ui.visit;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.CheckBox;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TabFolder;
import org.kalmeo.kuix.widget.TabItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm800.data.NextVisitInfo;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.dm800.data.Service;
import se.jalrizo.mobile.dm800.data.TesListItem;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.lock.CalbevelHandler;
import se.jalrizo.mobile.storage.VisitStorage;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

public class VisitPage extends AbstractBasePage  {

    /**
     * The visit being shown. Start, end and service selection all change this object in place; it
     * is not a separate copy.
     */
    private Visit visit;
    
    /**
     * These tab references are set in populateScreen and cleared in onRemoved. planTab stays null
     * when the visit has ended, has an exception or has no description, and servicesTab stays null
     * when the visit has ended or has an exception.
     */
    private TabFolder tabFolder;
    private TabItem pInfoTab;
    private TabItem planTab;
    private TabItem performedTab;
    private TabItem servicesTab;
    
    /**
     * The moment the page last entered the started view. endVisit and onRemoved add the seconds
     * since this moment to the visit, and onRemoved resets it to null so a page never shown as
     * started adds nothing.
     */
    private Date timeStarted;
    
    /**
     * Marks a StartVisit or EndVisit action as confirmed; onMessage accepts it only as the single
     * argument. EndVisit uses the same token.
     */
    public static final String START_VISIT_ARG_CONFIRMED = "Confirmed";
    
    /**
     * The one page instance is kept by the MIDlet, so every call returns the same object.
     */
    public static VisitPage get() {
        return TmMIDlet.get().getVisitPage();
    }

    /**
     * The result is passed as the second argument to UiUtil.getPhoneNumberWidgets; this method is
     * package-private so it can be overridden within the package.
     */
    boolean showPhoneNumbersAsLinks() {
        return true;
    }

    /**
     * A resumed visit keeps its existing performed list. A new one gets a Service built from each
     * planned service, so every planned service starts out selected. For example, planned [A, B]
     * gives performed [A', B'], and later indexOf checks compare these through Service.equals.
     */
    public void setVisit(Visit visit) {
        this.visit = visit;
        if (visit.performedServices == null) {
            // Create a list of selected services in case we are starting the visit,
            // not continuing with a started visit
            visit.performedServices = new Vector();
            if (visit.plannedServices != null) {
                for (int i = 0; i < visit.plannedServices.size(); i++) {
                    Service s = new Service(((Service) visit.plannedServices.elementAt(i)));
                    visit.performedServices.addElement(s);
                }
            }
        }
    }
    
    public Visit getVisit() {
        return visit;
    }
    
    /**
     * Uses a border layout with a header in the north slot and the tab folder in the center slot.
     */
    protected void populateScreen(Screen screen) {

        String name = visit.pInfo.getName();
        setTitle(name);

        screen.parseAuthorStyle("layout: borderlayout");
        
        Widget c = new Widget("patientcontainer");
        c.parseAuthorStyle("layout-data: bld(north);layout: inlinelayout(false,left)");
        // Add start time
        StringBuffer sb = new StringBuffer();
        // The header reads as the visit's time span, a space and then the visit name. Without a
        // startTime it shows only the name.
        if (visit.startTime != null) {
        	sb.append(visit.getTimeSpan());
        	sb.append(' ');
        }
        sb.append(visit.name);
        c.add(newValueItem(sb.toString()));
        
        screen.add(c);
        
        // Patient widget (patient name, adress, phone no)
        tabFolder = new TabFolder();
        tabFolder.parseAuthorStyle("layout-data: bld(center)");
        {
            pInfoTab = new TabItem();
            pInfoTab.setLabel(Texts.TAB_INFO);
            tabFolder.addTabItem(pInfoTab);
            ScrollPane pInfoPane = new ScrollPane();
            pInfoTab.add(pInfoPane);
            // The address and phone block is added only when the person has a name. The location,
            // notes and next-visit sections are always added.
            if (name != null) {
                Widget addressAndPhone = new Container();
                addressAndPhone.parseAuthorStyle("layout: inlinelayout(false,left)");
                PersonInfo pInfo = visit.pInfo;
                addressAndPhone.add(newValueItem(pInfo.address));
                addressAndPhone.add(newValueItem(pInfo.zipCode + " " + pInfo.city));
                Widget[] pNumWidgets = UiUtil.getPhoneNumberWidgets(pInfo.phoneNo, showPhoneNumbersAsLinks());
                for (int i = 0; i < pNumWidgets.length; i++) {
                    addressAndPhone.add(pNumWidgets[i]);
                }
                pInfoPane.add(addressAndPhone);
            }

            Container locationInfo = new Container(true);
            {
            	Widget doorCode = new Widget();
            	{
            		doorCode.parseAuthorStyle("gap: 3");
            		doorCode.add(newUnderlinedLabelItem(Texts.LABEL_DOORCODE));
            		doorCode.add(newValueItem(visit.pInfo.doorCode));
            		locationInfo.add(doorCode);
            	}
            	
            	Widget keyInfo = new Widget();
            	{
            		keyInfo.parseAuthorStyle("gap: 3");
            		keyInfo.add(newUnderlinedLabelItem(Texts.LABEL_KEYINFO));
            		keyInfo.add(newValueItem(visit.pInfo.keyInfo));
            		locationInfo.add(keyInfo);
            	}
            	
            	locationInfo.add(newUnderlinedLabelItem(Texts.LABEL_ROUTEDESC));
            	locationInfo.add(newValueItem(visit.pInfo.routeDescription));
            }
            pInfoPane.add(locationInfo);
            
            Container impNotes = new Container(true);
            {
            	// Important Notes
            	impNotes.add(newUnderlinedLabelItem(Texts.LABEL_HEALTHINFO));
            	impNotes.add(newValueItem(visit.pInfo.importantNotes));
            }
            pInfoPane.add(impNotes);
            
            NextVisitInfo nextVisitInfo = visit.nextPlannedVisit;
            Container nextVisit = new Container(true);
            {
            	// Next planned visit
            	nextVisit.add(newUnderlinedLabelItem(Texts.LABEL_PLANNEDVISITS));
            	// With no next visit, a value item is still added, built from null, so the section
            	// keeps its value row under the label.
            	if (nextVisitInfo == null) {
            		nextVisit.add(newValueItem(null));
            	} else {
            		Container nextVisitInfoContainer = new Container(false);
            		{
            			nextVisit.add(nextVisitInfoContainer);
            			nextVisitInfoContainer.add(new DateTimeWidget(nextVisitInfo.startTime));
            			Container textContainer = new Container(true);
            			{
            				nextVisitInfoContainer.add(textContainer);
            				textContainer.add(newValueItem(nextVisitInfo.name));
            				textContainer.add(newValueItem(nextVisitInfo.personnel));
            			}
            		}
            	}
            }
            pInfoPane.add(nextVisit);
        }
        
        // An ended visit or one with an exception gets a single read-only Performed tab. Otherwise
        // the page shows the Plan tab (when there is a description) and a Services tab with
        // checkboxes.
        if (visit.endTime != null || visit.hasException()) {
            // Visit is finished or there is an exception, should only be able to view what was performed or not
            performedTab = new TabItem();
            performedTab.setLabel(Texts.TAB_PERFORMED);
            tabFolder.addTabItem(performedTab);
            ScrollPane performedPane = new ScrollPane();
            performedTab.add(performedPane);
            
            if (visit.description != null) {
            	Container desc = new Container(true);
            	{
            		desc.add(newUnderlinedLabelItem(Texts.LABEL_VISIT_DESCRIPTION));
            		desc.add(newValueItem(visit.description));
            		performedPane.add(desc);
            	}
            }
            
            if (visit.hasException()) {
            	// Missed services
            	Container missedServices = new Container(true);
            	{
            		missedServices.add(newUnderlinedLabelItem(Texts.LABEL_MISSED_SERVICES));
            		// A missed service is any planned service not found in performedServices. The
            		// whole Missed container is skipped when plannedServices is null.
            		if (visit.plannedServices != null) {
	            		for (int i=0; i<visit.plannedServices.size(); i++) {
	            			Service plannedService = (Service)visit.plannedServices.elementAt(i);
	            			if (visit.performedServices.indexOf(plannedService) == -1) {
	            				missedServices.add(new Text().setText(plannedService.name));
	            			}
	            		}
	            		performedPane.add(missedServices);
            		}
            	}
            	
            	// Exception
            	Container exception = new Container(true);
            	{
            		exception.add(newUnderlinedLabelItem(Texts.LABEL_EXCEPTION));
            		// The exception text is looked up first in the cancel list and then in the
            		// missed list. If the cancel list is empty, the search starts straight on the
            		// missed list. When the last cancel item does not match, the enumeration
            		// switches to the missed list. For example, with cancel [X, Y] and a guid
            		// matching missed item M, X and Y fail, the search switches lists at Y, and
            		// M's text is shown. If nothing matches, only the label appears.
            		Enumeration e = VisitHandler.get().getVisitExceptionCancel().elements();
            		boolean missedExceptions = false;
            		if (!e.hasMoreElements()) {
            			e = VisitHandler.get().getVisitExceptionMissed().elements();
            			missedExceptions = true;
            		}
            		while (e.hasMoreElements()) {
            			TesListItem item = (TesListItem)e.nextElement();
            			if (visit.exceptionGuid.equals(item.itemId)) {
            				exception.add(new Text().setText(item.itemText));
            				break;
            			} else if (!e.hasMoreElements() && !missedExceptions) {
            				e = VisitHandler.get().getVisitExceptionMissed().elements();
            				missedExceptions = true;
            			}
            		}
            		performedPane.add(exception);
            	}
            }

            // Performed services
            Container performedServices = new Container(true);
            {
            	performedServices.add(newUnderlinedLabelItem(Texts.LABEL_PERFORMED_SERVICES));
            	// An empty performed list shows a placeholder text instead of names.
            	if (visit.performedServices.size() > 0) {
            		for (int i=0; i<visit.performedServices.size(); i++) {
            			Service performedService = (Service)visit.performedServices.elementAt(i);
            			performedServices.add(new Text().setText(performedService.name));
            		}
            	} else {
            		performedServices.add(new Text().setText(Texts.VALUE_NO_PERFORMED_VISITS));
            	}
            }
            performedPane.add(performedServices);
        } else {
            // Visit is not finished and has no exception
            // Should only be able to view plan
            if (visit.description != null) {
                // Plan
                planTab = new TabItem();
                planTab.setLabel(Texts.TAB_PLAN);
                tabFolder.addTabItem(planTab);
                ScrollPane planPane = new ScrollPane();
                planTab.add(planPane);

                Container desc = new Container(true);{
                	desc.add(newUnderlinedLabelItem(Texts.LABEL_VISIT_DESCRIPTION));
                	desc.add(newValueItem(visit.description));
                }
                planPane.add(desc);

                if (visit.plannedServices != null) {
                	Container plannedServices = new Container(true);
                	planPane.add(plannedServices);
                	plannedServices.add(newUnderlinedLabelItem(Texts.LABEL_PLANNED_SERVICES));
                	// A null filter means every planned service gets a checkbox, ticked when it is
                	// in performedServices.
                	plannedServices.add(getServicesCheckboxes(visit.plannedServices, "plnd_svcs_rg", visit.performedServices,null));
                }
            }
            
            // Services that are not planned
            servicesTab = new TabItem();
            servicesTab.setLabel(Texts.TAB_SERVICES);
            tabFolder.addTabItem(servicesTab);
            ScrollPane servicesPane = new ScrollPane();
            servicesTab.add(servicesPane);
            // Lists every available service except planned ones, which belong to the Plan tab, and
            // ticks those already in performedServices.
            servicesPane.add(getServicesCheckboxes(getAvailableServices(), "all_svcs_rg", visit.performedServices, visit.plannedServices));
        }
        
        screen.add(tabFolder);

        addBluetoothDeviceCommands(visit.pInfo);
        
        // A visit that has already started goes straight to the started view, which also starts a
        // new timing segment. A visit that has not started offers Start only in action mode, and
        // offers the exception command only when a start time exists.
        if (visit.endTime == null && !visit.hasException()) {
        	// Has not ended and has no exception
        	if (visit.started) {
        		// Has started, change to started view
        		setUiAsStarted();
        	} else {
        		// Has not started
        		if (SessionHandler.get().getSettings().isActionMode()) addLeftCommand(TmCmd.getActionString(TmCmd.StartVisit, START_VISIT_ARG_CONFIRMED));
	            if (visit.startTime != null) addRightCommand(TmCmd.ShowVisitException);
	            addRightCommand(TmCmd.Back);
        	}
        } else {
        	// Has ended or has exception
            addRightCommand(TmCmd.Back);
        }
    }
    
    /**
     * A null filteredServices disables filtering, and a null selectedServices ticks every box.
     * Focus is requested only for index 0, so if the first service is filtered out, no box asks
     * for focus. Each checkbox uses the service id as its widget id and sends SelectItem or
     * UnselectItem with that id, which onMessage handles.
     */
    public static Widget getServicesCheckboxes(Vector services, String id, Vector selectedServices, Vector filteredServices) {
    	Widget w = new Widget();
    	w.parseAuthorStyle("layout: inlinelayout(false,left)");
    	w.setId(id);
    	for (int i=0; i<services.size(); i++) {
    		Service service = (Service)services.elementAt(i);
    		if (filteredServices == null || filteredServices.indexOf(service) == -1) {
    			CheckBox cb = new CheckBox();
    			w.add(cb);
    			cb.add(new Text().setText(service.name));
    			cb.setId(service.id);
    			if (i == 0) {
    				cb.requestFocus();
    			}
    			if (selectedServices == null || selectedServices.indexOf(service) != -1) {
    				cb.setSelected(true);
    			}
    			cb.setOnSelect(TmCmd.getActionString(TmCmd.SelectItem, service.id));
    			cb.setOnUnselect(TmCmd.getActionString(TmCmd.UnselectItem, service.id));
    		}
    	}
    	return w;
    }
    
    /**
     * Handled commands return false here. Call does not return, so after dialing it falls through
     * to super.onMessage, and so does any command not listed.
     */
    public boolean onMessage(Object identifier, Object[] arguments) {
    	if (TmCmd.StartVisit.equals(identifier)) {
    		// Confirmed only when exactly one argument is given and it equals the token, as sent
    		// by the Start command and the end confirmation alert.
    		boolean confirmed = (arguments != null && arguments.length == 1 && arguments[0].equals(START_VISIT_ARG_CONFIRMED));
    		startVisit(confirmed);
    		return false;
    	} else if (TmCmd.EndVisit.equals(identifier)) {
    		boolean confirmed = (arguments != null && arguments.length == 1 && arguments[0].equals(START_VISIT_ARG_CONFIRMED));
    		endVisit(confirmed);
    		return false;
    	} else if (TmCmd.SelectItem.equals(identifier)) {
    		// A probe Service holding only the id is looked up with indexOf: first in the planned
    		// list, then in the available list. The matching entry's data is copied into the
    		// probe, which is then appended. An id found in neither list is ignored.
    		if (arguments != null && arguments.length > 0) {
    			String selectedGuid = arguments[0].toString();
    			// Add service to selected services
    			// First check if it is a planned service
    			Vector otherServices = getAvailableServices();
    			Service s = new Service();
    			s.id = selectedGuid;
    			int index;
    			if (visit.plannedServices != null && (index = visit.plannedServices.indexOf(s)) != -1) {
    				s.copy((Service)visit.plannedServices.elementAt(index));
    				visit.performedServices.addElement(s);
    			} else if ((index = otherServices.indexOf(s)) != -1) {
    				s.copy((Service)otherServices.elementAt(index));
    				visit.performedServices.addElement(s);
    			}
    		}
    		return false;
    	} else if (TmCmd.UnselectItem.equals(identifier)) {
    		if (arguments != null && arguments.length > 0) {
    			String unselectedGuid = arguments[0].toString();
    			Service s = new Service();
    			s.id = unselectedGuid;
    			int index;
    			// An id not found among performed services is ignored. Otherwise the stored
    			// element itself is fetched, its persisted record is deleted, and it is then
    			// removed from the vector.
    			if ((index = visit.performedServices.indexOf(s)) == -1) return false;
    			s = (Service)visit.performedServices.elementAt(index);
   				FloggyUtil.deletePersistable(s);
   				visit.performedServices.removeElementAt(index);
    		}
    		return false;
    	} else if (TmCmd.ShowVisitException.equals(identifier)) {
            // The exception page gets the same visit object, so changes made there are seen on
            // this page.
            VisitExceptionPage.get().setVisit(visit);
            VisitExceptionPage.get().showLoading();
            return false;
    	} else if (TmCmd.Call.equals(identifier)) {
    		if (arguments != null && arguments.length > 0) {
    			String number = arguments[0].toString();
    			UiUtil.call(number);
    		}
    	} else if (TmCmd.UnlockDoor.equals(identifier)) {
            TmAlerts.alert(Texts.ALERT_UNLOCKING, 10000);
    		CalbevelHandler.get().unlock(visit.pInfo.getKey());
    		return false;
    	} else if (TmCmd.LockDoor.equals(identifier)) {
            TmAlerts.alert(Texts.ALERT_LOCKING, 10000);
    		CalbevelHandler.get().lock(visit.pInfo.getKey());
    		// This matches endVisit: a visit ended after a lock-based unlock stays on this page.
    		// Locking the door afterwards is what moves on to the planned visits list.
    		if (visit.isFinished() && visit.isUnlockedByCalbevelLock) {
    			// Show Planned Visits page
    			PlannedVisitsPage.get().showLoading();
    		}
    		return false;
    	} else if (TmCmd.ShowMonitoredAlarms.equals(identifier)) {
    		MonitoredAlarmsPage.get().show();
    		return false;
    	}
    	return super.onMessage(identifier, arguments);
    }
    
    /**
     * An already started visit only has its view refreshed and is not reported again. An
     * unconfirmed call does nothing. A page that is not shown skips the UI update, and
     * populateScreen later applies it because visit.started is set. The visit is then reported
     * with code 1.
     */
    public void startVisit(boolean confirmed) {
        if (visit == null) return;
        
        if (visit.isStarted()) {
        	setUiAsStarted();
            return;
        }
        
        if (!confirmed) return;
        
        visit.startTime = CalendarUtil.getTime();
        visit.started = true;
        if (isShown()) {
        	setUiAsStarted();
        }
        VisitHandler.get().reportVisit(visit, 1);
    }
    
    public void endVisit(boolean confirmed) {
        if (visit == null) return;
        // An unconfirmed end less than 30 s after startTime asks for confirmation. The alert's
        // action is EndVisit with the token, so the repeat call skips this check. For example, a
        // start at 12:00:00 and an end at 12:00:20 gives 20 < 30, so the alert is shown. Integer
        // division turns 29.9 s into 29. This step needs visit.startTime to be set.
        if (!confirmed) {
	        // Ask for confirmation if the visit is shorter than 30 seconds
	        if ((CalendarUtil.getTime().getTime() - visit.startTime.getTime())/1000 < 30) {
	            TmAlerts.alertConfirmation(Texts.ALERT_ENDVISIT_CONFIRMATION, TmCmd.getActionString(TmCmd.EndVisit, START_VISIT_ARG_CONFIRMED), null);
                return;
	        }
        }
        // A visit with no plan needs at least one performed service before it can end.
        if (!visit.isPlanned() && visit.performedServices.isEmpty()) {
            TmAlerts.alert(Texts.ALERT_MISSING_SERVICE, 20000);
            return;
        }
        // If any planned service is missing, the visit is not ended here; the exception page is
        // opened instead so it can be ended with an exception.
        if (arePlannedServicesPerformed()) {
            // Allow the visit to end, all planned services were performed
            visit.timeSpentOnVisit += (CalendarUtil.getTime().getTime() - timeStarted.getTime()) / 1000;
            visit.endTime = CalendarUtil.getTime();
            VisitHandler.get().reportVisit(visit, 2);
            VisitHandler.get().reportVisit(visit, 3);
            VisitHandler.get().storeFinishedVisit(visit);
            
            if (visit.isUnlockedByCalbevelLock) {
            	// Stay on the page so the door can be locked
            	removeCommand(TmCmd.EndVisit);
            	addRightCommand(TmCmd.Back);
            } else {
	            // Show list of planned visits
	            PlannedVisitsPage.get().showLoading();
            }
        } else {
            // Show the Visit Exception view to allow ending the visit
            VisitExceptionPage.get().setVisit(visit);
            VisitExceptionPage.get().showLoading();
        }
    }

    /**
     * The source of services that can be added beyond the plan. It is read both when building the
     * checkboxes and when resolving a SelectItem.
     */
    Vector getAvailableServices() {
    	return VisitHandler.get().getServiceList();
    }
    
    /**
     * removeAllCommands also drops the Bluetooth device commands, so they are added again at the
     * end. Resetting timeStarted starts a new timing segment, and earlier segments count only if
     * endVisit or onRemoved has already added them.
     */
    private void setUiAsStarted() {
    	// Visit has been started, set UI as if visit has been started
        if (planTab != null) {
        	tabFolder.setCurrentTabItem(planTab);
        } else {
        	tabFolder.setCurrentTabItem(servicesTab);
        }
        removeAllCommands();
        addLeftCommand(TmCmd.EndVisit);
        if (AlarmHandler.get().getMonitoredAlarms().size() > 0) addRightCommand(TmCmd.ShowMonitoredAlarms);
        if (TmMIDlet.get().isMinimizeSupported()) addRightCommand(TmCmd.HideApplication);
        addBluetoothDeviceCommands(visit.pInfo);

        timeStarted = CalendarUtil.getTime();
    }
    
    /**
     * No plan counts as complete. A plan with a null performed list counts as incomplete.
     * Otherwise each planned service must be found in performedServices through Service.equals.
     */
    boolean arePlannedServicesPerformed() {
        
        if (visit.plannedServices == null) return true;
        if (visit.performedServices == null) return false;
        
        for (int i=0; i<visit.plannedServices.size(); i++) {
            Service plannedService = (Service)visit.plannedServices.elementAt(i);
            if (visit.performedServices.indexOf(plannedService) == -1) return false;
        }
        
        return true;
    }
    
    /**
     * Runs when the page changes. A started, unfinished visit gets the seconds since timeStarted
     * added, is stored, and has a reminder scheduled. For example, five minutes on the page adds
     * 300. Clearing timeStarted keeps these seconds from being counted a second time.
     */
    public void onRemoved() {
        // Clear references
        tabFolder = null;
        pInfoTab = null;
        planTab = null;
        performedTab = null;
    	servicesTab = null;
        super.onRemoved();
        
        // This is triggered by changing page
        if (visit != null && !visit.isFinished() && timeStarted != null) {
            // Store the started visit with the time spent so far
            visit.timeSpentOnVisit += (CalendarUtil.getTime().getTime() - timeStarted.getTime()) / 1000;
            VisitStorage.get().storeVisit(visit);
            VisitHandler.get().scheduleStartedVisitReminder();
        }
        timeStarted = null;
    }
    
    /**
     * A blocking alert is raised, and the canvas is revalidated so the alert can be drawn before
     * the worker runs. Loading happens in the worker task.
     */
    public void loadAndShowVisit(final Visit v) {
        TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
        
        Kuix.getCanvas().revalidateAsSoonAsPossible();
        
        Worker.instance.pushTask(new TmWorkerTask() {
        
            public boolean runProtected() {
            	if (v != null) {
	            	if (!v.isFullyLoaded()) {
	            		try {
	            			v.loadFully();
	            		} catch (FloggyException ex) {
	            			// On a load failure, the loading alert is swapped for an error and the
	            			// method returns before setVisit, so the page is not shown.
	            			TmAlerts.hideCurrentAlert();
	            			TmAlerts.alertError(Texts.ALERT_ERROR_FAILED_TO_GET_DATA, ex);
	            			return true; // This needs to return to not show the page
	            		}
	            	}
	            	// setVisit must come before show, because building the screen reads the
	            	// visit's fields. A null visit leads to neither call.
	            	VisitPage.this.setVisit(v);
	            	VisitPage.this.show(true);
            	}
            	return true;
            }
        });
    }
}
