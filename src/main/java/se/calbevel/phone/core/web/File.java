/*
 * Holds one file's name, content, version number and timestamp, and exposes them to ksoap2 as four
 * indexed properties so a SOAP envelope can write and read the object. Indices 0 to 3 mean the
 * same field in getPropertyInfo, getProperty and setProperty, and getPropertyCount reports 4 so
 * the serializer walks exactly those indices. register ties the "File" type in its namespace to
 * this class on a given envelope.
 */
package se.calbevel.phone.core.web;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

// il dettaglio del file in oggetto
public class File implements KvmSerializable {
    
    // --- MEMBER VARIABLES ---
    protected String filename;
    protected String filedata;
    protected int fileVersion;
    protected String timeStamp;    
    
    // --- METHODS ---
    //C-tors
    public File(){
    }

    public File(String fileName, String fileData, int fileVersion, String timeStamp){
        this.filename = fileName;
        this.filedata = fileData;
        this.fileVersion = fileVersion;
        this.timeStamp = timeStamp;
    }
        
    // Getters & Setters
    public String getFilename(){
        return this.filename;
    }
    public void setFilename(String fileName){
        this.filename = fileName;
    }
    public String getFiledata(){
        return this.filedata;
    }
    public void setFiledata(String fileData){
        this.filedata = fileData;
    }
    public int getFileVersion(){
        return this.fileVersion;
    }
    public void setFileVersion(int fileVersion){
        this.fileVersion = fileVersion;
    }
    public String getTimeStamp(){
        return this.timeStamp;
    }
    public void setTimeStamp(String timeStamp){
        this.timeStamp = timeStamp;
    }
        
    // KvmSerializable methods...
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info){
        // Filename
        if(index == 0){
            info.name = "Filename";
            info.type = PropertyInfo.STRING_CLASS;
        }
        // Filedata
        else if(index == 1){
            info.name = "Filedata";
            info.type = PropertyInfo.STRING_CLASS;
        }
        // File version
        else if(index == 2){
            info.name = "FileVersion";
            info.type = PropertyInfo.INTEGER_CLASS;
        }
        // File timestamp
        else if(index == 3){
            info.name = "FileDateTime";
            info.type = PropertyInfo.STRING_CLASS;
        }
    }
    
    public Object getProperty(int index){
        //File name
        if(index == 0){
            return filename;
        }
        //File data
        else if(index == 1){
            return filedata;
        }
        //File version
        else if(index == 2){
            // Boxed because getProperty returns Object.
            return new Integer(fileVersion);
        }
        //File timestamp
        else {
            return timeStamp;
        }
    }
    
    public int getPropertyCount(){
        return 4;
    }
    
    /**
     * A null value throws NullPointerException from toString in any of the four branches.
     */
    public void setProperty(int index, Object value){
        //File name
        if(index == 0){
            filename = value.toString();
        }
        //File data
        else if(index == 1){
            filedata = value.toString();
        }
        //File version
        else if(index == 2){
            // The text must be a decimal integer, so "3" gives 3 and "v3" throws
            // NumberFormatException.
            fileVersion = Integer.parseInt(value.toString());
        }
        //File timeStamp
        else if(index == 3){
            timeStamp = value.toString();
        }
    }
    
    // Registration method
    public void register(SoapSerializationEnvelope envelope){
        // Must be called on an envelope before it can map "File" elements in this namespace to
        // this class.
        envelope.addMapping("CalbevelIntegrationLayer", "File", this.getClass());
    }
    
    /**
     * Takes a File parameter, so it overloads rather than overrides Object.equals; only filename
     * is compared, ignoring case, so two versions of "a.txt" and "A.TXT" count as equal.
     */
    public boolean equals(File file) {
    	if (this.filename.equalsIgnoreCase(file.filename)) {
    		return true;
    	}
    	
    	return false;
    }
}
