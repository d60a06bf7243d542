/*
 * Base for scripted UI tests that drive the app from a background thread and log results to
 * EventLog. A subclass is created by simple name through getInstance(String), started with
 * start(), and its performTest is run once per configured run. Helpers push UI actions to
 * Worker.instance, install a page observer, and block in waitForCompletionOrTimeout until the
 * observer calls notifyOnlyInstance. Result state is shared through the static testSucceeded flag
 * and a stack of test names, so nested helper tests log under their own name and then return to
 * the outer one.
 */
package se.jalrizo.mobile.test;

import java.util.Vector;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.KeyLockHandler;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.LoginPage;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.TeamPage;
import se.jalrizo.mobile.util.CryptoUtil;
import se.jalrizo.mobile.util.StringUtil;

public abstract class Test implements Runnable {

  /**
   * Set once by getInstance(String); every later call returns this object, whatever name is
   * passed.
   */
  private static Test onlyInstance;

  /**
   * Static so page observers and subclasses can report into it; each logTestStarted resets it to
   * false.
   */
  static boolean testSucceeded;

  private static int testNumber = 0;

  /**
   * Names of the tests in progress; logTestMessage uses the top name and logTestEnded pops it.
   */
  private Vector testStack = new Vector();

  /** A notify that came before its wait (the worker can run a pushed task first). */
  private boolean notified;

  private final static String TEST_LOG_PREFIX = "TEST: ";

  private static final long DEFAULT_WAIT_TIMEOUT = 60000L;

  public static Test getInstance() {
    return onlyInstance;
  }

  public static Test getInstance(String testName) {
    if (onlyInstance == null) {
      try {
        // Loads the class by simple name from this package; on any failure the stack trace is
        // printed and null is returned.
        Class c = Class.forName("se.jalrizo.mobile.test." + testName);
        onlyInstance = (Test) c.newInstance();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return onlyInstance;
  }

  public void start() {
    // Runs the tests on their own minimum-priority thread, so the waits and sleeps do not block
    // the caller.
    Thread t = new Thread(this);
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  protected Test() {
    //NOOP
  }

  protected abstract boolean performTest();

  public void run() {
    KeyLockHandler.enableKeyLock(false);
    int testsToRun = getTestRuns();
    // A TestRuns of -1 means run for as long as the app lives; for example "3" runs performTest
    // three times with testnum 0, 1 and 2.
    testsToRun = testsToRun == -1 ? Integer.MAX_VALUE : testsToRun;
    testNumber = 0;
    while (testNumber < testsToRun) {
      logTestStarted(StringUtil.getClassName(getClass()));
      testSucceeded = performTest();
      logTestEnded();
      ++testNumber;
    }
  }

  protected boolean testReasonListNotEmpty() {
    logTestStarted("testReasonListNotEmpty");
    testSucceeded = AlarmHandler.get().getReasonList().size() > 0;
    logTestEnded();
    return testSucceeded;
  }

  protected boolean testLogin() {
    logTestStarted("testLogin");
    if (SessionHandler.get().isLoggedIn()) {
      EventLog.add("Already logged on, skipped login.");
      testSucceeded = true;
    } else {
      AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
        public void pageShown(AbstractBasePage page) {
          // The team page is a step on the way, not an end state: select a team and return without
          // notifying, so the wait goes on until the next page.
          if (page instanceof TeamPage) {
            Worker.instance.pushTask(new TmWorkerTask() {
              public boolean runProtected() {
                Kuix.callActionMethod(new Method(TmCmd.SelectTeam));
                return true;
              };
            });
            return;
          } else if (page instanceof PlannedVisitsPage
              || page instanceof MonitoredAlarmsPage) {
            // Reaching either list page counts as a successful login; any other page fails it.
            testSucceeded = true;
          } else {
            testSucceeded = false;
          }
          notifyOnlyInstance();
        }
      });
      SessionHandler.get().getUserList();
      User testUser = new User();
      testUser.name = KuixMIDlet.getDefault()
          .getAppProperty("TestUser");
      // Only the digest of the configured password is put on the test user.
      testUser.password = CryptoUtil
          .md5Sum(KuixMIDlet.getDefault().getAppProperty("TestPwd"));

      // do verification and possibly login
      SessionHandler.get().loginUser(testUser);
      waitForCompletionOrTimeout();
      // Cleared after the wait so later page changes cannot overwrite testSucceeded.
      AbstractBasePage.setPageObserver(null);
    }
    logTestEnded();
    return testSucceeded;
  }

  boolean testLogout() {
    logTestStarted("testLogout");
    Worker.instance.pushTask(new TmWorkerTask() {
      public boolean runProtected() {
        Kuix.callActionMethod(new Method(TmCmd.ReallyLogout));
        return true;
      }
    });
    // wait 30s to disconnect
    int tries = 0;
    // Polls once a second, at most 30 times, and stops early as soon as the connection is gone.
    while (tries++ < 30 && Dm80Handler.get().isConnected()) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        //NOOP
      }
    }
    // Judged only on the final connection state, so a timeout without disconnecting fails the
    // test.
    testSucceeded = ! Dm80Handler.get().isConnected();
    logTestEnded();
    return testSucceeded;
  }

  protected boolean testLogout2() {
    logTestStarted("testLogout");
    if (! SessionHandler.get().isLoggedIn()) {
      EventLog.add("Not logged on, skipped logout.");
      testSucceeded = true;
    } else {
      AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
        public void pageShown(AbstractBasePage page) {
          if (page instanceof LoginPage) {
            testSucceeded = true;
          } else {
            testSucceeded = false;
          }
          notifyOnlyInstance();
        }
      });
      SessionHandler.get().logoutUser();
      waitForCompletionOrTimeout();
      AbstractBasePage.setPageObserver(null);
    }
    logTestEnded();
    return testSucceeded;
  }

  protected void pressFireButton() {
    Worker.instance.pushTask(new TmWorkerTask() {
      public boolean runProtected() {
        EventLog.add("Pressing fire button...");
        // key pressed event for the fire key
        Kuix.getCanvas().processKuixKeyEvent((byte) 10, 16);
        return true;
      }
    });
    // Gives the worker time to deliver the press before the release is queued.
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Worker.instance.pushTask(new TmWorkerTask() {
      public boolean runProtected() {
        EventLog.add("Releasing fire button...");
        // key released event for the fire key
        Kuix.getCanvas().processKuixKeyEvent((byte) 11, 16);
        return true;
      }
    });
  }

  protected void logTestStarted(String name) {
    testSucceeded = false;
    // Clears a notify left over from an earlier test so it cannot end this test's wait.
    notified = false;
    testStack.addElement(name);
    logTestMessage("started.");
  }

  protected void logTestMessage(String message) {
    String name = (String) testStack.lastElement();
    StringBuffer sb = new StringBuffer(TEST_LOG_PREFIX);
    sb.append(name);
    sb.append(' ');
    sb.append(message);
    sb.append(" (");

    sb.append(" mem=");
    // Divides by 1000, not 1024; for example 2,048,000 free bytes is logged as "mem=2048kB".
    sb.append(Runtime.getRuntime().freeMemory() / 1000L);
    sb.append("kB");

    sb.append(" testnum=");
    sb.append(testNumber);

    sb.append(')');

    EventLog.add(sb.toString());
  }

  protected void logTestEnded() {
    logTestMessage(testSucceeded ? "SUCCEEDED" : "FAILED");
    // Pops the name pushed by the matching logTestStarted; calls must be paired.
    testStack.removeElementAt(testStack.size() - 1);
  }

  private int getTestRuns() {
    String testRunsStr = KuixMIDlet.getDefault()
        .getAppProperty("TestRuns");
    // If TestRuns is absent or not a number, parseInt throws and the default of one run is kept.
    int ans = 1;
    try {
      ans = Integer.parseInt(testRunsStr);
    } catch (NumberFormatException ex) {
      //NOOP
    }
    return ans;
  }

  protected synchronized boolean waitForCompletionOrTimeout() {
    return waitForCompletionOrTimeout(DEFAULT_WAIT_TIMEOUT);
  }

  protected synchronized boolean waitForCompletionOrTimeout(long timeout) {
    try {
      // Waits only if no notify has arrived yet; otherwise it returns at once.
      if (!notified) wait(timeout);
      // False after a timeout with no notify, true if notified either before or during the wait.
      boolean completed = notified;
      notified = false;
      return completed;
    } catch (InterruptedException e) {
      EventLog.addError("Wait was interrupted.", e);
      return false;
    }
  }

  protected synchronized boolean waitForCompletion() {
    try {
      // Waits with no time limit, so it blocks until notifyOnlyInstance is called.
      if (!notified) wait();
      notified = false;
      return true;
    } catch (InterruptedException e) {
      EventLog.addError("Wait was interrupted.", e);
      return false;
    }
  }

  synchronized void notifyOnlyInstance() {
    // Set before notify so that a waiter that has not yet reached wait() still sees the
    // completion.
    notified = true;
    onlyInstance.notify();
  }

}
