/*
 * Wraps one Bluetooth serial stream connection opened through the Generic Connection Framework,
 * either as a server that advertises itself and accepts a single peer or as a client that connects
 * to a given URL. CreateStream picks the role. Both roles leave the connection and its input and
 * output streams in fields that every send and receive method uses, so a successful CreateServer
 * plus WaitForConnection, or CreateClient, must come first. close drains the input to end of
 * stream, then releases everything through CloseConnection.
 */
package se.jalrizo.mobile.tag.mymax;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class MyMaxBtManager
{
	
	
	public static final int SPP_BUFFER_SIZE=100;
	  private String CnnString;
	  private StreamConnectionNotifier CnnNotifier;
	  private StreamConnection Cnn;
	  private InputStream InputData=null;
	  private OutputStream OutData=null;
	  
	  /**
	   * Closes input, output, connection and notifier in that order, skipping any that was never
	   * opened; an IOException is swallowed, so callers need no handler.
	   */
	  public void CloseConnection(){
		  try{
		  if (InputData!=null) InputData.close();
		  if (OutData!=null)  OutData.close();
		  if (Cnn!=null)  Cnn.close();
		  if (CnnNotifier!=null)  CnnNotifier.close();
		  } catch (IOException ex) {
		  }
	  }
	  
	  public void CloseIN() throws IOException{
		  InputData.close();
	  }
	  
	  public void CloseOUT() throws IOException{
		  OutData.close();
	  }
	  
	  public int ReceiveData(byte[] buf) throws IOException{
		  return InputData.read(buf);
	  }
	  
	  /*reads _size bytes, one at a time, or up to the end of the stream*/
	  public int ReceiveData(byte[] buf,int _size) throws IOException{
		int _len=0;
		// buf must hold at least _size entries; fewer than _size come back only when the stream
		// ends, e.g. _size 4 with two bytes left returns 2 and leaves buf[2] and buf[3] untouched.
		for (int i=0;i<_size;i++) {
			int b=InputData.read();
			if (b==-1) break;
			_len++;
			buf[i]=(byte) b;
		}
		return _len;
	  }
	  
	  /*reads _size bytes, one at a time, or up to the end of the stream*/
	  public int ReceiveData(int[] buf,int _size) throws IOException{
		int _len=0;
		for (int i=0;i<_size;i++) {
			int b=InputData.read();
			if (b==-1) break;
			_len++;
			// Values are stored unsigned, 0 to 255, whereas the byte[] overload turns 200 into
			// -56.
			buf[i]=b;
		}
		return _len;
	  }
	  
	  public int Receive(byte[] b,int off,int len){
		  try {
			  return InputData.read(b, off, len);
		  }
		  catch (IOException ex) {
			  ex.printStackTrace();
			  return -1;
		  }
	  }
	  public byte Receive(){
		  try {
		  return (byte)InputData.read();
		  }
		  catch (IOException ex) {
			  ex.printStackTrace();
			  return -1;
		  }
	  }
	  
	  public int ReceiveData() throws IOException{
		  return InputData.read();
	  }
	  
	  public OutputStream getOutputStream(){
		  return OutData;
	  }
	  
	  public InputStream getInputStream(){
		  return InputData;
	  }
	  
	  public StreamConnection getStreamConnection(){
		  return Cnn;
	  }
	  
	  
	  public void SendData(byte[] buf) throws IOException{
		  OutData.write(buf);
		  OutData.flush();		  
	  }
	  
	  public void SendData(int[] buf) throws IOException{
		   int _size=buf.length;
		   for (int i=0;i<_size;i++) {
			   // write(int) sends only the low 8 bits of each element, so 0x1FF goes out as 0xFF;
			   // one flush follows the whole array.
			   OutData.write(buf[i]);
		   }
		   OutData.flush();		  
	  }
	  
	  
	  public void SendData(byte buf) throws IOException{
		  OutData.write(buf);
		  OutData.flush();		  
	  }
	  
	  public void SendData(int buf) throws IOException{
		  OutData.write(buf);
		  OutData.flush();		  
	  }
	  
	  
	  public void CreateServer(String Str) throws IOException{
		  CnnString=Str;
	  	// The URL must name a server endpoint so that Connector.open yields a notifier;
	  	// discoverable mode GIAC lets any inquiring peer find the device.
	  	CnnNotifier=  (StreamConnectionNotifier) Connector.open(CnnString);
	  	LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
	  }
	  
	  public void WaitForConnection() throws IOException{
		  // Blocks until a peer connects; only after this are the stream fields usable.
		  Cnn=CnnNotifier.acceptAndOpen();
		  InputData= Cnn.openInputStream();
		  OutData= Cnn.openOutputStream();
	  }
	  
	  public void StartServer() throws IOException{
		 WaitForConnection();
	  }
	  
	  public  LocalDevice getDevice() throws BluetoothStateException{
		  return LocalDevice.getLocalDevice();
	  }
	  
	  
	  public void CreateClient(String Str) throws IOException{
		  CnnString=Str; 
		  Cnn=(StreamConnection) Connector.open(CnnString);
		  InputData= Cnn.openInputStream();
		  OutData    =Cnn.openOutputStream();
	  }
	  
	  public String getConnectionSTring() throws BluetoothStateException{
		  LocalDevice _localDevice =getDevice();
		  // Needs CreateServer to have set CnnNotifier; the URL asks for no authentication or
		  // encryption and does not require the master role.
		  ServiceRecord _serviceRecord =_localDevice.getRecord(CnnNotifier);
		  return _serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	  }
	  
	  public void CreateStream(String CnnString,int Mode) throws IOException{
			  // Mode 1 connects as a client; 0 and any other value take the same server path: open
			  // the notifier, print its URL, then block for a peer.
			  switch (Mode) {
			  case 0:   CreateServer(CnnString);
		  	                  System.out.println("The connection String is "+getConnectionSTring());
		  	                  WaitForConnection();
		  	           break;
			case 1:    CreateClient(CnnString);
					  break;
			default: 	CreateServer(CnnString);
			System.out.println("The connection String is "+getConnectionSTring());
            WaitForConnection();				
						break;
			}
			
		
	  }

		public void close() {
							
				try {
					// drain the input until end of stream before closing
					int test=0;
					// 0xFFFFFFFF is -1 as a Java int, the value read() returns at end of stream,
					// so the loop discards bytes until the peer closes its side; an IOException
					// while draining still ends in CloseConnection.
					while (test!=0xFFFFFFFF) {
						test=ReceiveData();
					}
					CloseConnection();
						} catch (IOException ex) {
							CloseConnection();
						}
					
		}

		public int ReceiveData(byte[] b, int off, int len) {
			  try {
				  return InputData.read(b, off, len);
			  }
			  catch (IOException ex) {
				  ex.printStackTrace();
				  return -1;
			  }
		}
	  
}
