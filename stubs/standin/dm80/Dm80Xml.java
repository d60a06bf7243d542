/*
 * Stands in for the DM80 alarm and visit server: writes the Data elements
 * it sends to the phone from its data file and its own state.
 */
package standin.dm80;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Dm80Xml {

    /** Wire format of DateTime, StartDateTime (util.CalendarUtil reads and writes the same). */
    static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String[] PERSON_TAGS = {"FirstName", "LastName", "Address", "ZipCode",
        "City", "DoorCode", "KeyInfo", "PhoneNo", "HealthInformation", "RouteDescription", "RFID"};

    /** The login settings sent after Application, each the user's own or else [settings]'s. */
    private static final String[] LOGIN_TAGS = {"ProtocolVersion", "IncomingCallTimeoutSecs",
        "MonitorReminderTimeout", "KeyLockTimeout", "RequestTimeout", "RequestMaxRetryCount",
        "TimeToStoreFinishedVisits", "KeepAliveTimeout", "CallFinishedConfirmationEnabled",
        "AutoRestartEnabled", "ShowKeyNoInVisitList", "RequiredAppVersion", "RequiredAppUrl"};

    private Dm80Xml() {
    }

    static String format(Date d) {
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(d);
    }

    /** A data file time: "HH:mm" is today, else "yyyy-MM-dd HH:mm:ss". */
    static Date parseTime(String s) {
        LocalDateTime t = s.length() <= 5 ? LocalDate.now().atTime(LocalTime.parse(s))
                : LocalDateTime.parse(s, DateTimeFormatter.ofPattern(DATE_TIME_FORMAT));
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Appends &lt;name&gt;value&lt;/name&gt;, nothing for a null value. */
    static StringBuilder tag(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
        return sb;
    }

    /** The envelope: Post, Response, Ack or Nack with MessageID and DateTime first. */
    static String envelope(String root, String msgId, String data) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>");
        sb.append('<').append(root).append('>');
        tag(sb, "MessageID", msgId);
        tag(sb, "DateTime", format(new Date()));
        if (data != null) {
            sb.append("<Data>").append(data).append("</Data>");
        }
        return sb.append("</").append(root).append('>').toString();
    }

    static String error(String msgId, String text) {
        return envelope("Error", msgId, null).replace("</Error>", tag(new StringBuilder(), "Status", text) + "</Error>");
    }

    static String loginResponse(Dm80Data data, Map<String, String> user, String status) {
        StringBuilder sb = new StringBuilder("<MELoginResponse>");
        tag(sb, "Status", status);
        if (user != null) {
            tag(sb, "PersonnelID", user.get("PersonnelID"));
            String app = user.getOrDefault("Application", data.settings().get("Application"));
            tag(sb, "Application", app);
            for (String key : LOGIN_TAGS) {
                tag(sb, key, user.getOrDefault(key, data.settings().get(key)));
            }
        }
        return sb.append("</MELoginResponse>").toString();
    }

    static String tesList(Dm80Data data, String category) {
        StringBuilder sb = new StringBuilder("<TESList>");
        tag(sb, "Value", category);
        Map<String, String> items = data.get("tes", category);
        if (items != null) {
            for (Map.Entry<String, String> e : items.entrySet()) {
                if (!e.getKey().equals("id")) {
                    sb.append("<Item>");
                    tag(tag(sb, "ID", e.getKey()), "Text", e.getValue());
                    sb.append("</Item>");
                }
            }
        }
        return sb.append("</TESList>").toString();
    }

    static String teamList(Dm80Data data, String personnelId) {
        StringBuilder sb = new StringBuilder("<TeamList>");
        tag(sb, "PersonnelID", personnelId);
        for (String teamId : Dm80Data.list(data.get("user", data.userByPersonnelId(personnelId)), "Teams")) {
            Map<String, String> team = data.get("team", teamId);
            sb.append("<Team>");
            tag(tag(sb, "TeamID", teamId), "Name", team != null ? team.get("Name") : teamId);
            sb.append("</Team>");
        }
        return sb.append("</TeamList>").toString();
    }

    /** Persons of the given teams (all persons if teams is null). */
    static String personInfoList(Dm80Data data, List<String> teams) {
        StringBuilder sb = new StringBuilder("<PersonInfoList>");
        for (Map<String, String> p : data.all("person").values()) {
            boolean inTeam = teams == null;
            for (String t : Dm80Data.list(p, "Teams")) {
                inTeam |= teams != null && teams.contains(t);
            }
            if (inTeam) {
                personInfo(sb, p);
            }
        }
        return sb.append("</PersonInfoList>").toString();
    }

    static void personInfo(StringBuilder sb, Map<String, String> p) {
        sb.append("<PersonInfo>");
        for (String t : PERSON_TAGS) {
            tag(sb, t, p.get(t));
        }
        sb.append("<PersonKey>");
        tag(tag(tag(tag(sb, "AlarmCode", p.get("AlarmCode")), "SSN", p.get("id")), "KeyType", p.get("KeyType")), "ID", p.get("ID"));
        sb.append("</PersonKey>");
        tag(sb, "HasCalbevelLock", p.get("HasCalbevelLock"));
        sb.append("</PersonInfo>");
    }

    static void personnel(StringBuilder sb, Map<String, String> user) {
        sb.append("<Personnel>");
        if (user != null) {
            tag(tag(tag(sb, "FirstName", user.get("FirstName")), "LastName", user.get("LastName")), "MobilePhone", user.get("MobilePhone"));
        }
        sb.append("</Personnel>");
    }

    static String fullName(Map<String, String> user) {
        return user == null ? "" : user.get("FirstName") + " " + user.get("LastName");
    }

    /** Scheduled visits, in time order, that are not yet reported ended. */
    static List<Map<String, String>> plannedVisits(Dm80Data data, Dm80StandIn server) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> v : data.all("visit").values()) {
            Dm80StandIn.VisitReport r = server.visitReports.get(v.get("id"));
            if (r == null || r.ended == null) {
                out.add(v);
            }
        }
        out.sort((a, b) -> parseTime(a.get("StartDateTime")).compareTo(parseTime(b.get("StartDateTime"))));
        return out;
    }

    static String personnelSchedule(Dm80Data data, Dm80StandIn server, String personnelId) {
        String userName = data.userByPersonnelId(personnelId);
        StringBuilder sb = new StringBuilder("<PersonnelSchedule>");
        personnel(sb, data.get("user", userName));
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> v : plannedVisits(data, server)) {
            if (v.get("User").equals(userName)) {
                items.add(v);
            }
        }
        for (Map<String, String> a : data.all("activity").values()) {
            if (a.get("User").equals(userName)) {
                items.add(a);
            }
        }
        items.sort((a, b) -> parseTime(a.get("StartDateTime")).compareTo(parseTime(b.get("StartDateTime"))));
        for (Map<String, String> item : items) {
            String start = format(parseTime(item.get("StartDateTime")));
            if (item.containsKey("ActivityName")) {
                sb.append("<PersonnelActivity>");
                tag(tag(tag(tag(sb, "ActivityName", item.get("ActivityName")), "Description", item.get("Description")),
                        "StartDateTime", start), "Duration", item.get("Duration"));
                sb.append("</PersonnelActivity>");
                continue;
            }
            sb.append("<ScheduleVisit>");
            personInfo(sb, data.get("person", item.get("Person")));
            tag(tag(tag(tag(tag(sb, "VisitName", item.get("VisitName")), "VisitID", item.get("id")),
                    "Description", item.get("Description")), "StartDateTime", start), "Duration", item.get("Duration"));
            Map<String, String> next = nextVisit(data, server, item.get("Person"), parseTime(item.get("StartDateTime")));
            if (next != null) {
                sb.append("<NextPlannedVisit>");
                tag(tag(tag(sb, "DateTime", format(parseTime(next.get("StartDateTime")))), "VisitName", next.get("VisitName")),
                        "Personnel", fullName(data.get("user", next.get("User"))));
                sb.append("</NextPlannedVisit>");
            }
            sb.append("<ServiceList>");
            for (String id : Dm80Data.list(item, "Services")) {
                sb.append("<Service>");
                tag(tag(sb, "ServiceID", id), "ServiceName", serviceName(data, id));
                sb.append("</Service>");
            }
            sb.append("</ServiceList></ScheduleVisit>");
        }
        return sb.append("</PersonnelSchedule>").toString();
    }

    /** The person's first planned visit after the given time, or null. */
    static Map<String, String> nextVisit(Dm80Data data, Dm80StandIn server, String ssn, Date after) {
        for (Map<String, String> v : plannedVisits(data, server)) {
            if (v.get("Person").equals(ssn) && parseTime(v.get("StartDateTime")).after(after)) {
                return v;
            }
        }
        return null;
    }

    static String serviceName(Dm80Data data, String id) {
        Map<String, String> services = data.get("tes", "SERVICELIST");
        return services != null && services.containsKey(id) ? services.get(id) : id;
    }

    static void actions(StringBuilder sb, Dm80Data data, List<String> serviceIds, String wrapper) {
        if (wrapper != null) {
            sb.append('<').append(wrapper).append('>');
        }
        for (String id : serviceIds) {
            tag(sb, "Action", serviceName(data, id));
        }
        if (wrapper != null) {
            sb.append("</").append(wrapper).append('>');
        }
    }

    /** The AlarmMessage pushed to the phones, with the person's history from this server's state. */
    static String alarmMessage(Dm80Data data, Dm80StandIn server, Dm80StandIn.Alarm alarm) {
        Map<String, String> p = alarm.person;
        String code = p.get("AlarmCode");
        StringBuilder sb = new StringBuilder("<AlarmMessage>");
        tag(tag(tag(tag(sb, "AlarmNr", String.valueOf(alarm.nr)), "AlarmCode", code),
                "AlarmTypeDescription", p.get("AlarmTypeDescription")), "Message", p.get("Message"));
        tag(sb, "VoiceAlarm", String.valueOf(alarm.voice));
        personInfo(sb, p);
        sb.append(tesList(data, "SERVICELIST"));
        sb.append("<LatestAlarmList>");
        tag(sb, "AlarmCode", code);
        for (Dm80StandIn.Alarm a : server.alarms) {
            if (a != alarm && a.person == p) {
                sb.append("<LatestAlarm>");
                tag(tag(sb, "DateTime", format(a.raised)), "AlarmType", p.get("AlarmTypeDescription"));
                Map<String, String> reasons = data.get("tes", "ALARM_REASON");
                tag(sb, "AlarmReason", a.reasonId == null || reasons == null ? a.reasonId : reasons.get(a.reasonId));
                Dm80StandIn.VisitReport r = server.visitReports.get(String.valueOf(a.nr));
                actions(sb, data, r != null ? r.services : new ArrayList<>(), null);
                if (a.assignedUser != null) {
                    personnel(sb, data.get("user", a.assignedUser));
                }
                sb.append("</LatestAlarm>");
            }
        }
        sb.append("</LatestAlarmList><LatestVisitList>");
        tag(sb, "AlarmCode", code);
        for (Dm80StandIn.VisitReport r : server.visitReports.values()) {
            if (p.get("id").equals(r.ssn) && r.ended != null) {
                Map<String, String> v = data.get("visit", r.visitId);
                sb.append("<Visit>");
                tag(tag(sb, "DateTime", format(r.started != null ? r.started : r.ended)), "VisitName", v != null ? v.get("VisitName") : null);
                actions(sb, data, r.services, "ActionList");
                personnel(sb, data.get("user", r.user));
                sb.append("</Visit>");
            }
        }
        sb.append("</LatestVisitList><NextVisitList>");
        tag(sb, "AlarmCode", code);
        Date now = new Date();
        for (Map<String, String> v : plannedVisits(data, server)) {
            if (v.get("Person").equals(p.get("id")) && parseTime(v.get("StartDateTime")).after(now)) {
                sb.append("<Visit>");
                tag(tag(tag(sb, "DateTime", format(parseTime(v.get("StartDateTime")))), "VisitName", v.get("VisitName")),
                        "Description", v.get("Description"));
                actions(sb, data, Dm80Data.list(v, "Services"), "ActionList");
                personnel(sb, data.get("user", v.get("User")));
                sb.append("</Visit>");
            }
        }
        return sb.append("</NextVisitList></AlarmMessage>").toString();
    }

    static String alarmStatus(Dm80StandIn.Alarm alarm, String status) {
        StringBuilder sb = new StringBuilder("<AlarmStatus>");
        tag(tag(tag(sb, "AlarmNr", String.valueOf(alarm.nr)), "AlarmCode", alarm.person.get("AlarmCode")), "Status", status);
        return sb.append("</AlarmStatus>").toString();
    }
}
