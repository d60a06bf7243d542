/*
 * ListBase subclass that unpacks each record into a GroupEntry, passing the parsed header's
 * version, and appends it.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

final class GroupEntryList extends ListBase
{
	public GroupEntryList (boolean debug)
    {
		super(debug);
	}

    public final void unpackItem (DataInputStream dis)
    {
		GroupEntry item = new GroupEntry(false);

		item.unpack (dis, getHeader().getVersion());
		getItems().addElement (item);
	}
}
