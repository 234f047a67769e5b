/*
 * Holds a technology request being built: an email, a technology name and three ordered lists of
 * parameters. Every list method picks its list with a listType code of 1, 2 or 3. Callers add,
 * count, read, delete and reorder entries one list at a time. Any other code makes clear, add,
 * delete and swap_with_next do nothing, getcount return 0 and get return null.
 */
package assays.services;

import java.util.ArrayList;

public final class RequestTechnology
{
  /**
   * Code 3 selects t_list, code 2 m_list and code 1 b_list.
   */
  ArrayList<TechnologyParameter> t_list = new ArrayList<TechnologyParameter>();
  ArrayList<TechnologyParameter> m_list = new ArrayList<TechnologyParameter>();
  ArrayList<TechnologyParameter> b_list = new ArrayList<TechnologyParameter>();
  String email = null;
  String technology_name = null;

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String value)
  {
    email = value;
  }

  public String getTechnologyName()
  {
    return technology_name;
  }

  public void setTechnologyName(String value)
  {
    technology_name = value;
  }

  public void clear(int listType)
  {
    if (listType == 1)
      b_list.clear();
    if (listType == 2)
      m_list.clear();
    if (listType == 3)
      t_list.clear();
  }

  public void add(TechnologyParameter parameter, int listType)
  {
    // Only an empty string is replaced with the long name, and a null short or upload name stays
    // null. The caller's object is changed in place before it is stored.
    if ( "".equals( parameter.param_name_short ) )
      parameter.param_name_short = parameter.param_name_long;
    if ( "".equals( parameter.param_name_upload ) )
      parameter.param_name_upload = parameter.param_name_long;
    if (listType == 1)
      b_list.add(parameter);
    if (listType == 2)
      m_list.add(parameter);
    if (listType == 3)
      t_list.add(parameter);
  }

  public int getcount(int listType)
  {
    int count = 0;
    switch (listType)
    {
      case 1: if (b_list != null)
                              count = b_list.size();
                              break;
      case 2: if (m_list != null)
                              count = m_list.size();
                              break;
      case 3: if (t_list != null)
                              count = t_list.size();
    }
    return count;
  }

  public TechnologyParameter get(int index, int listType)
  {
    TechnologyParameter parameter = null;
    switch (listType)
    {
      case 1:
        // ArrayList.get throws IndexOutOfBoundsException for an index outside 0 to size-1.
        parameter = b_list.get(index);
        break;
      case 2:
        parameter = m_list.get(index);
        break;
      case 3:
        parameter = t_list.get(index);
    }
    return parameter;
  }

  public void delete(int listType, int index)
  {
    switch (listType)
    {
      case 1:
        // The int argument selects ArrayList.remove(int), which removes by position and moves
        // later entries up by one.
        b_list.remove(index);
        break;
      case 2:
        m_list.remove(index);
        break;
      case 3:
        t_list.remove(index);
    }
  }

  public void swap_with_next(int listType, int row)
  {
    TechnologyParameter obj = null;
    switch (listType)
    {
      case 1:
        // set returns the element it replaced, so the two calls swap the neighbours. For [A,B,C]
        // and row 0, set(1,A) returns B and set(0,B) gives [B,A,C]. row must be below size-1, or
        // the first set throws and the list is left unchanged.
        obj = b_list.set(row + 1, b_list.get(row));
        b_list.set(row, obj);
        break;
      case 2:
        obj = m_list.set(row + 1, m_list.get(row));
        m_list.set(row, obj);
        break;
      case 3:
        obj = t_list.set(row + 1, t_list.get(row));
        t_list.set(row, obj);
    }
  }
}
