/*
 * Defines the application's command identifiers as strings and builds action strings that add
 * arguments to a command. Each constant comes from makeCmdStr, which puts a counter in front,
 * taken in declaration order, and turns spaces into underscores. Because of the counter, constants
 * built from the same text, like ShowAlarmList and ShowMonitoredAlarms, still get distinct values.
 * The values depend on the order of the field declarations, so inserting, removing or moving a
 * constant renumbers every constant after it. The getActionString overloads put one or more
 * parameters in parentheses after a command string.
 */
package se.jalrizo.mobile;

import java.util.Vector;

import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.util.StringUtil;

public class TmCmd {
    /**
     * Exit is initialized first, so its value is "0_" followed by Texts.CMD_EXIT with spaces
     * turned into underscores.
     */
    public static final String Exit = makeCmdStr(Texts.CMD_EXIT);
    public static final String Back = makeCmdStr(Texts.CMD_BACK);
    public static final String Cancel = makeCmdStr(Texts.CMD_CANCEL);
    public static final String Close = makeCmdStr(Texts.CMD_CLOSE);
    public static final String Yes = makeCmdStr(Texts.CMD_YES);
    public static final String No = makeCmdStr(Texts.CMD_NO);
    public static final String Login = makeCmdStr(Texts.CMD_LOGIN);
    public static final String Logout = makeCmdStr(Texts.CMD_LOGOUT);
    /**
     * A literal rather than a Texts entry; as the ninth constant it becomes "8_ReallyLogout".
     */
    public static final String ReallyLogout = makeCmdStr("ReallyLogout");
    public static final String ShowAbout = makeCmdStr(Texts.CMD_SHOW_ABOUT);
    public static final String ShowSettings = makeCmdStr(Texts.CMD_SHOW_SETTINGS);
    public static final String SetSvepDefaults = makeCmdStr("setsvepdefaults");
    public static final String SaveSettings = makeCmdStr(Texts.CMD_SAVE_SETTINGS);
    public static final String ShowEventLog = makeCmdStr("showeventlog");
    public static final String ShowAlarmInfo = makeCmdStr(Texts.CMD_SHOW_ALARM);
    public static final String Call = makeCmdStr(Texts.CMD_CALL);
    /**
     * Uses the same text as ShowMonitoredAlarms, but this one takes index 16 and that one 59, so
     * the two command strings differ only in their prefix.
     */
    public static final String ShowAlarmList = makeCmdStr(Texts.CMD_SHOW_MONITORED_ALARMS);
    public static final String TakeAlarm = makeCmdStr(Texts.CMD_TAKE_ALARM);
    public static final String RejectAlarm = makeCmdStr(Texts.CMD_REJECT_ALARM);
    public static final String MonitorAlarm = makeCmdStr(Texts.CMD_MONITOR_ALARM);
    public static final String SignAlarm = makeCmdStr(Texts.CMD_SIGN_ALARM);
    public static final String NewUnplannedVisit = makeCmdStr(Texts.CMD_NEW_UNPLANNED_VISIT);
    public static final String ShowFinishedVisits = makeCmdStr(Texts.CMD_SHOW_FINISHED_VISITS);
    public static final String SelectTeam = makeCmdStr(Texts.CMD_SELECT_TEAM);
    public static final String ShowVisit = makeCmdStr(Texts.CMD_SHOW_PLANNED_VISIT);
    public static final String StartVisit = makeCmdStr(Texts.CMD_START_VISIT);
    public static final String EndVisit = makeCmdStr(Texts.CMD_STOP_VISIT);
    public static final String SaveVisit = makeCmdStr(Texts.CMD_SEND_VISIT);
    public static final String SelectItem = makeCmdStr("SelectItem");
    public static final String UnselectItem = makeCmdStr("UnselectItem");
    public static final String SelectPersonInfo = makeCmdStr(Texts.CMD_SELECT_PERSON);
    public static final String ShowPersonInfoList = makeCmdStr(Texts.CMD_SHOW_PERSON_INFO_LIST);
    public static final String ReportException = makeCmdStr(Texts.CMD_REPORT_EXCEPTION);
    public static final String ShowVisitException = makeCmdStr(Texts.CMD_SHOW_VISIT_EXCEPTION);
    public static final String ShowFinishedAlarms = makeCmdStr(Texts.CMD_SHOW_FINISHED_ALARMS);
    public static final String HideApplication = makeCmdStr(Texts.CMD_HIDE_APPLICATION);
    public static final String ShowRFID = makeCmdStr(Texts.CMD_SHOW_RFID);
    public static final String ShowCallPage = makeCmdStr(Texts.CMD_SHOW_CALL_PAGE);
    public static final String NextPlannedVisit = makeCmdStr(Texts.CMD_NEXT_PLANNED_VISIT);
    
    public static final String MailEventLog = makeCmdStr("MailEventLog");
    public static final String ConfirmMailEventLog = makeCmdStr("ConfirmMailEventLog");
    public static final String ConfirmResetStorage = makeCmdStr("ConfirmResetStorage");
    public static final String ResetStorage = makeCmdStr("ResetStorage");
    
    public static final String ShowRightButtonUnlockPopup = makeCmdStr("ShowRightButtonUnlockPopup");
    public static final String ShowRightButtonLockPopup = makeCmdStr("ShowRightButtonLockPopup");
    public static final String HideLockPopup = makeCmdStr("HideLockPopup");
    public static final String ShowLockPopup = makeCmdStr("ShowLockPopup");
    public static final String Search = makeCmdStr("Search");
    
    /**
     * The constant name and the literal differ; the resulting value is "48_EnableLogging".
     */
    public static final String EnableExtraDebugging = makeCmdStr("EnableLogging");


    public static final String ToggleKeyLock = makeCmdStr("ToggleKeyLock");
    
    public static final String CallFinishedCorrectly = makeCmdStr("CallFinishedCorrectly");
    public static final String CallFailed = makeCmdStr("CallFailed");
    
    public static final String UnlockDoor = makeCmdStr(Texts.CMD_UNLOCK_DOOR);
    public static final String LockDoor = makeCmdStr(Texts.CMD_LOCK_DOOR);
    
    public static final String UpdateApp = makeCmdStr("UpdateApp");
    public static final String SkipUpdateApp = makeCmdStr("SkipUpdateApp");
    public static final String SearchForLocks = makeCmdStr(Texts.CMD_SEARCH_LOCKS);
    public static final String SearchForLocksShortcut = makeCmdStr("SearchForLocksSC");
    
    public static final String ShowPlannedVisits = makeCmdStr(Texts.CMD_SHOW_PLANNED_VISITS);
    public static final String ShowMonitoredAlarms = makeCmdStr(Texts.CMD_SHOW_MONITORED_ALARMS);
    public static final String ShowMonitoredAlarmInfo = makeCmdStr("ShowMonitoredAlarmInfo");
    public static final String ShowStartedVisit = makeCmdStr("ShowStartedVisit");
    
    public static final String ShowBarcodeReader = makeCmdStr(Texts.CMD_SHOW_BARCODE_READER);
    public static final String ShowBarcodeReaderShortcut = makeCmdStr("ShowBarcodeReaderShortcut");
    public static final String ReadBarcode = makeCmdStr(Texts.CMD_READ_BARCODE);
    
    public static final String SearchForTags = makeCmdStr(Texts.CMD_SEARCH_TAGS);
    public static final String SearchForTagsShortcut = makeCmdStr("SearchForTagsShortcut");

    
    /**
     * Copies the array into a Vector because StringUtil.join is called with one. The joined text
     * goes between parentheses after cmd, so cmd "8_ReallyLogout" with {"a","b"} is meant to give
     * "8_ReallyLogout(a,b)". A null params array throws NullPointerException at params.length.
     */
    public static String getActionString(String cmd, String[] params) {
        StringBuffer sb = new StringBuffer(cmd);
        sb.append('(');
        Vector v = new Vector();
        for (int i = 0; i < params.length; i++) {
            v.addElement(params[i]);
        }
        sb.append(StringUtil.join(v, ","));
        sb.append(')');
        return sb.toString();
    }
    
    /**
     * Single-argument form, with no join: "8_ReallyLogout" with "x" gives "8_ReallyLogout(x)".
     * StringBuffer appends a null param as the text "null". A null cmd throws NullPointerException
     * in the StringBuffer constructor.
     */
    public static String getActionString(String cmd, String param) {
        StringBuffer sb = new StringBuffer(cmd);
        sb.append('(');
        sb.append(param);
        sb.append(')');
        return sb.toString();
    }
    
    /**
     * The static field initializers above run before this one in textual order. makeCmdStr
     * therefore counts up from the default 0 for them, and this initializer sets index back to 0
     * once they are all done.
     */
    static int index = 0;

    // Prefixes a running index so each command string is unique, spaces become underscores.
    private static String makeCmdStr(String str) {
        // Only the space character is replaced, not tabs or other whitespace. For example, the
        // twelfth call, with "setsvepdefaults", yields "11_setsvepdefaults".
        return new StringBuffer().append(index++).append('_').append(str.replace(' ', '_')).toString();
    }
}
