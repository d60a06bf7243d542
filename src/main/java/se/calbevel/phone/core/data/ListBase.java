/*
 * Abstract reader for binary list files held in FileStorage. It works like List but uses a
 * PacketHeader and an item count. readList clears the items, loads the file bytes, sizes a
 * PacketHeader from the first byte and the file extension, and parses it. It then calls the
 * subclass's unpackItem once per counted item, whatever the version. Subclasses read the parsed
 * header through getHeader() while unpacking. The method returns 0 on success, or -3 if the file
 * cannot be read or any exception occurs.
 */
package se.calbevel.phone.core.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import se.calbevel.phone.core.util.Constants;
import se.calbevel.phone.core.util.FileLogger;

/**
 * Denna basklass representerar en valfri lista.
 *
 */
abstract class ListBase
{
	private PacketHeader header;
    private Vector items = new Vector();

    //***********************************************************************
    /**
     *         Instansierara ett nytt objekt av typen ListBase.
     */
	public ListBase (boolean debug)
    {
		// A default header, so getHeader works before the first read; readList replaces it with
		// one sized for the file.
		header = new PacketHeader(Constants.HEADER_LENGTH_V4);
	}

    //***********************************************************************
    /**
     *         Hämtar alla listobjekt som finns upplagda.
     *
     * @return  Vector med alla listobjekt.
     */
	public Vector getItems ()
    {
	      return items;
    }

    //***********************************************************************
    /**
     *         Hämtar listans header.
     *
     * @return  Listans header.
     */
	public PacketHeader getHeader ()
    {
	    return header;
    }


    //***********************************************************************
    /**
     *         Läser in listan.
     *
     * @return  Returnerar 0 om läsningen lyckades. -3 om fel inträffat i
     *         läsningen av listan.
     */
    public int readList (String filePath, String fileName)
    {
        // Layout filerna enligt:

	    // 1 byte datatyp
	    // x-byte header
	    // records

        FileStorage fileStorage = FileStorage.getInstance();
        DataInputStream dis;

        // Because the items are cleared first, a failed read leaves only the items unpacked before
        // the error.
        items.removeAllElements();

      	byte version;
		short i;
		// The count is reset on the old header. If the file is missing, readList returns with this
		// zero count still in place.
		header.setItemCount((short) 0);
        try
        {
            byte [] fileToSend;

			if ( (fileToSend = fileStorage.getFileData(filePath, fileName)) == null)
			{
			    FileLogger.logMsg("Kan ej läsa fil",
			        FileLogger.AREA_DATA,
			        FileLogger.DETAILED);
			
			    return -3;
			}
			

   			dis = new DataInputStream(new ByteArrayInputStream(fileToSend));
            version = fileToSend[0];

	        if (version <= 4)
            {
            	if (fileName.endsWith(".KEY"))
            		header = new PacketHeader(Constants.HEADER_LENGTH_V4_KEY_FILE);
            	else
            		header = new PacketHeader(Constants.HEADER_LENGTH_V4);
            }
            else
            {
            	header = new PacketHeader(Constants.HEADER_LENGTH_V5);
            }

            // The buffer includes the version byte, because the stream still starts at offset 0.
            byte[] headerBuffer = new byte[header.size];
        	dis.read(headerBuffer);

        	header.parse( headerBuffer);

      	    FileLogger.logMsg(fileName,
					  FileLogger.AREA_DATA,
					  FileLogger.DETAILED);
    	    FileLogger.logMsg(Integer.toString(header.getYear()) + "-" +
							  Integer.toString(header.getMonth()) + "-" +
							  Integer.toString(header.getDay()) + " " +
							  Integer.toString(header.getHour()) + ":" +
	    					  Integer.toString(header.getMinute()),
					  FileLogger.AREA_DATA,
					  FileLogger.DETAILED);

            // Each unpackItem call must consume exactly one record, since the next call starts
            // where it stopped.
            for ( i = 0; i < header.getItemCount(); i++ )
            {
				unpackItem(dis);
            }

        	// Kör skräpsamlaren
        	System.gc();
	    }
	    catch(Exception e)
        {
	        FileLogger.logMsg("Error in readList(): " + e.toString(),
				FileLogger.AREA_DATA,
				FileLogger.ERROR);
		    // Exceptions from parsing end here, as do those from item unpack methods, which
		    // rethrow as RuntimeException.
		    return -3;
	    }

	    return 0;
    }

    //***********************************************************************

    abstract void unpackItem (DataInputStream dis);
}
