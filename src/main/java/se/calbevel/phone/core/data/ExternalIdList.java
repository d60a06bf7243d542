package se.calbevel.phone.core.data;

import java.io.DataInputStream;

/**
 * Each unpackItem call reads one ExternalIdItem and appends it in stream order. A read failure
 * comes out as RuntimeException and nothing is appended.
 */
final class ExternalIdList extends ListBase
{

    //
    // Constructors.
    //

    /**
     * Constructor: ExternalIdList.
     */
    public ExternalIdList(boolean debug)
    {
        super(debug);
    }


    //
    // Public Methods.
    //

    /**
     * Method: unpackItem.
     *
     * description: Unpack an item from stream.
     */
    public final void unpackItem(DataInputStream stream)
    {

        /* Create item object.
         */
        ExternalIdItem item = new ExternalIdItem(false);

        /*
         * Unpack the item from data stream.
         */
        item.unpack(stream);

        /* Add the new item to the list.
         */
        getItems().addElement(item);
    }
}
