/*
 * A title bar widget showing the application icon, an optional status icon, a title cut to 20
 * characters and the current time. Status is held in static fields shared by every title bar: two
 * warning flags and a loading counter. Each change pushes a worker task that rebuilds the children
 * of the title bar on the top frame. One static timer task, scheduled by the first title bar
 * built, fires near each minute boundary and pushes a worker task that refreshes the time on the
 * top frame's bar, so widget changes run in Worker tasks rather than on the timer thread.
 */
package se.jalrizo.mobile.ui;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Picture;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.frame.Frame;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

public class TitleBar extends Widget {
	

	static class TimeUpdateTimerTask extends TimerTask {
		private final TitleBar titleBar;

		TimeUpdateTimerTask(TitleBar bar) {
			titleBar = bar;
		}

		/**
		 * Whichever bar belongs to the current top frame is updated, not the bar passed to the
		 * constructor; frames that are not pages, or pages without a bar, are skipped.
		 */
		public final void run() {
			Worker.instance.pushTask(new TmWorkerTask() {
				public boolean runProtected() {
					Frame f = Kuix.getFrameHandler().getTopFrame();
					if (f instanceof AbstractBasePage) {
						AbstractBasePage page = (AbstractBasePage) f;
						TitleBar tbar = page.getTitleBar();
						if (tbar != null) {
							tbar.updateTime();
							System.gc();
						}
					}
					return true;
				}
			});
		}
	};

	private static boolean warningMode1 = false;
	private static boolean warningMode2 = false;
	/**
	 * A counter rather than a flag, so nested enable and disable calls keep the loading icon until
	 * each enable has been matched by a disable.
	 */
	private static int loadingMode = 0;

	static Timer timer = new Timer();
	static TimeUpdateTimerTask timerTask;
	
	private Text timeText = new Text("time");
	private Text titleText = new Text("title");

	protected TitleBar() {
		super("titlebar");

		StringBuffer sb = new StringBuffer();
		sb.append("0=").append(TmCmd.ShowCallPage);
		sb.append("|4=").append(TmCmd.ToggleKeyLock);
		sb.append("|5=").append(TmCmd.EnableExtraDebugging);
		sb.append("|7=").append(TmCmd.ConfirmResetStorage);
		sb.append("|8=").append(TmCmd.ShowEventLog);
		sb.append("|9=").append(TmCmd.ConfirmMailEventLog);

		setShortcuts(sb.toString(), (byte) 12);

		// Calculate a "fixed" width for this widget, with the "min-size" attribute.

		int padding = 2;
		// The minimum width is the canvas width less twice the padding and 4 more; for a 240-pixel
		// canvas that is 240 - (4 + 4) = 232.
		setAttribute("style", "padding: " + padding + "; min-size: "
						+ (Kuix.getCanvas().getWidth() - (padding * 2 + 4)) + " 0");

		createChildControls();

		// Only the first title bar schedules the task; later bars are refreshed by the same task
		// because it looks up the top frame's bar.
		if (timerTask == null) {
			timerTask = new TimeUpdateTimerTask(this);
			// The first delay is the time left to the next minute: at second 45 it is (60 - 45) *
			// 1000 = 15000 ms, then every 60000 ms.
			timer.schedule(timerTask, (60-Calendar.getInstance().get(Calendar.SECOND))*1000L, 60000L);
		}
	}

	/**
	 * Used by the constructor and again after removeAll; re-adding the same title and time Text
	 * objects keeps their current text.
	 */
	private void createChildControls() {
		Widget icons = new Widget("icons");

		// Always show the default icon.
		Picture topLeftIcon = new Picture().setSource("sttcondigi20x16.png");
		topLeftIcon.parseAuthorStyle("margin: 0 2 0 0");
		icons.add(topLeftIcon);

		topLeftIcon = null;

		// Loading takes priority over warnings, and both warnings together over either one alone;
		// with none set, only the default icon is shown.
		if (loadingMode > 0) {
			topLeftIcon = new Picture().setSource("loading.png");
			topLeftIcon.setFrameHeight(16);
			topLeftIcon.setFrameWidth(16);
			topLeftIcon.setFrameDuration(200);
		}
		else if (warningMode1 && warningMode2) {
			topLeftIcon = new Picture().setSource("warning16-12.png");
		}
		else if (warningMode1) {
			topLeftIcon = new Picture().setSource("warning16-1.png");
		}
		else if (warningMode2) {
			topLeftIcon = new Picture().setSource("warning16-2.png");
		}

		if (topLeftIcon != null) {
			icons.add(topLeftIcon);
		}

		add(icons);

		add(titleText);
		add(timeText);

		updateTime();
	}

	public void updateTime() {
		timeText.setText(CalendarUtil.getFormattedTime(CalendarUtil.getTime()));
	}

	public void setTitle(String text) {
		titleText.setText(StringUtil.limit(text, 20));
	}

	public static void enableWarningMode1(boolean value) {
		warningMode1 = value;
		updateTitleBar();
	}
	
	public static void enableWarningMode2(boolean value) {
		warningMode2 = value;
		updateTitleBar();
	}
	
	public static void enableLoadingMode(boolean value) {
		loadingMode += value ? 1 : -1;
		updateTitleBar();
	}

	/**
	 * Only the top frame's bar is rebuilt here.
	 */
	private static void updateTitleBar() {
		Worker.instance.pushTask(new TmWorkerTask() {
			public boolean runProtected() {
				Frame f = Kuix.getFrameHandler().getTopFrame();
				if (f instanceof AbstractBasePage) {
					AbstractBasePage page = (AbstractBasePage) f;
					TitleBar tbar = page.getTitleBar();
					if (tbar != null) {
						tbar.removeAll();
						tbar.createChildControls();
					}
				}
				return true;
			}
		});
	}

}
