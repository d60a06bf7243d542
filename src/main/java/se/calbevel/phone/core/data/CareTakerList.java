package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.bt.Util;
import se.calbevel.phone.core.util.Constants;

/**
 *
 * This class represents a collection of
 * {@link CareTakerItem CareTakerItem} objects which correspond to
 * equipment in the care taker list.
 *
 * <p>The items are held by {@link ListBase ListBase}.</p>
 *
 */

//Den här listan är inte synkroniserad
public class CareTakerList extends ListBase{

    /**
     * Constructor.
     *
     * @param   doLog    logging flag passed to the base list
     */
    public CareTakerList(boolean doLog){
        super(doLog);
    }

    /**
     * Returns the index of the first item whose id matches, or KErrNotFound. Only the first
     * getItemCount() items from the header are scanned, so the header count must not exceed the
     * items held.
     */
    public int findItem(int careTakerNumber){
        int k=Constants.KErrNotFound;
        for (int i=0;i<getHeader().getItemCount();i++){
            CareTakerItem careTakerItem = (CareTakerItem)getItems().elementAt(i);
            if (careTakerItem.getCareTakerId() == careTakerNumber) {
                k=i;
                break;
            }
        }
        return k;
    }
    /**
     * Same as findItem(int), but matches the 6-byte lock address through Util.compareAddress.
     */
    public int findItem(byte[] lockBTAddress){
        int k=Constants.KErrNotFound;
        for (int i=0;i<getHeader().getItemCount();i++){
            CareTakerItem careTakerItem = (CareTakerItem)getItems().elementAt(i);
            if (Util.compareAddress(lockBTAddress,careTakerItem.getLockBTAddress())) {
                k=i;
                break;
            }
        }
        return k;
    }

    /**
     * The header version picks the item layout, so the header must be read before any item. Items
     * are appended, so indexes follow stream order.
     */
    public void unpackItem(DataInputStream dis){
        CareTakerItem item=new CareTakerItem(false);
        item.unpack(dis, getHeader().getVersion());
        getItems().addElement(item);
    }
}
