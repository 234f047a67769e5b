/*
 * Converts and formats metadata values, each method taking its inputs as a String array. Most
 * methods return a two-element array in which slot 0 holds the converted value and slot 1 holds an
 * error text, empty on success. ConvST, DWLinks and DataFileNamePath read a shared list format: a
 * leading '\r' followed by '\r'-terminated triples of number, name and a third field. DWLinks and
 * DataFileNamePath turn each triple into an HTML link, passing both path and name through
 * escapeHtml. The methods keep no shared mutable state, so they can be called in any order.
 */
package convertors;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public final class FN
{
    /**
     * One hour in milliseconds, used by getPersonAge.
     */
    static final long   ONE_HOUR = 3600000;
    public static void main(String []str)
    {
	// Merges five fragments; idfMerge joins them with no separator, so this prints
	// "P-G11582-1P-G11582-3P-G11582-2...".
	String s[] = new String[5];
	s[0] = "P-G11582-1";
	s[1] = "P-G11582-3";
	s[2] = "P-G11582-2";
	s[3] = "Affymetrix:Protocol:Hybridization-Unknown";
 	s[4] = "P-AFFY-6";
	String res[] = idfMerge(s); 
	System.out.println(res[0]);
    }

    /**
     * Each index is a bit mask: 4 for hours, 2 for minutes and 1 for seconds. For example, 6 means
     * hours and minutes, and 5 has an empty pattern. Commas are literal separators in the input.
     */
    private static String timeInputFormat[] = { "", ",,ss,", ",mm,,",",mm,ss,", "HH,,,"  , "", "HH,mm,,"  , "HH,mm,ss," };
    private static String timeOutputFormat[] = {"", "ss"   , "mm", "mm:ss"  , "HH"     , "", "HH:mm", "HH:mm:ss" };

    /**
     * s[0] is the value, s[1] and s[2] are indexes into the input and output pattern tables, and
     * s[3] is text echoed in errors. For example, fromType 6 and toType 7 turn "14,05,," into
     * "14:05:00".
     */
    public String [] ConvTT( String s [] )
    {
        String value = s[0];
        String outputMessage = s[3];
        int fromType = Integer.valueOf( s [1]);
        int toType = Integer.valueOf( s[2]);

        String result[] = new String[2] ; 
        result[0] = value;
        result[1] = "";
        // Out-of-range indexes or a null value return the value unchanged with no error text.
        if( !(fromType < timeInputFormat.length) || !(toType < timeOutputFormat.length) || value == null ) return result;
        try
        { 
            SimpleDateFormat f = new SimpleDateFormat( timeInputFormat[fromType] );
            try 
            { 
                String res = new SimpleDateFormat( timeOutputFormat[toType] ).format(f.parse(value));
                if( res != null )
                    result[0] = res;
                else
                    result[1] = "Time Conversion Problem-1: Wrong input data value:: '" + value + "';  fromType ='" + timeInputFormat[fromType] + "'; toType = '" + timeOutputFormat[toType] + "'; outputMessage = '" + outputMessage + "';"; 
            }
            catch (Exception e) 
            {
                result[1] = "Time Conversion Problem-2: Wrong input data value:: '" + value + "';  fromType ='" + timeInputFormat[fromType] + "'; toType = '" + timeOutputFormat[toType] + "'; outputMessage = '" + outputMessage + "';"; 
            }
        }
        catch (Exception e) 
        {
            result[1] = "Time Conversion Problem-3: Wrong input data value:: '" + value + "';  fromType ='" + timeInputFormat[fromType] + "'; toType = '" + timeOutputFormat[toType] + "'; outputMessage = '" + outputMessage + "';"; 
        }
        return result;
    }

    /**
     * Index 2 names the '\r'-separated triple list; index 1 names a value whose useful part
     * follows a double space.
     */
    private static String stringInputFormat[] = {"", "tableIndex tableValue"  , " \rsuffix\rfilename\rtypid\r... " };
    private static String stringOutputFormat[] = {""};
    public String [] ConvST( String s [] )
    {
	String result[] = new String[2]; 
	String value = s[0];
        String outputMessage = s[3];
        int fromType = Integer.valueOf( s[1]);
        int toType = Integer.valueOf( s[2]);

	result[0] = value;
  	result[1] = "";
        if( !(fromType < stringInputFormat.length) || !(toType < stringOutputFormat.length) || value == null ) return result;
	// For example, "\r1\rf.dat\r7\r" holds one complete triple, so the result is "f.dat".
	if(fromType == 2 )// input is a sequence of \r-separated triples; the middle field of each is collected
	{
        	try 
        	{ 
		    // The first pass only counts complete triples, so the array in the second pass is
		    // sized exactly; a trailing incomplete triple is dropped in both passes.
		    int cnt = 0;
        	    int i =1;
                    if(value == null || value.length() < 5  || value.charAt(0) != '\r' )
                    {
                        result[0] = "";
                    }
		    while(i < value.length()) 
		    {
			int j = value.indexOf('\r',i);
			if(j < 0) break;
			i=j+1;

			j = value.indexOf('\r',i);
			if(j < 0) break;
			i=j+1;

			j = value.indexOf('\r',i);
			if(j < 0) break;
			i=j+1;

			cnt++;
		    }
		    String  list[] = new String[cnt];
		    cnt=0;
		    i =1;
		    while(i < value.length()) 
		    {
			int j = value.indexOf('\r',i);
			if(j < 0) break;
			i=j+1;

			j = value.indexOf('\r',i);
			if(j < 0) break;
			String fileName = value.substring(i,j);
			list[cnt] = fileName;
			i=j+1;

			j = value.indexOf('\r',i);
			if(j < 0) break;
			i=j+1;

			cnt++;
		    }

		    // Each name gets a trailing ", ", and the final two characters are cut off afterwards.
		    // With an empty list, result[0] is "" from the check above, substring throws, and the
		    // catch records the error.
		    String joined = "";
		    for(int z = 0; z < list.length; z++) 
			 joined += list[z] + ", ";
		    if( list.length > 0 )
			 result [0] = joined;
		    result [0] = result[0].substring( 0, result[0].length() -2 );
		    
                }
                catch (Exception e) 
                { 
                    result[1] = "String Conversion Problem-1: Wrong input data value:: '" + value + "';  fromType ='" + stringInputFormat[fromType] + "'; toType = '" + stringOutputFormat[toType] + "'; outputMessage = '" + outputMessage + "';"; 
                }

        }
        // For example, "3  red" yields "red".
        if(fromType == 1 ) // keep only the part after the first double space
        {
                try
                {
                    int indx = value.indexOf("  ");
                    result[0] = result[0].substring(indx+2);
                }
                catch (Exception e)
                {
                    result[1] = "String Conversion Problem-2: Wrong input data value:: '" + value + "';  fromType ='" + stringInputFormat[fromType] + "'; toType = '" + stringOutputFormat[toType] + "'; outputMessage = '" + outputMessage + "';";
                }

        }

        return result;
    }

    /**
     * str[0] is the birth timestamp and str[1] the collection timestamp, both in the form
     * "yyyy-MM-dd HH:mm:ss.S".
     */
    public String [] getPersonAge( String []str )
    {
	String result[] = new String[2];
	String p1 = str[0];
	String p2 = str[1];
        result[0] = "N/A";
        result[1] = "";
        try
        {
            Date myVal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(p1);
            Date myVal2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(p2);
            // age in years of 360 days
            long res = (myVal2.getTime() - myVal.getTime()+ONE_HOUR)/(360*24*ONE_HOUR);
	    // Ages above 150 are reported as "N/A"; unparseable input keeps "N/A" and sets the error
	    // text.
	    if( res > 150 )
		result[0] = "N/A";
	    else
		result[0] = String.valueOf(res);
        }
        catch (Exception e)
        {
            result[1] = "Date Type Conversion Problem: Person.age=" + p1 + " " + "Sample.collectionDate="+ p2;
        }
        return result;
    }

    public String [] addSymbols(String s[] )
    {
	String result[] = new String[2];
	String p1 = s[0];
	String p2 = s[1];
	result[0] =p1; 
	result[1] = "";
        // The suffix is appended only when the base value is non-empty; otherwise the empty base
        // is returned with an error.
        if( p1.length() > 0 )
            result[0] = p1 + p2;
        else
            result[1] = "No data found";
	return result;
    }

    /**
     * Null pieces are skipped. The regex matches a literal backslash followed by 't' and replaces
     * it with a real tab character.
     */
    public static String[] idfMerge(String [] s )
    {

	String []result = new String[2];
	result[0] = "";
	for( int i=0; i < s.length; i++ )
	    if(  s[i] != null )
	        result[0] += s[i].replaceAll( "\\\\t", "\t" );
	result[1] = "";
	if( result[0].length() == 0 ) 
	    result[1] = "No data found";

	return result;

    }
    /**
     * Echoes s[0]; an empty value yields "" with an error text.
     */
    public String[] test(String [] s )
    {
	String []result = new String[2];
	String p1 = s[0];
	result[0] = p1;
	result[1] = "";
	if( p1.length() > 0 )
	    result[0] = p1;
	else
        {
            result[1] = "No data found";
	    result[0] = "";
        }
	return result;
    }

    /**
     * str[0] and str[1] are flags parsed with Boolean.valueOf, so only "true" in any case counts
     * as true. str[2] is the technology name, str[3] the triple list, str[4] an id and str[5] the
     * base path.
     */
    public static String [] DWLinks(String [] str )
    {

	String result[] = new String[2];
	String res = "";

 	boolean isAssay = Boolean.valueOf(str[0]);
 	boolean isData = Boolean.valueOf(str[1]);
	String techName = str[2];
	String source = str[3];
	String idVal = str[4];
	String path = str[5];
 	if( isData ) path += "data_files";
	 else path += "protocol_files";

	// A list must start with '\r' and be longer than five characters; anything else yields "N/A".
	if( source != null && source.length() > 5  && source.charAt(0) == '\r')
	{
	    int  i=1;
	    while(i < source.length()) 
	    {
		res += "<A href=\"";
		int j = source.indexOf('\r',i);
		if(j < 0) break;
		String fileNum = source.substring(i,j);
		i=j+1;

		j = source.indexOf('\r',i);
		if(j < 0) break;
		String fileName = source.substring(i,j);
		i=j+1;

		j = source.indexOf('\r',i);
		if(j < 0) break;
		i=j+1;

		String currentPath;
		  if( isAssay )
		  {
		     if( isData )
		       currentPath = path+"/"+techName+"/assayd";
		     else
		       currentPath = path+"/"+techName+"/assayp";
		  }
		 else
		 {
		     if( isData )
		       currentPath = path+"/"+techName+"/stgrd";
		     else
		       currentPath = path+"/"+techName+"/stgrp";
		 }
		// For example, base "/x/", an assay data file, tech "T", id "5" and file number "1" give
		// "/x/data_files/T/assayd_5_1.dat".
		currentPath += "_"+ idVal+"_"+fileNum;

		if( isData )
		    currentPath += ".dat";
		else
		    currentPath += ".pro";

		// Links are concatenated into one string and separated by <br>.
		res +=  escapeHtml(currentPath) + "\">"+ escapeHtml(fileName)+"</A><br>";

	    }
	}
  	else
  	{
   	    res = "N/A";
  	    result[1] = "No data files";
 	}
	result[0] = res;
	return result;
    }


    /**
     * Uses the same inputs and path rules as DWLinks, but puts one anchor per triple into the
     * Vector, with no <br>.
     */
    public static Vector DataFileNamePath(String [] str )
    {

	Vector<String> res = new Vector<>();
	String result = "";
 	boolean isAssay = Boolean.valueOf(str[0]);
 	boolean isData = Boolean.valueOf(str[1]);
	String techName = str[2];
	String source = str[3];
	String idVal = str[4];
	String path = str[5];
 	if( isData ) path += "data_files";
	 else path += "protocol_files";
	int cnt = 0;

	if( source != null && source.length() > 5  && source.charAt(0) == '\r')
	{
	    int  i=1;
	    while(i < source.length()) 
	    {
		result += "<A href=\"";
		int j = source.indexOf('\r',i);
		if(j < 0) break;
		String fileNum = source.substring(i,j);
		i=j+1;

		j = source.indexOf('\r',i);
		if(j < 0) break;
		String fileName = source.substring(i,j);
		i=j+1;

		j = source.indexOf('\r',i);
		if(j < 0) break;
		i=j+1;

		String currentPath;
		  if( isAssay )
		  {
		     if( isData )
		       currentPath = path+"/"+techName+"/assayd";
		     else
		       currentPath = path+"/"+techName+"/assayp";
		  }
		 else
		 {
		     if( isData )
		       currentPath = path+"/"+techName+"/stgrd";
		     else
		       currentPath = path+"/"+techName+"/stgrp";
		 }
		currentPath += "_"+ idVal+"_"+fileNum;

		if( isData )
		    currentPath += ".dat";
		else
		    currentPath += ".pro";

		res.add("<A href=\"" + escapeHtml(currentPath) +"\">"+ escapeHtml(fileName)+"</A>");
		cnt++;
	    }
	}
 	else
 	{
	    // An invalid or missing list yields a Vector holding a single empty string rather than an
	    // empty Vector.
	    res.add( "" );
 	}
	return res;
    }

    /**
     * Escapes the five HTML-special characters so that paths and names are safe inside an
     * attribute or text. Null becomes the literal text "null".
     */
    private static String escapeHtml(String s)
    {
	if( s == null ) return "null";
	StringBuilder sb = new StringBuilder(s.length());
	for( int k = 0; k < s.length(); k++ )
	{
	    char c = s.charAt(k);
	    switch( c )
	    {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&#39;"); break;
		default: sb.append(c);
	    }
	}
	return sb.toString();
    }

}
