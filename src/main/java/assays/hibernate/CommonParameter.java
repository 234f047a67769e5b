/*
 * Returns the first non-empty name among the assay, stgr and view column names; an empty view name
 * is kept, and only null falls back to a fixed literal.
 */
package assays.hibernate;

public final class CommonParameter extends AbstractParameter	
{ public String getColumnName()
	 {String columnname = getAssayColumnName();
      if ( columnname == null || columnname.equals("") ) columnname =  getStgrColumnName();
      if ( columnname == null || columnname.equals("") ) columnname =  getViewColumnName();
      if ( columnname == null) columnname =  "12345";
	  return columnname;
	 }
}
