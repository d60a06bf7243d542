package se.calbevel.phone.core.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class Data for utilities dealing with data. <p>
 */
public class Data
{

    //
    // Constructors.
    //
    public Data()
    {
    }


    /**
     * Method byteToInt()<p>
     *
     * @param buf Array of bytes.
     * @param pos Position in buffer.
     * @return int Returns byte of the buffer as an integer.<p>
     *         description: Returns the unsigned byte on the given position in the array
     *         as an integer.<p>
     */
    public static int byteToInt(byte[] buf, int pos)
    {
        // This reads two bytes, not one, as an unsigned little-endian value: 0x34 then 0x12 give
        // 0x1234 = 4660. pos + 1 must be inside buf.
        int low = buf[pos] < 0 ? buf[pos] + 256 : buf[pos];
        int high = buf[pos + 1] < 0 ? buf[pos + 1] + 256 : buf[pos + 1];

        return (low + (high << 8));
    }


    /**
     * Method: formatFileName.
     *
     * @param num  File number.
     * @param type File Type.
     * @return String File name in the format: xxxxx.Type
     *         description: Formats a file name in the format xxxxx.ext where xxxxx are at least 5 digits.
     *         Returns a string of the file name.
     */
    public static String formatFileName(int num, String type)
    {

        String tmp = null;

        // The number is zero-padded to five digits, so 42 with "dat" gives "00042.dat". Numbers of
        // 10000 or more are written in full.
        if (num >= 10000)
        {
            tmp = Integer.toString(num) + '.' + type;
        }
        else if (num >= 1000)
        {
            tmp = '0' + Integer.toString(num) + '.' + type;
        }
        else if (num >= 100)
        {
            tmp = "00" + Integer.toString(num) + '.' + type;
        }
        else if (num >= 10)
        {
            tmp = "000" + Integer.toString(num) + '.' + type;
        }
        else
        {
            tmp = "0000" + Integer.toString(num) + '.' + type;
        }

        return tmp;
    }


    /**
     * Method: readUnsignedShort.
     *
     * @param stream Input stream.
     * @return int Returns an unsigned short from the stream.
     *         description: Reads a short from a Data Input stream and returns as an integer.<p>
     */
    public static int readUnsignedShort(DataInputStream stream)
            throws IOException
    {
        /*
         * Get the 8 most significant bits from the stream.
         */
        int msb = stream.readByte();
        // This is big-endian, the opposite of byteToInt: bytes 0x12 then 0x34 give 4660. End of
        // stream makes readByte throw EOFException.
        if (msb < 0)
        {
            msb += 256;
        }

        /*
         * Get the 8 least significant bits.
         */
        int lsb = stream.readByte();
        if (lsb < 0)
        {
            lsb += 256;
        }

        /*
         * Add up and return all bits.
         */
        return (lsb + (msb << 8));
    }
}
