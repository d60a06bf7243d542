/*
 * Reads the group index file GROUPS.GRP through List.readList, which creates one GroupItem per
 * record. It then loads each group's user list from its own file.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;

class GroupList extends List	{

	public GroupList(boolean debug){
		super(debug);
	}
	
	public int readFiles(String filePath){
		int status;
		
		// A nonzero status from any read is returned at once, so the user files of later groups
		// are not read.
		status = readList(filePath, "GROUPS.GRP");
		if(status != 0)
			return status;

		if (this.getHeader().getVersion() >= 5) {
		}
		
		status = readGroupFiles(filePath);
		if(status != 0)
			return status;
			
		return 0;

	}
	
	public int readGroupFiles(String filePath){
			int status;
			int records = getItems().size(); // records of the old format are skipped, not read
			FileLogger.logMsg("GROUPS.GRP",
				  FileLogger.AREA_DATA,
				  FileLogger.DETAILED);
			FileLogger.logMsg(Integer.toString(getHeader().getYear()) + "-" +
							  Integer.toString(getHeader().getMonth()) + "-" +
							  Integer.toString(getHeader().getDay()) + " " +
							  Integer.toString(getHeader().getHour()) + ":" +
							  Integer.toString(getHeader().getMinute()),
				  FileLogger.AREA_DATA,
				  FileLogger.DETAILED);
			
			for ( int i = 0; i < records; i++ ){
				GroupItem item = (GroupItem)getItems().elementAt(i);
						// The user file name is formed from the group id and "USR", and the file
						// is read from the same directory.
						String fileName = Data.formatFileName(item.getId(), "USR");
						status = item.getUserList().readList( filePath, fileName);
						if(status != 0)
							return status;
			}
		return 0;
	}
	
    /**
     * List.readList calls this only to skip records of version 4 and older, so each old record is
     * treated as 22 bytes whatever the version.
     */
    public int getItemSize(int Version)
    {
        return 22;
    }
    
	void unpackItem(DataInputStream dis)
	{
		GroupItem item = new GroupItem(false);
	
		item.unpack(dis, getHeader().getVersion());
		getItems().addElement(item);
	}


	
}
