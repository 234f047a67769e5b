/*
 * Writes a DOM element tree to a DataOutputStream as tab-separated text, where elements with a
 * non-empty name attribute supply a column title and a value. printElement turns each top-level
 * child into a table: findMinLevel and levelsReview first work out, per tag name, how many
 * trailing values a repeating element owns. The walk then collects values, pops stale ones when a
 * tag recurs and closes a row when the parent of a minElement element finishes. printPlanar
 * instead writes one name and value line per named element. All state is static and shared by
 * every instance.
 */
package assays.export;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TSV {

  /**
   * Per tag name, the number of named children an element of that name has, later replaced by
   * levelsReview; deleteFromCurrentRow pops that many values.
   */
  static Map<String, Integer> levels = new HashMap<String, Integer>();
  static Map<String, Integer> visited_rm = new HashMap<String, Integer>();

  static Vector<Level> level_visited = new Vector<Level>();

  static Vector<String> element_visited = new Vector<String>();

  static int minLevel = 0;
  static String minElement = "aaa";

  static boolean minVisited = false;
  static boolean stopTitles = false;

  /**
   * Depth at which the next row closes; set to one above minElement's depth, then to 10000 after
   * each row, and not reset at level 0.
   */
  static int rowLevel = 0;

  /**
   * Titles and currentRow collect names and values of the row being built; Row buffers finished
   * rows until the next level-0 flush.
   */
  static Vector<String> Titles = new Vector<String>();
  static Vector<String> Row = new Vector<String>();

  static Vector<String> currentRow = new Vector<String>();

  public TSV(Element el, DataOutputStream dos) throws IOException {
    printElement(el, 0, dos);
  }

  public TSV(Element el, String type, DataOutputStream dos) throws IOException {
    printPlanar(el, 0, dos);
  }

  private static void deleteFromCurrentRow(Element el) {
    int count = 0;

    if (minVisited && element_visited.contains(el.getNodeName())) {
      if (levels.containsKey(el.getNodeName())) {
        count = levels.get(el.getNodeName());
        System.out.println(el.getNodeName() + ":" + count);

        for (int j = 0; j < count; j++) {
          if (currentRow.size() > 0)
            currentRow.remove(currentRow.size() - 1);
        }
      }

    }

  }

  /**
   * Adds levels for each distinct tag name in el's subtree, el included, to val; a subtree holding
   * P (2) and two C elements (1) returns 3.
   */
  private static int getValueCnt(Element el, int val) {
    int currVal = val;
    NodeList tagList = el.getChildNodes();
    int levelValue = 0;

    if (!visited_rm.containsKey(el.getNodeName())) {
      if (levels.get(el.getNodeName()) != null) {
        levelValue = levels.get(el.getNodeName());
      }

      currVal += levelValue;

      visited_rm.put(el.getNodeName(), 0);
    }

    for (int i = 0; i < tagList.getLength(); i++) {
      Element currentEl = (Element) tagList.item(i);
      currVal = getValueCnt(currentEl, currVal);
    }

    return currVal;
  }

  /**
   * Sets each counted child tag's entry to the getValueCnt total of its parent's subtree; the tag
   * name is the key, so the last parent visited decides it.
   */
  private static void levelsReview(Element el) {
    NodeList tagList = el.getChildNodes();

    for (int i = 0; i < tagList.getLength(); i++) {
      Element currentEl = (Element) tagList.item(i);

      visited_rm.clear();

      if (levels.get(currentEl.getNodeName()) != null)
        levels.put(currentEl.getNodeName(), getValueCnt((Element) currentEl
            .getParentNode(), 0));

      levelsReview(currentEl);
    }
  }

  /**
   * Counts named children per element and tracks the deepest level; a named element seen while its
   * level equals that running maximum becomes minElement.
   */
  private static void findMinLevel(Element el, int level) {

    NodeList tagList = el.getChildNodes();
    Element parent = null;
    if (minLevel < level)
      minLevel = level;

    int cnt = 0;

    for (int i = 0; i < tagList.getLength(); i++) {
      Element currentEl = (Element) tagList.item(i);

      if (currentEl.getAttribute("name").length() > 0) {
        parent = (Element) currentEl.getParentNode();
        cnt++;

        if (level == minLevel) {
          minElement = currentEl.getNodeName();
        }
      }
      findMinLevel(currentEl, level + 1);
    }

    if (cnt > 0) {
      levels.put(parent.getNodeName(), cnt);
    }
  }

  private static void printElement(Element el, int level, DataOutputStream dos) throws IOException {
    try {

      NodeList tagList = el.getChildNodes();

      for (int i = 0; i < tagList.getLength(); i++) {

        // Every child node is cast to Element, so the tree must hold no text nodes, whitespace
        // included; the exception is printed and rethrown.
        Element currentEl = (Element) tagList.item(i);

        if (levels.get(currentEl.getNodeName()) != null) {
          Level currentLevel = new Level(currentEl.getNodeName(), level);

          if (!level_visited.isEmpty()) {
            Level previousLevel = level_visited.lastElement();
            int removedCount = 0;

            // Moving to a shallower level forgets the names recorded at deeper levels, walking back
            // from the last recorded level and stopping at the first one.
            while (currentLevel.level < previousLevel.level) {
              removedCount++;
              element_visited.remove(previousLevel.name);
              previousLevel = removedCount < level_visited.size() ? level_visited.elementAt(level_visited.size()
                  - 1 - removedCount) : currentLevel;
            }
          }
          level_visited.add(currentLevel);
        }

        // Before each top-level child, rows buffered from the previous one are flushed and levels
        // and minElement are recomputed for this child's subtree.
        if (level == 0) {

          minLevel = 0;
          minElement = "aaa";

          stopTitles = false;

          minVisited = false;

          for (int j = 0; j < Row.size(); j++) {
            dos.writeBytes(Row.elementAt(j));
          }

          Row.clear();

          currentRow.clear();

          Titles.clear();

          levels.clear();

          findMinLevel(currentEl, 0);

          levelsReview(currentEl);

        }

        // Once minElement has been passed, a recurring tag drops its earlier values so the new
        // ones take their place.
        deleteFromCurrentRow(currentEl);

        if (currentEl.getAttribute("name").length() > 0) {
          if (stopTitles == false) {
            Titles.addElement(currentEl.getAttribute("name"));
            Titles.addElement("\t");
          }

          currentRow.addElement(currentEl.getAttribute("value"));
        }

        printElement(currentEl, level + 1, dos);

        // rowLevel becomes one above this depth, so the test below first matches back in the
        // parent's loop, once the parent's subtree is done.
        if (currentEl.getNodeName().equals(minElement)) {
          minVisited = true;
          rowLevel = level - 1;
        }

        if (level == rowLevel && currentRow.size() > 0) {
          if (stopTitles == false) {

            // The header is written straight away on a table's first row while rows wait in Row,
            // so it precedes the data.
            for (int j = 0; j < Titles.size(); j++) {
              dos.writeBytes(Titles.elementAt(j));
            }

            if (Titles.size() > 0)
              dos.writeBytes("\n");
          }

          for (int j = 0; j < currentRow.size(); j++) {
            Row.addElement(currentRow.elementAt(j) + "\t");
          }

          Row.addElement("\n");

          rowLevel = 10000;
          stopTitles = true;
        }

        // After each top-level child its rows are flushed, which also covers the last child; the
        // stats recomputed here are replaced at the next child's start.
        if (level == 0) {
          System.out.println(currentEl.getNodeName());

          minLevel = 0;
          minElement = "aaa";

          stopTitles = false;

          minVisited = false;

          for (int j = 0; j < Row.size(); j++) {
            dos.writeBytes(Row.elementAt(j));
          }

          Row.clear();

          currentRow.clear();

          Titles.clear();

          levels.clear();

          findMinLevel(currentEl, 0);

          levelsReview(currentEl);

        }

        element_visited.add(currentEl.getNodeName());
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  private static void printPlanar(Element el, int level, DataOutputStream dos) throws IOException {
    try {

      System.out.println(" <<<<<<<<<<< PP >>>>>>>>>>>>>>>>>>> ");

      NodeList tagList = el.getChildNodes();

      for (int i = 0; i < tagList.getLength(); i++) {

        Element currentEl = (Element) tagList.item(i);

        if (currentEl.getAttribute("name").length() > 0) {
          dos.writeBytes(currentEl.getAttribute("name"));
          dos.writeBytes("\t");

          dos.writeBytes(currentEl.getAttribute("value"));
          dos.writeBytes("\n");
        }

        printPlanar(currentEl, level + 1, dos);

      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

} /* end public class TSV */
