package se.calbevel.phone.core.bt;

import java.util.TimerTask;

/**
 * Wakes up a client waiting for the web service when no answer came in time.
 */
class CommandTimeoutTask extends TimerTask {
    private final Client client;

    CommandTimeoutTask(final Client client) {
        this.client = client;
    }

    public void run() {
        Client.signalCommandTimeout(client);
    }
}
