/*
 * Runs the phone's web service commands on a background thread. Request methods store their
 * arguments in fields and queue a command code; run handles queued codes one at a time through the
 * IntegrationLayer or ActivationClient, then reports a RET_ code to the ClientListener. Each
 * command gets a timer; if it fires, onTimeout cancels the pending call and sets timedOut, so
 * evaluateException maps the interruption to RET_SERVER_DOWN. evaluateException turns other server
 * exceptions into codes by matching their text. An update replaces the free store, then commits or
 * restores the model and fetches key files and temp keys for flagged locks.
 */
package se.calbevel.phone.core.web;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.kobjects.base64.Base64;

import se.calbevel.phone.core.data.EventLog;
import se.calbevel.phone.core.data.FileStorage;
import se.calbevel.phone.core.data.LockItem;
import se.calbevel.phone.core.data.LogItem;
import se.calbevel.phone.core.data.Model;
import se.calbevel.phone.core.util.FileLogger;
import se.calbevel.phone.core.util.Time;

public class Client 
		implements Runnable 
{
	/**
	 * Result codes passed to ClientListener.webHandleCommandDone; RET_NO_ERROR and the positive
	 * values are outcomes, the negative values are failures.
	 */
	public static final int RET_NO_ERROR           = 0;
	public static final int RET_UPDATE_NEEDED      = 1;
	public static final int RET_UPDATE_NOT_NEEDED  = 2;
	public static final int RET_UNKNOWN            = -2;
	public static final int RET_RECORD_NOT_FOUND   = -3;
	public static final int RET_SERVER_DOWN        = -4;
	public static final int RET_PHONE_NOT_FOUND    = -5;
	public static final int RET_PHONE_BLOCKED 	   = -9;
	public static final int RET_COULD_NOT_LOGIN    = -11;
	public static final int RET_INVALID_KEY		   = -16;
	public static final int RET_KEY_ALREADY_USED   = -17;
	public static final int RET_MEM_CORRUPT		   = -18;
	public static final int RET_LICENCES_EXCEEDED  = -19;

	/**
	 * Command codes queued by the request methods and passed back with the result; CMD_DO_UPDATE
	 * and CMD_CHECK_UPDATE share the update path.
	 */
	public static final int CMD_CHECK_UPDATE   	 = 3;
	public static final int CMD_DO_UPDATE		 = 4;
	public static final int CMD_UPLOAD_EVENTS 	 = 5;
	public static final int CMD_UPLOAD_DATA 	 = 6;
	public static final int CMD_REGISTER		 = 10;
	public static final int CMD_PASSTHRU         = 12;
	public static final int CMD_TEST_COVERAGE	 = 13;
	public static final int CMD_REPORT_SEEDS	 = 14;
	public static final int CMD_KEY_FILES	 	 = 16;

	/**
	 * File version set on every data file that uploadDataFiles sends.
	 */
	public static final int FILE_TYPE_DATA	 	 = 10;
	
  /**
   * Static, so the text of the last mapped exception is shared by every Client instance.
   */
  private static String lastException;

	/**
	 * Set when the current web service request has timed out
	 */
  private boolean timedOut;
  /**
   * Queue of Integer command codes. The head stays in place while it is handled and is removed
   * only afterwards, and requestCommand relies on this to decide when to notify.
   */
  private Vector commandQueue = new Vector();
  /**
   * Code of the command being handled, or 0 between commands.
   */
  private int currentCommand;
  private TimerTask timeoutTask;
  private Timer timeoutTimer;

	private Model model;
	private String btAddress;
	private ClientListener listener;
	private ActivationPackage activationPackage;
	private PhoneActivationRequest activationRequest;
	private ActivationClient activationHandler;  
	private IntegrationLayer integrationLayer;

	private String username;
	private String password;
	private String databaseIdentifier;
	private String systemVersion;

    /**
     * Lock list for CMD_KEY_FILES; requestKeyFiles replaces it with the caller's Vector object
     * itself.
     */
    private Vector keyFiles;
    private int keyFilesOverrideLevel = 0;
	private String passThruChallenge;
	private String passThruResponse;
	private String passThruLockAddress;
    private String seeds;
    private String seedsLockAddress;
    
    public boolean debug = false;    
    
    
	/**
	 * The local BT address, database identifier and system version are read from the model once;
	 * refreshSettings rereads the last two. The worker thread starts before this returns, so
	 * requests can be queued at once.
	 */
	public Client(ClientListener newListener, Model newModel) 
	{
		listener = newListener;
		model = newModel;
		btAddress = model.getLocalBTAddress();
		databaseIdentifier = model.getDatabaseIdentifier();
		systemVersion = model.getSystemVersion();
		keyFiles = new Vector(); 
		// debug still holds its initializer false here, so the IntegrationLayer always gets false;
		// setting debug later only changes logging in uploadEvents.
		integrationLayer = new IntegrationLayer(model.getWebServiceUrl(),
				debug, model.getProtocolVersion());
		activationHandler = new ActivationClient();
		start();
	}

  /**
   * Start up thread
  */
  public void start() {
    // Each call starts another worker thread on the same queue; the constructor already calls it
    // once.
    Thread thr = new Thread(this);
    thr.start();
    }

  /**
   * The client thread
   */
  public void run() 
  {
    while (true)
    {
      try
      {
	    int retVal;
	
        synchronized (this) // only while waiting: a listener that holds its own lock may queue a request while one is handled
        {
          // Waits only when nothing is queued; a command queued while the previous one ran is
          // taken without waiting.
          if (commandQueue.size() == 0) 
          {
            wait();
          }
        }
        
        // The command is read but not removed, so requestCommand sees a non-empty queue and does
        // not notify while it is handled.
        currentCommand = ((Integer)commandQueue.elementAt(0)).intValue();
        // A fresh timer for each command; scheduleTimeout also clears any timedOut flag left by
        // the previous command.
        scheduleTimeout( 2 * 60 * 1000 ); // 2 minute timeout
      
        switch (currentCommand) 
        {
          case CMD_DO_UPDATE:
		  case CMD_CHECK_UPDATE:
            retVal = RET_UNKNOWN;
            int proV = model.getProtocolVersion();
            // Below protocol version 6 no update is attempted, webStartUpdate is not called and
            // the listener gets RET_UNKNOWN.
            if (proV >= 6) 
            {
              listener.webStartUpdate();            
              // Override level 1 for CMD_DO_UPDATE, 0 for CMD_CHECK_UPDATE.
              retVal = performUpdate(currentCommand == CMD_DO_UPDATE ? 1 : 0);
            }
            listener.webHandleCommandDone(currentCommand, retVal);
            break;
            
          case CMD_UPLOAD_EVENTS:
            retVal = uploadEvents();
      		listener.webHandleCommandDone(currentCommand, retVal);
            break;

          case CMD_UPLOAD_DATA:
            retVal = uploadDataFiles();
      		listener.webHandleCommandDone(currentCommand, retVal);
            break;

          case CMD_REGISTER:
            retVal = registerPhone();
      		listener.webHandleCommandDone(currentCommand, retVal);
            break;

          case CMD_KEY_FILES:
            retVal = getKeyFiles(keyFiles, keyFilesOverrideLevel);
      		listener.webHandleCommandDone(currentCommand, retVal);
            break;
            
            case CMD_PASSTHRU:
            retVal = getPassThru();
            listener.webHandleCommandDone(currentCommand, retVal);
            break;

            case CMD_TEST_COVERAGE:
            retVal = testCoverage();
            listener.webHandleCommandDone(currentCommand, retVal);
            break;

            case CMD_REPORT_SEEDS:
            retVal = reportSeeds();
            listener.webHandleCommandDone(currentCommand, retVal);
            break;

	        // Unknown codes are dequeued without a listener call.
	        default:
            break;
		}        
        // performUpdate may already have cancelled the timer; cancelling a Timer or TimerTask
        // again has no effect.
        cancelTimeout();
		currentCommand = 0;
        commandQueue.removeElementAt(0);
      }
      catch (Exception e)
      {
        cancelTimeout();
        currentCommand = 0;
        // Any exception that escapes a handler, including one thrown by the listener, drops every
        // queued command without a result callback. The loop then goes on waiting.
        commandQueue.removeAllElements();
        FileLogger.logMsg( "Exception in web.Client::run()" + e, FileLogger.AREA_WEB, FileLogger.INFO);
      }
    }
  }



  /**
   * Starts the time-out timer for the current request
   */
  private void scheduleTimeout( int timeoutTime ) {
  	    
    // Cleared first so that a time-out of an earlier request is not taken for this one.
    timedOut = false;
    
    timeoutTask = new RequestTimeoutTask( this );
    try {
      // A new Timer for each request; cancelTimeout ends its thread when the request is done.
      timeoutTimer = new Timer();
      timeoutTimer.schedule(timeoutTask, timeoutTime);
    }
    catch (Exception e) {
      FileLogger.logMsg("Kan ej initiera time-out-timer: " + e.toString(), FileLogger.AREA_WEB, FileLogger.INFO);
    }
  }

  /**
   * Stops current webrequest
   */  
  public void cancelRequest() {
    FileLogger.logMsg("Stopping web request...", FileLogger.AREA_WEB, FileLogger.INFO);
    // Cancels the running request from another thread. Unlike onTimeout, it leaves timedOut false,
    // so an InterruptedIOException it causes does not map to RET_SERVER_DOWN.
    integrationLayer.cancel();
    activationHandler.reset();
  }

  private void cancelTimeout() {
    // Needs scheduleTimeout to have run first, since both fields are set only there.
    timeoutTimer.cancel();
    timeoutTask.cancel();
  }

	public void refreshSettings()
	{
		// Username and password are not touched here; only setCredentials changes them.
		databaseIdentifier = model.getDatabaseIdentifier();
		systemVersion = model.getSystemVersion();	
  	    integrationLayer.setUrl(model.getWebServiceUrl(), model.getProtocolVersion());
	}

	/**
	 * Sets the credentials used for web service calls
	 */
	public void setCredentials(String newUsername, String newPassword)
	{
		username = newUsername;
		password = newPassword;
	}

	public void requestCommand(int command)
	{
	    // notify is needed only when the queue was empty, the one case in which the worker may be
	    // waiting. With more elements, the head is still being handled and the loop will reach the
	    // new code.
	    commandQueue.addElement(new Integer(command));
	    if (commandQueue.size() == 1)
	    {
	      synchronized(this)
	      {
	        notify();
	      }
	    }                     
	}
	
	public void requestRegistration(PhoneActivationRequest aReq)
	{
		// Read by registerPhone when CMD_REGISTER runs; a second call before then replaces the
		// request for both queued commands.
		activationRequest = aReq;
		requestCommand(CMD_REGISTER);
	}

	private int registerPhone()
	{
	    try
	    {
	        activationPackage = activationHandler.requestActivation2(activationRequest);
	        if( activationPackage != null )
	        {
	          // The license key, phone name and phone number are copied from request properties 0,
	          // 1 and 2 into the package before the model stores it.
	          activationPackage.LicenseKey = (String) activationRequest.getProperty(0);
				    activationPackage.PhoneName = (String) activationRequest.getProperty(1);
				    activationPackage.PhoneNumber = (String) activationRequest.getProperty(2);
	          model.setActivationPackage( activationPackage );
	        }
	        else
	        {
	          // A null package is only logged; the command still reports RET_NO_ERROR.
	          FileLogger.logMsg("Failed to get activationPackage", FileLogger.AREA_WEB, FileLogger.ERROR);			
	        }
	    }
	    catch (Exception e)
	    {
	      return evaluateException(e.toString());
	    }
	    
		return RET_NO_ERROR;
	}

	public void requestUpdate()
	{
	    FileLogger.logMsg("requestUpdate()", FileLogger.AREA_WEB, FileLogger.INFO);
	    requestCommand(CMD_DO_UPDATE);
	}

	public void requestCheckUpdate(String userName, String password)
	{
	    FileLogger.logMsg("requestCheckUpdate()", FileLogger.AREA_WEB, FileLogger.INFO);
	    // Runs performUpdate with override level 0 on the worker thread.
	    requestCommand(CMD_CHECK_UPDATE);
	}

	/**
	 * Requests an update from server
	 */
	private int updateFromServer(int overrideLevel)
	{
        FileStorage fs = FileStorage.getInstance() ;
        
        try  
		{
            // Delete all old App files.
            fs.DestroyStorage( model.getFreeStore() );
            
            listener.webUpdateAlert( "Hämtar data från servern" ) ;
        	// The free store was emptied before this download, so a failure or an empty answer
        	// leaves it empty; performUpdate then calls model.restoreMem.
        	ArrayOfFile af = integrationLayer.getBasicFiles(
        			username, password, btAddress, systemVersion, 
        			databaseIdentifier, overrideLevel);

        	// An empty list means the server sees no need to update. The method returns
        	// RET_UPDATE_NOT_NEEDED, which performUpdate handles like a failure by restoring
        	// memory.
        	if (!(af.isEmpty())) 
        	{
      		    listener.webUpdateAlert( "Sparar data i telefonen" );
                String storeID = model.getFreeStore();
                FileStorage fileStorage = FileStorage.getInstance();

                int numFiles = af.size();
                
                File newFile = null;

                for ( int i = 0 ; i < numFiles ; i++ ) 
                {
                    newFile = (File)af.elementAt( i );
                    
                    FileLogger.logMsg("Store file " + newFile.getFilename() + " in " + storeID, FileLogger.AREA_DATA, FileLogger.DETAILED);

                    // Each file's Base64 filedata is decoded before storing. A decode or storage
                    // exception ends the loop through evaluateException and leaves the files
                    // already stored in place.
                    fileStorage.setFile( storeID,
                                              newFile.getFilename(),
                                              newFile.getTimeStamp(),
                                              newFile.getFileVersion(),
                                              Base64.decode( newFile.getFiledata() )
                                            );	               
                    FileLogger.logMsg("Stored file " + newFile.getFilename() + " in " + storeID, FileLogger.AREA_DATA, FileLogger.DETAILED);
                }
            } 
        	else 
        	{
        	    FileLogger.logMsg("Update considered unnecessary by Base", FileLogger.AREA_WEB, FileLogger.INFO);
        	    return RET_UPDATE_NOT_NEEDED;
            }
        }
        catch (Exception e) 
		{
            return evaluateException(e.toString());
        } 
                   
		return RET_NO_ERROR;
	}
	
	/**
	 * Requests keyfiles from server
	 */
	public int getKeyFiles( Vector locks, int overrideLevel )
	{
        try 
		{
			ArrayOfString remoteDevices = new ArrayOfString();
			remoteDevices.addRemoteDevices(locks);
    	    // The locks are copied into an ArrayOfString for the request. Unlike updateFromServer,
    	    // an empty answer is not special and still gives RET_NO_ERROR.
    	    ArrayOfFile af = integrationLayer
						.getKeyFiles(username, password, btAddress, systemVersion,
								databaseIdentifier, remoteDevices, overrideLevel);
            
            listener.webUpdateAlert( "Sparar filer" );
            
            String storeID = model.getDataKey();
            FileStorage fileStorage = FileStorage.getInstance();

            int numFiles = af.size();
            
            File newFile;

            // Key files go to the model's data key store in one batch; batchStop runs even if a
            // file fails.
            fileStorage.batchStart(storeID);
            try
            {
                for ( int i = 0 ; i < numFiles ; i++ ) 
                {
                    newFile = (File)af.elementAt( i );

                    fileStorage.batchsetFile( newFile.getFilename(),
                                              newFile.getTimeStamp(),
                                              newFile.getFileVersion(),
                                              Base64.decode(newFile.getFiledata())
                                            );	  
                    
                    FileLogger.logMsg("Stored key file " + newFile.getFilename() + " in " + storeID, FileLogger.AREA_DATA, FileLogger.DETAILED);
                }
            }
            finally
            {
                // the stores are closed after a file that could not be stored too
                fileStorage.batchStop();
            }
			return RET_NO_ERROR;
        }  
      	catch (Exception e) 
		{
        	FileLogger.logMsg("Exception in getKeyFiles(): " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
      		return evaluateException(e.toString());
		}
	}
    
    /**
     * Requests temporary keys from server and stores them in the model
     */  
    private int fetchTempKeys(Vector locks)
    {
        try 
        {
        	ArrayOfString remoteDevices = new ArrayOfString();
			remoteDevices.addRemoteDevices(locks);
    	    ArrayOfFile af = integrationLayer.getTempKeys(username, password, 
    		    btAddress, systemVersion, databaseIdentifier, remoteDevices);
            
            listener.webUpdateAlert( "Sparar data" );
            for (int i = 0; i < af.size(); i++) 
            {
                // A file that fails to decode or add is logged and skipped; the rest are still
                // added and the result stays RET_NO_ERROR.
                try 
                {
                    File f = (File)af.elementAt(i);
              	    model.addTmpKey(Base64.decode(f.getFiledata()));
                } 
                catch (Exception e) 
                {
                    FileLogger.logMsg("Exception in storeTempKeys() for " + ((File)af.elementAt(i)).getFilename() 
                        + " : " + e.toString(), FileLogger.AREA_DATA, FileLogger.DETAILED);                
                }
            }
        }  
        catch (Exception e) 
		{
        	FileLogger.logMsg("Exception in getTempKeys(): " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
      		return evaluateException(e.toString());
		}
        
        return RET_NO_ERROR;
    }
    
	/**
	 * Does an update
	 */
	private int performUpdate( int overrideLevel )
	{
    	int retValue = RET_UNKNOWN;

		retValue = updateFromServer(overrideLevel);
        
        // The update's timer stops before the local commit, which runs without a time-out; each
        // later download phase gets its own 120000 ms timer.
        cancelTimeout();
	    if (retValue == RET_NO_ERROR) 
	    {
      		listener.webUpdateAlert( "Verifierar data" );
    		// Makes the downloaded data active; on any other result restoreMem is called instead.
    		model.commitData();

			// Logs an EVENT_PHONE_UPDATED entry with a lock address of twelve zeros; uploadEvents
			// later sends it with the core version as value.
			LogItem logItem = new LogItem(this.username, btAddress, "000000000000", EventLog.EVENT_PHONE_UPDATED);
			EventLog.saveLogItem(logItem);
				
			// Locks flagged for key list download; their key files are fetched with override level
			// 0, and that result becomes retValue.
			Vector lockList = model.getLocksToLoad( LockItem.LOCK_DOWNLOAD_KEYLIST_FLAG );
			if( !lockList.isEmpty() )
			{
				listener.webUpdateAlert( "Hämtar filer" );
				scheduleTimeout( 2*60*1000 );
				retValue = getKeyFiles( lockList, 0 );
        		cancelTimeout();
			}
			else
	        {
	          FileLogger.logMsg("Base flagged no key files", FileLogger.AREA_WEB, FileLogger.INFO);
	        }

			// Temp keys are fetched even when the key file step failed.
			lockList = model.getLocksToLoad( LockItem.LOCK_DOWNLOAD_TMPKEY_FLAG );
			if( !lockList.isEmpty() )
			{
				listener.webUpdateAlert( "Hämtar data" );
				scheduleTimeout( 2*60*1000 );
				int tempKeysResult = fetchTempKeys( lockList );
        		cancelTimeout();
				if (retValue == RET_NO_ERROR) // a key file error stands
				{
					retValue = tempKeysResult;
				}
			}
			else
	        {
	          FileLogger.logMsg("Base flagged no temp keys", FileLogger.AREA_WEB, FileLogger.INFO);
	        }
		} 
		else 
        {
			// Covers every non-success result of updateFromServer, RET_UPDATE_NOT_NEEDED included.
			model.restoreMem();
		}	
		return retValue;
	}

    
	public void requestKeyFiles(Vector locks, int overrideLevel)
	{
        // The worker reads both fields only when CMD_KEY_FILES runs. A later call before then
        // replaces them for every queued key file command.
        keyFiles = locks;
        keyFilesOverrideLevel = overrideLevel;
        FileLogger.logMsg("requestKeyFiles()", FileLogger.AREA_WEB, FileLogger.INFO);
		requestCommand(CMD_KEY_FILES);
	}
    
    public void resetKeyFileVector()
    {
        // This also clears the caller's Vector, since requestKeyFiles keeps that same object.
        keyFiles.removeAllElements();
    }

	public void requestPassthru(String challenge, int lockId, String lockAddress)
	{
    // Read by getPassThru when CMD_PASSTHRU runs; a second call before then overwrites them.
    passThruChallenge = challenge;
    passThruLockAddress = lockAddress;
    FileLogger.logMsg("requestPassThru()", FileLogger.AREA_WEB, FileLogger.INFO);
    requestCommand(CMD_PASSTHRU);
	}

	public int getPassThru()
	{
	    try 
        { 
            // Below protocol 6 no request is made, passThruResponse keeps its previous value and
            // RET_NO_ERROR is returned.
            if (model.getProtocolVersion() >= 6) 
            {
                passThruResponse = integrationLayer.getPassThruCode(passThruChallenge, passThruLockAddress, username,
                        password, btAddress, systemVersion, databaseIdentifier);
            }
        }
        catch (Exception e) 
        {
            return evaluateException(e.toString());
        }

		return RET_NO_ERROR;
	}

	public String getPassThruResponse()
	{
    // Meant to be read after CMD_PASSTHRU completes; null until a pass-through answer has been
    // received.
    return this.passThruResponse;
	}


    public void requestReportSeeds( String lockAddress, String seeds ) {
      // Sent by reportSeeds when CMD_REPORT_SEEDS reaches the head of the queue.
      this.seeds = seeds;
      this.seedsLockAddress = lockAddress;
        requestCommand( CMD_REPORT_SEEDS );
    }

    private int reportSeeds() {
      try {
        integrationLayer.reportSeeds( username, password, btAddress, systemVersion,
                                      databaseIdentifier, seedsLockAddress, seeds );
      } catch (Exception e) {
        return evaluateException( e.toString() );
      }

      return RET_NO_ERROR;
    }


    public void requestTestCoverage() {
        requestCommand( CMD_TEST_COVERAGE );
    }

    public int testCoverage() {

        try {
            // Test connection
            this.integrationLayer.testConnection();

        } catch (Exception e) {
            return( evaluateException( e.toString() ) );
        }
      
	    return RET_NO_ERROR;
    }

	/**
	 * Uploads events entries from log to server
	 */
	public int uploadEvents()
	{
        // The count is read once, and the loop makes that many getLogItem calls.
        int recCount = EventLog.getRecordCount();
        if (recCount == 0) return RET_NO_ERROR;

		LogItem logItem = new LogItem();

        int retLog;

    for (int i = 0; i < recCount; i++)
    {    
      retLog = EventLog.getLogItem(logItem);
      {
        if (debug) FileLogger.logMsg( logItem.toString(), FileLogger.AREA_WEB, FileLogger.INFO );
		
        // A -1 from getLogItem stops the upload with RET_RECORD_NOT_FOUND; entries already
        // accepted are deleted.
        if (retLog == -1)
        {
          return RET_RECORD_NOT_FOUND;
        }
				        
        try 
        {			
          String theValue;

          // Value format depends on the action id of the log item
          if ((logItem.getActionId() == EventLog.EVENT_UNLOCK) || (logItem.getActionId() == EventLog.EVENT_LOCK))  
          {
            // Lock and unlock values are split into low and high byte, so value 515 becomes 3;2;0.
            theValue = Integer.toString(logItem.getValue() % 256) + ";" + Integer.toString(logItem.getValue() / 256) + ";0";  
          }
          else if (logItem.getActionId() == EventLog.EVENT_PHONE_UPDATED)
          {
            theValue = "0;0;" + Model.getCoreVersion(); 
          }
          else if ((logItem.getActionId() == EventLog.EVENT_LOCK_UPDATED) || (logItem.getActionId() == EventLog.EVENT_TEST_COVERAGE) || 
              (logItem.getActionId() == EventLog.EVENT_TMP_KEY_USED) || (logItem.getActionId() == EventLog.EVENT_PASS_THRU_USED) ||
              (logItem.getActionId() == EventLog.EVENT_BATTERY_CHANGE))
          {
            theValue = "0;0;" + Integer.toString(logItem.getValue()); 
          }
          else 
          {
            theValue = "0;0;0";
          }
          
          // An entry is deleted and the log committed only when the server accepts it. A false
          // answer leaves it in the log and goes on, while an exception ends the upload with a
          // mapped code.
          if (integrationLayer.registerLogEvent(username, password, 
                logItem.getTimeStamp(), logItem.getLockBT(), 
                logItem.getPhoneBT(), logItem.getUserName(), 
                logItem.getActionId(), systemVersion,
                databaseIdentifier, theValue ))
          {
            EventLog.deleteLogItem(retLog);
            EventLog.commit();
          }
	      } 
        catch (Exception e) 
        {
          return evaluateException(e.toString());
	      }
      }	
    }
    return RET_NO_ERROR;
	}

	/**
	 * Tries to upload all data files in store
	 */
	public int uploadDataFiles()
	{
	    FileStorage fs = FileStorage.getInstance();
	    Enumeration identifiers;
	    
	    //Get all file identifiers from data store
	    try 
	    {
	  	    // If the identifiers cannot be read, the error is logged and RET_NO_ERROR returned.
	  	    // Every path of this method returns RET_NO_ERROR, and failures are only logged.
	  	    identifiers = fs.getIdentifiers(model.getDataStore());
        } 
        catch (Exception e) 
        {
	        FileLogger.logMsg("Error when getting data identifiers: " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);	    	
	    	return RET_NO_ERROR;
        } 

        // Loop through all identifiers
        while (identifiers.hasMoreElements()) 
        {
            byte[] fileData = null;
	        String fileId;
	        String fileToUpload;

	        fileId = (String)identifiers.nextElement();
	        
    	    try 
    	    {
    	 	    fileData = fs.getFileData(model.getDataStore(), fileId);     		
						
    	 	    // Files with no data are neither sent nor removed.
    	 	    if( fileData.length != 0 ) 
    	 		{
    	 		    fileToUpload = Base64.encode(fileData);
                    File uploadFile = new File(); 
                    uploadFile.setFiledata(fileToUpload);
                    uploadFile.setFilename(fileId);
                    uploadFile.setFileVersion(FILE_TYPE_DATA);
                    uploadFile.setTimeStamp(Time.getTimeStamp(false));
                    	      	 		    
                    if (integrationLayer.uploadLogFile(username, password, 
                               btAddress, uploadFile, systemVersion, databaseIdentifier))
                    {
                        try 
                        {
                           	// A file is removed only after the server accepted it, so a failed
                           	// upload is tried again on the next call.
                           	fs.removeFile(model.getDataStore(), fileId);
                            FileLogger.logMsg("Upload successful - removing file: " + fileId, FileLogger.AREA_WEB, FileLogger.INFO);
		                } 
		                catch( Exception e )
                        {
	    			        FileLogger.logMsg("Exception in webClient::uploadDataFiles()" + e, FileLogger.AREA_WEB, FileLogger.ERROR);	                    
		                }
      	            }
                    else
                    {
                        FileLogger.logMsg("Error when uploading", FileLogger.AREA_WEB, FileLogger.ERROR);	                        
                    }
      			}	    	 		
      		} 
      		catch (Exception e) 
      		{
	    			FileLogger.logMsg("Exception in webClient::uploadDataFiles()" + e, FileLogger.AREA_WEB, FileLogger.ERROR);	    			
	    		}
      	} // end while
	      return RET_NO_ERROR;	    	   
    }
    
	
    public String getLastException()
    {
        return lastException;
    }

	private int evaluateException(String errorStr) 
	{
    lastException = errorStr; // Kept for getLastException()
	  
    FileLogger.logMsg("EvaluateException(): " + errorStr, FileLogger.AREA_WEB, FileLogger.ERROR);     

		// Checks run in order and the first match wins. For example, a text holding both a login
		// message and Error in HTTP gives RET_COULD_NOT_LOGIN.
		if ((errorStr.indexOf("Client is not logged in") > 0) || 
			(errorStr.indexOf("Phone not assigned to a group") >= 0) ||
			(errorStr.indexOf("Username and/or Password is wrong") >= 0)) 
		{
			return RET_COULD_NOT_LOGIN;
		} 
		else if (errorStr.indexOf("Error in HTTP") > 0) 
		{
			return RET_SERVER_DOWN;
		} 
		else if (errorStr.indexOf("Unable to connect to the remote server") > 0) 
		{
			return RET_SERVER_DOWN;
		} 
    else if (errorStr.indexOf("The request failed with HTTP status 404") > 0) 
    {
      return RET_SERVER_DOWN;
    } 
    else if ((errorStr.indexOf("java.io.InterruptedIOException")) >= 0 && (timedOut)) 
		{
			return RET_SERVER_DOWN;
		}
		else if ((errorStr.indexOf("Phone not in system") >= 0) || 
			(errorStr.indexOf("Phone is missing from system") >= 0))
		{
			return RET_PHONE_NOT_FOUND;
		}
    else if (errorStr.indexOf("Phone is blocked") >= 0)
		{
			return RET_PHONE_BLOCKED;
		}
		else if ( errorStr.indexOf("No vaild licensekey") >= 0 )
		{
			return RET_INVALID_KEY;
		}
		else if ( errorStr.indexOf("LicenseKey has already been used on another computer") >= 0 )
		{
			return RET_KEY_ALREADY_USED;
		}
		else if ( errorStr.indexOf("Maximum uses of this licensekey has been reached") >= 0 )
		{
			return RET_LICENCES_EXCEEDED;
		}
		else if ( errorStr.indexOf("javax.microedition.rms.RecordStoreNotFoundException") >= 0 )
		{
			// A missing record store maps to RET_MEM_CORRUPT.
			return RET_MEM_CORRUPT;
		}
		else 
		{
			// Any text not listed gives RET_UNKNOWN.
			return RET_UNKNOWN;
		}
	}

    // Called by the time-out timer task
    static void onTimeout(Client client) {
        // Runs on the Timer thread while the worker may be blocked in a call. timedOut lets
        // evaluateException map a resulting InterruptedIOException to RET_SERVER_DOWN.
        FileLogger.logMsg("*** Time-out in web service request", FileLogger.AREA_WEB, FileLogger.INFO);        
        client.timedOut  = true;
        client.integrationLayer.cancel();
        client.activationHandler.reset();
    }
    

} // End of class
