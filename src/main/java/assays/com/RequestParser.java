package assays.com;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads the fields of a data page form sent as multipart/form-data. The contents of a file
 * field go to a temp file of the session, chosen by the field name:
 *   viewp, stgrp, assayp (protocol file of a view, study group, assay) - newProtocolTempFile
 *   viewd, stgrd, assayd (data file)                                   - newDataTempFile
 *   parameterfile (batch upload file)                                  - newParameterTempFile
 *   zipfile (zip of the batch files)                                   - newZipTempFile
 *   xmlfile                                                            - newXMLTempFile
 *   exportcfgfile (export configuration)                               - newExportcfgTempFile
 * The value of a file field is the name of the user's file without its path, "" when no file
 * was chosen (no temp file is made then). Other file fields are read and dropped.
 * A request that is not multipart gives its ordinary parameters.
 * As in RequestParserAjax, the first value of a field name counts.
 */
public final class RequestParser {
    private HashMap<String,String> userParameters;
    private UserHttpSession userSession;

    /* Creates a new instance of RequestParser */
    public RequestParser(UserHttpSession session) {
        userParameters = new HashMap<String,String>();
        userSession = session;
    }

    public String getParameter(String name) {
        return userParameters.get(name);
    }

    public boolean parseRequest(HttpServletRequest request) throws IOException, ServletException {
        String contentType = request.getContentType();
        if(contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            Enumeration names = request.getParameterNames();
            while(names.hasMoreElements()) {
                String name = (String)names.nextElement();
                userParameters.put(name, request.getParameter(name));
            }
            return true;
        }
        String boundary = getAttribute(contentType, "boundary");
        if(boundary == null)
            throw new ServletException("multipart/form-data without boundary");
        String encoding = request.getCharacterEncoding();
        if(encoding == null)
            encoding = "UTF-8";
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");

        ServletInputStream input = request.getInputStream();
        byte[] buffer = new byte[8192];
        int length = input.readLine(buffer, 0, buffer.length);
        // skip the preamble
        while(length >= 0 && !startsWith(buffer, length, delimiter))
            length = input.readLine(buffer, 0, buffer.length);
        // each part begins after a delimiter line; the last delimiter ends with "--"
        while(length >= 0 && !isLastDelimiter(buffer, length, delimiter)) {
            String name = null;
            String fileName = null;
            length = input.readLine(buffer, 0, buffer.length);
            while(length >= 0 && !isEmptyLine(buffer, length)) {
                String header = new String(buffer, 0, length, encoding).trim();
                if(header.toLowerCase().startsWith("content-disposition:")) {
                    name = getAttribute(header, "name");
                    fileName = getAttribute(header, "filename");
                }
                length = input.readLine(buffer, 0, buffer.length);
            }
            if(length < 0)
                break;
            String value;
            if(fileName != null) {
                // browsers may send the whole path of the user's file
                value = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                File file = (value.length() > 0 && name != null) ? newTempFile(name) : null;
                OutputStream out = file != null ? new BufferedOutputStream(new FileOutputStream(file)) : null;
                try {
                    length = readPart(input, buffer, delimiter, out);
                }
                finally {
                    if(out != null)
                        out.close();
                }
            }
            else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                length = readPart(input, buffer, delimiter, out);
                value = out.toString(encoding);
            }
            if(name != null && !userParameters.containsKey(name))
                userParameters.put(name, value);
        }
        return true;
    }

    // the temp file of the session for a file field, null for other fields
    private File newTempFile(String name) {
        if(name.equals("viewp") || name.equals("stgrp") || name.equals("assayp"))
            return userSession.newProtocolTempFile();
        if(name.equals("viewd") || name.equals("stgrd") || name.equals("assayd"))
            return userSession.newDataTempFile();
        if(name.equals("parameterfile"))
            return userSession.newParameterTempFile();
        if(name.equals("zipfile"))
            return userSession.newZipTempFile();
        if(name.equals("xmlfile"))
            return userSession.newXMLTempFile();
        if(name.equals("exportcfgfile"))
            return userSession.newExportcfgTempFile();
        return null;
    }

    /**
     * Copies the contents of one part to out (null: dropped) and returns the length of the
     * delimiter line that ends it, left in buffer, or -1 at the end of the input. The line end
     * before a delimiter belongs to the delimiter, so line ends are held back until the next
     * line shows they are contents.
     */
    private static int readPart(ServletInputStream input, byte[] buffer, byte[] delimiter,
                                OutputStream out) throws IOException {
        // held back line end: 0, 1 ("\r" or "\n") or 2 ("\r\n") bytes
        byte[] held = new byte[2];
        int heldLength = 0;
        boolean lineStart = true;
        int length = input.readLine(buffer, 0, buffer.length);
        while(length >= 0) {
            if(lineStart && startsWith(buffer, length, delimiter))
                return length;
            if(heldLength == 1 && held[0] == '\r' && length == 1 && buffer[0] == '\n') {
                // a "\r\n" split by a full buffer
                heldLength = 2;
                held[1] = '\n';
                lineStart = true;
            }
            else {
                if(out != null)
                    out.write(held, 0, heldLength);
                int keep = (length >= 2 && buffer[length - 2] == '\r' && buffer[length - 1] == '\n') ? 2
                    : (length >= 1 && (buffer[length - 1] == '\n' || buffer[length - 1] == '\r')) ? 1 : 0;
                if(out != null)
                    out.write(buffer, 0, length - keep);
                System.arraycopy(buffer, length - keep, held, 0, keep);
                heldLength = keep;
                lineStart = length > 0 && buffer[length - 1] == '\n';
            }
            length = input.readLine(buffer, 0, buffer.length);
        }
        // no closing delimiter: the held line end is contents
        if(out != null)
            out.write(held, 0, heldLength);
        return length;
    }

    private static boolean startsWith(byte[] buffer, int length, byte[] delimiter) {
        if(length < delimiter.length)
            return false;
        for(int i = 0; i < delimiter.length; i++) {
            if(buffer[i] != delimiter[i])
                return false;
        }
        return true;
    }

    private static boolean isLastDelimiter(byte[] buffer, int length, byte[] delimiter) {
        int n = delimiter.length;
        return length >= n + 2 && buffer[n] == '-' && buffer[n + 1] == '-';
    }

    private static boolean isEmptyLine(byte[] buffer, int length) {
        return (length == 2 && buffer[0] == '\r' && buffer[1] == '\n') || (length == 1 && buffer[0] == '\n');
    }

    /**
     * Value of an attribute of a header such as
     * Content-Disposition: form-data; name="x"; filename="y", without quotes; null if absent.
     */
    private static String getAttribute(String header, String attribute) {
        int i = header.indexOf(';');
        while(i >= 0 && i < header.length()) {
            int start = i + 1;
            while(start < header.length() && header.charAt(start) == ' ')
                start++;
            int eq = header.indexOf('=', start);
            if(eq < 0)
                return null;
            String key = header.substring(start, eq).trim();
            String value;
            int end;
            if(eq + 1 < header.length() && header.charAt(eq + 1) == '"') {
                end = header.indexOf('"', eq + 2);
                if(end < 0)
                    end = header.length();
                value = header.substring(eq + 2, end);
                end = header.indexOf(';', end);
            }
            else {
                end = header.indexOf(';', eq + 1);
                value = header.substring(eq + 1, end < 0 ? header.length() : end).trim();
            }
            if(key.equalsIgnoreCase(attribute))
                return value;
            i = end;
        }
        return null;
    }
}
