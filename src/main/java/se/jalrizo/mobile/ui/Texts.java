/*
 * Holds every user-visible text as a public static String, grouped by prefix: ALERT_ for messages,
 * progress notes and questions, CMD_ for command labels, LABEL_ for field captions, TAB_ for tab
 * names, TITLE_ for page titles and VALUE_ for texts shown in place of or beside data. Only
 * Swedish is set, straight in the field initialisers, and loadStrings leaves the fields as they
 * are. The fields are not final, so any code can replace a text at run time. A reader copies the
 * reference the field holds at that moment, so a page built before a change keeps showing the old
 * words.
 */
package se.jalrizo.mobile.ui;

/**
 * The texts the pages, alerts and commands show, in Swedish.
 * CMD_ texts become command ids (see TmCmd) and hold no '_', '(', ')' or ','.
 */
public class Texts {

    /**
     * Texts ending in three dots name work still under way (starting, loading, locking, logging
     * in, sending and so on). Those ending in a question mark, the _CONFIRMATION texts and
     * ALERT_NEW_VERSION_AVAILABLE, ask the user for a yes or no.
     */
    public static String ALERT_ALARM_ALREADY_TAKEN = "Larmet är redan taget.";
    public static String ALERT_ASSIGNED_ALARM_WAS_REVOKED = "Det tilldelade larmet har återkallats.";
    /**
     * Means "The licence key must be 16 characters long". The 16 is typed into the text, so it
     * follows no length check and must be edited by hand if the required length changes.
     */
    public static String ALERT_CALBEVEL_LICENSE_KEY_TOO_SHORT = "Licensnyckeln ska vara 16 tecken lång.";
    public static String ALERT_CALL_ASSIGNMENT_FAILED = "Samtalet kunde inte kopplas.";
    public static String ALERT_CALL_FINISHED_CONFIRMATION = "Avslutades samtalet korrekt?";
    public static String ALERT_CHOOSE_REASON = "Välj en orsak.";
    /**
     * Means "The visit has lasted less than 30 seconds. Do you want to end it?". As with the
     * licence key, the 30 is fixed in the text and does not follow any time limit kept in code.
     */
    public static String ALERT_ENDVISIT_CONFIRMATION = "Besöket har pågått kortare än 30 sekunder. Vill du avsluta det?";
    public static String ALERT_ERROR_BAD_CREDENTIALS = "Fel användarnamn eller lösenord.";
    public static String ALERT_ERROR_BAD_PHONE_NUMBER = "Telefonnumret är okänt. Kontrollera inställningarna.";
    public static String ALERT_ERROR_BAD_PROTOCOL_VERSION = "Programversionen stöds inte av servern.";
    public static String ALERT_ERROR_FAILED_LOGGING_IN = "Inloggningen misslyckades.";
    public static String ALERT_ERROR_FAILED_SENDING = "Det gick inte att skicka.";
    public static String ALERT_ERROR_FAILED_TO_GET_DATA = "Det gick inte att hämta data.";
    public static String ALERT_EXTRA_LOGGING_ENABLED = "Utökad loggning är påslagen.";
    public static String ALERT_INCOMING_CALL_FAILED = "Inget samtal kom in.";
    public static String ALERT_INITIALIZING = "Startar...";
    public static String ALERT_KEYLOCK_DISABLED = "Knapplåset är avstängt.";
    public static String ALERT_KEYLOCK_ENABLED = "Knapplåset är påslaget.";
    /**
     * Ends without punctuation, so it reads as the start of a sentence ("The tag for").
     * ALERT_NFC_TAG_DETECTED_2 starts in lower case and ends with a full stop ("has been read"),
     * so the tag's name belongs between the two. ALERT_UNKNOWN_NFC_TAG_DETECTED_1 ("Unknown tag")
     * also lacks a full stop and has the same _1 ending.
     */
    public static String ALERT_KNOWN_NFC_TAG_DETECTED_1 = "Taggen för";
    public static String ALERT_LOADING_DATA = "Hämtar data...";
    public static String ALERT_LOCKING = "Låser...";
    public static String ALERT_LOGGING_IN = "Loggar in...";
    public static String ALERT_LOGOUT_CONFIRMATION = "Vill du logga ut?";
    public static String ALERT_LOW_TAG_BATTERY = "Taggens batteri är svagt.";
    public static String ALERT_MISSING_PHONE_NUMBER = "Telefonnummer saknas.";
    public static String ALERT_MISSING_SERVICE = "Välj minst en utförd insats.";
    public static String ALERT_MONITOR_REMINDER = "Du bevakar ett larm.";
    public static String ALERT_NEW_VERSION_AVAILABLE = "En ny version finns. Vill du uppdatera nu?";
    public static String ALERT_NFC_TAG_DETECTED_2 = "har lästs.";
    public static String ALERT_NO_LOCKS_FOUND = "Inga lås hittades.";
    public static String ALERT_NO_TAGS_FOUND = "Inga taggar hittades.";
    /**
     * The key-lock texts name different keys: this one and ALERT_PRESS_TO_LOCK name the right-hand
     * key, while ALERT_PRESS_STAR_TO_UNLOCK names the * key.
     */
    public static String ALERT_PRESS_RIGHT_TO_UNLOCK = "Tryck på höger knapp för att låsa upp.";
    public static String ALERT_PRESS_STAR_TO_UNLOCK = "Knapparna är låsta. Tryck * för att låsa upp.";
    public static String ALERT_PRESS_TO_LOCK = "Tryck på höger knapp för att låsa knapparna.";
    public static String ALERT_REGISTERING_CALBEVEL = "Registrerar Calbevel...";
    public static String ALERT_RESET_STORAGE_CONFIRMATION = "Vill du radera all sparad data?";
    public static String ALERT_SEARCHING = "Söker efter lås...";
    public static String ALERT_SEARCHING_FOR_TAGS = "Söker efter taggar...";
    public static String ALERT_SENDING_DATA = "Skickar...";
    public static String ALERT_SEND_LOG_CONFIRMATION = "Vill du skicka händelseloggen?";
    public static String ALERT_STARTED_VISIT_REMINDER = "Du har ett påbörjat besök.";
    public static String ALERT_TAKING_ALARM = "Tar larmet...";
    public static String ALERT_UNKNOWN_NFC_TAG_DETECTED_1 = "Okänd tagg";
    public static String ALERT_UNLOCKING = "Låser upp...";
    public static String ALERT_UPDATING_PERSON_INFO = "Uppdaterar vårdtagare...";
    public static String ALERT_WAITING_FOR_CALL = "Väntar på samtal...";

    /**
     * If the class comment holds, changing a command text here also changes its command id, so any
     * code that tells commands apart by id has to change with it.
     */
    public static String CMD_BACK = "Tillbaka";
    public static String CMD_CALL = "Ring";
    public static String CMD_CANCEL = "Avbryt";
    public static String CMD_CLOSE = "Stäng";
    public static String CMD_EXIT = "Avsluta";
    public static String CMD_HIDE_APPLICATION = "Dölj";
    public static String CMD_LOCK = "Lås";
    public static String CMD_LOCK_DOOR = "Lås dörren";
    public static String CMD_LOGIN = "Logga in";
    public static String CMD_LOGOUT = "Logga ut";
    public static String CMD_MONITOR_ALARM = "Bevaka larm";
    /**
     * The text means "Menu", not "more".
     */
    public static String CMD_MORE = "Meny";
    public static String CMD_NEW_UNPLANNED_VISIT = "Nytt oplanerat besök";
    public static String CMD_NEXT_PLANNED_VISIT = "Nästa besök";
    public static String CMD_NO = "Nej";
    public static String CMD_READ_BARCODE = "Läs streckkod";
    public static String CMD_REJECT_ALARM = "Avvisa larm";
    public static String CMD_REPORT_EXCEPTION = "Rapportera avvikelse";
    public static String CMD_SAVE_SETTINGS = "Spara";
    public static String CMD_SEARCH_LOCKS = "Sök lås";
    public static String CMD_SEARCH_TAGS = "Sök taggar";
    public static String CMD_SELECT_PERSON = "Välj vårdtagare";
    public static String CMD_SELECT_TEAM = "Välj grupp";
    public static String CMD_SEND_VISIT = "Skicka besök";
    public static String CMD_SHOW_ABOUT = "Om";
    public static String CMD_SHOW_ALARM = "Visa larm";
    public static String CMD_SHOW_BARCODE_READER = "Streckkodsläsare";
    public static String CMD_SHOW_CALL_PAGE = "Ring upp";
    public static String CMD_SHOW_FINISHED_ALARMS = "Avslutade larm";
    public static String CMD_SHOW_FINISHED_VISITS = "Avslutade besök";
    public static String CMD_SHOW_MONITORED_ALARMS = "Bevakade larm";
    public static String CMD_SHOW_PERSON_INFO_LIST = "Vårdtagare";
    /**
     * Same text ("Show visit") as CMD_SHOW_VISIT.
     */
    public static String CMD_SHOW_PLANNED_VISIT = "Visa besök";
    public static String CMD_SHOW_PLANNED_VISITS = "Planerade besök";
    public static String CMD_SHOW_RFID = "Visa RFID";
    public static String CMD_SHOW_SETTINGS = "Inställningar";
    public static String CMD_SHOW_VISIT = "Visa besök";
    public static String CMD_SHOW_VISIT_EXCEPTION = "Avvikelse";
    public static String CMD_SIGN_ALARM = "Kvittera larm";
    public static String CMD_START_VISIT = "Starta besök";
    public static String CMD_STOP_VISIT = "Avsluta besök";
    public static String CMD_TAKE_ALARM = "Ta larm";
    public static String CMD_UNLOCK = "Lås upp";
    public static String CMD_UNLOCK_DOOR = "Lås upp dörren";
    public static String CMD_YES = "Ja";

    /**
     * Several labels repeat texts found under other prefixes, such as LABEL_LOGIN and CMD_LOGIN
     * ("Log in"), or LABEL_PLANNEDVISITS and TITLE_PLANNED_VISITS ("Planned visits"). Each is its
     * own field, so one can be reworded without the other.
     */
    public static String LABEL_ALARM_MESSAGE = "Meddelande";
    public static String LABEL_ANSWERED = "Besvarat";
    public static String LABEL_CALBEVEL_LICENSE_KEY = "Calbevel-licensnyckel";
    public static String LABEL_CHOOSE_REASON = "Välj orsak";
    public static String LABEL_CLOSED = "Avslutat";
    public static String LABEL_DOORCODE = "Portkod";
    public static String LABEL_EXCEPTION = "Avvikelse";
    public static String LABEL_HEALTHINFO = "Hälsoinformation";
    public static String LABEL_KEYINFO = "Nyckel";
    public static String LABEL_LATESTALARMS = "Senaste larm";
    public static String LABEL_LATESTVISITS = "Senaste besök";
    public static String LABEL_LOGIN = "Logga in";
    public static String LABEL_MISSED_SERVICES = "Ej utförda insatser";
    public static String LABEL_MY_PHONENUMBER = "Mitt telefonnummer";
    public static String LABEL_PASSWORD = "Lösenord";
    public static String LABEL_PERFORMED_SERVICES = "Utförda insatser";
    public static String LABEL_PLANNEDVISITS = "Planerade besök";
    public static String LABEL_PLANNED_SERVICES = "Planerade insatser";
    public static String LABEL_REGISTERED = "Registrerat";
    public static String LABEL_ROUTEDESC = "Vägbeskrivning";
    public static String LABEL_SEARCH_KEY = "Sök";
    public static String LABEL_SERVER_ADDRESS = "Serveradress";
    public static String LABEL_USERNAME = "Användarnamn";
    public static String LABEL_VERSION = "Version";
    public static String LABEL_VISIT_DESCRIPTION = "Beskrivning";

    /**
     * TAB_CANCELED_EXCEPTIONS means "Cancelled" and TAB_MISSED_REASONS means "Missed". Every tab
     * text is a single word.
     */
    public static String TAB_CANCELED_EXCEPTIONS = "Inställt";
    public static String TAB_DETAILS = "Detaljer";
    public static String TAB_INFO = "Info";
    public static String TAB_MISSED_REASONS = "Missat";
    public static String TAB_OVERVIEW = "Översikt";
    public static String TAB_PERFORMED = "Utfört";
    public static String TAB_PLAN = "Plan";
    public static String TAB_SERVICES = "Insatser";
    public static String TAB_VISITS = "Besök";

    /**
     * Most page titles repeat a CMD_ text, such as TITLE_FINISHED_ALARMS and
     * CMD_SHOW_FINISHED_ALARMS. TITLE_GROUP_SELECTION matches CMD_SELECT_TEAM ("Choose group").
     */
    public static String TITLE_CALL = "Ring";
    public static String TITLE_FINISHED_ALARMS = "Avslutade larm";
    public static String TITLE_FINISHED_VISITS = "Avslutade besök";
    public static String TITLE_GROUP_SELECTION = "Välj grupp";
    public static String TITLE_MONITORED_ALARMS = "Bevakade larm";
    public static String TITLE_PLANNED_VISITS = "Planerade besök";
    public static String TITLE_SERVICE_CONSUMERS = "Vårdtagare";
    public static String TITLE_SETTINGS = "Inställningar";
    public static String TITLE_START = "Start";
    public static String TITLE_VISIT_EXCEPTION = "Avvikelse";

    /**
     * Means "Type a name, address or personal identity number", so the hint lists those three as
     * what may be typed.
     */
    public static String VALUE_ENTER_SEARCH_KEY = "Skriv namn, adress eller personnummer.";
    /**
     * Means "More hits exist".
     */
    public static String VALUE_MORE_ENTRIES_FOUND = "Fler träffar finns.";
    /**
     * A single dash stands for a value that is not available.
     */
    public static String VALUE_NOT_AVAILABLE = "-";
    public static String VALUE_NO_FINISHED_ALARMS = "Inga avslutade larm.";
    public static String VALUE_NO_FINISHED_VISITS = "Inga avslutade besök.";
    public static String VALUE_NO_MONITORED_ALARMS = "Inga bevakade larm.";
    public static String VALUE_NO_PERFORMED_VISITS = "Inga utförda insatser.";
    public static String VALUE_NO_PERSON_INFO = "Inga vårdtagare hittades.";
    public static String VALUE_NO_PLANNED_VISITS = "Inga planerade besök.";
    public static String VALUE_OTHER_USER = "Annan användare";
    /**
     * Differs from LABEL_REGISTERED ("Registrerat") only in the Swedish gender ending; both mean
     * "registered".
     */
    public static String VALUE_REGISTERED = "Registrerad";
    public static String VALUE_UNPLANNED_VISIT = "Oplanerat besök";

    /**
     * Sets the texts for the given locale (may be null). Swedish is the only
     * language, and its texts are set above.
     */
    public static void loadStrings(String locale) {
    }
}
