/*
 * Reads XML parameter files named on the command line, connects to a PostgreSQL database and sends
 * the files of pending export records to a destination, either over FTP or by a local copy,
 * optionally passing each file through the egacrypt class first. For each export it walks the
 * pending_exports rows whose is_top_level marks an assay (1), a study group (2) or a view (3). It
 * sends the referenced metadata, data and protocol files, records each outcome as a File element
 * in a DOM log, and writes status codes back to pending_exports and to the object tables. Finished
 * rows are copied into processed_exports and deleted from pending_exports. An optional feedback
 * step downloads .log files from the FTP directory, reads a PROCESSING_STAGE value, mails the
 * matching text template and updates statuses. All configuration and run state lives in static
 * fields that main fills once, and the processing methods read them and overwrite a few of them,
 * namely the current protocol directory and the FTP settings.
 */
package solsalia;

import egacrypt_aes128rsa1024sha256.egacrypt_aes128rsa1024sha256_2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Scanner;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds only static members and is never instantiated; main is the entry point and every other
 * method either helps it or is called from the processing chain it starts, so the static flags and
 * PARAM_VALUE entries act as global settings shared by all of them.
 */
public class SolsaLia {

    /**
     * The index of each name is the key used everywhere as PARAM_VALUE[index]: 0 to 2 are the
     * database URL, user and password, 3 the transfer type, 4 the copy directory, 5 to 8 the FTP
     * host, user, password and remote directory, 9 the working directory used for temporary and
     * log files, 10 the key file, 11 and 12 the SMTP host and sender, 13 the metafile prefix and
     * 15 the email template directory. Reordering this array silently changes what every numeric
     * index refers to.
     */
    final static String[] PARAM_NAME = {"assay.url", "assay.username", "assay.password",
        "transfer.type",
        "transfer.copy.directory",
        "transfer.ftp.host", "transfer.ftp.username", "transfer.ftp.password", "transfer.ftp.remote.directory",
        "crypt.working.directory", "crypt.key.file",
        "smtp.host", "smtp.from",
        "metafile.prefix",
        "smtp.subject.prefix",
        "email.directory"};
    /**
     * Number of recognised parameter names (16); main compares each context-param name against
     * this many entries of PARAM_NAME.
     */
    final static int PARAM_TYPE_COUNT = PARAM_NAME.length;
    /**
     * Parallel to PARAM_NAME, and filled by name matching in main and, for indexes 5 to 8, in
     * Process_pending_exports_ftp_is_null. Index 3 starts as "ftp", so FTP transfer is chosen when
     * no transfer.type parameter is given; every other entry starts empty.
     */
    static String[] PARAM_VALUE = {"", "", "", "ftp", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Generated once when the class loads, so every encrypted transfer in the run writes to the
     * same path, PARAM_VALUE[9] plus this name, and removes it afterwards; transfers therefore
     * have to run one at a time.
     */
    final static String tmp_file_name = egacrypt_aes128rsa1024sha256_2.GenFileName();
    /**
     * Default prefix; main replaces it with the metafile.prefix parameter when that parameter is
     * non-empty. With PREFIX set it is put before each export id to form remote names, and
     * getExportId strips it again from feedback file names.
     */
    static String metafile_prefix = "RIGA001_";
    /**
     * Set by -v or -verbose; gates most diagnostic printing, though several methods print to
     * stdout unconditionally.
     */
    static boolean VERBOSE = false;
    /**
     * Set by -f or -feedback; together with an open FTP connection it makes main call
     * Process_feedback_files before each processing pass.
     */
    static boolean FEEDBACK = false;
    /**
     * Set by -e or -encrypt; passed as useEncryption to every data, protocol and metadata
     * transfer, but the XML log is always sent with false.
     */
    static boolean ENCRYPT = false;
    /**
     * Set by -l or -log; when true the generated XML log is transferred alongside the data and its
     * result counts in the overall status.
     */
    static boolean LOG = false;
    /**
     * Set by -p or -prefix; when true remote file names start with metafile_prefix plus the export
     * id, and getExportId requires and strips that prefix.
     */
    static boolean PREFIX = false;
    /**
     * Starts true, and the -ext switch also sets it true; when true getRemoteFileName replaces a
     * data or protocol file's extension with the subtype read from the type tables.
     */
    static boolean CHANGE_EXT = true;
    /**
     * Exactly one of this and COPY_TRANSFER becomes true in main, from transfer.type; main exits
     * if neither value matches.
     */
    static boolean FTP_TRANSFER = false;
    static boolean COPY_TRANSFER = false;
    /**
     * Cleared by -dnw; when false and the export type is not "0", main marks exports already at
     * STATUS_OK_FTP as completed and archives them at the end of each pass instead of waiting for
     * feedback logs.
     */
    static boolean WAIT_FOR_FEEDBACK = true;
    /**
     * Set by -n or -name; compared with pending_exports.transfer_type_abbr, and main requires it
     * for every export type except "0". It is also the start of the summary log name in type "0"
     * runs.
     */
    static String export_name = "";
    /**
     * Set by -t or -type and concatenated unquoted into SQL as the export_type value. The value
     * "0" switches to a batch mode: one summary log per run (or per FTP group), no pending_exports
     * status updates, and rows are archived per object by the Move_processed_* methods.
     */
    static String export_type = "";
    /* protocol file directory of the export in hand (pending_exports.supplementary_file_directory) */
    static String supplementary_directory = "";
    /* FTP processing return values */
    final static int OK = 0;
    /**
     * Transfer result codes are combined by taking the maximum, so a larger value counts as worse;
     * OK is 0. A total of at least FILE_NOT_FOUND (404 or 999) is what marks a whole export with
     * STATUS_FILE_NOT_FOUND.
     */
    final static int EXCEPTION = 1;
    final static int FTP_TRANSFER_ERROR = 2;
    final static int FILE_NOT_FOUND = 404;
    final static int TRANSFER_TYPE_NOT_SPECIFIED = 999;

    /* DB processing status identifiers */
    final static int STATUS_NOT_PROCESSED = 1000;
    /**
     * Status values stored in pending_exports.processing_status and in the export_status columns.
     * Queries treat anything below STATUS_OK_FTP (2000) as still pending, so the numeric order of
     * these constants is part of the logic: 1000 and 1100 are picked up again by the next run,
     * 2000 and above are not.
     */
    final static int STATUS_PROCESSING_STARTED = 1100;
    final static int STATUS_OK_FTP = 2000;
    final static int STATUS_OK_COPY = 2100;
    final static int STATUS_FILE_NOT_FOUND = 3000;
    final static int STATUS_FAILED = 4000;
    final static int STATUS_COMPLETED = 5000;

    /**
     * Copies srFile byte for byte to dtFile, creating or overwriting the destination. Returns true
     * on success and false on any IOException, including a missing source or an unwritable
     * destination; the message is printed only with VERBOSE.
     */
    public static boolean copyFile(String srFile, String dtFile) {
        try {
            File f1 = new File(srFile);
            File f2 = new File(dtFile);

            InputStream in = new FileInputStream(f1);

            OutputStream out = new FileOutputStream(f2);

            byte[] buf = new byte[1024];
            int len;
            // Reads up to 1024 bytes per call and writes exactly the number read; read returns -1
            // at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            if (VERBOSE) {
                System.out.println("File " + srFile + " copied to " + dtFile + ".");
            }
            return true;
        } catch (IOException e) {
            if (VERBOSE) {
                System.out.println(e.getMessage());
            }
            return false;
        }
    }

    /**
     * Returns the whole file as one string by reading 1024-character blocks with the platform
     * default charset. Any failure, such as a missing file, yields "", which
     * Process_feedback_files treats as "no template" and so sends no mail.
     */
    public static String readTextFile(String fullPathFilename) {
        try {
            StringBuffer sb = new StringBuffer(1024);
            BufferedReader reader = new BufferedReader(new FileReader(fullPathFilename));

            final int izmers = 1024;
            char[] chars = new char[izmers];
            int numRead = 0;
            // read returns -1 only at end of stream, so every positive count is appended, and a
            // zero count appends nothing.
            while ((numRead = reader.read(chars)) > -1) {
                sb.append(String.valueOf(chars, 0, numRead));
            }

            reader.close();

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unlike copyFile, failures are reported by throwing IllegalArgumentException rather than by a
     * return value, so a missing or undeletable file aborts the caller's current path up to the
     * nearest handler that catches it.
     */
    public static void DeleteFile(String fileName) {
        File f = new File(fileName);
        // Make sure the file or directory exists and isn't write protected
        if (!f.exists()) {
            throw new IllegalArgumentException(
                    "Delete: no such file or directory: " + fileName);
        }
        // canWrite is checked before deleting so that a read-only file gives its own message
        // instead of the generic deletion failure below.
        if (!f.canWrite()) {
            throw new IllegalArgumentException("Delete: file \"" + fileName
                    + "\" is write protected.");
        }
        // Attempt to delete it
        boolean success = f.delete();

        if (!success) {
            throw new IllegalArgumentException("Delete: file \"" + fileName
                    + "\" deletion failed.");
        }
    }

    /**
     * Returns the value of the first line whose key before a colon equals Key, or "" when no line
     * matches. Example: a file containing "PROCESSING_STAGE: COMPLETED" gives "COMPLETED" for Key
     * "PROCESSING_STAGE". A missing file throws FileNotFoundException before the try block, so
     * there is nothing to close.
     */
    public static String scanFileFor(String filename, String Key) throws FileNotFoundException {
        /*
         * java.util.Scanner is used to get the
         * file's content
         */
        Scanner scanner = new Scanner(new File(filename));
        String Value = "";
        try {
            /*
             * Now read the file, line by line...
             */
            while (scanner.hasNextLine()) {
                // processLine returns "" for non-matching lines, so the scan goes on until the
                // first non-empty value and later matches are ignored.
                Value = processLine(scanner.nextLine(), Key);
                if (Value.length() > 0) {
                    break;
                }
            }
        } finally {
            /*
             * ensure the underlying stream is always closed
             */
            scanner.close();
        }
        return Value;
    }

    /**
     * Splits the line at ':' and compares the trimmed first token with Key exactly and
     * case-sensitively. On a match it returns the trimmed second token, which ends at the next
     * colon: "PROCESSING_STAGE : FAILED" gives "FAILED", and "K: a:b" with Key "K" gives "a".
     * Every line, key and value is printed to stdout whatever VERBOSE says.
     */
    public static String processLine(String aLine, String Key) {
        String value = "";
        //use a second Scanner to parse the content of each line 

        System.out.printf("Line:%s\n", aLine);

        Scanner scanner = new Scanner(aLine);
        scanner.useDelimiter(":");
        if (scanner.hasNext()) {
            //assumes the line has a certain structure
            String name = scanner.next();
            System.out.printf("_Key_=%s(%s)(%s)\n", name, name.trim(), Key);
            // The key is trimmed before comparing, so leading spaces such as "  PROCESSING_STAGE"
            // still match; the Key argument itself is not trimmed.
            if (name.trim().equals(Key)) {
                value = scanner.next().trim();
            }

        }
        scanner.close();
        System.out.printf("value=%s\n", value);

        return value;
    }

    /**
     * Removes the last dot and what follows only when the dot is not the first character and at
     * least one character follows it. Examples: "a.tar.gz" gives "a.tar", ".profile" and "name."
     * stay unchanged, and "x" stays "x".
     */
    public static String getFileNameWithoutExtension(String fileName) {
        String OnlyFileName;
        int whereDot = fileName.lastIndexOf('.');
        // whereDot <= length - 2 means the dot is not the last character; for "name." whereDot is
        // 4 and length - 2 is 3, so nothing is cut.
        if (0 < whereDot && whereDot <= fileName.length() - 2) {
            OnlyFileName = fileName.substring(0, whereDot);
        } else {
            OnlyFileName = fileName;
        }
        return OnlyFileName;
    }

    /**
     * Returns the text after the last dot under the same conditions as
     * getFileNameWithoutExtension, otherwise "". Examples: "X_12.log" gives "log", "file." and
     * ".log" give "". Process_feedback_files compares the result with "log" case-sensitively.
     */
    public static String getExtension(String fileName) {
        String ext = "";
        int i = fileName.lastIndexOf('.');

        if (i > 0 && i < fileName.length() - 1) {
            ext = fileName.substring(i + 1);
        }
        return ext;
    }

    /**
     * Recovers the numeric export id from a file name or log identifier, or returns -1. With
     * PREFIX and prefix "P_": "P_42.log" becomes "P_42", then "42", then 42, while "Q_42.log"
     * gives -1 because the prefix must sit at position 0. Without PREFIX, "42.log" gives 42.
     * parseInt also accepts a sign, so "-5" gives -5, which is why Process_feedback_files checks
     * for a positive result.
     */
    public static int getExportId(String fileName) {
        int export_id = -1;
        String name = getFileNameWithoutExtension(fileName);
        if (PREFIX) {
            System.out.printf("metafile_prefix=%s name=%s metaind=%d\n", metafile_prefix, name, name.indexOf(metafile_prefix));
            if (name.indexOf(metafile_prefix) != 0) {
                return -1;
            }
            // Only the prefix is stripped; whatever remains must be a plain integer, so "P_42_a"
            // still fails parsing and gives -1.
            name = name.substring(metafile_prefix.length());
        }
        try {
            export_id = Integer.parseInt(name);
            // is an integer!
        } catch (NumberFormatException nfe) {
            System.err.println(nfe.getMessage());
            // not an integer! 
            export_id = -1;
        }
        return export_id;
    }

    /**
     * Builds a two-part MIME message: the plain-text body, then the file at local_file_name
     * attached under the name log_file_name. The subject carries the numeric export id and stage.
     * Every exception is printed and swallowed, and the method returns nothing, so callers cannot
     * tell whether mail went out.
     */
    public static void SendEMail(String host, String from, String to, String stage, String log_file_name, String local_file_name, int export_id, String body_text) {
        if (VERBOSE) {
            // The SMTP host is written into the JVM-wide system properties, so the value stays set
            // for the rest of the process.
            System.out.printf("host=%s from=%s to=%s stage=%s log=%s local=%s\n", host, from, to, stage, log_file_name, local_file_name);
        }
        try {

            // Get system properties
            Properties properties = System.getProperties();

            // Setup mail server
            properties.setProperty("mail.smtp.host", host);

            // Get the default Session object.
            Session session = Session.getDefaultInstance(properties);

            // Create a default MimeMessage object.
            MimeMessage message = new MimeMessage(session);

            // Set From: header field of the header.
            message.setFrom(new InternetAddress(from));

            // Set To: header field of the header.
            message.setRecipient(Message.RecipientType.TO,
                    new InternetAddress(to));

            // Set Send: header field of the header.
            message.setSentDate(new Date());

            // Set Subject: header field
            message.setSubject("Processing status of EGA submission #" + new Integer(export_id).toString() + " is " + stage + ".");

            // Create the message part 
            BodyPart messagePart = new MimeBodyPart();

            // Fill the message
            messagePart.setText(body_text);

            // Part two is attachment
            MimeBodyPart attachmentPart = new MimeBodyPart();
            // Overriding getContentType fixes the attachment's type as binary whatever the file's
            // extension, instead of letting FileDataSource derive it from the name.
            FileDataSource fileDataSource = new FileDataSource(local_file_name) {
                @Override
                public String getContentType() {
                    return "application/octet-stream";
                }
            };
            // The attachment is read from local_file_name when the message is sent, so that file
            // must still exist when Transport.send runs; callers delete it only after this method
            // returns.
            attachmentPart.setDataHandler(new DataHandler(fileDataSource));
            attachmentPart.setFileName(log_file_name);

            // Create a multipart message for attachment
            Multipart multipart = new MimeMultipart();

            // Set text message part
            multipart.addBodyPart(messagePart);

            // Add second part
            multipart.addBodyPart(attachmentPart);

            // Send the complete message parts
            message.setContent(multipart);

            // On SendFailedException the message is resent once, to the addresses the exception
            // reports as valid but unsent. If that second send fails, the outer catch prints the
            // error and the method returns normally.
            try {
                // Send message
                Transport.send(message);

            } catch (SendFailedException sfe) {
                // The first failure's stack trace is printed before the retry, so a trace here
                // does not by itself mean the mail was lost.
                sfe.printStackTrace();
                message.setRecipients(Message.RecipientType.TO, sfe.getValidUnsentAddresses());
                Transport.send(message);

            }
            if (VERBOSE) {
                System.out.println("Message Send.....");
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * Same message layout and error handling as SendEMail, but the subject names the export by its
     * transfer name instead of a numeric id; used for the type "0" summary log, which covers
     * several exports.
     */
    public static void SendEMail1(String host, String from, String to, String stage, String log_file_name, String local_file_name, String exp_name, String body_text) {
        if (VERBOSE) {
            System.out.printf("host=%s from=%s to=%s stage=%s log=%s local=%s\n", host, from, to, stage, log_file_name, local_file_name);
        }
        try {

            // Get system properties
            Properties properties = System.getProperties();

            // Setup mail server
            properties.setProperty("mail.smtp.host", host);

            // Get the default Session object.
            Session session = Session.getDefaultInstance(properties);

            // Create a default MimeMessage object.
            MimeMessage message = new MimeMessage(session);

            // Set From: header field of the header.
            message.setFrom(new InternetAddress(from));

            // Set To: header field of the header.
            message.setRecipient(Message.RecipientType.TO,
                    new InternetAddress(to));

            // Set Send: header field of the header.
            message.setSentDate(new Date());

            // Set Subject: header field
            message.setSubject("Processing status of export \"" + exp_name + "\" is " + stage + ".");

            // Create the message part 
            BodyPart messagePart = new MimeBodyPart();

            // Fill the message
            messagePart.setText(body_text);

            // Part two is attachment
            MimeBodyPart attachmentPart = new MimeBodyPart();
            FileDataSource fileDataSource = new FileDataSource(local_file_name) {
                @Override
                public String getContentType() {
                    return "application/octet-stream";
                }
            };
            attachmentPart.setDataHandler(new DataHandler(fileDataSource));
            attachmentPart.setFileName(log_file_name);

            // Create a multipart message for attachment
            Multipart multipart = new MimeMultipart();

            // Set text message part
            multipart.addBodyPart(messagePart);

            // Add second part
            multipart.addBodyPart(attachmentPart);

            // Send the complete message parts
            message.setContent(multipart);

            try {
                // Send message
                Transport.send(message);

            } catch (SendFailedException sfe) {
                sfe.printStackTrace();
                message.setRecipients(Message.RecipientType.TO, sfe.getValidUnsentAddresses());
                Transport.send(message);

            }
            if (VERBOSE) {
                System.out.println("Message Send.....");
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * Builds the stored file names from a packed list in which each file is three fields, each
     * ended by '\r', and the string starts with '\r'. Field one is a suffix, field two the user's
     * original name, field three a file type id. Example: level 2, isData true, sysId 7 and
     * contents "\r15\rreads.txt\r3\r" give ["assayd_7_15.dat"]. Returns null when contents is
     * null, shorter than 5 characters or does not start with '\r'.
     */
    public static String[] getAllFileNamesII(int level, boolean isData, String contents, Long sysId) {
        int i = 1;
        int k = 0;
        // The first pass only counts complete triples so the array can be sized; a trailing record
        // with fewer than three terminators is not counted and is also skipped by the second pass.
        if (contents != null && contents.length() >= 5 && contents.charAt(0) == '\r') {
            while (i < contents.length()) {
                int j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                // Each field's terminating '\r' also serves as the start of the next field, so in
                // "\rA\rB\rC\r" the fields are A, B and C and the next record begins right after
                // the last '\r'.
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                k++;
            }
            String[] names = new String[k];
            k = 0;
            i = 1;

            String preffix;
            // Level 0 means view, 1 study group and any other value assay; isData picks the d or p
            // letter and, below, the .dat or .pro extension.
            switch (level) {
                case 0:
                    preffix = isData ? "viewd" : "viewp";
                    break;
                case 1:
                    preffix = isData ? "stgrd" : "stgrp";
                    break;
                default:
                    preffix = isData ? "assayd" : "assayp";
                    break;
            }
            String extention = isData ? ".dat" : ".pro";
            String ident = sysId.toString();
            while (i < contents.length()) {
                int j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                String suffix = contents.substring(i, j);
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                // Only the first field of each triple is used here; getAllOriginalFileNames and
                // getAllFileTypeIds walk the same triples, so the three arrays stay index-aligned
                // for the Process_* loops.
                names[k] = preffix + '_' + ident + "_" + suffix + extention;
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                k++;
            }
            return names;
        } else {
            return null;
        }
    }

    /**
     * Returns the second field of each triple, the user-facing name written to the log's user_name
     * attribute, using the same validity checks and counting as getAllFileNamesII. For
     * "\r15\rreads.txt\r3\r" the result is ["reads.txt"].
     */
    public static String[] getAllOriginalFileNames(String contents) {
        int i = 1;
        int k = 0;
        if (contents != null && contents.length() >= 5 && contents.charAt(0) == '\r') {
            while (i < contents.length()) {
                int j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                k++;
            }
            String[] names = new String[k];
            k = 0;
            i = 1;
            while (i < contents.length()) {
                int j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                // The first field is skipped by moving i past its terminator before taking the
                // substring, which is why this line sits between the first and second searches.
                names[k] = contents.substring(i, j);
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                k++;
            }
            return names;
        } else {
            return null;
        }
    }

    /**
     * Returns the third field of each triple, the type id that the Process_* methods concatenate
     * into a lookup on data_types or protocol_types. For "\r15\rreads.txt\r3\r" the result is
     * ["3"].
     */
    public static String[] getAllFileTypeIds(String contents) {
        int i = 1;
        int k = 0;
        if (contents != null && contents.length() >= 5 && contents.charAt(0) == '\r') {
            while (i < contents.length()) {
                int j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                k++;
            }
            String[] names = new String[k];
            k = 0;
            i = 1;

            while (i < contents.length()) {
                int j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) {
                    break;
                }
                // The substring is taken after both earlier terminators have been passed, so it
                // holds exactly the third field.
                names[k] = contents.substring(i, j);

                i = j + 1;
                k++;
            }
            return names;
        } else {
            return null;
        }
    }

    /**
     * Checks that the key file exists, then hands input, output, working directory and key paths
     * to the egacrypt_aes128rsa1024sha256_2 constructor as command-line style arguments. A missing
     * key file returns EXCEPTION after printing a banner. Copy_Transfer and FTP_Transfer call it
     * without checking the result and then read the file at the output path.
     */
    private static int Encrypt(String input_file_name, String output_file_name, String working_directory, String key_file_name) {
        File f = new File(key_file_name);
        if (!f.exists()) {
            System.out.println("============E=R=R=O=R============================================");
            System.out.println("    Public key file \"" + key_file_name + "\" is missing!");
            System.out.println("============E=R=R=O=R============================================");
            return (EXCEPTION);
        }

        String[] args;
        // The -v switch is passed only in verbose mode; the remaining argument order follows the
        // usage line written in the comment below.
        if (VERBOSE) {
            args = new String[]{"-e", "-c", "-v", "-i", input_file_name, "-o", output_file_name, "-w", working_directory, "-r", key_file_name};
        } else {
            args = new String[]{"-e", "-c", "-i", input_file_name, "-o", output_file_name, "-w", working_directory, "-r", key_file_name};
            //egacrypt_aes128rsa1024sha256 -e [-v][-c] -i input_file [ -o output_file ] -w tmp_directory -r egaCertificate.cer
        }
        // All the work happens in the constructor and the instance is discarded; OK is returned
        // unless the constructor throws, in which case the exception reaches the calling transfer
        // method's catch and becomes EXCEPTION.
        new egacrypt_aes128rsa1024sha256_2(args);
        return (OK);
    }

    /**
     * Turns backslashes into '/' and appends a trailing '/' to non-empty names, because every
     * caller concatenates a file name directly after it. Example: "C:\data" gives "C:/data/",
     * "out/" stays the same, and "" stays "", which yields relative paths. A null argument throws
     * NullPointerException.
     */
    private static String normalizeDirectoryName(String DirectoryName) {

        DirectoryName = DirectoryName.replace("\\", "/");
        if (!DirectoryName.isEmpty()) {
            if (DirectoryName.charAt(DirectoryName.length() - 1) != '/') {
                DirectoryName += "/";
            }
        }
        return DirectoryName;
    }

    /**
     * Resolves both paths to canonical form, which removes "." and ".." and follows links, and
     * returns true only when the target lies below the base directory. Example: base "mail" and
     * "mail/../x.email" resolve outside the base and give false. An empty directory stands for the
     * current directory, and any IOException gives false.
     */
    private static boolean isInsideDirectory(String directory, String fileName) {
        try {
            String base = new File(directory.isEmpty() ? "." : directory).getCanonicalPath();
            String target = new File(fileName).getCanonicalPath();
            // The separator is appended before the prefix test so that a sibling such as "mail2/x"
            // is not taken as being inside "mail".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Prefixes backslashes and both quote characters with a backslash so the text can sit inside a
     * PostgreSQL E'...' literal. Backslashes are doubled first, otherwise the backslashes added
     * for quotes would be doubled too. Example: it's becomes it\'s and a\b becomes a\\b.
     */
    private static String normalizeSQLEscapeString(String s) {
        s = s.replace("\\", "\\\\");
        s = s.replace("\"", "\\\"");
        s = s.replace("'", "\\'");
        return s;
    }

    /**
     * Replaces the extension using getFileNameWithoutExtension's rules. Examples: ("a.txt", "gz")
     * gives "a.gz", ("a", "gz") gives "a.gz", and an empty new_ext gives "a.", with a trailing
     * dot.
     */
    private static String changeFileExtension(String filename, String new_ext) {
        return getFileNameWithoutExtension(filename) + "." + new_ext;
    }

    /**
     * Joins prefix and name with '_' unless the prefix is empty. Example: ("x.dat", "P_1") gives
     * "P_1_x.dat". With PREFIX off, export_ident is "", so remote names are left unprefixed.
     */
    private static String getNameWithPrefix(String Name, String Prefix) {
        return Prefix.isEmpty() ? Name : Prefix + "_" + Name;
    }

    /**
     * Current local time as day.month.year hour:minute:second with a 24-hour clock; a new
     * formatter is built on each call.
     */
    private static String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Returns the data of the element's first child only when that child is character data (text,
     * CDATA or a comment); an empty element, or one whose first child is another element, gives
     * "". Text split across several child nodes yields only the first part.
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }

    /**
     * Casts n to Element, so a non-element node throws ClassCastException. It searches descendants
     * at any depth and takes the first match in document order; a missing tag gives "", and an
     * empty name then matches no PARAM_NAME entry.
     */
    public static String getTagValue(Node n, String tag_name) {
        Element el = (Element) n;
        NodeList nl = el.getElementsByTagName(tag_name);
        if (nl != null && nl.getLength() > 0) {
            Element line = (Element) nl.item(0);
            return getCharacterDataFromElement(line);
        }
        return "";
    }

    /**
     * Prefixes the name and, with CHANGE_EXT, swaps its extension for the subtype. Example:
     * ("viewd_3_1.dat", "P_9", "cel") gives "P_9_viewd_3_1.cel". The same call supplies both the
     * transfer target and the log's name attribute, so the two always agree.
     */
    public static String getRemoteFileName(String fileName, String prefix, String new_ext) {
        /** Method used in all cases processing data without IDF/SDRF/Annotations */
        return (CHANGE_EXT) ? changeFileExtension(getNameWithPrefix(fileName, prefix), new_ext) : getNameWithPrefix(fileName, prefix);
    }

    /**
     * Variant used for metadata and log files: the destination keeps the file's own extension,
     * only prefixed. Returns FILE_NOT_FOUND when the source is missing, FTP_TRANSFER_ERROR when
     * copyFile fails and EXCEPTION for any thrown exception, which is printed.
     */
    public static int Copy_Transfer(String destination_directory, String data_directory, String fileToTransmit, String fileNamePrefixOnFTP,
            boolean useEncryption) {
        boolean retValue;
        try {
            // data_directory must be "" or end with a separator; normalizeDirectoryName guarantees
            // this for database directories, and the XML log is passed as a full path with an
            // empty directory.
            String sourceFileName = data_directory + fileToTransmit;
            File f = new File(sourceFileName);
            if (!f.exists()) {
                return (FILE_NOT_FOUND);
            }
            // Missing destination directories are created, including parents, before the copy.
            File dd = new File(destination_directory);
            if (!dd.exists()) {
                dd.mkdirs();
            }

            String destinationFileName;
            // With encryption the temporary output replaces the source, and the destination name
            // is built from fileToTransmit as given; without it f.getName() drops any directory
            // part, which is how a full log path becomes a bare name at the destination.
            if (useEncryption) { // Encrypt in tmp directory
                Encrypt(sourceFileName, PARAM_VALUE[9] + tmp_file_name, PARAM_VALUE[9], PARAM_VALUE[10]);
                sourceFileName = PARAM_VALUE[9] + tmp_file_name;
                destinationFileName = getNameWithPrefix(fileToTransmit, fileNamePrefixOnFTP);
            } else {
                destinationFileName = getNameWithPrefix(f.getName(), fileNamePrefixOnFTP);
            }

            // destination_directory is concatenated directly with the name, so it must end with a
            // separator; main normalizes PARAM_VALUE[4] for this.
            retValue = copyFile(sourceFileName, destination_directory + destinationFileName);

            // The temporary encrypted file is removed whether or not the copy succeeded; if it is
            // missing, DeleteFile throws and the catch below turns that into EXCEPTION.
            if (useEncryption) { // Delete encrypted file
                DeleteFile(sourceFileName);
            }

            if (retValue) {
                return (OK);
            } else {
                if (VERBOSE) {
                    System.out.printf("Storing of remote file %s failed.", fileToTransmit);
                }
                return (FTP_TRANSFER_ERROR);
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
            return (EXCEPTION);
        }
    }

    /**
     * Same steps as the five-argument Copy_Transfer, except the destination name comes from
     * getRemoteFileName, so with CHANGE_EXT the extension becomes the subtype from the type
     * tables; used for data and protocol files.
     */
    public static int Copy_Transfer(String destination_directory, String data_directory, String fileToTransmit, String fileNamePrefixOnFTP,
            boolean useEncryption, String subtype) {
        boolean retValue;
        try {
            String sourceFileName = data_directory + fileToTransmit;
            File f = new File(sourceFileName);
            if (!f.exists()) {
                return (FILE_NOT_FOUND);
            }
            File dd = new File(destination_directory);
            if (!dd.exists()) {
                dd.mkdirs();
            }

            String destinationFileName;
            if (useEncryption) { // Encrypt in tmp directory
                Encrypt(sourceFileName, PARAM_VALUE[9] + tmp_file_name, PARAM_VALUE[9], PARAM_VALUE[10]);
                sourceFileName = PARAM_VALUE[9] + tmp_file_name;
                // When encrypting, the name is built from fileToTransmit rather than from the
                // temporary file, so the destination keeps the data file's own name.
                destinationFileName = getRemoteFileName(fileToTransmit, fileNamePrefixOnFTP, subtype);
            } else {
                destinationFileName = getRemoteFileName(f.getName(), fileNamePrefixOnFTP, subtype);
            }

            retValue = copyFile(sourceFileName, destination_directory + destinationFileName);

            if (useEncryption) { // Delete encrypted file
                DeleteFile(sourceFileName);
            }

            if (retValue) {
                return (OK);
            } else {
                if (VERBOSE) {
                    System.out.printf("Storing of remote file %s failed.", fileToTransmit);
                }
                return (FTP_TRANSFER_ERROR);
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
            return (EXCEPTION);
        }
    }

    /**
     * Uploads one file into the FTP client's current working directory, chosen in Connect_to_FTP,
     * under the prefixed name. Result codes match Copy_Transfer: FILE_NOT_FOUND,
     * FTP_TRANSFER_ERROR when storeFile returns false, EXCEPTION for any exception, OK otherwise.
     * Used for metadata and log files, so the extension is kept.
     */
    public static int FTP_Transfer(FTPClient ftp, String data_directory, String fileToTransmit, String fileNamePrefixOnFTP,
            boolean useEncryption) {
        boolean retValue;
        File f;
        String remoteFileName;
        try {

            f = new File(data_directory + fileToTransmit);
            if (!f.exists()) {
                return (FILE_NOT_FOUND);
            }
            if (useEncryption) { // Encrypt in tmp directory
                // A NOOP is sent on the control connection before the local encryption step and
                // another after the upload; an IOException from either becomes EXCEPTION.
                ftp.sendNoOp();
                Encrypt(data_directory + fileToTransmit, PARAM_VALUE[9] + tmp_file_name, PARAM_VALUE[9], PARAM_VALUE[10]);
                f = new File(PARAM_VALUE[9] + tmp_file_name);
                remoteFileName = getNameWithPrefix(fileToTransmit, fileNamePrefixOnFTP);
            } else {
                remoteFileName = getNameWithPrefix(f.getName(), fileNamePrefixOnFTP);
            }
            if (VERBOSE) {
                System.out.println("Storing file as remote filename: " + remoteFileName);
            }
            // The stream is read from the temporary file when encrypting and from the original
            // otherwise; the binary file type set at connect time governs the upload.
            FileInputStream fins = new FileInputStream(f);
            retValue = ftp.storeFile(remoteFileName, fins);
            fins.close();
            if (useEncryption) { // Delete encrypted file
                // The temporary encrypted file is deleted with File.delete, whose result is not
                // checked, whereas Copy_Transfer uses DeleteFile, which throws.
                f.delete();
            }
            ftp.sendNoOp();
            if (retValue) {
                return (OK);
            } else {
                if (VERBOSE) {
                    System.out.printf("Storing of remote file %s failed. ftp.storeFile() returned false.", fileToTransmit);
                }
                return (FTP_TRANSFER_ERROR);
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
            return (EXCEPTION);
        }
    }

    /**
     * Same steps as the five-argument FTP_Transfer, but the remote name comes from
     * getRemoteFileName with the subtype; used for data and protocol files.
     */
    public static int FTP_Transfer(FTPClient ftp, String data_directory, String fileToTransmit, String fileNamePrefixOnFTP,
            boolean useEncryption, String subtype) {
        boolean retValue;
        File f;
        String remoteFileName;
        try {

            f = new File(data_directory + fileToTransmit);
            if (!f.exists()) {
                return (FILE_NOT_FOUND);
            }
            if (useEncryption) { // Encrypt in tmp directory
                ftp.sendNoOp();
                Encrypt(data_directory + fileToTransmit, PARAM_VALUE[9] + tmp_file_name, PARAM_VALUE[9], PARAM_VALUE[10]);
                f = new File(PARAM_VALUE[9] + tmp_file_name);
                // As in Copy_Transfer, the encrypted upload is named after fileToTransmit, not
                // after the shared temporary file.
                remoteFileName = getRemoteFileName(fileToTransmit, fileNamePrefixOnFTP, subtype);
            } else {
                remoteFileName = getRemoteFileName(f.getName(), fileNamePrefixOnFTP, subtype);
            }
            if (VERBOSE) {
                System.out.println("Storing file as remote filename: " + remoteFileName);
            }
            FileInputStream fins = new FileInputStream(f);
            retValue = ftp.storeFile(remoteFileName, fins);
            fins.close();
            if (useEncryption) { // Delete encrypted file
                f.delete();
            }
            ftp.sendNoOp();
            if (retValue) {
                return (OK);
            } else {
                if (VERBOSE) {
                    System.out.printf("Storing of remote file %s failed. ftp.storeFile() returned false.", fileToTransmit);
                }
                return (FTP_TRANSFER_ERROR);
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
            return (EXCEPTION);
        }
    }

    /**
     * Returns a logged-in client in binary mode whose working directory is ftpRemoteDirectory,
     * creating that directory when changing into it fails, or returns null. Every exception,
     * including those thrown inside, is caught here, so callers see null rather than an exception
     * despite the throws clause. Example: "out/" is tried with CWD, then MKD, then CWD again; MKD
     * creates only one level.
     */
    public static FTPClient Connect_to_FTP(String ftpHost, String ftpUserName, String ftpPassword, String ftpRemoteDirectory) throws Exception {

        // This print is unconditional and has no newline, so the next output continues on the same
        // line.
        System.out.printf("ftpRemoteDirectory=\"%s\"", ftpRemoteDirectory);
        FTPClient ftp = null;
        try {
            // Create a new FTP client instance
            ftp = new FTPClient();

            // Connect to the FTP Server serving that virtual host
            ftp.connect(ftpHost);

            // At this point it has established a TCP connection with the server
            // but not logged in yet.
            // Need to check status code of response
            int reply = ftp.getReplyCode();
            // A negative greeting reply means the server refused; the client is disconnected and
            // the thrown exception is caught below, so the method returns null.
            if (!FTPReply.isPositiveCompletion(reply)) {
                try {
                    ftp.disconnect();
                } catch (Exception e) {
                    System.err.println("Unable to disconnect from FTP server after server refused connection. " + e.toString());
                }
                throw new Exception("FTP server refused connection.");
            }
            System.out.println("Connected to " + ftpHost + ". " + ftp.getReplyString());

            // Log into the server
            // Note: no test to see if password is not NULL or zero length. Just jam
            //       it in.
            if (ftp.login(ftpUserName, ftpPassword) == false) {
                // A rejected login throws into the catch below and gives null without
                // disconnecting the client.
                throw new Exception("Unable to login to FTP server using username " + ftpUserName);
            }

            if (VERBOSE) {
                System.out.println(ftp.getReplyString());
                // Show the system type as a diagnostic aid. If you don't
                // get a meaningful response, it doesn't matter.
                System.out.println("Remote system is " + ftp.getSystemName());
            }
            // Binary mode stops the transfer from translating line endings, which would alter
            // encrypted or other non-text files.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // A null, empty or blank directory leaves the client in the server's default login
            // directory.
            if (ftpRemoteDirectory != null && ftpRemoteDirectory.trim().length() > 0) {
                if (VERBOSE) {
                    System.out.println("Changing to FTP remote dir: " + ftpRemoteDirectory); // DEBUG
                }
                ftp.changeWorkingDirectory(ftpRemoteDirectory);
                reply = ftp.getReplyCode();
                // After a failed change the directory is created and entered again; both steps are
                // judged by their reply codes, not by the methods' return values.
                if (!FTPReply.isPositiveCompletion(reply)) {
                    if (VERBOSE) {
                        System.out.println("Changing failed: " + reply + " " + ftp.getReplyString()); // DEBUG
                    }
                    ftp.makeDirectory(ftpRemoteDirectory);
                    reply = ftp.getReplyCode();
                    if (!FTPReply.isPositiveCompletion(reply)) {
                        if (VERBOSE) {
                            System.out.println("Unable to change to or make working directory: " + ftpRemoteDirectory + " ; "
                                    + ftp.getReplyString()); // DEBUG
                        }
                        // Failures here disconnect and return null instead of throwing, so callers
                        // treat them like a refused connection.
                        ftp.disconnect();
                        ftp = null;
                    } else {
                        ftp.changeWorkingDirectory(ftpRemoteDirectory);
                        reply = ftp.getReplyCode();
                        if (!FTPReply.isPositiveCompletion(reply)) {
                            if (VERBOSE) {
                                System.out.println("Changing failed: " + reply + " " + ftp.getReplyString()); // DEBUG
                            }
                            ftp.disconnect();
                            ftp = null;
                        }
                    }
                }
            }

            // If we got here assume successful access to FTP server
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
            ftp = null;
        }
        return ftp;
    }

    /**
     * Accepts null, so callers can pass the result of a failed connect; errors while closing are
     * only printed.
     */
    public static void Disconnect_from_FTP(FTPClient ftp) {
        try {
            if (ftp != null) {
                ftp.disconnect();
            }
        } catch (Exception exc) {
            System.err.println("Unable to disconnect from FTP server. " + exc.toString());
        }
    }

    /**
     * Loads the PostgreSQL JDBC driver by class name and opens a connection. A missing driver or
     * failed connection prints a stack trace and returns null, and nothing escapes despite the
     * throws clause; main exits when it gets null.
     */
    public static Connection Connect_to_DB(String url, String user, String password) throws SQLException {
        if (VERBOSE) {
            System.out.println("Checking if Driver is registered with DriverManager.");
        }

        Connection c = null;
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException cnfe) {
            System.err.println("Couldn't find the driver!");
            System.err.println("Let's print a stack trace, and exit.");
            cnfe.printStackTrace();
            return c;
        }

        if (VERBOSE) {
            System.out.println("Registered the driver ok, so let's make a connection.");
        }
        try {
            c = DriverManager.getConnection(url, user, password);
        } catch (SQLException se) {
            System.err.println("Couldn't connect: print out a stack trace and exit.");
            se.printStackTrace();
            c = null;
        }
        return c;
    }

    /**
     * Closes the connection if there is one; errors are printed and not rethrown, so main always
     * continues to the FTP disconnect.
     */
    public static void Disconnect_from_DB(java.sql.Connection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Archives a view's own pending rows: copies those matching the export, the view and a null
     * study_group_id into processed_exports, then deletes them from pending_exports. The two
     * statements run separately, so with the JDBC default of auto-commit each takes effect on its
     * own, and a failure between them leaves the rows in both tables. It returns OK even after a
     * SQLException, which is only printed.
     */
    public static int Move_processed_view(java.sql.Connection c, String export_ident, long view_id) {
        java.sql.Statement s = null;
        // export_ident here is a log identifier, such as "P_42" with PREFIX or "42" without;
        // getExportId reduces it to the number, and a value it cannot parse becomes -1, which
        // matches no rows.
        String export_id = new Long(getExportId(export_ident)).toString();
        if (VERBOSE) {
            System.out.println("MPV " + export_ident + " export_id=" + export_id + " assay_id=" + view_id);
        }
        try {
            s = c.createStatement();
            // The column list in the INSERT and in the SELECT must stay in the same order, since
            // values are matched by position.
            int r = s.executeUpdate("INSERT INTO processed_exports (sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml) "
                    + "SELECT sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml "
                    + "FROM pending_exports WHERE export_id = " + export_id + " AND view_id = " + new Long(view_id).toString() + " AND study_group_id IS NULL"
            );
            if (VERBOSE) {
                System.out.println("MPV insert r=" + r);
            }
            // The delete uses the same WHERE clause as the insert, so exactly the rows just copied
            // are removed, barring changes in between.
            r = s.executeUpdate("DELETE FROM pending_exports WHERE export_id = " + export_id + " AND view_id = " + new Long(view_id).toString() + " AND study_group_id IS NULL");
            if (VERBOSE) {
                System.out.println("MPV delete r=" + r);
            }
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return (OK);
    }

    /**
     * Archives the study group's own row for the export: study_group_id matches and assay_id is
     * NULL, so the assay rows under the group stay pending. Same insert-then-delete sequence and
     * OK-on-error behaviour as Move_processed_view.
     */
    public static int Move_processed_study_group(java.sql.Connection c, String export_ident, long study_group_id) {
        java.sql.Statement s = null;
        String export_id = new Long(getExportId(export_ident)).toString();
        if (VERBOSE) {
            System.out.println("MPSG " + export_ident + " export_id=" + export_id + " study_group_id=" + study_group_id);
        }
        try {
            s = c.createStatement();
            int r = s.executeUpdate("INSERT INTO processed_exports (sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml) "
                    + "SELECT sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml "
                    + "FROM pending_exports WHERE export_id = " + export_id + " AND study_group_id = " + new Long(study_group_id).toString() + " AND assay_id IS NULL"
            );
            if (VERBOSE) {
                System.out.println("MPSG insert r=" + r);
            }
            r = s.executeUpdate("DELETE FROM pending_exports WHERE export_id = " + export_id + " AND study_group_id = " + new Long(study_group_id).toString() + " AND assay_id IS NULL");
            if (VERBOSE) {
                System.out.println("MPSG delete r=" + r);
            }
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return (OK);
    }

    /**
     * Archives every pending row of the export for this assay id, with no extra NULL condition,
     * using the same insert-then-delete sequence. Returns OK even when a SQLException occurred.
     */
    public static int Move_processed_assay(java.sql.Connection c, String export_ident, long assay_id) {
        java.sql.Statement s = null;
        String export_id = new Long(getExportId(export_ident)).toString();
        if (VERBOSE) {
            System.out.println("MPA " + export_ident + " export_id=" + export_id + " assay_id=" + assay_id);
        }
        try {
            s = c.createStatement();
            int r = s.executeUpdate("INSERT INTO processed_exports (sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml) "
                    + "SELECT sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml "
                    + "FROM pending_exports WHERE export_id = " + export_id + " AND assay_id = " + new Long(assay_id).toString()
            );
            if (VERBOSE) {
                System.out.println("MPA insert r=" + r);
            }
            r = s.executeUpdate("DELETE FROM pending_exports WHERE export_id = " + export_id + " AND assay_id = " + new Long(assay_id).toString());
            if (VERBOSE) {
                System.out.println("MPA delete r=" + r);
            }
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return (OK);
    }

    /**
     * Passing the same status twice skips the relabelling UPDATE, so only rows already at that
     * status are archived.
     */
    public static int Move_all_processed_exports_by_transfer_name(java.sql.Connection c, String transfer_name, int status) {
        return (Move_all_processed_exports_by_transfer_name(c, transfer_name, status, status));
    }

    /**
     * Archives all pending rows of one transfer name at new_status. When the statuses differ, rows
     * at old_status are first relabelled to new_status so they are archived with it. transfer_name
     * is placed inside single quotes in the SQL. Returns OK even when a SQLException was printed.
     */
    public static int Move_all_processed_exports_by_transfer_name(java.sql.Connection c, String transfer_name, int old_status, int new_status) {
        java.sql.Statement s = null;

        try {
            s = c.createStatement();

            if (new_status != old_status) {
                // The relabel must come first, because the following INSERT and DELETE select only
                // rows that already carry new_status.
                s.executeUpdate("UPDATE pending_exports SET processing_status=" + new_status + " WHERE transfer_type_abbr = '"
                        + transfer_name + "' AND processing_status = " + old_status);
            }
            s.executeUpdate("INSERT INTO processed_exports (sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml) "
                    + "SELECT sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml "
                    + "FROM pending_exports WHERE transfer_type_abbr = '" + transfer_name + "' AND processing_status = " + new Integer(new_status).toString());
            s.executeUpdate("DELETE FROM pending_exports WHERE transfer_type_abbr = '" + transfer_name + "' AND processing_status = " + new Integer(new_status).toString());
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return (OK);
    }

    /**
     * Archives the rows of one export that carry the given status; callers first set every row of
     * the export to that status with Update_pending_export_status, so normally the whole export
     * moves. Returns OK even after a printed SQLException.
     */
    public static int Move_all_processed_exports(java.sql.Connection c, int export_id, int status) {
        java.sql.Statement s = null;
        try {
            s = c.createStatement();
            s.executeUpdate("INSERT INTO processed_exports (sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml) "
                    + "SELECT sysid,export_id, export_type, exported_by, processing_status,"
                    + " study_group_id, assay_id, view_id,"
                    + "created, modified, created_by, modified_by, technology_name,"
                    + "study_group_name, assay_name, view_name,"
                    + "data_file_directory, export_metadata_directory, export_metadata_files,"
                    + " is_top_level, previous_processing_status, email_for_feedback,"
                    + "processing_stage, transfer_type_abbr, supplementary_file_directory, file_export_xml "
                    + "FROM pending_exports WHERE export_id = " + new Integer(export_id).toString() + " AND processing_status = " + new Integer(status).toString());
            s.executeUpdate("DELETE FROM pending_exports WHERE export_id = " + new Integer(export_id).toString() + " AND processing_status = " + new Integer(status).toString());
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return (OK);
    }

    /**
     * Sends a view's data files from data_directory and its protocol files from the static
     * supplementary_directory, appends one File element per file under current_XML_log_top and
     * returns the worst transfer code. Afterwards, with all files OK, it sets views.export_status
     * to STATUS_OK_FTP for types other than "0", or for type "0" archives the view row via
     * Move_processed_view; with any failure it changes nothing in the database. A SQLException
     * returns EXCEPTION, keeping any File elements already added.
     */
    public static int Process_view(java.sql.Connection c, FTPClient ftp, long view_id, String export_ident, Document XML_doc,
            Element current_XML_log_top, String data_directory, String copy_destination_directory, String log_ident) {
        System.out.println("Process view: " + view_id);
        java.sql.Statement s = null;
        java.sql.ResultSet r = null;
        int retcode = OK;
        int retcode_max = retcode;
        try {
            s = c.createStatement();
            // One statement serves both this query and the final UPDATE; the result set is closed
            // before that UPDATE reuses the statement.
            r = s.executeQuery("SELECT sysid,data_files,protocol_files,view_name FROM views WHERE sysid = " + view_id);
            while (r.next()) {
                String file_list_as_string = r.getString("data_files");
                // The same packed string is parsed three times into index-aligned arrays; an empty
                // or malformed list gives null and skips the loop, with only a verbose note.
                String[] filenames = getAllFileNamesII(0, true, file_list_as_string, r.getLong("sysid"));
                String[] original_filenames = getAllOriginalFileNames(file_list_as_string);
                String[] filetype_ids = getAllFileTypeIds(file_list_as_string);
                if (filenames != null) {
                    if (VERBOSE) {
                        System.out.printf("View: There are %d datafiles.\n", filenames.length);
                    }
                    for (int i = 0; i < filenames.length; i++) {

                        // A separate statement per file keeps the outer result set r open while
                        // the type lookup runs; it is closed as soon as the one row has been read.
                        java.sql.Statement s1 = c.createStatement();
                        java.sql.ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM data_types WHERE sysid =" + filetype_ids[i]);
                        if (VERBOSE) {
                            System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);
                        }
                        // When no data_types row matches, subtype stays "", so with CHANGE_EXT the
                        // remote name ends in a bare dot.
                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) {
                                System.out.printf("subtype=%s\n", subtype);
                            }
                        }
                        try {
                            if (r1 != null) {
                                r1.close();
                            }
                            if (s1 != null) {
                                s1.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // FTP_TRANSFER is tested first; main sets exactly one of the two flags or
                        // exits, so the last branch applies only if neither was set.
                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, data_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else if (COPY_TRANSFER) {
                            retcode = Copy_Transfer(copy_destination_directory, data_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else {
                            retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                        }
                        if (VERBOSE) {
                            System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        }
                        // Keeps the worst code seen: for file results 0, 404 and 2 the view
                        // returns 404.
                        if (retcode > retcode_max) {
                            retcode_max = retcode;
                        }
                        Element em = XML_doc.createElement("File");
                        // The name attribute is computed the same way as the transfer target, so
                        // the log names the file as it was stored; FTP_transfer_status reflects
                        // only this file's result.
                        em.setAttribute("name", getRemoteFileName(filenames[i], export_ident, subtype));
                        em.setAttribute("user_name", original_filenames[i]);
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");
                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else if (VERBOSE) {
                    System.out.println("StudyView: D Filenames is null");
                }

                // Protocol files use the same packed format but isData false, so names get the
                // "viewp" prefix and ".pro" extension, types come from protocol_types, and the
                // source is supplementary_directory.
                file_list_as_string = r.getString("protocol_files");
                filenames = getAllFileNamesII(0, false, file_list_as_string, r.getLong("sysid"));
                original_filenames = getAllOriginalFileNames(file_list_as_string);
                filetype_ids = getAllFileTypeIds(file_list_as_string);
                if (filenames != null) {
                    if (VERBOSE) {
                        System.out.printf("View: There are %d datafiles.\n", filenames.length);
                    }
                    for (int i = 0; i < filenames.length; i++) {

                        java.sql.Statement s1 = c.createStatement();
                        java.sql.ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM protocol_types WHERE sysid =" + filetype_ids[i]);
                        if (VERBOSE) {
                            System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);
                        }
                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) {
                                System.out.printf("subtype=%s\n", subtype);
                            }
                        }
                        try {
                            if (r1 != null) {
                                r1.close();
                            }
                            if (s1 != null) {
                                s1.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, supplementary_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else if (COPY_TRANSFER) {
                            retcode = Copy_Transfer(copy_destination_directory, supplementary_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else {
                            retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                        }
                        if (VERBOSE) {
                            System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        }
                        if (retcode > retcode_max) {
                            retcode_max = retcode;
                        }
                        Element em = XML_doc.createElement("File");
                        em.setAttribute("name", getRemoteFileName(filenames[i], export_ident, subtype));
                        em.setAttribute("user_name", original_filenames[i]);
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");
                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else if (VERBOSE) {
                    System.out.println("StudyView: P Filenames is null");
                }
            }
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Types other than "0" only mark the view as sent and leave archiving to later status
            // handling; type "0" archives right away, and only when every file succeeded.
            if (!export_type.equals("0") && retcode_max == OK) {
                s.executeUpdate("UPDATE views SET export_status=" + STATUS_OK_FTP + " WHERE sysid = " + view_id);
            } else {
                if (retcode_max == OK) {
                    if (VERBOSE) {
                        System.out.printf("Move processed view %d.\n", view_id);
                    }
                    Move_processed_view(c, log_ident, view_id);
                } else {
                    if (VERBOSE) {
                        System.out.printf("type %s view %d is not moved due to retcode_max=%d.\n", export_type, view_id, retcode_max);
                    }
                }
            }
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // retcode_max is returned even when the status update path was skipped, so callers can
            // combine it with their own worst code.
            return (retcode_max);
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
            return (EXCEPTION);
        }
    }

    /**
     * Same steps as Process_view for the study_groups table, with level 1 names ("stgrd"/"stgrp"),
     * study_groups.export_status and Move_processed_study_group for type "0"; the return value is
     * the worst transfer code, or EXCEPTION on a SQLException.
     */
    public static int Process_study_group(java.sql.Connection c, FTPClient ftp, long study_group_id, String export_ident, Document XML_doc,
            Element current_XML_log_top, String data_directory, String copy_destination_directory, String log_ident) {
        System.out.println("Process study group: " + study_group_id);
        java.sql.Statement s = null;
        java.sql.ResultSet r = null;
        int retcode = OK;
        int retcode_max = retcode;
        try {
            s = c.createStatement();
            // sg_name is selected but not read; only sysid and the two file lists drive the
            // transfers.
            r = s.executeQuery("SELECT sysid,data_files,protocol_files,sg_name FROM study_groups WHERE sysid = " + study_group_id);
            while (r.next()) {
                String file_list_as_string = r.getString("data_files");
                String[] filenames = getAllFileNamesII(1, true, file_list_as_string, r.getLong("sysid"));
                String[] original_filenames = getAllOriginalFileNames(file_list_as_string);
                String[] filetype_ids = getAllFileTypeIds(file_list_as_string);
                if (filenames != null) {
                    if (VERBOSE) {
                        System.out.printf("StudyGroup: There are %d datafiles.\n", filenames.length);
                    }
                    for (int i = 0; i < filenames.length; i++) {

                        java.sql.Statement s1 = c.createStatement();
                        // Data file types are looked up in data_types, protocol file types below
                        // in protocol_types, by the id from the packed list.
                        java.sql.ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM data_types WHERE sysid =" + filetype_ids[i]);
                        if (VERBOSE) {
                            System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);
                        }
                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) {
                                System.out.printf("subtype=%s\n", subtype);
                            }
                        }
                        try {
                            if (r1 != null) {
                                r1.close();
                            }
                            if (s1 != null) {
                                s1.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (FTP_TRANSFER) {
                            // Data files are read from data_directory, the directory of the
                            // top-level row that led here, not from a column of study_groups.
                            retcode = FTP_Transfer(ftp, data_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else if (COPY_TRANSFER) {
                            retcode = Copy_Transfer(copy_destination_directory, data_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else {
                            retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                        }
                        if (VERBOSE) {
                            System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        }
                        if (retcode > retcode_max) {
                            retcode_max = retcode;
                        }
                        Element em = XML_doc.createElement("File");
                        em.setAttribute("name", getRemoteFileName(filenames[i], export_ident, subtype));
                        em.setAttribute("user_name", original_filenames[i]);
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");
                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else if (VERBOSE) {
                    System.out.println("StudyGroup: D Filenames is null");
                }
                file_list_as_string = r.getString("protocol_files");
                // The protocol list is read from the same row and sent from
                // supplementary_directory, which the caller must have set just before this call.
                filenames = getAllFileNamesII(1, false, file_list_as_string, r.getLong("sysid"));
                original_filenames = getAllOriginalFileNames(file_list_as_string);
                filetype_ids = getAllFileTypeIds(file_list_as_string);
                if (filenames != null) {
                    if (VERBOSE) {
                        System.out.printf("StudyGroup: There are %d protocol files.\n", filenames.length);
                    }
                    for (int i = 0; i < filenames.length; i++) {

                        java.sql.Statement s1 = c.createStatement();
                        java.sql.ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM protocol_types WHERE sysid =" + filetype_ids[i]);
                        if (VERBOSE) {
                            System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);
                        }
                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) {
                                System.out.printf("subtype=%s\n", subtype);
                            }
                        }
                        try {
                            if (r1 != null) {
                                r1.close();
                            }
                            if (s1 != null) {
                                s1.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, supplementary_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else if (COPY_TRANSFER) {
                            retcode = Copy_Transfer(copy_destination_directory, supplementary_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else {
                            retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                        }
                        if (VERBOSE) {
                            System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        }
                        if (retcode > retcode_max) {
                            retcode_max = retcode;
                        }
                        Element em = XML_doc.createElement("File");
                        em.setAttribute("name", getRemoteFileName(filenames[i], export_ident, subtype));
                        em.setAttribute("user_name", original_filenames[i]);
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");
                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else if (VERBOSE) {
                    System.out.println("StudyGroup: P Filenames is null");
                }
            }
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same split as in Process_view: other export types mark the study group as sent, type
            // "0" archives its own row, and a failure leaves both untouched.
            if (!export_type.equals("0") && retcode_max == OK) {
                s.executeUpdate("UPDATE study_groups SET export_status=" + STATUS_OK_FTP + " WHERE sysid = " + study_group_id);
            } else if (retcode_max == OK) {
                if (VERBOSE) {
                    System.out.printf("Move processed sg %d.\n", study_group_id);
                }
                Move_processed_study_group(c, log_ident, study_group_id);
            } else if (VERBOSE) {
                System.out.printf("type %s sg %d is not moved due to retcode_max=%d.\n", export_type, study_group_id, retcode_max);
            }
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (retcode_max);
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
            return (EXCEPTION);
        }
    }

    /**
     * Same steps as Process_view for the assays table, with level 2 names ("assayd"/"assayp"),
     * assays.export_status and Move_processed_assay for type "0". study_group_id is used only in
     * the opening message.
     */
    public static int Process_assay(java.sql.Connection c, FTPClient ftp, long assay_id, long study_group_id,
            String export_ident, Document XML_doc, Element current_XML_log_top, String data_directory, String copy_destination_directory, String log_ident) {
        System.out.println("Process assay " + assay_id + " from study group " + study_group_id);
        java.sql.Statement s = null;
        java.sql.ResultSet r = null;
        int retcode = OK;
        int retcode_max = retcode;
        try {
            s = c.createStatement();
            // The query is by primary id, so the loop normally runs once; assay_name is selected
            // but not read.
            r = s.executeQuery("SELECT sysid,data_files,protocol_files,assay_name FROM assays WHERE sysid = " + assay_id);
            while (r.next()) {
                String file_list_as_string = r.getString("data_files");
                String[] filenames = getAllFileNamesII(2, true, file_list_as_string, r.getLong("sysid"));
                String[] original_filenames = getAllOriginalFileNames(file_list_as_string);
                String[] filetype_ids = getAllFileTypeIds(file_list_as_string);
                if (filenames != null) {
                    if (VERBOSE) {
                        System.out.printf("Assay: There are %d datafiles.\n", filenames.length);
                    }
                    for (int i = 0; i < filenames.length; i++) {

                        java.sql.Statement s1 = c.createStatement();
                        java.sql.ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM data_types WHERE sysid =" + filetype_ids[i]);
                        if (VERBOSE) {
                            System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);
                        }
                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) {
                                System.out.printf("subtype=%s\n", subtype);
                            }
                        }
                        try {
                            if (r1 != null) {
                                r1.close();
                            }
                            if (s1 != null) {
                                s1.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (FTP_TRANSFER) {
                            // Data files come from data_directory passed by the caller, which is
                            // the directory of the top-level row.
                            retcode = FTP_Transfer(ftp, data_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else if (COPY_TRANSFER) {
                            retcode = Copy_Transfer(copy_destination_directory, data_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else {
                            retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                        }
                        if (VERBOSE) {
                            System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        }
                        if (retcode > retcode_max) {
                            retcode_max = retcode;
                        }
                        Element em = XML_doc.createElement("File");
                        em.setAttribute("name", getRemoteFileName(filenames[i], export_ident, subtype));
                        em.setAttribute("user_name", original_filenames[i]);
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");
                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else if (VERBOSE) {
                    System.out.println("Assay: D Filenames is null");
                }
                file_list_as_string = r.getString("protocol_files");
                // Protocol files use the static supplementary_directory, so the caller must set it
                // before this call.
                filenames = getAllFileNamesII(2, false, file_list_as_string, r.getLong("sysid"));
                original_filenames = getAllOriginalFileNames(file_list_as_string);
                filetype_ids = getAllFileTypeIds(file_list_as_string);
                if (filenames != null) {
                    if (VERBOSE) {
                        System.out.printf("Assay: There are %d protocol files.\n", filenames.length);
                    }
                    for (int i = 0; i < filenames.length; i++) {

                        java.sql.Statement s1 = c.createStatement();
                        java.sql.ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM protocol_types WHERE sysid =" + filetype_ids[i]);
                        if (VERBOSE) {
                            System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);
                        }
                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) {
                                System.out.printf("subtype=%s\n", subtype);
                            }
                        }
                        try {
                            if (r1 != null) {
                                r1.close();
                            }
                            if (s1 != null) {
                                s1.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, supplementary_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else if (COPY_TRANSFER) {
                            retcode = Copy_Transfer(copy_destination_directory, supplementary_directory, filenames[i], export_ident, ENCRYPT, subtype);
                        } else {
                            retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                        }
                        if (VERBOSE) {
                            System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        }
                        if (retcode > retcode_max) {
                            retcode_max = retcode;
                        }
                        Element em = XML_doc.createElement("File");
                        em.setAttribute("name", getRemoteFileName(filenames[i], export_ident, subtype));
                        em.setAttribute("user_name", original_filenames[i]);
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");
                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else if (VERBOSE) {
                    System.out.println("Assay: P Filenames is null");
                }
            }
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same status split as the other Process_* methods: export_status for types other than
            // "0", archiving of the assay's rows for type "0".
            if (!export_type.equals("0") && retcode_max == OK) {
                s.executeUpdate("UPDATE assays SET export_status=" + STATUS_OK_FTP + " WHERE sysid = " + assay_id);
            } else if (retcode_max == OK) {
                if (VERBOSE) {
                    System.out.printf("Move processed assay %d.\n", assay_id);
                }
                Move_processed_assay(c, log_ident, assay_id);
            } else if (VERBOSE) {
                System.out.printf("type %s assay %d is not moved due to retcode_max=%d.\n", export_type, assay_id, retcode_max);
            }
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (retcode_max);
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
            return (EXCEPTION);
        }
    }

    /**
     * The top level of an assay export (is_top_level 1): its metadata files, then the assay's
     * files by Process_assay, with the same status updates as the study group level.
     */
    public static int Process_top_level_assay(java.sql.Connection c, FTPClient ftp, java.sql.ResultSet r2, Document log_doc, Element XML_top,
            String export_ident, String copy_destination_directory, String log_ident) throws SQLException {
        // Holds each metadata file's result; overall_status keeps the worst of these and of
        // Process_assay's result.
        int retcode;
        int overall_status = OK;
        String assay_name = r2.getString("assay_name");
        long assay_id = r2.getLong("assay_id");
        String data_directory = normalizeDirectoryName(r2.getString("data_file_directory"));
        // The static supplementary_directory is set here because Process_assay reads it for
        // protocol files instead of taking a parameter.
        supplementary_directory = normalizeDirectoryName(r2.getString("supplementary_file_directory"));

        long sysid = r2.getLong("sysid");
        if (VERBOSE) {
            System.out.printf("sysid=%d assay_name=%s assay_id=%d data_file_directory=%s\n",
                    sysid, assay_name, assay_id, data_directory);
        }

        // The L1 RecordList is appended to the root element, not to the TransferHeader, the same
        // way the L2 and L3 paths attach theirs.
        Element XML_top_local = log_doc.createElement("RecordList");
        XML_top_local.setAttribute("level", "L1");
        XML_top.appendChild(XML_top_local);

        Element elem = log_doc.createElement("Record");
        elem.setAttribute("name", assay_name);
        elem.setAttribute("previous_status", Integer.toString(r2.getInt("previous_processing_status")));
        XML_top_local.appendChild(elem);

        // A row already at or above STATUS_OK_FTP gets only its Record element; its metadata and
        // assay files are not sent again.
        if (r2.getInt("processing_status") < STATUS_OK_FTP) {

            // One prepared statement serves both status writes; the sysid parameter is bound once
            // and only the status parameter changes.
            java.sql.PreparedStatement s1 = c.prepareStatement("UPDATE pending_exports SET processing_status = ? WHERE sysid = ?");
            s1.setLong(2, sysid);
            if (!export_type.equals("0")) {
                s1.setInt(1, STATUS_PROCESSING_STARTED);
                int res = s1.executeUpdate();
                if (VERBOSE) {
                    System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysid, res);
                }
            }
            if (r2.getObject("export_metadata_files") != null) {
                String dir = normalizeDirectoryName(r2.getString("export_metadata_directory"));
                // Metadata names are split at each \r or \n, so "a.idf\r\nb.sdrf" gives "a.idf",
                // "" and "b.sdrf"; the empty entries are skipped below.
                String[] names = r2.getString("export_metadata_files").split("[\r\n]");
                for (int i = 0; i < names.length; i++) {
                    String fn = names[i];
                    if (!fn.isEmpty()) {
                        if (VERBOSE) {
                            System.out.printf("Attempt to transfer \"%s\"", dir + fn);
                        }
                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, dir, fn, export_ident, ENCRYPT);
                        } else if (COPY_TRANSFER) {
                            retcode = Copy_Transfer(copy_destination_directory, dir, fn, export_ident, ENCRYPT);
                        } else {
                            retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                        }
                        Element em = log_doc.createElement("File");
                        em.setAttribute("user_name", fn);
                        em.setAttribute("name", getNameWithPrefix(fn, export_ident));
                        em.setAttribute("type", "MAGE-TAB");
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        if (retcode > overall_status) {
                            overall_status = retcode;
                        }
                        elem.appendChild(em);
                    }
                }
            }
            // Assay files are sent after the metadata, with elem as the parent for their File
            // elements.
            int status = Process_assay(c, ftp, assay_id, r2.getLong("study_group_id"), export_ident, log_doc, elem, data_directory, copy_destination_directory, log_ident);
            if (status > overall_status) {
                overall_status = status;
            }
            // The STATUS_OK_FTP write depends only on Process_assay's result, so a failed metadata
            // file affects only the returned overall_status.
            if (status == OK && !export_type.equals("0")) {
                s1.setInt(1, STATUS_OK_FTP);
                int res = s1.executeUpdate();
                if (VERBOSE) {
                    System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                }
            }
            s1.close();
        }
        return (overall_status);
    }

    /**
     * Processes every matching pending export over an open FTP connection or by copy. For each
     * export it builds a TransferHeader, walks the export's top-level rows (assay, study group or
     * view), sends metadata, data and protocol files, and updates statuses for types other than
     * "0". It then writes the XML log, optionally transfers it, mails it and deletes it. The
     * return value is the worst code over all exports, or EXCEPTION on a SQLException; other
     * exceptions, such as from DeleteFile, propagate to main.
     */
    public static int Process_pending_exports(java.sql.Connection c, FTPClient ftp, String copy_destination_directory) {
        java.sql.Statement s = null;
        java.sql.ResultSet r1 = null;
        int retcode;
        int previous_status = 0;
        int overall_status_as_return_value = OK;
        String xml_log_file_name = "";
        try {
            s = c.createStatement();
            // Type "0" without a name takes every type-0 row; otherwise rows are also filtered by
            // transfer_type_abbr equal to export_name, which is placed inside quotes.
            if (blnType0_without_name()) {
                r1 = s.executeQuery("SELECT DISTINCT export_id, processing_status, export_type, transfer_type_abbr FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ")  AND (export_type=" + export_type + ")");
            } else {
                r1 = s.executeQuery("SELECT DISTINCT export_id, processing_status, export_type, transfer_type_abbr FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ")  AND (export_type=" + export_type + ") AND (transfer_type_abbr='" + export_name + "')");
            }
            // For types other than "0" the document is rebuilt after each export, so each export
            // gets its own log; type "0" keeps one document for the whole run and writes it after
            // the loop.
            Document log_doc = Create_XML_Log_Document();
            Element XML_top = Create_XML_Log_Root(log_doc);
            // Takes the first non-empty email_for_feedback among the rows read; it is reset per
            // export only for types other than "0".
            String email = "";

            while (r1.next()) {
                String export_id = r1.getString("export_id");
                // export_ident prefixes remote names and is "" without PREFIX; log_ident names the
                // log file and is what Move_processed_* turn back into a number. With PREFIX and
                // prefix "P_", export 42 gives "P_42" for both; without it, "" and "42".
                String export_ident = (PREFIX) ? metafile_prefix + export_id : "";
                String log_ident = (PREFIX) ? export_ident : export_id;
                int overall_status = OK;
                // Each export adds its own TransferHeader under the shared root; its level and
                // status attributes are filled in as rows are processed.
                Element XML_header = Create_XML_Log_Header(log_doc, XML_top, export_ident);
                int overall_previous_status = 0;
                java.sql.Statement s2 = c.createStatement();
                // Only top-level rows (is_top_level above 0) drive processing here; the
                // lower-level rows are reached through the nested queries per study group or view.
                java.sql.ResultSet r2 = s2.executeQuery("SELECT sysid, export_id, processing_status, is_top_level, assay_id, assay_name, data_file_directory, supplementary_file_directory, export_metadata_directory,"
                        + "export_metadata_files, study_group_name, study_group_id,email_for_feedback,previous_processing_status, view_id, view_name FROM pending_exports WHERE (is_top_level > 0) AND (export_id = " + export_id + ")");

                while (r2.next()) {
                    String top_level = r2.getString("is_top_level");
                    if (email.isEmpty()) {
                        email = r2.getString("email_for_feedback");
                    }
                    // A study-group export: metadata, the study group's files, then each pending
                    // assay row of the same export and study group.
                    if (top_level.equals("2")) {
                        XML_header.setAttribute("level", "L2");
                        String study_group_name = r2.getString("study_group_name");
                        long study_group_id = r2.getLong("study_group_id");
                        String data_directory = normalizeDirectoryName(r2.getString("data_file_directory"));
                        // The static protocol directory is set from this row before
                        // Process_study_group and Process_assay read it.
                        supplementary_directory = normalizeDirectoryName(r2.getString("supplementary_file_directory"));

                        long sysid = r2.getLong("sysid");
                        if (VERBOSE) {
                            System.out.printf("sysid=%d study_group_name=%s study_group_id=%d data_file_directory=%s\n",
                                    sysid, study_group_name, study_group_id, data_directory);
                        }

                        Element XML_top_local = log_doc.createElement("RecordList");
                        XML_top_local.setAttribute("level", "L2");
                        XML_top.appendChild(XML_top_local);

                        Element elem = log_doc.createElement("Record");
                        elem.setAttribute("name", study_group_name);
                        previous_status = r2.getInt("previous_processing_status");
                        elem.setAttribute("previous_status", Integer.toString(previous_status));
                        // overall_previous_status keeps the largest previous_processing_status
                        // among all records of the export and is written to the header at the end.
                        if (overall_previous_status < previous_status) {
                            overall_previous_status = previous_status;
                        }
                        XML_top_local.appendChild(elem);

                        // Rows already at or above STATUS_OK_FTP skip their own files, but the
                        // assay query below still runs for them.
                        if (r2.getInt("processing_status") < STATUS_OK_FTP) {

                            // Status writes to pending_exports happen only for types other than
                            // "0"; type "0" relies on the Process_* methods' archiving instead.
                            if (!export_type.equals("0")) {
                                java.sql.Statement s1 = c.createStatement();
                                String query1 = "UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysid + ")";
                                int res = s1.executeUpdate(query1);

                                if (VERBOSE) {
                                    System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysid, res);
                                }
                                if (s1 != null) {
                                    s1.close();
                                }
                            }
                            if (r2.getObject("export_metadata_files") != null) {
                                String dir = normalizeDirectoryName(r2.getString("export_metadata_directory"));
                                String fn_temp = r2.getString("export_metadata_files");
                                // Each pass takes the text before the first \r or \n and drops it
                                // with its delimiter; start_pos stays 0. Example
                                // "a.idf\r\nb.sdrf": pass one sends "a.idf" and leaves "\nb.sdrf",
                                // pass two finds "" and skips it, pass three finds no delimiter
                                // and sends "b.sdrf".
                                int start_pos = 0;
                                while (fn_temp.length() > 0) {
                                    int end_pos = fn_temp.indexOf("\r");
                                    int end_pos_n = fn_temp.indexOf("\n");

                                    // Chooses the earlier of the two delimiters; when there is no
                                    // \r, the \n position is used, which is -1 when there is
                                    // neither.
                                    if (end_pos >= 0) {
                                        if (end_pos_n >= 0) {
                                            end_pos = (end_pos < end_pos_n) ? end_pos : end_pos_n;
                                        }
                                    } else {
                                        end_pos = end_pos_n;
                                    }

                                    if (end_pos >= 0) {

                                        String fn = fn_temp.substring(start_pos, end_pos);
                                        fn_temp = fn_temp.substring(end_pos + 1);
                                        if (VERBOSE) {
                                            System.out.printf("Attempt to transfer \"%s\"", dir + fn);
                                        }
                                        if (!fn.isEmpty()) {
                                            if (FTP_TRANSFER) {
                                                retcode = FTP_Transfer(ftp, dir, fn, export_ident, ENCRYPT);
                                            } else if (COPY_TRANSFER) {
                                                retcode = Copy_Transfer(copy_destination_directory, dir, fn, export_ident, ENCRYPT);
                                            } else {
                                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                            }
                                            Element em = log_doc.createElement("File");
                                            em.setAttribute("user_name", fn);
                                            em.setAttribute("name", getNameWithPrefix(fn, export_ident));
                                            em.setAttribute("type", "MAGE-TAB");
                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                            if (retcode > overall_status) {
                                                overall_status = retcode;
                                            }
                                            elem.appendChild(em);
                                        }
                                    } else {
                                        // The last name has no delimiter after it; after sending
                                        // it fn_temp is cleared, which ends the loop.
                                        if (!fn_temp.isEmpty()) {
                                            if (FTP_TRANSFER) {
                                                retcode = FTP_Transfer(ftp, dir, fn_temp, export_ident, ENCRYPT);
                                            } else if (COPY_TRANSFER) {
                                                retcode = Copy_Transfer(copy_destination_directory, dir, fn_temp, export_ident, ENCRYPT);
                                            } else {
                                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                            }
                                            Element em = log_doc.createElement("File");
                                            em.setAttribute("user_name", fn_temp);
                                            em.setAttribute("name", getNameWithPrefix(fn_temp, export_ident));
                                            em.setAttribute("type", "MAGE-TAB");
                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                            if (retcode > overall_status) {
                                                overall_status = retcode;
                                            }
                                            elem.appendChild(em);
                                            fn_temp = "";
                                        }
                                    }
                                }
                            }
                            // The study group's data and protocol files follow its metadata and
                            // are logged under the same Record element.
                            int status = Process_study_group(c, ftp, study_group_id, export_ident, log_doc, elem, data_directory, copy_destination_directory, log_ident);
                            if (status > overall_status) {
                                overall_status = status;
                            }
                            // The row becomes STATUS_OK_FTP when Process_study_group succeeded,
                            // whatever the metadata results, which only raise overall_status.
                            if (status == OK && !export_type.equals("0")) {
                                java.sql.Statement s1a = c.createStatement();
                                String query1 = "UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysid + ")";
                                int res = s1a.executeUpdate(query1);
                                if (VERBOSE) {
                                    System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                }
                                if (s1a != null) {
                                    s1a.close();
                                }
                            }
                        }   // end if (r2.getInt("processing_status") < STATUS_OK_FTP)

                        if (VERBOSE) {
                            System.out.printf("Processing assays for study group %d\n", study_group_id);
                        }
                        Statement s3 = c.createStatement();
                        // This selects all still-pending rows of the export in this study group,
                        // including the study group's own row; getLong returns 0 for a SQL NULL,
                        // so the check below skips that row and keeps only assay rows.
                        String query3 = "SELECT DISTINCT sysid, assay_id, assay_name,previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" + export_id + ") AND (study_group_id =" + study_group_id + ")";

                        java.sql.ResultSet r3 = s3.executeQuery(query3);

                        while (r3.next()) {
                            long assay_id = r3.getLong("assay_id");
                            // Rows with a zero or NULL assay_id belong to the study group itself,
                            // not to an assay.
                            if (assay_id != 0) {

                                if (!export_type.equals("0")) {
                                    java.sql.Statement s3a = c.createStatement();
                                    s3a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                    if (s3a != null) {
                                        s3a.close();
                                    }
                                }

                                // Each assay gets its own L1 RecordList inside the study group's
                                // L2 RecordList.
                                Element em = log_doc.createElement("RecordList");
                                em.setAttribute("level", "L1");
                                XML_top_local.appendChild(em);

                                Element elem1 = log_doc.createElement("Record");
                                elem1.setAttribute("name", r3.getString("assay_name"));
                                previous_status = r3.getInt("previous_processing_status");
                                elem1.setAttribute("previous_status", Integer.toString(previous_status));
                                if (overall_previous_status < previous_status) {
                                    overall_previous_status = previous_status;
                                }
                                em.appendChild(elem1);

                                int status = Process_assay(c, ftp, assay_id, study_group_id, export_ident, log_doc, elem1, data_directory, copy_destination_directory, log_ident);
                                if (status > overall_status) {
                                    overall_status = status;
                                }
                                // Each assay row is marked individually, so assays that succeed
                                // reach STATUS_OK_FTP even when a sibling assay fails.
                                if (status == OK && !export_type.equals("0")) {
                                    java.sql.Statement s3b = c.createStatement();
                                    s3b.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                    if (s3b != null) {
                                        s3b.close();
                                    }
                                }
                            }
                        }
                        // Closing a JDBC Statement also closes its current ResultSet, so the later
                        // close of r3 has no further effect.
                        try {
                            if (s3 != null) {
                                s3.close();
                            }
                            if (r3 != null) {
                                r3.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (top_level.equals("3")) {
                        // A view export: metadata, the view's files, then every pending study
                        // group linked to the view and, for each successful one, its assays.
                        XML_header.setAttribute("level", "L3");
                        String view_name = r2.getString("view_name");
                        long view_id = r2.getLong("view_id");
                        String data_directory = normalizeDirectoryName(r2.getString("data_file_directory"));
                        // As in the study-group branch, the static protocol directory is set
                        // before Process_view, Process_study_group and Process_assay read it.
                        supplementary_directory = normalizeDirectoryName(r2.getString("supplementary_file_directory"));
                        long sysid = r2.getLong("sysid");
                        if (VERBOSE) {
                            System.out.printf("sysid=%d view_name=%s view_id=%d data_file_directory=%s\n",
                                    sysid, view_name, view_id, data_directory);
                        }

                        Element XML_top_local = log_doc.createElement("RecordList");
                        XML_top_local.setAttribute("level", "L3");
                        XML_top.appendChild(XML_top_local);

                        Element elem = log_doc.createElement("Record");
                        elem.setAttribute("name", view_name);
                        previous_status = r2.getInt("previous_processing_status");
                        elem.setAttribute("previous_status", Integer.toString(previous_status));
                        if (overall_previous_status < previous_status) {
                            overall_previous_status = previous_status;
                        }
                        XML_top_local.appendChild(elem);

                        if (r2.getInt("processing_status") < STATUS_OK_FTP) {

                            if (!export_type.equals("0")) {
                                java.sql.Statement s1 = c.createStatement();
                                String query1 = "UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysid + ")";
                                int res = s1.executeUpdate(query1);

                                if (VERBOSE) {
                                    System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysid, res);
                                }
                            }
                            if (r2.getObject("export_metadata_files") != null) {
                                String dir = normalizeDirectoryName(r2.getString("export_metadata_directory"));
                                String fn_temp = r2.getString("export_metadata_files");
                                int start_pos = 0;
                                while (fn_temp.length() > 0) {
                                    int end_pos = fn_temp.indexOf("\r");
                                    int end_pos_n = fn_temp.indexOf("\n");

                                    if (end_pos >= 0) {
                                        if (end_pos_n >= 0) {
                                            end_pos = (end_pos < end_pos_n) ? end_pos : end_pos_n;
                                        }
                                    } else {
                                        end_pos = end_pos_n;
                                    }

                                    if (end_pos >= 0) {

                                        String fn = fn_temp.substring(start_pos, end_pos);
                                        fn_temp = fn_temp.substring(end_pos + 1);
                                        if (VERBOSE) {
                                            System.out.printf("Attempt to transfer \"%s\"", dir + fn);
                                        }
                                        if (!fn.isEmpty()) {
                                            if (FTP_TRANSFER) {
                                                retcode = FTP_Transfer(ftp, dir, fn, export_ident, ENCRYPT);
                                            } else if (COPY_TRANSFER) {
                                                retcode = Copy_Transfer(copy_destination_directory, dir, fn, export_ident, ENCRYPT);
                                            } else {
                                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                            }
                                            Element em = log_doc.createElement("File");
                                            em.setAttribute("user_name", fn);
                                            em.setAttribute("name", getNameWithPrefix(fn, export_ident));
                                            em.setAttribute("type", "MAGE-TAB");
                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                            if (retcode > overall_status) {
                                                overall_status = retcode;
                                            }
                                            elem.appendChild(em);
                                        }
                                    } else {
                                        if (!fn_temp.isEmpty()) {
                                            if (FTP_TRANSFER) {
                                                retcode = FTP_Transfer(ftp, dir, fn_temp, export_ident, ENCRYPT);
                                            } else if (COPY_TRANSFER) {
                                                retcode = Copy_Transfer(copy_destination_directory, dir, fn_temp, export_ident, ENCRYPT);
                                            } else {
                                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                            }
                                            Element em = log_doc.createElement("File");
                                            em.setAttribute("user_name", fn_temp);
                                            em.setAttribute("name", getNameWithPrefix(fn_temp, export_ident));
                                            em.setAttribute("type", "MAGE-TAB");
                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                            if (retcode > overall_status) {
                                                overall_status = retcode;
                                            }
                                            elem.appendChild(em);
                                            fn_temp = "";
                                        }
                                    }
                                }
                            }
                            // The view's data and protocol files are logged under the view's
                            // Record element, after its metadata.
                            int status = Process_view(c, ftp, view_id, export_ident, log_doc, elem, data_directory, copy_destination_directory, log_ident);
                            if (status > overall_status) {
                                overall_status = status;
                            }
                            // The view row reaches STATUS_OK_FTP when Process_view succeeded,
                            // whatever happened to its metadata files.
                            if (status == OK && !export_type.equals("0")) {
                                java.sql.Statement s1a = c.createStatement();
                                String query1 = "UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysid + ")";
                                int res = s1a.executeUpdate(query1);
                                if (VERBOSE) {
                                    System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                }
                                if (s1a != null) {
                                    s1a.close();
                                }

                            }
                        }   // end if for views (r2.getInt("processing_status") < STATUS_OK_FTP)

                        if (VERBOSE) {
                            System.out.printf("Processing study_groups for view %d\n", view_id);
                        }
                        Statement s2p = c.createStatement();
                        // study_group_id > 0 excludes the view's own row; DISTINCT yields one row
                        // per group name and previous status combination.
                        String query2p = "SELECT DISTINCT study_group_id, study_group_name, previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" + export_id + ") AND (view_id =" + view_id + ") AND study_group_id>0";
                        java.sql.ResultSet r2p = s2p.executeQuery(query2p);
                        while (r2p.next()) {
                            String study_group_name = r2p.getString("study_group_name");
                            long study_group_id = r2p.getLong("study_group_id");

                            Element em = log_doc.createElement("RecordList");
                            em.setAttribute("level", "L2");
                            XML_top_local.appendChild(em);

                            Element elem1 = log_doc.createElement("Record");
                            elem1.setAttribute("name", study_group_name);
                            previous_status = r2p.getInt("previous_processing_status");
                            elem1.setAttribute("previous_status", Integer.toString(previous_status));
                            if (overall_previous_status < previous_status) {
                                overall_previous_status = previous_status;
                            }
                            em.appendChild(elem1);

                            // Study group files are sent with the view's data_directory, which is
                            // the directory of the top-level view row.
                            int status = Process_study_group(c, ftp, study_group_id, export_ident, log_doc, elem1, data_directory, copy_destination_directory, log_ident);
                            if (status > overall_status) {
                                overall_status = status;
                            }
                            // Only a study group whose files all succeeded has its rows marked and
                            // its assays processed; a failed group leaves its assays pending for a
                            // later run.
                            if (status == OK) {
                                Statement s2x = c.createStatement();
                                // Every pending row of this study group under the view is marked
                                // STATUS_PROCESSING_STARTED and then at once STATUS_OK_FTP, before
                                // its assays are sent.
                                String query2x = "SELECT DISTINCT sysid, study_group_id, study_group_name, previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" + export_id + ") AND (view_id =" + view_id + ") AND study_group_id=" + study_group_id;

                                java.sql.ResultSet r2x = s2x.executeQuery(query2x);

                                while (r2x.next()) {
                                    long sysidsg = r2x.getLong("sysid");

                                    if (VERBOSE) {
                                        System.out.printf("Process STUDY GROUP (study_group_id=%d sysidsg = %d)\n", study_group_id, sysidsg);
                                    }
                                    if (!export_type.equals("0")) {
                                        java.sql.Statement s1a = c.createStatement();
                                        int res = s1a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysidsg + ")");
                                        if (VERBOSE) {
                                            System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysidsg, res);
                                        }
                                        if (s1a != null) {
                                            s1a.close();
                                        }

                                        s1a = c.createStatement();
                                        res = s1a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysidsg + ")");

                                        if (VERBOSE) {
                                            System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                        }
                                        if (s1a != null) {
                                            s1a.close();
                                        }
                                    }

                                    Statement s3 = c.createStatement();
                                    // assay_id > 0 limits the rows to assays of the export and
                                    // study group; the later check against 0 repeats that
                                    // condition.
                                    String query3 = "SELECT DISTINCT sysid, assay_id, assay_name,previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" + export_id + ") AND (study_group_id =" + study_group_id + ") AND assay_id>0";

                                    java.sql.ResultSet r3 = s3.executeQuery(query3);

                                    while (r3.next()) {
                                        long assay_id = r3.getLong("assay_id");
                                        if (assay_id != 0) {
                                            if (!export_type.equals("0")) {
                                                java.sql.Statement s3a = c.createStatement();
                                                s3a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                                if (s3a != null) {
                                                    s3a.close();
                                                }
                                            }
                                            // In the view path each assay's RecordList is nested
                                            // inside the study group's Record element, one level
                                            // deeper than in the study-group path.
                                            em = log_doc.createElement("RecordList");
                                            em.setAttribute("level", "L1");
                                            elem1.appendChild(em);

                                            Element elem2 = log_doc.createElement("Record");
                                            elem2.setAttribute("name", r3.getString("assay_name"));
                                            previous_status = r3.getInt("previous_processing_status");
                                            elem2.setAttribute("previous_status", Integer.toString(previous_status));
                                            if (overall_previous_status < previous_status) {
                                                overall_previous_status = previous_status;
                                            }
                                            em.appendChild(elem2);

                                            // status is reused here, so a later assay result
                                            // replaces the study group's value; the worst code is
                                            // kept in overall_status.
                                            status = Process_assay(c, ftp, assay_id, study_group_id, export_ident, log_doc, elem2, data_directory, copy_destination_directory, log_ident);
                                            if (status > overall_status) {
                                                overall_status = status;
                                            }
                                            if (status == OK && !export_type.equals("0")) {
                                                java.sql.Statement s3b = c.createStatement();
                                                s3b.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                                if (s3b != null) {
                                                    s3b.close();
                                                }
                                            }
                                        }
                                    }
                                    try {
                                        if (s3 != null) {
                                            s3.close();
                                        }
                                        if (r3 != null) {
                                            r3.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (top_level.equals("1")) {
                        // An assay export: Process_top_level_assay does the metadata, files and
                        // status writes itself and appends its records directly to the root. Rows
                        // with any other is_top_level value are skipped.
                        XML_header.setAttribute("level", "L1");
                        previous_status = r2.getInt("previous_processing_status");
                        if (overall_previous_status < previous_status) {
                            overall_previous_status = previous_status;
                        }
                        int status = Process_top_level_assay(c, ftp, r2, log_doc, XML_top, export_ident, copy_destination_directory, log_ident);
                        if (status > overall_status) {
                            overall_status = status;
                        }
                    }
                }
                try {
                    if (r2 != null) {
                        r2.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Header attributes are written once all of the export's rows are done:
                // overall_status as OK or FAILED and the largest previous status seen.
                XML_header.setAttribute("overall_status", (overall_status == OK) ? "OK" : "FAILED");
                XML_header.setAttribute("overall_previous_status", Integer.toString(overall_previous_status));
                if (!export_type.equals("0")) {
                    // For types other than "0", the log is written to the working directory as
                    // log_ident plus ".xml" even without LOG; with LOG it is also transferred,
                    // unencrypted and unprefixed, from that full path.
                    xml_log_file_name = PARAM_VALUE[9] + log_ident + ".xml";
                    Prepare_File_From_Document(log_doc, xml_log_file_name);
                    if (LOG) {
                        retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, "", xml_log_file_name, "", false);
                        } else if (COPY_TRANSFER) {
                            retcode = Copy_Transfer(copy_destination_directory, "", xml_log_file_name, "", false);
                        }
                        // A failed log transfer counts toward this export's overall status like a
                        // failed data file.
                        if (retcode > overall_status) {
                            overall_status = retcode;
                        }
                    }
                }

                if (overall_status > overall_status_as_return_value) {
                    overall_status_as_return_value = overall_status;
                }

                int exp_id = new Integer(export_id);
                // Only codes of at least FILE_NOT_FOUND, meaning 404 or 999, mark the whole export
                // as not found and archive it; 1 or 2 leave its rows pending at
                // STATUS_PROCESSING_STARTED, which the next run picks up again because that value
                // is below STATUS_OK_FTP.
                if (overall_status >= FILE_NOT_FOUND) {
                    if (VERBOSE) {
                        System.out.printf(" Export #%s overall status = %d: Export is deleted.\n", export_id, overall_status);
                    }
                    if (VERBOSE) {
                        System.out.printf(" ExportId = %d\n", exp_id);
                    }
                    if (!export_type.equals("0")) {
                        // The status is set on every row and linked object first, because
                        // Move_all_processed_exports archives only rows carrying that status.
                        Update_pending_export_status(c, exp_id, STATUS_FILE_NOT_FOUND);
                        Move_all_processed_exports(c, exp_id, STATUS_FILE_NOT_FOUND);
                    }
                }

                // The log is mailed with the local file attached under the name log_ident plus
                // ".xml", then deleted whether or not mail went out; DeleteFile throws if
                // Prepare_File_From_Document failed to create it.
                if (!export_type.equals("0")) {
                    if (!email.isEmpty()) {
                        SendEMail(PARAM_VALUE[11], PARAM_VALUE[12], email, "PROCESSED", log_ident + ".xml", xml_log_file_name, exp_id,
                                "EXPORT #" + export_id + " IS PROCESSED.");
                    }
                    DeleteFile(xml_log_file_name);

                    // REPEAT ALL FOR NEXT EXPORT
                    log_doc = Create_XML_Log_Document();
                    // A new root and empty email for the next export; for type "0" none of this
                    // runs, so records and the email address carry over.
                    XML_top = Create_XML_Log_Root(log_doc);
                    email = "";
                }
            }
            try {
                if (r1 != null) {
                    r1.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Type "0" writes one summary log for the whole run, named export_name followed by the
            // current time as yyyyMMdd_HHmmss, then optionally transfers it, mails it to the first
            // address found and deletes it.
            if (export_type.equals("0")) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // With an empty export_name the title is only the time stamp plus ".xml".
                final String title = export_name + sdf.format(cal.getTime()) + ".xml";

                xml_log_file_name = PARAM_VALUE[9] + title;
                Prepare_File_From_Document(log_doc, xml_log_file_name);
                if (LOG) {
                    retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                    if (FTP_TRANSFER) {
                        retcode = FTP_Transfer(ftp, "", xml_log_file_name, "", false);
                    } else if (COPY_TRANSFER) {
                        retcode = Copy_Transfer(copy_destination_directory, "", xml_log_file_name, "", false);
                    }
                    // The summary log's transfer result is compared with the run total directly,
                    // since there is no per-export status here.
                    if (retcode > overall_status_as_return_value) {
                        overall_status_as_return_value = retcode;
                    }
                }
                if (!email.isEmpty()) {
                    SendEMail1(PARAM_VALUE[11], PARAM_VALUE[12], email, "PROCESSED", title, xml_log_file_name, export_name,
                            "EXPORT " + export_name + " IS PROCESSED.");
                }
                DeleteFile(xml_log_file_name);
            }
            // The worst code over all exports, including log transfers; main repeats the whole
            // pass when this is not OK.
            return (overall_status_as_return_value);
        } catch (SQLException se) {
            // Only SQLExceptions end up here; this handler prints to stdout, unlike most others,
            // which use stderr.
            System.out.println("SQLException: " + se.getMessage());
            se.printStackTrace();
            return (EXCEPTION);
        }
    }

    /**
     * Used when main holds no FTP connection. Pending top-level rows are grouped by
     * file_export_xml, a per-export XML document of context-param entries. For each distinct
     * document, the FTP host, user, password and directory (indexes 5 to 8) are read from it, a
     * connection is opened, the exports carrying exactly that document are processed as in
     * Process_pending_exports, and the connection is closed. Groups whose connection fails are
     * skipped and stay pending; any exception returns EXCEPTION and stops the remaining groups.
     */
    public static int Process_pending_exports_ftp_is_null(java.sql.Connection c, String copy_destination_directory) {
        // ii counts the XML groups; it appears in verbose output and in the type "0" summary log
        // name, which keeps summary logs of different groups apart.
        int ii = 0;
        java.sql.Statement s = null;
        java.sql.ResultSet r1 = null;
        int retcode;
        FTPClient ftp = null;
        int previous_status = 0;
        int overall_status_as_return_value = OK;
        String xml_log_file_name = "";

        java.sql.Statement s0 = null;
        java.sql.ResultSet r0 = null;

        try {
            s0 = c.createStatement();

            if (blnType0_without_name()) {
                // Rows without file_export_xml are never selected here, so such exports are not
                // processed when main has no FTP connection.
                r0 = s0.executeQuery("SELECT DISTINCT file_export_xml,processing_status, export_type, transfer_type_abbr "
                        + " FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ")  AND (export_type=" + export_type + ") "
                        + "AND (is_top_level > 0) AND file_export_xml IS NOT NULL");
            } else {
                r0 = s0.executeQuery("SELECT DISTINCT file_export_xml,processing_status, export_type, transfer_type_abbr "
                        + " FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ")  AND (export_type=" + export_type + ") "
                        + "AND (is_top_level > 0) "
                        + "AND (transfer_type_abbr='" + export_name + "') AND file_export_xml IS NOT NULL");
            }
            while (r0.next()) {
                Document log_doc = Create_XML_Log_Document();
                Element XML_top = Create_XML_Log_Root(log_doc);

                String email = "";
                // Each group gets its own document and email address; for types other than "0"
                // they are rebuilt after each export inside the group as well.
                String ftp_xml_param_string = r0.getString("file_export_xml");
                if (VERBOSE) {
                    System.out.println("========================= " + ++ii + " '" + ftp_xml_param_string + "'");
                }

                // A null or empty XML string skips the group entirely; the query above already
                // excludes NULL values.
                if (ftp_xml_param_string != null && !ftp_xml_param_string.isEmpty()) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(ftp_xml_param_string));

                    Document doc = db.parse(is);

                    // Parsing runs on the stored string; malformed XML throws into the outer
                    // catch, which ends the whole method with EXCEPTION.
                    NodeList nl = doc.getElementsByTagName("context-param");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node node = nl.item(i);
                        String p_name = getTagValue(node, "param-name");
                        // Only PARAM_NAME entries 5 to 8, the FTP settings, can be taken from the
                        // per-export XML; other names in it are ignored.
                        for (int j = 5; j <= 8; j++) {
                            if (p_name.equals(PARAM_NAME[j])) {
                                PARAM_VALUE[j] = getTagValue(node, "param-value");
                                if (VERBOSE) {
                                    System.out.println(PARAM_NAME[j] + " : " + PARAM_VALUE[j]);
                                }
                                break;
                            }
                        }
                    }

                    // The connection uses the values just read, plus any indexes 7 and 8 left over
                    // from an earlier group whose XML did not name them.
                    ftp = Connect_to_FTP(PARAM_VALUE[5], PARAM_VALUE[6], PARAM_VALUE[7], PARAM_VALUE[8]);
                    if (ftp != null) {
                            // Process all export ids with the same FTP parameters
                            s = c.createStatement();
                            // The same type-and-name filter as in Process_pending_exports, with
                            // one more condition selecting the exports that carry this exact XML
                            // text.
                            if (blnType0_without_name()) {
                                if (VERBOSE) {
                                    System.out.println("SELECT DISTINCT export_id, processing_status, export_type, transfer_type_abbr, file_export_xml "
                                            + "FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_type=" + export_type + ")"
                                            + " AND ( file_export_xml = E'" + normalizeSQLEscapeString(ftp_xml_param_string) + "' )");
                                }
                                // The XML text is compared exactly inside a PostgreSQL E'...'
                                // literal; normalizeSQLEscapeString escapes backslashes and quotes
                                // so the stored text matches itself.
                                r1 = s.executeQuery("SELECT DISTINCT export_id, processing_status, export_type, transfer_type_abbr, file_export_xml "
                                        + "FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_type=" + export_type + ")"
                                        + " AND ( file_export_xml = E'" + normalizeSQLEscapeString(ftp_xml_param_string) + "' )");
                            } else {
                                if (VERBOSE) {
                                    System.out.println("SELECT DISTINCT export_id, processing_status, export_type, transfer_type_abbr, file_export_xml "
                                            + "FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_type=" + export_type + ")"
                                            + " AND (transfer_type_abbr='" + export_name + "') AND ( file_export_xml = E'"
                                            + normalizeSQLEscapeString(ftp_xml_param_string) + "' )");
                                }
                                r1 = s.executeQuery("SELECT DISTINCT export_id, processing_status, export_type, transfer_type_abbr, file_export_xml "
                                        + "FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_type=" + export_type + ")"
                                        + " AND (transfer_type_abbr='" + export_name + "') AND ( file_export_xml = E'" + normalizeSQLEscapeString(ftp_xml_param_string) + "' )");
                            }
                            // The comparison prints below only trace whether the stored text
                            // equals the grouping string; they do not affect processing.
                            while (r1.next()) {
                                String x = r1.getString("file_export_xml");
                                if (VERBOSE) {
                                    System.out.println("Got file_export_xml=" + x);
                                    System.out.println("file_export_xml=" + ftp_xml_param_string);
                                    if (x != null) {
                                        System.out.println(x.equals(ftp_xml_param_string));
                                    }
                                }
                                String export_id = r1.getString("export_id");
                                if (VERBOSE) {
                                    System.out.println("Got export_id=" + export_id);
                                }
                                int overall_status = OK;
                                String export_ident = (PREFIX) ? metafile_prefix + export_id : "";
                                String log_ident = (PREFIX) ? export_ident : export_id;
                                // From here on each export follows the same steps as in
                                // Process_pending_exports, using this group's FTP client.
                                Element XML_header = Create_XML_Log_Header(log_doc, XML_top, export_ident);
                                int overall_previous_status = 0;
                                java.sql.Statement s2 = c.createStatement();
                                java.sql.ResultSet r2 = s2.executeQuery("SELECT sysid, export_id, processing_status, is_top_level, assay_id, assay_name, data_file_directory, supplementary_file_directory, export_metadata_directory,"
                                        + "export_metadata_files, study_group_name, study_group_id,email_for_feedback,previous_processing_status, view_id, view_name FROM pending_exports WHERE (is_top_level > 0) AND (export_id = " + export_id + ")");

                                while (r2.next()) {
                                    String top_level = r2.getString("is_top_level");
                                    if (email.isEmpty()) {
                                        email = r2.getString("email_for_feedback");
                                    }
                                    // Study-group export: metadata, study group files, then each
                                    // pending assay of the group, with the same status writes as
                                    // the FTP variant.
                                    if (top_level.equals("2")) {
                                        XML_header.setAttribute("level", "L2");
                                        String study_group_name = r2.getString("study_group_name");
                                        long study_group_id = r2.getLong("study_group_id");
                                        String data_directory = normalizeDirectoryName(r2.getString("data_file_directory"));
                                        // The static protocol directory is set before
                                        // Process_study_group and Process_assay read it.
                                        supplementary_directory = normalizeDirectoryName(r2.getString("supplementary_file_directory"));

                                        long sysid = r2.getLong("sysid");
                                        if (VERBOSE) {
                                            System.out.printf("sysid=%d study_group_name=%s study_group_id=%d data_file_directory=%s\n",
                                                    sysid, study_group_name, study_group_id, data_directory);
                                        }

                                        Element XML_top_local = log_doc.createElement("RecordList");
                                        XML_top_local.setAttribute("level", "L2");
                                        XML_top.appendChild(XML_top_local);

                                        Element elem = log_doc.createElement("Record");
                                        elem.setAttribute("name", study_group_name);
                                        previous_status = r2.getInt("previous_processing_status");
                                        elem.setAttribute("previous_status", Integer.toString(previous_status));
                                        if (overall_previous_status < previous_status) {
                                            overall_previous_status = previous_status;
                                        }
                                        XML_top_local.appendChild(elem);

                                        if (r2.getInt("processing_status") < STATUS_OK_FTP) {

                                            if (!export_type.equals("0")) {
                                                java.sql.Statement s1 = c.createStatement();
                                                String query1 = "UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysid + ")";
                                                int res = s1.executeUpdate(query1);

                                                if (VERBOSE) {
                                                    System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysid, res);
                                                }
                                                if (s1 != null) {
                                                    s1.close();
                                                }
                                            }
                                            if (r2.getObject("export_metadata_files") != null) {
                                                String dir = normalizeDirectoryName(r2.getString("export_metadata_directory"));
                                                String fn_temp = r2.getString("export_metadata_files");
                                                int start_pos = 0;
                                                // Same name splitting as in Process_pending_exports:
                                                // the text before the earliest \r or \n each pass,
                                                // empty names skipped, the remainder sent last.
                                                while (fn_temp.length() > 0) {
                                                    int end_pos = fn_temp.indexOf("\r");
                                                    int end_pos_n = fn_temp.indexOf("\n");

                                                    if (end_pos >= 0) {
                                                        if (end_pos_n >= 0) {
                                                            end_pos = (end_pos < end_pos_n) ? end_pos : end_pos_n;
                                                        }
                                                    } else {
                                                        end_pos = end_pos_n;
                                                    }

                                                    if (end_pos >= 0) {

                                                        String fn = fn_temp.substring(start_pos, end_pos);
                                                        fn_temp = fn_temp.substring(end_pos + 1);
                                                        if (VERBOSE) {
                                                            System.out.printf("Attempt to transfer \"%s\"", dir + fn);
                                                        }
                                                        if (!fn.isEmpty()) {
                                                            if (FTP_TRANSFER) {
                                                                retcode = FTP_Transfer(ftp, dir, fn, export_ident, ENCRYPT);
                                                            } else if (COPY_TRANSFER) {
                                                                retcode = Copy_Transfer(copy_destination_directory, dir, fn, export_ident, ENCRYPT);
                                                            } else {
                                                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                                            }
                                                            Element em = log_doc.createElement("File");
                                                            em.setAttribute("user_name", fn);
                                                            em.setAttribute("name", getNameWithPrefix(fn, export_ident));
                                                            em.setAttribute("type", "MAGE-TAB");
                                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                                            if (retcode > overall_status) {
                                                                overall_status = retcode;
                                                            }
                                                            elem.appendChild(em);
                                                        }
                                                    } else {
                                                        if (!fn_temp.isEmpty()) {
                                                            if (FTP_TRANSFER) {
                                                                retcode = FTP_Transfer(ftp, dir, fn_temp, export_ident, ENCRYPT);
                                                            } else if (COPY_TRANSFER) {
                                                                retcode = Copy_Transfer(copy_destination_directory, dir, fn_temp, export_ident, ENCRYPT);
                                                            } else {
                                                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                                            }
                                                            Element em = log_doc.createElement("File");
                                                            em.setAttribute("user_name", fn_temp);
                                                            em.setAttribute("name", getNameWithPrefix(fn_temp, export_ident));
                                                            em.setAttribute("type", "MAGE-TAB");
                                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                                            if (retcode > overall_status) {
                                                                overall_status = retcode;
                                                            }
                                                            elem.appendChild(em);
                                                            fn_temp = "";
                                                        }
                                                    }
                                                }
                                            }
                                            // The study group's files follow its metadata; its row
                                            // becomes STATUS_OK_FTP only when they all succeed.
                                            int status = Process_study_group(c, ftp, study_group_id, export_ident, log_doc, elem, data_directory, copy_destination_directory, log_ident);
                                            if (status > overall_status) {
                                                overall_status = status;
                                            }
                                            if (status == OK && !export_type.equals("0")) {
                                                java.sql.Statement s1a = c.createStatement();
                                                String query1 = "UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysid + ")";
                                                int res = s1a.executeUpdate(query1);
                                                if (VERBOSE) {
                                                    System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                                }
                                                if (s1a != null) {
                                                    s1a.close();
                                                }
                                            }
                                        } // end if (r2.getInt("processing_status") < STATUS_OK_FTP) 

                                        if (VERBOSE) {
                                            System.out.printf("Processing assays for study group %d\n", study_group_id);
                                        }
                                        Statement s3 = c.createStatement();
                                        // Includes the study group's own row, which the assay_id
                                        // check below excludes, because a NULL assay_id reads as
                                        // 0.
                                        String query3 = "SELECT DISTINCT sysid, assay_id, assay_name,previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" + export_id + ") AND (study_group_id =" + study_group_id + ")";

                                        java.sql.ResultSet r3 = s3.executeQuery(query3);

                                        while (r3.next()) {
                                            long assay_id = r3.getLong("assay_id");
                                            if (assay_id != 0) {

                                                if (!export_type.equals("0")) {
                                                    java.sql.Statement s3a = c.createStatement();
                                                    s3a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                                    if (s3a != null) {
                                                        s3a.close();
                                                    }
                                                }

                                                Element em = log_doc.createElement("RecordList");
                                                em.setAttribute("level", "L1");
                                                XML_top_local.appendChild(em);

                                                Element elem1 = log_doc.createElement("Record");
                                                elem1.setAttribute("name", r3.getString("assay_name"));
                                                previous_status = r3.getInt("previous_processing_status");
                                                elem1.setAttribute("previous_status", Integer.toString(previous_status));
                                                if (overall_previous_status < previous_status) {
                                                    overall_previous_status = previous_status;
                                                }
                                                em.appendChild(elem1);

                                                // Assays are logged in their own L1 RecordList under
                                                // the study group's RecordList.
                                                int status = Process_assay(c, ftp, assay_id, study_group_id, export_ident, log_doc, elem1, data_directory, copy_destination_directory, log_ident);
                                                if (status > overall_status) {
                                                    overall_status = status;
                                                }
                                                if (status == OK && !export_type.equals("0")) {
                                                    java.sql.Statement s3b = c.createStatement();
                                                    s3b.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                                    if (s3b != null) {
                                                        s3b.close();
                                                    }
                                                }
                                            }
                                        }
                                        try {
                                            if (s3 != null) {
                                                s3.close();
                                            }
                                            if (r3 != null) {
                                                r3.close();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (top_level.equals("3")) {
                                        // View export: metadata, view files, each pending study
                                        // group of the view and, for successful groups, their
                                        // assays.
                                        XML_header.setAttribute("level", "L3");
                                        String view_name = r2.getString("view_name");
                                        long view_id = r2.getLong("view_id");
                                        String data_directory = normalizeDirectoryName(r2.getString("data_file_directory"));
                                        supplementary_directory = normalizeDirectoryName(r2.getString("supplementary_file_directory"));
                                        long sysid = r2.getLong("sysid");
                                        if (VERBOSE) {
                                            System.out.printf("sysid=%d view_name=%s view_id=%d data_file_directory=%s\n",
                                                    sysid, view_name, view_id, data_directory);
                                        }

                                        Element XML_top_local = log_doc.createElement("RecordList");
                                        XML_top_local.setAttribute("level", "L3");
                                        XML_top.appendChild(XML_top_local);

                                        Element elem = log_doc.createElement("Record");
                                        elem.setAttribute("name", view_name);
                                        previous_status = r2.getInt("previous_processing_status");
                                        elem.setAttribute("previous_status", Integer.toString(previous_status));
                                        if (overall_previous_status < previous_status) {
                                            overall_previous_status = previous_status;
                                        }

                                        XML_top_local.appendChild(elem);

                                        if (r2.getInt("processing_status") < STATUS_OK_FTP) {

                                            if (!export_type.equals("0")) {
                                                java.sql.Statement s1 = c.createStatement();
                                                String query1 = "UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysid + ")";
                                                int res = s1.executeUpdate(query1);

                                                if (VERBOSE) {
                                                    System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysid, res);
                                                }
                                            }
                                            if (r2.getObject("export_metadata_files") != null) {
                                                String dir = normalizeDirectoryName(r2.getString("export_metadata_directory"));
                                                String fn_temp = r2.getString("export_metadata_files");
                                                int start_pos = 0;
                                                while (fn_temp.length() > 0) {
                                                    int end_pos = fn_temp.indexOf("\r");
                                                    int end_pos_n = fn_temp.indexOf("\n");

                                                    if (end_pos >= 0) {
                                                        if (end_pos_n >= 0) {
                                                            end_pos = (end_pos < end_pos_n) ? end_pos : end_pos_n;
                                                        }
                                                    } else {
                                                        end_pos = end_pos_n;
                                                    }

                                                    if (end_pos >= 0) {

                                                        String fn = fn_temp.substring(start_pos, end_pos);
                                                        fn_temp = fn_temp.substring(end_pos + 1);
                                                        if (VERBOSE) {
                                                            System.out.printf("Attempt to transfer \"%s\"", dir + fn);
                                                        }
                                                        if (!fn.isEmpty()) {
                                                            if (FTP_TRANSFER) {
                                                                retcode = FTP_Transfer(ftp, dir, fn, export_ident, ENCRYPT);
                                                            } else if (COPY_TRANSFER) {
                                                                retcode = Copy_Transfer(copy_destination_directory, dir, fn, export_ident, ENCRYPT);
                                                            } else {
                                                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                                            }
                                                            Element em = log_doc.createElement("File");
                                                            em.setAttribute("user_name", fn);
                                                            em.setAttribute("name", getNameWithPrefix(fn, export_ident));
                                                            em.setAttribute("type", "MAGE-TAB");
                                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                                            if (retcode > overall_status) {
                                                                overall_status = retcode;
                                                            }
                                                            elem.appendChild(em);
                                                        }
                                                    } else {
                                                        if (!fn_temp.isEmpty()) {
                                                            if (FTP_TRANSFER) {
                                                                retcode = FTP_Transfer(ftp, dir, fn_temp, export_ident, ENCRYPT);
                                                            } else if (COPY_TRANSFER) {
                                                                retcode = Copy_Transfer(copy_destination_directory, dir, fn_temp, export_ident, ENCRYPT);
                                                            } else {
                                                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                                            }
                                                            Element em = log_doc.createElement("File");
                                                            em.setAttribute("user_name", fn_temp);
                                                            em.setAttribute("name", getNameWithPrefix(fn_temp, export_ident));
                                                            em.setAttribute("type", "MAGE-TAB");
                                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                                            if (retcode > overall_status) {
                                                                overall_status = retcode;
                                                            }
                                                            elem.appendChild(em);
                                                            fn_temp = "";
                                                        }
                                                    }
                                                }
                                            }
                                            // The view row becomes STATUS_OK_FTP when its own
                                            // files succeed; metadata results only raise
                                            // overall_status.
                                            int status = Process_view(c, ftp, view_id, export_ident, log_doc, elem, data_directory, copy_destination_directory, log_ident);
                                            if (status > overall_status) {
                                                overall_status = status;
                                            }
                                            if (status == OK && !export_type.equals("0")) {
                                                java.sql.Statement s1a = c.createStatement();
                                                String query1 = "UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysid + ")";
                                                int res = s1a.executeUpdate(query1);
                                                if (VERBOSE) {
                                                    System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                                }
                                                if (s1a != null) {
                                                    s1a.close();
                                                }

                                            }
                                        }

                                        if (VERBOSE) {
                                            System.out.printf("Processing study_groups for view %d\n", view_id);
                                        }
                                        Statement s2p = c.createStatement();
                                        // study_group_id > 0 excludes the view's own row from the
                                        // groups processed under it.
                                        String query2p = "SELECT DISTINCT study_group_id, study_group_name, previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" + export_id + ") AND (view_id =" + view_id + ") AND study_group_id>0";
                                        java.sql.ResultSet r2p = s2p.executeQuery(query2p);
                                        while (r2p.next()) {
                                            String study_group_name = r2p.getString("study_group_name");
                                            long study_group_id = r2p.getLong("study_group_id");

                                            Element em = log_doc.createElement("RecordList");
                                            em.setAttribute("level", "L2");
                                            XML_top_local.appendChild(em);

                                            Element elem1 = log_doc.createElement("Record");
                                            elem1.setAttribute("name", study_group_name);
                                            previous_status = r2p.getInt("previous_processing_status");
                                            elem1.setAttribute("previous_status", Integer.toString(previous_status));
                                            if (overall_previous_status < previous_status) {
                                                overall_previous_status = previous_status;
                                            }
                                            em.appendChild(elem1);

                                            int status = Process_study_group(c, ftp, study_group_id, export_ident, log_doc, elem1, data_directory, copy_destination_directory, log_ident);
                                            if (status > overall_status) {
                                                overall_status = status;
                                            }
                                            // As in the FTP variant, a failed study group leaves
                                            // its rows and assays pending.
                                            if (status == OK) {
                                                Statement s2x = c.createStatement();
                                                String query2x = "SELECT DISTINCT sysid, study_group_id, study_group_name, previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" + export_id + ") AND (view_id =" + view_id + ") AND study_group_id=" + study_group_id;

                                                java.sql.ResultSet r2x = s2x.executeQuery(query2x);

                                                while (r2x.next()) {
                                                    long sysidsg = r2x.getLong("sysid");

                                                    if (VERBOSE) {
                                                        System.out.printf("Process STUDY GROUP (study_group_id=%d sysidsg = %d)\n", study_group_id, sysidsg);
                                                    }
                                                    if (!export_type.equals("0")) {
                                                        java.sql.Statement s1a = c.createStatement();
                                                        int res = s1a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysidsg + ")");
                                                        if (VERBOSE) {
                                                            System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysidsg, res);
                                                        }
                                                        if (s1a != null) {
                                                            s1a.close();
                                                        }

                                                        s1a = c.createStatement();
                                                        // Rows of a successful study group go straight from
                                                        // STATUS_PROCESSING_STARTED to STATUS_OK_FTP before
                                                        // its assays are sent.
                                                        res = s1a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysidsg + ")");

                                                        if (VERBOSE) {
                                                            System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                                        }
                                                        if (s1a != null) {
                                                            s1a.close();
                                                        }
                                                    }

                                                    Statement s3 = c.createStatement();
                                                    String query3 = "SELECT DISTINCT sysid, assay_id, assay_name,previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" + export_id + ") AND (study_group_id =" + study_group_id + ") AND assay_id>0";

                                                    java.sql.ResultSet r3 = s3.executeQuery(query3);

                                                    while (r3.next()) {
                                                        long assay_id = r3.getLong("assay_id");
                                                        if (assay_id != 0) {
                                                            if (!export_type.equals("0")) {
                                                                java.sql.Statement s3a = c.createStatement();
                                                                s3a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                                                if (s3a != null) {
                                                                    s3a.close();
                                                                }
                                                            }
                                                            em = log_doc.createElement("RecordList");
                                                            em.setAttribute("level", "L1");
                                                            elem1.appendChild(em);

                                                            Element elem2 = log_doc.createElement("Record");
                                                            elem2.setAttribute("name", r3.getString("assay_name"));
                                                            previous_status = r3.getInt("previous_processing_status");
                                                            elem2.setAttribute("previous_status", Integer.toString(previous_status));
                                                            if (overall_previous_status < previous_status) {
                                                                overall_previous_status = previous_status;
                                                            }
                                                            em.appendChild(elem2);

                                                            // Each assay's own result decides its row's
                                                            // STATUS_OK_FTP write; overall_status keeps the
                                                            // worst.
                                                            status = Process_assay(c, ftp, assay_id, study_group_id, export_ident, log_doc, elem2, data_directory, copy_destination_directory, log_ident);
                                                            if (status > overall_status) {
                                                                overall_status = status;
                                                            }
                                                            if (status == OK && !export_type.equals("0")) {
                                                                java.sql.Statement s3b = c.createStatement();
                                                                s3b.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                                                if (s3b != null) {
                                                                    s3b.close();
                                                                }
                                                            }
                                                        }
                                                    }
                                                    try {
                                                        if (s3 != null) {
                                                            s3.close();
                                                        }
                                                        if (r3 != null) {
                                                            r3.close();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    } else if (top_level.equals("1")) {
                                        // Assay export: handled entirely by
                                        // Process_top_level_assay, with its records appended to
                                        // the root.
                                        XML_header.setAttribute("level", "L1");
                                        previous_status = r2.getInt("previous_processing_status");
                                        if (overall_previous_status < previous_status) {
                                            overall_previous_status = previous_status;
                                        }
                                        int status = Process_top_level_assay(c, ftp, r2, log_doc, XML_top, export_ident, copy_destination_directory, log_ident);
                                        if (status > overall_status) {
                                            overall_status = status;
                                        }
                                    }
                                }

                                try {
                                    if (r2 != null) {
                                        r2.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The same closing steps per export as in Process_pending_exports:
                                // header attributes, log file, optional log transfer, not-found
                                // handling, mail and deletion.
                                XML_header.setAttribute("overall_status", (overall_status == OK) ? "OK" : "FAILED");
                                XML_header.setAttribute("overall_previous_status", Integer.toString(overall_previous_status));
                                if (!export_type.equals("0")) {
                                    xml_log_file_name = PARAM_VALUE[9] + log_ident + ".xml";
                                    Prepare_File_From_Document(log_doc, xml_log_file_name);
                                    if (LOG) {
                                        retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                        if (FTP_TRANSFER) {
                                            retcode = FTP_Transfer(ftp, "", xml_log_file_name, "", false);
                                        } else if (COPY_TRANSFER) {
                                            retcode = Copy_Transfer(copy_destination_directory, "", xml_log_file_name, "", false);
                                        }
                                        if (retcode > overall_status) {
                                            overall_status = retcode;
                                        }
                                    }
                                }

                                if (overall_status > overall_status_as_return_value) {
                                    overall_status_as_return_value = overall_status;
                                }

                                int exp_id = new Integer(export_id);
                                // Codes of 404 or 999 mark and archive the whole export; other
                                // failures leave it pending for the next run.
                                if (overall_status >= FILE_NOT_FOUND) {
                                    if (VERBOSE) {
                                        System.out.printf(" Export #%s overall status = %d: Export is deleted.\n", export_id, overall_status);
                                    }
                                    if (VERBOSE) {
                                        System.out.printf(" ExportId = %d\n", exp_id);
                                    }
                                    if (!export_type.equals("0")) {
                                        Update_pending_export_status(c, exp_id, STATUS_FILE_NOT_FOUND);
                                        Move_all_processed_exports(c, exp_id, STATUS_FILE_NOT_FOUND);
                                    }
                                }

                                if (!export_type.equals("0")) {
                                    if (!email.isEmpty()) {
                                        SendEMail(PARAM_VALUE[11], PARAM_VALUE[12], email, "PROCESSED", log_ident + ".xml", xml_log_file_name, exp_id,
                                                "EXPORT #" + export_id + " IS PROCESSED.");
                                    }
                                    DeleteFile(xml_log_file_name);

                                    // REPEAT ALL FOR NEXT EXPORT
                                    log_doc = Create_XML_Log_Document();
                                    XML_top = Create_XML_Log_Root(log_doc);
                                    email = "";
                                }
                            }   // end while(r1.next())
                            if (r1 != null) {
                                r1.close();
                            }
                            if (export_type.equals("0")) {
                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                // The group counter in the name keeps summary logs of several
                                // groups apart even when they are written in the same second;
                                // "batch" in group 2 gives "batch_2_" plus a time stamp plus
                                // ".xml".
                                final String title = export_name + "_" + ii + "_" + sdf.format(cal.getTime()) + ".xml";

                                xml_log_file_name = PARAM_VALUE[9] + title;
                                Prepare_File_From_Document(log_doc, xml_log_file_name);
                                if (LOG) {
                                    retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                    if (FTP_TRANSFER) {
                                        retcode = FTP_Transfer(ftp, "", xml_log_file_name, "", false);
                                    } else if (COPY_TRANSFER) {
                                        retcode = Copy_Transfer(copy_destination_directory, "", xml_log_file_name, "", false);
                                    }
                                    if (retcode > overall_status_as_return_value) {
                                        overall_status_as_return_value = retcode;
                                    }
                                }
                                if (!email.isEmpty()) {
                                    SendEMail1(PARAM_VALUE[11], PARAM_VALUE[12], email, "PROCESSED", title, xml_log_file_name, export_name,
                                            "EXPORT " + export_name + " IS PROCESSED.");
                                }
                                DeleteFile(xml_log_file_name);
                            }
                            // After each group the connection is closed and host and user are
                            // blanked; password and remote directory keep their values, so a later
                            // group whose XML omits them reuses the earlier ones.
                            Disconnect_from_FTP(ftp);
                            ftp = null;
                            PARAM_VALUE[5] = "";
                            PARAM_VALUE[6] = "";
                    } else {
                        // A failed connection skips this group's exports without changing their
                        // status, so a later run tries them again.
                        System.err.printf("Unable to connect via FTP %s %s %s\n", PARAM_VALUE[5], PARAM_VALUE[6], PARAM_VALUE[8]);
                    }
                }
            }
            return (overall_status_as_return_value);
        } catch (Exception se) {
            // Any exception, including XML parsing and DeleteFile failures, ends here; FTP
            // connections opened for the current group are not closed on this path.
            System.out.println("Exception: " + se.getMessage());
            se.printStackTrace();
            return (EXCEPTION);
        }
    }   // end method

    /**
     * Stores the stage text, such as a feedback PROCESSING_STAGE value, in processing_stage for
     * every pending row of the export; the text is a bound parameter while the id is concatenated.
     * Returns EXCEPTION on a SQLException.
     */
    public static int SetStatusInDB(java.sql.Connection c, int export_id, String status_string) {
        try {
            java.sql.PreparedStatement s1 = c.prepareStatement("UPDATE pending_exports SET processing_stage=? WHERE (export_id = " + new Integer(export_id).toString() + ")");
            s1.setString(1, status_string);
            s1.executeUpdate();
            return (OK);
        } catch (SQLException se) {
            System.out.println("SQLException: " + se.getMessage());
            se.printStackTrace();
            return (EXCEPTION);
        }
    }

    /**
     * For each top-level row of the transfer name that is at old_status, calls
     * Update_pending_export_status, which updates the linked objects and every pending row of that
     * export, not only those at old_status. An export with several such rows is updated once per
     * row, with the same result. Returns EXCEPTION on any exception.
     */
    public static int Update_pending_export_status_by_transfer_name(java.sql.Connection c, String transfer_name, int old_status, int new_status) {
        java.sql.Statement s1 = null;
        java.sql.ResultSet r1 = null;

        try {
            s1 = c.createStatement();

            // transfer_name is placed inside single quotes; is_top_level > 0 restricts the loop to
            // rows that name an export's root object.
            r1 = s1.executeQuery("SELECT export_id, processing_status, study_group_id, view_id, is_top_level, transfer_type_abbr FROM pending_exports WHERE transfer_type_abbr = '"
                    + transfer_name + "' AND processing_status = " + old_status + " AND is_top_level>0");
            while (r1.next()) {
                int export_id = r1.getInt("export_id");
                int rez = Update_pending_export_status(c, export_id, new_status);
                if (VERBOSE) {
                    System.out.printf("UPDATE STATUS export_id=%d FROM %d TO %d :  result=%d\n", export_id, old_status, new_status, rez);
                }
            }

            if (r1 != null) {
                r1.close();
            }
            if (s1 != null) {
                s1.close();
            }
            return (OK);
        } catch (Exception e) {
            e.printStackTrace();
            return (EXCEPTION);
        }
    }

    /**
     * Spreads one status over an export: for each top-level study group row it updates the study
     * group and every assay that pending_exports lists for it; for each view row, the view, each
     * study group listed with it, and their assays. Assay-level rows (1) update no object table.
     * Finally every pending row of the export gets the status. Example: export 42 with a view row
     * for view 7 listing groups 3 and 4 updates view 7, groups 3 and 4, their assays, then all
     * rows of export 42.
     */
    public static int Update_pending_export_status(java.sql.Connection c, int export_id, int status) {
        java.sql.Statement s1 = null;
        java.sql.ResultSet r1 = null;
        java.sql.Statement s1a = null;
        java.sql.ResultSet r1a = null;
        java.sql.Statement s1a1 = null;
        String export_id_s = new Integer(export_id).toString();
        String status_s = new Integer(status).toString();

        try {
            s1 = c.createStatement();

            r1 = s1.executeQuery("SELECT export_id, processing_status, study_group_id, view_id, is_top_level FROM pending_exports WHERE export_id = " + export_id_s + " AND is_top_level>0");
            while (r1.next()) {
                int top = r1.getInt("is_top_level");
                if (VERBOSE) {
                    System.out.printf("top=%d\n", top);
                }
                // is_top_level selects the branch: 2 for a study group root, 3 for a view root;
                // other values only take part in the final pending_exports update.
                switch (top) {
                    case 2:
                        String study_group_id = r1.getString("study_group_id");
                        if (VERBOSE) {
                            System.out.printf("study_group=%s\n", study_group_id);
                        }

                        s1a = c.createStatement();
                        s1a.executeUpdate("UPDATE study_groups SET export_status = " + status_s + " WHERE sysid = " + study_group_id);
                        if (s1a != null) {
                            s1a.close();
                        }

                        s1a = c.createStatement();
                        // The rows include the study group's own row, whose assay_id is NULL;
                        // getString then returns null, the SQL reads "sysid = null", and that
                        // comparison matches no assay.
                        r1a = s1a.executeQuery("SELECT export_id, assay_id, study_group_id FROM pending_exports WHERE export_id = " + export_id_s + " AND study_group_id = " + study_group_id);
                        while (r1a.next()) {
                            String assay_id = r1a.getString("assay_id");
                            if (VERBOSE) {
                                System.out.printf("assay_id=%s\n", assay_id);
                            }

                            Statement s1a1_1 = c.createStatement();
                            // The extra study_group condition limits the update to assays that the
                            // assays table itself places in this study group.
                            s1a1_1.executeUpdate("UPDATE assays SET export_status = " + status_s + " WHERE sysid = " + assay_id + " AND study_group = " + study_group_id);
                            if (s1a1_1 != null) {
                                s1a1_1.close();
                            }

                        }
                        if (r1a != null) {
                            r1a.close();
                        }
                        if (s1a != null) {
                            s1a.close();
                        }

                        break;
                    case 3:
                        String view_id = r1.getString("view_id");
                        if (VERBOSE) {
                            System.out.printf("view=%s\n", view_id);
                        }
                        Statement s1x = c.createStatement();
                        // The view is updated first, then the study groups found through
                        // pending_exports rows that share export and view.
                        s1x.executeUpdate("UPDATE views SET export_status = " + status_s + " WHERE sysid = " + view_id);
                        if (s1x != null) {
                            s1x.close();
                        }

                        Statement s1y = c.createStatement();
                        ResultSet r1y = s1y.executeQuery("SELECT export_id, view_id, study_group_id FROM pending_exports"
                                + " WHERE export_id = " + export_id_s + " AND view_id = " + view_id);

                        while (r1y.next()) {
                            // The view's own row is among these rows; if its study_group_id is
                            // NULL the update reads "sysid = null" and matches nothing.
                            study_group_id = r1y.getString("study_group_id");
                            if (VERBOSE) {
                                System.out.printf("study_group=%s\n", study_group_id);
                            }
                            s1a = c.createStatement();
                            s1a.executeUpdate("UPDATE study_groups SET export_status = " + status_s + " WHERE sysid = " + study_group_id);
                            if (s1a != null) {
                                s1a.close();
                            }

                            s1a = c.createStatement();
                            // For each study group under the view, its assays are found and
                            // updated the same way as in the study-group branch.
                            r1a = s1a.executeQuery("SELECT export_id, assay_id, study_group_id FROM pending_exports WHERE export_id = " + export_id_s + " AND study_group_id = " + study_group_id);
                            while (r1a.next()) {
                                String assay_id = r1a.getString("assay_id");
                                if (VERBOSE) {
                                    System.out.printf("assay_id=%s\n", assay_id);
                                }
                                s1a1 = c.createStatement();
                                s1a1.executeUpdate("UPDATE assays SET export_status = " + status_s + " WHERE sysid = " + assay_id + " AND study_group = " + study_group_id);
                                if (s1a1 != null) {
                                    s1a1.close();
                                }

                            }
                            if (r1a != null) {
                                r1a.close();
                            }
                            if (s1a != null) {
                                s1a.close();
                            }

                        }
                        if (r1y != null) {
                            r1y.close();
                        }
                        if (s1y != null) {
                            s1y.close();
                        }

                        break;
                    default:
                }
            }

            if (r1 != null) {
                r1.close();
            }
            if (s1 != null) {
                s1.close();
            }
            // The final update covers every row of the export, whatever its level or current
            // status, and runs even when no top-level row was found.
            s1 = c.createStatement();
            s1.executeUpdate("UPDATE pending_exports SET processing_status = " + new Integer(status).toString() + " WHERE export_id = " + new Integer(export_id).toString());

            if (s1 != null) {
                s1.close();
            }
            return (OK);

        } catch (Exception e) {
            e.printStackTrace();
            return (EXCEPTION);
        }
    }

    /**
     * Handles feedback logs in the FTP working directory. Every entry with extension "log" whose
     * export id is positive is downloaded to working_directory and scanned for PROCESSING_STAGE.
     * When a non-empty template file named after the stage exists, it is mailed to each feedback
     * address of the export with the log attached, and the stage is stored. The remote file is
     * then renamed, and COMPLETED or FAILED also update and archive the export. Always returns OK;
     * an exception stops the remaining files.
     */
    public static int Process_feedback_files(java.sql.Connection c, FTPClient ftp, String working_directory, String email_directory) {
        try {
            // listFiles lists the current working directory, the remote directory chosen in
            // Connect_to_FTP.
            FTPFile[] f_list = ftp.listFiles();
            if (f_list != null) {
                for (int i = 0; i < f_list.length; i++) {
                    String filename = f_list[i].getName();
                    // Each entry is printed with its type, base name and extension regardless of
                    // VERBOSE.
                    System.out.printf("i=%d %s %d %s %s\n", i, filename, f_list[i].getType(), getFileNameWithoutExtension(filename), getExtension(filename));
                    // Renamed logs end in "log_processed", so they no longer match here and are
                    // not handled again.
                    if (getExtension(filename).equals("log")) {
                        // With PREFIX the file name must start with metafile_prefix, such as
                        // "P_42.log"; otherwise the bare number, such as "42.log".
                        int export_id = getExportId(filename);
                        if (export_id > 0) {
                            if (VERBOSE) {
                                System.out.printf("Processing export id %d.\n", export_id);
                            }
                            String outputFileName = working_directory + filename;

                            if (VERBOSE) {
                                System.out.printf("Output file name = %s.\n", outputFileName);
                            }

                            // retrieveFileStream opens a data transfer that has to be read fully
                            // and closed, and completePendingCommand has to follow, before the
                            // client can send its next command.
                            InputStream fis = ftp.retrieveFileStream(filename);

                            DataInputStream inputStream = new DataInputStream(fis);
                            if (VERBOSE && inputStream != null) {
                                System.out.println("inputStream OK.");
                            }
                            // The log is read line by line with the platform default charset and
                            // rewritten with "\n" line ends; writeBytes keeps only the low eight
                            // bits of each character, so non-ASCII text changes in the local copy.
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            if (VERBOSE && bufferedReader != null) {
                                System.out.println("bufferedReader OK.");
                            }
                            File fileToWrite = new File(outputFileName);
                            if (VERBOSE && fileToWrite != null) {
                                System.out.println("fileToWrite OK.");
                            }
                            DataOutputStream outx = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileToWrite)));
                            if (VERBOSE && outx != null) {
                                System.out.println("outx OK.");
                            }
                            String strLine = null;
                            while ((strLine = bufferedReader.readLine()) != null) {
                                if (VERBOSE) {
                                    System.out.println("# " + strLine);
                                }
                                outx.writeBytes(strLine);
                                outx.writeBytes("\n");
                            }
                            outx.close();
                            bufferedReader.close();
                            inputStream.close();

                            fis.close();
                            // Completes the retrieval opened above; without it the following FTP
                            // commands, including the rename, would get out of step with the
                            // server's replies.
                            ftp.completePendingCommand();

                            if (VERBOSE) {
                                System.out.printf("File %s red to %s.\n", filename, outputFileName);
                            }

                            /* THE WHOLE file should be scanned for "PROCESSING_STAGE"  */
                            String Value = scanFileFor(outputFileName, "PROCESSING_STAGE");

                            // A log with no stage line is left on the server unchanged and is read
                            // again on the next feedback pass.
                            if (Value.length() > 0) {
                                System.out.printf("STAGE = \"%s\"\n", Value);

                                // The template path is the email directory plus the stage plus
                                // ".email": directory "mail" and stage "COMPLETED" give
                                // "mail/COMPLETED.email". When isInsideDirectory rejects the path,
                                // the body stays empty and no mail is sent.
                                String emailFileName = normalizeDirectoryName(email_directory) + Value + ".email";
                                String body_text = isInsideDirectory(email_directory, emailFileName) ? readTextFile(emailFileName) : "";
                                System.out.printf("body_text=%s\n", body_text);
                                // Without a non-empty template the local copy is kept, no mail is
                                // sent and processing_stage is not written, but the rename and
                                // status updates below still run.
                                if (body_text.length() > 0) {
                                    java.sql.Statement s2 = c.createStatement();
                                    java.sql.ResultSet r2 = s2.executeQuery("SELECT DISTINCT export_id, email_for_feedback"
                                            + " FROM pending_exports WHERE (length(email_for_feedback) > 0) AND (export_id = " + export_id + ")");
                                    while (r2.next()) {
                                        String email = r2.getString("email_for_feedback");
                                        // Each distinct feedback address of the export gets a
                                        // separate message, with the local log copy attached under
                                        // its remote file name.
                                        SendEMail(PARAM_VALUE[11], PARAM_VALUE[12], email, Value, filename, outputFileName, export_id, body_text);
                                    }
                                    try {
                                        if (r2 != null) {
                                            r2.close();
                                        }
                                        if (s2 != null) {
                                            s2.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The local copy is deleted only after every message has been
                                    // built and sent, since each one reads the attachment from it.
                                    DeleteFile(outputFileName);
                                    SetStatusInDB(c, export_id, Value);
                                }
                                // The rename happens for every stage found, so each feedback log
                                // is handled at most once.
                                ftp.rename(filename, filename + "_processed");

                                // Only the exact texts COMPLETED and FAILED change status and
                                // archive the export; any other stage is only recorded as
                                // processing_stage.
                                if (Value.equals("COMPLETED")) {
                                    Update_pending_export_status(c, export_id, STATUS_COMPLETED);
                                    Move_all_processed_exports(c, export_id, STATUS_COMPLETED);
                                } else if (Value.equals("FAILED")) {
                                    Update_pending_export_status(c, export_id, STATUS_FAILED);
                                    Move_all_processed_exports(c, export_id, STATUS_FAILED);
                                }

                            } else if (VERBOSE) {
                                System.out.printf("Log file \"%s\" without clearly stated processing stage.\n", filename);
                            }
                        } else if (VERBOSE) {
                            System.out.printf("Impossible to get export id from file name %s\n", filename);
                        }
                    }
                }
            }
        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
            err.printStackTrace();
        }
        return (OK);
    }

    /**
     * Creates the document element with a fixed version attribute and attaches it. A document can
     * hold only one root, so a second call on the same document fails at appendChild; the error is
     * printed and an unattached element is returned.
     */
    public static Element Create_XML_Log_Root(Document doc) {
        Element rootElement = null;
        try {
            rootElement = doc.createElement("SimBioMSDataTransfer");
            rootElement.setAttribute("version", "1.01");
            doc.appendChild(rootElement);
        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
        }
        return (rootElement);
    }

    /**
     * Appends a TransferHeader with fixed target, source, format and technology values, the given
     * id and the current time. The processing methods pass export_ident as the id, which is empty
     * without PREFIX. Errors are printed and null is returned if the element could not be created.
     */
    public static Element Create_XML_Log_Header(Document doc, Element rootElement, String doc_id) {
        Element em = null;
        try {
            em = doc.createElement("TransferHeader");
            em.setAttribute("target", "EGA");
            em.setAttribute("source", "RIGA001");
            em.setAttribute("version", "1");
            em.setAttribute("format", "RSA1024_AES128_SHA256_ZIP01");
            em.setAttribute("technology", "Genotyping");
            em.setAttribute("id", doc_id);
            em.setAttribute("datetime", getDateTime());
            rootElement.appendChild(em);
        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
        }
        return (em);
    }

    /**
     * Returns an empty document marked standalone, or null when no parser can be configured; the
     * error is only printed.
     */
    public static Document Create_XML_Log_Document() {
        Document doc = null;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            // A new document per call; the processing methods create one per export, or per run
            // for type "0".
            doc = docBuilder.newDocument();
            doc.setXmlStandalone(true);

        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
        }
        return doc;
    }

    /**
     * Serializes the document to the file as indented XML, overwriting any existing file. Errors
     * are printed, never thrown, and OK is always returned, so a failed write shows up later when
     * the caller tries to send or delete the file.
     */
    public static int Prepare_File_From_Document(Document doc, String filename) {
        try {
            DOMSource source = new DOMSource(doc);

            File file = new File(filename);

            StreamResult result = new StreamResult(file);

            // write contents of 'doc' to 'file'
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            // Output settings: XML method, indentation, media type and a standalone declaration
            // that matches the flag set when the document was created.
            xformer.setOutputProperty(OutputKeys.METHOD, "xml");
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            xformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
            xformer.setOutputProperty(OutputKeys.STANDALONE, "yes");

            // This property sets the indentation width to two spaces for the JDK's Xalan-based
            // transformer; other transformers may ignore it.
            xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            xformer.transform(source, result);

        } catch (TransformerConfigurationException e) {
            System.err.println("Error: " + e.toString());
        } catch (TransformerException e) {
            System.err.println("Error: " + e.toString());
        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
        }
        return (OK);
    }

    /**
     * True only for type "0" runs without -name; the two pending-export methods then drop the
     * transfer_type_abbr filter from their queries.
     */
    public static boolean blnType0_without_name() {
        return (export_type.equals("0") && export_name.isEmpty());
    }

    /**
     * Entry point. Prints each argument and its character codes in hex, then applies the switches
     * and parses every other argument as an XML parameter file; later files overwrite earlier
     * values for the same name. It checks type and name, picks FTP or copy, normalizes
     * directories, then runs up to three passes of connect, optional feedback, export processing,
     * optional completion and disconnect, stopping after the first pass that returns OK. It always
     * ends with System.exit, with code 1 only when a connection cannot be opened.
     */
    public static void main(String[] args) {
        for (int k = 0; k < args.length; k++) {
            System.out.printf("Argument#%d:%s [%d]\n", k, args[k], args[k].length(), args[k]);
            for (int kk = 0; kk < args[k].length(); kk++) {

                int c = args[k].charAt(kk);
                System.out.printf("%x", c);
            }
            System.out.println();
        }
        // At least two arguments are required before anything is parsed, even though the loop
        // below also accepts switches.
        if (args.length < 2) {
            System.err.println("Two XML files with parameters are not specified!");
            return;
        }

        DocumentBuilderFactory docBuilderFactory;
        try {
            docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            int len_args = args.length;

            for (int k = 0; k < len_args; k++) {
                // Switches are matched case-insensitively and may appear anywhere among the file
                // names.
                if (args[k].equalsIgnoreCase("-v") || args[k].equalsIgnoreCase("-verbose")) {
                    VERBOSE = true;
                } else if (args[k].equalsIgnoreCase("-f") || args[k].equalsIgnoreCase("-feedback")) {
                    FEEDBACK = true;
                } else if (args[k].equalsIgnoreCase("-e") || args[k].equalsIgnoreCase("-encrypt")) {
                    ENCRYPT = true;
                } else if (args[k].equalsIgnoreCase("-l") || args[k].equalsIgnoreCase("-log")) {
                    LOG = true;
                } else if (args[k].equalsIgnoreCase("-p") || args[k].equalsIgnoreCase("-prefix")) {
                    PREFIX = true;
                } else if (args[k].equalsIgnoreCase("-ext") || args[k].equalsIgnoreCase("-change_ext")) {
                    CHANGE_EXT = true;
                } else if (args[k].equalsIgnoreCase("-dnw") || args[k].equalsIgnoreCase("-do_not_wait_for_feedback")) {
                    WAIT_FOR_FEEDBACK = false;
                } else if (args[k].equalsIgnoreCase("-t") || args[k].equalsIgnoreCase("-type")) {
                    // The value after -type must exist and must not start with '-'; otherwise main
                    // prints a message and returns without processing.
                    if ((++k) < len_args) {
                        if (args[k].startsWith("-")) {
                            System.err.println("Incorrect export type after \"-type\" parameter.");
                            return;
                        }
                        export_type = args[k];
                    } else {
                        System.err.println("No export type after \"-type\" parameter.");
                        return;
                    }
                } else if (args[k].equalsIgnoreCase("-n") || args[k].equalsIgnoreCase("-name")) {
                    // Same rule for -name: a missing value or one starting with '-' ends the
                    // program.
                    if ((++k) < len_args) {
                        if (args[k].startsWith("-")) {
                            System.err.println("Incorrect export name after \"-name\" parameter.");
                            return;
                        }
                        export_name = args[k];
                    } else {
                        System.err.println("No export name after \"-name\" parameter.");
                        return;
                    }
                } else {
                    // Any argument that is not a switch is taken as a file path; a parse failure
                    // jumps to the catch below and main returns.
                    Document doc = docBuilder.parse(args[k]);

                    NodeList nl = doc.getElementsByTagName("context-param");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node node = nl.item(i);
                        String p_name = getTagValue(node, "param-name");
                        // The first matching name sets the value; names not in PARAM_NAME are
                        // ignored.
                        for (int j = 0; j < PARAM_TYPE_COUNT; j++) {
                            if (p_name.equals(PARAM_NAME[j])) {
                                PARAM_VALUE[j] = getTagValue(node, "param-value");
                                if (VERBOSE) {
                                    System.out.println(PARAM_NAME[j] + " : " + PARAM_VALUE[j]);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
            return;
        }
        // The type is required in every mode; the name is required for all types except "0".
        if (export_type.isEmpty()) {
            System.err.println("Export type is not specified.");
            return;
        }
        if (export_type.equals("0") == false && export_name.isEmpty()) {
            System.err.println("Export name is not specified.");
            return;
        }

        // Matched case-insensitively; with the default "ftp", FTP mode applies when no
        // transfer.type parameter was given.
        if (PARAM_VALUE[3].equalsIgnoreCase("ftp")) {
            FTP_TRANSFER = true;
        } else if (PARAM_VALUE[3].equalsIgnoreCase("copy")) {
            COPY_TRANSFER = true;
        } else {
            System.out.println("Transfer type (ftp or copy) not specified.");
            System.exit(0);
        }

        // Directory parameters are normalized once so later code can append file names directly:
        // copy destination, FTP remote directory, working directory and email template directory.
        PARAM_VALUE[4] = normalizeDirectoryName(PARAM_VALUE[4]);
        PARAM_VALUE[8] = normalizeDirectoryName(PARAM_VALUE[8]);
        PARAM_VALUE[9] = normalizeDirectoryName(PARAM_VALUE[9]);
        PARAM_VALUE[15] = normalizeDirectoryName(PARAM_VALUE[15]);

        // An empty metafile.prefix keeps the built-in default.
        if (!PARAM_VALUE[13].isEmpty()) {
            metafile_prefix = PARAM_VALUE[13];
        }
        int repetitions = 0;
        FTPClient ftp = null;
        try {
            // A successful pass adds 5 and then 1, ending the loop at once; a failed pass adds
            // only 1, so there are at most three passes. Example: pass one returns 2 (repetitions
            // 1), pass two returns OK (1 + 5 + 1 = 7) and the loop ends.
            while (repetitions < 3) {

                if (FTP_TRANSFER) {
                    // A connection is opened here only when the startup files name both host and
                    // user; otherwise ftp stays null and the per-export XML route is used.
                    if (!PARAM_VALUE[5].isEmpty() && !PARAM_VALUE[6].isEmpty()) {
                        if (VERBOSE) {
                            System.out.println("Attempt to connect via FTP '" + PARAM_VALUE[5] + "' '" + PARAM_VALUE[6] + "' '" + PARAM_VALUE[8] + "'");
                        }
                        ftp = Connect_to_FTP(PARAM_VALUE[5], PARAM_VALUE[6], PARAM_VALUE[7], PARAM_VALUE[8]);

                        if (ftp == null) {
                            System.err.printf("Unable to connect via FTP %s %s %s\n", PARAM_VALUE[5],
                                    PARAM_VALUE[6], PARAM_VALUE[8]
                            );
                            // An unreachable FTP server configured at startup ends the program
                            // with status 1 before the database is touched.
                            System.exit(1);
                        }
                    } else {
                        if (VERBOSE) {
                            System.out.println("No FTP parameters in .xml files.");
                        }
                    }
                }

                java.sql.Connection c = null;
                c = Connect_to_DB(PARAM_VALUE[0], PARAM_VALUE[1], PARAM_VALUE[2]);

                if (c == null) {
                    System.err.printf("Unable to connect to DB %s %s\n", PARAM_VALUE[0],
                            PARAM_VALUE[1]
                    );
                    System.exit(1);
                }

                // Feedback logs are handled before new exports in each pass, and only when a
                // startup FTP connection exists.
                if (FTP_TRANSFER && FEEDBACK && ftp != null) {
                    Process_feedback_files(c, ftp, PARAM_VALUE[9], PARAM_VALUE[15]);
                }

                // Without a startup connection, which includes every copy-mode run, exports are
                // processed through their stored FTP settings instead.
                if (ftp == null) {
                    if (Process_pending_exports_ftp_is_null(c, PARAM_VALUE[4]) == OK) {
                        repetitions += 5;
                    }
                } else if (Process_pending_exports(c, ftp, PARAM_VALUE[4]) == OK) {
                    repetitions += 5;
                }

                // Without waiting for feedback, exports at STATUS_OK_FTP are marked completed,
                // then completed, not-found and failed rows of this transfer name are archived.
                if (!export_type.equals("0") && !WAIT_FOR_FEEDBACK) {
                    Update_pending_export_status_by_transfer_name(c, export_name, STATUS_OK_FTP, STATUS_COMPLETED);
                    Move_all_processed_exports_by_transfer_name(c, export_name, STATUS_COMPLETED);
                    Move_all_processed_exports_by_transfer_name(c, export_name, STATUS_FILE_NOT_FOUND);
                    Move_all_processed_exports_by_transfer_name(c, export_name, STATUS_FAILED);
                }

                // Both connections are closed at the end of every pass and reopened at the start
                // of the next one.
                Disconnect_from_DB(c);

                if (FTP_TRANSFER && ftp != null) {
                    Disconnect_from_FTP(ftp);
                }

                repetitions++;
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
        // Exit status 0 is used whether or not the passes succeeded, including after an exception
        // caught above.
        System.exit(0);
    }
}
