package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.util.FileLogger;

/**
 * Class: ExternalIdItem.
 *
 * description: Data class for External Id Item.
 */
final class ExternalIdItem
{

    //
    // Class Members.
    //

    // ExtId for set at location.
    private String extId = null;

    // IntId for external id. Id when request for data is from and upload to this external.
    private String intId = null;

    // Set this to true to enable debug mode.
    private boolean debug = false;


    //
    // Constructors.
    //

    /**
     * Constructor: ExternalIdItem.
     */
    public ExternalIdItem(boolean debug)
    {
        this.debug = debug;
    }


    //
    // Public Methods.
    //

    /**
     * Method: getExtId.
     */
    public final String getExtId()
    {
        return extId;
    }


    /**
     * Method: getIntId.
     */
    public final int getIntId()
    {
        // The id is parsed on each call. This throws NumberFormatException if intId is not a
        // decimal integer, and also before unpack, while intId is still null.
        return Integer.parseInt(intId);
    }


    /**
     * Method: unpack.
     *
     * description: Unpack a string array from stream.
     */
    public final void unpack(DataInputStream stream)
    {
        try
        {
            // The order is fixed: extId then intId, each a readUTF string with a two-byte length
            // prefix.
            extId = stream.readUTF();

            intId = stream.readUTF();
        }
        catch (Exception ex)
        {
            FileLogger.logMsg("ExternalIdItem::unpack(): "+ex.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
            // Only the exception text is kept; the original exception is not chained as the cause.
            throw new RuntimeException(ex.toString());
        }

        if (debug)
        {
            FileLogger.logMsg("ExtId: " + extId + " IntId: " + intId, FileLogger.AREA_DATA, FileLogger.DETAILED);
        }
    }
}
