/*
 * Drives one alarm through its life on the device: after login it waits for an alarm to arrive,
 * checks that the alarm page appears and triggers the take-alarm action. If the alarm then reads
 * Monitored and has a reason list, it signs the alarm until it is Completed. Each step installs a
 * temporary observer on AlarmHandler or AbstractBasePage, queues a TmCmd action on the Kuix
 * worker, waits, and then clears the observer. Observers record the outcome in testSucceeded and
 * call notifyOnlyInstance to end the wait, so each observer is set before the action that fires
 * its event. Steps are chained with && so the first failure stops the rest.
 */
package se.jalrizo.mobile.test;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.AlarmPage;
import se.jalrizo.mobile.ui.alarm.AlarmSigningPage;

public class AlarmTest_ReceiveTakeSign extends Test {
    protected boolean performTest() {
        boolean testSucceeded = testLogin()
                            && testHandleAlarmUntilMonitored();

        AlarmInfo currentAlarm = AlarmHandler.get().getCurrentAlarm();
        // Signing runs only when the take step left the alarm Monitored; any other status skips
        // signing and returns the earlier result unchanged, while a Monitored alarm with an empty
        // reason list fails.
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

    protected boolean testHandleAlarmUntilMonitored() {
        return testReceiveAlarm()
                && testAlarmPageIsShown()
                && testTakeAlarm();
    }

    protected boolean testReceiveAlarm() {
        logTestStarted("testReceiveAlarm");
        logTestMessage("Waiting for AlarmMessage.");
        // Only the alarm's arrival ends this wait; status changes are ignored here.
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver(){
            public void alarmStatusChanged(AlarmInfo ai, String newStatus) {}
            public void alarmReceived(AlarmInfo ai) {
                notifyOnlyInstance();
            }
        });
        // The result of waitForCompletion alone decides this step, since the observer sets
        // nothing.
        testSucceeded = waitForCompletion();
        AlarmHandler.get().setAlarmObserver(null);
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testAlarmPageIsShown() {
        logTestStarted("testAlarmPageIsShown");
        // If the page is already up no observer is needed; otherwise only a later AlarmPage
        // display, not any other page, counts as success.
        if (AlarmPage.get().isShown()) {
            testSucceeded = true;
        }
        else {
            AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
                public void pageShown(AbstractBasePage page) {
                    if (page instanceof AlarmPage) {
                        testSucceeded = true;
                        notifyOnlyInstance();
                    }
                }
            });
            testSucceeded = AlarmPage.get().isShown(); // shown before the observer was set: no wait
            // The wait's own result is ignored: success comes only from the observer, so if no
            // AlarmPage appears testSucceeded stays false.
            if (!testSucceeded) waitForCompletionOrTimeout();
            AbstractBasePage.setPageObserver(null);
        }
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testTakeAlarm() {
        logTestStarted("testTakeAlarm");
        logTestMessage("Waiting for Revoked, CallFailed or CallFinished.");
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver(){
            public void alarmStatusChanged(AlarmInfo ai, String newStatus) {
                // Intermediate states return without notifying, keeping the wait open; e.g.
                // Accepted, then Monitored, then CallFinished notifies once, on CallFinished, with
                // success.
                if ("Accepted".equals(newStatus) || "Assigned".equals(newStatus) || "Monitored".equals(newStatus) || "CallAnswered".equals(newStatus))
                    return; // Wait for a new state
                if ("Revoked".equals(newStatus) || "CallFinished".equals(newStatus) || "CallFailed".equals(newStatus))
                    testSucceeded = true; // We are done, succesfully
                else
                    testSucceeded = false; // Something went wrong
                notifyOnlyInstance();
            }
            public void alarmReceived(AlarmInfo ai)
            {}
        });
        // The action is queued on the Kuix worker only after the observer is in place, so no
        // status change it causes is missed.
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                Kuix.callActionMethod(new Method(TmCmd.TakeAlarm));
                return true;
            }
        });
        waitForCompletionOrTimeout();
        AlarmHandler.get().setAlarmObserver(null);
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testSignAlarm() {
        logTestStarted("testSignAlarm");

        // An open alert is dismissed with the fire button before the signing page is requested.
        if (TmAlerts.isAlertShown())
            pressFireButton();

        // The first SignAlarm action is expected to open AlarmSigningPage; because this observer
        // only notifies, success here is the wait's return value.
        AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
            public void pageShown(AbstractBasePage page) {
                if (page instanceof AlarmSigningPage) {
                    notifyOnlyInstance();
                }
            }
        });
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                Kuix.callActionMethod(new Method(TmCmd.SignAlarm));
                return true;
            }
        });
        logTestMessage("Waiting for the alarm signing page to be shown.");
        testSucceeded = waitForCompletionOrTimeout();
        AbstractBasePage.setPageObserver(null);

        if (testSucceeded) {
            try {
                // Pauses 500 ms after the signing page is shown before pressing fire on it.
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            pressFireButton();
            logTestMessage("Waiting for the alarm to be marked completed.");
            // Reset so that a wait ending without any status change counts as failure.
            testSucceeded = false;
            AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver(){
                public void alarmStatusChanged(AlarmInfo ai, String newStatus) {
                    if ("Completed".equals(newStatus))
                        testSucceeded = true;
                    else
                        testSucceeded = false;
                    notifyOnlyInstance();
                }
                public void alarmReceived(AlarmInfo ai)
                {}
            });
            // A second SignAlarm submits the signing; the first status reported ends the wait, and
            // only Completed passes.
            Worker.instance.pushTask(new TmWorkerTask() {
                public boolean runProtected() {
                    Kuix.callActionMethod(new Method(TmCmd.SignAlarm));
                    return true;
                }
            });
            waitForCompletionOrTimeout();
            AlarmHandler.get().setAlarmObserver(null);
        }
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testCallAnswered() {
        logTestStarted("testCallAnswered");
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver(){
            public void alarmStatusChanged(AlarmInfo ai, String newStatus) {
                // The first status change decides: CallAnswered passes, any other fails.
                if ("CallAnswered".equals(newStatus))
                    testSucceeded = true;
                else
                    testSucceeded = false;
                notifyOnlyInstance();
            }
            public void alarmReceived(AlarmInfo ai)
            {}
        });
        waitForCompletionOrTimeout();
        AlarmHandler.get().setAlarmObserver(null);
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testCallEnded() {
        logTestStarted("testCallEnded");
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver(){
            public void alarmStatusChanged(AlarmInfo ai, String newStatus) {
                // Unlike testCallAnswered, unrelated statuses return without notifying, so only
                // CallFinished (success) or CallFailed (failure) ends the wait.
                if ("CallFinished".equals(newStatus))
                    testSucceeded = true;
                else if ("CallFailed".equals(newStatus))
                    testSucceeded = false;
                else
                    return;
                notifyOnlyInstance();
            }
            public void alarmReceived(AlarmInfo ai)
            {}
        });
        waitForCompletionOrTimeout();
        AlarmHandler.get().setAlarmObserver(null);
        logTestEnded();
        return testSucceeded;
    }
}
