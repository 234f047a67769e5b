package sims.hibernate;

/**
 * Tells that the objects of one level use the field fieldName; visibleName is its label.
 */
public abstract class MetaData extends Persistent {

  private String fieldName;

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String val) {
    fieldName = val;
  }

}
