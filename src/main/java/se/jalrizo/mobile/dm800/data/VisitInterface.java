/*
 * A read-only view of a visit: operator, person, times, key, storage id, and its started, finished
 * and exception states.
 */
package se.jalrizo.mobile.dm800.data;

import java.util.Date;

public interface VisitInterface {
	public String getOperator();

	public Date getStartTime();

	public Date getEndTime();

	public String getKey();

	public String getPersonName();

	public String getName();

	public boolean hasException();
	
	public int getStorageId();
	
	public boolean isStarted();
	
	public boolean isFinished();
}
