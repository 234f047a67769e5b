package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayProjectPartner;
import assays.hibernate.CommonParameter;
import assays.hibernate.MetadataManager;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.TransferType;
import assays.hibernate.Vocabulary;
import assays.pri.WebappConfig;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Form handlers that create or update metadata records from request parameters. The int results
 * are 10 when a required name is blank, 0 on success, and 1 when the record to update is not found
 * or the store call reports failure.
 */
public final class UserHttpSession {

    // Hibernate session used for the database work
    private Session hibSess = null;    

    public int addTransferType(HttpServletRequest request)throws Exception{
        // The visible name and abbreviation are trimmed and must not be empty. Either one blank
        // gives result 10 before any object is built.
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))return 10;
        String abbrev = request.getParameter("abbr").trim();
        if (abbrev.equals(""))return 10;
        // parse the fromlevel to an int
        String fromlev = request.getParameter("fromLevel");
        // A from-level of "0" is rejected with result 10, like a blank name.
        if (fromlev.equals("0"))return 10;
        TransferType tmpObj = (TransferType)TransferType.class.newInstance();
        tmpObj.setAbbr(abbrev);
            tmpObj.setTransferFromLevel(Util.getInteger(fromlev));
            tmpObj.setDataDirectory(request.getParameter("dataDir"));
            // The result depends on addPersistent, which receives the visible name and comment
            // separately from the object's own fields.
            if(addPersistent( tmpObj, visname, request.getParameter("comment")))return 0;
        else return 1;
    }
    
    /**
     * Looks the transfer type up by sysId. Result 1 means the record was not found or
     * updatePersistent reported failure.
     */
    public int updateTransferType(HttpServletRequest request)throws Exception{
        String sysId = request.getParameter("sysId");
        String visname = request.getParameter("visname").trim();
            if (visname.equals(""))return 10;
        String abbrev = request.getParameter("abbr").trim();
            if (abbrev.equals(""))return 10;
        // parse the fromlevel to an int
        String fromlev = request.getParameter("fromLevel");
            if (fromlev.equals("0"))return 10;
            // Validation runs before the lookup, so blank input gives 10 even for an unknown
            // sysId.
            TransferType tmpObj =(TransferType) getObjectById(TransferType.class, sysId);
            if(tmpObj!= null){
            tmpObj.setAbbr(abbrev);
                tmpObj.setTransferFromLevel(Util.getInteger(fromlev));
                tmpObj.setDataDirectory(request.getParameter("dataDir"));
                if(updatePersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        }
            return 1;
    }
    
    /**
     * Rewrites the technology abbreviation inside the identifier strings of every study group and
     * assay that belongs to the given technology. Both kinds are changed in one transaction, so
     * either all matching identifiers change or none do.
     */
    public boolean updateTechnologyIdentifiers(Technology techn, String oldA, String newA)
    throws Exception
    {
        Query q = null;
        int oldL = oldA.length();
        int newL = newA.length();
        Transaction tx = null;
        try {
            // The field is replaced on every call. Each call opens its own session and closes it
            // in the finally block.
            hibSess = WebappConfig.getAssaySessionFactory().openSession();
            tx = hibSess.beginTransaction();
            String mysql = "select myStgr from StudyGroup as myStgr where myStgr.technology = '"
                + techn.getId().toString() +"'"; 
            q = hibSess.createQuery(mysql);
            List groups = q.list();
            String genId;
            StudyGroup stgr;
            int k;
            Iterator groupIterator = groups.iterator();
            while (groupIterator.hasNext()) {
                stgr = (StudyGroup)  groupIterator.next();
                genId = stgr.getIdentifString();
                // the technology abbreviation follows the first '-'
                k = genId.indexOf('-') + 1;
                // Skips identifiers with no dash (indexOf gives -1, so k is 0) and those that
                // start with a dash (k is 1), because either way there is no prefix before the
                // abbreviation.
                if (k > 1) {
                    // The length check keeps substring inside the string. Only the start of the
                    // text after the dash has to equal oldA. With "AB-OLD-7", oldA "OLD" and newA
                    // "NEW", k is 3, substring(3, 6) is "OLD" and the result is "AB-NEW-7".
                    // "AB-OLDX" would become "AB-NEWX" in the same way.
                    if ((k + oldL <= genId.length()) && genId.substring(k, k + oldL).equals(oldA)) {
                        // Only the first dash is used. Later occurrences of oldA in the identifier
                        // are left as they are.
                        genId = genId.substring(0, k) + newA + genId.substring(k + oldL);
                        stgr.setIdentifString(genId);
                        hibSess.update(stgr);
                    }
                }
            }
            groups = null;
            mysql = "select myAssay from Assay as myAssay where myAssay.technology = '"
                + techn.getId().toString() +"'"; 
            q = hibSess.createQuery(mysql);
            List assays1= q.list();
            Iterator assayIterator = assays1.iterator();
            Assay assay;
            while (assayIterator.hasNext()) {
                assay = (Assay)  assayIterator.next();
                genId = assay.getIdentifString();
                k = genId.indexOf('-') + 1;
                if (k > 1) {
                    if ((k + oldL <= genId.length()) && genId.substring(k, k + oldL).equals(oldA)) {
                        genId = genId.substring(0, k) + newA + genId.substring(k + oldL);
                        assay.setIdentifString(genId);
                        hibSess.update(assay);
                    }
                }
            }
            assays1 = null;
            // Commit happens only after both loops have finished. An exception in either loop
            // rolls back the study group and the assay changes together.
            tx.commit();
            } catch (Exception e) {
                // The exception is rethrown after the rollback, so callers see the failure rather
                // than a return value.
                if (tx != null) tx.rollback();
                throw e;
            } finally {
                // Runs after both commit and rollback, so the field is left holding a closed
                // session.
                hibSess.close();
            }
            // Reached only when no exception was thrown, so this method never returns false.
            return true;
    }

    public int addParameterGroup(HttpServletRequest request)throws Exception{
        String visname = request.getParameter("visname");
        String shortname = request.getParameter("shortname");
        String assayPosition = request.getParameter("assayPosition");
        String stgrPosition = request.getParameter("stgrPosition");
        String viewPosition = request.getParameter("viewPosition");

        // Only the visible name is required. The other values, including shortname, may be absent.
        if(visname== null || visname.trim().equals(""))return 10;
            ParameterGroup tmpObj = (ParameterGroup)ParameterGroup.class.newInstance();
            tmpObj.setShortName(shortname);
            tmpObj.setAssayPosition(Util.getInteger(assayPosition));
            tmpObj.setStgrPosition(Util.getInteger(stgrPosition));
            tmpObj.setViewPosition(Util.getInteger(viewPosition));
            // The untrimmed visible name is passed on; trimming is used only for the blank check.
            if(addPersistent( tmpObj, visname, request.getParameter("comment")))return 0;
        else return 1;
    }
    
    public int updateParameterGroup(HttpServletRequest request)throws Exception{
        String sysId = request.getParameter("sysId");
        String visname = request.getParameter("visname");
        String shortname = request.getParameter("shortname");
        String assayPosition = request.getParameter("assayPosition");
        String stgrPosition = request.getParameter("stgrPosition");
        String viewPosition = request.getParameter("viewPosition");
                
        if(visname== null || visname.trim().equals(""))return 10;
            // The visible name is checked before the lookup, so an unknown sysId with a blank name
            // gives 10, not 1.
            ParameterGroup tmpObj = (ParameterGroup)getObjectById(ParameterGroup.class, sysId);
            if(tmpObj!= null){
            tmpObj.setShortName(shortname);
                tmpObj.setAssayPosition(Util.getInteger(assayPosition));
                tmpObj.setStgrPosition(Util.getInteger(stgrPosition));
                tmpObj.setViewPosition(Util.getInteger(viewPosition));
                if(updatePersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        }
            return 1;
    }
    
    /**
     * The new type belongs to the technology passed by the caller.
     */
    public int addParameterType(HttpServletRequest request, Technology techn)
    throws Exception 
    {
        String visname = request.getParameter("visname");
        String typeId = request.getParameter("type");
        String display1 = request.getParameter("display1");
        String display2 = request.getParameter("display2");
        String refTable = request.getParameter("refTable");
        String popupName = request.getParameter("popup");
        
        // Checked before the type id is parsed, so a blank name gives 10 even when type is
        // missing.
        if(visname== null || visname.trim().equals(""))return 10;
        ParameterType tmpObj = (ParameterType)ParameterType.class.newInstance();
        // The Integer constructor throws NumberFormatException when type is absent or not a
        // number, and that exception reaches the caller.
        Integer ptn = new Integer(typeId);
        tmpObj.setTechnology(techn);
        tmpObj.setBaseType(ptn);
        tmpObj.setDisplay1(Util.getInteger(display1));
        tmpObj.setDisplay2(Util.getInteger(display2));
        // The vocabulary is looked up by the refTable id. Whatever that lookup returns is stored
        // as it is.
        Vocabulary vocab = (Vocabulary)getObjectById(Vocabulary.class, refTable);
        tmpObj.setVocabulary(vocab);
        tmpObj.setPopupName(popupName);
        if(addPersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        else return 1;
    }
    
    public int updateParameterType(HttpServletRequest request)throws Exception
    {
        String sysId = request.getParameter("sysId");
        String typeId = request.getParameter("type");
        String visname = request.getParameter("visname");
        String display1 = request.getParameter("display1");
        String display2 = request.getParameter("display2");
        String refTable = request.getParameter("refTable");
        String popupName = request.getParameter("popup");

        if(visname== null || visname.trim().equals("")) return 10;
        // The technology stays as set when the type was created; it is not read from the request
        // here.
        ParameterType tmpObj = (ParameterType)getObjectById(ParameterType.class, sysId);
        if(tmpObj!= null){
            // Same parse as in addParameterType: a missing or non-numeric type throws instead of
            // returning 1.
            Integer ptn = new Integer(typeId);
            tmpObj.setBaseType(ptn);
            tmpObj.setDisplay1(Util.getInteger(display1));
            tmpObj.setDisplay2(Util.getInteger(display2));
            Vocabulary vocab = (Vocabulary)getObjectById(Vocabulary.class, refTable);
            tmpObj.setVocabulary(vocab);
            tmpObj.setPopupName(popupName);
            if(updatePersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        }
        return 1;
    }

    public int addParameter(HttpServletRequest request, Technology techn)
    throws Exception 
    {
        // The value is trimmed before the blank check, so a name of only spaces counts as missing.
        String longname = request.getParameter("longname").trim();
        if (longname.equals("")) return 10;
        String visname = request.getParameter("visname").trim();
        // A blank visible name or upload name falls back to the trimmed long name, so only
        // longname is required.
        if (visname.equals(""))visname = longname;
        String uploadname = request.getParameter("uploadname").trim();
        if (uploadname.equals(""))uploadname = longname;
        String groupId = request.getParameter("group");
        String typeId = request.getParameter("type");
        String required = request.getParameter("required");
        String showInr = request.getParameter("rpshow");
        String notetd = request.getParameter("notetd");
        Parameter tmpObj = (Parameter)Parameter.class.newInstance();
        if(tmpObj!=null) {
            // The new parameter is tied to the technology passed in by the caller, not to one
            // named in the request.
            tmpObj.setTechnology(techn);
            // Group and type are looked up by the ids posted in the form, and the results are
            // stored without a check.
            ParameterGroup group = (ParameterGroup)
                getObjectById(ParameterGroup.class, groupId);
            tmpObj.setParameterGroup(group);
            ParameterType type = (ParameterType)
                getObjectById(ParameterType.class, typeId);
            tmpObj.setParameterType(type);
            tmpObj.setLongName(longname);
            tmpObj.setUploadName(uploadname);

            String ascolname = request.getParameter("ascolname");
            tmpObj.setAssayColumnName(ascolname);
            String sgcolname = request.getParameter("sgcolname");
            tmpObj.setStgrColumnName(sgcolname);
            String v1colname = request.getParameter("v1colname");
            tmpObj.setViewColumnName(v1colname);

            tmpObj.setRequiredX(Util.getInteger(required));

            String ascolnum = request.getParameter("ascolnum");
            tmpObj.setAssayViewColumnNumber(Util.getInteger(ascolnum));
            String assort = request.getParameter("assort");
            tmpObj.setAssaySortableX(Util.getInteger(assort));
            String sgcolnum = request.getParameter("sgcolnum");
            tmpObj.setStgrViewColumnNumber(Util.getInteger(sgcolnum));
            String sgsort = request.getParameter("sgsort");
            tmpObj.setStgrSortableX(Util.getInteger(sgsort));
            String v1colnum = request.getParameter("v1colnum");
            tmpObj.setViewViewColumnNumber(Util.getInteger(v1colnum));
            String v1sort = request.getParameter("v1sort");
            tmpObj.setViewSortableX(Util.getInteger(v1sort));
            
            String asrownum = request.getParameter("asrownum");
            tmpObj.setAssayRowNumber(Util.getInteger(asrownum));
            String sgrownum = request.getParameter("sgrownum");
            tmpObj.setStgrRowNumber(Util.getInteger(sgrownum));
            String v1rownum = request.getParameter("v1rownum");
            tmpObj.setViewRowNumber(Util.getInteger(v1rownum));

            tmpObj.setShowInFilterX(Util.getInteger(showInr));
            tmpObj.setNoteToDisplay(notetd);

            addPersistent(tmpObj, visname, request.getParameter("comment"));
            return 0;
        }
        return 1;
    }

    public int updateParameter(HttpServletRequest request) throws Exception {
        String sysId = request.getParameter("sysId");
        String longname = request.getParameter("longname").trim();
        if (longname.equals(""))return 10;
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))visname = longname;
        String uploadname = request.getParameter("uploadname").trim();
        if (uploadname.equals(""))uploadname = longname;
        String groupId = request.getParameter("group");
        String typeId = request.getParameter("type");
        String required = request.getParameter("required");
        String showInr = request.getParameter("rpshow");
        // The technology is not changed on update; only the fields read below are rewritten.
        Parameter tmpObj = (Parameter)getObjectById(Parameter.class, sysId);
        if(tmpObj!= null){
            ParameterGroup group = (ParameterGroup)
                getObjectById(ParameterGroup.class, groupId);
            tmpObj.setParameterGroup(group);
            ParameterType type = (ParameterType)
                getObjectById(ParameterType.class, typeId);
            tmpObj.setParameterType(type);
            tmpObj.setLongName(longname);
            tmpObj.setUploadName(uploadname);
            String ascolname = request.getParameter("ascolname");
            // A column name absent from the request keeps its stored value. In addParameter the
            // same fields are set even when they are null.
            if (ascolname != null) tmpObj.setAssayColumnName(ascolname);
            String sgcolname = request.getParameter("sgcolname");
            if (sgcolname != null) tmpObj.setStgrColumnName(sgcolname);
            String v1colname = request.getParameter("v1colname");
            if (v1colname != null) tmpObj.setViewColumnName(v1colname);

            tmpObj.setRequiredX(Util.getInteger(required));
            String ascolnum = request.getParameter("ascolnum");
            tmpObj.setAssayViewColumnNumber(Util.getInteger(ascolnum));
            String assort = request.getParameter("assort");
            tmpObj.setAssaySortableX(Util.getInteger(assort));
            String sgcolnum = request.getParameter("sgcolnum");
            tmpObj.setStgrViewColumnNumber(Util.getInteger(sgcolnum));
            String sgsort = request.getParameter("sgsort");
            tmpObj.setStgrSortableX(Util.getInteger(sgsort));
            String v1colnum = request.getParameter("v1colnum");
            tmpObj.setViewViewColumnNumber(Util.getInteger(v1colnum));
            String v1sort = request.getParameter("v1sort");
            tmpObj.setViewSortableX(Util.getInteger(v1sort));
            
            String asrownum = request.getParameter("asrownum");
            tmpObj.setAssayRowNumber(Util.getInteger(asrownum));
            String sgrownum = request.getParameter("sgrownum");
            tmpObj.setStgrRowNumber(Util.getInteger(sgrownum));
            String v1rownum = request.getParameter("v1rownum");
            tmpObj.setViewRowNumber(Util.getInteger(v1rownum));
            
            tmpObj.setShowInFilterX(Util.getInteger(showInr));
            
            String notetd = request.getParameter("notetd");
            tmpObj.setNoteToDisplay(notetd);

            updatePersistent(tmpObj, visname, request.getParameter("comment"));
            return 0;
        }
        return 1;
    }

    public int addCommonParameter(HttpServletRequest request, Technology techn)
    throws Exception   
    {
        String longname = request.getParameter("longname").trim();
        if (longname.equals("")) return 10;
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))visname = longname;
        String showInr = request.getParameter("rpshow");
        // Unlike Parameter, a common parameter has no group or type, and its row-number fields are
        // not set here.
        CommonParameter tmpObj = 
            (CommonParameter)CommonParameter.class.newInstance();
        if(tmpObj!=null) {
            tmpObj.setTechnology(techn);
            tmpObj.setLongName(longname);
            String ascolname = request.getParameter("ascolname");
            int use = Util.getInteger(request.getParameter("botuse"));
            // A level whose flag is off keeps its default column name, because nothing is written
            // for it.
            if (use > 0) tmpObj.setAssayColumnName(ascolname);
            use = Util.getInteger(request.getParameter("miduse"));
            if (use > 0) tmpObj.setStgrColumnName(ascolname);
            use = Util.getInteger(request.getParameter("topuse"));
            if (use > 0) tmpObj.setViewColumnName(ascolname);
            
            // The upload name comes from the column name, not from the long name as it does in
            // addParameter.
            String uploadname = MetadataManager.getUploadName(ascolname);
            tmpObj.setUploadName(uploadname);

            String ascolnum = request.getParameter("ascolnum");
            tmpObj.setAssayViewColumnNumber(Util.getInteger(ascolnum));
            String assort = request.getParameter("assort");
            tmpObj.setAssaySortableX(Util.getInteger(assort));
            String sgcolnum = request.getParameter("sgcolnum");
            tmpObj.setStgrViewColumnNumber(Util.getInteger(sgcolnum));
            String sgsort = request.getParameter("sgsort");
            tmpObj.setStgrSortableX(Util.getInteger(sgsort));
            String v1colnum = request.getParameter("v1colnum");
            tmpObj.setViewViewColumnNumber(Util.getInteger(v1colnum));
            String v1sort = request.getParameter("v1sort");
            tmpObj.setViewSortableX(Util.getInteger(v1sort));
            
            tmpObj.setShowInFilterX(Util.getInteger(showInr));
            addPersistent(tmpObj, visname, request.getParameter("comment"));
            return 0;
        }
        return 1;
    }
    
    public int updateCommonParameter(HttpServletRequest request)throws Exception
    {
        String sysId = request.getParameter("sysId");
        String longname = request.getParameter("longname").trim();
        // A blank long name gives 10 before the record is looked up.
        if (longname.equals(""))return 10;
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))visname = longname;
        String showInr = request.getParameter("rpshow");
        CommonParameter tmpObj = 
            (CommonParameter)getObjectById(CommonParameter.class, sysId);
        if(tmpObj!= null) {
            tmpObj.setLongName(longname);
            String ascolname = request.getParameter("ascolname");
            // One column name, ascolname, is applied to up to three levels, chosen by the botuse,
            // miduse and topuse flags. A flag counts only when it is greater than 0.
            int use = Util.getInteger(request.getParameter("botuse"));
            if (use > 0) tmpObj.setAssayColumnName(ascolname);
            else tmpObj.setAssayColumnName("");
            use = Util.getInteger(request.getParameter("miduse"));
            if (use > 0) tmpObj.setStgrColumnName(ascolname);
            else tmpObj.setStgrColumnName("");
            use = Util.getInteger(request.getParameter("topuse"));
            if (use > 0) tmpObj.setViewColumnName(ascolname);
            else tmpObj.setViewColumnName("");
            
            // The upload name is always taken from ascolname, even when none of the three levels
            // uses that column.
            String uploadname = MetadataManager.getUploadName(ascolname);
            tmpObj.setUploadName(uploadname);

            String ascolnum = request.getParameter("ascolnum");
            tmpObj.setAssayViewColumnNumber(Util.getInteger(ascolnum));
            String assort = request.getParameter("assort");
            tmpObj.setAssaySortableX(Util.getInteger(assort));
            String sgcolnum = request.getParameter("sgcolnum");
            tmpObj.setStgrViewColumnNumber(Util.getInteger(sgcolnum));
            String sgsort = request.getParameter("sgsort");
            tmpObj.setStgrSortableX(Util.getInteger(sgsort));
            String v1colnum = request.getParameter("v1colnum");
            tmpObj.setViewViewColumnNumber(Util.getInteger(v1colnum));
            String v1sort = request.getParameter("v1sort");
            tmpObj.setViewSortableX(Util.getInteger(v1sort));
            
            tmpObj.setShowInFilterX(Util.getInteger(showInr));
            updatePersistent(tmpObj, visname, request.getParameter("comment"));
            return 0;
        }
        return 1;
    }
    
    public int addVocabulary(HttpServletRequest request, Technology techn)
    throws Exception
    {
        String visname = request.getParameter("visname");
            String longname = request.getParameter("longname");
        
        // Only the visible name is required; the long name may be absent.
        if(visname== null || visname.trim().equals(""))return 10;
        Vocabulary tmpObj = (Vocabulary)Vocabulary.class.newInstance();
        tmpObj.setTechnology(techn);
            tmpObj.setLongName(longname);
        if(addPersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        else return 1;
    }
    
    public int updateVocabulary(HttpServletRequest request)throws Exception{
            String sysId = request.getParameter("sysId");
        String visname = request.getParameter("visname");
        String longname = request.getParameter("longname");

        if(visname== null || visname.trim().equals("")) return 10;
        // Only the long name and the visible name can change; the technology is kept.
        Vocabulary tmpObj = (Vocabulary)getObjectById(Vocabulary.class, sysId);
        if(tmpObj!= null){
                tmpObj.setLongName(longname);
        if(updatePersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        }
        return 1;
    }
    
    public int addProjectPartner(HttpServletRequest request)throws Exception{
        String visname = request.getParameter("visname").trim();
        if(visname== null || visname.trim().equals("")) return 10;
        AssayProjectPartner tmpObj =
            (AssayProjectPartner)AssayProjectPartner.class.newInstance();
        if(tmpObj!=null){
            // The isExternal flag is stored as an integer from Util.getInteger, not as a boolean.
            tmpObj.setExternalPartnerX(Util.getInteger(request.getParameter("isExternal")));
            addPersistent(tmpObj, visname, request.getParameter("comment"));
            return 0;
        }
        else return 1;
    }
    
    public int updateProjectPartner(HttpServletRequest request)throws Exception{
        String sysId = request.getParameter("sysId");
        // The visible name is trimmed before the blank check, as in addProjectPartner.
        String visname = request.getParameter("visname").trim();
        if(visname== null || visname.trim().equals("")) return 10;
        AssayProjectPartner tmpObj =
            (AssayProjectPartner)getObjectById(AssayProjectPartner.class, sysId);
        if(tmpObj!= null){
          tmpObj.setExternalPartnerX(Util.getInteger(request.getParameter("isExternal")));
          updatePersistent(tmpObj, visname, request.getParameter("comment"));
          return 0;
        }
        return 1;
    }

    // comments longer than 4000 characters mark the field as invalid
    private String getComment(RequestParser request){
        String value = request.getParameter("comment");
        if(value!=null && value.length() > 4000)
            setInvalidFields("comment", 13);
        // The value is returned unchanged even when it is marked invalid.
        return value;
    }
}
