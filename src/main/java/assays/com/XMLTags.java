/*
 * Holds fixed name strings, one for each tag or attribute name, grouped under comment headings:
 * configuration, common parameters, technology, vocabularies, parameters, file types, study
 * groups, views, identification and vocables. Every member is a public static final String set
 * from a literal, so each is a compile-time constant. Java copies such a value into every class
 * that reads it, so a changed value only takes effect in callers that are recompiled. String
 * comparison is case sensitive, so two constants whose values differ only by case are separate
 * names.
 */
package assays.com;

/**
 * define constant names for all tags of the XML file
**/

public final class XMLTags {
    //Common names
    static final public String Xnote = "note";
    static final public String Xname = "name";
    static final public String Xcomment = "comment";
    //Main structure
    static final public String XAIMS_Export = "AIMS_Export";
    static final public String Xversion = "version";
    //Configuration structure
    static final public String XParameterGroups = "ParameterGroups";
    static final public String XGroup = "Group";
    static final public String XAssayConf = "AssayConf";
    static final public String XSGConf = "SGConf";
    static final public String XViewConf = "ViewConf";
    /**
     * This field uses the modifier order public static final, while most of its neighbours use
     * static final public; both orders mean the same in Java.
     */
    public static final String Xrow_numb = "row_numb";
    //common parametrs
    static final public String XCommonParameterTypes = "CommonParameterTypes";
    static final public String XParameterType = "ParameterType";
    static final public String Xbasetype = "basetype";
    static final public String Xattr1 = "attr1";
    static final public String Xattr2 = "attr2";
    static final public String Xpopup = "popup";
    //technology structure
    static final public String XTechnology = "Technology";
    static final public String Xprefix = "prefix";
    static final public String Xftp = "ftp";
    static final public String Xpublic = "ppublic";
    /**
     * The field name is camel case but the value uses underscores, so any match must be made
     * against use_id_gener.
     */
    public static final String XuseIdGener = "use_id_gener";
    static final public String XviewLevel = "view_level";
    //source vocabularies structure
    static final public String XTransferTypes = "TransferTypes";
    static final public String XTransferType = "TransferType";
    static final public String Xabbr = "abbr";
    static final public String XdataDirectory = "dataDirectory";
    static final public String XtransferLevel = "transferLevel";
    static final public String XCommonVocabularies = "CommonVocabularies";
    static final public String XVocabularies = "Vocabularies";
    static final public String XVocabulary = "Vocabulary";
    /**
     * Xtable and XTable, like Xitem and XItem below, hold strings that differ only in the case of
     * the first letter, and equals keeps them apart.
     */
    static final public String Xtable = "table";
    static final public String XTable = "Table";
    static final public String Xitem = "item";
    static final public String XItem = "Item";
    /**
     * Like col_numb, row_numb and the identification values below, this value is spelled with an
     * underscore rather than in the camel case of the field name.
     */
    static final public String Xseq_numb = "seq_numb";
    //parametrs definition structure
    static final public String XParameterTypes = "ParameterTypes";
    static final public String XDefaultCommonParameters = "DefaultCommonParameters";
    static final public String XCommonParameters = "CommonParameters";
    static final public String XParameter = "Parameter";
    static final public String Xshortname = "shortname";
    static final public String Xfilter = "filter";
    static final public String Xcolumn = "column";
    static final public String Xcol_numb = "col_numb";
    static final public String Xsortable = "sortable";
    static final public String XParameters = "Parameters";
    static final public String Xgroup = "group";
    static final public String Xtype = "type";
    static final public String Xrequired = "required";
    //file types
    static final public String XDataFileTypes = "DataFileTypes";
    static final public String XFileType = "FileType";
    static final public String Xfile_ext = "file_ext";
    static final public String XProtocolFileTypes = "ProtocolFileTypes";
    //study groups structure
    static final public String XStudyGroups = "StudyGroups";
    static final public String Xstudy = "study";
    static final public String XAssays = "Assays";
    static final public String Xassay = "assay";
    static final public String Xupload = "upload";
    static final public String Xplural = "plural";
    static final public String Xsingular = "singular";
    static final public String Xname_prefix = "name_prefix";
    //main view
    static final public String XBottom = "Bottom";
    static final public String XMiddle = "Middle";
    static final public String XTop = "Top";
    static final public String XView = "View";
    static final public String XSuper = "Super";
    static final public String XMainNames = "MainNames";
    static final public String XAssayMainNames = "AssayMainNames";
    static final public String XUploadNames = "UploadNames";
    static final public String XAssayUploadNames = "AssayUploadNames";
    static final public String XUploadName = "UploadName";
    static final public String XAssayAdminTables = "AssayAdminTables";
    static final public String XAdminTable = "AdminTable";
    //idenfication structure
    public static final String XstringNumb = "string_numb";
    public static final String XintegerNumb = "integer_numb";
    public static final String XfloatNumb = "float_numb";
    public static final String XdateNumb = "date_numb";
    public static final String XIdStructure = "IdStructure";
    /**
     * Identificies and Identificy are the exact spellings held here, and names spelled any other
     * way will not equal these constants.
     */
    public static final String XIdentificies = "Identificies";
    public static final String XIdentificy = "Identificy";
    public static final String XDependencies = "Dependencies";
    public static final String XDependency = "Dependency";
    public static final String Xindependent = "independent";
    public static final String Xdependent = "dependent";
    /**
     * Each class variant adds _class to the base value of independent or dependent.
     */
    public static final String XindependentClass = "independent_class";
    public static final String XdependentClass = "dependent_class";
    //Vocables definition part
    public static final String XVocables = "Vocables";
    public static final String XVocable = "Vocable";
    /**
     * These short generic values are public constants, so code for any section can refer to them.
     */
    public static final String Xid = "id";
    public static final String Xtext = "text";
    public static final String XProperties = "Properties";
    public static final String XProperty = "Property";
}
