/*
 * Queues export work as PendingExport records through the user session, for one of three levels
 * picked by the level string: a view, a group or a single assay. A view or group gets a top-level
 * record first, and only when its returned id is positive are child records added for its groups
 * and assays, each carrying that id so the rows form one batch. Every record added in one call
 * shares the transfer name from getTransferName. Both makeFileExport overloads differ only in
 * where the file-export settings string comes from, while makeExportDataMetadata first writes one
 * metadata file per id through AssayExport into the directory checked by exportMetadataFile, then
 * optionally queues records pointing at that file.
 */
package assays.com;

import assays.export.AssayExport;
import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.PendingExport;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.pri.WebappConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public final class TransferExport {

	/**
	 * Prefix for metadata file names; view 12 with confName "cfg.xml" gives "EGA_12_cfg.xml".
	 */
	private static String egaPrefix="EGA_";

	/**
	 * Resolves a file name inside the export metadata directory
	 */
	private static File exportMetadataFile(String name) throws IOException {
		// The name is resolved against the configured directory as given, so it may still contain
		// segments such as "../" at this point.
		File file = new File(WebappConfig.getExportMetadataFileDirectory(), name);
		// Canonicalising "." yields the directory's real path with symlinks and dot segments
		// resolved, so it compares in the same form as the candidate's canonical path.
		String basePath = new File(WebappConfig.getExportMetadataFileDirectory(), ".").getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/metadata2" from passing a prefix
		// test against "/data/metadata".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		// A name like "../x" canonicalises outside the base and is rejected; callers build names
		// from confName, which they receive from their own callers.
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Export file outside metadata directory: " + name);
		}
		return file;
	}

	/**
	 * Generates name for export archive
	 */
	public static String getTransferName() {
		// Current millisecond values have 13 decimal digits.
		String millis = String.valueOf(System.currentTimeMillis());
		// Dropping the first three digits keeps the last ten, so 1700000123456 gives
		// "xyz_0000123456"; names repeat after 10^10 ms, and two calls in the same millisecond
		// return the same name.
		return "xyz_" + millis.substring(3);
	}

	/**
	 * Returns the lowest rights granted on the view and its groups
	 */
	public static int checkViewAccessibility(UserHttpSession userSession, Long viewId) throws Exception {
		// The rights start from the view's owner and owner group, then drop to any group's rights
		// that are lower, so the result is the smallest integer seen; with no groups it is the
		// view's own rights.
		Technology techn = userSession.getCurrentTechnology();
		// The cast expects getObjectById to return a StudyView; a null result fails at
		// vw.getOwner() with a NullPointerException that this method does not catch.
		StudyView vw = (StudyView) userSession.getObjectById(StudyView.class, viewId);
		int vwRights = userSession.getGrantedRights(vw.getOwner(), vw.getOwnerGroup());
		List gList = userSession.getAllGroups(techn.getId(), vw.getId(), 0);
		Iterator groupIterator = gList.iterator();
		while ( groupIterator.hasNext() ) {
			StudyGroup sg = (StudyGroup) groupIterator.next();
			int sgRights = userSession.getGrantedRights(sg);
			if (sgRights < vwRights)
				vwRights = sgRights;
		}
		return vwRights;
	}
	/**
	 * Adding export task for the file export
	 *
	 * @param batchList list of id to be processed
	 *
	 */
	public static boolean makeFileExport(UserHttpSession userSession, String email, String level, List batchList) {
		// Stays false when any exception is thrown; records already added before that point are
		// not removed here.
		boolean rezult=false;
		try {
			// One name for the whole call, shared by every record across all ids in batchList.
			String transferName = getTransferName();
			Technology techn = userSession.getCurrentTechnology();
			AssayUser user = userSession.getCurrentUser();
			// Read once and copied onto every record through setFileExportXML.
			String userSettings = user.getUserSettingsFileExport();
			Long techIdL = techn.getId();
			// Any level other than "view", "group" or "assay" adds nothing and still returns true;
			// a null level throws inside the try and returns false.
			if ( level.equals("view") ) {
				Iterator viewIterator = batchList.iterator();
				while (viewIterator.hasNext()) {
					// Elements must be Long; any other type throws ClassCastException, which is
					// caught and returns false after earlier ids were already queued.
					Long viewId = (Long) viewIterator.next();
					StudyView view = (StudyView) userSession.getObjectById(StudyView.class, viewId);
					PendingExport ape = new PendingExport();

					// Directory paths are taken from the configuration and the session at call
					// time and stored on the record, so later configuration changes do not affect
					// queued rows.
					ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
					ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
					ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
					ape.setExportedBy(userSession.getCurrentUser());
					ape.setExportType(new Long(0));
					ape.setProcessingStatus ( new Long(1000));

					ape.setTechnologyName ( techn.getVisibleName() );
					ape.setStudyView(view);
					ape.setViewName ( view.getVisibleName() );
					ape.setStudyGroup(null);
					ape.setGroupName ( "" );
					ape.setAssay(null);
					ape.setAssayName ( "");

					// A top-level record carries export id 0 and level marker 3 for a view; its
					// children carry the returned id and marker 0.
					ape.setExportId(new Long(0));
					ape.setIsTopLevel(new Long(3));
					ape.setMetadataFiles("");
					ape.setMailForFeedback(email);
					ape.setTransferName ( transferName );
					ape.setFileExportXML( userSettings );

					// Child records are added only when this id is positive, since they point back
					// to it through setExportId.
					Long exportId = userSession.addPendingExport ( ape );
					if ( exportId > 0 ) {
						// Groups of this view in the current technology; the third argument here
						// is -1, while checkViewAccessibility passes 0.
						List sgList = userSession.getAllGroups(techIdL, viewId, -1);
						Iterator sgIterator = sgList.iterator();
						while ( sgIterator.hasNext() ) {
							StudyGroup sg = (StudyGroup) sgIterator.next();
							PendingExport ape1 = new PendingExport();
							ape1.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
							ape1.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
							ape1.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
							ape1.setExportedBy(userSession.getCurrentUser());
							ape1.setExportType(new Long(0));
							ape1.setProcessingStatus ( new Long(1000));

							ape1.setTechnologyName ( techn.getVisibleName() );
							ape1.setStudyView(view);
							ape1.setViewName ( view.getVisibleName() );
							ape1.setStudyGroup(sg);
							ape1.setGroupName ( sg.getVisibleName() );
							ape1.setAssay(null);
							ape1.setAssayName ( "");
							ape1.setMetadataFiles("");
							ape1.setMailForFeedback(email);
							ape1.setExportId(exportId);
							ape1.setIsTopLevel(new Long(0));
							ape1.setTransferName ( transferName );
							ape1.setFileExportXML( userSettings );
							// Each group record is added before its assays, so within a batch a
							// group precedes its own assays in insertion order.
							userSession.addPendingExport ( ape1 );
							List asList = sg.getAssays();
							Iterator asIterator = asList.iterator();
							while ( asIterator.hasNext() ) {
								Assay as = (Assay) asIterator.next();
								// Assays without files get no record, but their group still gets
								// one even when none of its assays qualify.
								if (as.hasFiles()) {
									PendingExport ape2 = new PendingExport();
									ape2.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
									ape2.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
									ape2.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
									ape2.setExportedBy(userSession.getCurrentUser());
									ape2.setExportType(new Long(0));
									ape2.setProcessingStatus ( new Long(1000));

									ape2.setTechnologyName ( techn.getVisibleName() );
									ape2.setStudyView(view);
									ape2.setViewName ( view.getVisibleName() );
									ape2.setStudyGroup(sg);
									ape2.setGroupName ( sg.getVisibleName() );
									ape2.setAssay(as);
									ape2.setAssayName ( as.getVisibleName());
									ape2.setMetadataFiles("");
									ape2.setMailForFeedback(email);
									ape2.setExportId(exportId);
									ape2.setIsTopLevel(new Long(0));
									ape2.setTransferName ( transferName );
									ape2.setFileExportXML( userSettings );
									userSession.addPendingExport ( ape2 );
								}
							}
						}
					}
				}
			} else if ( level.equals("group") ) {
				// Group level: the top-level record has no view and uses marker 2, with one child
				// per assay that has files.
				Iterator sgIterator = batchList.iterator();
				while ( sgIterator.hasNext() ) {
					Long sgId = (Long) sgIterator.next();
					StudyGroup sg = (StudyGroup) userSession.getObjectById(StudyGroup.class, sgId);
					PendingExport ape = new PendingExport();

					ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
					ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
					ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
					ape.setExportedBy(userSession.getCurrentUser());
					ape.setExportType(new Long(0));
					ape.setProcessingStatus ( new Long(1000));

					ape.setTechnologyName ( techn.getVisibleName() );
					ape.setStudyView(null);
					ape.setViewName ( "" );
					ape.setStudyGroup(sg);
					ape.setGroupName ( sg.getVisibleName() );
					ape.setAssay(null);
					ape.setAssayName ( "");
					ape.setExportId(new Long(0));
					ape.setIsTopLevel(new Long(2));
					ape.setMetadataFiles("");
					ape.setMailForFeedback(email);
					ape.setTransferName ( transferName );
					ape.setFileExportXML( userSettings );

					// With a non-positive id the group's assays are not queued and the loop moves
					// to the next id.
					Long exportId = userSession.addPendingExport ( ape );
					if ( exportId > 0 ) {
						List asList = sg.getAssays();
						Iterator asIterator = asList.iterator();
						while ( asIterator.hasNext() ) {
							Assay as = (Assay) asIterator.next();
							if (as.hasFiles()) {
								PendingExport ape1 = new PendingExport();
								ape1.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
								ape1.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
								ape1.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
								ape1.setExportedBy(userSession.getCurrentUser());
								ape1.setExportType(new Long(0));
								ape1.setProcessingStatus ( new Long(1000));

								ape1.setTechnologyName ( techn.getVisibleName() );
								ape1.setStudyView(null);
								ape1.setViewName ( "" );
								ape1.setStudyGroup(sg);
								ape1.setGroupName ( sg.getVisibleName() );
								ape1.setAssay(as);
								ape1.setAssayName ( as.getVisibleName());
								ape1.setMetadataFiles("");
								ape1.setMailForFeedback(email);
								ape1.setExportId(exportId);
								ape1.setIsTopLevel(new Long(0));
								ape1.setTransferName ( transferName );
								ape1.setFileExportXML( userSettings );
								userSession.addPendingExport ( ape1 );
							}
						}
					}
				}
			} else if ( level.equals("assay") ) {
				// Assay level: one standalone record per assay that has files, marker 1 and no
				// children.
				Iterator asIterator = batchList.iterator();
				while ( asIterator.hasNext() ) {
					Long asId = (Long) asIterator.next();
					Assay as = (Assay) userSession.getObjectById(Assay.class, asId);
					// An assay without files is skipped silently, and the method still returns
					// true.
					if (as.hasFiles()) {
						PendingExport ape = new PendingExport();
						ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
						ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
						ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
						ape.setExportedBy(userSession.getCurrentUser());
						ape.setExportType(new Long(0));
						ape.setProcessingStatus ( new Long(1000));

						ape.setTechnologyName ( techn.getVisibleName() );
						ape.setStudyView(null);
						ape.setViewName ( "" );
						ape.setStudyGroup(null);
						ape.setGroupName ( "" );
						ape.setAssay(as);
						ape.setAssayName ( as.getVisibleName());
						ape.setExportId(new Long(0));
						ape.setIsTopLevel(new Long(1));
						ape.setMetadataFiles("");
						ape.setMailForFeedback(email);
						ape.setTransferName ( transferName );
						ape.setFileExportXML( userSettings );

						Long exportId = userSession.addPendingExport ( ape );
						if ( exportId > 0 ) ;
					}
				}
			}

			// Reached once every id is processed, whether or not any record was added.
			rezult=true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rezult;
	}

	/**
	 * Same batching as the overload above, but the settings string is built from four FTP
	 * parameters in the request instead of the user's stored settings; the resulting string,
	 * including the password, is stored on every record through setFileExportXML.
	 */
	public static boolean makeFileExport(UserHttpSession userSession, String email, String level, List batchList, RequestParserAjax request) {
		boolean rezult=false;
		try {
			String transferName = getTransferName();
			Technology techn = userSession.getCurrentTechnology();
			AssayUser user = userSession.getCurrentUser();
			// These values are passed to makeUserSettingsFileExport exactly as getParameter
			// returns them.
			String username = request.getParameter("ftpusername");
			String password = request.getParameter("ftppassword");
			String server = request.getParameter("ftpserver");
			String directory = request.getParameter("ftpdirectory");
			// Built once and shared by every record in this call.
			String userSettings = user.makeUserSettingsFileExport(username, password, server, directory);
			Long techIdL = techn.getId();
			if ( level.equals("view") ) {
				Iterator viewIterator = batchList.iterator();
				while (viewIterator.hasNext()) {
					Long viewId = (Long) viewIterator.next();
					StudyView view = (StudyView) userSession.getObjectById(StudyView.class, viewId);
					PendingExport ape = new PendingExport();

					ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
					ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
					ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
					ape.setExportedBy(userSession.getCurrentUser());
					ape.setExportType(new Long(0));
					ape.setProcessingStatus ( new Long(1000));

					ape.setTechnologyName ( techn.getVisibleName() );
					ape.setStudyView(view);
					ape.setViewName ( view.getVisibleName() );
					ape.setStudyGroup(null);
					ape.setGroupName ( "" );
					ape.setAssay(null);
					ape.setAssayName ( "");

					ape.setExportId(new Long(0));
					ape.setIsTopLevel(new Long(3));
					ape.setMetadataFiles("");
					ape.setMailForFeedback(email);
					ape.setTransferName ( transferName );
					ape.setFileExportXML( userSettings );

					// Same rule as the other overload: groups and assays are queued only when this
					// id is positive.
					Long exportId = userSession.addPendingExport ( ape );
					if ( exportId > 0 ) {
						List sgList = userSession.getAllGroups(techIdL, viewId, -1);
						Iterator sgIterator = sgList.iterator();
						while ( sgIterator.hasNext() ) {
							StudyGroup sg = (StudyGroup) sgIterator.next();
							PendingExport ape1 = new PendingExport();
							ape1.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
							ape1.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
							ape1.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
							ape1.setExportedBy(userSession.getCurrentUser());
							ape1.setExportType(new Long(0));
							ape1.setProcessingStatus ( new Long(1000));

							ape1.setTechnologyName ( techn.getVisibleName() );
							ape1.setStudyView(view);
							ape1.setViewName ( view.getVisibleName() );
							ape1.setStudyGroup(sg);
							ape1.setGroupName ( sg.getVisibleName() );
							ape1.setAssay(null);
							ape1.setAssayName ( "");
							ape1.setMetadataFiles("");
							ape1.setMailForFeedback(email);
							ape1.setExportId(exportId);
							ape1.setIsTopLevel(new Long(0));
							ape1.setTransferName ( transferName );
							ape1.setFileExportXML( userSettings );
							// Group record first, then its assays that have files, each pointing
							// to the view's export id.
							userSession.addPendingExport ( ape1 );
							List asList = sg.getAssays();
							Iterator asIterator = asList.iterator();
							while ( asIterator.hasNext() ) {
								Assay as = (Assay) asIterator.next();
								if (as.hasFiles()) {
									PendingExport ape2 = new PendingExport();
									ape2.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
									ape2.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
									ape2.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
									ape2.setExportedBy(userSession.getCurrentUser());
									ape2.setExportType(new Long(0));
									ape2.setProcessingStatus ( new Long(1000));

									ape2.setTechnologyName ( techn.getVisibleName() );
									ape2.setStudyView(view);
									ape2.setViewName ( view.getVisibleName() );
									ape2.setStudyGroup(sg);
									ape2.setGroupName ( sg.getVisibleName() );
									ape2.setAssay(as);
									ape2.setAssayName ( as.getVisibleName());
									ape2.setMetadataFiles("");
									ape2.setMailForFeedback(email);
									ape2.setExportId(exportId);
									ape2.setIsTopLevel(new Long(0));
									ape2.setTransferName ( transferName );
									ape2.setFileExportXML( userSettings );
									userSession.addPendingExport ( ape2 );
								}
							}
						}
					}
				}
			} else if ( level.equals("group") ) {
				// Group level mirrors the other overload: marker 2 for the group, marker 0 for
				// each assay with files.
				Iterator sgIterator = batchList.iterator();
				while ( sgIterator.hasNext() ) {
					Long sgId = (Long) sgIterator.next();
					StudyGroup sg = (StudyGroup) userSession.getObjectById(StudyGroup.class, sgId);
					PendingExport ape = new PendingExport();

					ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
					ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
					ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
					ape.setExportedBy(userSession.getCurrentUser());
					ape.setExportType(new Long(0));
					ape.setProcessingStatus ( new Long(1000));

					ape.setTechnologyName ( techn.getVisibleName() );
					ape.setStudyView(null);
					ape.setViewName ( "" );
					ape.setStudyGroup(sg);
					ape.setGroupName ( sg.getVisibleName() );
					ape.setAssay(null);
					ape.setAssayName ( "");
					ape.setExportId(new Long(0));
					ape.setIsTopLevel(new Long(2));
					ape.setMetadataFiles("");
					ape.setMailForFeedback(email);
					ape.setTransferName ( transferName );
					ape.setFileExportXML( userSettings );

					Long exportId = userSession.addPendingExport ( ape );
					if ( exportId > 0 ) {
						List asList = sg.getAssays();
						Iterator asIterator = asList.iterator();
						while ( asIterator.hasNext() ) {
							Assay as = (Assay) asIterator.next();
							if (as.hasFiles()) {
								PendingExport ape1 = new PendingExport();
								ape1.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
								ape1.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
								ape1.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
								ape1.setExportedBy(userSession.getCurrentUser());
								ape1.setExportType(new Long(0));
								ape1.setProcessingStatus ( new Long(1000));

								ape1.setTechnologyName ( techn.getVisibleName() );
								ape1.setStudyView(null);
								ape1.setViewName ( "" );
								ape1.setStudyGroup(sg);
								ape1.setGroupName ( sg.getVisibleName() );
								ape1.setAssay(as);
								ape1.setAssayName ( as.getVisibleName());
								ape1.setMetadataFiles("");
								ape1.setMailForFeedback(email);
								ape1.setExportId(exportId);
								ape1.setIsTopLevel(new Long(0));
								ape1.setTransferName ( transferName );
								ape1.setFileExportXML( userSettings );
								userSession.addPendingExport ( ape1 );
							}
						}
					}
				}
			} else if ( level.equals("assay") ) {
				// Assay level: standalone records with marker 1; assays without files are skipped.
				Iterator asIterator = batchList.iterator();
				while ( asIterator.hasNext() ) {
					Long asId = (Long) asIterator.next();
					Assay as = (Assay) userSession.getObjectById(Assay.class, asId);
					if (as.hasFiles()) {
						PendingExport ape = new PendingExport();
						ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
						ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
						ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
						ape.setExportedBy(userSession.getCurrentUser());
						ape.setExportType(new Long(0));
						ape.setProcessingStatus ( new Long(1000));

						ape.setTechnologyName ( techn.getVisibleName() );
						ape.setStudyView(null);
						ape.setViewName ( "" );
						ape.setStudyGroup(null);
						ape.setGroupName ( "" );
						ape.setAssay(as);
						ape.setAssayName ( as.getVisibleName());
						ape.setExportId(new Long(0));
						ape.setIsTopLevel(new Long(1));
						ape.setMetadataFiles("");
						ape.setMailForFeedback(email);
						ape.setTransferName ( transferName );
						ape.setFileExportXML( userSettings );

						Long exportId = userSession.addPendingExport ( ape );
						if ( exportId > 0 ) ;
					}
				}
			}

			// True after all ids are processed, including when level matched no branch.
			rezult=true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rezult;
	}

	/**
	 * Adding export task for the metadata
	 *
	 * @param batchList list of id to be processed
	 *
	 */
	public static boolean makeExportDataMetadata(UserHttpSession userSession, String configFile, String confName, String expDatFil, String email, String level, String exp_format, List batchList) {
		boolean rezult=false;
		// Only the exact string "1" enables queuing records; null or any other value leaves only
		// the metadata files written.
		boolean exportDF = (expDatFil!=null && expDatFil.equals("1"));
		try {
			String transferName = getTransferName();
			Technology techn = userSession.getCurrentTechnology();
			// new Boolean(String) is true only for "true" in any letter case, and false for
			// everything else, including null.
			Boolean tsvFormat = new Boolean(exp_format);
			String headerVal = "attachment; filename=export.";
			if (tsvFormat.booleanValue()) {
				headerVal +="txt";
			} else {
				headerVal +="xml";
			}

		    Long techIdL = techn.getId();
		    // One buffer is reused across all ids; each top-level record takes a snapshot of it
		    // through toString.
		    StringBuffer metadataFiles = new StringBuffer();

			// This leading carriage return sits at index 0, which later calls to setLength(1)
			// keep.
			metadataFiles.append('\r');
			if ( level.equals("view") ) {
				Iterator viewIterator = batchList.iterator();
				while (viewIterator.hasNext()) {
					Long viewId = (Long) viewIterator.next();
					StudyView view = (StudyView) userSession.getObjectById(StudyView.class, viewId);
					String viewIds = viewId.toString();
					String viewFilename = egaPrefix+viewIds+"_"+confName;

					ByteArrayOutputStream os;
					// The bytes come from a static stream read after the export object is
					// constructed, so the constructor must have filled it before this call. The
					// cast requires the returned stream to be a ByteArrayOutputStream. AssayExport
					// keeps its state in static fields, so one export at a time runs the pair.
					synchronized (AssayExport.class) {
						// The last argument selects the level: 0 here for a view, 1 for a group, 2
						// for an assay; the id is passed as its decimal string.
						new AssayExport(userSession, configFile, "", viewIds, 0);
						os = (ByteArrayOutputStream) AssayExport.getOutputStream(true);
					}
					// The path check runs before any file is opened; a rejected name throws
					// IOException, which ends the loop and returns false.
					File exportFile = exportMetadataFile(viewFilename);
					// Writes the whole buffer, replacing any existing file with the same name,
					// such as a previous export of the same id and confName.
					FileOutputStream fos = new FileOutputStream(exportFile);
					fos.write(os.toByteArray());
					fos.flush();
					fos.close();
					// The metadata file has already been written at this point whether or not data
					// files are requested.
					if (exportDF) {
						PendingExport ape = new PendingExport();
						ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
						ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
						ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());

						ape.setExportedBy(userSession.getCurrentUser());
						ape.setExportType(new Long(0));
						ape.setProcessingStatus ( new Long(1000));

						ape.setTechnologyName ( techn.getVisibleName() );
						ape.setStudyView(view);
						ape.setViewName ( view.getVisibleName() );
						ape.setStudyGroup(null);
						ape.setGroupName ( "" );
						ape.setAssay(null);
						ape.setAssayName ( "");

						ape.setExportId(new Long(0));
						ape.setIsTopLevel(new Long(3));
						// Truncating to length one keeps the leading carriage return appended before
						// the branches and drops the previous id's file name, so each top-level row
						// lists only its own metadata file. For viewId 12 and confName "cfg.xml"
						// the value becomes "\rEGA_12_cfg.xml\r".
						metadataFiles.setLength(1);
						metadataFiles.append(viewFilename);
						metadataFiles.append('\r');
						ape.setMetadataFiles(metadataFiles.toString());
						ape.setMailForFeedback(email);
						ape.setTransferName ( transferName );

						// Children and the status updates below happen only when the top-level
						// record got a positive id.
						Long exportId = userSession.addPendingExport ( ape );
						if ( exportId > 0 ) {
							// The status is set on the loaded object; the view is passed to
							// updatePersistentSimple only when no child record was added.
							view.setExportStatus(new Integer(1000));
							// Cleared whenever a group or assay record is added, so the view is
							// persisted here only if it has no groups.
							boolean upflag = true;
							List sgList = userSession.getAllGroups(techIdL, viewId, -1);
							Iterator sgIterator = sgList.iterator();
							while ( sgIterator.hasNext() ) {
								StudyGroup sg = (StudyGroup) sgIterator.next();
								// Group and assay statuses are changed on the objects but are not
								// passed to updatePersistentSimple in this method.
								sg.setExportStatus(new Integer(1000));
								PendingExport ape1 = new PendingExport();
								ape1.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
								ape1.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
								ape1.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
								ape1.setExportedBy(userSession.getCurrentUser());
								ape1.setExportType(new Long(0));
								ape1.setProcessingStatus ( new Long(1000));

								ape1.setTechnologyName ( techn.getVisibleName() );
								ape1.setStudyView(view);
								ape1.setViewName ( view.getVisibleName() );
								ape1.setStudyGroup(sg);
								ape1.setGroupName ( sg.getVisibleName() );
								ape1.setAssay(null);
								ape1.setAssayName ( "");
								// Child rows carry an empty metadata list; only the top-level
								// record names the file.
								ape1.setMetadataFiles("");
								ape1.setMailForFeedback(email);
								ape1.setExportId(exportId);
								ape1.setIsTopLevel(new Long(0));
								ape1.setTransferName ( transferName );
								// Metadata records do not call setFileExportXML, unlike those from
								// makeFileExport.
								userSession.addPendingExport ( ape1 );
								upflag = false;
								List asList = sg.getAssays();
								Iterator asIterator = asList.iterator();
								while ( asIterator.hasNext() ) {
									Assay as = (Assay) asIterator.next();
									// Unlike makeFileExport, every assay of the group is queued
									// here, whether or not it has files.
									as.setExportStatus(new Integer(1000));
									PendingExport ape2 = new PendingExport();
									ape2.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
									ape2.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
									ape2.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
									ape2.setExportedBy(userSession.getCurrentUser());
									ape2.setExportType(new Long(0));
									ape2.setProcessingStatus ( new Long(1000));

									ape2.setTechnologyName ( techn.getVisibleName() );
									ape2.setStudyView(view);
									ape2.setViewName ( view.getVisibleName() );
									ape2.setStudyGroup(sg);
									ape2.setGroupName ( sg.getVisibleName() );
									ape2.setAssay(as);
									ape2.setAssayName ( as.getVisibleName());
									ape2.setMetadataFiles("");
									ape2.setMailForFeedback(email);
									ape2.setExportId(exportId);
									ape2.setIsTopLevel(new Long(0));
									ape2.setTransferName ( transferName );
									userSession.addPendingExport ( ape2 );
									upflag = false;
								}
							}
							if ( upflag ) {
								userSession.updatePersistentSimple ( view );
							}
							// Set for each view whose top-level record got a positive id.
							rezult = true;
						}
					}
				}
			} else if ( level.equals("group") ) {
				Iterator sgIterator = batchList.iterator();
				while ( sgIterator.hasNext() ) {
					Long sgId = (Long) sgIterator.next();
					StudyGroup sg = (StudyGroup) userSession.getObjectById(StudyGroup.class, sgId);
					// Group 7 with confName "cfg.xml" gives "EGA_7_cfg.xml"; sgId is concatenated
					// directly, yielding the same text as sgIds.
					String sgFilename = egaPrefix+sgId+"_"+confName;
					String sgIds = sgId.toString();

					ByteArrayOutputStream os;
					synchronized (AssayExport.class) {
						// Level argument 1 for a group; the same static stream rules described for
						// the view branch apply.
						new AssayExport(userSession, configFile, "", sgIds, 1);
						os = (ByteArrayOutputStream) AssayExport.getOutputStream(true);
					}
					File exportFile = exportMetadataFile(sgFilename);
					FileOutputStream fos = new FileOutputStream(exportFile);
					fos.write(os.toByteArray());
					fos.flush();
					fos.close();
					if (exportDF) {
						PendingExport ape = new PendingExport();
						ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
						ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
						ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());

						ape.setExportedBy(userSession.getCurrentUser());
						ape.setExportType(new Long(0));
						ape.setProcessingStatus ( new Long(1000));

						ape.setTechnologyName ( techn.getVisibleName() );
						ape.setStudyView(null);
						ape.setViewName ( "" );
						ape.setStudyGroup(sg);
						ape.setGroupName ( sg.getVisibleName() );
						ape.setAssay(null);
						ape.setAssayName ( "");
						ape.setExportId(new Long(0));
						ape.setIsTopLevel(new Long(2));
						// Same truncation as the view branch, so this record lists only this
						// group's file.
						metadataFiles.setLength(1);
						metadataFiles.append(sgFilename);
						metadataFiles.append('\r');
						ape.setMetadataFiles(metadataFiles.toString());
						ape.setMailForFeedback(email);
						ape.setTransferName ( transferName );

						Long exportId = userSession.addPendingExport ( ape );
						if ( exportId > 0 ) {
							sg.setExportStatus(new Integer(1000));
							// Stays true only when the group has no assays, and only then is the
							// group persisted below.
							boolean upflag = true;
							List asList = sg.getAssays();
							Iterator asIterator = asList.iterator();
							while ( asIterator.hasNext() ) {
								Assay as = (Assay) asIterator.next();
								as.setExportStatus(new Integer(1000));
								PendingExport ape1 = new PendingExport();
								ape1.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
								ape1.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
								ape1.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
								ape1.setExportedBy(userSession.getCurrentUser());
								ape1.setExportType(new Long(0));
								ape1.setProcessingStatus ( new Long(1000));

								ape1.setTechnologyName ( techn.getVisibleName() );
								ape1.setStudyView(null);
								ape1.setViewName ( "" );
								ape1.setStudyGroup(sg);
								ape1.setGroupName ( sg.getVisibleName() );
								ape1.setAssay(as);
								ape1.setAssayName ( as.getVisibleName());
								ape1.setMetadataFiles("");
								ape1.setMailForFeedback(email);
								ape1.setExportId(exportId);
								ape1.setIsTopLevel(new Long(0));
								ape1.setTransferName ( transferName );
								userSession.addPendingExport ( ape1 );
								upflag = false;
							}
							if ( upflag ) {
								userSession.updatePersistentSimple ( sg );
							}
							rezult = true;
						}
					}
				}
			} else if ( level.equals("assay") ) {
				Iterator asIterator = batchList.iterator();
				while ( asIterator.hasNext() ) {
					Long asId = (Long) asIterator.next();
					Assay as = (Assay) userSession.getObjectById(Assay.class, asId);
					String asIds = asId.toString();
					// Assay 5 with confName "cfg.xml" gives "EGA_5_cfg.xml".
					String asFilename = "EGA_"+asIds+"_"+confName;

					ByteArrayOutputStream os;
					synchronized (AssayExport.class) {
						// Level argument 2 for a single assay.
						new AssayExport(userSession, configFile, "", asIds, 2);
						os = (ByteArrayOutputStream) AssayExport.getOutputStream(true);
					}
					File exportFile = exportMetadataFile(asFilename);
					FileOutputStream fos = new FileOutputStream(exportFile);
					fos.write(os.toByteArray());
					fos.flush();
					fos.close();
					if (exportDF) {
						PendingExport ape = new PendingExport();
						ape.setMetadataDirectory ( WebappConfig.getExportMetadataFileDirectoryPath() );
						ape.setDataFileDirectory(userSession.getDataTechnDirectory().getAbsolutePath());
						ape.setSupplementaryFileDirectory (userSession.getProtTechnDirectory().getAbsolutePath());
						ape.setExportedBy(userSession.getCurrentUser());
						ape.setExportType(new Long(0));
						ape.setProcessingStatus ( new Long(1000));

						ape.setTechnologyName ( techn.getVisibleName() );
						ape.setStudyView(null);
						ape.setViewName ( "" );
						ape.setStudyGroup(null);
						ape.setGroupName ( "" );
						ape.setAssay(as);
						ape.setAssayName ( as.getVisibleName());
						ape.setExportId(new Long(0));
						ape.setIsTopLevel(new Long(1));
						// The leading carriage return is kept and the previous id's file name is
						// replaced with this assay's.
						metadataFiles.setLength(1);
						metadataFiles.append(asFilename);
						metadataFiles.append('\r');
						ape.setMetadataFiles(metadataFiles.toString());
						ape.setMailForFeedback(email);
						ape.setTransferName ( transferName );

						Long exportId = userSession.addPendingExport ( ape );
						if ( exportId > 0 ) {
							// An assay record has no children, so its status is set and persisted
							// straight away.
							as.setExportStatus(new Integer(1000));
							userSession.updatePersistentSimple(as);
							rezult=true;
						}
					}
				}
			}
			// Set once the loop finishes without an exception, so the result is true even when
			// exportDF is false and no record was queued.
			rezult=true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rezult;
	}
}
