/*
 * Logs in, then polls the alarm handler once a second for up to 30 tries until its reason list is
 * non-empty. It always logs out. The reason-list check is skipped if login fails.
 */
package se.jalrizo.mobile.test;

import se.jalrizo.mobile.AlarmHandler;

public class AlarmTest_LoginReasonList extends Test {

    protected boolean performTest() {
        boolean testSucceeded = testLogin() && testReceivedReasonList();
        testLogout();
        return testSucceeded;
    }


    boolean testReceivedReasonList() {
        logTestStarted("testReceivedReasonList");

        for (int tries = 0; tries < 30; tries++) {
            if (AlarmHandler.get().getReasonList().size() != 0)
                break;
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // Nothing particular to recover from, continue
            }
        }

        // Checked once more after the loop, so a list arriving during the last sleep still counts.
        testSucceeded = AlarmHandler.get().getReasonList().size() > 0;
        logTestEnded();
        return testSucceeded;
    }
}
