/*
 * Wraps the SOAP operations of the integration-layer web service behind plain Java methods, all
 * sharing one ksoap2 HttpTransport that setUrl and cancel act on. Each request method follows the
 * same path. It builds a SoapObject with the operation name and named parameters and wraps it in a
 * .NET-style envelope. It then calls the transport with a SOAP action of namespace, slash and
 * operation, and turns the envelope's response into Java values. The file-fetching methods walk a
 * list of complex response items, while the others register a response template so the single
 * result comes back typed as String or Boolean. protocolVersion, set in the constructor or setUrl,
 * picks between two operation names for log events and log uploads, and failures are logged with
 * the transport's request and response text, then either rethrown unchecked or replaced by an
 * empty or false result.
 */
package se.calbevel.phone.core.web;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransport;

import se.calbevel.phone.core.util.FileLogger;

// Den klass som klarar av att kommunicera med integrationslagrets webservices.

public class IntegrationLayer {
        
    /**
     * Gates the informational and XML-dump logging in every request method, while error logging in
     * the catch blocks runs regardless. Being public, it can be switched on after construction.
     */
    public boolean debug = false;
    
    // ---PRIVATE VARIABLES---
    private String url;
    /**
     * The single transport used by every call, so setUrl and cancel affect whatever request is
     * running on it.
     */
    private HttpTransport httpTransport;
    /**
     * Compared with 4 in registerLogEvent and uploadLogFile to choose the operation name; no other
     * method reads it.
     */
    private int protocolVersion;
        
    /**
     * Creates the transport immediately so any request method can be called right after
     * construction.
     */
    public IntegrationLayer(String Url, boolean setDebug, int protocolVersion){
        url = Url;
        // Debugging is always switched off here, whatever is passed in.
        debug = false;
        this.protocolVersion = protocolVersion;
                
        httpTransport = new HttpTransport(url);
        httpTransport.debug = debug;
    }
        
    /**
     * Repoints the existing transport rather than building a new one, and updates protocolVersion
     * with it so operation names match the new server. Example: setUrl(u, 4) makes the next
     * registerLogEvent call go to PhoneRegisterLogEvent.
     */
    public void setUrl(String url, int protocolVersion){
        this.url = url;
        this.protocolVersion = protocolVersion;
        httpTransport.setUrl(this.url);        
    }        
            
    /**
     * Resets the shared transport, which acts on whichever call is currently using it.
     */
    public void cancel(){
        if(httpTransport != null){
            httpTransport.reset();
        }
    }
    
    /**
     * Returns one File per item in the response, and an empty response gives an empty list. Any
     * failure, including a non-numeric FileVersion, is logged and rethrown unchecked, so a partial
     * list is never returned.
     */
    public ArrayOfFile getBasicFiles(String userName,
    								 String password,
                                     String phoneBluetoothAddress,
                                     String system,
                                     String databaseIdentifier, 
                                     int overrideLevel) {

        // Filled only inside the try; on the success path it holds every parsed item in response
        // order.
        ArrayOfFile files = new ArrayOfFile();

        if (debug) {
        	FileLogger.logMsg("getBasicFiles", FileLogger.AREA_WEB, FileLogger.INFO);
        }
        
    	// Construct a SOAP request.
        SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", "GetBasicFiles");

        // Add parameters to the SOAP request object.
        soapRequest.addProperty("Username", userName);
        soapRequest.addProperty("Password", password);
        soapRequest.addProperty("PhoneBluetoothAddress", phoneBluetoothAddress);
        soapRequest.addProperty("System", system);
        soapRequest.addProperty("DatabaseIdentifier", databaseIdentifier);
        // Boxed because addProperty takes an Object; the int still goes out as an integer
        // property.
        soapRequest.addProperty("OverrideLevel", new Integer(overrideLevel));

        // Put the completed request object in the SOAP enveloper.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER10);
        // Switches ksoap2 to the encoding that .NET services expect for the request's parameters.
        envelope.dotNet = true;
        // The request must be set as the envelope's output before call, which is where it gets
        // serialized.
        envelope.setOutputSoapObject(soapRequest);
                        
        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/GetBasicFiles", envelope);
            // The dumps are logged at detailed level only after a successful call; on failure the
            // catch logs them at error level instead.
            if (debug) {
            	FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.DETAILED);
				FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.DETAILED);
			}
            
            // Extract and return the response
            SoapObject response = (SoapObject)envelope.getResponse();

            // Reassigned on each loop pass with a fresh instance, so list entries never share a
            // File object.
            File file;

            // For each of the response items, extract a File object.
            int numberOfFiles = response.getPropertyCount();
            // Each property is cast to a complex item, so a plain value would fail the cast and
            // end in the catch. Example: a FileVersion of "3" becomes the int 3, while Filename,
            // Filedata and FileDateTime stay as strings.
            for (int i = 0; i < numberOfFiles; ++i){
                SoapObject tempFile = (SoapObject)response.getProperty(i);
                file = new File();
                file.filename = tempFile.getProperty("Filename").toString();
                file.filedata = tempFile.getProperty("Filedata").toString();
                file.fileVersion = Integer.parseInt(tempFile.getProperty("FileVersion").toString());
                file.timeStamp = tempFile.getProperty("FileDateTime").toString();

                files.addElement(file);
            }
        }
		catch(Exception e){
            FileLogger.logMsg("Error in getBasicFiles(): " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
            FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.ERROR);
            // sneakyThrow lets checked exceptions from call leave this method although it declares
            // none; writing throw in front tells the compiler control ends here.
            throw sneakyThrow(e);
        }

        return files;
    }

    /**
     * Same request and parsing as getBasicFiles plus a ForLocks list, and failures are likewise
     * logged and rethrown unchecked.
     */
    public ArrayOfFile getKeyFiles(String userName,
    							   String password,
            					   String phoneBluetoothAddress,
					               String system,
					               String databaseIdentifier,
					               ArrayOfString forLocks,
					               int overrideLevel) {
    	
    	ArrayOfFile files = new ArrayOfFile();

        if (debug) {
        	FileLogger.logMsg("getKeyFiles", FileLogger.AREA_WEB, FileLogger.INFO);
		}
        // Construct a SOAP request.
        SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", "GetKeyFiles");

        // Add parameters to the SOAP request object.
        soapRequest.addProperty("Username", userName);
        soapRequest.addProperty("Password", password);
        soapRequest.addProperty("PhoneBluetoothAddress", phoneBluetoothAddress);
        soapRequest.addProperty("System", system);
        soapRequest.addProperty("DatabaseIdentifier", databaseIdentifier);
        soapRequest.addProperty("OverrideLevel", new Integer(overrideLevel));
        soapRequest.addProperty("ForLocks", forLocks);

        // Put the completed request object in the SOAP enveloper.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER10);
        // Called before the envelope is written so whatever mapping the lock list adds is in place
        // when ForLocks is serialized.
        forLocks.register(envelope);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/GetKeyFiles", envelope);
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.DETAILED);
				FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.DETAILED);
			}
            
            // Extract and return the response
            SoapObject response = (SoapObject)envelope.getResponse();

            File file;

            // For each of the response items, extract a File object.
            int numberOfFiles = response.getPropertyCount();
            for (int i = 0; i < numberOfFiles; ++i){
                SoapObject tempFile = (SoapObject)response.getProperty(i);
                file = new File();
                file.filename = tempFile.getProperty("Filename").toString();
                file.filedata = tempFile.getProperty("Filedata").toString();
                file.fileVersion = Integer.parseInt(tempFile.getProperty("FileVersion").toString());
                // The timestamp is kept as the text the service sent; no date parsing happens
                // here.
                file.timeStamp = tempFile.getProperty("FileDateTime").toString();

                files.addElement(file);
            }
        }
		catch(Exception e){
            FileLogger.logMsg("Error in getKeyFiles(): " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
            FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.ERROR);
            throw sneakyThrow(e);
        }

        return files;
    }

    /**
     * Like getKeyFiles but without an override level; the lock list, parsing and rethrow on
     * failure work the same way.
     */
    public ArrayOfFile getTempKeys(String userName,
    						       String password,
            					   String phoneBluetoothAddress,
					               String system,
					               String databaseIdentifier,
					               ArrayOfString forLocks) {
    	
    	ArrayOfFile files = new ArrayOfFile();

        if (debug) {
        	FileLogger.logMsg("getTempKeys", FileLogger.AREA_WEB, FileLogger.INFO);
		}
        // Construct a SOAP request.
        SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", "GetTempKeys");

        // Add parameters to the SOAP request object.
        soapRequest.addProperty("Username", userName);
        soapRequest.addProperty("Password", password);
        soapRequest.addProperty("PhoneBluetoothAddress", phoneBluetoothAddress);
        soapRequest.addProperty("System", system);
        soapRequest.addProperty("DatabaseIdentifier", databaseIdentifier);
        soapRequest.addProperty("ForLocks", forLocks);

        // Put the completed request object in the SOAP enveloper.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER10);
        // Same ordering as in getKeyFiles: mapping first, then output, then the call.
        forLocks.register(envelope);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/GetTempKeys", envelope);
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.DETAILED);
				FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.DETAILED);
			}
            
            // Extract and return the response
            SoapObject response = (SoapObject)envelope.getResponse();

            File file;

            // For each of the response items, extract a File object.
            int numberOfFiles = response.getPropertyCount();
            for (int i = 0; i < numberOfFiles; ++i){
                SoapObject tempFile = (SoapObject)response.getProperty(i);
                file = new File();
                file.filename = tempFile.getProperty("Filename").toString();
                file.filedata = tempFile.getProperty("Filedata").toString();
                file.fileVersion = Integer.parseInt(tempFile.getProperty("FileVersion").toString());
                file.timeStamp = tempFile.getProperty("FileDateTime").toString();

                files.addElement(file);
            }
        }
		catch(Exception e){
            FileLogger.logMsg("Error in getTempKeys(): " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
            FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.ERROR);
            throw sneakyThrow(e);
        }

        return files;
    }
    
    /**
     * Returns the code string from the service, or the empty string when anything fails, because
     * the catch logs but does not rethrow; an empty result may therefore mean either.
     */
    public String getPassThruCode(String challengeCode,
            String lockBluetoothAddress,
            String userName,
            String password,
            String keyBluetoothAddress,
            String system,
            String databaseIdentifier){

        if (debug) {
        	FileLogger.logMsg("getPassThruCode", FileLogger.AREA_WEB, FileLogger.INFO);
		}

        String ans = "";

        // Construct a SOAP request.
        SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", "GetPassthroughCode");

        // Add parameters to the SOAP request object.
        soapRequest.addProperty("ChallengeCode", challengeCode);
        soapRequest.addProperty("LockBluetoothAddress", lockBluetoothAddress);
        soapRequest.addProperty("Username", userName);
        soapRequest.addProperty("Password", password);
        soapRequest.addProperty("KeyBluetoothAddress", keyBluetoothAddress);
        soapRequest.addProperty("System", system);
        soapRequest.addProperty("DatabaseIdentifier", databaseIdentifier);

        // Put the completed request object in the SOAP enveloper.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        // Set up some stuff to make the response extraction easier.
        PropertyInfo pi = new PropertyInfo();
        // The template describes the expected response element and its single Result child, so
        // ksoap2 can return that child typed as a String; the placeholder value only fills the
        // template.
        pi.name = "GetPassthroughCodeResult";
        pi.type = PropertyInfo.STRING_CLASS;
        
        // The element name is the operation name plus Response, matching the result name, which is
        // the operation name plus Result.
        SoapObject soapResponse = new SoapObject("CalbevelIntegrationLayer", "GetPassthroughCodeResponse");
        soapResponse.addProperty(pi, "not important what this is");
        envelope.addTemplate(soapResponse);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/GetPassthroughCode", envelope);

            // getResponse hands back the first property of the response body, here the typed
            // result, which is why the cast to String is used.
            ans = (String)envelope.getResponse();
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.DETAILED);
				FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.DETAILED);
			}
        }
		catch(Exception e){
            FileLogger.logMsg("Error in GetPassThruCode(): " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
            FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.ERROR);
        }
        return ans;
    }

    /**
     * Sends one log event and returns the service's boolean verdict. Unlike uploadLogFile and
     * reportSeeds, a failure here is rethrown unchecked rather than turned into false.
     */
    public boolean registerLogEvent(
    		 String userName,          //Username1
             String password,
             String dateAndTime,
             String lockBluetoothAddress,
             String keyBluetoothAddress,
             String otherUser,            //UserName2
             int eventType,
             String system,
             String databaseIdentifier,
             String value){
    	
    		if (debug) {
    			FileLogger.logMsg("registerLogEvent", FileLogger.AREA_WEB, FileLogger.INFO);
    		}
    		
    		// Example: protocolVersion 4 gives PhoneRegisterLogEvent, and the SOAP action, the
    		// result name PhoneRegisterLogEventResult and the response element
    		// PhoneRegisterLogEventResponse all follow from it; any other value gives the
    		// RegisterLogEvent forms.
    		String functionName = null;
    		if (protocolVersion == 4) {
        	    functionName = "PhoneRegisterLogEvent";
        	} else {
        		functionName = "RegisterLogEvent";
        	}
    		
    		// Construct a SOAP request.
            SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", functionName);

            // Add parameters to the SOAP request object.
            soapRequest.addProperty("Username1", userName);
            soapRequest.addProperty("Password", password);
            soapRequest.addProperty("DateAndTime", dateAndTime);
            soapRequest.addProperty("LockBluetoothAddress", lockBluetoothAddress);
            soapRequest.addProperty("KeyBluetoothAddress", keyBluetoothAddress);
            // The second user goes out under UserName2 and the event type under Action, so the
            // wire names differ from the parameter names.
            soapRequest.addProperty("UserName2", otherUser);
            soapRequest.addProperty("Action", new Integer(eventType));
            soapRequest.addProperty("System", system);
            soapRequest.addProperty("DatabaseIdentifier", databaseIdentifier);
            soapRequest.addProperty("Value", value);

            // Put the completed request object in the SOAP enveloper.
            // Make sure you include the setting dotNet = true flag.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapRequest);

            // Set up some stuff to make the response extraction easier.
            PropertyInfo pi = new PropertyInfo();
            // Derived from functionName so the template matches whichever operation was chosen
            // above.
            pi.name = functionName + "Result";
            pi.type = PropertyInfo.BOOLEAN_CLASS;
            SoapObject soapResponse = new SoapObject("CalbevelIntegrationLayer", functionName + "Response");
            soapResponse.addProperty(pi, "not important what this is");
            envelope.addTemplate(soapResponse);

            try{
                // Send the envelope over the HTTP transport.
                httpTransport.call("CalbevelIntegrationLayer/" + functionName, envelope);

                // Extract and return the response
                Boolean ans = (Boolean)envelope.getResponse();
                if (debug) {
        			// The Boolean is unboxed here; a false verdict is logged at error level, a
        			// true one at info.
        			if (ans) {
        				FileLogger.logMsg("registerLogEvent returned true", FileLogger.AREA_WEB, FileLogger.INFO);
        			} else {
        				FileLogger.logMsg("registerLogEvent returned false", FileLogger.AREA_WEB, FileLogger.ERROR);
        			}
        		}
                return ans;
            }
    		catch(Exception e){
                FileLogger.logMsg(e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
                FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
                FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.ERROR);
                FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.ERROR);
                // Rethrown after logging so the caller sees the failure instead of a false
                // verdict.
                throw sneakyThrow(e);
            }
    }

    /**
     * Uploads a log file and returns the service's boolean; any failure is logged and yields
     * false.
     */
    public boolean uploadLogFile(String userName,
            					 String password,
            					 String keyBluetoothAddress,
            					 File logFile,
            					 String system,
            					 String databaseIdentifier){
    	
    	if (debug) {
        	FileLogger.logMsg("uploadLogFile", FileLogger.AREA_WEB, FileLogger.INFO);
		}
        // Starts false so the catch path returns false without assigning anything.
        Boolean ans = false;
        String functionName = null;
        
		// Same version switch as registerLogEvent: 4 selects PhoneUploadLogFile, any other value
		// UploadLogFile.
		if (protocolVersion == 4) {
    	    functionName = "PhoneUploadLogFile";
    	} else {
    		functionName = "UploadLogFile";
    	}

        // Construct a SOAP request.
        SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", functionName);

        // Add parameters to the SOAP request object.
        soapRequest.addProperty("LogFile", logFile);
        soapRequest.addProperty("Username", userName);
        soapRequest.addProperty("Password", password);
        soapRequest.addProperty("KeyBluetoothAddress", keyBluetoothAddress);
        soapRequest.addProperty("System", system);
        soapRequest.addProperty("DatabaseIdentifier", databaseIdentifier);

        // Put the completed request object in the SOAP enveloper.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // The File object is sent as a complex parameter, so its register call must come before
        // the envelope is written.
        logFile.register(envelope);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        // Set up some stuff to make the response extraction easier.
        PropertyInfo pi = new PropertyInfo();
        pi.name = functionName + "Result";
        pi.type = PropertyInfo.BOOLEAN_CLASS;
        SoapObject soapResponse = new SoapObject("CalbevelIntegrationLayer", functionName + "Response");
        soapResponse.addProperty(pi, "not important what this is");
        envelope.addTemplate(soapResponse);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/" + functionName, envelope);

            // Extract and return the response
            ans = (Boolean)envelope.getResponse();
            if (debug) {
    			if (ans) {
    				FileLogger.logMsg(functionName + " returned true", FileLogger.AREA_WEB, FileLogger.INFO);
    			} else {
    				// Both outcomes are logged at info level here, unlike registerLogEvent, which
    				// logs false as an error.
    				FileLogger.logMsg(functionName + " returned false", FileLogger.AREA_WEB, FileLogger.INFO);
    			}
    		}
        }
		catch(Exception e){
			FileLogger.logMsg("Error in uploadLogFile: " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
            FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.ERROR);
        }
        return ans;
    }

    /**
     * Reports seeds for one lock and returns the service's boolean, or false when the call fails,
     * since the catch does not rethrow.
     */
    public boolean reportSeeds(String userName,
            				   String password,
				               String phoneBluetoothAddress,
				               String system,
				               String databaseIdentifier,
				               String lockBluetoothAddress,
				               String seeds){
    	
    	if (debug) {
        	FileLogger.logMsg("ReportSeeds", FileLogger.AREA_WEB, FileLogger.INFO);
		}
        Boolean ans = false;

        // Construct a SOAP request.
        SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", "ReportSeeds");

        // Add parameters to the SOAP request object.
        soapRequest.addProperty("Username", userName);
        soapRequest.addProperty("Password", password);
        soapRequest.addProperty("PhoneBluetoothAddress", phoneBluetoothAddress);
        soapRequest.addProperty("System", system);
        soapRequest.addProperty("DatabaseIdentifier", databaseIdentifier);
        soapRequest.addProperty("LockBluetoothAddress", lockBluetoothAddress);
        // The seeds are sent as one string exactly as given; no splitting or formatting happens
        // here.
        soapRequest.addProperty("Seeds", seeds);

        // Put the completed request object in the SOAP enveloper.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        // Set up some stuff to make the response extraction easier.
        PropertyInfo pi = new PropertyInfo();
        pi.name = "ReportSeedsResult";
        pi.type = PropertyInfo.BOOLEAN_CLASS;
        SoapObject soapResponse = new SoapObject("CalbevelIntegrationLayer", "ReportSeedsResponse");
        soapResponse.addProperty(pi, "not important what this is");
        envelope.addTemplate(soapResponse);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/ReportSeeds", envelope);

            // Extract and return the response
            ans = (Boolean)envelope.getResponse();
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.DETAILED);
				FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.DETAILED);
			}
        }
		catch(Exception e){
            FileLogger.logMsg("Error in ReportSeeds(): " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
            FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.ERROR);
        }
        return ans;
    }

    // Testfunction. Generally to make sure that it's possible
    // to access the webservice.
    public String testConnection(){
    	if (debug) {
        	FileLogger.logMsg("HelloMyFriend", FileLogger.AREA_WEB, FileLogger.INFO);
		}
        // Returned unchanged when the call fails, since the catch logs and does not rethrow.
        String ans = "";

        // Construct a SOAP request.
        SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", "HelloMyFriend");

        // Put the completed request object in the SOAP enveloper.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        // Set up some stuff to make the response extraction easier.
        PropertyInfo pi = new PropertyInfo();
        // The result name and response element follow the operation-name-plus-suffix pattern used
        // by the other templates.
        pi.name = "HelloMyFriendResult";
        pi.type = PropertyInfo.STRING_CLASS;
        SoapObject soapResponse = new SoapObject("CalbevelIntegrationLayer", "HelloMyFriendResponse");
        soapResponse.addProperty(pi, "not important what this is");
        envelope.addTemplate(soapResponse);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/HelloMyFriend", envelope);

            ans = (String)envelope.getResponse();
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.DETAILED);
				FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.DETAILED);
			}
        }
		catch(Exception e){
            FileLogger.logMsg("Error in testConnection(): " + e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
            FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.ERROR);
            FileLogger.logMsg( httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.ERROR);
        }
        return ans;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is unchecked and erased, so no cast happens at run time and
        // the original exception object is thrown as it is; the RuntimeException return is never
        // reached.
        throw (T) thrown;
    }
}
