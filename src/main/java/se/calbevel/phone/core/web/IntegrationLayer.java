package se.calbevel.phone.core.web;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransport;

import se.calbevel.phone.core.util.FileLogger;

// Den klass som klarar av att kommunicera med integrationslagrets webservices.

public class IntegrationLayer {
        
    public boolean debug = false;
    
    // ---PRIVATE VARIABLES---
    private String url;
    private HttpTransport httpTransport;
    private int protocolVersion;
        
    public IntegrationLayer(String Url, boolean setDebug, int protocolVersion){
        url = Url;
        // Debugging is always switched off here, whatever is passed in.
        debug = false;
        this.protocolVersion = protocolVersion;
                
        httpTransport = new HttpTransport(url);
        httpTransport.debug = debug;
    }
        
    public void setUrl(String url, int protocolVersion){
        this.url = url;
        this.protocolVersion = protocolVersion;
        httpTransport.setUrl(this.url);        
    }        
            
    public void cancel(){
        if(httpTransport != null){
            httpTransport.reset();
        }
    }
    
    public ArrayOfFile getBasicFiles(String userName,
    								 String password,
                                     String phoneBluetoothAddress,
                                     String system,
                                     String databaseIdentifier, 
                                     int overrideLevel) {

        ArrayOfFile files = new ArrayOfFile();

        if (debug) {
        	FileLogger.logMsg("getBasicFiles", 1, 2);
        }
        
    	// Construct a SOAP request.
        SoapObject soapRequest = new SoapObject("CalbevelIntegrationLayer", "GetBasicFiles");

        // Add parameters to the SOAP request object.
        soapRequest.addProperty("Username", userName);
        soapRequest.addProperty("Password", password);
        soapRequest.addProperty("PhoneBluetoothAddress", phoneBluetoothAddress);
        soapRequest.addProperty("System", system);
        soapRequest.addProperty("DatabaseIdentifier", databaseIdentifier);
        soapRequest.addProperty("OverrideLevel", new Integer(overrideLevel));

        // Put the completed request object in the SOAP enveloper.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER10);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);
                        
        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/GetBasicFiles", envelope);
            if (debug) {
            	FileLogger.logMsg(httpTransport.requestDump, 2, 1);
				FileLogger.logMsg(httpTransport.responseDump, 2, 1);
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
            FileLogger.logMsg("Error in getBasicFiles(): " + e.toString(), 1, 3);
            FileLogger.logMsg("----------", 2, 3);
            FileLogger.logMsg( httpTransport.requestDump, 2, 3);
            FileLogger.logMsg( httpTransport.responseDump, 2, 3);
            throw sneakyThrow(e);
        }

        return files;
    }

    public ArrayOfFile getKeyFiles(String userName,
    							   String password,
            					   String phoneBluetoothAddress,
					               String system,
					               String databaseIdentifier,
					               ArrayOfString forLocks,
					               int overrideLevel) {
    	
    	ArrayOfFile files = new ArrayOfFile();

        if (debug) {
        	FileLogger.logMsg("getKeyFiles", 1, 2);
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
        forLocks.register(envelope);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/GetKeyFiles", envelope);
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, 2, 1);
				FileLogger.logMsg(httpTransport.responseDump, 2, 1);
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
            FileLogger.logMsg("Error in getKeyFiles(): " + e.toString(), 1, 3);
            FileLogger.logMsg("----------", 2, 3);
            FileLogger.logMsg(httpTransport.requestDump, 2, 3);
            FileLogger.logMsg(httpTransport.responseDump, 2, 3);
            throw sneakyThrow(e);
        }

        return files;
    }

    public ArrayOfFile getTempKeys(String userName,
    						       String password,
            					   String phoneBluetoothAddress,
					               String system,
					               String databaseIdentifier,
					               ArrayOfString forLocks) {
    	
    	ArrayOfFile files = new ArrayOfFile();

        if (debug) {
        	FileLogger.logMsg("getTempKeys", 1, 2);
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
        forLocks.register(envelope);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/GetTempKeys", envelope);
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, 2, 1);
				FileLogger.logMsg(httpTransport.responseDump, 2, 1);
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
            FileLogger.logMsg("Error in getTempKeys(): " + e.toString(), 1, 3);
            FileLogger.logMsg("----------", 2, 3);
            FileLogger.logMsg( httpTransport.requestDump, 2, 3);
            FileLogger.logMsg( httpTransport.responseDump, 2, 3);
            throw sneakyThrow(e);
        }

        return files;
    }
    
    public String getPassThruCode(String challengeCode,
            String lockBluetoothAddress,
            String userName,
            String password,
            String keyBluetoothAddress,
            String system,
            String databaseIdentifier){

        if (debug) {
        	FileLogger.logMsg("getPassThruCode", 1, 2);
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
        pi.name = "GetPassthroughCodeResult";
        pi.type = PropertyInfo.STRING_CLASS;
        
        SoapObject soapResponse = new SoapObject("CalbevelIntegrationLayer", "GetPassthroughCodeResponse");
        soapResponse.addProperty(pi, "not important what this is");
        envelope.addTemplate(soapResponse);

        try{
            // Send the envelope over the HTTP transport.
            httpTransport.call("CalbevelIntegrationLayer/GetPassthroughCode", envelope);

            ans = (String)envelope.getResponse();
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, 2, 1);
				FileLogger.logMsg(httpTransport.responseDump, 2, 1);
			}
        }
		catch(Exception e){
            FileLogger.logMsg("Error in GetPassThruCode(): " + e.toString(), 1, 3);
            FileLogger.logMsg("----------", 2, 3);
            FileLogger.logMsg( httpTransport.requestDump, 2, 3);
            FileLogger.logMsg( httpTransport.responseDump, 2, 3);
        }
        return ans;
    }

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
    			FileLogger.logMsg("registerLogEvent", 1, 2);
    		}
    		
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
        			if (ans) {
        				FileLogger.logMsg("registerLogEvent returned true", 1, 2);
        			} else {
        				FileLogger.logMsg("registerLogEvent returned false", 1, 3);
        			}
        		}
                return ans;
            }
    		catch(Exception e){
                FileLogger.logMsg(e.toString(), 1, 3);
                FileLogger.logMsg("----------", 2, 3);
                FileLogger.logMsg(httpTransport.requestDump, 2, 3);
                FileLogger.logMsg(httpTransport.responseDump, 2, 3);
                throw sneakyThrow(e);
            }
    }

    public boolean uploadLogFile(String userName,
            					 String password,
            					 String keyBluetoothAddress,
            					 File logFile,
            					 String system,
            					 String databaseIdentifier){
    	
    	if (debug) {
        	FileLogger.logMsg("uploadLogFile", 1, 2);
		}
        Boolean ans = false;
        String functionName = null;
        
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
    				FileLogger.logMsg(functionName + " returned true", 1, 2);
    			} else {
    				FileLogger.logMsg(functionName + " returned false", 1, 2);
    			}
    		}
        }
		catch(Exception e){
			FileLogger.logMsg("Error in uploadLogFile: " + e.toString(), 1, 3);
            FileLogger.logMsg("----------", 2, 3);
            FileLogger.logMsg( httpTransport.requestDump, 2, 3);
            FileLogger.logMsg( httpTransport.responseDump, 2, 3);
        }
        return ans;
    }

    public boolean reportSeeds(String userName,
            				   String password,
				               String phoneBluetoothAddress,
				               String system,
				               String databaseIdentifier,
				               String lockBluetoothAddress,
				               String seeds){
    	
    	if (debug) {
        	FileLogger.logMsg("ReportSeeds", 1, 2);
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
        		FileLogger.logMsg(httpTransport.requestDump, 2, 1);
				FileLogger.logMsg(httpTransport.responseDump, 2, 1);
			}
        }
		catch(Exception e){
            FileLogger.logMsg("Error in ReportSeeds(): " + e.toString(), 1, 3);
            FileLogger.logMsg("----------", 2, 3);
            FileLogger.logMsg( httpTransport.requestDump, 2, 3);
            FileLogger.logMsg( httpTransport.responseDump, 2, 3);
        }
        return ans;
    }

    // Testfunction. Generally to make sure that it's possible
    // to access the webservice.
    public String testConnection(){
    	if (debug) {
        	FileLogger.logMsg("HelloMyFriend", 1, 2);
		}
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
        		FileLogger.logMsg(httpTransport.requestDump, 2, 1);
				FileLogger.logMsg(httpTransport.responseDump, 2, 1);
			}
        }
		catch(Exception e){
            FileLogger.logMsg("Error in testConnection(): " + e.toString(), 1, 3);
            FileLogger.logMsg("----------", 2, 3);
            FileLogger.logMsg( httpTransport.requestDump, 2, 3);
            FileLogger.logMsg( httpTransport.responseDump, 2, 3);
        }
        return ans;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
