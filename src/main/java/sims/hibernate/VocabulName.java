package sims.hibernate;

import assays.com.Util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The field names of the SIMS objects that take their values from a vocabulary (VT) or from an
 * Identificy list (IVT), read from the SIMS conf/systemConst.xml:
 *
 *   <SimsConstants version="1.0">
 *     <Vocabularies> <Vocabulary field="..."/> ... </Vocabularies>
 *     <Identificies> <Identificy field="..."/> ... </Identificies>
 *   </SimsConstants>
 *
 * Fields are numbered from 1 in file order. Until the file is read both counts are 0.
 */
public final class VocabulName {

  private static String[] vocabularyFields = new String[0];
  private static String[] identificyFields = new String[0];

  /**
   * Returns 0 when the file was read, 1 otherwise; on error the earlier names stay.
   */
  public static int processConstants(File systemConst) {
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(systemConst);

      Element root = doc.getDocumentElement();
      root.normalize();
      String[] vocabularies = getFields(root, "Vocabulary");
      String[] identificies = getFields(root, "Identificy");
      vocabularyFields = vocabularies;
      identificyFields = identificies;
    }
    catch (Exception e) {
      Util.writeLog("SIMS system constants:", e.getMessage(), systemConst.getPath());
      return 1;
    }
    return 0;
  }

  private static String[] getFields(Element root, String tagName) {
    NodeList nodeLst = root.getElementsByTagName(tagName);
    String[] fields = new String[nodeLst.getLength()];
    for (int i = 0; i < fields.length; i++) {
      fields[i] = ((Element)nodeLst.item(i)).getAttribute("field");
    }
    return fields;
  }

  public static int getVocabularyCount() {
    return vocabularyFields.length;
  }

  /**
   * num runs from 1 to getVocabularyCount().
   */
  public static String getFieldNameVT(int num) {
    return vocabularyFields[num - 1];
  }

  public static int getIdentificyCount() {
    return identificyFields.length;
  }

  /**
   * num runs from 1 to getIdentificyCount().
   */
  public static String getFieldNameIVT(int num) {
    return identificyFields[num - 1];
  }

}
