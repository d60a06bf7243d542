package se.calbevel.phone.core.bt;

/**
 * Interface to receive events from bluetooth stack.
 *
 */
public interface InquirerListener
{
	/**
	 * Called once from the inquiry thread; false means no searches will run.
	 */
	void handleBluetoothInitialised(boolean initSuccessful);
	void handleStartInquiry();
	void handleInquiryError(String errMsg);
	void handleInquiryDone(int discType);
	void handleFoundDevice(byte[] address, String deviceName);
}
