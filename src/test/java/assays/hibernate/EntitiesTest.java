package assays.hibernate;

import static assays.TestWebapp.form;
import static assays.TestWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.com.UserHttpSession;
import assays.pri.WebappConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

/**
 * The assay factory of WebappConfig on PostgreSQL: a view, a group and an assay with a custom
 * column, a pending task and a pending export are saved, read and deleted through
 * UserHttpSession as the pages use it, and the plain SQL of 007_solsalia reads the same rows.
 */
public class EntitiesTest {

  private static Object first(Session ses, String hql, Object value) {
    return ses.createQuery(hql).setParameter(0, value).uniqueResult();
  }

  @Test
  public void viewGroupAssayAndPendingRowsThroughTheSession() throws Exception {
    String n = String.valueOf(System.nanoTime());
    UserHttpSession s = TestWebapp.logIn("ent" + n, "pw");

    // a technology with one string parameter in custom column 1 (view), 2 (group), 63 (assay)
    s.openHibSession();
    assertEquals(0, s.addTechnology(request("visname", "tech" + n, "idPrefix", "T" + n,
        "ftpDir", "tech" + n, "useIdGener", "0", "showViewB", "1")));
    Session ses = WebappConfig.getAssaySessionFactory().openSession();
    Technology techn = (Technology) first(ses, "from Technology t where t.visibleName = ?",
        "tech" + n);
    Transaction tx = ses.beginTransaction();
    ParameterGroup group = new ParameterGroup();
    group.setVisibleName("pg" + n);
    group.setShortName("pg");
    ses.save(group);
    ParameterType type = new ParameterType();
    type.setTechnology(techn);
    type.setVisibleName("pt" + n);
    type.setBaseType(new Integer(AssayTypeName.STRING));
    ses.save(type);
    Parameter param = new Parameter();
    param.setTechnology(techn);
    param.setVisibleName("p" + n);
    param.setParameterGroup(group);
    param.setParameterType(type);
    param.setViewColumnName("F001");
    param.setStgrColumnName("F002");
    param.setAssayColumnName("F063");
    ses.save(param);
    tx.commit();
    ses.close();

    s.openHibSession();
    s.setCurrentTechnology(techn.getId().toString());
    s.openHibSession();
    assertEquals(0, s.addDataType(request("visname", "dt" + n), techn));

    s.openHibSession();
    s.newProtocolFileString(0, null, null);
    s.newDataFileString(0, null, null);
    assertEquals(0, s.addStudyView(form(s, "stgrId", "view" + n, "identif", "1",
        "identifStringUser", "V-" + n, "F001", "view value")));
    Long viewId = s.getCurrentStudyViewId();

    s.openHibSession();
    s.newProtocolFileString(1, null, null);
    s.newDataFileString(1, null, null);
    assertEquals(0, s.addStudyGroup(form(s, "stgrId", "group" + n, "identif", "1",
        "identifStringUser", "G-" + n, "F002", "group value")));
    Long groupId = s.getCurrentStudyGroupId();

    s.openHibSession();
    s.setCurrentStudyGroup(groupId.toString());
    s.newProtocolFileString(2, null, null);
    s.newDataFileString(2, null, null);
    assertEquals(0, s.addAssay(form(s, "assayId", "assay" + n, "identif", "1",
        "identifString", Assay.makeIdentifString("G-" + n, 1), "F063", "assay value"), false));
    Long assayId = s.getCurrentAssayId();

    // a pending task and a pending export on the assay
    s.openHibSession();
    s.setCurrentAssay(assayId.toString());
    Assay assay = s.getCurrentAssay();
    PendingTask task = new PendingTask();
    task.setTaskType(new Long(0));
    task.setFromFile("from" + n);
    task.setToFile("to" + n);
    s.addPendingTask(task, assay, 2);
    assay.setPendingX(new Integer(1));
    assay.setExportStatus(new Integer(1000));
    assertTrue(s.updatePersistent(assay));
    s.openHibSession();
    PendingExport export = new PendingExport();
    export.setAssay(assay);
    export.setStudyGroup(assay.getStudyGroup());
    export.setAssayName(assay.getVisibleName());
    export.setExportType(new Long(0));
    export.setProcessingStatus(new Long(1000));
    export.setIsTopLevel(new Long(1));
    export.setTransferName("xyz_" + n);
    Long exportId = s.addPendingExport(export);

    // read back through the session
    s.openHibSession();
    s.setCurrentStudyView(viewId.toString());
    assertEquals("view value", s.getCurrentStudyView().getF001());
    assertEquals(1, s.getAllViewsCount(techn.getId()));
    s.setCurrentAssay(assayId.toString());
    assertEquals("assay value", s.getCurrentAssay().getF063());
    StudyGroup readGroup = s.getCurrentStudyGroup();
    assertEquals("group value", readGroup.getF002());
    assertEquals(1, readGroup.getAssays().size());
    assertEquals(1, s.getAllAssays(techn.getId(), null, groupId, -1).size());

    // the plain SQL of 007_solsalia on the same rows
    Map<String, String> web = TestWebapp.readParams();
    Connection c = DriverManager.getConnection(web.get("assay.url"), web.get("assay.username"),
        web.get("assay.password"));
    try {
      Statement st = c.createStatement();
      ResultSet r = st.executeQuery("SELECT sysid, export_id, processing_status, is_top_level, data_file_directory, export_metadata_directory,"
          + "export_metadata_files, study_group_name, study_group_id,email_for_feedback,previous_processing_status, view_id, view_name FROM pending_exports WHERE (is_top_level > 0) AND (export_id = " + exportId + ")");
      assertTrue(r.next());
      assertEquals(groupId.longValue(), r.getLong("study_group_id"));
      r = st.executeQuery("SELECT DISTINCT sysid, assay_id, assay_name,previous_processing_status FROM pending_exports WHERE (processing_status < 2000) AND (export_id =" + exportId + ") AND (study_group_id =" + groupId + ")");
      assertTrue(r.next());
      assertEquals("assay" + n, r.getString("assay_name"));
      r = st.executeQuery("SELECT sysid,data_files,protocol_files,view_name FROM views WHERE sysid = " + viewId);
      assertTrue(r.next());
      assertEquals("view" + n, r.getString("view_name"));
      r = st.executeQuery("SELECT sysid,data_files,protocol_files,sg_name FROM study_groups WHERE sysid = " + groupId);
      assertTrue(r.next());
      assertEquals("group" + n, r.getString("sg_name"));
      r = st.executeQuery("SELECT sysid,data_files,protocol_files,assay_name FROM assays WHERE sysid = " + assayId);
      assertTrue(r.next());
      assertEquals("assay" + n, r.getString("assay_name"));
      r = st.executeQuery("SELECT sysid FROM data_types WHERE technology = " + techn.getId());
      assertTrue(r.next());
      r = st.executeQuery("SELECT sysid,file_extension FROM data_types WHERE sysid =" + r.getLong("sysid"));
      assertTrue(r.next());
    }
    finally {
      c.close();
    }

    // delete through the session: the assay takes its pending task and export with it
    s.openHibSession();
    s.setCurrentAssay(assayId.toString());
    s.newProtocolFileString(2, s.getCurrentAssay().getProtocolFiles(), assayId);
    s.newDataFileString(2, s.getCurrentAssay().getDataFiles(), assayId);
    assertEquals(0, s.deleteAssay(assayId.toString()));
    s.openHibSession();
    s.setCurrentStudyGroup(groupId.toString());
    s.newProtocolFileString(1, null, groupId);
    s.newDataFileString(1, null, groupId);
    assertEquals(0, s.deleteStudyGroup(groupId.toString()));
    s.openHibSession();
    s.setCurrentStudyView(viewId.toString());
    s.newProtocolFileString(0, null, viewId);
    s.newDataFileString(0, null, viewId);
    assertEquals(0, s.deleteStudyView(viewId.toString()));

    ses = WebappConfig.getAssaySessionFactory().openSession();
    assertNull(ses.get(Assay.class, assayId));
    assertNull(ses.get(StudyGroup.class, groupId));
    assertNull(ses.get(StudyView.class, viewId));
    assertNull(ses.get(PendingTask.class, task.getId()));
    assertNull(ses.get(PendingExport.class, exportId));
    ses.close();
  }
}
