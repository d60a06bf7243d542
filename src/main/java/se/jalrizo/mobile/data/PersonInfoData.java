/*
 * Keeps one cached person-info list per team in Floggy storage, together with the date it was last
 * refreshed. loadPersonInfoData looks up the record for a team through PersonInfoTeamFilter. It
 * falls back to a new, already-expired instance when no single match is found or the load fails.
 * isPersonInfoExpired and updatePersonInfoListDate work on the stored date to decide when the list
 * must be fetched again. __serialize and __deserialize store teamId, the date and the list, in
 * that order.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Deletable;
import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

public class PersonInfoData implements Persistable, Deletable, __Persistable {
	/**
	 * Transient, so __serialize never writes it and every instance, including one read back from
	 * storage, starts with false.
	 */
	public transient boolean hasUnsavedChanges = false;
	
	/**
	 * Key matched by PersonInfoTeamFilter. It is set in loadPersonInfoData for a new instance, or
	 * read back by __deserialize.
	 */
	private String teamId;
	public Date personInfoListDate;
	public Vector personInfoList;
	/**
	 * Stays -1 until __setId assigns the record id.
	 */
	public int __id = -1;
    
    public PersonInfoData() {
        super();
    }
    
    /**
     * @return Returns the personInfoListDate.
     */
    public Date getPersonInfoListDate() {
        return personInfoListDate;
    }
    
    public void updatePersonInfoListDate() {
        personInfoListDate = CalendarUtil.getTime();
    }
    
    /**
     * A new instance from loadPersonInfoData has an empty, non-null Vector but a date two days
     * back, so isToday fails and this returns true until updatePersonInfoListDate stamps the
     * current time.
     */
    public boolean isPersonInfoExpired() {
        if (personInfoList == null) {
            return true;
        } else {
            //Expires at the end of the day.
            return  (CalendarUtil.isToday(personInfoListDate) ? false : true);
        }
    }

    /**
     * The loaded record is used only when exactly one stored record has this teamId. Zero or
     * several matches leave pInfoData null, so a new instance is returned instead.
     */
    public static PersonInfoData loadPersonInfoData(String teamId) {
    	EventLog.add("Loading PersonInfoData...");

        PersonInfoData pInfoData = null;
        
        try {
        	ObjectSet os = PersistableManager.getInstance().find(PersonInfoData.class, new PersonInfoTeamFilter(teamId), null);
            if (os.size() == 1) {
                pInfoData = (PersonInfoData)os.get(0);
                EventLog.add("Finished loading PersonInfoData.");
            }
        } catch (Exception e) {
        	EventLog.addError("Failed to load required data.", e);
            try {
                // This removes the stored PersonInfoData of every team, not only the team being
                // loaded.
                PersistableManager.getInstance().deleteAll(PersonInfoData.class);
                EventLog.addError("Deleted all stored PersonInfoData.", e);
            } catch (FloggyException e1) {
                EventLog.addError("Failed to delete all stored PersonInfoData.", e);
            }
        }

        // Reached both when no single match was found and after the catch block has run.
        if (pInfoData == null) {
	        EventLog.add("Didn't find PersonInfoData.");
        	pInfoData = new PersonInfoData();
        	pInfoData.teamId = teamId;
	        pInfoData.personInfoList = new Vector();
	        
	        //Set the date to two days ago, so the new info counts as expired.
	        pInfoData.personInfoListDate = CalendarUtil.addDays(CalendarUtil.getTime(), -2);
        }
                
        return pInfoData;
    }
    
    /* (non-Javadoc)
     * @see net.sourceforge.floggy.persistence.Deletable#delete()
     */
    public void delete() throws FloggyException {
        // Only personInfoList is handed to FloggyUtil; __delete reaches this through the Deletable
        // hook.
        FloggyUtil.deleteVectorWithPersistables(personInfoList);
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "PersonInfoData1837272331";
    }

    /**
     * The read order must match the write order in __serialize (teamId, date, list). Changing one
     * without the other makes stored records decode into the wrong fields.
     */
    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        teamId = SerializationHelper.readString(stream);
        personInfoListDate = SerializationHelper.readDate(stream);
        personInfoList = SerializationHelper.readVector(stream, lazy);
        stream.close();
    }

    /**
     * Only these three fields go into the bytes; hasUnsavedChanges and __id are not written.
     */
    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeString(stream, teamId);
        SerializationHelper.writeDate(stream, personInfoListDate);
        SerializationHelper.writeVector(stream, personInfoList);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws Exception {
        delete();
    }
    
    /**
     * Selects the stored records whose teamId equals the one given to the constructor.
     */
    private static class PersonInfoTeamFilter implements Filter {
    	
    	String teamId;
    	
    	public PersonInfoTeamFilter(String teamId) {
    		this.teamId = teamId;
    	}
    	
        public boolean matches(Persistable persistable) {
            PersonInfoData pInfoData = (PersonInfoData) persistable;

            // Exact, case-sensitive comparison. A stored record with a null teamId never matches,
            // while a null filter teamId throws NullPointerException here.
            return teamId.equals(pInfoData.teamId);
        }
    }
}
