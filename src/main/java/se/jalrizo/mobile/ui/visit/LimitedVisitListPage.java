/*
 * Shows a scrolling list that keeps at most a small window of items on screen and slides it when
 * focus reaches an edge. Subclasses supply the data through data, dataSize and indexOfData, and
 * this class turns each entry into a VisitListItem or a PersonnelActivityListItem. At the top edge
 * one earlier item is added and the same number is removed from the bottom; at the bottom edge up
 * to two later items are added and the same number is removed from the top. Focus messages from
 * the items store the selected id and turn the ShowVisit command on or off; ShowVisit then loads
 * the visit and opens VisitPage through a worker task.
 */
package se.jalrizo.mobile.ui.visit;

import net.sourceforge.floggy.persistence.FloggyException;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.focus.FocusManager;
import org.kalmeo.kuix.widget.FocusableWidget;
import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm800.data.PersonnelActivity;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.util.CalendarUtil;

public abstract class LimitedVisitListPage extends AbstractBasePage {
    
    /**
     * Id of the last focused VisitListItem, set from the focus message and used by ShowVisit to
     * find that item on the screen.
     */
    protected String selectedId;
    /**
     * Number of data entries tried on first fill, and so the usual size of the visible window.
     */
    protected int maxItemsPerPage = 6;
    protected List list;
    
    
    /**
     * Must return the entry at index for every index from 0 up to dataSize()-1. indexOfData must
     * be its inverse, because the window moves by taking an item's data index plus or minus one.
     */
    protected abstract Object data(int index);
    
    protected abstract int dataSize();

    protected abstract int indexOfData(Object o);
    
    protected abstract String textWhenListIsEmpty();
    

    /**
     * The edge listener is set before the list exists and reads the list field only when it fires,
     * so it always sees the list built further down.
     */
    protected void populateScreen(final Screen screen) {
        // Add children to screen
        ScrollPane sp = new ScrollPane();
        sp.setUseMarkers(false);
        sp.setShowScrollBar(false);
        screen.add(sp);
        
        screen.getFocusManager().setEdgeFocusListener(new FocusManager.EdgeFocusListener() {
            
            public void onEdgeFocus(Widget focusedWidget) {
                // Focus on the first child means the top edge; any other edge focus is treated as
                // the bottom.
                if (focusedWidget == list.getChild()) {
                    int currentItemIndex = itemIndex(list.getChild());
                    int addedItemCount = addPreviousItems(currentItemIndex-1, 1);
                    for (int i=0; i<addedItemCount; i++) {
                        list.getLastChild().remove();
                    }
                    if (addedItemCount>0) {
                        // The new item was inserted just before the focused one, so its previous
                        // sibling is the item that was just added.
                        focusedWidget.previous.requestFocus();
                    }
                } else {
                    int currentItemIndex = itemIndex(list.getLastChild());
                    int addedItemCount = addNextItems(currentItemIndex+1, 2);
                    for (int i=0; i<addedItemCount; i++) {
                        list.getChild().remove();
                    }
                    if (addedItemCount>0) {
                        // The items were appended after the old last child, so the focused
                        // widget's next sibling is the first new item.
                        focusedWidget.next.requestFocus();
                    }
                                    
                }
            }
        });
        
        //populate list
        list = new List();
        // Tries data indices from 0 upward until up to 6 items are placed; entries that are
        // skipped do not count toward the limit.
        addNextItems(0, maxItemsPerPage);
        FocusableWidget firstItem = (FocusableWidget) list.getChild();
        if (firstItem != null) {
            sp.add(list);
            firstItem.requestFocus();
        } else {
            // No child means that no entry produced an item, for example when every activity has
            // already ended, so the empty text is shown instead.
            sp.add(new Text().setText(textWhenListIsEmpty()));
        }
    }

    /**
     * Adds previous data items to the list.
     * Items are added before the child of list.
     * @param currentItemIndex Index of the first data item to add, counting downwards.
     * @param maxItemsToAdd Maximum number of items to add.
     * @return Number of items added.
     */
    private int addPreviousItems(int currentItemIndex, int maxItemsToAdd) {
        // Walks downward and skips entries that addNewListItem rejects. With index 4 and limit 1
        // it adds 4 if that entry is accepted, otherwise it tries 3, and so on down to 0. Each
        // item is inserted before the current first child, so the list stays in ascending order.
        int itemsToLoad = Math.min(maxItemsToAdd, currentItemIndex+1);
        int itemsLoaded = 0;
        for (int i=0, maxIndex = currentItemIndex+1; i<maxIndex; i++) {
            int itemIndex = currentItemIndex-i;
            if (itemsLoaded >= itemsToLoad) {
                break;
            }
            ListItem addedItem = addNewListItem(data(itemIndex), list.getChild(), false);
            if (addedItem != null) {
                itemsLoaded++;
            }
        }
        return itemsLoaded;
    }
    
    /**
     * Adds next data items to the list.
     * Items are added after the last child of list.
     * @param currentItemIndex Index of the first data item to add.
     * @param maxItemsToAdd Maximum number of items to add.
     * @return Number of items added.
     */
    private int addNextItems(int currentItemIndex, int maxItemsToAdd) {
        // With dataSize 10, index 8 and limit 2, it loads at most min(2, 10-8)=2 items and tries
        // indices 8 and 9; an index at or beyond dataSize gives no iterations and returns 0.
        int itemsToLoad = Math.min(maxItemsToAdd, dataSize()-currentItemIndex);
        int itemsLoaded = 0;
        for (int i=0, maxIndex = dataSize()-currentItemIndex; i<maxIndex; i++) {
            int itemIndex = currentItemIndex+i;
            if (itemsLoaded >= itemsToLoad) {
                break;
            }
            ListItem addedItem = addNewListItem(data(itemIndex), list.getLastChild(), true);
            if (addedItem != null) {
                itemsLoaded++;
            }
        }
        return itemsLoaded;
    }
   
    /**
     * Gets the index of current data item displayed by the list item.
     * @param item List item.
     * @return Index of underlying data.
     */
    private int itemIndex(Widget item) {
        // Any item that is not a VisitListItem is cast to PersonnelActivityListItem, so the list
        // may hold only these two item types.
        if (item instanceof VisitListItem) {
            VisitListItem visitItem = (VisitListItem) item;
            return indexOfData(visitItem.visit);
        } else {
            PersonnelActivityListItem activityItem = (PersonnelActivityListItem) item;
            return indexOfData(activityItem.activity);
        }
    }
    
    /**
     * @param o Underlying data.
     * @return The added list item, or null if not applicable.
     */
    private ListItem addNewListItem(Object o, Widget ref, boolean after) {
        // Visits are always added. An activity is added only while its expected end time is later
        // than the current time, and any other object is rejected with null.
        if (o instanceof Visit) {
            Visit visit = (Visit) o;
            VisitListItem li = new VisitListItem(visit);
            list.add(li, ref, after);
            return li;
        }
        if (o instanceof PersonnelActivity) {
            PersonnelActivity act = (PersonnelActivity) o;
            if (act.getExpectedEndTime()>CalendarUtil.getTime().getTime()) {
                PersonnelActivityListItem li = new PersonnelActivityListItem(act);
                list.add(li, ref, after);
                return li;
            }
        }
        return null;
    }
    
    
    public void onRemoved() {
        // Drops the list reference along with the screen; populateScreen creates a new one.
        disposeScreen();
        list = null;
    }


    public boolean onMessage(Object identifier, Object[] arguments) {
        if (TmCmd.ShowVisit.equals(identifier)) {
            // Relies on selectedId having been set by an earlier VisitListItemFocus message.
            VisitListItem item = (VisitListItem) screen.getWidget(selectedId);
            if (item.visit instanceof Visit) {
                Visit visit = item.visit;
                if (!visit.isFullyLoaded()){
                    try {
                        // If loading fails, the page shows an error alert and stops without
                        // opening VisitPage.
                        visit.loadFully();
                    } catch (FloggyException ex) {
                        TmAlerts.alertError(Texts.ALERT_ERROR_FAILED_TO_GET_DATA, ex);
                        return false;
                    }
                }
                VisitPage.get().setVisit(visit);
                TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
                // The blocking alert is repainted first; the page switch runs later in a worker
                // task so the loading message can appear before VisitPage is shown.
                Kuix.getCanvas().revalidateAsSoonAsPossible();
                Worker.instance.pushTask(new TmWorkerTask()     
                {
                    public boolean runProtected() 
                    {
                        VisitPage.get().show();
                        return true;
                    }
                });
                
            }
            return false;
        } else if ("VisitListItemFocus".equals(identifier)) {
            // The focus message carries the item id as its first argument.
            selectedId = arguments[0].toString();
            addLeftCommand(TmCmd.ShowVisit);
            return false;
        } else if ("PersonnelActivityItemFocus".equals(identifier)) {
            // Activity items cannot be opened, so the command is removed while one of them has
            // focus.
            removeCommand(TmCmd.ShowVisit);
            return false;
        }
        return super.onMessage(identifier, arguments);
    }
    
    
    
}
