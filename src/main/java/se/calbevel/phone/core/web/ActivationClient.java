/*
 * Sends a license activation request to a SOAP web service and copies the reply into an
 * ActivationPackage. The constructor creates one HTTP transport for the fixed endpoint, and
 * requestActivation2 reuses it for each call. Errors are logged and then rethrown unchanged as
 * unchecked exceptions.
 */
package se.calbevel.phone.core.web;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransport;

import se.calbevel.phone.core.util.FileLogger;

final class ActivationClient
{
    private String endpointUrl = "https://secure.vendor.example/licenseactivatorWS.asmx";
    private HttpTransport transport;
	private boolean ready = false;

	public ActivationClient()
	{
		this.transport = new HttpTransport(this.endpointUrl);
		this.transport.debug = false;
	}

	public final void reset()
	{
		if ( this.transport != null )
		{
			this.transport.reset();
		}
	}

	public final ActivationPackage requestActivation2(PhoneActivationRequest ActivationRequest)
	{
		FileLogger.logMsg("requestActivation()", FileLogger.AREA_WEB, FileLogger.INFO);
		ActivationPackage result = null;
		SoapObject requestObject;
		requestObject = new SoapObject("http://secure.vendor.example/", "Activate");
		requestObject.addProperty("ActivationRequestToProcess", ActivationRequest);
		// 100 is ksoap2's SoapEnvelope.VER10 constant, which selects the envelope version.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(100);
		ActivationRequest.register(envelope);
		// Makes ksoap2 serialize in the .NET style, which .asmx services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(requestObject);
		try
		{
			String url = "http://secure.vendor.example/Activate";
			// The first argument is used as the SOAP action.
			this.transport.call(url, envelope);

			// If the response is not a SoapObject, this cast throws ClassCastException, which the
			// catch below logs and rethrows.
			SoapObject responseObject = (SoapObject)envelope.getResponse();
			result = new ActivationPackage();
			// getProperty throws if a named field is missing, so a partial result is never
			// returned.
			result.AutoLogoutTime = responseObject.getProperty("AutoLogoutTime").toString();
			result.CashValidTime = responseObject.getProperty("CashValidTime").toString();
			result.CustomerName = responseObject.getProperty("CustomerName").toString();
			result.DatabaseIdentifier = responseObject.getProperty("DatabaseIdentifier").toString();
			result.LicenseKeyValid = responseObject.getProperty("LicenseKeyValid").toString();
			result.ProductName = responseObject.getProperty("ProductName").toString();
			result.ProductType = responseObject.getProperty("ProductType").toString();
			result.ProductVersion = responseObject.getProperty("ProductVersion").toString();
			result.SystemVersion = responseObject.getProperty("SystemVersion").toString();
		    	result.WebserviceURL = responseObject.getProperty("WebserviceURL").toString();
		}
		catch(Exception ex)
		{
			FileLogger.logMsg(ex.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
			FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);

			// The throw keyword tells the compiler that this path ends, though rethrowUnchecked
			// always throws first.
			throw ActivationClient.<RuntimeException>rethrowUnchecked(ex);
		}
		return result;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// Because of type erasure, this cast is not checked at run time, so the original exception
		// passes through unwrapped.
		throw (T) thrown;
	}

}
