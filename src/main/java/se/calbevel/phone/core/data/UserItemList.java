package se.calbevel.phone.core.data;

import java.io.DataInputStream;

/**
 * Class: UserItemList.
 *
 * description: Class encapsulating a User Item List.
 */
final class UserItemList extends ListBase
{

    //
    // Constructors.
    //

    /**
     * Constructor: UserItemList.
     */
    public UserItemList(boolean debug)
    {
        // The debug flag goes only to ListBase. Each unpackItem call reads one UserItem, always
        // with debug off, and appends it, so items keep stream order.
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
        UserItem ui = new UserItem(false);

        /* Unpack item from data stream.
         */
        ui.unpack(stream);

        /* Add the item to the item vector.
         */
        getItems().addElement(ui);
    }
}
