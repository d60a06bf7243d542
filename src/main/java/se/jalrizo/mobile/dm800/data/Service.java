/*
 * Stores a service's type, id and name through Floggy. __serialize writes the three strings in
 * that order, and __deserialize reads them back in the same order. __id holds the record number
 * passed in through __setId. Two services are equal when their ids are equal.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class Service implements Persistable, __Persistable {
	String type;
	public String id;
	public String name;
	/**
	 * Starts at -1 and keeps that value until __setId is called.
	 */
	public int __id = -1;
	
	public Service(){
		
	}
	
	/**
	 * Copies through copy, so the new object keeps __id at -1.
	 */
	public Service(Service other){
		copy(other);
	}
	
	/**
	 * Copies only type, id and name, so the target keeps its own __id.
	 */
	public void copy(Service other){
		this.type = other.type;
		this.id = other.id;
		this.name = other.name;
	}
	
	/**
	 * Compares by id alone, against either a Service or a bare String. A Service argument whose id
	 * is null throws a NullPointerException.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Service){
			return ((Service)obj).id.equals(id);
		}
		else if (obj instanceof String){
			return ((String)obj).equals(id);
		}
		return false;
	}

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "Service-1211226282";
	}

	// Field order must match __serialize
	public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
		// The lazy flag is not consulted: all three strings are always read.
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
		type = SerializationHelper.readString(stream);
		id = SerializationHelper.readString(stream);
		name = SerializationHelper.readString(stream);
		stream.close();
	}

	public byte[] __serialize() throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		SerializationHelper.writeString(stream, type);
		SerializationHelper.writeString(stream, id);
		SerializationHelper.writeString(stream, name);
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws Exception {
	}
}
