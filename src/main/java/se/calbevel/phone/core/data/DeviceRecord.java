package se.calbevel.phone.core.data;

/* 
 * <p>Device Database Record Class<p>
 */
final class DeviceRecord 
{

	//
	// Class Members.
	//
		
	private byte[] 	address 	= null;
	private byte[] 	expiry		= null;
	private byte[] 	payload  	= null;
	private int		remaining	= 0;


	//
	// Constructors.
	//

    /** Creates a new instance of DeviceRecord */
    public DeviceRecord(byte[] data) 
	{
        /* 
		 * Allocate byte arrays.
		 */
		address 	= new byte[6];
		expiry 	= new byte[5];
		payload  = new byte[96];
		
		/*
		 * If the record is a proper one continue...
		 */
		if(data.length == 108)
		{
			// Read the lock's address.
			for(int i = 0; i < 6; i++)
			{
				address[i] = data[i];				
			}	
				
			// Read the expiry time.
			for(int i = 0; i < 5; i++)
			{
				expiry[i] = data[i + 6];				
			}
					
					
			// Byte 11 is read unsigned, so 0xFF gives 255 rather than -1.
			remaining = (data[11] < 0) ? data[11] + 256 : data[11];
					
			// Bytes 12 to 107 hold the payload, since 6 + 5 + 1 + 96 = 108 is the only length
			// accepted. Any other length leaves every array zero-filled and remaining at 0.
			for(int i = 0; i < 96; i++)
			{
				payload[i] = data[i + 12];				
			}			
		}
    }


	//
	// Public Methods.
	//

	/**
	 * Method: getAddress.
	 */
	public final byte[] getAddress()
	{
		return address;
	}
	
	
	/**
	 * Method: getExpiry.
	 */
	public final byte[] getExpiry()
	{
		return expiry;
	}


	/**
	 * Method: getPayload.
	 */
	public final byte[] getPayload()
	{
		return payload;
	}


	/**
	 * Method: getRemaining.
	 */
	public final int getRemaining()
	{
		return remaining;
	}


	/**
	 * Method: decrementRemaining.
	 */
	public final void decrementRemaining()
	{
		remaining--;
	}
}
