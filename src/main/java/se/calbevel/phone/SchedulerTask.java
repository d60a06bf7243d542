package se.calbevel.phone;

import java.util.TimerTask;

import se.calbevel.phone.core.util.FileLogger;

/**
 * Task run periodically by the controller's timer. It counts ticks and
 * sends scheduled events to the controller depending on the tick count.
 */
final class SchedulerTask extends TimerTask {
	/**
	 * Controller.
	 */
	private Controller controller;
	
	/**
	 * Scheduler active.
	 */
	private boolean active = false;
	
	/**
	 * The tick counter.
	 */
	private int tickCount;
	
	/**
	 * Create an instance of scheduler using the controller given.
	 * 
	 * @param controller
	 */
	public SchedulerTask(Controller controller) {
		super();
		this.controller = controller;
		this.tickCount = 0;
	}
	
	/**
	 * Tick the scheduler.
	 */
	public final void run() {
		// The count increases every tick, whether or not the task is active.
		tickCount++;
		// we try to gc all unreferenced resources
		System.gc();
		if (active) {
			// this plugs the logout time checking
			if (tickCount >= controller.getLogoutTime()) {
				FileLogger.logMsg("TimeOutCheck", FileLogger.AREA_DATA, FileLogger.INFO);
			} else {
				// do automatic event upload every second tick
				if (tickCount % 2 == 0) {
					controller.onScheduledEvent(SchedulerListener.UPLOAD_EVENTS);
					controller.onScheduledEvent(SchedulerListener.UPLOAD_DATA);
				}
			}
		} else {
			// While inactive, the first tick runs an update check. This is also the first tick
			// after setActive(false).
			if (tickCount == 1) {
				controller.onScheduledEvent(SchedulerListener.UPDATE_CHECK);
			} else {
				// do automatic event upload every second tick
				if (tickCount % 2 == 0) {
					controller.onScheduledEvent(SchedulerListener.UPLOAD_EVENTS);
					controller.onScheduledEvent(SchedulerListener.UPLOAD_DATA);
				}
				// restart the tick count, checked on odd ticks only
				else if (tickCount >= 180) {
					tickCount = 0;
				}				
			}
		}		
	}
	
	/**
	 * Set the scheduler active and reset the tick counts.
	 */
	public final void setActive(boolean active) {
		this.active = active;
		// Every state change restarts the tick cycle from zero.
		this.tickCount = 0;
	}
	
}
