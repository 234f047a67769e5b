/*
 * Base for stored records with an id, a visible name, a comment and an audit trail of creator,
 * modifier and their dates. Fields reach screens and exports through getValueArray, which places
 * each one in a caller-chosen column, and through name lookups that return text or the raw object.
 * setCreateInfo and setModifInfo stamp the audit fields with the current time, and
 * getCreateAndModifyString renders them as HTML table rows.
 */
package assays.hibernate;

import assays.com.Util;

import java.util.Date;

public abstract class AssayPersistent
{
  private Long id;
  private String visibleName;
  private AssayUser creator;
  private AssayUser modifier;
  private Date createDate;
  private Date modifDate;
  private String comment;

  public Long getId()
  {
    return id;
  }
  /**
   * Needs a non-null id and yields an HTML attribute such as title="Id=42".
   */
  public String getIdAsTitle()
  {
    return ("title=\"Id=" + getId().toString() + "\"");
  }
  public String getVisibleName()
  {
    return visibleName;
  }
  public AssayUser getCreator()
  {
    return creator;
  }
  public AssayUser getModifier()
  {
    return modifier;
  }
  public Date getCreateDate()
  {
    return createDate;
  }
  public Date getModifDate()
  {
    return modifDate;
  }
  public String getComment()
  {
    return comment;
  }

  public String getVisualComment()
  {
    return Util.getHTMLString(comment);
  }

  /**
   * indexArray maps each AssayFieldname slot to a 1-based output column, with 0 meaning hidden.
   * For example, 3 at VISIBLENAMEnum puts the name in valueArray[2]. Unmapped columns stay null. A
   * shown creator column needs a non-null creator, while a null modifier gives "".
   */
  public String[] getValueArray(byte indexArray[], int viewSize)
  {
    String valueArray[] = new String[viewSize];
    if( indexArray[AssayFieldname.VISIBLENAMEnum]>0 )
      valueArray[indexArray[AssayFieldname.VISIBLENAMEnum]-1] = visibleName;
    if( indexArray[AssayFieldname.COMMENTnum]>0 )
      valueArray[indexArray[AssayFieldname.COMMENTnum]-1] = comment;
    if( indexArray[AssayFieldname.CREATORnum]>0 )
      valueArray[indexArray[AssayFieldname.CREATORnum]-1] = creator.getLoginName();
    if( indexArray[AssayFieldname.CREATEDATEnum]>0 )
      valueArray[indexArray[AssayFieldname.CREATEDATEnum]-1] = Util.truncateDate(createDate);
    if( indexArray[AssayFieldname.MODIFIERnum]>0 )
      valueArray[indexArray[AssayFieldname.MODIFIERnum]-1] = modifier != null ? modifier.getLoginName() : "";
    if( indexArray[AssayFieldname.MODIFDATEnum]>0 )
      valueArray[indexArray[AssayFieldname.MODIFDATEnum]-1] = Util.truncateDate(modifDate);
    return valueArray;
  }
  /**
   * Gives exports the same layout as getValueArray unless a subclass overrides one of them.
   */
  public String[] getValueArrayForExport(byte indexArray[], int viewSize)
  {
    return getValueArray(indexArray, viewSize);
  }

  /**
   * Unknown names and a missing creator or modifier give "", so any name yields text; propertyName
   * must not be null.
   */
  public String getPropertyValue(String propertyName)
  {
    return (propertyName.equals("visibleName") ? visibleName
        : propertyName.equals("creator") ? (creator != null ? creator.getLoginName() : "")
        : propertyName.equals("createDate") ? Util.truncateDate(createDate)
        : propertyName.equals("modifier") ? (modifier != null ? modifier.getLoginName() : "")
        : propertyName.equals("modifDate") ? Util.truncateDate(modifDate)
        : propertyName.equals("comment") ? comment
        : "");
  }

  /**
   * Returns the stored objects without conversion, with null for unknown names.
   */
  public Object getPropertyObject(String propertyName)
  {
    return (propertyName.equals("visibleName") ? visibleName
        : propertyName.equals("creator") ? creator
        : propertyName.equals("createDate") ? createDate
        : propertyName.equals("modifier") ? modifier
        : propertyName.equals("modifDate") ? modifDate
        : propertyName.equals("comment") ? comment
        : null);
  }

  public void setId(Long long1)
  {
    id = long1;
  }
  public void setVisibleName(String string)
  {
    visibleName = string;
  }
  public void setCreator(AssayUser user)
  {
    creator = user;
  }

  public void setModifier(AssayUser user)
  {
    modifier = user;
  }
  public void setCreateDate(Date date)
  {
    createDate = date;
  }
  public void setModifDate(Date date)
  {
    modifDate = date;
  }
  public void setComment(String string)
  {
    comment = string;
  }

  // проставляет ИНФУ по создании и первой модификации
  public void setCreateInfo(AssayUser user)
  {
    // Two separate new Date() calls, so the create and modify times can differ by a millisecond.
    createDate = new Date();
    modifDate = new Date();
    creator = user;
    modifier = user;
  }
  public void setModifInfo(AssayUser user)
  {
    modifDate = new Date();
    modifier = user;
  }

  public String getCreateAndModifyString()
  {
    StringBuffer strBuf = new StringBuffer("<tr><td>&nbsp;</td><td>");
    // Needs a non-null creator; the modify row is added only when a modifier is set.
    strBuf.append("Created by &nbsp;").append(creator.getLoginName()).append("&nbsp; Create data &nbsp;").append(Util.truncateTime(createDate)).append("</td></tr>");

    if (modifier != null)
      strBuf.append("<tr><td>&nbsp;</td><td>Modified by &nbsp;").append(modifier.getLoginName()).append("&nbsp; Modify data &nbsp;").append(Util.truncateTime(modifDate)).append("</td></tr>");

    return strBuf.toString();
  }


  @Override
  public String toString()
  {
    // Gives null while no visible name is set.
    return getVisibleName();
  }

  /**
   * Only the comment and visible name are copied; the target keeps its own id, users and dates.
   */
  public void CopyTo(AssayPersistent target)
  {
    target.setComment(comment);
    target.setVisibleName(visibleName);
  }

}
