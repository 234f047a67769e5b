/*
 * Builds the HTML markup for one editable table row that describes a technology parameter and
 * returns it as a string for the caller to place in a table. createRow reads the parameter's
 * public fields and turns each one into a text input, select or checkbox. The name and id of each
 * control end in the row index and the b_m_t value. The free-text values pass through
 * escapeAttribute, and the select options come from the session's prompter calls.
 */
package assays.services;

import assays.com.UserHttpSession;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;

public final class FieldRow
{
  public static String createRow(int i,
                                 int b_m_t,
                                 int rows_in_total,
                                 TechnologyParameter t_parameter,
                                 UserHttpSession uSession)
         throws Exception
  {
    String val_param_name_long		= t_parameter.param_name_long;
    Long val_param_group		= t_parameter.param_group;
    String val_param_name_short		= t_parameter.param_name_short;
    String val_param_name_upload	= t_parameter.param_name_upload;
    Long val_param_type			= t_parameter.param_type;

    String t1, t2, t3, t4, t5, t6;
    // Names and ids take the form param_name_long_<i>_<b_m_t>, so i=2 and b_m_t=1 give
    // param_name_long_2_1, and each row of each block gets its own control names.
    t1 = "  <input name=\"param_name_long_"+i+"_"+b_m_t+"\" id=\"param_name_long_"+i+"_"+b_m_t+"\" value=\""+escapeAttribute(val_param_name_long)+"\"";
    // The long name field is shaded F0C0C0 when the value is null or empty and white otherwise,
    // which marks a missing long name on the page.
    t1 += " style=\"background-color:#"+(val_param_name_long!=null&&!val_param_name_long.equals("")?"FFFFFF":"F0C0C0")+"\"";
    t1 += " onChange=\"changeBackgroundColor(this)\" />";
    t2 = "  <input name=\"param_name_short_"+i+"_"+b_m_t+"\" id=\"param_name_short_"+i+"_"+b_m_t+"\" value=\""+escapeAttribute(val_param_name_short)+"\" />";
    t3 = "  <input name=\"param_name_upload_"+i+"_"+b_m_t+"\" id=\"param_name_upload_"+i+"_"+b_m_t+"\" value=\""+escapeAttribute(val_param_name_upload)+"\" />";
    t4 = "  <select name=\"param_group_"+i+"_"+b_m_t+"\" id=\"param_group_"+i+"_"+b_m_t+"\">"+"  "+uSession.getObjectPrompter(ParameterGroup.class, val_param_group)+" </select>";
    String p_string = uSession.getObjectPrompterForTechnologyAll( ParameterType.class, val_param_type );
    // The TABLE option with value 9999 is marked selected when the type is 9999, or when the type
    // is non-null and the prompter output contains no "<option selected " text. A type that the
    // prompter does not select therefore falls back to TABLE, while a null type leaves TABLE
    // unselected.
    t5 = "  <select name=\"param_type_"+i+"_"+b_m_t+"\" id=\"param_type_"+i+"_"+b_m_t+
               "\">"+"  "+p_string+
               (val_param_type != null && (val_param_type.longValue() == 9999L || p_string.indexOf( "<option selected " ) < 0) ?
               "<option selected value=\"9999\">TABLE </select>"
               :
               "<option value=\"9999\">TABLE </select>");

    // Each checkbox uses its own name as its value and gets CHECKED only when the field equals
    // exactly 1. The intValue calls require is_required and show_in_filter to be non-null.
    String obj = "is_required_"+i+"_"+b_m_t;
    t6 = "  <input type=\"checkbox\" value=\""+obj+"\" name=\""+obj+"\" id=\""+obj+"\"";
    if (t_parameter.is_required.intValue() == 1)
      t6 = t6 + " CHECKED";
    t6 = t6 + "/>";
    obj = "show_in_filter_"+i+"_"+b_m_t;
    String t7 = "  <input type=\"checkbox\" value=\""+obj+"\" name=\""+obj+"\" id=\""+obj+"\"";
    if (t_parameter.show_in_filter.intValue() == 1)
      t7 = t7 + " CHECKED";
    t7 = t7 + "/>";
    obj = "delete_"+i+"_"+b_m_t;
    // The Delete button has a row-specific name but no id.
    String t8 = "  <input type=\"submit\" value=\"Delete\" name=\""+obj+"\" />";
    StringBuffer row = new StringBuffer();

    row.append("<tr>\n  <td>\n    ");
    row.append(t1);
    row.append("\n  </td>\n  <td>\n    ");
    row.append(t2);
    row.append("\n  </td>\n  <td>\n    ");
    row.append(t3);
    row.append("\n  </td>\n  <td>\n    ");
    row.append(t4);
    row.append("\n  </td>\n  <td>\n    ");
    row.append(t5);
    row.append("\n  </td>\n  <td>\n    ");
    row.append(t6);
    row.append("\n  </td>\n  <td>\n    ");
    row.append(t7);
    row.append("\n  </td>\n  <td>\n    ");
    row.append(t8);
    row.append("\n  </td>\n  <td>\n    ");

    // The down arrow appears only before the last row and the up arrow only after the first. With
    // rows_in_total=3, row 0 gets only down, row 1 gets both and row 2 gets only up. These names
    // put b_m_t before i, for example down_1_0.
    if (i < rows_in_total-1)
        row.append("<input type=\"image\" src=\"./images/down_10.gif\" value=\"Down\" name=\"down_"+b_m_t+"_"+i+"\" id=\"down_"+b_m_t+"_"+i+"\">");
    row.append("\n  </td>\n  <td>\n    ");
    if (i > 0)
        row.append("<input type=\"image\" src=\"./images/up_10.gif\" value=\"Up\" name=\"up_"+b_m_t+"_"+i+"\" id=\"up_"+b_m_t+"_"+i+"\">");
    row.append("  </td>\n </tr>");

    return row.toString();
  }

  // Escapes a value for use inside a double-quoted HTML attribute
  private static String escapeAttribute(String value)
  {
    // String.valueOf turns a null value into the text "null", so a null field is shown as that
    // word and does not throw.
    String s = String.valueOf(value);
    // The ampersand is replaced first so that the entities added afterwards are not escaped a
    // second time. For example, a"b becomes a&quot;b, not a&amp;quot;b.
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

}
