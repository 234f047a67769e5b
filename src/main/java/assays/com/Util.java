package assays.com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers of the web application: log files, conversion and checking of the values typed
 * on the pages or read from batch files, dates, the password hash and file copying.
 */
public final class Util {

    // directory of the log files, null until initializeLog
    private static File logDirectory = null;
    // problems and errors
    private static final String ERROR_LOG = "aims.log";
    // log in, log out, start and end of the application, constants files
    private static final String ACCESS_LOG = "access.log";

    private Util() {
    }

    //--------------------------------------------------------------------------
    // log files
    //--------------------------------------------------------------------------

    /**
     * Sets the directory of the log files and records the start of the application.
     * @param directory File, existing directory
     */
    public static void initializeLog(File directory) {
        logDirectory = directory;
        writeAccessLog("Start of application", "", "");
    }

    /**
     * Appends one line to the error log: time, title, message and an additional text.
     */
    public static void writeLog(String title, String message, String info) {
        writeLine(ERROR_LOG, title, message, info);
    }

    /**
     * Appends one line to the access log: time, user (or title), action and session id.
     */
    public static void writeAccessLog(String user, String action, String sessionId) {
        writeLine(ACCESS_LOG, user, action, sessionId);
    }

    public static void writeEndOfApplication() {
        writeAccessLog("End of application", "", "");
    }

    // Lines are tab separated; before initializeLog they go to the standard error stream.
    private static synchronized void writeLine(String fileName, String a, String b, String c) {
        String line = truncateTime(new Date()) + '\t' + a + '\t' + b + '\t' + c;
        if (logDirectory == null) {
            System.err.println(line);
            return;
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(logDirectory, fileName), true), "UTF-8"));
            out.println(line);
        }
        catch (IOException ex) {
            System.err.println(line);
        }
        finally {
            if (out != null)
                out.close();
        }
    }

    //--------------------------------------------------------------------------
    // conversion
    //--------------------------------------------------------------------------

    /**
     * Returns the text with the characters &amp; &lt; &gt; and &quot; replaced by entities, so it
     * can be written into an HTML page or an XML attribute; null gives "".
     */
    public static String getHTMLString(String value) {
        if (value == null)
            return "";
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the integer value of the text, 0 for null or a text that is not an integer.
     */
    public static int getIntegerValue(String value) {
        if (value == null)
            return 0;
        try {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * As getIntegerValue, but as an Integer object, never null.
     */
    public static Integer getInteger(String value) {
        return new Integer(getIntegerValue(value));
    }

    /**
     * Returns the long value of the text, 0 for null or a text that is not an integer.
     */
    public static long getLongValue(String value) {
        if (value == null)
            return 0L;
        try {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * As getLongValue, but as a Long object, never null.
     */
    public static Long getLong(String value) {
        return new Long(getLongValue(value));
    }

    /**
     * Returns the setter/getter suffix of the custom column number n: 1 gives "F001".
     */
    public static String getFieldNameL(int n) {
        String num = String.valueOf(n);
        while (num.length() < 3)
            num = "0" + num;
        return "F" + num;
    }

    //--------------------------------------------------------------------------
    // checks of typed values
    //--------------------------------------------------------------------------

    /**
     * An integer, or the empty text of a value left out.
     */
    public static boolean checkIntegerValue(String value) {
        if (value == null)
            return false;
        if (value.length() == 0)
            return true;
        try {
            Integer.parseInt(value);
            return true;
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * A decimal number: optional sign, digits with an optional decimal point, optional exponent;
     * or the empty text of a value left out.
     */
    public static boolean checkFloatValue(String value) {
        return value != null && (value.length() == 0 || value.matches("[+-]?([0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][+-]?[0-9]+)?"));
    }

    /**
     * Boolean values are stored as "1" (yes) and "0" (no), as the check boxes and radio buttons
     * of the pages send them.
     */
    public static boolean checkBooleanValue(String value) {
        return "1".equals(value) || "0".equals(value);
    }

    /**
     * True if the text is an integer from min to max.
     */
    public static boolean checkInteger(String value, int min, int max) {
        if (!checkIntegerValue(value) || value.length() == 0)
            return false;
        int n = Integer.parseInt(value);
        return n >= min && n <= max;
    }

    /**
     * Checks a group of integers in the stored form: each value followed by a comma, as "1,,3,".
     * Empty values are allowed.
     */
    public static boolean checkIntegerArray(String value) {
        if (value == null || !value.endsWith(","))
            return false;
        String[] values = value.split(",", -1);
        // the last element is the empty text after the final comma
        for (int i = 0; i < values.length - 1; i++) {
            if (values[i].length() > 0 && !checkIntegerValue(values[i]))
                return false;
        }
        return true;
    }

    /**
     * Checks a group of decimal numbers in the stored form, as checkIntegerArray.
     */
    public static boolean checkFloatArray(String value) {
        if (value == null || !value.endsWith(","))
            return false;
        String[] values = value.split(",", -1);
        for (int i = 0; i < values.length - 1; i++) {
            if (values[i].length() > 0 && !checkFloatValue(values[i]))
                return false;
        }
        return true;
    }

    /**
     * Checks a date/time value of a batch file and returns it in the stored form, or null when
     * it is invalid. The stored form is the one the data pages build, five fields each followed
     * by a comma: "yyyy,MM,dd,HH,mm,", where parts = 1 keeps only the year ("2005,,,,,"),
     * parts = 2 the date ("2005,03,04,,,") and parts = 3 date and time ("2005,03,04,10,30,").
     * The value is read as written by getDateStringForExport ("yyyy", "dd/MM/yyyy",
     * "dd/MM/yyyy HH:mm"), or with the year first ("2005-03-04 10:30", "2005,03,04,10,30,");
     * all fields that parts asks for must be given. The checks are those of the data pages:
     * year 1900 to this year, month 1-12, day 1-31, hour 0-23, minute 0-59.
     */
    public static String checkDateTimeValue(String value, int parts) {
        if (value == null || !value.matches("[0-9/.,:\\- ]*[0-9][0-9/.,:\\- ]*"))
            return null;
        String[] numbers = value.trim().split("[^0-9]+");
        // a leading separator gives an empty first element
        int first = numbers[0].length() == 0 ? 1 : 0;
        int count = parts <= 1 ? 1 : parts == 2 ? 3 : 5;
        if (numbers.length - first != count)
            return null;
        String year, month = "", day = "", hour = "", minute = "";
        if (count == 1)
            year = numbers[first];
        else if (numbers[first].length() == 4) {
            year = numbers[first];
            month = numbers[first + 1];
            day = numbers[first + 2];
        }
        else {
            day = numbers[first];
            month = numbers[first + 1];
            year = numbers[first + 2];
        }
        if (count == 5) {
            hour = numbers[first + 3];
            minute = numbers[first + 4];
        }
        if (!checkInteger(year, 1900, getThisYear()))
            return null;
        StringBuffer buf = new StringBuffer();
        buf.append(Integer.parseInt(year)).append(',');
        if (count > 1) {
            if (!checkInteger(month, 1, 12) || !checkInteger(day, 1, 31))
                return null;
            buf.append(twoDigits(month)).append(',').append(twoDigits(day)).append(',');
        }
        else
            buf.append(",,");
        if (count > 3) {
            if (!checkInteger(hour, 0, 23) || !checkInteger(minute, 0, 59))
                return null;
            buf.append(twoDigits(hour)).append(',').append(twoDigits(minute)).append(',');
        }
        else
            buf.append(",,");
        return buf.toString();
    }

    private static String twoDigits(String value) {
        int n = Integer.parseInt(value);
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /**
     * Checks a time value of a batch file and returns it in the stored form, or null when it is
     * invalid. The value comes with a comma appended. parts holds flags: 4 hours, 2 minutes,
     * 1 seconds. The stored form has three fields each followed by a comma, "HH,mm,ss,", with
     * the fields not flagged left empty: parts = 6 stores "14,30,,". The value gives either
     * the flagged fields only ("14,30,") or all three fields ("14,30,,"). Hours must be an
     * integer, minutes and seconds 0-59, as on the data pages.
     */
    public static String checkTimeValue(String value, int parts) {
        if (value == null)
            return null;
        String text = value.trim();
        while (text.endsWith(","))
            text = text.substring(0, text.length() - 1);
        String[] fields = text.split(",", -1);
        boolean[] used = { (parts & 4) != 0, (parts & 2) != 0, (parts & 1) != 0 };
        int usedCount = (used[0] ? 1 : 0) + (used[1] ? 1 : 0) + (used[2] ? 1 : 0);
        String[] slots = { "", "", "" };
        if (fields.length <= usedCount) {
            // only the flagged fields, in order
            int k = 0;
            for (int i = 0; i < 3; i++) {
                if (used[i] && k < fields.length)
                    slots[i] = fields[k++].trim();
            }
        }
        else if (fields.length <= 3) {
            // all three fields
            for (int i = 0; i < fields.length; i++) {
                slots[i] = fields[i].trim();
                if (!used[i] && slots[i].length() > 0)
                    return null;
            }
        }
        else
            return null;
        if (slots[0].length() > 0 && !checkIntegerValue(slots[0]))
            return null;
        for (int i = 1; i < 3; i++) {
            if (slots[i].length() > 0 && !checkInteger(slots[i], 0, 59))
                return null;
        }
        return slots[0] + ',' + slots[1] + ',' + slots[2] + ',';
    }

    /**
     * Returns the stored date/time value ("yyyy,MM,dd,HH,mm,") as it is written into the export
     * file: parts = 1 "yyyy", 2 "dd/MM/yyyy", 3 "dd/MM/yyyy HH:mm". A value without any field
     * gives "", a value not in the stored form is returned as it is.
     */
    public static String getDateStringForExport(String value, int parts) {
        if (value == null)
            return null;
        String[] fields = value.split(",", -1);
        if (fields.length < 5)
            return value;
        if ((fields[0] + fields[1] + fields[2] + fields[3] + fields[4]).length() == 0)
            return "";
        if (parts <= 1)
            return fields[0];
        StringBuffer buf = new StringBuffer();
        buf.append(fields[2]).append('/').append(fields[1]).append('/').append(fields[0]);
        if (parts > 2)
            buf.append(' ').append(fields[3]).append(':').append(fields[4]);
        return buf.toString();
    }

    //--------------------------------------------------------------------------
    // dates
    //--------------------------------------------------------------------------

    /**
     * Date part of a time stamp, "yyyy-MM-dd"; null gives "".
     */
    public static String truncateDate(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Time stamp without its fraction of a second, "yyyy-MM-dd HH:mm:ss"; null gives "".
     */
    public static String truncateTime(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String truncateTime(long time) {
        return truncateTime(new Date(time));
    }

    public static int getYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR);
    }

    public static int getThisYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    //--------------------------------------------------------------------------
    // password and files
    //--------------------------------------------------------------------------

    /**
     * One-way hash of a password as it is stored in AssayUser.password: SHA-256 of the UTF-8
     * bytes, 64 lower case hexadecimal digits. null gives null.
     */
    public static String criptString(String value) {
        if (value == null)
            return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(value.getBytes("UTF-8"));
            StringBuffer buf = new StringBuffer(digest.length * 2);
            for (int i = 0; i < digest.length; i++) {
                int b = digest[i] & 0xff;
                if (b < 16)
                    buf.append('0');
                buf.append(Integer.toHexString(b));
            }
            return buf.toString();
        }
        catch (Exception ex) {
            // SHA-256 and UTF-8 are present in every Java runtime
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies the contents of the file from into the file to; a failure is logged.
     */
    public static void copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0)
                out.write(buffer, 0, length);
        }
        catch (IOException ex) {
            writeLog("Copy file", ex.getMessage(), from.getPath());
        }
        finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException ex) {
                writeLog("Copy file", ex.getMessage(), to.getPath());
            }
        }
    }
}
