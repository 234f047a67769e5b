/*
 * Sends export files from local directories to an FTP directory or a local copy directory, records
 * progress in a PostgreSQL database, and turns status logs on the FTP side into database updates
 * and e-mails. main loads parameters from XML files into the shared static PARAM_VALUE table and
 * flags, picks the transfer mode and, over FTP, writes a COMPLETED .log beside each numbered .xml
 * report. Process_pending_exports walks each pending export from its top-level view or study group
 * down to assays, sending files through FTP_Transfer or Copy_Transfer and building an XML log;
 * Process_feedback_files reads .log files back and retires finished exports.
 */
package elnelor;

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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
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

public class ElneLor_Creator {

    /**
     * Names matched against the param-name elements of the configuration files. The index of a
     * name here is the index of its value in PARAM_VALUE, which the rest of the code reads by
     * number: 3 transfer.type, 4 transfer.copy.directory, 5 to 8 the FTP host, user, password and
     * remote directory, 9 crypt.working.directory, 10 crypt.key.file, 11 smtp.host, 12 smtp.from,
     * 13 metafile.prefix, 15 email.directory. Inserting or reordering names shifts every one of
     * those numbers.
     */
    final static String[] PARAM_NAME = {
            "assay.url",
            "assay.username",
            "assay.password",
            "transfer.type", //ftp or copy
            "transfer.copy.directory",
            "transfer.ftp.host",
            "transfer.ftp.username",
            "transfer.ftp.password",
            "transfer.ftp.remote.directory",
            "crypt.working.directory", "crypt.key.file",
            "smtp.host", "smtp.from",
            "metafile.prefix",
            "smtp.subject.prefix",
            "email.directory"
    };
    /**
     * Bounds the lookup loop in main, so only the first PARAM_TYPE_COUNT slots of PARAM_VALUE can
     * be filled from the configuration files.
     */
    final static int PARAM_TYPE_COUNT = PARAM_NAME.length;
    /**
     * Every slot starts as "", so a parameter absent from all files stays "", while a
     * context-param that has no param-value element stores "?" from getTagValue. Index 9 is joined
     * directly with file names, which is why main passes it through normalizeDirectoryName.
     */
    static String[] PARAM_VALUE = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Computed once at class initialisation and used, under the working directory PARAM_VALUE[9],
     * as the output of every Encrypt call in Copy_Transfer and FTP_Transfer. Each caller deletes
     * that file after its copy or upload, so with one shared name the encrypted transfers have to
     * run one at a time.
     */
    final static String tmp_file_name = egacrypt_aes128rsa1024sha256_2.GenFileName();
    /**
     * Leading part required of remote log names by getExportId when PREFIX is set, and the start
     * of export_ident in Process_pending_exports; main replaces it with metafile.prefix when that
     * parameter is non-empty.
     */
    static String metafile_prefix = "RIGA001_";
    static boolean VERBOSE = false;//       true for verbose mode of operation
    static boolean FEEDBACK = false;//      true for feedback mode of operation
    static boolean ENCRYPT = false;//      true for encrypt files before delivering
    static boolean LOG = false;//      true for creating and sending log to remote machine
    /**
     * Set by -p or -prefix. When true, transferred files get the metafile_prefix plus export id in
     * front of their names and getExportId accepts only names that start with metafile_prefix;
     * when false, names go out unchanged and the export id is the whole base name.
     */
    static boolean PREFIX = false;
    /**
     * main sets exactly one of FTP_TRANSFER and COPY_TRANSFER from transfer.type or stops. Every
     * transfer site tests FTP_TRANSFER first and records TRANSFER_TYPE_NOT_SPECIFIED when neither
     * is set.
     */
    static boolean FTP_TRANSFER = false;
    static boolean COPY_TRANSFER = false;
    /**
     * Compared, quoted, with pending_exports.transfer_type_abbr in the first query of
     * Process_pending_exports.
     */
    static String export_name = "";
    /**
     * Inserted unquoted into the export_type filter of that query, and compared with "0" by
     * Process_view, Process_study_group and Process_assay, which update export_status only when it
     * differs from "0".
     */
    static String export_type = "";
    /**
     * Return codes of the transfer and processing methods. Callers keep the largest code seen, so
     * the numbers also rank severity: transfers returning 0, 2 and 404 give 404. In
     * Process_pending_exports a final value of FILE_NOT_FOUND or more, which includes
     * TRANSFER_TYPE_NOT_SPECIFIED, retires the export, while 1 or 2 leave only the rows whose
     * processing failed below STATUS_OK_FTP, so the next run selects them again.
     */
    final static int OK = 0;
    final static int EXCEPTION = 1;
    final static int FTP_TRANSFER_ERROR = 2;
    final static int FILE_NOT_FOUND = 404;
    final static int TRANSFER_TYPE_NOT_SPECIFIED = 999;
    /**
     * Values of pending_exports.processing_status. Queries treat anything below STATUS_OK_FTP,
     * that is 1000 and 1100, as still to be sent; STATUS_OK_FTP is written after copy transfers
     * too. STATUS_FILE_NOT_FOUND, STATUS_FAILED and STATUS_COMPLETED are set by
     * Update_pending_export_status just before Move_all_processed_exports moves the rows out.
     */
    final static int STATUS_NOT_PROCESSED = 1000;
    final static int STATUS_PROCESSING_STARTED = 1100;
    final static int STATUS_OK_FTP = 2000;
    final static int STATUS_OK_COPY = 2100;
    final static int STATUS_FILE_NOT_FOUND = 3000;
    final static int STATUS_FAILED = 4000;
    final static int STATUS_COMPLETED = 5000;

    // Copies src file to dst file.
// If the dst file does not exist, it is created
    public static boolean copyFile(String srFile, String dtFile) {
        // Returns false instead of throwing on any IOException, including a missing source or a
        // missing target directory; Copy_Transfer turns false into FTP_TRANSFER_ERROR and creates
        // the target directory before calling here. An existing destination file is truncated and
        // overwritten.
        try {
            File f1 = new File(srFile);
            File f2 = new File(dtFile);
            InputStream in = new FileInputStream(f1);

            //For Overwrite the file.
            OutputStream out = new FileOutputStream(f2);

            // Copies in 1024-byte blocks. read returns -1 at end of file, which ends the loop, and
            // only the len bytes actually read are written, so the last 300 bytes of a 1324-byte
            // file go out as a short block, not padded to 1024.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            if (VERBOSE) System.out.println("File " + srFile + " copied to " + dtFile + ".");
            return true;
        } catch (IOException e) {
            if (VERBOSE) System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Reads the whole file as text in the platform default charset, keeping its line breaks. Any
     * failure, including a missing file, returns "", the same result as an empty file;
     * Process_feedback_files treats "" as no e-mail body and then sends nothing.
     */
    public static String readTextFile(String fullPathFilename) {
        try {
            StringBuffer sb = new StringBuffer(1024);
            BufferedReader reader = new BufferedReader(new FileReader(fullPathFilename));

            char[] chars = new char[1024];
            int numRead = 0;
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
     * Deletes one file or throws IllegalArgumentException when it does not exist, is not writable,
     * or the delete fails, checked in that order. Both callers run inside a catch of Exception: in
     * Copy_Transfer the throw becomes the EXCEPTION code, in Process_feedback_files it ends the
     * scan of the remaining remote files.
     */
    public static void DeleteFile(String fileName) {
        File f = new File(fileName);

        if (!f.exists()) {
            String errmessage = "Delete: no such file or directory: " + fileName;
            throw new IllegalArgumentException(errmessage);
        }

        if (!f.canWrite()) {
            String errmessage = "Delete: file \"" + fileName + "\" is write protected.";
            throw new IllegalArgumentException(errmessage);
        }

        boolean success = f.delete();
        if (!success) {
            String errmessage = "Delete: file \"" + fileName + "\" deletion failed.";
            throw new IllegalArgumentException(errmessage);
        }
    }

    /**
     * Returns the value of the first line whose part before ':' equals Key after trimming, or ""
     * when none does. A matching line with a blank value, such as "PROCESSING_STAGE:  ", does not
     * stop the scan; the first non-empty value does, so for a log starting "PROCESSING_STAGE:
     * COMPLETED" only line one is examined. A missing file throws FileNotFoundException before the
     * loop, and the finally block closes the Scanner however the loop ends.
     */
    public static String scanFileFor(String filename, String Key) throws FileNotFoundException {
        Scanner scanner = new Scanner(new File(filename));
        String Value = "";

        try {
            while (scanner.hasNextLine()) {
                Value = processLine(scanner.nextLine(), Key);

                if (Value.length() > 0)
                    break;
                else
                    continue;
            }
        } finally {
            scanner.close();
        }
        return Value;
    }

    /**
     * Splits one line on ':' with a Scanner: the first token, trimmed, is compared with Key, and
     * the second token, trimmed, becomes the value. A later colon ends the value, so "KEY: a:b"
     * gives "a". The line, key and value are printed to standard output whether or not VERBOSE is
     * set.
     */
    public static String processLine(String aLine, String Key) {
        String value = "";

        System.out.printf("Line:%s\n", aLine);
        Scanner scanner = new Scanner(aLine);

        scanner.useDelimiter(":");
        if (scanner.hasNext()) {
            String name = scanner.next();

            System.out.printf("_Key_=%s(%s)(%s)\n", name, name.trim(), Key);

            if (name.trim().equals(Key)) {
                value = scanner.next().trim();
            }
        }
        scanner.close();
        System.out.printf("value=%s\n", value);
        return value;
    }

    /**
     * Returns the text before the last dot, or "" when there is no dot, the dot is the first
     * character, or it is the last one: "P_42.log" gives "P_42", while ".log" and "name." give "".
     * A name without an extension therefore yields "", not the whole name.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        String nameWithoutExtension = "";

        int whereDot = fileName.lastIndexOf('.');
        if (0 < whereDot && whereDot <= fileName.length() - 2 ) {
            nameWithoutExtension = fileName.substring(0, whereDot);
        }
        return nameWithoutExtension;
    }

    /**
     * Uses the same dot rules as getFileNameWithoutExtension but returns the text after the last
     * dot with its case kept: "a.tar.gz" gives "gz" and "X.log_processed" gives "log_processed",
     * so a renamed feedback log no longer matches "log".
     */
    public static String getExtension(String fileName) {
        String extension = "";

        int whereDot = fileName.lastIndexOf('.');
        if (0 < whereDot && whereDot <= fileName.length() - 2 ) {
            extension = fileName.substring(whereDot + 1);
        }
        return extension;
    }

    /**
     * Turns a remote file name into an export id, or -1 when it cannot. With PREFIX set the base
     * name must start with metafile_prefix, which is cut off first: prefix "P_" with "P_42.xml"
     * gives 42, "Q_42.xml" gives -1. Without PREFIX the whole base name must parse, so "42.log"
     * gives 42 and a dotless name, whose base is "", gives -1. Callers accept only ids above zero,
     * so "0.log" and "-5.log" are skipped too.
     */
    public static int getExportId(String fileName) {
        String name = getFileNameWithoutExtension(fileName);
        int export_id = -1;

        if (PREFIX) {
            System.out.printf("name=%s metaind=%d\n", name, name.indexOf(metafile_prefix));
            if (name.indexOf(metafile_prefix) != 0) return -1;
            name = name.substring(metafile_prefix.length());
        }

        try {
            export_id = Integer.parseInt(name);

            return export_id;
        } catch(NumberFormatException nfe) {
            System.err.println(nfe.getMessage());
            return -1;
        }
    }

    /**
     * Sends one message through the given SMTP host with body_text as the first part and the file
     * local_file_name attached under the name log_file_name. The subject embeds export_id and
     * stage, e.g. id 42 and stage COMPLETED end in "#42 is COMPLETED.". Errors are printed, not
     * thrown or returned, so the caller goes on to delete the attachment and update the database
     * whether or not the mail left.
     */
    public static void SendEMail(String host, String from, String to, String stage, String log_file_name, String local_file_name, int export_id,String body_text) {
        String subject = "Processing status of EGA submission #" + new Integer(export_id).toString() + " is " + stage + ".";
        if (VERBOSE) System.out.printf("host=%s from=%s to=%s stage=%s log=%s local=%s\n", host, from, to, stage, log_file_name, local_file_name);
        try {
            // mail.smtp.host is set on the JVM-wide system properties, and
            // Session.getDefaultInstance hands back the one default session that later calls in
            // the same JVM share.
            Properties properties = System.getProperties();
            properties.setProperty("mail.smtp.host", host);
            Session session = Session.getDefaultInstance(properties);
            MimeMessage message = new MimeMessage(session);

            message.setFrom(new InternetAddress(from));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSentDate(new Date());
            message.setSubject(subject);

            BodyPart messagePart = new MimeBodyPart();
            messagePart.setText(body_text);

            MimeBodyPart attachmentPart = new MimeBodyPart();
            // Overriding getContentType replaces the type that FileDataSource would otherwise
            // guess from the file name, so the attachment is always sent as
            // application/octet-stream.
            FileDataSource fileDataSource = new FileDataSource(local_file_name) {
                @Override
                public String getContentType() {
                    return "application/octet-stream";
                }
            };
            attachmentPart.setDataHandler(new DataHandler(fileDataSource));
            attachmentPart.setFileName(log_file_name);

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messagePart);
            multipart.addBodyPart(attachmentPart);

            message.setContent(multipart);

            // On a partial failure the message is resent once to the addresses the server reported
            // as valid but unsent; a failure of that second send falls through to the outer catch
            // and is printed.
            try {
                Transport.send(message);
            } catch (SendFailedException sfe) {
                sfe.printStackTrace();
                message.setRecipients(Message.RecipientType.TO, sfe.getValidUnsentAddresses());
                Transport.send(message);
            }
            if (VERBOSE) System.out.println("Message Send.....");
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * Builds the local file names of the data files listed in a data_files column. The text must
     * start with '\r' and hold triples of fields each ended by '\r': an identifier, the user's
     * file name and a file type id. A null value, one shorter than five characters, or one not
     * starting with '\r' gives null. The first loop only counts complete triples to size the
     * array; the second builds one name per triple.
     */
    public static String[] getAllFileNamesII(int level, boolean isData, String contents, Long sysId) {
        int i = 1, j, k = 0;

        if (contents == null || contents.length() < 5 || contents.charAt(0) != '\r') {
            return null;
        }

        // Example: "\r7\rscan.csv\r3\r", fourteen characters, holds one complete triple, so k ends
        // at 1 and the array gets one slot.
        while (i < contents.length()) {
            j = contents.indexOf('\r', i);
            if (j < 0) break;
            i = j + 1;
            j = contents.indexOf('\r', i);    //skip user datafilename
            if (j < 0) break;
            i = j + 1;
            j = contents.indexOf('\r', i);    //skip user output_file_type_identifier
            if (j < 0) break;
            i = j + 1;
            k++;
        }
        String names[] = new String[k];

        i = 1;
        k = 0;
        String preffix;
        // Level 0 is passed by Process_view, 1 by Process_study_group, and 2 by Process_assay,
        // which falls to the default branch; isData picks the d or p ending of the prefix and the
        // .dat or .pro extension.
        switch (level) {
            case 0:
                preffix = isData ? "viewd" : "viewp";
                break;
            case 1:
                preffix = isData ? "stgrd" : "stgrp";
                break;
            default:
                preffix = isData ? "assayd" : "assayp";
        }
        String extention = isData ? ".dat" : ".pro";
        String ident = sysId.toString();
        while (i < contents.length()) {
            j = contents.indexOf('\r', i);
            if (j < 0) break;

            String suffix = contents.substring(i, j);

            i = j + 1;
            j = contents.indexOf('\r', i);    //skip user datafilename
            if (j < 0) break;

            // Continuing the example with level 1, isData true and sysId 55, the name is
            // "stgrd_55_7.dat". The user's file name "scan.csv" plays no part in the stored name.
            names[k] = preffix + '_' +ident + "_" + suffix + extention;

            i = j + 1;
            j = contents.indexOf('\r', i);    //skip user output_file_type_identifier
            if (j < 0) break;

            i = j + 1;
            k++;
        }
        return names;
    }

    /**
     * Same parsing as getAllFileNamesII but keeps the second field of each triple, the name the
     * user gave, so index i here matches index i of the generated names; "\r7\rscan.csv\r3\r"
     * gives {"scan.csv"}. The Process_* methods write it as the user_name attribute of each File
     * log element.
     */
    public static String[] getAllOriginalFileNames(String contents) {
        int i = 1, j, k = 0;

        if (contents == null || contents.length() < 5 || contents.charAt(0) != '\r') {
            return null;
        } else {
            while (i < contents.length()) {
                j = contents.indexOf('\r', i);
                if (j < 0) break;
                i = j + 1;
                j = contents.indexOf('\r', i);    //skip user datafilename
                if (j < 0) break;
                i = j + 1;
                j = contents.indexOf('\r', i);    //skip user output_file_type_identifier
                if (j < 0) break;
                i = j + 1;
                k++;
            }
            String names[] = new String[k];

            i = 1;
            k = 0;
            while (i < contents.length()) {
                j = contents.indexOf('\r', i);
                if (j < 0) break;
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) break;
                names[k] = contents.substring(i, j);
                i = j + 1;
                j = contents.indexOf('\r', i);    //skip user output_file_type_identifier
                if (j < 0) break;
                i = j + 1;
                k++;
            }
            return names;
        }
    }

    /**
     * Same parsing again, keeping the third field of each triple, "3" for the example above. The
     * Process_* methods put it unquoted into a data_types query to fetch the file_extension
     * written as the subtype attribute.
     */
    public static String[] getAllFileTypeIds(String contents) {
        int i = 1, j, k = 0;
        if (contents == null || contents.length() < 5 || contents.charAt(0) != '\r') {
            return null;
        } else {
            while (i < contents.length()) {
                j = contents.indexOf('\r', i);
                if (j < 0) break;
                i = j + 1;
                j = contents.indexOf('\r', i);    //skip user datafilename
                if (j < 0) break;
                i = j + 1;
                j = contents.indexOf('\r', i);    //skip user output_file_type_identifier
                if (j < 0) break;
                i = j + 1;
                k++;
            }
            String names[] = new String[k];

            i = 1;
            k = 0;
            while (i < contents.length()) {
                j = contents.indexOf('\r', i);
                if (j < 0) break;
                i = j + 1;
                j = contents.indexOf('\r', i);    //skip user datafilename
                if (j < 0) break;
                i = j + 1;
                j = contents.indexOf('\r', i);
                if (j < 0) break;
                names[k] = contents.substring(i, j);
                i = j + 1;
                k++;
            }
            return names;
        }
    }

    /**
     * Runs the crypt class on one file by passing an argument vector to its constructor; the
     * input, output, working directory and key file follow -i, -o, -w and -r, and -v is added only
     * in verbose mode. It returns OK whenever the constructor does not throw, and neither caller
     * reads the returned value.
     */
    private static int Encrypt(String input_file_name, String output_file_name, String working_directory, String key_file_name) {
        String[] args;

        // encryption
        if (VERBOSE)
            args = new String[]{"-e", "-c", "-v", "-i", input_file_name, "-o", output_file_name, "-w", working_directory, "-r", key_file_name};
        else
            args = new String[]{"-e", "-c", "-i", input_file_name, "-o", output_file_name, "-w", working_directory, "-r", key_file_name};
        new egacrypt_aes128rsa1024sha256_2(args);
        return OK;
    }

    /**
     * Turns backslashes into '/' and appends '/' unless the name is empty or already ends with it:
     * C:\data\in becomes C:/data/in/. An empty name stays "", so joining it with a file name
     * leaves a path relative to the current directory.
     */
    private static String normalizeDirectoryName(String DirectoryName) {
        DirectoryName = DirectoryName.replace("\\", "/");
        if (!DirectoryName.isEmpty() && (DirectoryName.charAt(DirectoryName.length() - 1) != '/'))
            DirectoryName += "/";
        return DirectoryName;
    }

    /**
     * Joins prefix and name with '_': "P_42" and "a.txt" give "P_42_a.txt". An empty prefix
     * returns the name unchanged, which is what every call receives when PREFIX is off and what
     * the log transfer always passes.
     */
    private static String getNameWithPrefix(String Name, String Prefix) {
        return Prefix.isEmpty() ? Name : (Prefix + '_' + Name);
    }

    /**
     * Formats the current time as day.month.year with a 24-hour clock in the JVM's default time
     * zone, for the header's datetime attribute. A new SimpleDateFormat is made per call because
     * instances are not thread-safe.
     */
    private static String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Date date = new Date();

        return dateFormat.format(date);
    }

    /**
     * Returns the text of the element's first child when that child is character data, which in
     * DOM covers text, CDATA and comments, and "?" otherwise, so an empty element gives "?". Only
     * the first child is read: text interrupted by an inner element or a comment is cut at that
     * point, and surrounding whitespace is kept.
     */
    public static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "?";
    }

    /**
     * Casts n to Element, so it must be one. Takes the first descendant named tag_name in document
     * order, at any depth, and returns its text through getCharacterDataFromElement, or "?" when
     * there is none; main stores that "?" as the parameter value.
     */
    public static String getTagValue(Node n, String tag_name) {
        Element el = (Element) n;
        NodeList nl = el.getElementsByTagName(tag_name);
        if (nl != null && nl.getLength() > 0) {
            Element line = (Element) nl.item(0);
            return getCharacterDataFromElement(line);
        } else {
            return "?";
        }
    }

    /**
     * Copies data_directory + fileToTransmit into destination_directory; both are joined directly,
     * so each needs a trailing '/'. Returns FILE_NOT_FOUND when the source is missing, OK after a
     * copy, FTP_TRANSFER_ERROR when copyFile fails and EXCEPTION on any exception, DeleteFile's
     * included. Without encryption the target is the bare file name with the prefix, so the log
     * sent as "/work/42.xml" with data directory "" lands as "42.xml"; with encryption
     * fileToTransmit is used as given.
     */
    public static int Copy_Transfer(String destination_directory, String data_directory, String fileToTransmit, String fileNamePrefixOnFTP, boolean useEncryption) {
        String sourceFileName, destinationFileName;
        try {
            sourceFileName = data_directory + fileToTransmit;
            File f = new File(sourceFileName);
            if (!f.exists()) {
                return FILE_NOT_FOUND;
            }

            File dd = new File(destination_directory);
            // Creates all missing parent directories; the result is ignored, and a failure shows
            // up when copyFile cannot open the target.
            if (!dd.exists()) dd.mkdirs();

            // The encrypted output goes to the shared temporary name in the working directory and
            // becomes the file that is copied; it is deleted after the copy whether or not the
            // copy succeeded.
            if (useEncryption) {
                Encrypt(sourceFileName, PARAM_VALUE[9] + tmp_file_name, PARAM_VALUE[9], PARAM_VALUE[10]);
                sourceFileName = PARAM_VALUE[9] + tmp_file_name;
                destinationFileName = getNameWithPrefix(fileToTransmit, fileNamePrefixOnFTP);
            } else {
                destinationFileName = getNameWithPrefix(f.getName(), fileNamePrefixOnFTP);
            }

            // copyFile overwrites an existing target of the same name, so sending an export twice
            // replaces the earlier copy.
            boolean retValue = copyFile(sourceFileName, destination_directory + destinationFileName);
            if (useEncryption) DeleteFile(sourceFileName);

            if (retValue) {
                return OK; //ok
            } else {
                if (VERBOSE) System.out.printf("Storing of remote file %s failed.", fileToTransmit);
                return FTP_TRANSFER_ERROR; //store file error
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
        return EXCEPTION;
    }

    /**
     * Uploads data_directory + fileToTransmit into the client's current remote directory, set by
     * Connect_to_FTP, in the file type chosen there. Results match Copy_Transfer: FILE_NOT_FOUND
     * for a missing local file, OK, FTP_TRANSFER_ERROR when storeFile returns false, EXCEPTION on
     * any exception. Without encryption the remote name is the bare file name with the prefix, so
     * the log path "/work/P_42.xml" with prefix "" is stored as "P_42.xml".
     */
    public static int FTP_Transfer(FTPClient ftp, String data_directory, String fileToTransmit, String fileNamePrefixOnFTP, boolean useEncryption) {
        String remoteFileName;
        try {
            //Open local file to read data to store to the ftp server
            File f = new File(data_directory + fileToTransmit);
            if (!f.exists()) {
                return FILE_NOT_FOUND;
            }
            // A NOOP goes to the server before the local encryption and another after the upload,
            // so the control connection carries traffic around those steps. The encrypted file
            // replaces f and is what gets uploaded, then deleted; the result of that delete is
            // ignored.
            if (useEncryption) {
                ftp.sendNoOp();
                Encrypt(data_directory + fileToTransmit, PARAM_VALUE[9] + tmp_file_name, PARAM_VALUE[9], PARAM_VALUE[10]);
                f = new File(PARAM_VALUE[9] + tmp_file_name);
                remoteFileName = getNameWithPrefix(fileToTransmit, fileNamePrefixOnFTP);
            } else {
                remoteFileName = getNameWithPrefix(f.getName(), fileNamePrefixOnFTP);
            }
            if (VERBOSE) System.out.println("Storing file as remote filename: " + remoteFileName);
            FileInputStream fins = new FileInputStream(f);
            //Store file to server
            boolean retValue = ftp.storeFile(remoteFileName, fins);
            fins.close();
            if (useEncryption) f.delete();
            ftp.sendNoOp();
            if (retValue) {
                return OK; //ok
            } else {
                if (VERBOSE) System.out.printf("Storing of remote file %s failed. ftp.storeFile() returned false.", fileToTransmit);
                return FTP_TRANSFER_ERROR; //store file error
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
        return EXCEPTION;
    }

    /**
     * Connects, logs in, switches to binary transfers and, when a remote directory is given,
     * changes into it, creating it if the first change fails. It returns a ready client or null:
     * every failure, including the exceptions raised inside for a refused connection or a failed
     * login, is caught, printed and turned into null, so callers must test for null rather than
     * rely on the declared Exception.
     */
    public static FTPClient Connect_to_FTP(String ftpHost, String ftpUserName, String ftpPassword, String ftpRemoteDirectory) throws Exception {
        int reply;
        FTPClient ftp = null;
        try {
            ftp = new FTPClient();
            ftp.connect(ftpHost);
            // check reply
            reply = ftp.getReplyCode();
            // A reply outside the 2xx range right after connecting means the server refused; the
            // client is disconnected before the exception is raised.
            if (!FTPReply.isPositiveCompletion(reply)) {
                try {
                    ftp.disconnect();
                } catch (Exception e) {
                    System.err.println("Unable to disconnect from FTP server after server refused connection. " + e.toString());
                }
                throw new Exception("FTP server refused connection.");
            }
            System.out.println("Connected to " + ftpHost + ". " + ftp.getReplyString());
            // login
            if (ftp.login(ftpUserName, ftpPassword)) {
            } else {
                throw new Exception("Unable to login to FTP server " +
                        "using username " + ftpUserName);
            }
            if (VERBOSE) {
                System.out.println(ftp.getReplyString());
                System.out.println("Remote system is " + ftp.getSystemName());
            }
            // Binary type keeps encrypted and other files byte for byte; the FTP default, ASCII,
            // may rewrite line endings.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);

            // A null, empty or all-blank directory leaves the client in its login directory. main
            // passes the value after normalizeDirectoryName, so a non-empty name ends with '/'.
            if (!(ftpRemoteDirectory == null || ftpRemoteDirectory.trim().length() <= 0)) {
                if (VERBOSE) System.out.println("Changing to FTP remote dir: " + ftpRemoteDirectory);
                ftp.changeWorkingDirectory(ftpRemoteDirectory);
                reply = ftp.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    if (VERBOSE) System.out.println("Changing failed: " + reply + " " + ftp.getReplyString());
                    // If creating the directory or the second change into it fails, the client is
                    // disconnected and null is returned, the same as any other failure.
                    ftp.makeDirectory(ftpRemoteDirectory);
                    reply = ftp.getReplyCode();
                    if (!FTPReply.isPositiveCompletion(reply)) {
                        if (VERBOSE) System.out.println("Unable to change to or make working directory: " + ftpRemoteDirectory + " ; " + ftp.getReplyString());
                        ftp.disconnect();
                        ftp = null;
                    } else {
                        ftp.changeWorkingDirectory(ftpRemoteDirectory);
                        reply = ftp.getReplyCode();
                        if (!FTPReply.isPositiveCompletion(reply)) {
                            if (VERBOSE) System.out.println("Changing failed: " + reply + " " + ftp.getReplyString());
                            ftp.disconnect();
                            ftp = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
            ftp = null;
        }
        return ftp;
    }

    /**
     * Accepts null, so it can take whatever Connect_to_FTP returned; disconnect errors are
     * printed, not thrown.
     */
    public static void Disconnect_from_FTP(FTPClient ftp) {
        try {
            if (ftp != null) ftp.disconnect();
        } catch (Exception exc) {
            System.err.println("Unable to disconnect from FTP server. " + exc.toString());
        }
    }

    //-----------------------------------------------------------------
    public static Connection Connect_to_DB(String url, String user, String password) throws SQLException {
        // Loads the PostgreSQL JDBC driver by class name, which registers it with DriverManager,
        // then opens the connection. Returns null when the driver class is absent or the
        // connection fails, after printing the stack trace; the declared SQLException does not
        // leave this method.
        if (VERBOSE) System.out.println("Checking if Driver is registered with DriverManager.");

        Connection c = null;

        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException cnfe) {
            System.err.println("Couldn't find the driver!");
            System.err.println("Let's print a stack trace, and exit.");
            cnfe.printStackTrace();
            return c;
        }

        if (VERBOSE) System.out.println("Registered the driver ok, so let's make a connection.");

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
     * Closes the connection when it is not null and prints, rather than throws, any error.
     */
    public static void Disconnect_from_DB(Connection c) {
        try {
            if (c != null) c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every pending_exports row of the export whose processing_status equals status into
     * processed_exports, then deletes the same rows; a SQLException in the insert skips the
     * delete, so rows are not removed before being copied. Callers first set all rows of the
     * export to status with Update_pending_export_status, so both statements match the whole
     * export. Errors are printed and OK is returned in every case.
     */
    public static int Move_all_processed_exports(Connection c, int export_id, int status) {
        Statement s = null;
        String query1 = "";

        try {
            s = c.createStatement();
            query1 = "INSERT INTO processed_exports " +
                    "(sysid,export_id, export_type, exported_by, processing_status, study_group_id, assay_id, view_id," +
                    "created, modified, created_by, modified_by, technology_name," +
                    "study_group_name, assay_name, view_name," +
                    "data_file_directory, export_metadata_directory, export_metadata_files, is_top_level, " +
                    "previous_processing_status, email_for_feedback," +
                    "processing_stage) " +
                    "SELECT sysid,export_id, export_type, exported_by, processing_status, study_group_id, assay_id, view_id," +
                    "created, modified, created_by, modified_by, technology_name," +
                    "study_group_name, assay_name, view_name," +
                    "data_file_directory, export_metadata_directory, export_metadata_files, is_top_level, " +
                    "previous_processing_status, email_for_feedback," +
                    "processing_stage " +
                    "FROM pending_exports " +
                    "WHERE export_id = " + new Integer(export_id).toString() +
                    " AND processing_status = " + new Integer(status).toString();

            s.executeUpdate(query1);

            query1 = "DELETE FROM pending_exports WHERE export_id = " + new Integer(export_id).toString() +
                    " AND processing_status = " + new Integer(status).toString();

            s.executeUpdate(query1);

            try {
                if (s != null) s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return OK;
    }

    /**
     * Sends the data files of one view, the views row with sysid = view_id, and adds one File
     * element per file under current_XML_log_top. Files are looked up in data_directory under the
     * names getAllFileNamesII builds at level 0, and the largest code is returned, e.g. results 0,
     * 404 and 2 give 404. The view's export_status becomes STATUS_OK_FTP only when every file
     * returned OK and export_type is not "0"; a view with no usable file list returns OK; a
     * SQLException returns EXCEPTION.
     */
    public static int Process_view(Connection c, FTPClient ftp, long view_id, String export_ident,
                                   Document XML_doc, Element current_XML_log_top, String data_directory, String copy_destination_directory) {
        System.out.println("Process view: " + view_id);
        Statement s = null;
        ResultSet r = null;
        int retcode = OK, retcode_max = retcode;

        try {
            s = c.createStatement();
            // extract data from rows for current ResultSet row
            String query1 = "SELECT sysid,data_files,view_name " +
                    "FROM views " +
                    "WHERE sysid = " + view_id;
            r = s.executeQuery(query1);
            while (r.next()) {
                String file_list_as_string = r.getString("data_files");
                // The three arrays come from the same text, so index i in each refers to the same
                // listed file.
                String[] filenames = getAllFileNamesII(0, true, file_list_as_string, r.getLong("sysid"));
                String[] original_filenames = getAllOriginalFileNames(file_list_as_string);
                String[] filetype_ids = getAllFileTypeIds(file_list_as_string);
                if (filenames != null) {
                    if (VERBOSE) System.out.printf("View: There are %d datafiles.\n", filenames.length);
                    for (int i = 0; i < filenames.length; i++) {
                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, data_directory, filenames[i], export_ident, ENCRYPT);
                        } else {
                            if (COPY_TRANSFER) {
                                retcode = Copy_Transfer(copy_destination_directory, data_directory, filenames[i], export_ident, ENCRYPT);
                            } else {
                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                            }
                        }
                        if (VERBOSE) System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        // The maximum keeps the most severe code for the whole view, while each
                        // File element records its own result as OK or FAILED.
                        if (retcode > retcode_max) retcode_max = retcode;
                        Element em = XML_doc.createElement("File");
                        em.setAttribute("name", getNameWithPrefix(filenames[i], export_ident));
                        em.setAttribute("user_name", original_filenames[i]);
                        // The attribute is named for FTP but is written the same way after copy
                        // transfers.
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");

                        // A second Statement is needed because running another query on s would
                        // close the ResultSet r still being iterated. A type id with no data_types
                        // row leaves subtype as "".
                        Statement s1 = c.createStatement();
                        ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM data_types WHERE sysid =" + filetype_ids[i]);

                        if (VERBOSE) System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);

                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) System.out.printf("subtype=%s\n", subtype);
                        }
                        try {
                            if (r1 != null) r1.close();
                            if (s1 != null) s1.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else {
                    if (VERBOSE) System.out.println("StudyGroup: Filenames is null");
                }
            }
            try { // close ResultSet.
                if (r != null) r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Update status in table views in DB:
            if (export_type.equals("0") == false && retcode_max == OK) {
                String query2 = "UPDATE views SET export_status=" + STATUS_OK_FTP + " WHERE sysid = " + view_id;
                s.executeUpdate(query2);
            }
            try {  // close Statement.
                if (s != null) s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retcode_max;
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return EXCEPTION;
    }

    /**
     * Same steps as Process_view for one row of study_groups: names come from getAllFileNamesII at
     * level 1, each transfer adds a File element under current_XML_log_top, and the largest return
     * code is returned. The study group's export_status becomes STATUS_OK_FTP only when every file
     * returned OK and export_type is not "0"; a data_files value that is null, too short or not
     * starting with '\r' counts as no files and returns OK.
     */
    public static int Process_study_group(Connection c, FTPClient ftp, long study_group_id, String export_ident,
                                          Document XML_doc, Element current_XML_log_top, String data_directory, String copy_destination_directory) {
        System.out.println("Process study group: " + study_group_id);
        Statement s = null;
        ResultSet r = null;
        int retcode = OK, retcode_max = retcode;

        try {
            s = c.createStatement();
            // extract data from rows for current ResultSet row
            String query1 = "SELECT sysid,data_files,sg_name " +
                    "FROM study_groups " +
                    "WHERE sysid = " + study_group_id;
            r = s.executeQuery(query1);
            while (r.next()) {

                String file_list_as_string = r.getString("data_files");
                String[] filenames = getAllFileNamesII(1, true, file_list_as_string, r.getLong("sysid"));
                String[] original_filenames = getAllOriginalFileNames(file_list_as_string);
                String[] filetype_ids = getAllFileTypeIds(file_list_as_string);

                if (filenames != null) {
                    if (VERBOSE) System.out.printf("StudyGroup: There are %d datafiles.\n", filenames.length);
                    for (int i = 0; i < filenames.length; i++) {
                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, data_directory, filenames[i], export_ident, ENCRYPT);
                        } else {
                            if (COPY_TRANSFER) {
                                retcode = Copy_Transfer(copy_destination_directory, data_directory, filenames[i], export_ident, ENCRYPT);
                            } else {
                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                            }
                        }
                        if (VERBOSE) System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        if (retcode > retcode_max) retcode_max = retcode;
                        Element em = XML_doc.createElement("File");
                        em.setAttribute("name", getNameWithPrefix(filenames[i], export_ident));
                        em.setAttribute("user_name", original_filenames[i]);
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");

                        // A separate Statement keeps the outer ResultSet r open; the type id comes
                        // from the same triple as filenames[i].
                        Statement s1 = c.createStatement();
                        ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM data_types WHERE sysid =" + filetype_ids[i]);

                        if (VERBOSE) System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);

                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) System.out.printf("subtype=%s\n", subtype);
                        }
                        try {
                            if (r1 != null) r1.close();
                            if (s1 != null) s1.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else {
                    if (VERBOSE) System.out.println("StudyGroup: Filenames is null");
                }
            }
            try { // close ResultSet.
                if (r != null) r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Update status in table study_groups in DB:
            if (export_type.equals("0") == false && retcode_max == OK) {
                String query2 = "UPDATE study_groups SET export_status=" + STATUS_OK_FTP + " WHERE sysid = " + study_group_id;
                s.executeUpdate(query2);
            }
            try {  // close Statement.
                if (s != null) s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retcode_max;
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return EXCEPTION;
    }

    /**
     * Same steps as Process_view for one row of assays, chosen by assay_id, with names from
     * getAllFileNamesII at level 2. Returns the largest transfer code, or EXCEPTION on a
     * SQLException, and sets export_status in assays to STATUS_OK_FTP only when every file
     * returned OK and export_type is not "0".
     */
    public static int Process_assay(Connection c, FTPClient ftp, long assay_id, long study_group_id, String export_ident,
                                    Document XML_doc, Element current_XML_log_top, String data_directory, String copy_destination_directory) {
        System.out.println("Process assay " + assay_id + " from study group " + study_group_id);
        Statement s = null;
        ResultSet r = null;
        int retcode = OK, retcode_max = retcode;

        try {
            s = c.createStatement();
            // extract data from rows for current ResultSet row
            String query1 = "SELECT sysid,data_files,assay_name " +
                    "FROM assays " +
                    "WHERE sysid = " + assay_id;
            r = s.executeQuery(query1);

            while (r.next()) {
                String file_list_as_string = r.getString("data_files");
                String[] filenames = getAllFileNamesII(2, true, file_list_as_string, r.getLong("sysid"));
                String[] original_filenames = getAllOriginalFileNames(file_list_as_string);
                String[] filetype_ids = getAllFileTypeIds(file_list_as_string);
                if (filenames != null) {
                    if (VERBOSE) System.out.printf("Assay: There are %d datafiles.\n", filenames.length);
                    for (int i = 0; i < filenames.length; i++) {
                        if (FTP_TRANSFER) {
                            retcode = FTP_Transfer(ftp, data_directory, filenames[i], export_ident, ENCRYPT);
                        } else {
                            if (COPY_TRANSFER) {
                                retcode = Copy_Transfer(copy_destination_directory, data_directory, filenames[i], export_ident, ENCRYPT);
                            } else {
                                retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                            }
                        }
                        if (VERBOSE) System.out.printf("File %s transfer status is %d.\n", filenames[i], retcode);
                        if (retcode > retcode_max) retcode_max = retcode;

                        Element em = XML_doc.createElement("File");
                        em.setAttribute("name", getNameWithPrefix(filenames[i], export_ident));
                        em.setAttribute("user_name", original_filenames[i]);
                        em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                        em.setAttribute("type", "DATA");

                        // Nested Statement for the same reason as in Process_view: another query
                        // on s would close r.
                        Statement s1 = c.createStatement();
                        ResultSet r1 = s1.executeQuery("SELECT sysid,file_extension FROM data_types WHERE sysid =" + filetype_ids[i]);

                        if (VERBOSE) System.out.printf("File_type_identifier[%d]=%s\n", i, filetype_ids[i]);

                        String subtype = "";
                        if (r1.next()) {
                            subtype = r1.getString("file_extension");
                            if (VERBOSE) System.out.printf("subtype=%s\n", subtype);
                        }
                        try {
                            if (r1 != null) r1.close();
                            if (s1 != null) s1.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        em.setAttribute("subtype", subtype);
                        current_XML_log_top.appendChild(em);
                    }
                } else {
                    if (VERBOSE) System.out.println("Assay: Filenames is null");
                }
            }
            try { // close ResultSet.
                if (r != null) r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //Update status in table assays in DB:
            if (export_type.equals("0") == false && retcode_max == OK) {
                String query2 = "UPDATE assays SET export_status=" + STATUS_OK_FTP + " WHERE sysid = " + assay_id;
                s.executeUpdate(query2);
            }
            try {  // close Statement.
                if (s != null) s.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retcode_max;
        } catch (SQLException se) {
            System.err.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return EXCEPTION;
    }

    /**
     * Handles every export that still has rows below STATUS_OK_FTP for the configured export_type
     * and export_name, one at a time. For each it builds an XML log, processes its top-level rows
     * (is_top_level 2 for a study group, 3 for a view) and the records beneath them, and keeps
     * overall_status as the largest code of all its transfers and Process_* calls. It returns the
     * largest overall_status of all exports, or EXCEPTION when a SQLException escapes; ftp must be
     * connected when FTP_TRANSFER is set.
     */
    public static int Process_pending_exports(Connection c, FTPClient ftp, String copy_destination_directory) {
        Statement s = null;
        ResultSet r1 = null;
        int previous_status = 0, overall_status, overall_previous_status, overall_status_as_return_value = OK;

        try {
            s = c.createStatement();
// extract data from rows for current ResultSet row
            String query1 = "SELECT DISTINCT export_id, processing_status, export_type, transfer_type_abbr " +
                    "FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ")  AND (export_type=" + export_type + ") AND (transfer_type_abbr='" + export_name + "')";

            r1 = s.executeQuery(query1);

            while (r1.next()) {
                // export_ident prefixes every transferred name and is the header id; with PREFIX
                // off it is "" and names go out unchanged. With prefix "P_" and export 42, "a.txt"
                // is sent as "P_42_a.txt" and the log as "P_42.xml"; with PREFIX off the log is
                // "42.xml".
                String export_id = r1.getString("export_id");
                overall_status = OK;
                String export_ident = PREFIX ? (metafile_prefix + export_id) : "";
                String log_ident = PREFIX ? export_ident : export_id;

                // One log document per export: the root element, then a header whose level and
                // overall statuses are filled in once all rows have been processed.
                Document log_doc = Create_XML_Log_Document();
                Element XML_top = Create_XML_Log_Root(log_doc);
                Element XML_header = Create_XML_Log_Header(log_doc, XML_top, export_ident);
                overall_previous_status = OK;
// In pending (not accomplished) exports find the top level records of this export
                Statement s2 = c.createStatement();
                String query2 = "SELECT sysid, export_id, processing_status, is_top_level, data_file_directory, export_metadata_directory," +
                        "export_metadata_files, study_group_name, study_group_id,email_for_feedback,previous_processing_status, view_id, view_name " +
                        "FROM pending_exports " +
                        "WHERE (is_top_level > 0) AND (export_id = " + export_id + ")";

                ResultSet r2 = s2.executeQuery(query2);
                while (r2.next()) {
                    // is_top_level is read as text, so only "2" and "3" start any work; rows with
                    // other positive values are selected but skipped.
                    String top_level = r2.getString("is_top_level");
                    if (top_level.equals("2")) {//study group records is top
                        XML_header.setAttribute("level", "L2");
                        String study_group_name = r2.getString("study_group_name");
                        long study_group_id = r2.getLong("study_group_id");
                        // The top-level row's data_file_directory is used for the study group and
                        // for every assay processed under it.
                        String data_directory = normalizeDirectoryName(r2.getString("data_file_directory"));
                        long sysid = r2.getLong("sysid");

                        if (VERBOSE)
                            System.out.printf("sysid=%d study_group_name=%s study_group_id=%d data_file_directory=%s\n",
                                    sysid, study_group_name, study_group_id, data_directory);

                        Element XML_top_local = log_doc.createElement("RecordList");
                        XML_top_local.setAttribute("level", "L2");
                        XML_top.appendChild(XML_top_local);
                        Element elem = log_doc.createElement("Record");

                        elem.setAttribute("name", study_group_name);
                        // Each record's previous_processing_status is written to the log and
                        // folded into the export's maximum, overall_previous_status.
                        previous_status = r2.getInt("previous_processing_status");
                        elem.setAttribute("previous_status", Integer.toString(previous_status));
                        if (overall_previous_status < previous_status) overall_previous_status = previous_status;
                        XML_top_local.appendChild(elem);

                        // A row already at STATUS_OK_FTP or above is not sent again, but its
                        // Record element still appears in the log and its assays are still checked
                        // below.
                        if (r2.getInt("processing_status") < STATUS_OK_FTP) {
                            Statement s1 = c.createStatement();
                            // Marking the row STATUS_PROCESSING_STARTED keeps it below
                            // STATUS_OK_FTP, so if sending fails the next run selects it again.
                            query1 = "UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysid + ")";
                            int res = s1.executeUpdate(query1);
                            if (VERBOSE)
                                System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysid, res);
                            int retcode;
                            // export_metadata_files holds names separated by '\r', '\n' or both;
                            // each pass cuts at whichever comes first, and empty pieces are
                            // skipped. For "a.tsv\r\nb.tsv", "a.tsv" is sent, the empty piece
                            // between '\r' and '\n' is skipped, and "b.tsv", with no separator
                            // left, is sent by the else branch, which ends the loop by emptying
                            // fn_temp. start_pos stays 0 because fn_temp is shortened instead.
                            if (r2.getObject("export_metadata_files") != null) {
                                String dir = normalizeDirectoryName(r2.getString("export_metadata_directory"));
                                String fn_temp = r2.getString("export_metadata_files");
                                int start_pos = 0;
                                while (fn_temp.length() > 0) {
                                    int end_pos = fn_temp.indexOf("\r");
                                    int end_pos_n = fn_temp.indexOf("\n");
                                    if (end_pos >= 0) {
                                        if (end_pos_n >= 0) end_pos = (end_pos < end_pos_n) ? end_pos : end_pos_n;
                                    } else
                                        end_pos = end_pos_n;
                                    if (end_pos >= 0) {
                                        String fn = fn_temp.substring(start_pos, end_pos);
                                        fn_temp = fn_temp.substring(end_pos + 1);
                                        if (VERBOSE) System.out.printf("Attempt to transfer \"%s\"", dir + fn);
                                        if (!fn.isEmpty()) {
                                            if (FTP_TRANSFER) {
                                                retcode = FTP_Transfer(ftp, dir, fn, export_ident, ENCRYPT);
                                            } else {
                                                if (COPY_TRANSFER) {
                                                    retcode = Copy_Transfer(copy_destination_directory, dir, fn, export_ident, ENCRYPT);
                                                } else {
                                                    retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                                }
                                            }
                                            Element em = log_doc.createElement("File");
                                            em.setAttribute("user_name", fn);
                                            em.setAttribute("name", getNameWithPrefix(fn, export_ident));
                                            em.setAttribute("type", "MAGE-TAB");
                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                            // Metadata results raise overall_status but not
                                            // status, so the row can reach STATUS_OK_FTP below
                                            // even when a metadata file failed.
                                            if (retcode > overall_status) overall_status = retcode;
                                            elem.appendChild(em);
                                        }
                                    } else {
                                        if (!fn_temp.isEmpty()) {
                                            if (FTP_TRANSFER) {
                                                retcode = FTP_Transfer(ftp, dir, fn_temp, export_ident, ENCRYPT);
                                            } else {
                                                if (COPY_TRANSFER) {
                                                    retcode = Copy_Transfer(copy_destination_directory, dir, fn_temp, export_ident, ENCRYPT);
                                                } else {
                                                    retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                                }
                                            }
                                            Element em = log_doc.createElement("File");
                                            em.setAttribute("user_name", fn_temp);
                                            em.setAttribute("name", getNameWithPrefix(fn_temp, export_ident));
                                            em.setAttribute("type", "MAGE-TAB");
                                            em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                            if (retcode > overall_status) overall_status = retcode;
                                            elem.appendChild(em);
                                        }
                                        fn_temp = "";
                                    }
                                }//while next filename there
                            }

                            // The study group's own data files go under the same Record element as
                            // its metadata files.
                            int status = Process_study_group(c, ftp, study_group_id, export_ident, log_doc, elem, data_directory, copy_destination_directory);
                            if (status > overall_status) overall_status = status;
                            if (status == OK) {
                                Statement s1a = c.createStatement();
                                query1 = "UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysid + ")";
                                res = s1a.executeUpdate(query1);
                                if (VERBOSE)
                                    System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                if (s1a != null) s1a.close();
                            }
                        }

                        if (VERBOSE) System.out.printf("Processing assays for study group %d\n", study_group_id);

                        // Every still-pending row of this export and study group is tried as an
                        // assay; rows whose assay_id is NULL read as 0 through getLong and are
                        // skipped.
                        Statement s3 = c.createStatement();
                        String query3 = "SELECT DISTINCT sysid, assay_id, assay_name,previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" +
                                export_id + ") AND (study_group_id =" + study_group_id + ")";

                        ResultSet r3 = s3.executeQuery(query3);
                        while (r3.next()) {
                            long assay_id = r3.getLong("assay_id");
                            if (assay_id != 0) {
                                Statement s3a = c.createStatement();
                                // Each assay row is marked started before its transfers and set to
                                // STATUS_OK_FTP only when Process_assay returns OK.
                                s3a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                if (s3a != null) s3a.close();
                                // Each assay gets its own L1 RecordList beside the study group's
                                // Record inside the L2 list.
                                Element em = log_doc.createElement("RecordList");
                                em.setAttribute("level", "L1");
                                XML_top_local.appendChild(em);
                                Element elem1 = log_doc.createElement("Record");
                                elem1.setAttribute("name", r3.getString("assay_name"));
                                previous_status = r3.getInt("previous_processing_status");
                                elem1.setAttribute("previous_status", Integer.toString(previous_status));
                                if (overall_previous_status < previous_status) overall_previous_status = previous_status;
                                em.appendChild(elem1);
                                int status = Process_assay(c, ftp, assay_id, study_group_id, export_ident, log_doc, elem1, data_directory, copy_destination_directory);
                                if (status > overall_status) overall_status = status;
                                if (status == OK) {
                                    Statement s3b = c.createStatement();
                                    s3b.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                    if (s3b != null) s3b.close();
                                }
                            }
                        }
                        try { // close Statement and ResultSet.
                            if (s3 != null) s3.close();
                            if (r3 != null) r3.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    //top_level==3
                    else {
                        // View branch: the same steps as the study-group branch but with
                        // Process_view, followed by the view's pending study groups and, under
                        // each, their assays, all using the view row's data_file_directory.
                        if (top_level.equals("3")) {//top level id view
                            XML_header.setAttribute("level", "L3");
                            String view_name = r2.getString("view_name");
                            long view_id = r2.getLong("view_id");
                            String data_directory = normalizeDirectoryName(r2.getString("data_file_directory"));
                            long sysid = r2.getLong("sysid");

                            if (VERBOSE)
                                System.out.printf("sysid=%d view_name=%s view_id=%d data_file_directory=%s\n",
                                        sysid, view_name, view_id, data_directory);

                            Element XML_top_local = log_doc.createElement("RecordList");

                            XML_top_local.setAttribute("level", "L3");
                            XML_top.appendChild(XML_top_local);
                            Element elem = log_doc.createElement("Record");

                            elem.setAttribute("name", view_name);
                            previous_status = r2.getInt("previous_processing_status");
                            elem.setAttribute("previous_status", Integer.toString(previous_status));
                            if (overall_previous_status < previous_status) overall_previous_status = previous_status;
                            XML_top_local.appendChild(elem);

                            if (r2.getInt("processing_status") < STATUS_OK_FTP) {
                                Statement s1 = c.createStatement();
                                query1 = "UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysid + ")";
                                int res = s1.executeUpdate(query1);
                                if (VERBOSE)
                                    System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysid, res);
                                int retcode;

                                // Parsed the same way as the metadata list in the study-group
                                // branch.
                                if (r2.getObject("export_metadata_files") != null) {
                                    String dir = normalizeDirectoryName(r2.getString("export_metadata_directory"));
                                    String fn_temp = r2.getString("export_metadata_files");
                                    int start_pos = 0;
                                    while (fn_temp.length() > 0) {
                                        int end_pos = fn_temp.indexOf("\r");
                                        int end_pos_n = fn_temp.indexOf("\n");
                                        if (end_pos >= 0) {
                                            if (end_pos_n >= 0) end_pos = (end_pos < end_pos_n) ? end_pos : end_pos_n;
                                        } else
                                            end_pos = end_pos_n;
                                        if (end_pos >= 0) {
                                            String fn = fn_temp.substring(start_pos, end_pos);
                                            fn_temp = fn_temp.substring(end_pos + 1);

                                            if (VERBOSE) System.out.printf("Attempt to transfer \"%s\"", dir + fn);

                                            if (!fn.isEmpty()) {
                                                if (FTP_TRANSFER) {
                                                    retcode = FTP_Transfer(ftp, dir, fn, export_ident, ENCRYPT);
                                                } else {
                                                    if (COPY_TRANSFER) {
                                                        retcode = Copy_Transfer(copy_destination_directory, dir, fn, export_ident, ENCRYPT);
                                                    } else {
                                                        retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                                    }
                                                }
                                                Element em = log_doc.createElement("File");
                                                em.setAttribute("user_name", fn);
                                                em.setAttribute("name", getNameWithPrefix(fn, export_ident));
                                                em.setAttribute("type", "MAGE-TAB");
                                                em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                                if (retcode > overall_status) overall_status = retcode;
                                                elem.appendChild(em);
                                            }
                                        } else {
                                            if (!fn_temp.isEmpty()) {
                                                if (FTP_TRANSFER) {
                                                    retcode = FTP_Transfer(ftp, dir, fn_temp, export_ident, ENCRYPT);
                                                } else {
                                                    if (COPY_TRANSFER) {
                                                        retcode = Copy_Transfer(copy_destination_directory, dir, fn_temp, export_ident, ENCRYPT);
                                                    } else {
                                                        retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                                                    }
                                                }
                                                Element em = log_doc.createElement("File");
                                                em.setAttribute("user_name", fn_temp);
                                                em.setAttribute("name", getNameWithPrefix(fn_temp, export_ident));
                                                em.setAttribute("type", "MAGE-TAB");
                                                em.setAttribute("FTP_transfer_status", (retcode == OK) ? "OK" : "FAILED");
                                                if (retcode > overall_status) overall_status = retcode;
                                                elem.appendChild(em);
                                            }
                                            fn_temp = "";
                                        }
                                    }//while next filename there
                                }

                                int status = Process_view(c, ftp, view_id, export_ident, log_doc, elem, data_directory, copy_destination_directory);
                                if (status > overall_status) overall_status = status;
                                if (status == OK) {
                                    Statement s1a = c.createStatement();
                                    query1 = "UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysid + ")";
                                    res = s1a.executeUpdate(query1);
                                    if (VERBOSE)
                                        System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                    if (s1a != null) s1a.close();
                                }
                            }
                            if (VERBOSE) System.out.printf("Processing study_groups for view %d\n", view_id);

                            Statement s2p = c.createStatement();
                            // study_group_id>0 excludes the view's own row and rows without a
                            // study group; DISTINCT over id, name and previous status gives one
                            // pass per study group unless those values differ between its rows.
                            String query2p = "SELECT DISTINCT study_group_id, study_group_name, previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" +
                                    export_id + ") AND (view_id =" + view_id + ") AND study_group_id>0";
                            ResultSet r2p = s2p.executeQuery(query2p);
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
                                if (overall_previous_status < previous_status) overall_previous_status = previous_status;
                                em.appendChild(elem1);
                                int status = Process_study_group(c, ftp, study_group_id, export_ident, log_doc, elem1, data_directory, copy_destination_directory);
                                if (status > overall_status) overall_status = status;
                                // After a study group succeeds, each of its still-pending rows
                                // under this view is set to STATUS_PROCESSING_STARTED and straight
                                // after to STATUS_OK_FTP, and the assay query runs once for each
                                // such row.
                                if (status == OK) {
                                    Statement s2x = c.createStatement();
                                    String query2x = "SELECT DISTINCT sysid, study_group_id, study_group_name, previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" +
                                            export_id + ") AND (view_id =" + view_id + ") AND study_group_id=" + study_group_id;
                                    ResultSet r2x = s2x.executeQuery(query2x);
                                    while (r2x.next()) {
                                        long sysidsg = r2x.getLong("sysid");
                                        if (VERBOSE)
                                            System.out.printf("Process STUDY GROUP (study_group_id=%d sysidsg = %d)\n", study_group_id, sysidsg);
                                        Statement s1a = c.createStatement();
                                        int res = s1a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + sysidsg + ")");
                                        if (VERBOSE)
                                            System.out.printf("Update STATUS_PROCESSING_STARTED result (sysid = %d): %d\n", sysidsg, res);
                                        if (s1a != null) s1a.close();
                                        s1a = c.createStatement();
                                        res = s1a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + sysidsg + ")");
                                        if (VERBOSE)
                                            System.out.printf("Update STATUS_OK_FTP result (sysid = %d): %d\n", sysid, res);
                                        if (s1a != null) s1a.close();

                                        Statement s3 = c.createStatement();
                                        String query3 = "SELECT DISTINCT sysid, assay_id, assay_name,previous_processing_status FROM pending_exports WHERE (processing_status < " + STATUS_OK_FTP + ") AND (export_id =" +
                                                export_id + ") AND (study_group_id =" + study_group_id + ") AND assay_id>0";

                                        ResultSet r3 = s3.executeQuery(query3);
                                        while (r3.next()) {
                                            long assay_id = r3.getLong("assay_id");
                                            if (assay_id != 0) {
                                                Statement s3a = c.createStatement();
                                                s3a.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_PROCESSING_STARTED + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                                if (s3a != null) s3a.close();
                                                // Here assay lists are nested inside the study
                                                // group's Record element, one level deeper than in
                                                // the study-group branch.
                                                em = log_doc.createElement("RecordList");
                                                em.setAttribute("level", "L1");
                                                elem1.appendChild(em);
                                                Element elem2 = log_doc.createElement("Record");
                                                elem2.setAttribute("name", r3.getString("assay_name"));
                                                previous_status = r3.getInt("previous_processing_status");
                                                elem2.setAttribute("previous_status", Integer.toString(previous_status));
                                                if (overall_previous_status < previous_status)
                                                    overall_previous_status = previous_status;
                                                em.appendChild(elem2);
                                                status = Process_assay(c, ftp, assay_id, study_group_id, export_ident, log_doc, elem2, data_directory, copy_destination_directory);
                                                if (status > overall_status) overall_status = status;
                                                if (status == OK) {
                                                    Statement s3b = c.createStatement();
                                                    s3b.executeUpdate("UPDATE pending_exports SET processing_status=" + STATUS_OK_FTP + " WHERE (sysid =" + r3.getString("sysid") + ")");
                                                    if (s3b != null) s3b.close();
                                                }
                                            }
                                        }
                                        try { // close Statement and ResultSet.
                                            if (s3 != null) s3.close();
                                            if (r3 != null) r3.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                try { // close ResultSet.
                    if (r2 != null) r2.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //top_level has been processed-----------------------------
                XML_header.setAttribute("overall_status", (overall_status == OK) ? "OK" : "FAILED");
                XML_header.setAttribute("overall_previous_status", Integer.toString(overall_previous_status));

                // The log is written to the working directory as log_ident + ".xml" and sent
                // unencrypted with no prefix; data directory "" makes the full path the file
                // argument, and the transfer methods use only its last part as the target name.
                // retcode stays TRANSFER_TYPE_NOT_SPECIFIED when neither mode is set.
                if (LOG) {
                    Prepare_File_From_Document(log_doc, PARAM_VALUE[9] + log_ident + ".xml");
                    int retcode = TRANSFER_TYPE_NOT_SPECIFIED;
                    if (FTP_TRANSFER) {
                        retcode = FTP_Transfer(ftp, "", PARAM_VALUE[9] + log_ident + ".xml", "", false);
                    } else {
                        if (COPY_TRANSFER) retcode = Copy_Transfer(copy_destination_directory, "", PARAM_VALUE[9] + log_ident + ".xml", "", false);
                    }
                    if (retcode > overall_status) overall_status = retcode;
                }
                if (overall_status > overall_status_as_return_value)
                    overall_status_as_return_value = overall_status;

                // FILE_NOT_FOUND or TRANSFER_TYPE_NOT_SPECIFIED retires the export: its rows and
                // the views, study groups and assays behind them are set to STATUS_FILE_NOT_FOUND,
                // and only then does Move_all_processed_exports move the rows, since it selects by
                // that status. Lower codes leave the export in pending_exports.
                if (overall_status >= FILE_NOT_FOUND) {
                    if (VERBOSE)
                        System.out.printf(" Export #%s overall status = %d: Export is deleted.\n", export_id, overall_status);
                    int exp_id = new Integer(export_id);
                    if (VERBOSE) System.out.printf(" ExportId = %d\n", exp_id);
                    Update_pending_export_status(c, exp_id, STATUS_FILE_NOT_FOUND);
                    Move_all_processed_exports(c, exp_id, STATUS_FILE_NOT_FOUND);
                }
            }

            try { // close ResultSet.
                if (r1 != null) r1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return overall_status_as_return_value;
        } catch (SQLException se) {
            System.out.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }

        return EXCEPTION;
    }

    /**
     * Stores the stage text from a feedback log, e.g. "COMPLETED", in processing_stage of every
     * pending_exports row of the export, with the text passed as a bound parameter. Returns OK, or
     * EXCEPTION after printing a SQLException.
     */
    public static int SetStatusInDB(Connection c, int export_id, String status_string) {
        try {
            PreparedStatement s1 = c.prepareStatement("UPDATE pending_exports SET processing_stage=? WHERE (export_id = " + new Integer(export_id).toString() + ")");
            s1.setString(1, status_string);
            s1.executeUpdate();
            return OK;
        } catch (SQLException se) {
            System.out.println("SQLException: " + se.getMessage());
            se.printStackTrace();
        }
        return EXCEPTION;
    }

    /**
     * Writes status to export_status of the objects behind an export and then to processing_status
     * of all its pending_exports rows. For a top-level study group (is_top_level 2) it updates
     * that study group and each assay listed in the export's rows for it; for a view (3) it
     * updates the view, each of its study groups and their assays. Any exception is printed and
     * returns EXCEPTION; otherwise the result is OK.
     */
    public static int Update_pending_export_status(Connection c, int export_id, int status) {
        Statement s1 = null;
        ResultSet r1 = null;
        String export_id_s = new Integer(export_id).toString();
        String status_s = new Integer(status).toString();
        int top = 0;

        try {
//(1)Obtain top record id for this export_id
            s1 = c.createStatement();
            r1 = s1.executeQuery("SELECT export_id, processing_status, study_group_id, view_id, is_top_level FROM pending_exports WHERE export_id = " + export_id_s + " AND is_top_level>0");
            while (r1.next()) {
                top = r1.getInt("is_top_level");
                if (VERBOSE) System.out.printf("top=%d\n", top);

                // Other is_top_level values update nothing in this switch; only the final
                // pending_exports update applies to them.
                switch (top) {
                    case 2:
                        String study_group_id_s = r1.getString("study_group_id");
                        if (VERBOSE) System.out.printf("study_group=%s\n", study_group_id_s);
                        Statement s2 = c.createStatement();
                        s2.executeUpdate("UPDATE study_groups SET export_status = " + status_s + " WHERE sysid = " + study_group_id_s);
                        if (s2 != null) s2.close();
//Find all assays related to this export_id and study_group_id
                        s2 = c.createStatement();
                        ResultSet r2 = s2.executeQuery("SELECT export_id, assay_id, study_group_id FROM pending_exports WHERE export_id = " + export_id_s + " AND study_group_id = " + study_group_id_s);
                        while (r2.next()) {
                            String assay_id_s = r2.getString("assay_id");
                            if (VERBOSE) System.out.printf("assay_id=%s\n", assay_id_s);
                            Statement s3 = c.createStatement();
                            // A row of the study group whose assay_id is NULL gives null from
                            // getString, and the resulting "sysid = null" matches no row in SQL,
                            // so only real assays change.
                            s3.executeUpdate("UPDATE assays SET export_status = " + status_s + " WHERE sysid = " + assay_id_s + " AND study_group = " + study_group_id_s);
                            if (s3 != null) s3.close();
                        }
                        if (r2 != null) r2.close();
                        if (s2 != null) s2.close();
                        break;

                    case 3:
                        String view_id_s = r1.getString("view_id");
                        if (VERBOSE) System.out.printf("view=%s\n", view_id_s);
                        Statement s1x = c.createStatement();
                        s1x.executeUpdate("UPDATE views SET export_status = " + status_s + " WHERE sysid = " + view_id_s);
                        if (s1x != null) s1x.close();

                        Statement s1y = c.createStatement();
                        ResultSet r1y = s1y.executeQuery("SELECT export_id, view_id, study_group_id FROM pending_exports WHERE export_id = " + export_id_s + " AND view_id = " + view_id_s);
                        // Each row of the export under this view names a study group; when several
                        // rows share one, that study group and its assays are updated again with
                        // the same value.
                        while (r1y.next()) {
                            String study_group_id_s_1 = r1y.getString("study_group_id");
                            if (VERBOSE) System.out.printf("study_group=%s\n", study_group_id_s_1);
                            Statement s2_1 = c.createStatement();
                            s2_1.executeUpdate("UPDATE study_groups SET export_status = " + status_s + " WHERE sysid = " + study_group_id_s_1);
                            if (s2_1 != null) s2_1.close();
//Find all assays related to this export_id and study_group_id
                            s2_1 = c.createStatement();
                            ResultSet r2_1 = s2_1.executeQuery("SELECT export_id, assay_id, study_group_id FROM pending_exports WHERE export_id = " + export_id_s + " AND study_group_id = " + study_group_id_s_1);
                            while (r2_1.next()) {
                                String assay_id_s = r2_1.getString("assay_id");
                                if (VERBOSE) System.out.printf("assay_id=%s\n", assay_id_s);
                                Statement s3_1 = c.createStatement();
                                s3_1.executeUpdate("UPDATE assays SET export_status = " + status_s + " WHERE sysid = " + assay_id_s + " AND study_group = " + study_group_id_s_1);
                                if (s3_1 != null) s3_1.close();
                            }
                            if (r2_1 != null) r2_1.close();
                            if (s2_1 != null) s2_1.close();
                        }
                        if (r1y != null) r1y.close();
                        if (s1y != null) s1y.close();
                        break;
                }
            }
            if (r1 != null) r1.close();
            if (s1 != null) s1.close();
            s1 = c.createStatement();
            // Done last and for every row of the export, so Move_all_processed_exports, which
            // filters on processing_status = status, then finds the whole export.
            s1.executeUpdate("UPDATE pending_exports SET processing_status = " + new Integer(status).toString() + " WHERE export_id = " + new Integer(export_id).toString());
            if (s1 != null) s1.close();
            return OK;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return EXCEPTION;
    }

    /**
     * Scans the FTP working directory for .log files named after export ids, downloads each into
     * working_directory, which needs a trailing '/', and acts on its PROCESSING_STAGE value: mails
     * the matching .email body from email_directory with the log attached, stores the stage with
     * SetStatusInDB, renames the remote log with the suffix _processed, and retires the export on
     * COMPLETED or FAILED. Any exception ends the scan and is printed; the return value is OK in
     * every case.
     */
    public static int Process_feedback_files(Connection c, FTPClient ftp, String working_directory, String email_directory) {
        /******************************************************************************************************
         Получаем список файлов, найдем файл с *.log - найдем в нем строку PROCESSING_STAGE
         и запишем найденный статус в БД
         *****************************************************************************************************/
        try {
            FTPFile[] f_list = ftp.listFiles();
            if (f_list != null) {
                for (int i = 0; i < f_list.length; i++) {
                    String filename = f_list[i].getName();
                    System.out.printf("i=%d %s %d %s %s\n",i,filename,f_list[i].getType(),getFileNameWithoutExtension(filename),getExtension(filename));

                    // Only the exact lower-case extension "log" matches, so "X.LOG" and already
                    // renamed "X.log_processed" are skipped.
                    if (getExtension(filename).equals("log")) {
                        int export_id = getExportId(filename);
                        if (export_id > 0) {
                            if (VERBOSE) System.out.printf("Processing export id %d.\n", export_id);

                            String outputFileName = working_directory + filename;

                            if (VERBOSE) System.out.printf("Output file name = %s.\n", outputFileName);

                            // The download stream is read to the end and closed before
                            // completePendingCommand; no other FTP command may be sent while it is
                            // open.
                            InputStream fis = ftp.retrieveFileStream(filename);

                            DataInputStream inputStream = new DataInputStream(fis);

                            if (VERBOSE && (inputStream != null)) System.out.println("inputStream OK.");

                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                            if (VERBOSE && (bufferedReader != null)) System.out.println("bufferedReader OK.");

                            File fileToWrite = new File(outputFileName);

                            if (VERBOSE && (fileToWrite != null)) System.out.println("fileToWrite OK.");

                            DataOutputStream outx = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileToWrite)));

                            if (VERBOSE && (outx != null)) System.out.println("outx OK.");

                            String strLine = null;
                            // Copies line by line and ends every line with "\n", so "\r\n" endings
                            // become "\n"; writeBytes keeps only the low byte of each character,
                            // which leaves ASCII text unchanged.
                            while ((strLine = bufferedReader.readLine()) != null) {
                                if (VERBOSE) System.out.println("# " + strLine);
                                outx.writeBytes(strLine);
                                outx.writeBytes("\n");
                            }
                            outx.close();
                            bufferedReader.close();
                            inputStream.close();
                            fis.close();
                            //This step is needed to indicate for the FTP system that previous file has been completely red
                            ftp.completePendingCommand();

                            if (VERBOSE) System.out.printf("File %s red to %s.\n", filename, outputFileName);

                            // A log whose first line is "PROCESSING_STAGE: COMPLETED" gives Value
                            // "COMPLETED". Without that key Value is "", the remote log is not
                            // renamed and is read again on the next run, and the local copy is
                            // kept.
                            String Value = scanFileFor(outputFileName, "PROCESSING_STAGE");

                            if (Value.length() > 0) {
                                System.out.printf("STAGE = \"%s\"\n", Value);
                                // The body is the file named after the stage with the extension
                                // .email, e.g. COMPLETED.email in email_directory. A missing or
                                // empty file yields "", and then no mail is sent, the local copy
                                // is kept and processing_stage is not updated.
                                String body_text = readTextFile(normalizeDirectoryName(email_directory) + Value + ".email");
                                System.out.printf("body_text=%s\n", body_text);

                                if (body_text.length() > 0) {
                                    Statement s2 = c.createStatement();
                                    // The length test skips rows without an address, and since
                                    // export_id is fixed, DISTINCT gives one mail per distinct
                                    // address.
                                    ResultSet r2 = s2.executeQuery("SELECT DISTINCT export_id, email_for_feedback FROM pending_exports WHERE (length(email_for_feedback) > 0) AND (export_id = " +
                                            export_id + ")");

                                    while (r2.next()) {
                                        String email = r2.getString("email_for_feedback");
                                        SendEMail(PARAM_VALUE[11], PARAM_VALUE[12], email, Value, filename, outputFileName, export_id,body_text);
                                    }
                                    try {
                                        if (r2 != null) r2.close();
                                        if (s2 != null) s2.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The local copy is deleted only after every mail has been
                                    // sent, because each mail reads it as its attachment; a
                                    // DeleteFile failure ends the whole scan.
                                    DeleteFile(outputFileName);
                                    SetStatusInDB(c, export_id, Value);
                                }
                                // The rename happens whenever a stage was found, even without an
                                // e-mail body, so the log is not handled twice: "X.log" becomes
                                // "X.log_processed", whose extension no longer matches.
                                ftp.rename(filename, filename + "_processed");
                                // Only COMPLETED and FAILED retire the export: its objects and
                                // rows get STATUS_COMPLETED or STATUS_FAILED, then the rows move
                                // to processed_exports. Other stages leave the rows in
                                // pending_exports.
                                if (Value.equals("COMPLETED")) {
                                    Update_pending_export_status(c, export_id, STATUS_COMPLETED);
                                    Move_all_processed_exports(c, export_id, STATUS_COMPLETED);
                                } else {
                                    if (Value.equals("FAILED")) {
                                        Update_pending_export_status(c, export_id, STATUS_FAILED);
                                        Move_all_processed_exports(c, export_id, STATUS_FAILED);
                                    }
                                }
                            } else {
                                if (VERBOSE)
                                    System.out.printf("Log file \"%s\" without clearly stated processing stage.\n", filename);

                            }
                        } else {
                            if (VERBOSE) System.out.printf("Impossible to get export id from file name %s\n", filename);
                        }
                    }
                }
            }
        }
        catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
            err.printStackTrace();
        }

       return OK;
    }


    /**
     * For each .xml file in the FTP working directory whose name gives an export id above zero,
     * writes a .log with the same base name declaring the stage COMPLETED, e.g. "P_42.xml" gets
     * "P_42.log". The lines use the KEY: value layout that scanFileFor reads, so
     * Process_feedback_files later treats the export as completed. The .xml files stay in place,
     * so each run writes their .log again; an exception ends the scan and OK is returned.
     */
    public static int Transform_xml_reports_to_log_files(FTPClient ftp) {
        try {
            FTPFile[] f_list = ftp.listFiles();
            if (f_list != null) {
                for (int i = 0; i < f_list.length; i++) {
                    String filename = f_list[i].getName();
                    System.out.printf("i=%d %s %d %s %s\n",i,filename,f_list[i].getType(),getFileNameWithoutExtension(filename),getExtension(filename));

                    if (getExtension(filename).equals("xml")) {
                        int export_id = getExportId(filename);
                        if (export_id > 0) {
                            if (VERBOSE) System.out.printf("Processing export id %d.\n", export_id);

                            // storeFileStream opens the upload; the stream must be closed before
                            // completePendingCommand, and the data goes in the client's file type,
                            // binary after Connect_to_FTP.
                            OutputStream ous = ftp.storeFileStream(getFileNameWithoutExtension(filename) + ".log");
                            DataOutputStream out = new DataOutputStream(ous);
                            out.writeBytes("PROCESSING_STAGE: COMPLETED\n");
                            out.writeBytes("STATUS: OK\n");
                            out.writeBytes("ACTION: NONE\n");
                            out.writeBytes("COMMENT:\n");
                            out.close();
                            ous.close();

                            //This step is needed to indicate for the FTP system that previous operation has been completed
                            ftp.completePendingCommand();
                        } else {
                            if (VERBOSE) System.out.printf("Impossible to get export id from file name %s\n", filename);
                        }
                    }
                }
            }
        }
        catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
            err.printStackTrace();
        }

        return OK;
    }

    /**
     * Creates the log's root element with a version attribute and makes it the document element. A
     * DOM document holds one document element, so this is called once per document; on failure the
     * error is printed and null returned.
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
        return rootElement;
    }

    /**
     * Adds the transfer header under the root with fixed attributes, the export identifier as id
     * and the local time from getDateTime. It is returned so Process_pending_exports can set
     * level, overall_status and overall_previous_status after processing; doc_id is "" when PREFIX
     * is off.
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
        return em;
    }

    /**
     * Creates an empty DOM document marked standalone, or prints the error and returns null when
     * no document builder can be made.
     */
    public static Document Create_XML_Log_Document() {
        Document doc = null;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            doc.setXmlStandalone(true);
        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
        }
        return doc;
    }

    /**
     * Serialises the document to filename with two-space indentation and standalone="yes",
     * replacing any existing file. Errors are printed and OK is returned anyway; if the file is
     * then absent, the following transfer of the log reports FILE_NOT_FOUND.
     */
    public static int Prepare_File_From_Document(Document doc, String filename) {
        try {
            /************* writing to an output file (FS) - BEGIN ***************/
            // convert XML object to a file
            DOMSource source = new DOMSource(doc);

            // create an xml file on your system
            File file = new File(filename);
            StreamResult result = new StreamResult(file);
            // write to file
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            // make it pretty
            xformer.setOutputProperty(OutputKeys.METHOD, "xml");
            xformer.setOutputProperty(OutputKeys.INDENT, "yes");
            xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            xformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
            xformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
            xformer.transform(source, result);
            /************* writing to an output file (FS) - END ***************/
        } catch (TransformerConfigurationException e) {
            System.err.println("Error: " + e.toString());
        } catch (TransformerException e) {
            System.err.println("Error: " + e.toString());
        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
        }
        return OK;
    }

    /**
     * Reads the configuration, chooses FTP or copy mode and, in FTP mode, connects and runs
     * Transform_xml_reports_to_log_files before disconnecting. Arguments are -v/-verbose,
     * -p/-prefix (case ignored) and XML files with context-param elements, read in order, so a
     * later file overrides an earlier value of the same name. The two-argument check counts flags,
     * so "-v a.xml" passes with one file. Exit code is 1 when the FTP connection fails, 0
     * otherwise; a parse failure returns without calling System.exit.
     */
    public static void main(String args[]) {
        int retcode_max = 0;
        int k, len_args;

        // Prints each argument and the hexadecimal code of each of its characters, which makes
        // invisible characters such as trailing spaces or carriage returns in an argument visible.
        for (k = 0; k < args.length; k++) {
            System.out.printf("Argument#%d:%s [%d]\n", k, args[k], args[k].length(), args[k]);
            for (int kk = 0; kk < args[k].length(); kk++) {
                int c = args[k].charAt(kk);
                System.out.printf("%x", c);
            }
            System.out.println();
        }
        if (args.length < 2) {
            System.err.println("Two XML files with FTP parameters are not specified!");
            return;
        }

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            len_args = args.length;
            // Flags and files are handled in one pass; anything that is not a flag is parsed as
            // XML, so a mistyped flag ends the run as a parse error.
            for (k = 0; k < len_args; k++) {
                if (args[k].equalsIgnoreCase("-v") || args[k].equalsIgnoreCase("-verbose")) {
                    VERBOSE = true;
                } else {
                    if (args[k].equalsIgnoreCase("-p") || args[k].equalsIgnoreCase("-prefix")) {
                        PREFIX = true;
                    } else {
                        Document doc = docBuilder.parse(args[k]);
                        // Each context-param fills at most one slot: the first PARAM_NAME equal to
                        // its param-name receives its param-value text, and unknown names are
                        // ignored.
                        NodeList nl = doc.getElementsByTagName("context-param");
                        for (int i = 0; i < nl.getLength(); i++) {
                            Node node = nl.item(i);
                            String p_name = getTagValue(node, "param-name");
                            for (int j = 0; j < PARAM_TYPE_COUNT; j++) {
                                if (p_name.equals(PARAM_NAME[j])) {
                                    PARAM_VALUE[j] = getTagValue(node, "param-value");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            System.err.printf("Error %s\n", err.getMessage());
            return;
        }

        // transfer.type is compared case-insensitively; one of the two mode flags is set, or the
        // run stops with exit code 0.
        if (PARAM_VALUE[3].equalsIgnoreCase("ftp")) {
            FTP_TRANSFER = true;
        }
        else {
            if(PARAM_VALUE[3].equalsIgnoreCase("copy")) {
                COPY_TRANSFER = true;
            }
            else {
                System.out.println("Transfer type (ftp or copy) not specified.");
                System.exit(0);
            }
        }
        // Directories later joined with file names get a trailing '/': the copy destination, the
        // remote FTP directory, the working directory and the e-mail directory.
        PARAM_VALUE[4] = normalizeDirectoryName(PARAM_VALUE[4]);
        PARAM_VALUE[8] = normalizeDirectoryName(PARAM_VALUE[8]);
        PARAM_VALUE[9] = normalizeDirectoryName(PARAM_VALUE[9]);
        PARAM_VALUE[15] = normalizeDirectoryName(PARAM_VALUE[15]);

        // A missing metafile.prefix keeps the default, while a context-param without a param-value
        // sets the prefix to "?".
        if (!PARAM_VALUE[13].isEmpty()) metafile_prefix = PARAM_VALUE[13];

        FTPClient ftp = null;
        Connection c = null;

        try {
            if (FTP_TRANSFER) {
                if (VERBOSE) System.out.println("Attempt to connect via FTP");

                // Connect_to_FTP reports every failure as null, so this null test is the only
                // failure check, and the process exits with code 1.
                ftp = Connect_to_FTP(PARAM_VALUE[5], PARAM_VALUE[6], PARAM_VALUE[7], PARAM_VALUE[8]);
                if (ftp == null) {
                    System.err.printf("Unable to connect via FTP %s %s %s\n", PARAM_VALUE[5], PARAM_VALUE[6], PARAM_VALUE[8]);
                    System.exit(1);
                }
            }

            if (FTP_TRANSFER) Transform_xml_reports_to_log_files(ftp);
            if (FTP_TRANSFER) Disconnect_from_FTP(ftp);
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }

        // retcode_max keeps its initial 0 on this path, so a run that gets here exits with code 0.
        System.exit(retcode_max);
    }
}
