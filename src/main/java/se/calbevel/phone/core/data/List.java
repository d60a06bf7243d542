/*
 * Abstract reader for versioned binary list files held in FileStorage. readList clears the items
 * and fetches the file bytes, then picks a Header length from the first byte and the file
 * extension and parses the header. For each record it then either skips getItemSize bytes (version
 * 4 and older) or calls the subclass's unpackItem, which reads one record and appends it. It
 * returns 0 on success and -3 if the file is missing or any exception is thrown.
 */
package se.calbevel.phone.core.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import se.calbevel.phone.core.util.Constants;
import se.calbevel.phone.core.util.FileLogger;

abstract class List{
	private Header header;
    private Vector items = new Vector();
    private boolean debug;

    public List(boolean debug) {
		// A default header, so getHeader never returns null before readList runs; each read
		// replaces it.
		header = new Header(Constants.HEADER_LENGTH_V4);
		this.debug = debug;
	}


	public Vector getItems(){
	      return items;
    }  

	public Header getHeader(){
	      return header;
    }  


    public int readList( String filePath, String fileName){

        // Layout filerna enligt:

	    // 1 byte datatyp
	    // x-byte header 
	    // records

        FileStorage fileStorage = FileStorage.getInstance();
        DataInputStream dis;
            
        // Items are cleared first, so after a failure the vector holds only the records unpacked
        // before it.
        items.removeAllElements();

        header.setRecordCount((short) 0);

        try{
            byte [] fileToSend;

            if ( (fileToSend = fileStorage.getFileData(filePath, fileName)) == null)
            {
                FileLogger.logMsg("Kan ej läsa fil",
                    FileLogger.AREA_DATA,
                    FileLogger.DETAILED);

                return -3;
            }

            dis = new DataInputStream(new ByteArrayInputStream(fileToSend));
        
            // The version byte is also the first header byte: the stream starts at offset 0 and
            // header.unpack reads data[0].
            byte version = fileToSend[0];

            if (version <= 4)
              {
                  if (fileName.endsWith(".KEY"))
                        header = new Header(Constants.HEADER_LENGTH_V4_KEY_FILE);
                  else
                        header = new Header(Constants.HEADER_LENGTH_V4);
              }
            else 
            {
                header = new Header(Constants.HEADER_LENGTH_V5);
            }

            byte[] headerBuffer = new byte[header.size];
            
            dis.read(headerBuffer);
        
            header.unpack( headerBuffer);
            int dataVersion = header.getDataVersion();
            
            // dataVersion is 0 unless a version 4 .KEY header supplied it.
            int size = getItemSize(dataVersion);
            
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
           
            for ( int i = 0; i < header.getRecordCount(); i++ )
            {
                // hoppa förbi posterna i filer med gammalt format
                if (version <= 4)
                {
                    byte[] itemBuffer = new byte[size];
                    dis.read(itemBuffer);
                }
                else
                {
                    // Subclasses read the version through getHeader(), which by this point returns
                    // the header parsed above.
                    unpackItem(dis);
                }
            }
            dis = null;

            headerBuffer = null;
            fileToSend = null;

            // Kör skräpsamlaren
            System.gc();
          }
          catch(Exception e){
                // This also catches the RuntimeException that item unpack methods throw on bad
                // data, and reports it as -3.
                FileLogger.logMsg("Error in readList(): " + e.toString(),
                   FileLogger.AREA_DATA,
                   FileLogger.ERROR);
                   return -3;
            }

       return 0;

}
   
	abstract int getItemSize(int Version);
    
    abstract void unpackItem(DataInputStream dis);
}
