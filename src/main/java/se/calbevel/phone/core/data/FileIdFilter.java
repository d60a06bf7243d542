package se.calbevel.phone.core.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

final class FileIdFilter implements RecordFilter
{
    private String fileId;
    
    //*******************************************************************************************
    //***** Method                     : FileIdFilter()
    //***** Description                : Constructor.
    //***** Parameters                 : fileId: the id for the file to get.
    //***** Returns                    : Nothing.
    //*******************************************************************************************
    public FileIdFilter(FileStorage fileStorage, String fileId)
    {
        super();        
        if(fileId == null) throw new NullPointerException("'FileID' cannot be null.");
        this.fileId = fileId;
    }
    
    //*******************************************************************************************
    //***** Method                     : matches()
    //***** Description                : The actual matching method.
    //***** Parameters                 : candidate: a byte array with the bytes that makes
    //***** up a record.
    //***** Returns                    : true if this is a record matching the current file name,
    //otherwise false.
    //*******************************************************************************************
    public final boolean matches(byte[] candidate)
    {
        try
        {          
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
            
            return (dis.readUTF().equals(fileId));
        }
        catch(Exception e)
        {
            return false;
        }
    }
}
