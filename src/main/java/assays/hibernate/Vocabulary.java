/*
 * Keeps a vocabulary of numbered terms in one string, contents, where each entry is an id, a type
 * and a value, and reads or edits it by scanning that string with indexOf rather than holding
 * parsed objects. The scans walk entries in stored order, so that order is the display order, and
 * shiftUp and shiftDown change it by swapping neighbouring entries. Lookups, list builders and the
 * HTML renderers (table rows, select options, radio buttons) reparse contents on each call, and
 * the editing methods rebuild the string by concatenation. The id-driven scans stop at the end of
 * the string or at an entry whose id is empty.
 */
package assays.hibernate;

import assays.com.Util;

import java.util.ArrayList;
import java.util.List;

public final class Vocabulary extends TechnologyPersistent {
  // Entries are stored as "id\ntype\nvalue\r", one after another.
  private String contents;
  private String longName;

  public String getContents() {
    return contents;
  }
  public String getLongName() {
    return longName;
  }

  /**
   * Skips each entry's id and type fields and compares only the value, as an exact, case-sensitive
   * match.
   */
  public boolean existsValue(String key) {
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      // end > start holds while a non-empty id is found; indexOf returning -1 at the end of the
      // string, or an empty id, ends the scan.
      while(end > start) {
        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);
        if(contents.substring(start, end).equals(key)) {
          return true;
        }
        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }

    return false;
  }

  /**
   * Returns the id of the first entry whose value equals key exactly, or "0" when none matches.
   */
  public String getIdByValue(String key) {
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        // Remember the id bounds before start and end move on to the type and value fields.
        int idStart = start;
        int idEnd = end;

        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);
        if(contents.substring(start, end).equals(key)) {
          return contents.substring(idStart, idEnd);
        }
        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return "0";
  }

  /**
   * Prefix lookup that accepts only an unambiguous hit: the id is returned when exactly one value
   * starts with key, and "0" when none or several do. key must not be null, since its length is
   * read first.
   */
  public String findIdByValue(String key) {
    int size = key.length();
    boolean found = false;
    String id = "0";
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        int idStart = start;
        int idEnd = end;

        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);
        // Example: values Liver, Lung and Lymph with key "Li" match only Liver and return its id;
        // key "L" matches Liver and then Lung, which returns "0" at the second hit. A value
        // shorter than key fails the end >= matchEnd test before substring is called.
        int matchEnd = start + size;
        if(end >= matchEnd &&
           contents.substring(start, matchEnd).equals(key)) {
          if(found) {
            return "0";
          }
          id = contents.substring(idStart, idEnd);
          found = true;
        }
        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return id;
  }

  /**
   * Looks up by id instead; the first entry whose id equals key supplies its value, and null is
   * returned when no id matches.
   */
  public String getValueById(String key) {
    String result = null;
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        if(contents.substring(start, end).equals(key)) {
          start = end + 1;
          end = contents.indexOf('\n', start);

          start = end + 1;
          end = contents.indexOf('\r', start);
          return contents.substring(start, end);
        }
        // On a miss, jump straight to the '\r' ending this entry, skipping type and value
        // together, then find the next id.
        start = end + 1;
        end = contents.indexOf('\r', start);

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return result;
  }

  /**
   * Swaps the entry with id key with the one before it; prevStart holds the start of the previous
   * entry during the scan. The first entry, or an unknown id, leaves contents unchanged.
   */
  public void shiftUp(String key) {
    if(contents != null) {
      int start = 0;
      int prevStart = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        if(contents.substring(start, end).equals(key)) {
          if(start > 0) {
            int rowStart = start;
            start = end + 1;
            end = contents.indexOf('\r', start);
            // Example: "1\n0\nA\r2\n0\nB\r" with key "2" gives prevStart 0, rowStart 6 and end 11,
            // and the rebuild yields "2\n0\nB\r1\n0\nA\r".
            contents = contents.substring(0, prevStart) +
                contents.substring(rowStart, end + 1) +
                contents.substring(prevStart, rowStart) +
                contents.substring(end + 1);
          }

          return;
        }
        prevStart = start;
        start = end + 1;
        end = contents.indexOf('\r', start);

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return;
  }

  /**
   * Swaps the entry with id key with the one after it; when it is the last entry, indexOf for the
   * next '\r' returns -1 and nothing changes.
   */
  public void shiftDown(String key) {
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        if(contents.substring(start, end).equals(key)) {
          int rowStart = start;
          start = end + 1;
          end = contents.indexOf('\r', start);

          start = end + 1;
          // nextStart marks where the following entry begins, one past this entry's '\r'.
          int nextStart = start;
          end = contents.indexOf('\r', start);
          if(end > start) {
            contents = contents.substring(0, rowStart) +
                contents.substring(nextStart, end + 1) +
                contents.substring(rowStart, nextStart) +
                contents.substring(end + 1);
          }

          return;
        }
        start = end + 1;
        end = contents.indexOf('\r', start);

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return;
  }

  /**
   * Renders one table row per entry with alternating son/soff stripe classes: the value through
   * Util.getHTMLString, an edit link when canEdit, an up link except on the first entry and a down
   * link except on the last. Links carry getId() and the entry id as query parameters for jspRef.
   */
  public String getTableView(String jspRef, boolean canEdit) {
    StringBuffer sb = new StringBuffer();
    sb.append("<tbody>");

    if(contents != null) {
      boolean stripOn = true;
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        String currStripe = stripOn ? "son" : "soff";
        stripOn = !stripOn;

        int rowStart = start;
        String key = contents.substring(start, end);
        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);
        String value = contents.substring(start, end);

        sb.append("<tr class=\"").append(currStripe).append("\"><td>").
            append(Util.getHTMLString(value)).append("</td><td>");
        if(canEdit) {
          sb.append("<a HREF=\"").append(jspRef).
              append("?tabId=").append(getId()).
              append("&objId=").append(key).append("\">").
              append("<img border=\"0\" src=\"./images/edit_a.gif\"").
              append(" onmouseover=\"this.src='./images/edit_b.gif'\"").
              append(" onmouseout=\"this.src='./images/edit_a.gif'\"").
              append(" title=\"edit\" alt=\"\"></a>");
        }
        else {
          sb.append("&nbsp;");
        }

        sb.append("</td><td>");
        // rowStart is 0 only for the first entry, which gets no up link.
        if(rowStart > 0) {
          sb.append("<a HREF=\"").append(jspRef).
              append("?upId=").append(getId()).
              append("&objId=").append(key).
              append("&aname=").append(getVisibleName()).
              append("\">").
              append("<img border=\"0\" src=\"./images/up_10.gif\"").
              append(" title=\"up\" alt=\"\"></a>");
        }
        else {
          sb.append("&nbsp;");
        }
        sb.append("</td><td>");
        // Advancing to the next id here both decides the down link and sets up the next loop pass;
        // end > start fails after the last entry.
        start = end + 1;
        end = contents.indexOf('\n', start);
        if(end > start) {
          sb.append("<a HREF=\"").append(jspRef).
              append("?downId=").append(getId()).
              append("&objId=").append(key).
              append("&aname=").append(getVisibleName()).
              append("\">").
              append("<img border=\"0\" src=\"./images/down_10.gif\"").
              append(" title=\"down\" alt=\"\"></a>");
        }
        else {
          sb.append("&nbsp;");
        }
        sb.append("</td></tr>");
      }
    }

    sb.append("</tbody>");
    return sb.toString();
  }


  /**
   * Same rows as getTableView but with the edit cell first: an editable row calls the page script
   * goEdit with the table and entry ids, otherwise a disabled anchor shows the edit image.
   */
  public String getTableView1(String jspRef, boolean canEdit) {
    StringBuffer sb = new StringBuffer();
    sb.append("<tbody>");

    if(contents != null) {
      boolean stripOn = true;
      int start = 0;
      int end = contents.indexOf('\n');
      while (end > start) {
        String currStripe = stripOn ? "son" : "soff";
        stripOn = !stripOn;

        int rowStart = start;
        String key = contents.substring(start, end);
        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);
        String value = contents.substring(start, end);

        sb.append("<tr class=\"").append(currStripe).append("\"><td>");

        if (canEdit) {
          sb.append("<a onclick=\"goEdit('").append(getId()).append("','").
              append(key).append("')\"> ").
              append("<img border=\"0\" src=\"./images/edit_a.gif\" " +
                     "onmouseover=\"In2(this)\" " +
                     "onmouseout=\"Out2(this)\"").
              append("title=\"edit\" alt=\"\"/></a>");
        }
        else {
          sb.append("<a disabled>").
              append("<img border=\"0\" " +
                     "src=\"./images/edit_a.gif\"></a>");
        }

        sb.append("</td><td>").append(Util.getHTMLString(value)).
            append("</td><td>");

        if (rowStart > 0) {
          sb.append("<a HREF=\"").append(jspRef).
              append("?upId=").append(getId()).
              append("&objId=").append(key).
              append("&aname=").append(getVisibleName()).
              append("\">").
              append("<img border=\"0\" src=\"./images/up_10.gif\"").
              append(" title=\"up\" alt=\"\"></a>");
        }
        else {
          sb.append("&nbsp;");
        }
        sb.append("</td><td>");
        start = end + 1;
        end = contents.indexOf('\n', start);
        if (end > start) {
          sb.append("<a HREF=\"").append(jspRef).
              append("?downId=").append(getId()).
              append("&objId=").append(key).
              append("&aname=").append(getVisibleName()).
              append("\">").
              append("<img border=\"0\" src=\"./images/down_10.gif\"").
              append(" title=\"down\" alt=\"\"></a>");
        }
        else {
          sb.append("&nbsp;");
        }
        sb.append("</td></tr>");
      }
    }
    sb.append("</tbody>");

    return sb.toString();
  }

  /**
   * Builds select options in stored order, with the entry id as option value and the value through
   * Util.getHTMLString as label; the entry whose id equals objId is marked selected.
   */
  public String getObjectPrompter(String objId) {
    StringBuffer sb = new StringBuffer();

    // A leading option with an empty value and the text from MetadataManager.getString comes
    // first, so no entry is chosen unless objId matches an id.
    sb.append("<option value=\"\">").
        append(MetadataManager.getString("-selval-")).append("</option>");

    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        String key = contents.substring(start, end);
        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);

        if(key.equals(objId)) {
          sb.append("<option selected value=\"");
        }
        else {
          sb.append("<option value=\"");
        }
        sb.append(key).append("\">").
            append(Util.getHTMLString(contents.substring(start, end))).
            append("</option>");

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return sb.toString();
  }

  /**
   * Maps styleLevel to extra input attributes: below 1 none, 1 a disabled input on one fixed
   * background, 2 disabled on another, and 3 or more an enabled input with a third background.
   */
  private String getFigureBackgr(int styleLevel) {
    String myBackgr = styleLevel < 1 ? "":
        styleLevel < 2 ? " disabled style=\"background-color:#FFFFFF;\"" :
        styleLevel < 3 ? " disabled style=\"background-color:#E5EAF0;\"" :
                         " style=\"background-color:#F0C0C0;\""
        ;
    return myBackgr;
  }

  /**
   * Radio-button form of the prompter: every entry becomes a button named fieldName with its id as
   * value, checked when the id equals objId, and all share the attributes from getFigureBackgr. No
   * empty choice is added.
   */
  public String getObjectPrompter(String objId, String fieldName,
                                  int styleLevel) {
    StringBuffer sb = new StringBuffer();

    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        String key = contents.substring(start, end);
        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);

        sb.append("<nobr><input type=\"radio\" name=\"")
            .append(fieldName).append("\" value=\"").append(key).append("\"");
        if(key.equals(objId)) {
          sb.append(" checked");
        }
        sb.append(getFigureBackgr(styleLevel))
            .append("/>")
            .append(Util.getHTMLString(contents.substring(start, end)))
            .append("</nobr> &nbsp;");

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return sb.toString();
  }

  /**
   * Values come back through Util.getHTMLString in stored order; getKeyList returns the matching
   * ids unchanged in the same order.
   */
  public List getValueList() {
    ArrayList values = new ArrayList(getEntryCount());
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);

        values.add(Util.getHTMLString(contents.substring(start, end)));

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return values;
  }

  public List getKeyList() {
    ArrayList keys = new ArrayList(getEntryCount());
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        keys.add(contents.substring(start, end));

        start = end + 1;
        end = contents.indexOf('\n', start);

        start = end + 1;
        end = contents.indexOf('\r', start);

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return keys;
  }

  /**
   * Counts '\r' terminators, one per entry; a '\r' directly at the scan position, including at
   * index 0, stops the count.
   */
  public int getEntryCount() {
    int result = 0;
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\r');
      while(end > start) {
        ++result;

        start = end + 1;
        end = contents.indexOf('\r', start);
      }
    }
    return result;
  }

  /**
   * Returns one more than the largest id as read by Util.getIntegerValue, so ids 1, 5 and 3 give
   * "6" and an empty vocabulary gives "1".
   */
  public String getFreeId() {
    int result = 0;
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        int current =
            Util.getIntegerValue(contents.substring(start, end));
        if(current > result) {
          result = current;
        }
        start = end + 1;
        end = contents.indexOf('\r', start);

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return String.valueOf(result + 1);
  }

  /**
   * Appends a new entry with a fresh id from getFreeId and type "0". value is stored as given and
   * must not contain '\r', which ends an entry.
   */
  public void addValue(String value) {
    String key = getFreeId();
    if(contents != null) {
      contents = contents + key + "\n0\n" + value + '\r';
    }
    else {
      contents = key + "\n0\n" + value + '\r';
    }
    return;
  }

  /**
   * Like addValue but with a caller-chosen id; no duplicate check is made, and id lookups then
   * stop at the first entry carrying it.
   */
  public void addValueAndId(String key, String value) {
    if(contents != null) {
      contents = contents + key + "\n0\n" + value + '\r';
    }
    else {
      contents = key + "\n0\n" + value + '\r';
    }
    return;
  }

  /**
   * Replaces the value of the first entry with id key, keeping its id and type; an unknown id
   * changes nothing.
   */
  public void updateValue(String key, String value) {
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        if(contents.substring(start, end).equals(key)) {
          start = end + 1;
          end = contents.indexOf('\n', start);

          start = end + 1;
          end = contents.indexOf('\r', start);
          // substring(end) starts at the entry's '\r', so the terminator survives the splice.
          contents = contents.substring(0, start) + value +
                     contents.substring(end);
          return;
        }
        start = end + 1;
        end = contents.indexOf('\r', start);

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return;
  }

  public void deleteValue(String key) {
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        if(contents.substring(start, end).equals(key)) {
          // end now points one past this entry's '\r', so the splice removes the whole entry.
          end = contents.indexOf('\r', end + 1) + 1;
          if(start == 0) {
            if(end < contents.length()) {
              contents = contents.substring(end);
            }
            else {
              // Deleting the only entry leaves contents null rather than empty, which every reader
              // treats as no entries.
              contents = null;
            }
          }
          else if(end < contents.length()) {
            contents = contents.substring(0, start) + contents.substring(end);
          }
          else {
            contents = contents.substring(0, start);
          }
          return;
        }
        start = end + 1;
        end = contents.indexOf('\r', start);

        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return;
  }

  /**
   * Select options limited to entries whose type field equals type, after a leading empty choice;
   * type and objId must not be null since equals is called on them.
   */
  public String getBookForType(String type, String objId) {
    StringBuffer sb = new StringBuffer();
    sb.append("<option value=\"\">").
        append(MetadataManager.getString("-selval-")).
        append("</option>");
    if(contents != null) {
      int start = 0;
      int end = contents.indexOf('\n');
      while(end > start) {
        String key = contents.substring(start, end);
        start = end + 1;
        end = contents.indexOf('\n', start);

        // Unlike the other scans, the type field is captured here so entries can be filtered on
        // it.
        String typeKey = contents.substring(start, end);
        start = end + 1;
        end = contents.indexOf('\r', start);
        if(type.equals(typeKey)) {
          if(objId.equals(key)) {
            sb.append("<option selected value='");
          }
          else {
            sb.append("<option value='");
          }
          sb.append(key).append("'>").
              append(Util.getHTMLString(contents.substring(start, end))).
              append("</option>");
        }
        start = end + 1;
        end = contents.indexOf('\n', start);
      }
    }
    return sb.toString();
  }

  /**
   * The string must already follow the id, type, value layout that every scan expects.
   */
  public void setContents(String val) {
    contents = val;
  }
  public void setLongName(String val) {
    longName = val;
  }
}
