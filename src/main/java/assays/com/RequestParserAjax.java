/*
 * Reads an Ajax request body line by line and splits each line into name/value pairs separated by
 * the "+-+" delimiter, storing them in a map that getParameter reads and setParameter can add to.
 * parseRequest must run before lookups return request values; the constructor ignores its session
 * argument.
 */
package assays.com;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public final class RequestParserAjax {
    private HashMap<String,String> userParameters;
    private final String delim = "+-+";

    /* Creates a new instance of RequestParser */
    public RequestParserAjax(UserHttpSession session) {
        userParameters = new HashMap<String,String>();
    }

    public String getParameter(String name) {
        return userParameters.get(name);
    }

    public void setParameter(String name, String value) {
        userParameters.put(name, value);
    }

    public boolean parseRequest(HttpServletRequest request) throws IOException, ServletException {
        int end, length, start;
        ServletInputStream input = request.getInputStream();
        byte[] buffer = new byte[8192];
        String inputLine, name, value;

        length = input.readLine(buffer, 0, buffer.length);
        while(length >= 0) {
            inputLine = new String(buffer, 0, length, "UTF-8");
            start = 0;
            // each line holds name/value pairs, each element terminated by the delimiter
            while(inputLine.indexOf(delim, start) >= 0) {
                // Example: "a+-+1+-+b+-+2+-+" yields a=1 then b=2, since the name and the value
                // each end at the next delimiter.
                end = inputLine.indexOf(delim, start);
                name = inputLine.substring(start, end);
                start = end + delim.length();
                end = inputLine.indexOf(delim, start);
                value = inputLine.substring(start, end);
                // Only the first value seen for a name is kept; later duplicates, or names already
                // set through setParameter, are ignored.
                if(!userParameters.containsKey(name))
                    userParameters.put(name, value);
                start = end + delim.length();
            }
            length = input.readLine(buffer, 0, buffer.length);
        }
        // Always returns true; read failures surface as exceptions instead.
        return true;
    }
}
