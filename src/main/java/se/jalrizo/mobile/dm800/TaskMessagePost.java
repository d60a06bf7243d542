/*
 * A Post whose data is the text from the wrapped TaskMessage; tm must be non-null before getMsg.
 */
package se.jalrizo.mobile.dm800;

import se.jalrizo.mobile.data.TaskMessage;

public class TaskMessagePost extends Post {
    public TaskMessage tm;
    
    public TaskMessagePost(TaskMessage tm) {
        this.tm = tm;
    }

    public String getData() {
        return tm.writeTaskMessage();
    }
    
}
