package se.calbevel.phone.core.util;

/**
 * Class Constants for storing errorcodes and other constants for easy changing.
 */
public final class Constants
{

    //
    // Class Members.
    //

    /**
     * ---------------------------------------------------------------------
     * Error Codes
     * ---------------------------------------------------------------------
     */

    /*
    * Everything went fine.
    */
    public static final int KErrNone = 0;

    /*
     * Records or lists not available...
     */
    public static final int KErrNotReady = -1;

    /*
     * Records or lists corrupt.
     */
    public static final int KErrCorrupt = -2;

    /*
     * Records not found.
     */
    public static final int KErrNotFound = -3;

    /*
     * Records out of date.
     */
    public static final int KErrOutOfDate = -4;


    /**
     * ---------------------------------------------------------------------
     * Function Call Status Constants.
     * ---------------------------------------------------------------------
     */

    /*
     * User access levels.
     */
    public static final int UserLevelLocked 	= -1;
    public static final int UserLevelLoggedOut 	= 0;
    public static final int UserLevelAdmin 		= 1;
    public static final int UserLevelNormal 	= 2;
    public static final int UserLevelLockSmith 	= 255;


    /**
     * ---------------------------------------------------------------------
     * Header Types
     * ---------------------------------------------------------------------
     */
    public static final int HEADER_LENGTH_V4 = 8;
    public static final int HEADER_LENGTH_V4_KEY_FILE = 10;
    public static final int HEADER_LENGTH_V5 = 19;
	public static final int PASSWORD_SIZE = 44;
	
	/**
	 * ---------------------------------------------------------------------
     * Operation types (And opearation flags).
     * ---------------------------------------------------------------------
     */
	public static final int OPERATION_GPRS = 0x06;
}
