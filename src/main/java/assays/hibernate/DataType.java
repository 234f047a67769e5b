/*
 * Stored data type that adds a file extension to what TechnologyPersistent provides.
 */
package assays.hibernate;

public final class DataType extends TechnologyPersistent
{private String fileExtension;

public String getFileExtension() {return fileExtension;}

public void setFileExtension(String val){fileExtension = val;}
}
