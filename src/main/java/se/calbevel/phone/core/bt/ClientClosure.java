package se.calbevel.phone.core.bt;

import java.util.TimerTask;

/**
 * Reports the current lock command as failed when the timer fires.
 */
class ClientClosure extends TimerTask {
    private final Client client;

    ClientClosure(final Client client) {
        this.client = client;
    }

    public void run() {
        client.handleCommandFailed(Client.access$000(client).getCommand(), -3); /* Time out */
    }
}
