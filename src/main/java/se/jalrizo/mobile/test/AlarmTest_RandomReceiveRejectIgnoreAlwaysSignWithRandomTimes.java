/*
 * Waits a random time for the current alarm's status to change, watching through a temporary alarm
 * observer. A change to "Revoked" counts as success. If that did not happen and an alarm is still
 * current, it falls back to the parent's random take, reject or ignore choice.
 */
package se.jalrizo.mobile.test;

import java.util.Random;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.util.CalendarUtil;

public class AlarmTest_RandomReceiveRejectIgnoreAlwaysSignWithRandomTimes extends AlarmTest_RandomReceiveRejectIgnoreAlwaysSign {
    /**
     * Hides the parent's rand field, which the inherited random choice still uses; this one sets
     * only the timeout.
     */
    Random rand = new Random(CalendarUtil.getTime().getTime());

    protected boolean testHandleAlarmRandomAcceptRejectIgnore() {
        logTestStarted("testHandleAlarmRandomAcceptRejectIgnore extended with random times");
        logTestMessage("Waiting for Revoked with random timeout.");
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver(){
            public void alarmStatusChanged(AlarmInfo ai, String newStatus) {
                if ("Revoked".equals(newStatus))
                    testSucceeded = true;
                else
                    testSucceeded = false;
                // Any status change ends the wait early, whatever the new status is.
                notifyOnlyInstance();
            }

            public void alarmReceived(AlarmInfo ai)
            {}
        });
        // The timeout is a random value from 0 to 39999.
        waitForCompletionOrTimeout(rand.nextInt(40000));
        // Removed so later status changes no longer alter testSucceeded.
        AlarmHandler.get().setAlarmObserver(null);

        if (!testSucceeded && AlarmHandler.get().getCurrentAlarm() != null)
        {
            testSucceeded = super.testHandleAlarmRandomAcceptRejectIgnore();
        }
        logTestEnded();
        return testSucceeded;
    }

}
