package se.calbevel.phone.core.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import se.calbevel.phone.core.bt.Util;
import se.calbevel.phone.core.util.FileLogger;

/* Class used to represent the storage used to save files.
 * <br> Uses two record stores. <br> The actual file is stored in the record store called
 * [DBName]. The File Metadata is stored in the record store called [DBName]meta. <br>
 * The class is implemented as a Singleton with thread safe, "double-checked" locking.
 * Initialization is done lazily, i.e. on first use.
 */
/* This class is not Serializable and should not be saved to any device's 
 * persistent memory.
 */
public final class FileStorage {

	//Name of the record store used for file metadata.
	private static String metaStoreName="bootloader_File_metadata";
	//Object to synchronize on to achieve thread safe 
	//    "double-checked locking".
	private static final java.lang.Object lock=FileStorage.class;
	//Singleton pattern. 
	private static volatile FileStorage instance=null;
	/**
	 * Private so that instances come only from getInstance().
	 */
	private FileStorage(){
		//Private for Singleton pattern. Use getInstance() instead.
	}
	
	/* Returns a FileStorage instance for the desired configuration.
	 * Implements thread safe, "double-checked" locking.
	 * @return Instance of FileStorage class for this particular storage
	 *         configuration.
	 */
	public static FileStorage getInstance(){
		// The unsynchronized first check avoids locking on every call. The second check under the
		// lock makes sure only one instance is created. volatile makes the finished instance
		// visible to other threads.
		if(instance==null){
			// lock is the class object, so this block shares its monitor with every other
			// synchronized(lock) block and with holders of getLock().
			synchronized(lock){
				if(instance==null){
					//Create a new object to be used for this instance.
					instance=new FileStorage();
				}
			}
		}
		return instance;
	}
	
	/* Finds the record ID of a file based on its File ID.
	 * @param FileID file ID of the file to get the record Id for.
	 * @returns record id of the supplied File ID.
	 * @throws InvalidFileIDException if the file ID cannot be found.
	 */
	private int findRecordId(String FileID) throws InvalidFileIDException, RecordStoreException{
		// Searches the store named by metaStoreName, which public callers set from DBName first.
		// Called alone, it searches whichever store was named last. The first matching metadata
		// record wins.
		RecordStore rs=null;				//Declares a record store for each call to this method.
		int recordID=-1;				//This keeps track of the recordID that should be returned.
		
		if(FileID==null){				//Checks for invalid parameters.
			throw new NullPointerException("'FileID' cannot be null.");		
		}
		else{
			//Synchronize
			synchronized(lock){
				try{
					//Open Record Store. First a new database is created. If one exists, it is opened.
					rs=RecordStore.openRecordStore(metaStoreName,true);
					
					//Enumerates the records that correspond with the Metadata for the specified
					//    file ID (via the RecordFilter).
					RecordEnumeration re=rs.enumerateRecords(new FileIDFilter(FileID),null,false);
					//Get the record ID of a suitable Metadata record. (Should never be more than one.)
					//    With this code, the first suitable record to be found is used.
					if(re.hasNextElement()){
						recordID=re.nextRecordId();
					}
					
					// RMS record ids start at 1, so -1 can only mean that no record matched.
					if(recordID==-1){
						throw new InvalidFileIDException("There is no record ID for the File ID '"+FileID+"'.");
					}
				}
				finally{
					if(rs!=null){
						//Close the record store.
						rs.closeRecordStore();
					}
				}
			}
		}
		return recordID;
	}
	
	/**
	 * Returns the metadata of a specific record.
	 * @param recordID		The record ID of the metadata.
	 * @return		The metadata of the record with the specified record ID.
	 */
	private Metadata readMetadata(int recordID) throws RecordStoreException, IOException{
		// recordID must belong to the current metadata store, or getRecord() throws.
		Metadata m=null;
		
		//Synchronize
		synchronized(lock){
			RecordStore rs=null;
			try{
				rs=RecordStore.openRecordStore(metaStoreName,true);
				
				//Create a temperary byte array with the contens of the record.
				byte[] temp=rs.getRecord(recordID);
				
				//Deserialize the array. Return the new array. See Metadata class.
				m=new Metadata(temp);
			}
			finally{
				if(rs!=null){
					rs.closeRecordStore();
				}
			}
		}
		return m;	
	}

	/**
	 *Returns how many files are currently stored.
	 *@return The number of files currently stored.
	 */
	public final int getNumberOfFiles(String DBName) throws RecordStoreException{
		
		//Synchronize.
		synchronized(lock){
			// Every public method taking DBName reassigns this static name under the lock, so the
			// helper methods open the matching metadata store. The name is shared by all callers.
			metaStoreName =DBName + "meta";
			RecordStore rs=null;
			try{
				rs=RecordStore.openRecordStore(metaStoreName,true);
				// There is one metadata record per stored file, so this counts files.
				return rs.getNumRecords();
			}
			finally{
				if(rs!=null){ rs.closeRecordStore(); }
			}
		}
	}
	
	/**
	 *Returns an enumeration of the file identifiers currently stored.
	 *@return An enumeration of the file identifiers currently stored.
	 */
	public final Enumeration getIdentifiers(String DBName) throws RecordStoreException, IOException{
		
		//Vector to store the Strings in.
		Vector all=new Vector();

		//Synchronize.
		synchronized(lock){
			metaStoreName =DBName + "meta"; 
			RecordStore rs=null;
			RecordEnumeration re;
			Metadata m;

			try{
				//Open the metadata record store.
				rs=RecordStore.openRecordStore(metaStoreName,true);

				//Enumerate all of the records. Null is passed for Comparator
				//    and Filter (no sorting or filtering desired).
				re=rs.enumerateRecords(null,null,false);

				//Loop while there are records left.
				while(re.hasNextElement()){
					//Put each File ID in the Vector.
					m = new Metadata (re.nextRecord());
					// Metadata reads the FileID first, in the order that serialize() writes.
					all.addElement(m.getFileID());
				}
			}
			finally{
				//Close the record store.
				if(rs!=null) rs.closeRecordStore();
			}

			//Return as an Enumeration.
			return all.elements();
		}
	}
	
	
	/**
	 * Checks if a File ID is present in this storage.
	 * @param FileID	The File ID to check for.
	 * @return true if present, false if not present.
	 */
	public final boolean isStored(String DBName,String FileID) throws RecordStoreException{
		if (FileID == null)
			throw new NullPointerException
			("'FileID' cannot be null.");

		// Java monitors are reentrant, so the nested synchronized(lock) in findRecordId() does not
		// block here.
		synchronized(lock){
			metaStoreName =DBName + "meta";
			try {
				// Only the exception signals absence; the returned id is not needed.
				findRecordId(FileID);
				return true;
			}
			catch (InvalidFileIDException e){
			}
		}
		return false;
	}
	
	/**
	 * Retrieves the date of a file stored by FileStorage,
	 * @param FileID	File ID of the file to retrieve the 
	 * 					date of.
	 * @return	A String that indicates the date, as it was
	 * 			when it was stored.
	 */
	public final String getFileDate(String DBName,String FileID) throws InvalidFileIDException, RecordStoreException, IOException{
		if (FileID == null) {
			// Throw exception.
			throw new NullPointerException("'FileID' cannot be null.");
		}
		//Synchronize
		synchronized(lock) {
			metaStoreName =DBName + "meta";
			// Throws InvalidFileIDException when no metadata record holds this FileID.
			Metadata md = readMetadata(findRecordId(FileID));
			return md.getFileDate();
		}	
	}
	
	/**
	 * Gets the version number of a file.
	 * @param FileID	ID of the file to check version of.
	 * @return				The version number.
	 */
	public final int getFileVersion(String DBName,String FileID) throws InvalidFileIDException, RecordStoreException, IOException {
		//Sanity checks.
		if (FileID == null) {
			//Throw exception.
			throw new NullPointerException("'FileID' cannot be null.");
		}
//		Synchronize
		synchronized(lock) {
			metaStoreName =DBName + "meta";
			Metadata md = readMetadata(findRecordId(FileID));
			return md.getVersion();
		}
	}
	/**
	 * Returns the byte array that represents a file.
	 * @param FileId	File ID of the file to return.
	 * @return			The byte array that represents the file.
	 */
	public final byte[] getFileData(String DBName,String FileID) throws InvalidFileIDException, RecordStoreException, IOException {
		//Keep track of the RecordStore in order to close it in the finally clause.
		RecordStore rs=null;
		//Validate.
		if (FileID==null) {
			//Throw an exception.
			throw new NullPointerException("'FileID' cannot be null.");
		}

		//Synchronize.
		synchronized(lock) {
			metaStoreName =DBName + "meta";
			//Find file reference.
			int fileReference = readMetadata(findRecordId(FileID)).getFileRecordReference();
			byte[] temp = null;
			
			try {
				//Open file.
				rs=RecordStore.openRecordStore(DBName,true);
				
				//Get record.
				temp=rs.getRecord(fileReference);	
				//Records that are too large or not a multiple of the block size are stored unencrypted.
				if (temp.length > 2048 + 16 || temp.length % 16 != 0 )
					return temp;
				// The local BT address is passed here and in setFile(), so reading uses the same
				// address as storing.
				temp = Model.cipherByteArray(temp, Util.getBTAddress(), false);
			} catch (Exception ex) {
				FileLogger.logMsg("getFileData(" + FileID  + ") Exception: " + ex.toString(), FileLogger.AREA_DATA, FileLogger.ERROR);
				// Failures inside this try return null rather than throwing, so callers must check
				// for null. A missing FileID still throws from the metadata lookup above.
				return null;
			}	
			finally{
				//If possible, close the file.
				if(rs!=null)
					rs.closeRecordStore();
			}
			//Return the array.    
			return temp;
		}
	}
	
	/**
	 * Stores a file in the file storage.
	 * @param FileID			File ID of file to store. An existing file with 
	 *							the same file ID is replaced only if its date
	 *							is older. Cannot be <code>null</code>.
	 * @param FileDate			The '<code>date</code>' of the file.
	 * @param Version	Version number.
	 * @param Data				The data to store as a file, <code>null</code> 
	 *							is assumed to mean zero-length file.
	 */
	public final void setFile(String DBName,String FileID,String FileDate, int Version, byte[] Data) throws RecordStoreException{
		boolean schouldStore = true;
		//Sanity checks.
		if(FileID==null){
			throw new NullPointerException("'FileID' cannot be null.");
		}
		//Treat Data==null as zero-length file.
		if(Data==null){
			Data = new byte[0];
		}
		
		//Synchronize
		synchronized(lock){
			metaStoreName =DBName + "meta";
			//If existing file, overwrite it.
			try{
				if(isStored(DBName,FileID)){
					// Dates are compared as strings, so the date format must sort in time order.
					// An equal or newer stored date keeps the existing file, and the new data is
					// dropped without notice.
					if(getFileDate(DBName,FileID).compareTo(FileDate) >= 0){
						schouldStore = false;
					}

					else{
						// The old copy is removed before the new one is written. If the write
						// below fails, neither copy remains.
						removeFile(DBName,FileID);
					}
				}
			}
			catch(Exception fatal){
				//The older copy could not be replaced.
				throw new RecordStoreException(fatal.toString());
			}
			//Check if file should be stored.
			if(schouldStore){

			//Declare 'working variables'.
			int fileRecordID=-1;
			RecordStore rs=null;
			RecordStore metaRS=null;

			//Try storing the file.
			try{
				//Open the RecordStore.
				rs=RecordStore.openRecordStore(DBName,true);

				//Open the metadata store.
				metaRS = RecordStore.openRecordStore(metaStoreName,true);

				byte[] tmp; 
				// Data over 2048 bytes is stored as is. getFileData() depends on the same
				// threshold to tell stored forms apart.
				if(Data.length > 2048) 
				{
					tmp = Data;
				}
				else
				{
					//Encrypt the data.
					tmp = Model.cipherByteArray(Data, Util.getBTAddress(), true);
				}

				//Store the file data.
				fileRecordID=rs.addRecord(tmp,0,tmp.length);

				tmp = new Metadata(FileID,FileDate,Version,fileRecordID).serialize();
				//Store the metadata.
				metaRS.addRecord(tmp,0,tmp.length);
			}
			catch(Exception e){
				//If possible, remove the file to avoid junk in storage.
				if(!(rs==null)&&!(fileRecordID==-1)) rs.deleteRecord(fileRecordID);
				throw new RecordStoreException(e.toString());
			}
			finally{
				//Close the RecordStores.
				if(!(rs==null)) 	 	rs.closeRecordStore();
				if(!(metaRS==null)) 	metaRS.closeRecordStore();
			}
		}
	}
		}
	//Record stores kept open between batchStart() and batchStop().
	private RecordStore fileStoreBatch = null;
	private RecordStore metaStoreBatch = null;
	/**
	 * Opens both stores and keeps them open until batchStop(). Open errors are swallowed, and a
	 * store left null makes batchsetFile() fail with RecordStoreException.
	 */
	public final void batchStart(String DBName){

		synchronized(lock){
			metaStoreName =DBName + "meta";
			try{
				//Open the RecordStore.
				fileStoreBatch=RecordStore.openRecordStore(DBName,true);
				metaStoreBatch=RecordStore.openRecordStore(metaStoreName,true);
			}
			catch(Exception e){
			}
		}	
	}
	
	/**
	 * Uses the stores opened by batchStart(). It does not check for an existing FileID, so
	 * duplicates can be added, and findRecordId() then returns the first match.
	 */
	public final void batchsetFile(String FileID,String FileDate, int Version, byte[] Data) throws RecordStoreException{

		//Sanity checks.
		if(FileID==null){
			throw new NullPointerException("'FileID' cannot be null.");
		}
		//Treat Data==null as zero-length file.
		if(Data==null){
			Data = new byte[0];
		}
		
		//Synchronize
		synchronized(lock){

				//Declare 'working variables'.
				int fileRecordID=-1;

				try{
					byte[] tmp ; 
					if(Data.length > 2048) 
					{
						tmp = Data;
					}
					else
					{
						tmp = Model.cipherByteArray(Data, Util.getBTAddress(), true);
					}

					//Store the file data.
					fileRecordID=fileStoreBatch.addRecord(tmp,0,tmp.length);

					tmp = new Metadata(FileID,FileDate,Version,fileRecordID).serialize();
	
					metaStoreBatch.addRecord(tmp,0,tmp.length);
				}
				catch(Exception e) {
					//If possible, remove the file to avoid junk in storage.
					if(!(fileStoreBatch==null)&&!(fileRecordID==-1)) 
						fileStoreBatch.deleteRecord(fileRecordID);
					throw new RecordStoreException(e.toString());
				}
		}	
	}
	
	/**
	 * The fields keep the closed stores, so batchsetFile() after batchStop() fails until
	 * batchStart() runs again.
	 */
	public final void batchStop(){
		synchronized(lock){
			try{
				//Close the RecordStores.
				if(!(fileStoreBatch==null)) 	 	fileStoreBatch.closeRecordStore();
				if(!(metaStoreBatch==null)) 	 	metaStoreBatch.closeRecordStore();

			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Removes a file and its metadata from FileStorage.
	 * @param FileID	File ID of the file to remove.
	 */
	public final void removeFile(String DBName,String FileID) throws RecordStoreException, IOException{
		// A null FileID returns silently here, while the other methods throw.
		int recordID = -1;
		//Send null as FileID?!?
		if (FileID == null) {
			return;
		}

		//Synchronize.
		synchronized(lock) {
			metaStoreName =DBName + "meta";
			// A FileID that is not stored returns without error.
			if (!isStored(DBName,FileID)) 
				return;
			try {
				recordID=findRecordId(FileID);
			}catch (InvalidFileIDException InvalidFile) {
				
				
			} 
			Metadata meta = readMetadata(recordID);

			RecordStore rs = null;
			RecordStore temp = null;		
			try {

				rs=RecordStore.openRecordStore(metaStoreName,true);
				//Open recordstore.
				temp = RecordStore.openRecordStore(DBName,true);

				// Metadata is deleted before the data record. If the second delete fails, the file
				// is already unlisted.
				rs.deleteRecord(recordID);
				//Remove file.
				temp.deleteRecord(meta.getFileRecordReference());
			}

			finally{
				//Close record store.
				if(rs!=null) rs.closeRecordStore();
				if (temp!=null) temp.closeRecordStore();

			}

		}
	}	
	
		/**
		 * Returns the size of a stored file.
		 * @param FileID	File ID of the file.
		 * @return			The size of the file record.
		 */
		public final int getSize(String DBName,String FileID) throws InvalidFileIDException, RecordStoreException, IOException{
			//Send null as FileID?!?
			if (FileID == null) {
				//Throw exception.
				throw new NullPointerException("'FileID' cannot be null.");
			}

			//Synchronize.
			synchronized(lock) {
				metaStoreName =DBName + "meta";
				Metadata md = readMetadata(findRecordId(FileID));

				//Open recordstore.
				RecordStore records = null;			
				try {	
					records = RecordStore.openRecordStore(DBName,true);
					// This is the size of the stored record, after any enciphering, not the length
					// of the data originally passed in.
					return records.getRecordSize(md.getFileRecordReference());
				}
				finally{
					//Close record store.
					if(records!=null) records.closeRecordStore();
				}
			}
		}	
	/**
	 * Deletes the file record store and its metadata record store.
	 * @param DBName		The name of the file record store.
	 */
		public final void DestroyStorage(String DBName) throws RecordStoreException
		{
			// Runs without the lock. RMS refuses to delete a store that is still open, so both
			// stores must be closed elsewhere, including any batch stores.
			RecordStore rs =null;
			String[] database;
			String metaDBName = DBName+"meta";
			//Make sure the store exists before listing the stores.
			rs=RecordStore.openRecordStore(DBName,true,RecordStore.AUTHMODE_PRIVATE, true); 
			// The list is taken after the open above, so the data store is always deleted. The
			// metadata store is deleted only if it exists.
			database=RecordStore.listRecordStores();
			rs.closeRecordStore();		
			for(int i=0;i<database.length;i++)
				if(database[i].equals(DBName))
					RecordStore.deleteRecordStore(DBName);
		
			for(int i=0;i<database.length;i++)
				if(database[i].equals(metaDBName))
					RecordStore.deleteRecordStore(metaDBName);
		}
	//Class to implement a RecordFilter for comparing two File IDs.
	private class FileIDFilter implements RecordFilter{
		/**
		 * Matches metadata records whose leading string equals FileID. The comparison is exact and
		 * case-sensitive.
		 */
		String FileID;
		
		public FileIDFilter(String FileID) {
			
			//Sanity check.
			if (FileID==null) {
				// Throw Exception
				throw new NullPointerException("'FileID' cannot be null.");
			}
			this.FileID=FileID;
			
		}
	
		// Sets the file ID of this filter.
		
		public void setFilter(String FileID) {
			this.FileID=FileID;
		
		}
	
		//Declared in implemented interface.
		public boolean matches(byte[] compare){
			
			try {	
				ByteArrayInputStream bin = new ByteArrayInputStream(compare);
				DataInputStream din = new DataInputStream(bin);
				// Relies on FileID being the first field Metadata writes. Records that fail to
				// parse never match.
				String tmpStr = din.readUTF();
				if (tmpStr.equals(FileID))
					return true;
				else
					return false;

			}
			catch (Exception e) {
				return false;
			}
		}		
	}
	
	/*A nested class for metadata.*/
	private class Metadata {
		//Class members for metadata.
		
		private String FileID="";
		private String FileDate="";
		private int Version=-1;
		private int FileRecordReference=-1;
		
		
		/**
		 * Creates a new Metadata object from the specified byte array.
		 * @param serialized			The array to convert.
		 * @throws IOException          If the array cannot be read.
		 */
		public Metadata(byte[] serialized) throws IOException{

			// The read order must match serialize(): ID, date, record reference, version.
			ByteArrayInputStream bin = new ByteArrayInputStream(serialized);
			DataInputStream din = new DataInputStream(bin);
			FileID = din.readUTF();
			FileDate = din.readUTF();
			FileRecordReference = din.readInt();
			Version = din.readInt();	
					
		}
		
		/**
		 * Creates a new Metadata object.
		 * @param FileID				File ID to put in Metadata.
		 * @param FileDate				File date to put in Metadata.
		 * @param Version				Version to put in Metadata.
		 * @param FileReference			File Reference to put in Metadata.
		 */
		public Metadata(String FileID,String FileDate,int Version,int FileReference) {
			//Sanity checks.	
			if (FileID==null) {
				// Throw Exception
				throw new NullPointerException("'FileID' cannot be null.");
			}
			this.FileID=FileID;
			this.FileDate=FileDate;
			this.Version = Version;
			this.FileRecordReference = FileReference;
		}
		
		/**
		 * Serializes this Metadata object.
		 * @return A byte array representing the Metadata class,
		 * to be stored in a RecordStore.
		 */
		
		public byte[] serialize() throws IOException {
			// writeUTF() throws on a null FileDate. In setFile() that happens after the data
			// record is added, so the data is rolled back and RecordStoreException is thrown.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			//Put FileID in the DataOutputStream
			dout.writeUTF(getFileID());
			//Put Filedate in the DataOutputStream
			dout.writeUTF(getFileDate());
			//Put RecordReference in the DataOutputStream
			dout.writeInt(getFileRecordReference());
			//Put Version in the DataOutputStream
			dout.writeInt(Version);
			
			return bout.toByteArray();
		}
		/**
		 * @return File ID of this object.
		 */
		public String getFileID() {
			return new String(FileID);
		}
		
		/**
		 * Sets the version of this object.
		 * @param Version The new version.
		 */
		public void setVersion(int Version) {
			this.Version = Version;
		}
		
		/**
		 * @return Version of this object.
		 */
		public int getVersion() {
			return Version;
		}
		
		/**
		 * Sets the File Date of this object.
		 * @param FileDate
		 */
		public void setFileDate(String FileDate) {
			this.FileDate = FileDate;
		}
		
		/**
		 * @return The File Date of this object.
		 */
		public String getFileDate() {
			return FileDate;
		}
		
		/**
		 * Sets the File ID of this object.
		 * @param FileID The new File ID, which cannot be <code>null</code>.
		 */
		public void setFileID(String FileID) {
			if (FileID==null) {
				throw new NullPointerException("'FileID' cannot be null.");
			}
			this.FileID=FileID;
			
		}
		
		/**
		 * Sets the File Reference of this object.
		 * @param FileRecordReference The new record ID of the file data.
		 */
		public void setFileRecordReference(int FileRecordReference) { 
			this.FileRecordReference = FileRecordReference;	
		}
		
		/**
		 * @return File Reference of this object.
		 */
		public int getFileRecordReference() {
			return FileRecordReference;
		}
	}	
	
	/* Used to get the lock object. */
	public static java.lang.Object getLock(){ return lock; }
}
