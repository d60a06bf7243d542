/*
 * Builds an HTML diagnostic report and emails it. The report holds stored settings, the session
 * user, runtime and platform facts, per-class record counts from the Floggy store, and the event
 * log text. MailEventLog wraps gatherLogData's fragment in html/body tags and tries a fixed server
 * list in order, stopping at the first send that throws nothing. Each failure is logged, and the
 * error alert appears only after every server has failed. gatherStoredClasses writes into the
 * caller's buffer, so gatherLogData decides where its lines fall between the HR separators.
 */
package se.jalrizo.mobile.util;

import net.sourceforge.floggy.persistence.PersistableManager;

import org.kalmeo.kuix.core.KuixMIDlet;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.KeyLockHandler;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.SessionSettings;
import se.jalrizo.mobile.data.AlarmTaskMessage;
import se.jalrizo.mobile.data.PersonInfoData;
import se.jalrizo.mobile.data.RequiredVisitData;
import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.data.VisitTaskMessage;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.dm800.data.LatestAlarm;
import se.jalrizo.mobile.dm800.data.Personnel;
import se.jalrizo.mobile.dm800.data.PersonnelActivity;
import se.jalrizo.mobile.dm800.data.Service;
import se.jalrizo.mobile.dm800.data.TesListItem;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.util.mail.Message;
import se.jalrizo.mobile.util.mail.SmtpClient;

/**
 * Misc utility methods for gathering info for email reports etc.
 * (Well.. OK, this class became a bit of an random collection of methods, but never mind)
 */
public class LogUtil {

    /**
     * Collects data from the phone into an HTML report with general
     * and settings info (followed by the current event log content).
     * Sends the report via email, trying each SMTP server in turn.
     */
    public static void MailEventLog() {

        // Servers are tried first to last, and only one entry is opened with login details.
        String[] smtpServers = new String[] { "smtprelay1.telia.com", "exchange.vendor.example", "smtp.euromail.se", "smtpserver.swip.net" };

        for (int i = 0; i < smtpServers.length; i++) {

            String smtpServer = smtpServers[i];
            try {

                SmtpClient smtpClient = new SmtpClient("TesMobil");
                // This entry uses the five-argument open with an account, while the others use the
                // plain open.
                if (smtpServer.equals("exchange.vendor.example"))
                    smtpClient.open(smtpServer, 0, false, "mobile@vendor.example", "SMTP_PASSWORD");
                else
                    smtpClient.open(smtpServer);
                // Logged only after open returned, so the log names the server that was actually
                // reached.
                EventLog.add("Sending mail through " + smtpServer);

                Message message = new Message("mobile@vendor.example", "support@vendor.example,logs@vendor.example", "SttMobile Log Report");
                // The tab-led second line is a folded continuation of this Content-Type header, in
                // the standard mail header folding style.
                message.addHeaderLine("Content-Type: text/html;");
                message.addHeaderLine("\tcharset=\"UTF-8\";");

                StringBuffer sb = new StringBuffer();
                sb.append("<html><body>");
                // The report is rebuilt on every attempt, so a retry through the next server
                // carries fresh memory and time values.
                sb.append(gatherLogData());
                sb.append("</body></html>");

                // The whole report goes out as a single body line.
                message.addBodyLine(sb.toString());
                smtpClient.sendMessage(message);
                smtpClient.close();
                // The first success skips the remaining servers and the failure alert.
                return;
            }
            catch (Exception ex) {
                // Any exception is caught here, including one from building the report, and the
                // loop moves on to the next server.
                EventLog.addError("Failed to send mail through " + smtpServer, ex);
            }
        }
        // Reached only when every server in the list threw.
        TmAlerts.alertError(Texts.ALERT_ERROR_FAILED_SENDING);
    }

    /**
     * Returns an HTML fragment with no html/body wrapper, using BR line breaks and HR separators
     * between the settings, general, stored-class and event-log sections.
     */
    public static String gatherLogData() {
        StringBuffer sb = new StringBuffer();

        // Settings
        StoredSettings settings = SettingsStorage.get().getStoredSettings();
        sb.append("DM80-1: ").append(settings.getServerAddress()).append("<BR/>");
        sb.append("DM80-2: ").append(settings.getServer2Address()).append("<BR/>");
        sb.append("Phone No: ").append(settings.getPhoneNumber()).append("<BR/>");
        sb.append("User: ").append(SessionHandler.get().getUserName()).append("<BR/>");

        // General
        sb.append("<HR/>");
        sb.append("Application Version: ").append(KuixMIDlet.getDefault().getAppProperty("MIDlet-Version")).append("<BR/>");
        sb.append("Phone Time: ").append(CalendarUtil.getFormattedDateTime(CalendarUtil.getTime())).append("<BR/>");
        sb.append("Total Phone Memory: ").append(Runtime.getRuntime().totalMemory()).append("<BR/>");
        sb.append("Free Phone Memory: ").append(Runtime.getRuntime().freeMemory()).append("<BR/>");
        sb.append("Platform: ").append(System.getProperty("microedition.platform")).append("<BR/>");
        // Starts by assuming Symbian and flips to false only if the Symbian-specific class cannot
        // be loaded.
        boolean isSymbianOS = true;
        try {
            Class.forName("com.symbian.gcf.NativeInputStream");
        }
        catch (ClassNotFoundException e) {
            isSymbianOS = false;
        }
        sb.append("SymbianOS?: ").append(isSymbianOS).append("<BR/>");

        // Stored Classes info
        sb.append("<HR/>");
        // Appends directly into this same buffer.
        gatherStoredClasses(sb);

        // The event log text is appended as it is, after the last separator.
        sb.append("<HR/>").append(EventLog.getInstance().toString());
        return sb.toString();
    }

    /**
     * Prepares and appends info about or from all major stored classes
     */
    public static void gatherStoredClasses(StringBuffer sb) {

        // These are the persistable classes whose stored object counts are listed.
        Class[] storedClasses = new Class[] {
                KeyLockHandler.KeyLockSetting.class,
                SessionSettings.class,
                AlarmTaskMessage.class,
                Visit.class,
                AlarmInfo.class,
                User.class,
                RequiredVisitData.class,
                PersonInfoData.class,
                StoredSettings.class,
                VisitTaskMessage.class,
                LatestAlarm.class,
                Personnel.class,
                PersonnelActivity.class,
                Service.class,
                TesListItem.class };

        for (int i = 0; i < storedClasses.length; i++) {
            try {
                // For example, se.jalrizo.mobile.data.User is shown as "Stored User: n", where n
                // is the size of the find result for that class.
                sb.append("Stored ").append(StringUtil.getClassName(storedClasses[i].getName())).append(": ")
                        .append(PersistableManager.getInstance().find(storedClasses[i], null, null, true).size()).append("<BR/>\n");
            }
            catch (Exception ex) {
                // Skip classes that cannot be counted
            }
        }
    }
}
