/*
 * Lets the user search the service consumers by typing into a field; each change to the text
 * re-filters VisitHandler's complete PersonInfo list. populateScreen places the search field in
 * the north slot and a scrolling List in the centre, and both are later looked up again by id on
 * the screen. Matches are shown as PersonInfoListItems, capped at ten, with a notice when more
 * remain. Focus messages switch the SelectPersonInfo command on when an item has focus and off
 * when the search field has focus, and that command opens the page for the focused item.
 */
package se.jalrizo.mobile.ui.visit;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.TextField;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.util.StringUtil;

public class PersonInfoListPage extends AbstractBasePage {

    /**
     * The single instance is held by the MIDlet, so the list widgets and the search text persist
     * between visits to this page.
     */
    public static PersonInfoListPage get() {
        return TmMIDlet.get().getPersonInfoListPage();
    }

    protected void populateScreen(final Screen screen) {
        setTitle(Texts.TITLE_SERVICE_CONSUMERS);
        screen.setStyleClass("personinfolist");
        // create BorderLayout widget
        Widget c = new Widget();
        c.parseAuthorStyle("layout:borderlayout;");
        screen.add(c);

        // add north container with search field.
        Widget w = new Widget();
        w.parseAuthorStyle("padding: 2 0 2 0; layout-data:bld(north);layout:borderlayout");
        c.add(w);
        Text label = newLabelItem(Texts.LABEL_SEARCH_KEY);
        label.parseAuthorStyle("layout-data:bld(west); margin: 0 2 0 2; align: center");
        w.add(label);
        // The field and the list are attached to the screen before populatePersonInfoList runs, so
        // that its id lookups can find them.
        TextField searchField = getSearchTextField();
        searchField.parseAuthorStyle("layout-data:bld(center)");
        w.add(searchField);

        // add person info list container.
        ScrollPane sp = new ScrollPane();
        sp.parseAuthorStyle("layout-data:bld(center)");
        sp.setUseMarkers(false);
        c.add(sp);
        sp.add(getPersonInfoListContainer());
        // With an empty vector and no search text yet, this shows the enter-search-key prompt.
        populatePersonInfoList(new Vector());
        // Add right commands
        addRightCommand(TmCmd.Back);
        
    }

    protected void populatePersonInfoList(Vector personInfoList) {
        Widget c = getPersonInfoListContainer();
        c.removeAll();
        // An empty result shows the prompt when the field is empty and the no-match text when a
        // search key was typed.
        if (personInfoList.size()==0) {
            TextArea ti = new TextArea();
            String text = getSearchTextField().getText();
            if (text == null || text.length()==0) {
                ti.setText(Texts.VALUE_ENTER_SEARCH_KEY);
            } else { 
                ti.setText(Texts.VALUE_NO_PERSON_INFO);
            }
            c.add(ti);
        } else {
            Enumeration e = personInfoList.elements();
            int count = 0;
            while (e.hasMoreElements()) {
                PersonInfo personInfo = (PersonInfo) e.nextElement();
                ListItem li = new PersonInfoListItem(personInfo);
                c.add(li);
                // Only the first result takes focus. count reaches 9 on the tenth item; if more
                // remain, a more-entries notice is added and the method returns. So 10 results are
                // shown, and exactly 10 results show no notice.
                if (count == 0) {
                    li.requestFocus();
                } else if (count >= 9 && e.hasMoreElements()) {
                    EventLog.add("Cut the search list.");
                    Container c2 = new Container(false);
                    c.add(c2);
                    ListItem item = new ListItem();
                    TextArea ti = new TextArea();
                    ti.setText(Texts.VALUE_MORE_ENTRIES_FOUND);
                    item.add(ti);
                    c2.add(item);
                    return;
                }
                count++;
            }
        }
    }
    
    private TextField getSearchTextField() {
        // Reuses the widget registered under this id; a new field is created only when none is
        // found, and the caller must add it to the screen.
        TextField item = (TextField) screen.getWidget("searchfield");
        if (item == null) {
            item = new TextField();
            // Maximum input length is 64 characters.
            item.setConstraints(0);
            item.setMaxSize(64);
            item.setId("searchfield");
            // Every change to the text sends the Search message that onMessage handles.
            item.setOnChange(TmCmd.Search);
            item.setVisible(true);
            item.setOnFocus("OnSearchTextFieldFocus");
        }
        return item;
    }

    private Widget getPersonInfoListContainer() {
        List list = (List) screen.getWidget("personcontainer");
        if (list == null) {
            list = new List();
            list.setId("personcontainer");
        }
        return list;
    }
    
    /**
     * Returns the first focused child only if it is a ListItem, so a focused text area gives null.
     * Each child is written to the event log on the way.
     */
    public ListItem getSelectedListItem() {
        Widget l = getPersonInfoListContainer();
        for (Widget w=l.getChild(); w!=null; w=w.next) {
            EventLog.add(""+w.getTag()+" "+w.toString());
            if (w.isFocused()) {
                if (w instanceof ListItem) {
                    return (ListItem) w;
                }
                return null;
            } 
        }
        return null;
    }
    
    public boolean onMessage(Object identifier, Object[] arguments) {
        if (TmCmd.Search.equals(identifier)) {
            TextField searchField = getSearchTextField();
            // Filtering runs only while the field has focus; otherwise the message just moves
            // focus back to the field.
            if (searchField.isFocused()) {
                String text = searchField.getText();
                Vector searchResult = new Vector();
                if (text!=null && text.length()>0) {
                    // The key is trimmed and lowercased and then matched against the name,
                    // address, zip code, city and ssn fields; an entry is kept if any one of them
                    // contains it.
                    String searchKey = text.trim().toLowerCase();
                    Vector completeList = VisitHandler.get().getPersonInfoList();
                    Enumeration e = completeList.elements();
                    while (e.hasMoreElements()) {
                        PersonInfo personInfo = (PersonInfo) e.nextElement();
                        if (StringUtil.contains(personInfo.firstName, searchKey)
                                ||StringUtil.contains(personInfo.lastName, searchKey)
                                ||StringUtil.contains(personInfo.address, searchKey)
                                ||StringUtil.contains(personInfo.zipCode, searchKey)
                                ||StringUtil.contains(personInfo.city, searchKey)
                                ||StringUtil.contains(personInfo.ssn, searchKey)
                        ) {
                            searchResult.addElement(personInfo);
                        }
                    }
                }
                populatePersonInfoList(searchResult);
            } else {
                searchField.requestFocus();
            }
            return false;
        } else if (TmCmd.SelectPersonInfo.equals(identifier)) {
            // The cast assumes that any focused ListItem in this list is a PersonInfoListItem;
            // null means nothing is focused and nothing happens.
            PersonInfoListItem item = (PersonInfoListItem) getSelectedListItem();
            if (item != null) {
                UiUtil.showPersonInfoPage(item.pi);
            }
            return false;
        } else if ("PersonInfoListItemFocus".equals(identifier)) {
            addLeftCommand(TmCmd.SelectPersonInfo);
            return false;
        } else if ("OnSearchTextFieldFocus".equals(identifier)) {
            removeCommand(TmCmd.SelectPersonInfo);
            return false;
        }
        return super.onMessage(identifier, arguments);
    }

}
