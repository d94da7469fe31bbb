/*
 * Holds app-wide constants: preference keys and values, locale codes, status codes, role, function
 * and permission names, and search type keys. It also has one helper that turns a Calendar
 * day-of-week number into a localized day name. The helper reads the locale from the same "Login"
 * preferences that the activities use. It applies that locale to the context's resources before
 * looking up the string, so the change remains in effect for later resource lookups.
 */
package com.zensalor.vbparents;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Calendar;
import java.util.Locale;

public class GlobalConstants {
    //Semester constants
    public static final String[] semester = {"1","2"};

    //Comment type constants
    public static final String COMMENTTYPE_DAILYLOG = "DAILYLOG";
    /**
     * Both comment types are compared as plain strings.
     */
    public static final String COMMENTTYPE_SUBJECT = "SUBJECTLOG";

    //Subject comment constants
    public static final String SUBJECT_SPECIAL_PROGRESS_ID = "1000";
    /**
     * The subject comment ids are strings, compared as text rather than numbers.
     */
    public static final String SUBJECT_HOBBY_INTERESTS_ID = "1001";
    public static final String SUBJECT_SUGGESTED_IMPROVEMENTS_ID = "1002";

    //Exam GlobalConstants
    public static final String[] conduct = {"EXCELLENT", "GOOD", "AVERAGE", "SATISFACTORY", "BAD"};
    public static final String[] progress = {"EXCELLENT", "GOOD", "AVERAGE", "SATISFACTORY", "BAD"};
    /**
     * EXAM_COMMENTS_ID and EXAM_GRADE_ID have the same text as the special progress and hobby ids
     * above, so they should only be compared within the exam context.
     */
    public static final String EXAM_COMMENTS_ID = "1000";
    public static final String EXAM_GRADE_ID = "1001";

    //Blood group
    public static final String[] bloodgroup = {"","A+", "A-", "AB+","AB-","B+","B-","O+","O-"};

    //Payment modes
    public static final String[] paymenttype = {"CASH","CHEQUE","DEMAND DRAFT","NEFT","IMPS","UPI"};
    
    //Fees status codes
    public static final String FEESTATUS_PAID = "Y";
    /**
     * Fee status codes are single letters: Y paid, S submitted, R rejected.
     */
    public static final String FEESTATUS_SUBMITTED = "S";
    public static final String FEESTATUS_REJECTED = "R";

    //Locale GlobalConstants
    public static final String ENGLISH_LOCALE = "en_us";
    /**
     * ENGLISH_LOCALE uses an underscore, and dayIntToDayString turns it into a language tag by
     * replacing that underscore with a hyphen.
     */
    public static final String HINDI_LOCALE = "hi";
    public static final String MARATHI_LOCALE = "mr";

    //Image max size
    public static final int IMAGE_MAX_SIZE = 800;

    //Host name rest api (Server cloud), or the server that the system property hostnamerestapi names
    public static final String hostnamerestapi = System.getProperty("hostnamerestapi", "http://schoolapi.example/api/main/");

    //Toast GlobalConstants
    public static final int TOAST_MESSAGE_TYPE_INFO = 0;
    /**
     * Passed as the message type to CustomToast, as in GiveHousePointsActivity.
     */
    public static final int TOAST_MESSAGE_TYPE_ERROR = 1;

    //Role GlobalConstants
    public static final String ROLE_STAFF = "STAFF";
    public static final String ROLE_STUDENT = "STUDENT";

    //Exam ignite type GlobalConstants
    public static final String IGNITE_TYPE_EXAM = "EXAM";
    public static final String IGNITE_TYPE_TEST = "TEST";

    //Funciton names
    public static final String FUNCTION_ACTIVATE_STUDENT = "ActivateStudentFunction";
    public static final String FUNCTION_DELETE_STUDENT = "DeleteStudentFunction";
    public static final String FUNCTION_RESET_PIN = "ResetPINFunction";
    public static final String FUNCTION_DELETE_TEACHER = "DeleteTeacherFunction";
    public static final String FUNCTION_UPDATE_TEACHER_PERSONAL_DETAILS = "UpdateTeacherPersonalDetailsFunction";
    public static final String FUNCTION_UNLOCK_USERID = "UnlockUserIDFunction";
    public static final String FUNCTION_DELETE_TIME_TABLE = "DeleteTimetableFunction";
    public static final String FUNCTION_VIEW_DAILY_LOG_ACTIVITY_FOR_TEACHERS = "ViewDailyLogActivityForTeachersFunction";
    public static final String FUNCTION_UNLOCK_RESULTS = "UnlockResultsFunction";
    public static final String FUNCTION_ISSUE_BOOK = "IssueBookFunction";
    public static final String FUNCTION_EDIT_ALUMNI_DETAILS = "EditAlumniDetailsFunction";
    public static final String FUNCTION_REJECT_APPROVED_FEES = "RejectApprovedFeesFunction";
    public static final String FUNCTION_UNLOCK_ALL_USERIDS = "UnlockAllUserIDsFunction";

    //Static values
    public static final String STUDENT_TYPE_ALUMNI = "alumni";
    /**
     * Kept with the other string values this app compares against.
     */
    public static final String SINGLE_PAYMENT_APPROVAL = "SinglePaymentApproval";


    //Permissions
    public static final String PERMISSIONS_DAILY_LOG_ADD_PAST_DATA = "DailyLogAddPastData";

    /**
     * A shared zero-length array.
     */
    public static final String[] emptyStringArray = {};

    //Timetable type constants
    public static final String TIMETABLE_TYPE_MASTER = "timetabletypemaster";
    public static final String TIMETABLE_TYPE_CUSTOM = "timetabletypecustom";

    //Book search type constants
    public static final String BOOKSEARCHTYPE_ISSUEDTOME = "booksearchtypeissuedtome";
    public static final String BOOKSEARCHTYPE_ISSUED = "booksearchtypeissued";

    //Default server constants
    public static final String API_ERROR = "API_ERROR";

    public static final String LANGUAGE_SOURCE_HOME = "home";
    public static final String LANGUAGE_SOURCE_LOGIN = "login";

    /**
     * A value for the idtype extra.
     */
    public static final String IDTYPE_STUDENT = "idtypestudent";

    //Shared preference keys
    public static final String LOCALE_KEY = "locale";
    public static final String STUDENT_TYPE_KEY = "studenttype";
    public static final String SEARCHTYPE_KEY = "searchtype";
    public static final String TIMETABLE_TYPE_KEY = "timetabletype";
    public static final String BOOKSEARCHTYPE_KEY = "booksearchtype";

    //Shared preference search type values
    public static final String SEARCHTYPE_STUDENTATTENDANCE = "searchtypestudentattendance";
    public static final String SEARCHTYPE_STUDENTDETAILS = "searchtypestudentdetails";
    public static final String SEARCHTYPE_HOUSEPOINTS = "searchtypehousepoints";
    public static final String SEARCHTYPE_STUDENTRESULTS = "searchtypestudentresults";
    public static final String SEARCHTYPE_STUDENTFEEPAYMENT = "searchtypestudentfeepayment";
    public static final String SEARCHTYPE_STUDENTLOCATION = "searchtypestudentlocation";
    public static final String SEARCHTYPE_STUDENTADDREMOVEFEES = "searchtypestudentaddremovefees";
    public static final String SEARCHTYPE_STUDENTISSUEBOOK = "searchtypestudentissuebook";
    public static final String SEARCHTYPE_TEACHERTIMETABLE = "searchtypeteachertimetable";
    public static final String SEARCHTYPE_TEACHERDAILYLOG = "searchtypeteacherdailylog";
    public static final String SEARCHTYPE_TEACHERDETAILS = "searchtypeteacherdetails";
    public static final String SEARCHTYPE_TEACHERISSUEBOOK = "searchtypeteacherissuebook";
    public static final String SEARCHTYPE_BOOKDETAILS = "searchtypebookdetails";
    public static final String SEARCHTYPE_BUSALLOCATION = "searchtypebusallocation";
    public static final String SEARCHTYPE_MESSAGETOPARENTS = "searchtypemessagetoparents";

    //Get day names from day number
    public static String dayIntToDayString(Context context, int dayOfWeek){
        //Fetch locale from shared preference
        SharedPreferences sharedpreferences = context.getSharedPreferences("Login",
                Context.MODE_PRIVATE);
        // When no locale has been saved, this gets an empty string instead of a code.
        String languagepreference = sharedpreferences.getString(GlobalConstants.LOCALE_KEY, "");

        //Configure locale
        Locale myLocale = Locale.forLanguageTag(languagepreference.replace('_', '-'));
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(myLocale);
        // This changes the configuration of the context's resources, not just this lookup. Strings
        // read later through the same resources also use this locale.
        context.getResources().updateConfiguration(conf, dm);

        // Returned unchanged for any number outside Calendar.SUNDAY to Calendar.SATURDAY, such as
        // 0 or 8.
        String dayname = "ERROR";
        switch(dayOfWeek){
            // Calendar numbers Sunday through Saturday as 1 to 7. For example, an input of 2
            // returns the localized string for Monday.
            case Calendar.SUNDAY: dayname = context.getString(R.string.sunday);break;
            case Calendar.MONDAY: dayname = context.getString(R.string.monday);break;
            case Calendar.TUESDAY: dayname = context.getString(R.string.tuesday);break;
            case Calendar.WEDNESDAY: dayname = context.getString(R.string.wednesday);break;
            case Calendar.THURSDAY: dayname = context.getString(R.string.thursday);break;
            case Calendar.FRIDAY: dayname = context.getString(R.string.friday);break;
            case Calendar.SATURDAY: dayname = context.getString(R.string.saturday);break;
        }
        return dayname;
    }
}
