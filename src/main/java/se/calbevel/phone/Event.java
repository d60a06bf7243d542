package se.calbevel.phone;

/**
 * Event class signals a situation in the system.
 */
public class Event {
	/**
	 * An event code, if 0 check for message.
	 */
	private int code;
	
	/**
	 * An event message.
	 */
	private String msg;
	
	/**
	 * Create an event with a code.
	 */
	public Event(int code) {
		this.code = code;
		this.msg = "";
	}	
	
	/**
	 * Create an event with a message.
	 */
	public Event(String msg) {
		this.code = 0;
		this.msg = msg;
	}	

	/**
	 * Create an event with a code and message.
	 */
	public Event(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
	
	/**
	 * Get the event code.
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Get the event message.
	 */
	public String getMsg() {
		return msg;
	}
	
}
