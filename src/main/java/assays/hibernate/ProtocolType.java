package assays.hibernate;

public final class ProtocolType extends TechnologyPersistent
{private String fileExtension;

/**
 * The only field this type adds, as in DataType.
 */
public String getFileExtension() {return fileExtension;}

public void setFileExtension(String val){fileExtension = val;}
}
