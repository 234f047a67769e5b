/*
 * Turns filter parameters from an HTTP request into a Hibernate query over three linked entity
 * levels, Top, Middle and Bottom, which use the aliases myPerson, mySample and myAliquot.
 * setAliquotFilter must run first. It reads year bounds and per-field value lists, stores one
 * where-clause fragment per level in the three string fields, and returns a map of the named
 * parameters plus a marker key for each chosen value. getAliquotString then reads those fields and
 * joins only the levels that have conditions. The instance keeps state between the two calls, so
 * each setAliquotFilter call replaces the fragments of the previous one.
 */
package assays.com;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import sims.hibernate.VocabulName;

/**
 * Class created to support aliquots filter
 */
 
public final class AliquotFilterObject {

    /**
     * Conditions on Top entities, without a trailing conjunction; null when the request set none.
     */
    private String personString = null;

    /**
     * Conditions on Middle entities; null when the request set none.
     */
    private String sampleString = null;

    /**
     * Conditions on Bottom entities; null when the request set none.
     */
    private String aliquotString = null;

    /**
     * set and return aliquot filter parameters
     */
    public HashMap setAliquotFilter(HttpServletRequest request) {
	// Returned to the caller: Date values for the named parameters :agea and :ageb, plus the
	// marker keys added by addValues.
	HashMap filter = new HashMap();
	
	// Each level gets its own buffer, and every conjunct in it is followed by " and " so that one
	// trim after the loops cuts the last one.
	StringBuffer sb = new StringBuffer();
	Date myDate;

	String lowYear = request.getParameter("ageayear");
	// A year that is missing, not a number, or outside 1901 to 2099 gives null and adds no lower
	// age bound.
	myDate = getLowDate(lowYear);
	if (myDate != null) {
	    filter.put("agea", myDate);
	    sb.append("myPerson.age >= :agea");
	    sb.append(" and ");
	}

	String highYear = request.getParameter("agebyear");
	// The upper bound is December 31, 23:59 of the given year, so the whole year is included.
	myDate = getHighDate(highYear);
	if (myDate != null) {
	    filter.put("ageb", myDate);
	    sb.append("myPerson.age <= :ageb");
	    sb.append(" and ");
	}

	// Top-level form fields are named l1 plus the field name, and only fields that
	// AliquotMetadataManager reports for the Top level are read. The vocabulary list is read
	// first, then the identification list, both indexed from 1.
	for (int i=1; i <= VocabulName.getVocabularyCount(); i++) {
	    String fieldName = VocabulName.getFieldNameVT(i);
	    String htmlName = "l1" + fieldName;
	    if (AliquotMetadataManager.hasTopField(fieldName)) {
		String [] values = request.getParameterValues(htmlName);
		if (values != null) {
		    addValues(htmlName, values, filter);
		    // Each field adds one parenthesized OR group. For example, values M and F on field sex
		    // give (myPerson.sex='M' or myPerson.sex='F').
		    if (addTopConjunct(fieldName, values, sb)) {
			sb.append(" and ");
		    }
		}
	    }
	}
	for (int i=1; i <= VocabulName.getIdentificyCount(); i++) {
	    String identFieldName = VocabulName.getFieldNameIVT(i);
	    String htmlName = "l1" + identFieldName;
	    if (AliquotMetadataManager.hasTopField(identFieldName)) {
		String [] values = request.getParameterValues(htmlName);
		if (values != null) {
		    addValues(htmlName, values, filter);
		    if (addTopConjunct(identFieldName, values, sb)) {
			sb.append(" and ");
		    }
		}
	    }
	}
	// Removes the final " and ", which is exactly 5 characters. Every non-empty buffer ends with
	// it, because each appended bound or conjunct is followed by one.
	int j = sb.length();
	if (j > 0) {
	    sb.delete(j-5, j);
	}
	// An empty buffer leaves null, which getAliquotString reads as no Top condition.
	personString = (sb.length() > 0 ? sb.toString() : null);

	sb = new StringBuffer();
	for (int i=1; i <= VocabulName.getVocabularyCount(); i++) {
	    String fieldName = VocabulName.getFieldNameVT(i);
	    // Same pattern for the Middle level, using the l2 prefix and the mySample alias.
	    String htmlName = "l2" + fieldName;
	    if (AliquotMetadataManager.hasMiddleField(fieldName)) {
		String [] values = request.getParameterValues(htmlName);
		if (values != null) {
		    addValues(htmlName, values, filter);
		    if (addMiddleConjunct(fieldName, values, sb)) {
			sb.append(" and ");
		    }
		}
	    }
	}
	for (int i=1; i <= VocabulName.getIdentificyCount(); i++) {
	    String identFieldName = VocabulName.getFieldNameIVT(i);
	    String htmlName = "l2" + identFieldName;
	    if (AliquotMetadataManager.hasMiddleField(identFieldName)) {
		String [] values = request.getParameterValues(htmlName);
		if (values != null) {
		    addValues(htmlName, values, filter);
		    if (addMiddleConjunct(identFieldName, values, sb)) {
			sb.append(" and ");
		    }
		}
	    }
	}
	j = sb.length();
	if (j > 0) {
	    sb.delete(j-5, j);
	}
	sampleString = (sb.length() > 0 ? sb.toString() : null);

	sb = new StringBuffer();

	for (int i=1; i <= VocabulName.getVocabularyCount(); i++) {
	    String fieldName = VocabulName.getFieldNameVT(i);
	    // Same pattern for the Bottom level, using the l3 prefix and the myAliquot alias.
	    String htmlName = "l3" + fieldName;
	    if (AliquotMetadataManager.hasBottomField(fieldName)) {
		String [] values = request.getParameterValues(htmlName);
		if (values != null) {
		    addValues(htmlName, values, filter);
		    if (addBottomConjunct(fieldName, values, sb)) {
			sb.append(" and ");
		    }
		}
	    }
	}
	for (int i=1; i <= VocabulName.getIdentificyCount(); i++) {
	    String identFieldName = VocabulName.getFieldNameIVT(i);
	    String htmlName = "l3" + identFieldName;
	    if (AliquotMetadataManager.hasBottomField(identFieldName)) {
		String [] values = request.getParameterValues(htmlName);
		if (values != null) {
		    addValues(htmlName, values, filter);
		    if (addBottomConjunct(identFieldName, values, sb)) {
			sb.append(" and ");
		    }
		}
	    }
	}
	j = sb.length();
	if (j > 0) {
	    sb.delete(j-5, j);
	}
	aliquotString = (sb.length() > 0 ? sb.toString() : null);

	return filter;
    }

    /**
     * generates and returns string for hibernate
     */
    public String getAliquotString() {
	// Uses the fragments from the last setAliquotFilter call. Before any call all three are null,
	// and the result is the bare select over Bottom.
	StringBuffer sb = new StringBuffer();
	sb.append("select myAliquot.id, myAliquot.visibleName from Bottom as myAliquot");
	// Middle is joined whenever a Top or Middle condition exists, because Top is reached only
	// through Middle's parent link.
	if ((sampleString != null) || (personString != null)) {
	    sb.append(", Middle as mySample");
	}
	if (personString != null) {
	    // With a Top condition, Bottom is linked to Middle and Middle to Top through parent ids,
	    // and each later fragment is preceded by " and ".
	    sb.append(", Top as myPerson where myAliquot.parent=mySample.id and mySample.parent=myPerson.id and ");
	    sb.append(personString);
	    if (sampleString != null) {
		sb.append(" and ");
		sb.append(sampleString);
	    }
	    if (aliquotString != null) {
		sb.append(" and ");
	    }
	} else if (sampleString != null) {
	    // Without a Top condition, only Bottom and Middle are linked.
	    sb.append(" where myAliquot.parent=mySample.id and ");
	    sb.append(sampleString);
	    if (aliquotString != null) {
		sb.append(" and ");
	    }
	} else if (aliquotString != null) {
	    // With only Bottom conditions, no join is needed.
	    sb.append(" where ");
	}
	if (aliquotString != null) {
	    sb.append(aliquotString);
	}
	return sb.toString();
    }

    /**
     * adds a key for each value to the hashmap
     */
    private boolean addValues(String fieldName, String [] values, HashMap toAppend) {
	// Each key is the form field name followed by the value, so l1sex and M give l1sexM, mapped to
	// null. Duplicate values collapse into one key. A null or empty array adds nothing and returns
	// false.
	if ((values == null) || (values.length == 0))
	    return false;
	for (int i=0; i < values.length; i++) {
	    String key = fieldName + values[i];
	    toAppend.put(key, null);
	}
	return true;
    }

    /**
     * adds conjunct string in hibernate form
     */
    private boolean addConjunct (String prefix, String [] values, StringBuffer toAppend) {
	if ((values == null) || (values.length == 0))
	    return false;
	toAppend.append("(");
	for (int i=0; i < values.length; i++) {
	    if (i > 0) {
		toAppend.append("\' or ");
	    }
	    toAppend.append(prefix);
	    toAppend.append("=\'");
	    toAppend.append(values[i].replace("'", "''"));
	}
	toAppend.append("\')");
	return true;
    }

    /**
     * adds top conjunct string in hibernate form
     */
    private boolean addTopConjunct (String prefix, String [] values, StringBuffer toAppend) {
	if ((values == null) || (values.length == 0))
	    return false;
	toAppend.append("(");
	// The closing quote of each value is written before the next " or ", and the last one is
	// written together with the closing parenthesis.
	for (int i=0; i < values.length; i++) {
	    if (i > 0) {
		toAppend.append("\' or ");
	    }
	    toAppend.append("myPerson.");
	    toAppend.append(prefix);
	    toAppend.append("=\'");
	    // Single quotes are doubled so each value stays inside its quoted literal; O'Neil becomes
	    // 'O''Neil'.
	    toAppend.append(values[i].replace("'", "''"));
	}
	toAppend.append("\')");
	return true;
    }

    /**
     * adds middle conjunct string in hibernate form
     */
    private boolean addMiddleConjunct (String prefix, String [] values, StringBuffer toAppend) {
	// Same layout as addTopConjunct, with the mySample alias.
	if ((values == null) || (values.length == 0))
	    return false;
	toAppend.append("(");
	for (int i=0; i < values.length; i++) {
	    if (i > 0) {
		toAppend.append("\' or ");
	    }
	    toAppend.append("mySample.");
	    toAppend.append(prefix);
	    toAppend.append("=\'");
	    toAppend.append(values[i].replace("'", "''"));
	}
	toAppend.append("\')");
	return true;
    }

    /**
     * adds bottom conjunct string in hibernate form
     */
    private boolean addBottomConjunct (String prefix, String [] values, StringBuffer toAppend) {
	// Same layout as addTopConjunct, with the myAliquot alias.
	if ((values == null) || (values.length == 0))
	    return false;
	toAppend.append("(");
	for (int i=0; i < values.length; i++) {
	    if (i > 0) {
		toAppend.append("\' or ");
	    }
	    toAppend.append("myAliquot.");
	    toAppend.append(prefix);
	    toAppend.append("=\'");
	    toAppend.append(values[i].replace("'", "''"));
	}
	toAppend.append("\')");
	return true;
    }

    /**
     * return low age date
     */
    private Date getLowDate(String year) {
	// Returns January 1, 00:00 of the year in the default time zone, or null for a missing,
	// non-numeric or out-of-range year; parse failures are caught.
	Date myDate = null;
	if (year != null){
	    try {
		int yy = Integer.parseInt(year);
		if ((yy > 1900) && (yy < 2100)) {
		    Calendar myCal  = Calendar.getInstance();
		    // Calendar months start at 0, so 0 is January.
		    myCal.set(yy, 0, 1, 0, 0);
		    myDate = myCal.getTime();
		}
	    } 
	    catch (Exception ex) {
		myDate = null; 
	    }
	}
	return myDate;
    }

    /**
     * return high age date
     */
    private Date getHighDate(String year) {
	Date myDate = null;
	if (year != null){
	    try {
		int yy = Integer.parseInt(year);
		if ((yy > 1900) && (yy < 2100)) {
		    Calendar myCal  = Calendar.getInstance();
		    // Month 11 is December, and 23:59 is the last minute of that year.
		    myCal.set(yy, 11, 31, 23, 59);
		    myDate = myCal.getTime();
		}
	    } 
	    catch (Exception ex) {
		myDate = null; 
	    }
	}
	return myDate;
    }

}
