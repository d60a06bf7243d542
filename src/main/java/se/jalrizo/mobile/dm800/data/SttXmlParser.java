/*
 * Turns gzip-compressed, UTF-8 XML messages from a server into data objects such as login
 * responses, alarm messages, alarm status updates, user lists, and data responses that hold
 * service, person, team and schedule lists. parseData is the entry point. It is called with the
 * reader already on the root start tag and dispatches by element name to one parse method per
 * element type. Most parse methods follow one pattern: they are entered on their own start tag,
 * loop over child start tags, and finish on their matching end tag, so the caller's loop can go on
 * with the next sibling. Inside the loop they read text or recurse into a nested parse method, and
 * skip children they do not know. All position state lives in the inherited reader, so the methods
 * only work when called in document order. Some lists begin with a fixed leading element (an alarm
 * code, personnel ID, value or person key) that is consumed and dropped before the items.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.kalmeo.util.BooleanUtil;

import se.jalrizo.mobile.SessionSettings;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.GZIPInputStream;
import se.jalrizo.mobile.util.XmlReader;

/**
 * xml parser for the data
 */
public class SttXmlParser extends XmlReader {

    /**
     * Element names are compared with String.equals, so matching is case-sensitive. An element
     * spelled differently falls through to skipTag in the parse loops, or fails a start-tag check
     * where no skipping is done.
     */
    private static final String ALARM_MESSAGE = "Message";
    private static final String VISIT_ID = "VisitID";
    private static final String ACTIVITY_NAME = "ActivityName";
    private static final String PERSONNEL_ACTIVITY = "PersonnelActivity";
    private static final String ACTION_LIST_TAG = "ActionList";
    private static final String NEXT_VISIT_LIST_TAG = "NextVisitList";
    private static final String NEXT_VISIT_TAG = "NextVisit";
    private static final String LATEST_VISIT_LIST_TAG = "LatestVisitList";
    private static final String VOICE_ALARM_TAG = "VoiceAlarm";
    private static final String ALARM_TYPE_DESCRIPTION_TAG = "AlarmTypeDescription";
    private static final String ALARM_NR_TAG = "AlarmNr";
    private static final String ACTION_TAG = "Action";
    private static final String ADDRESS_TAG = "Address";
    private static final String ALARM_CODE_TAG = "AlarmCode";
    private static final String ALARM_MESSAGE_TAG = "AlarmMessage";
    private static final String ALARM_REASON_TAG = "AlarmReason";
    private static final String ALARM_STATUS_TAG = "AlarmStatus";
    private static final String ALARM_TYPE_TAG = "AlarmType";
    private static final String APPLICATION_TAG = "Application";
    private static final String AUTO_RESTART_ENABLED_TAG = "AutoRestartEnabled";
    private static final String CITY_TAG = "City";
    private static final String DATE_TIME_TAG = "DateTime";
    private static final String DESCRIPTION_TAG = "Description";
    private static final String DOOR_CODE_TAG = "DoorCode";
    private static final String DURATION_TAG = "Duration";
    private static final String ERROR_TAG = "Error";
    private static final String FIRST_NAME_TAG = "FirstName";
    private static final String HEALTH_INFORMATION_TAG = "HealthInformation";
    private static final String ID_TAG = "ID";
    private static final String INCOMING_CALL_TIMEOUT_SECS_TAG = "IncomingCallTimeoutSecs";
    private static final String ITEM_TAG = "Item";
    private static final String KEEP_ALIVE_TAG = "KeepAlive";
    private static final String KEY_INFO_TAG = "KeyInfo";
    private static final String KEY_TYPE_TAG = "KeyType";
    private static final String LAST_NAME_TAG = "LastName";
    private static final String LATEST_ALARM_LIST_TAG = "LatestAlarmList";
    private static final String LATEST_ALARM_TAG = "LatestAlarm";
    private static final String MELOGIN_RESPONSE_TAG = "MELoginResponse";
    private static final String MESSAGE_ID_TAG = "MessageID";
    private static final String MOBILE_PHONE_TAG = "MobilePhone";
    private static final String NAME_TAG = "Name";
    private static final String PERSON_INFO_LIST_TAG = "PersonInfoList";
    private static final String PERSON_INFO_TAG = "PersonInfo";
    private static final String PERSON_KEY_TAG = "PersonKey";
    private static final String PERSONNEL_ID_TAG = "PersonnelID";
    private static final String PERSONNEL_SCHEDULE_TAG = "PersonnelSchedule";
    private static final String PERSONNEL_TAG = "Personnel";
    private static final String PHONE_NO_TAG = "PhoneNo";
    private static final String PROTOCOL_VERSION_TAG = "ProtocolVersion";
    private static final String ROUTE_DESCRIPTION_TAG = "RouteDescription";
    private static final String SCHEDULE_VISIT_TAG = "ScheduleVisit";
    private static final String SERVICE_ID_TAG = "ServiceID";
    private static final String SERVICE_LIST_TAG = "ServiceList";
    private static final String SERVICE_NAME_TAG = "ServiceName";
    private static final String SERVICE_TAG = "Service";
    private static final String SSN_TAG = "SSN";
    private static final String START_DATE_TIME_TAG = "StartDateTime";
    private static final String STATUS_TAG = "Status";
    private static final String TEAM_ID_TAG = "TeamID";
    private static final String TEAM_LIST_TAG = "TeamList";
    private static final String TEAM_TAG = "Team";
    private static final String TESLIST_TAG = "TESList";
    private static final String TEXT_TAG = "Text";
    private static final String TYPE_TAG = "Type";
    private static final String USER_INFORMATION_LIST_TAG = "UserInformationList";
    private static final String USER_INFORMATION_TAG = "UserInformation";
    private static final String USER_NAME_TAG = "UserName";
    private static final String VALUE_TAG = "Value";
    private static final String VISIT_NAME_TAG = "VisitName";
    private static final String VISIT_TAG = "Visit";
    private static final String ZIP_CODE_TAG = "ZipCode";
    private static final String DATA_RESPONSE_TAG = "DataResponse";

    /**
     * Sender details of an AlarmMessage are copied as plain strings into AlarmInfo. The port is
     * kept as text, not converted to a number.
     */
    private static final String SENDER_ID = "SenderID";
    private static final String SENDER_IP = "SenderIP";
    private static final String SENDER_PORT = "SenderPort";
    private static final String MAX_TIME_MESSAGE = "MaxTimeMessage";
    private static final String OPERATOR_NR = "OperatorNo";

    /**
     * Login settings read as integers. A value that is not a whole number leaves the matching
     * LoginResponse field as it was.
     */
    private static final String KEYLOCK_TIMEOUT_TAG = "KeyLockTimeout";
    private static final String REQUEST_TIMEOUT_TAG = "RequestTimeout";
    private static final String REQUEST_MAX_RETRY_COUNT_TAG = "RequestMaxRetryCount";

    private static final String TIME_TO_STORE_FINISHED_VISITS_TAG = "TimeToStoreFinishedVisits";

    // Call Finished Confirmation
    private static final String CALL_FINISHED_CONFIRMATION_ENABLED_TAG = "CallFinishedConfirmationEnabled";

    private static final String REQUIRED_APP_VER_TAG = "RequiredAppVersion";
    private static final String REQUIRED_APP_URL_TAG = "RequiredAppUrl";

    private static final String HAS_CALBEVEL_LOCK_TAG = "HasCalbevelLock";

    private static final String MONITOR_REMINDER_TIMEOUT_TAG = "MonitorReminderTimeout";
    private static final String KEEP_ALIVE_TIMEOUT_TAG = "KeepAliveTimeout";

    private static final String SHOW_KEY_NO_IN_VISIT_LIST_TAG = "ShowKeyNoInVisitList";
    private static final String NEXT_PLANNED_VISIT_TAG = "NextPlannedVisit";

    /**
     * Creates a new instance of the XmlReader class by inflating it from a specified resource.
     *
     * @param bytes The compressed content to use when creating the reader.
     * @throws IOException
     */
    public SttXmlParser(byte[] bytes) throws IOException {
        // The bytes are gzip-decompressed and decoded as UTF-8 before the reader sees them, so the
        // array must hold gzip data rather than plain XML.
        super(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(bytes)), "UTF-8"));

    }

    /**
     * Creates a new instance of the XmlReader class by inflating it from a specified resource.
     *
     * @param bytes  The compressed content to use when creating the reader.
     * @param length The number of bytes of the compressed data.
     * @throws IOException
     */
    public SttXmlParser(byte[] bytes, int length) throws IOException {
        // Only the first length bytes are read. A larger reused receive buffer can therefore be
        // passed, together with the count of bytes actually filled.
        super(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(bytes, 0, length)), "UTF-8"));
    }

    /**
     * Advances to the next tag in the stack and returns the value of the text in it.
     *
     * @param tagName the tag to match.
     * @return the text in the tag
     * @throws IOException
     */
    public String nextTextTag(String tagName) throws IOException {
        // The wanted element must be the very next tag, since nothing is skipped and a different
        // element fails the start-tag check. Callers use this to consume leading elements of fixed
        // order, as parseError does with MessageID, DateTime and Status.
        nextTag();
        require(START_TAG, tagName);
        String result = readText();
        require(END_TAG, tagName);
        return result;
    }

    AlarmInfo parseAlarmMessage() throws Exception {
        AlarmInfo message = new AlarmInfo();
        // No child of AlarmMessage sets status, so every alarm parsed here starts as Unhandled.
        message.status = "Unhandled";
        require(START_TAG, ALARM_MESSAGE_TAG);
        // The registration time is the device clock at the moment of parsing, not a value taken
        // from the message.
        message.timeRegistered = CalendarUtil.getTime();
        // Children may come in any order. Each recognised one overwrites its field, so a repeated
        // element keeps its last value.
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (ALARM_NR_TAG.equals(tagName)) {
                message.alarmNr = readText();
            } else if (ALARM_CODE_TAG.equals(tagName)) {
                message.alarmCode = readText();
            } else if (ALARM_TYPE_DESCRIPTION_TAG.equals(tagName)) {
                message.alarmTypeDescription = readText();
            } else if (ALARM_MESSAGE.equals(tagName)) {
                message.message = readText();
            } else if (SENDER_ID.equals(tagName)) {
                message.senderId = readText();
            } else if (SENDER_IP.equals(tagName)) {
                message.senderIpAddress = readText();
            } else if (SENDER_PORT.equals(tagName)) {
                message.senderPort = readText();
            } else if (MAX_TIME_MESSAGE.equals(tagName)) {
                message.maxTimeMessage = readText();
            } else if (OPERATOR_NR.equals(tagName)) {
                message.operatorNo = readText();
            } else if (VOICE_ALARM_TAG.equals(tagName)) {
                String isVoice = readText();
                // The comparison ignores case, so "TRUE" or "True" give true. Any other text,
                // including "1" or "yes", gives false.
                message.voiceAlarm = "true".equals(isVoice.toLowerCase());
            } else if (PERSON_INFO_TAG.equals(tagName)) {
                PersonInfo patient = parsePersonInfo();
                message.setPersonInfo(patient);
            } else if (TESLIST_TAG.equals(tagName)) {
                // TES items are converted to Service objects: itemId becomes id, itemText becomes
                // name, and type is left unset. For example, an Item with ID 7 and Text "Fall"
                // becomes a Service with id "7" and name "Fall". The new vector is presized to the
                // item count.
                Vector oldStyleServices = parseTesList();
                message.serviceList = new Vector(oldStyleServices.size());
                for (int i = 0; i < oldStyleServices.size(); i++) {
                    Service service = new Service();
                    TesListItem item = (TesListItem) oldStyleServices.elementAt(i);
                    service.id = item.itemId;
                    service.name = item.itemText;
                    message.serviceList.addElement(service);
                }
            } else if (LATEST_ALARM_LIST_TAG.equals(tagName)) {
                message.latestAlarms = parseLatestAlarmList();
            } else if (LATEST_VISIT_LIST_TAG.equals(tagName)) {
                // Both visit lists use parseVisitList, which never checks the list element's own
                // name. It returns while on the list's end tag, so the next nextTag of this loop
                // moves on to the following sibling.
                message.latestVisits = parseVisitList();
            } else if (NEXT_VISIT_LIST_TAG.equals(tagName)) {
                message.plannedVisits = parseVisitList();
            } else {
                skipTag();
            }
        }
        require(END_TAG, ALARM_MESSAGE_TAG);
        return message;
    }

    AlarmStatusMessage parseAlarmStatus() throws Exception {
        // Only alarm number, alarm code and status text are kept. Unlike parseAlarmMessage, status
        // comes straight from the message with no preset value.
        AlarmStatusMessage message = new AlarmStatusMessage();
        require(START_TAG, ALARM_STATUS_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (ALARM_NR_TAG.equals(tagName)) {
                message.alarmNo = readText();
            } else if (ALARM_CODE_TAG.equals(tagName)) {
                message.alarmCode = readText();
            } else if (STATUS_TAG.equals(tagName)) {
                message.status = readText();
            } else {
                skipTag();
            }
        }
        require(END_TAG, ALARM_STATUS_TAG);
        return message;
    }

    public Object parseData() throws Exception {
        // The reader is not advanced here, so it must already sit on the root start tag. The
        // return type depends on the root element: LoginResponse, AlarmInfo, AlarmStatusMessage, a
        // Vector of user name Strings, whatever parseDataResponse returns, or null.
        String tagName = getName();
        Object result = null;
        if (MELOGIN_RESPONSE_TAG.equals(tagName)) {
            result = parseLoginResponse();
        } else if (ALARM_MESSAGE_TAG.equals(tagName)) {
            result = parseAlarmMessage();
        } else if (ALARM_STATUS_TAG.equals(tagName)) {
            result = parseAlarmStatus();
        } else if (KEEP_ALIVE_TAG.equals(tagName)) {
            // The KeepAlive result is not stored, so result stays null, just as for an unknown
            // root. The return value alone cannot tell these two apart.
            parseKeepAlive();
        } else if (USER_INFORMATION_LIST_TAG.equals(tagName)) {
            result = parseUserList();
        } else if (DATA_RESPONSE_TAG.equals(tagName)) {
            result = parseDataResponse();
        } else {
            skipTag();
        }
        return result;
    }

    public Object parseDataResponse() throws Exception {
        require(START_TAG, DATA_RESPONSE_TAG);
        // Collects one entry per recognised section, in document order. Unknown sections are
        // skipped and add nothing.
        Vector result = new Vector();

        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (TESLIST_TAG.equals(tagName)) {
                result.addElement(parseTesList());
            } else if (PERSON_INFO_LIST_TAG.equals(tagName)) {
                result.addElement(parsePersonInfoList());
            } else if (TEAM_LIST_TAG.equals(tagName)) {
                result.addElement(parseTeamList());
            } else if (PERSONNEL_SCHEDULE_TAG.equals(tagName)) {
                result.addElement(parsePersonnelSchedule());
            } else {
                skipTag();
            }
        }
        require(END_TAG, DATA_RESPONSE_TAG);
        // The result shape is collapsed: no sections give null, one section gives that section's
        // own value, and more give a Vector of section values. For example, a response with only a
        // TeamList returns the Vector of Team, while TESList plus TeamList returns a Vector
        // holding two Vectors. Every section value is itself a Vector, so the type alone does not
        // tell one section from several.
        if (result.size() == 0) {
            return null;
        }
        if (result.size() == 1) {
            return result.elementAt(0);
        }
        return result;
    }

    public String parseError() throws Exception {
        require(START_TAG, ERROR_TAG);
        // MessageID and DateTime are read only to move past them. The text of Status is what this
        // method returns as the error message.
        nextTextTag(MESSAGE_ID_TAG);
        nextTextTag(DATE_TIME_TAG);
        String errorMsg = nextTextTag(STATUS_TAG);
        // the <Error> tag might contain the original request;
        // just advance to the end tag.
        while (nextTag() == START_TAG) {
            skipTag();
        }
        require(END_TAG, ERROR_TAG);
        return errorMsg;
    }

    void parseKeepAlive() throws Exception {
        require(START_TAG, KEEP_ALIVE_TAG);
        // A single advance must land on KeepAlive's own end tag, so only an empty element passes.
        // A child element at that point would fail the end-tag check.
        nextTag();
        require(END_TAG, KEEP_ALIVE_TAG);
    }

    LatestAlarm parseLatestAlarm() throws Exception {
        LatestAlarm latestAlarm = new LatestAlarm();
        require(START_TAG, LATEST_ALARM_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (DATE_TIME_TAG.equals(tagName)) {
                // The text is converted by CalendarUtil.parseDate, so the accepted date format is
                // whatever that method handles.
                latestAlarm.dateTime = CalendarUtil.parseDate(readText());
            } else if (ALARM_TYPE_TAG.equals(tagName)) {
                latestAlarm.alarmType = readText();
            } else if (ALARM_REASON_TAG.equals(tagName)) {
                latestAlarm.alarmReason = readText();
            } else if (ACTION_TAG.equals(tagName)) {
                // The actions vector is created on the first Action, so it stays null when the
                // alarm has none. Each Action appends its text in order, so repeats are kept here,
                // unlike the other fields.
                if (latestAlarm.actions == null) {
                    latestAlarm.actions = new Vector();
                }
                latestAlarm.actions.addElement(readText());
            } else if (PERSONNEL_TAG.equals(getName())) {
                latestAlarm.personnel = parsePersonnel();
            } else {
                skipTag();
            }

        }
        require(END_TAG, LATEST_ALARM_TAG);
        return latestAlarm;
    }

    Vector parseLatestAlarmList() throws Exception {
        Vector latestAlarmList = new Vector();
        require(START_TAG, LATEST_ALARM_LIST_TAG);
        // The first child must be AlarmCode, and its text is dropped. Every later child goes to
        // parseLatestAlarm, which checks for a LatestAlarm start tag, because this loop has no
        // skip branch.
        nextTextTag(ALARM_CODE_TAG);
        while (nextTag() == START_TAG) {
            latestAlarmList.addElement(parseLatestAlarm());
        }
        require(END_TAG, LATEST_ALARM_LIST_TAG);
        return latestAlarmList;
    }

    LoginResponse parseLoginResponse() throws Exception {
        LoginResponse response = new LoginResponse();
        // A response with no Status element therefore reads as a failed login rather than leaving
        // status null.
        response.status = "BadCredentials"; // OBS! Initialized to bad credentials
        response.incomingCallTimeout = SessionSettings.DEFAULT_INCOMING_CALL_TIMEOUT; // OBS! Initialized to a default timeout
        require(START_TAG, MELOGIN_RESPONSE_TAG);
        // Numeric settings all follow one pattern: a parse failure is caught and the field keeps
        // its earlier value. That is the preset default for incomingCallTimeout and whatever
        // LoginResponse starts with for the others. Boolean settings catch any Exception in the
        // same way.
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (STATUS_TAG.equals(tagName)) {
                response.status = readText();
            } else if (PROTOCOL_VERSION_TAG.equals(tagName)) {
                readText(); // ignored for the moment.
            } else if (INCOMING_CALL_TIMEOUT_SECS_TAG.equals(tagName)) {
                try {
                    // For example, "30" sets 30, while "30s" or an empty text throws
                    // NumberFormatException and the preset default stays.
                    response.incomingCallTimeout = Integer.parseInt(readText());
                } catch (NumberFormatException nfe) {
                    // ignored, keep default value.
                }
            } else if (MONITOR_REMINDER_TIMEOUT_TAG.equals(tagName)) {
                try {
                    response.monitorReminderTimeout = Integer.parseInt(readText());
                } catch (NumberFormatException nfe) {
                    // ignored, keep default value
                }
            } else if (APPLICATION_TAG.equals(tagName)) {
                response.application = readText();
            } else if (PERSONNEL_ID_TAG.equals(tagName)) {
                response.personnelId = readText();
            } else if (KEYLOCK_TIMEOUT_TAG.equals(tagName)) {
                try {
                    response.keyLockTimeout = Integer.parseInt(readText());
                } catch (NumberFormatException e) {
                    // ignored, keep default value.
                }
            } else if (REQUEST_TIMEOUT_TAG.equals(tagName)) {
                try {
                    response.requestTimeout = Integer.parseInt(readText());
                } catch (NumberFormatException e) {
                    // ignored, keep default value.
                }
            } else if (REQUEST_MAX_RETRY_COUNT_TAG.equals(tagName)) {
                try {
                    response.requestMaxRetryCount = Integer.parseInt(readText());
                } catch (NumberFormatException e) {
                    // ignored, keep default value.
                }
            } else if (TIME_TO_STORE_FINISHED_VISITS_TAG.equals(tagName)) {
                try {
                    response.timeToStoreFinishedVisits = Integer.parseInt(readText());
                } catch (NumberFormatException e) {
                    // ignored, keep default value.
                }
            } else if (KEEP_ALIVE_TIMEOUT_TAG.equals(tagName)) {
                try {
                    response.keepAliveTimeout = Integer.parseInt(readText());
                } catch (NumberFormatException e) {
                    // ignored, keep default value.
                }
            } else if (CALL_FINISHED_CONFIRMATION_ENABLED_TAG.equals(tagName)) {
                try {
                    response.callFinishedConfirmationEnabled = BooleanUtil.parseBoolean(readText());
                } catch (Exception e) {
                    // Skip bad input
                }
            } else if (AUTO_RESTART_ENABLED_TAG.equals(tagName)) {
                try {
                    response.autoRestartEnabled = BooleanUtil.parseBoolean(readText());
                } catch (Exception e) {
                    // Skip bad input
                }
            } else if (REQUIRED_APP_VER_TAG.equals(tagName)) {
                response.requiredAppVersion = readText();
            } else if (REQUIRED_APP_URL_TAG.equals(tagName)) {
                response.requiredAppUrl = readText();
            } else if (SHOW_KEY_NO_IN_VISIT_LIST_TAG.equals(tagName)) {
                try {
                    response.showKeyNoInVisitList = BooleanUtil.parseBoolean(readText());
                } catch (Exception e) {
                    // Skip bad input
                }
            } else {
                skipTag();
            }
        }
        require(END_TAG, MELOGIN_RESPONSE_TAG);
        return response;
    }

    PersonInfo parsePersonInfo() throws IOException {
        // Fills a PersonInfo from its children in any order. Unknown children are skipped and
        // absent ones leave their fields unset.
        PersonInfo patientInfo = new PersonInfo();
        require(START_TAG, PERSON_INFO_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (FIRST_NAME_TAG.equals(tagName)) {
                patientInfo.firstName = readText();
            } else if (LAST_NAME_TAG.equals(tagName)) {
                patientInfo.lastName = readText();
            } else if (ADDRESS_TAG.equals(tagName)) {
                patientInfo.address = readText();
            } else if (ZIP_CODE_TAG.equals(tagName)) {
                patientInfo.zipCode = readText();
            } else if (CITY_TAG.equals(tagName)) {
                patientInfo.city = readText();
            } else if (DOOR_CODE_TAG.equals(tagName)) {
                patientInfo.doorCode = readText();
            } else if (KEY_INFO_TAG.equals(tagName)) {
                patientInfo.keyInfo = readText();
            } else if (PHONE_NO_TAG.equals(tagName)) {
                patientInfo.phoneNo = readText();
            } else if (HEALTH_INFORMATION_TAG.equals(tagName)) {
                // The HealthInformation element is stored in importantNotes.
                patientInfo.importantNotes = readText();
            } else if (ROUTE_DESCRIPTION_TAG.equals(tagName)) {
                patientInfo.routeDescription = readText();
            } else if ("RFID".equals(tagName)) {
                // RFID is matched by a literal name rather than a constant, and its text is kept
                // as given.
                patientInfo.rfid = readText();
            } else if (PERSON_KEY_TAG.equals(tagName)) {
                // PersonKey is a nested element, and parsePersonKey writes ssn and id directly
                // into this same object.
                parsePersonKey(patientInfo);
            } else if (HAS_CALBEVEL_LOCK_TAG.equals(tagName)) {
                // This branch has no catch, unlike the boolean settings in parseLoginResponse. Any
                // exception from BooleanUtil.parseBoolean propagates out of the whole parse.
                patientInfo.hasCalbevelLock = BooleanUtil.parseBoolean(readText());
            } else {
                skipTag();
            }
        }
        require(END_TAG, PERSON_INFO_TAG);
        return patientInfo;
    }
    
    
    Vector parsePersonInfoList() throws IOException {
        Vector list = new Vector();
        require(START_TAG, PERSON_INFO_LIST_TAG);
        // Every child must be PersonInfo, since parsePersonInfo checks its start tag and this loop
        // has no skip branch.
        while (nextTag() == START_TAG) {
            list.addElement(parsePersonInfo());
        }
        require(END_TAG, PERSON_INFO_LIST_TAG);
        return list;
    }


    /**
     * Writes ssn and id into the given object. AlarmCode and KeyType are read only to move past
     * them, and other children are skipped.
     */
    void parsePersonKey(PersonInfo patientInfo) throws IOException {
        require(START_TAG, PERSON_KEY_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (ALARM_CODE_TAG.equals(tagName)) {
                readText();
            } else if (SSN_TAG.equals(tagName)) {
                patientInfo.ssn = readText();
            } else if (KEY_TYPE_TAG.equals(tagName)) {
                readText();
            } else if (ID_TAG.equals(tagName)) {
                patientInfo.id = readText();
            } else {
                skipTag();
            }
        }
        require(END_TAG, PERSON_KEY_TAG);
    }

    Personnel parsePersonnel() throws IOException {
        // Only first name, last name and mobile phone are taken from a Personnel element.
        Personnel p = new Personnel();
        require(START_TAG, PERSONNEL_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (FIRST_NAME_TAG.equals(tagName)) {
                p.firstName = readText();
            } else if (LAST_NAME_TAG.equals(tagName)) {
                p.lastName = readText();
            } else if (MOBILE_PHONE_TAG.equals(tagName)) {
                p.phoneNumber = readText();
            } else {
                skipTag();
            }
        }
        require(END_TAG, PERSONNEL_TAG);
        return p;
    }

    Vector parsePersonnelSchedule() throws IOException {
        Vector list = new Vector();
        require(START_TAG, PERSONNEL_SCHEDULE_TAG);
        // The reader moves to the first child, which must be Personnel because parsePersonnel
        // checks its start tag.
        nextTag();
        Personnel personnel = parsePersonnel();
        // The remaining children fill one list in document order, so its elements are a mix of
        // Visit and PersonnelActivity objects.
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (SCHEDULE_VISIT_TAG.equals(tagName)) {
                Visit v = parseScheduledVisit();
                list.addElement(v);
            } else if (PERSONNEL_ACTIVITY.equals(tagName)) {
                PersonnelActivity a = parsePersonnelActivity();
                list.addElement(a);
            } else {
                skipTag();
            }
        }
        require(END_TAG, PERSONNEL_SCHEDULE_TAG);
        return list;
    }

    PersonnelActivity parsePersonnelActivity() throws IOException {
        PersonnelActivity a = new PersonnelActivity();
        require(START_TAG, PERSONNEL_ACTIVITY);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (ACTIVITY_NAME.equals(tagName)) {
                a.name = readText();
            } else if (DESCRIPTION_TAG.equals(tagName)) {
                a.description = readText();
            } else if (START_DATE_TIME_TAG.equals(tagName)) {
                a.startTime = CalendarUtil.parseDate(readText());
            } else if (DURATION_TAG.equals(tagName)) {
                try {
                    // A Duration that is not a whole number becomes 0 instead of failing the
                    // parse.
                    a.expectedDuration = Integer.parseInt(readText());
                } catch (NumberFormatException e) {
                    a.expectedDuration = 0;
                }
            } else {
                skipTag();
            }
        }
        require(END_TAG, PERSONNEL_ACTIVITY);
        return a;
    }

    Visit parseScheduledVisit() throws IOException {
        Visit v = new Visit();
        require(START_TAG, SCHEDULE_VISIT_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (PERSON_INFO_TAG.equals(tagName)) {
                v.setPersonInfo(parsePersonInfo());
            } else if (VISIT_NAME_TAG.equals(tagName)) {
                v.name = readText();
            } else if (VISIT_ID.equals(tagName)) {
                v.id = readText();
            } else if (DESCRIPTION_TAG.equals(tagName)) {
                v.description = readText();
            } else if (START_DATE_TIME_TAG.equals(tagName)) {
                v.startTime = CalendarUtil.parseDate(readText());
            } else if (DURATION_TAG.equals(tagName)) {
                // Same rule as for activities: a non-numeric Duration becomes 0.
                try {
                    v.expectedDuration = Integer.parseInt(readText());
                } catch (NumberFormatException e) {
                    v.expectedDuration = 0;
                }
            } else if (NEXT_PLANNED_VISIT_TAG.equals(tagName)) {
                // A failure while parsing NextPlannedVisit is printed and leaves nextPlannedVisit
                // unset instead of ending the schedule parse.
                try {
                    v.nextPlannedVisit = parseNextPlannedVisit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (SERVICE_LIST_TAG.equals(tagName)) {
                // Here plannedServices comes from full Service elements. parseVisit fills the same
                // field from an ActionList, where only names are known.
                v.plannedServices = parseServiceList();
            } else {
                skipTag();
            }
        }
        require(END_TAG, SCHEDULE_VISIT_TAG);
        return v;
    }

    Service parseAction() throws IOException {
        Service s = new Service();
        require(START_TAG, ACTION_TAG);
        // An Action holds only text, which becomes the Service name. Id and type stay unset.
        s.name = readText();
        require(END_TAG, ACTION_TAG);
        return s;
    }

    Service parseService() throws IOException {
        Service s = new Service();
        require(START_TAG, SERVICE_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            // Type, ServiceID and ServiceName may appear in any order, and unknown children are
            // skipped.
            if (TYPE_TAG.equals(tagName)) {
                s.type = readText();
            } else if (SERVICE_ID_TAG.equals(tagName)) {
                s.id = readText();
            } else if (SERVICE_NAME_TAG.equals(tagName)) {
                s.name = readText();
            } else {
                skipTag();
            }
        }
        require(END_TAG, SERVICE_TAG);
        return s;
    }

    Vector parseServiceList() throws IOException {
        Vector list = new Vector();
        require(START_TAG, SERVICE_LIST_TAG);
        // Every child must be Service, because parseService checks its start tag and nothing is
        // skipped here.
        while (nextTag() == START_TAG) {
            list.addElement(parseService());
        }
        require(END_TAG, SERVICE_LIST_TAG);
        return list;
    }

    Vector parseActionList() throws IOException {
        Vector list = new Vector();
        require(START_TAG, ACTION_LIST_TAG);
        // Every child must be Action, because parseAction checks its start tag and nothing is
        // skipped here.
        while (nextTag() == START_TAG) {
            list.addElement(parseAction());
        }
        require(END_TAG, ACTION_LIST_TAG);
        return list;
    }

    Team parseTeam() throws IOException {
        // Only the team ID and name are kept from a Team element.
        Team team = new Team();
        require(START_TAG, TEAM_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (TEAM_ID_TAG.equals(tagName)) {
                team.id = readText();
            } else if (NAME_TAG.equals(tagName)) {
                team.name = readText();
            } else {
                skipTag();
            }
        }
        require(END_TAG, TEAM_TAG);
        return team;
    }

    Vector parseTeamList() throws IOException {
        Vector list = new Vector();
        require(START_TAG, TEAM_LIST_TAG);
        // The leading PersonnelID is consumed and dropped. Only the Team elements after it end up
        // in the list.
        nextTextTag(PERSONNEL_ID_TAG);
        while (nextTag() == START_TAG) {
            list.addElement(parseTeam());
        }
        require(END_TAG, TEAM_LIST_TAG);
        return list;
    }

    Vector parseTesList() throws Exception {
        require(START_TAG, TESLIST_TAG);
        Vector list = new Vector();
        // The leading Value is consumed and dropped, and each following child must be an Item.
        nextTextTag(VALUE_TAG);
        while (nextTag() == START_TAG) {
            list.addElement(parseTesListItem());
        }
        require(END_TAG, TESLIST_TAG);
        return list;
    }

    /**
     * Parses a TES reason item from the document.
     *
     * @return the list item.
     * @throws Exception
     */
    TesListItem parseTesListItem() throws Exception {
        // Reads the ID and Text of one Item in any order. Other children are skipped.
        TesListItem reason = new TesListItem();
        require(START_TAG, ITEM_TAG);
        while (nextTag() == START_TAG) {
            String name = getName();
            if (ID_TAG.equals(name)) {
                reason.itemId = readText();
            } else if (TEXT_TAG.equals(name)) {
                reason.itemText = readText();
            } else {
                skipTag();
            }
        }
        require(END_TAG, ITEM_TAG);
        return reason;
    }

    String parseUser() throws Exception {
        require(START_TAG, USER_INFORMATION_TAG);
        // UserName must be the first child, and the rest of the element is skipped. The list built
        // by parseUserList therefore holds only user name Strings.
        String result = nextTextTag(USER_NAME_TAG);
        while (nextTag() == START_TAG) { //skip rest of tag
            skipTag();
        }
        require(END_TAG, USER_INFORMATION_TAG);
        return result;
    }

    Vector parseUserList() throws Exception {
        Vector userList = new Vector();
        require(START_TAG, USER_INFORMATION_LIST_TAG);
        while (nextTag() == START_TAG) {
            userList.addElement(parseUser());
        }
        require(END_TAG, USER_INFORMATION_LIST_TAG);
        return userList;
    }

    Visit parseVisit() throws Exception {
        Visit v = new Visit();
        require(START_TAG, VISIT_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (DATE_TIME_TAG.equals(tagName)) {
                // Here DateTime supplies startTime, whereas scheduled visits take it from
                // StartDateTime.
                v.startTime = CalendarUtil.parseDate(readText());
            } else if (VISIT_NAME_TAG.equals(tagName)) {
                v.name = readText();
            } else if (DESCRIPTION_TAG.equals(tagName)) {
                v.description = readText();
            } else if (ACTION_LIST_TAG.equals(tagName)) {
                // Services built from an ActionList carry only a name.
                v.plannedServices = parseActionList();
            } else if (PERSONNEL_TAG.equals(tagName)) {
                v.personnel = parsePersonnel();
            } else if (NEXT_VISIT_TAG.equals(tagName)) {
                // NextVisit is parsed into a NextVisitInfo whose personnel is plain text, unlike
                // the nested Personnel element of the visit itself.
                v.nextPlannedVisit = parseNextVisit();
            } else {
                skipTag();
            }
        }
        require(END_TAG, VISIT_TAG);
        return v;
    }

    private NextVisitInfo parseNextVisit() throws Exception {
        // Reads DateTime, VisitName and Personnel. Personnel is taken as text here, not as a
        // nested Personnel element.
        NextVisitInfo v = new NextVisitInfo();
        require(START_TAG, NEXT_VISIT_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (DATE_TIME_TAG.equals(tagName)) {
                v.startTime = CalendarUtil.parseDate(readText());
            } else if (VISIT_NAME_TAG.equals(tagName)) {
                v.name = readText();
            } else if (PERSONNEL_TAG.equals(tagName)) {
                v.personnel = readText();
            } else {
                skipTag();
            }
        }
        require(END_TAG, NEXT_VISIT_TAG);
        return v;
    }
    
    private NextVisitInfo parseNextPlannedVisit() throws Exception {
        // Has the same body as parseNextVisit but expects the NextPlannedVisit element, which
        // appears inside ScheduleVisit.
        NextVisitInfo v = new NextVisitInfo();
        require(START_TAG, NEXT_PLANNED_VISIT_TAG);
        while (nextTag() == START_TAG) {
            String tagName = getName();
            if (DATE_TIME_TAG.equals(tagName)) {
                v.startTime = CalendarUtil.parseDate(readText());
            } else if (VISIT_NAME_TAG.equals(tagName)) {
                v.name = readText();
            } else if (PERSONNEL_TAG.equals(tagName)) {
                v.personnel = readText();
            } else {
                skipTag();
            }
        }
        require(END_TAG, NEXT_PLANNED_VISIT_TAG);
        return v;
    }

    Vector parseVisitList() throws Exception {
        Vector visitList = new Vector();
        // Called while on the list's start tag. This advance moves to the first child, which must
        // be the leading alarm code or person key.
        nextTag();
        // The visit list is preceded with either a alarm code or a person key,
        // which we ignore.
        if (ALARM_CODE_TAG.equals(getName())) {
            // Skipping alarm code.
            readText();
        } else {
            // A dummy PersonInfo is created only so parsePersonKey can skip
            // to the end of the person key element before the visits.
            parsePersonKey(new PersonInfo());
        }
        // Each remaining child must be a Visit. The loop stops on the list's end tag, which is
        // left for the caller, so one method serves both LatestVisitList and NextVisitList.
        while (nextTag() == START_TAG) {
            visitList.addElement(parseVisit());
        }
        // No end-tag check is made here. The caller's next nextTag moves past the list's end tag.
        return visitList;
    }
}
