package se.calbevel.phone.core.data;

import se.calbevel.phone.core.util.Constants;

/**
 * Class: PacketHeader.<p>
 *
 * description: Small class encapsulating the header of a data file.
 * For file versions up to 4 the header is laid out as:
 * version, year, month, day, hour, minute, item count (16 bit, low byte first).
 * For other versions the item count is taken from bytes 6 (low) and 5 (high),
 * followed by year, month, day, hour and minute in bytes 7 to 11.
 */
final class PacketHeader
{

    //
    // Class Members.
    //

    // File format version.
    private byte version = 0x00;

    // Year of the file date (two digits).
    private byte year = 0x00;

    // Month of the file date.
    private byte month = 0x00;

    // Day of the file date.
    private byte day = 0x00;

    // Hour of the file date.
    private byte hour = 0x00;

    // Minute of the file date.
    private byte minute = 0x00;

    // Number of items in the file.
    private short itemCount = 0;

    // Size of the header in bytes.
    public int size = 0;


    //
    // Constructors:
    //

    /**
     * Constructor: PacketHeader.<p>
     */
    public PacketHeader(int size)
    {
        this.size = size;
    }


    //
    // Public Methods.
    //

    /**
     * Method: getItemCount.<p>
     *
     * @return short
     *         description: Returns the number of items in the file.<p>
     */
    public final short getItemCount()
    {
        return itemCount;
    }

    /**
     * Method: setItemCount.<p>
     *
     * @param count number of items.
     *         description: Set the number of items in the file.<p>
     */
    public final void setItemCount(short count)
    {
        itemCount = count;
    }

    /**
     * Method: getYear.<p>
     *
     * @return byte
     *         description: Returns the year of the file date.<p>
     */
    public final byte getYear()
    {
        return year;
    }


    /**
     * Method: getMonth.<p>
     *
     * @return byte
     *         description: Returns the month of the file date.<p>
     */
    public final byte getMonth()
    {
        return month;
    }


    /**
     * Method: getDay.<p>
     *
     * @return byte
     *         description: Returns the day of the file date.<p>
     */
    public final byte getDay()
    {
        return day;
    }


    /**
     * Method: getHour.<p>
     *
     * @return byte
     *         description: Returns the hour of the file date.<p>
     */
    public final byte getHour()
    {
        return hour;
    }


    /**
     * Method: getMinute.<p>
     *
     * @return byte
     *         description: Returns the minute of the file date.<p>
     */
    public final byte getMinute()
    {
        return minute;
    }


    /**
     * Method: getVersion.<p>
     *
     * @return byte
     *         description: Returns the file format version.<p>
     */
    public final byte getVersion()
    {
        return version;
    }


    /**
     * Method: parse.<p>
     *
     * @return void
     *         description: Parses the file header from a byte array.<p>
     */
    public final void parse(byte[] buf)
    {
        // buf needs at least 8 bytes for versions up to 4 and 12 bytes otherwise, or indexing
        // throws. The version is a signed byte, so values 0x80 to 0xFF are negative and take the
        // first layout.
        version = buf[0];
        if (version <= 4)
        {
            /*
             * Year
             */
            year = buf[1];

            /*
             * Month
             */
            month = buf[2];

            /*
             * Day
             */
            day = buf[3];

            /*
             * Hour
             */
            hour = buf[4];

            /*
             * Minute
             */
            minute = buf[5];

            /*
             * Item count
             */
            int low = buf[6] < 0 ? buf[6] + 256 : buf[6];
            int high = buf[7] < 0 ? buf[7] + 256 : buf[7];
            // This count is little-endian: bytes 0x2C, 0x01 give 44 + 256 = 300. The short cast
            // turns counts above 32767 negative.
            itemCount = (short) (low + (high << 8));
            if (buf.length == Constants.HEADER_LENGTH_V4_KEY_FILE)
            {
                return;
            }
        }
        else
        {
            /*
             * Item count
             */
            int low = buf[6] < 0 ? buf[6] + 256 : buf[6];
            int high = buf[5] < 0 ? buf[5] + 256 : buf[5];
            // This count is big-endian, the reverse of the layout above: byte 5 = 0x01 and byte 6
            // = 0x2C give 300. The short cast turns counts above 32767 negative.
            itemCount = (short) (low + (high << 8));

            /*
             * Year
             */
            year = buf[7];

            /*
             * Month
             */
            month = buf[8];

            /*
             * Day
             */
            day = buf[9];

            /*
             * Hour
             */
            hour = buf[10];

            /*
             * Minute
             */
            minute = buf[11];
        }
    }
}
