package se.calbevel.phone.core.bt;

import java.util.TimerTask;

/**
 * Reports the current lock command as failed when the timer fires.
 */
class ResponseTimeoutTask extends TimerTask {
    private final Client client;

    ResponseTimeoutTask(final Client client) {
        this.client = client;
    }

    public void run() {
        // The command reported is whatever the session holds when the timer fires.
        client.handleCommandFailed(Client.getSession(client).getCommand(), SecureBaseProtocol.KErrTimeout); /* Time out */
    }
}
