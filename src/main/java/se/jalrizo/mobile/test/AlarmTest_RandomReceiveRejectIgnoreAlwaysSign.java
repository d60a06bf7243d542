/*
 * Extends the receive-take-sign alarm test by choosing at random whether to take, reject or ignore
 * the received alarm after login and the alarm page check. If the current alarm then has status
 * "Monitored", a non-empty reason list is required and the alarm is signed. Otherwise the result
 * of the earlier steps stands.
 */
package se.jalrizo.mobile.test;

import java.util.Random;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.util.CalendarUtil;

public class AlarmTest_RandomReceiveRejectIgnoreAlwaysSign extends AlarmTest_ReceiveTakeSign {
    /**
     * Seeded with the current time, so the chosen case varies between runs.
     */
    Random rand = new Random(CalendarUtil.getTime().getTime());

    protected boolean performTest() {
        boolean testSucceeded = testLogin()
                            && testReceiveAlarm()
                            && testAlarmPageIsShown()
                            && testHandleAlarmRandomAcceptRejectIgnore();

        AlarmInfo currentAlarm = AlarmHandler.get().getCurrentAlarm();
        // currentAlarm.status is read only when the earlier steps succeeded, because &&
        // short-circuits.
        if (testSucceeded && currentAlarm.status.equals("Monitored")) {
            if (AlarmHandler.get().getReasonList().size() > 0) {
                testSucceeded = testSignAlarm();
            }
            else
            {
                logTestMessage("Missing reason list.");
                testSucceeded = false;
            }
        }
        return testSucceeded;
    }

    protected boolean testHandleAlarmRandomAcceptRejectIgnore() {
        logTestStarted("testHandleAlarmRandomAcceptRejectIgnore");
        // nextInt(3) yields 0, 1 or 2, so exactly one branch runs; case 2 leaves the alarm
        // untouched.
        int testCase = rand.nextInt(3);
        logTestMessage(""+testCase);
        if (testCase == 0)
            testSucceeded = testTakeAlarm();
        else if (testCase == 1)
            testSucceeded = testRejectAlarm();
        else if (testCase == 2)
            testSucceeded = true; // i.e. ignore

        logTestEnded();
        return testSucceeded;
    }

    protected boolean testRejectAlarm() {
        logTestStarted("testRejectAlarm");
        // The reject action runs later on the worker, so success here means only that the task was
        // queued.
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                Kuix.callActionMethod(new Method(TmCmd.RejectAlarm));
                return true;
            }
        });

        testSucceeded = true;
        logTestEnded();
        return testSucceeded;
    }
}
