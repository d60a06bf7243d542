/*
 * Parses a list file's header bytes into version, timestamp and count fields. Version 4 and older
 * use one layout; version 5 and later use another. size is chosen by the caller from the version
 * and file type, and it sets how many bytes are passed to unpack.
 */
package se.calbevel.phone.core.data;

import se.calbevel.phone.core.util.Constants;

class Header {
	private byte  	 version;
	private byte     year;
	private byte     month;
	private byte     day;
	private byte     hour;
	private byte     minute;
	private short 	 recordCount;
	private short 	 dataVersion;
	
	private short    headerSize;
	private short    dataSize;
	private short    checkSum;
	
	public int size;
	
	public Header(int size){
		this.size = size;
		
	}
	
	public short getRecordCount(){
		return recordCount;
	}
	
	public void setRecordCount(short recordCount){
		this.recordCount = recordCount;
	}
	
	public short getDataVersion(){
		return dataVersion;
	}

	public byte getYear(){
		return year;
	}

	public byte getMonth(){
		return month;
	}

	public byte getDay(){
		return day;
	}

	public byte getHour(){
		return hour;
	}

	public byte getMinute(){
		return minute;
	}

	public byte getVersion(){
		return version;
	}
	
	public void unpack(byte[]data){
	    
	version = data[0];

	if (version <= 4)
	    {
	year   = data[1];
	month  = data[2];
	day    = data[3];
	hour   = data[4];
	minute = data[5];
		
	// Little-endian, with each byte widened to unsigned: data[6]=0x2C and data[7]=0x01 give 44 +
	// 1*256 = 300.
	recordCount = (short) ((data[6] < 0 ? 256+data[6] : data[6]) + ((data[7] < 0 ? 256+data[7] : data[7]) * 256));

	// Only the 10 byte header of *.KEY files carries a data version
	if (data.length == Constants.HEADER_LENGTH_V4_KEY_FILE)
	    {
	        dataVersion = (short) (data[8] + (data[9] * 256));
	    }
	    }
	else
	    {
	// Version 5 stores its 16-bit fields big-endian, high byte first: data[1]=0x00 and
	// data[2]=0x40 give a headerSize of 64.
	headerSize = (short) ((data[2] < 0 ? 256+data[2] : data[2]) + ((data[1] < 0 ? 256+data[1] : data[1]) * 256));
	dataSize = (short) ((data[4] < 0 ? 256+data[4] : data[4]) + ((data[3] < 0 ? 256+data[3] : data[3]) * 256));
	// The short cast turns counts from 32768 upward negative, and a loop bounded by such a count
	// runs zero times.
	recordCount = (short) ((data[6] < 0 ? 256+data[6] : data[6]) + ((data[5] < 0 ? 256+data[5] : data[5]) * 256));

			
	year   = data[7];
	month  = data[8];
	day    = data[9];
	hour   = data[10];
	minute = data[11];
			
	checkSum = data[18];
	    }


	}
			
	}
