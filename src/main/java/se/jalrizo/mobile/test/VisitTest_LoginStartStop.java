/*
 * Logs in, then works through the planned visits one at a time: the first visit is opened,
 * started, ended, and the planned visits page is expected to come back. Elements that are not
 * visits are removed from the list. The loop stops when the list is empty, after 30 rounds or on
 * the first failure, with a five-second pause each round. Afterwards the test logs out and prints
 * what LogUtil gathers.
 */
package se.jalrizo.mobile.test;

import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.LogUtil;

public class VisitTest_LoginStartStop extends Test {

  protected boolean performTest() {
    // Local variable that shadows the inherited static flag; it alone decides the loop and the
    // result.
    boolean testSucceeded = testLogin();

    if (!testSucceeded) {
      return testSucceeded;
    }

    int i = 0;

    // The i++ < 30 check caps the rounds at 30 even if the list never empties.
    while (VisitHandler.get().getPlannedVisits().size() > 0 && i++ < 30 && testSucceeded) {
      Object o = VisitHandler.get().getPlannedVisits().firstElement();
      if (o instanceof Visit) {
        testSucceeded = testStartStopVisit((Visit) VisitHandler.get()
            .getPlannedVisits().firstElement());
      } else {
        // Drops an element that is not a Visit so the next round sees a new first element.
        VisitHandler.get().getPlannedVisits().removeElement(o);
      }
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    testLogout();

    StringBuffer sb = new StringBuffer();
    LogUtil.gatherStoredClasses(sb);
    System.out.println(sb.toString());

    return testSucceeded;
  }

  private boolean testStartStopVisit(Visit visit) {
    logTestStarted("testStartStopVisit");
    // The visit is set before showLoading is queued, so the page has its data when it is shown.
    VisitPage.get().setVisit(visit);
    Worker.instance.pushTask(new TmWorkerTask() {
    	public boolean runProtected() {
        VisitPage.get().showLoading();
        return true;
      };
    });
    // Blocks until the visit page appears or the default 60-second timeout passes.
    boolean visitPageShown = testVisitPageIsShown();
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Worker.instance.pushTask(new TmWorkerTask() {
    	public boolean runProtected() {
        VisitPage.get().startVisit(true);
        return true;
      };
    });
    // Gives the started visit five seconds before it is ended.
    try {
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Worker.instance.pushTask(new TmWorkerTask() {
    	public boolean runProtected() {
        VisitPage.get().endVisit(true);
        return true;
      };
    });
    // The page check is the left operand, so it always runs and logs even if the visit page never
    // appeared.
    testSucceeded = testPlannedVisitPageIsShown() && visitPageShown;

    logTestEnded();
    return testSucceeded;
  }
  
  protected boolean testVisitPageIsShown() {
    logTestStarted("testVisitPageIsShown");
    if (VisitPage.get().isShown()) {
      testSucceeded = true;
    } else {
      // Other pages are ignored, so if the visit page never appears the wait times out and the
      // test fails.
      AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
        public void pageShown(AbstractBasePage page) {
          if (page instanceof VisitPage) {
          testSucceeded = true;
          notifyOnlyInstance();
          }
        }
      });
      testSucceeded = VisitPage.get().isShown(); // shown before the observer was set: no wait
      if (!testSucceeded) waitForCompletionOrTimeout();
      AbstractBasePage.setPageObserver(null);
    }
    logTestEnded();
    return testSucceeded;
  }
  protected boolean testPlannedVisitPageIsShown() {
    logTestStarted("testPlannedVisitPageIsShown");
    if (PlannedVisitsPage.get().isShown()) {
      testSucceeded = true;
    } else {
      // Only the planned visits page notifies; any other page leaves the wait running until the
      // timeout.
      AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
        public void pageShown(AbstractBasePage page) {
          if (page instanceof PlannedVisitsPage) {
          testSucceeded = true;
          notifyOnlyInstance();
          }
        }
      });
      testSucceeded = PlannedVisitsPage.get().isShown(); // shown before the observer was set: no wait
      if (!testSucceeded) waitForCompletionOrTimeout();
      AbstractBasePage.setPageObserver(null);
    }
    logTestEnded();
    return testSucceeded;
  }


}
