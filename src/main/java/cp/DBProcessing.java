/*
 * Works through the pending file tasks stored in the database for either the AIMS or the SIMS
 * entity set, chosen by a command-line flag. main reads the arguments, builds the path of
 * WEB-INF/web.xml under the given directory, and calls one listPendingTasks method. That method
 * opens the shared static session, loads the tasks sorted by batch, source file and task type, and
 * groups consecutive zip-entry tasks by source file. updateProcess sends each group to zip
 * extraction, or a single task to a move done with the mv command. Each outcome adjusts the
 * pending value of the task's owning record and deletes the task on success, or also on failure
 * when clean is set. The session must be open before any modify or delete helper runs; result
 * codes index errorMessage, and static counters hold the totals logged at the end.
 */
package cp;

import assays.hibernate.PendingTask;
import assays.hibernate.TechnologyData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

import sims.hibernate.SimsData;

/**
 * All state is static, so one process handles one mode, one session and one set of counters.
 */
public class DBProcessing {
	
	/**
	 * Stays empty until main sees an argument that is not a flag; while it is empty, main does no
	 * database work.
	 */
	public static String param_file_name = "";
	/**
	 * main adds a file appender to this logger, so later messages also go to CopyFilesA.log.
	 */
	public static Logger log = Logger.getLogger("simple");
	//Error codes definition
	private static String errorMessage[]=
	{
		"Done",
		"Can not create directory",
		"PathName is NULL",
		"Do not exist fromFile",
		"Do not exist zipFile",
		"zipFile has not unzipFileName entry",
		"Do not exist any subpath of zipFile",
		"Unknown error",
		"Do not exist any subpath of toFile",
		"Can not remove file",	
		"Can not copy file",
		"No such file or directory",
		"File is write protected",
		"Deletion failed"
	};
	/**
	 * pendingCountOK counts tasks whose move or extraction succeeded, and pendingCountDelete
	 * counts delete attempts; neither is reset, so both hold totals for the whole process.
	 */
	private static int pendingCountOK     = 0;
	private static int pendingCountDelete = 0;
	/**
	 * Created anew by whichever listPendingTasks method runs, and closed at the end of that
	 * method.
	 */
	private static HibernateSessionFactory sf;
	/**
	 * Shared by the modify and delete helpers, which begin their transactions on it; it is null
	 * until a listPendingTasks method opens it.
	 */
	public static org.hibernate.Session session;
	/**
	 * When set, a failed task is also deleted, and its owner's pending value is set to 0 instead
	 * of -1.
	 */
	private static boolean clean = false;
	/**
	 * Its only effect is that copyFile prints each completed copy to standard output.
	 */
	private static boolean verbose = false;
	
	public final static int AIMS = 1;
	public final static int SIMS = 2;
	
	/**
	 * Holds AIMS or SIMS once a flag sets it; the last flag wins, and a value of 0 makes main log
	 * an error and do nothing.
	 */
	public static int mode=0;
	
	/**
	 * The directory argument after normalizeDirectoryName, so it always ends in a slash unless it
	 * is empty.
	 */
	public static String Catalina_home = "";
	

	/**
	 * Arguments are read in order, so a later flag or directory replaces an earlier one: "-s
	 * C:\app -a" ends in AIMS mode with the param file "C:/app/WEB-INF/web.xml".
	 */
	public static void main(String[] args) {
	    FileAppender fa;   
	    try {
			// The false argument truncates any earlier log file instead of appending to it.
			fa = new FileAppender (new PatternLayout(), "CopyFilesA.log", false); 
			log.addAppender (fa);
			log.info ("Log has been appended to " + fa.getFile ());
			
			int len_args = args.length;
			// This only checks that some argument exists; a lone "-a" passes here and is stopped
			// by the empty param_file_name check below.
			if (len_args<1)
			{
				log.error("WEB-INF parent directory is not specified!");
				return;
			}

			for (int k=0;k<len_args;k++)
			{
				String param_val = new Integer (k).toString ();
				log.info("Parameter("+param_val+"): "+args[k]); 
				if ((args[k].equalsIgnoreCase ("-v")) || (args[k].equalsIgnoreCase ("-verbose")))
				{
					verbose = true;
				}
				else if ((args[k].equalsIgnoreCase ("-c")) || (args[k].equalsIgnoreCase ("-clean")))
				{
					clean = true;
				}
				else if ((args[k].equalsIgnoreCase ("-a")) || (args[k].equalsIgnoreCase ("-aims")))
				{
					mode = AIMS;
				}
				else if ((args[k].equalsIgnoreCase ("-s")) || (args[k].equalsIgnoreCase ("-sims")))
				{
					mode = SIMS;
				}
				else
				{
					// Any argument that is not one of the recognized flags is taken as the
					// directory above WEB-INF.
					Catalina_home = normalizeDirectoryName(args[k]);
					param_file_name = Catalina_home + "WEB-INF/web.xml";
					log.info("Param file is \""+param_file_name+"\"");
				}
			}
			
			if (param_file_name.isEmpty())
			{
				log.error("Parameter XML file is not specified!");
			}
			else
			{
				if (mode == AIMS)
				{
					listPendingTasks_AIMS ();
				}
				else if (mode == SIMS)
				{
					listPendingTasks_SIMS ();
				}
				else
				{
					log.error("Unknown mode (not AIMS and not SIMS)!");
				}
			}
			
		} 
		catch (Exception e) {
			// Any exception escaping the mode methods, including runtime ones, ends the run here
			// after being logged at info level.
			log.info(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Converts backslashes to forward slashes and adds one trailing slash unless one is already
	 * there: "C:\app" gives "C:/app/", "dir/" stays "dir/", and an empty name stays empty.
	 */
	private static String normalizeDirectoryName(String DirectoryName) {
		DirectoryName = DirectoryName.replace("\\", "/");
		if (DirectoryName.isEmpty () || (DirectoryName.charAt(DirectoryName.length()-1) == '/'))
			return DirectoryName;
		else
			return DirectoryName + "/";
	}

	/**
	 * Groups consecutive tasks with taskType above 0 and the same fromFile, and passes each group
	 * to updateProcess as a zip. Each task of type 0 or less is passed alone as a move. Example:
	 * (A.zip,1), (A.zip,2), (B.zip,1), (f,0) gives the A group, then the B group, flushed when f
	 * arrives, then the move of f.
	 */
	private static void listPendingTasks_AIMS() {
		Vector pt = new Vector();
		// The value "zip" marks that no zip group is open.
		String currentZipFile = "zip";
		int pendingCountAll  = 0;
		// Size of the open zip group; it decides whether a group is still waiting to be flushed
		// after the loop.
		int cnt = 0;
		try {
			sf = new HibernateSessionFactory();
			session = sf.getSession(param_file_name);
			log.info("Session assay OK");
			log.info("COPY FILES date: "+new Date().toString());
			// Ordering by batchId, then fromFile, then taskType puts the tasks of one zip file
			// next to each other in ascending taskType, which the grouping here and the entry
			// matching in processZipFiles_AIMS depend on.
			List tasks = session.createQuery(
			      "select h from assays.hibernate.PendingTask as h order by h.batchId, h.fromFile,h.taskType")
						.list();
			for (Iterator iter=tasks.iterator(); iter.hasNext();) {
				pendingCountAll++;
				PendingTask element = (PendingTask)iter.next();
				
				String fromFileName = element.getFromFile ();
				
				if (element.getTaskType().intValue() > 0)
				{
					// A different source file closes the open group, which is processed before the
					// new one starts with this task.
					if ((currentZipFile.equals (fromFileName) == false) && (currentZipFile.equals ("zip") == false))
					{
						updateProcess (currentZipFile,pt,true);
						cnt = 1;
						pt.clear ();
						pt.add (element);
						currentZipFile = fromFileName;
					}
					else
					{
						pt.add (element);
						currentZipFile = fromFileName;
						cnt++;
					}
				}
				else
				{
					// An open zip group is flushed first, so the work follows the query order.
					if (currentZipFile.equals ("zip") == false)
					{
						updateProcess (currentZipFile,pt,true);
						cnt = 0;
						pt.clear ();
						currentZipFile = "zip";
					}
					// The shared vector is reused as a one-element list for the move, then emptied
					// again.
					pt.clear ();
					pt.add (element);
					updateProcess (fromFileName,pt,false);
					pt.clear ();
				}
				
			}
			// Flushes the group still open when the last task was a zip-entry task.
			if ((cnt > 0) && (currentZipFile.equals ("zip") == false))
			{
				updateProcess (currentZipFile,pt,true);
				cnt = 0;
				pt.clear ();
			}
			log.info("\n#################RESULTS#################"
					+"\nPending tasks - "+pendingCountAll);
			log.info("Pending tasks done - "+pendingCountOK);
			// Errors are total minus successes, so they also include tasks that were only logged,
			// such as those of a missing zip file.
			log.info("Pending tasks with errors - "+(pendingCountAll-pendingCountOK));
			if (clean)
			{
				log.info("Pending tasks deleted - "+pendingCountDelete);
			}
			sf.closeAll ();
			
		} catch (HibernateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same grouping algorithm as listPendingTasks_AIMS, applied to the SIMS task entities, and it
	 * also logs the number of tasks loaded.
	 */
	private static void listPendingTasks_SIMS() {
		Vector pt = new Vector();
		String currentZipFile = "zip";
		int pendingCountAll  = 0;
		int cnt = 0;
		try {
			sf = new HibernateSessionFactory();
			session = sf.getSession(param_file_name);
			log.info("Session SIMS OK");
			log.info("COPY FILES date: "+new Date().toString());
			List tasks = session.createQuery(
			      "select h from sims.hibernate.PendingTask as h order by h.batchId, h.fromFile, h.taskType")
						.list();
			log.info ("Task list created: "+tasks.size()+" elements.");
			for (Iterator iter=tasks.iterator(); iter.hasNext();) {
				pendingCountAll++;
				sims.hibernate.PendingTask element = (sims.hibernate.PendingTask)iter.next();
				
				String fromFileName = element.getFromFile ();
				
				if (element.getTaskType().intValue() > 0)
				{
					if ((currentZipFile.equals (fromFileName) == false) && (currentZipFile.equals ("zip") == false))
					{
						updateProcess (currentZipFile,pt,true);
						cnt = 1;
						pt.clear ();
						pt.add (element);
						currentZipFile = fromFileName;
					}
					else
					{
						pt.add (element);
						currentZipFile = fromFileName;
						cnt++;
					}
				}
				else
				{
					if (currentZipFile.equals ("zip") == false)
					{
						updateProcess (currentZipFile,pt,true);
						cnt = 0;
						pt.clear ();
						currentZipFile = "zip";
					}
					pt.clear ();
					pt.add (element);
					updateProcess (fromFileName,pt,false);
					pt.clear ();
				}
				
			}
			if ((cnt > 0) && (currentZipFile.equals ("zip") == false))
			{
				updateProcess (currentZipFile,pt,true);
				cnt = 0;
				pt.clear ();
			}
			log.info("\n#################RESULTS#################"
					+"\nPending tasks - "+pendingCountAll);
			log.info("Pending tasks done - "+pendingCountOK);
			log.info("Pending tasks with errors - "+(pendingCountAll-pendingCountOK));
			if (clean)
			{
				log.info("Pending tasks deleted - "+pendingCountDelete);
			}
			sf.closeAll ();
			
		} catch (HibernateException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Takes the first non-null owner in the order studyView, studyGroup, assay, and returns its
	 * id. It returns 0 and logs an error when all three are null; the result is used only in log
	 * lines.
	 */
	private static Long getId(PendingTask pet) {
		Object obj = pet.getStudyView ();
		
		if (obj == null)
		{
			obj = pet.getStudyGroup ();
			if (obj == null)
			{
				obj = pet.getAssay ();
				if (obj == null)
				{
					log.error ("getId impossible to get Id: pending task id = "+ pet.getId() + " batch id = " + pet.getBatchId ());
					return 0L;
				}
			}
		}
		return ((TechnologyData)obj).getId ();
	}
	
	/**
	 * Takes the first non-null owner in the order top, middle, bottom, and returns its SimsData
	 * id, or 0 with an error log when none is set.
	 */
	private static Long getId(sims.hibernate.PendingTask pet) {
		Object obj = pet.getTop ();
		
		if (obj == null)
		{
			obj = pet.getMiddle ();
			if (obj == null)
			{
				obj = pet.getBottom ();
				if (obj == null)
				{
					log.error ("getId impossible to get Id: pending task id = "+ pet.getId() + " batch id = "+ pet.getBatchId ());
					return 0L;
				}
			}
		}
		return ((SimsData)obj).getId ();
	}

		/**
		 * The counter rises before the delete, so it counts attempts, including ones where the
		 * delete or commit throws.
		 */
		private static void deletePendingTask_AIMS(PendingTask deleteTask) {

			Transaction tx = null;
			try {
				// Each deletion runs in its own transaction, separate from the one modify_AIMS
				// used for the owner update.
				tx = session.beginTransaction();
				log.info("Delete Task AIMS: " + deleteTask.getId ());
				pendingCountDelete++;

					session.delete(deleteTask);
					tx.commit();

			} catch (HibernateException e) {
				e.printStackTrace();
				log.info (e.getMessage());
			}
		}
		
		/**
		 * SIMS counterpart of deletePendingTask_AIMS, with the same counting and transaction
		 * handling.
		 */
		private static void deletePendingTask_SIMS(sims.hibernate.PendingTask deleteTask) {

			Transaction tx = null;
			try {
				tx = session.beginTransaction();
				log.info("Delete Task SIMS: " + deleteTask.getId());
				pendingCountDelete++;
				
				session.delete(deleteTask);
				tx.commit();

			} catch (HibernateException e) {
				e.printStackTrace();
				log.info (e.getMessage());
			}
		}
		
		
		/**
		 * Looks up the owner in the same order as getId and changes its pending value in one
		 * transaction. If there is no owner, it logs and returns before any transaction begins.
		 */
		private static void modify_AIMS(PendingTask pet, boolean problem) 
		{
			Object obj = pet.getStudyView ();
			
			if (obj == null)
			{
				obj = pet.getStudyGroup ();
				if (obj == null)
				{
					obj = pet.getAssay ();
					if (obj == null)
					{
						log.error ("Nothing to modify: pending task id = "+ pet.getId() + " batch id = "+ pet.getBatchId ());
						return;
					}
				}
			}
			log.info("modify AIMS  Id="+ ((TechnologyData)obj).getId ());
			Transaction tx = null;
			try 
			{
				tx = session.beginTransaction();
						
				// A failed task marks its owner with -1, or with 0 when clean is set.
				if (problem)
				{
					int pv;
					if (clean)
					{
						pv=0;
					}
					else
					{
						pv=-1;
					}
					((TechnologyData)obj).setPendingX(pv);
					session.update (obj);
					log.info("VSA " +
							((TechnologyData)obj).getId () +
							" pending value is " + pv);
				}
				else
				{
					// A success lowers the pending value by one, so 3 becomes 2. A value of 0 or
					// below, such as -1 left by an earlier failure, is kept and only warned about.
					int pv = ((TechnologyData)obj).getPendingX ();
					if (pv > 0)
					{
						pv--;
						((TechnologyData)obj).setPendingX(pv);
						session.update (obj);
						log.info("VSA " +
								((TechnologyData)obj).getId () +
								" pending value decreased and now is " + pv);
					}
					else
					{
						log.warn("VSA " +
								((TechnologyData)obj).getId () +
								" pending value is not greater than 0!");
					}
				}
				// The commit also runs when nothing was updated in the warning case.
				tx.commit();

			} catch (HibernateException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * SIMS counterpart of modify_AIMS, taking the owner from top, middle or bottom and
		 * changing the pending value of that SimsData record.
		 */
		private static void modify_SIMS(sims.hibernate.PendingTask pet,boolean problem) 
		{
			Object obj = pet.getTop ();
			
			if (obj == null)
			{
				obj = pet.getMiddle ();
				if (obj == null)
				{
					obj = pet.getBottom ();
					if (obj == null)
					{
						log.error ("Nothing to modify: pending task id = "+ pet.getId() + " batch id = "+ pet.getBatchId ());
						return;
					}
				}
			}
			
			log.info("modify SIMS  Id="+ ((SimsData)obj).getId ());
			Transaction tx = null;
			try {
				tx = session.beginTransaction();
				
				if (problem)
				{
					int pv;
					if (clean)
					{
						pv=0;
					}
					else
					{
						pv=-1;
					}
					((SimsData)obj).setPendingX(pv);
					session.update (obj);
					log.info("TMB " +
							((SimsData)obj).getId () +
							" pending value is " + pv);
				}
				else
				{
					int pv = ((SimsData)obj).getPendingX ();
					if (pv > 0)
					{
						pv--;
						((SimsData)obj).setPendingX(pv);
						session.update (obj);
						log.info("TMB " +
								((SimsData)obj).getId () +
								" pending value decreased and now is " + pv);
					}
					else
					{
						log.warn("TMB " +
								((SimsData)obj).getId () +
								" pending value is not greater than 0!");
					}
				}
				
				tx.commit();
				
			} catch (HibernateException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Expects at least one element, since elementAt(0) is read in both modes; the
		 * listPendingTasks callers always add a task before calling. For a move, only that first
		 * task is used. When mode is neither AIMS nor SIMS, nothing happens.
		 */
		private static void updateProcess(String fromFileName, java.util.Vector elements,boolean getFromZip) {
			
			if (mode == AIMS)
			{
				PendingTask pt;
				pt = (PendingTask)elements.elementAt (0);
				
				log.info ("Update process AIMS:"+pt.getId ());
				
				if (getFromZip)
				{
					processZipFiles_AIMS (fromFileName,elements);
				}
				else
				{
					moveFile_AIMS (fromFileName, pt);
				}
			}
			else if (mode == SIMS)
			{
				sims.hibernate.PendingTask pt;
				pt = (sims.hibernate.PendingTask)elements.elementAt (0);
				
				log.info ("Update process SIMS:"+pt.getId ());
				
				if (getFromZip)
				{
					processZipFiles_SIMS (fromFileName,elements);
				}
				else
				{
					moveFile_SIMS (fromFileName, pt);
				}
			}
			
		}
		
		/**
		 * Returns 0 when the directory exists or was made, 1 when it or a parent could not be
		 * made, and 2 for a null path. Parents are created first by recursion: for /d/a/b with
		 * only /d present, a is made, then b. A missing directory with no parent path gets 1,
		 * because the recursive call returns 2.
		 */
		private static int createDirectory(String dirPath)	{
			if(dirPath == null) return 2;
			File dir = new File (dirPath);
			if (!dir.exists())	{
				if(createDirectory(dir.getParent()) != 0) return 1;
				if (!(dir.mkdir()))
					return 1;
			} 
			return 0;
		}
		
		/**
		 * Copies in 1024-byte chunks, overwriting the target, and returns 10, the index of "Can
		 * not copy file", on any IOException.
		 */
		private static int copyFile(String srFile, String dtFile){
			try{
				File f1 = new File(srFile);
				File f2 = new File(dtFile);
				InputStream in = new FileInputStream(f1);

				OutputStream out = new FileOutputStream(f2);

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				if (verbose) System.out.println("File " + srFile 
						+ " copied to " + dtFile + ".");
			}
			catch(IOException e){
				log.error (e.getMessage());
				return 10;
			}
			return 0;
		}

		/**
		 * Returns 11 for a missing file, 12 when it is not writable and 13 when delete fails; each
		 * code indexes the matching errorMessage entry.
		 */
		private static int deleteFile(String fileName){
			File f = new File (fileName);
			if (!f.exists ())
			{
				log.error("Delete: no such file or directory: "+fileName);
				return 11;
			}
			else if (!f.canWrite ())
			{
				log.error("Delete: file \""+fileName+"\" is write protected.");
				return 12;
			}
			else
			{
				if (!f.delete ())
				{
					log.error("Delete: file \""+fileName+"\" deletion failed.");
					return 13;
				}
			}
			return 0;
		}
		
		/**
		 * Unlike deleteFile, a missing file counts as success and returns 0.
		 */
		private static int deleteFile_ifExists(File f){
			if (!f.exists ())
			{
				return 0;
			}
			else if (!f.canWrite ())
			{
				log.error("Delete: file \""+f.getAbsolutePath ()+"  "+f.getName ()+"\" is write protected.");
				return 12;
			}
			else
			{
				if (!f.delete ())
				{
					log.error("Delete: file \""+f.getAbsolutePath ()+"  "+f.getName ()+"\" deletion failed.");
					return 13;
				}
			}
			return 0;
		}
		
		/**
		 * The source is deleted only after the copy returns 0, so a failed copy leaves it in
		 * place. The result is 10 from the copy, 11 to 13 from the delete, or 0.
		 */
		private static int moveFile(String srFile, String dtFile,int how){
			
			int res = copyFile(srFile,dtFile);
			if (res == 0)
			{
				res = deleteFile(srFile);
			}
			return res;
		}
		
		/**
		 * Moves one file with mv and records the outcome on the owner and the task. Here res can
		 * only be 0, 3 for a missing source, or 9 for a failed or non-zero mv.
		 */
		private static void moveFile_AIMS(String fromFileName,PendingTask pt) {
			String toFileName = pt.getToFile ();
			int res;
			res = 0;
			
			log.info ("Move File from:"+fromFileName+" to:"+toFileName);
			File fromFile = new File (fromFileName);
			
			if (fromFile.exists())
			{
				try {
					String []commands = { "mv", "-f", "-v", fromFileName, toFileName };
					// mv's exit status decides: a move that fails, such as into a missing
					// directory, gets code 9. This needs mv on the path of a Unix-like system.
					if (Runtime.getRuntime().exec(commands).waitFor() != 0)
						res = 9;
				} catch (Exception io) {
					log.error ("Move File from:"+fromFileName+" to:"+toFileName+" FAILED!");
					res = 9;
				}
			}
			else
			{
				res=3;
			}
			log.info (res+" Result: "+errorMessage[res]);
				
			// On success, the owner's pending value is lowered, the task is deleted and counted as
			// done.
			if (res == 0)
			{
				modify_AIMS (pt,false);
				deletePendingTask_AIMS(pt);
				pendingCountOK++;
			}
			else
			{
				// On failure, the owner is marked with the failure value, and the task is kept
				// unless clean is set.
				modify_AIMS (pt,true);
				if (clean)
				{
					deletePendingTask_AIMS(pt);
				}
			}
				
			log.info("AssayId/StudyGroupId: "+getId (pt)+" From file: " + fromFileName+
					" To file: "+toFileName);
			log.info("Result: "+errorMessage[res]);
		}
		
		/**
		 * SIMS counterpart of moveFile_AIMS, with the same codes and outcome handling, but without
		 * logging the owner id.
		 */
		private static void moveFile_SIMS(String fromFileName,sims.hibernate.PendingTask pt) {
			String toFileName = pt.getToFile ();
			int res;
			res = 0;
			
			log.info ("Move File from:"+fromFileName+" to:"+toFileName);
			File fromFile = new File (fromFileName);
			
			if (fromFile.exists())
			{
				try {
					String []commands = { "mv", "-f", "-v", fromFileName, toFileName };
					if (Runtime.getRuntime().exec(commands).waitFor() != 0)
						res = 9;
				} catch (Exception io) {
					log.error ("Move File from:"+fromFileName+" to:"+toFileName+" FAILED!");
					res = 9;
				}
			}
			else
			{
				res=3;
			}
			log.info (res+" Result: "+errorMessage[res]);
			
			if (res == 0)
			{
				modify_SIMS (pt,false);
				deletePendingTask_SIMS(pt);
				pendingCountOK++;
			}
			else
			{
				modify_SIMS (pt,true);
				if (clean)
				{
					deletePendingTask_SIMS(pt);
				}
			}
			
			log.info("Result: "+errorMessage[res]);
		}
		
		/**
		 * Extracts entries of one zip for a group of tasks sorted by taskType, which is read as
		 * the 1-based position of the entry in the archive. Example: entries x, y with tasks
		 * (1,"x") and (2,"y"); entry 1 handles the first task, entry 2 the second, and cnt ends at
		 * 3.
		 */
		private static void processZipFiles_AIMS(String fromFileName,java.util.Vector elements){
			log.info ("Get zip files zip:"+fromFileName);
			File fromFile = new File(fromFileName);
			int res;
			res=0;
			int i=0;
			int cnt=1;
			boolean existTasks = true;
			PendingTask pt;
		
			if (fromFile.exists ())
			{
				try {
					log.info("File " + fromFileName + " exists");
					byte[] buf = new byte[1024];
					// Entries are read in stream order, one pass only, so a task can only be
					// matched while its entry is the current one.
					ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream (fromFileName));
					ZipEntry zipEntry = zipInputStream.getNextEntry();
					pt = (PendingTask)elements.elementAt(i);
					while (zipEntry != null)
					{
						log.info("zipEntry is OK (not null).");
						// Handles every task in a row whose taskType equals the current entry
						// position. A task with a different type stops the loop and waits for a
						// later entry.
						while (pt.getTaskType().intValue() == cnt && existTasks)
						{
							log.info(pt.getAttribute1());
							log.info(zipEntry.getName());
							// The task's attribute1 must equal the entry name exactly, including
							// any directory part, or the task gets code 5.
							if (pt.getAttribute1().equals(zipEntry.getName()))
							{
								log.info(pt.getAttribute1());
								log.info(zipEntry.getName());
								log.info(pt.getTaskType());
								String toFileName  = pt.getToFile ();
								log.info(toFileName);
								//extract zip entry
								File toFile = new File(toFileName);
								// A target path with no parent directory makes createDirectory
								// return 2, so such a task gets code 6.
								if(createDirectory(toFile.getParent()) != 0)
								{
									//target directories can not be created
									res=6;
								}
								else
								{//all directories were created
									FileOutputStream fileOutputStream = new FileOutputStream(toFileName);
									int n;
									// read returns -1 at the end of the current entry, not of the
									// archive, so only this entry's bytes are written.
									while ((n = zipInputStream.read(buf, 0, 1024)) > -1)
									{
										fileOutputStream.write(buf, 0, n);
									}
									fileOutputStream.close(); 
									//copied zip entry to disk
									res=0;
								}
							}
							else
							{
								//entry name does not match the task
								res=5;
							}
							//get next pending task
							if (i < (elements.size()-1))
							{
								i++;
							}
							else
							{
								// At the last task i stays put, and the re-read below returns the
								// same task, so this flag is what ends the inner loop.
								existTasks=false;					
							}
							// Outcome handling is the same as for a moved file: on success, lower
							// the owner's pending value and delete the task; on failure, mark the
							// owner and delete only when clean is set.
							if (res == 0)
							{
								modify_AIMS (pt,false);
								deletePendingTask_AIMS(pt);
								pendingCountOK++;
							}
							else
							{
								modify_AIMS (pt,true);
								if (clean)
								{
									deletePendingTask_AIMS(pt);
								}
							}
								
							log.info("AssayId/StudyGroupId: "+getId (pt)+" From file: " + fromFileName+
									" To file: "+pt.getToFile());
							log.info("Result: "+errorMessage[res]);
							pt = (PendingTask)elements.elementAt(i);

						}
						// cnt follows the position of the next entry, whether or not any task
						// matched this one.
						cnt++;
						zipInputStream.closeEntry ();
						//get next zip entry
						zipEntry = zipInputStream.getNextEntry();
					}
					
					//no more zip entries
					//check if all pending tasks for current zip file were completed
					zipInputStream.close();
					// After the loop, cnt is one more than the number of entries, so tasks whose
					// taskType is cnt or more are reported with code 5. These, like the tasks of
					// a missing zip file below, are only logged and never modified or deleted, so
					// they remain for a later run.
					while (i <= (elements.size()-1))
					{
						pt = (PendingTask)elements.elementAt(i);

						// Tasks below cnt are skipped here, because the entry loop has already
						// passed their position.
						if (pt.getTaskType().intValue() >= cnt)
						{
							res=5;
							log.info("AssayId/StudyGroupId: "+getId (pt)+" From file: " + fromFileName+
									" To file: "+pt.getToFile());
							log.info("Result: "+errorMessage[res]);
						}
						i++;
					}
				}
				catch (Exception e) {
					// An exception ends the work on this zip; tasks not yet reached keep their
					// rows and their owners' pending values.
					e.printStackTrace();
					log.info(e.getMessage());
				} 
			}
			else
			{
				//zip file does not exist
				res=4;
				
				// A missing zip file gives code 4 to every task in the group.
				while (i <= (elements.size()-1))
				{
					pt = (PendingTask)elements.elementAt(i);
					
					log.info("AssayId/StudyGroupId: "+getId (pt)+" From file: " + fromFileName+
							" To file: "+pt.getToFile());
					log.info("Result: "+errorMessage[res]);
					i++;
				}
			}
		}
		
		/**
		 * SIMS counterpart of processZipFiles_AIMS, with the same entry matching, codes and
		 * outcome handling applied to SIMS tasks.
		 */
		private static void processZipFiles_SIMS(String fromFileName,java.util.Vector elements){
			log.info ("Get zip files zip:"+fromFileName);
			File fromFile = new File(fromFileName);
			int res;
			res=0;
			int i=0;
			int cnt=1;
			boolean existTasks = true;
			sims.hibernate.PendingTask pt;
		
			if (fromFile.exists ())
			{
				try {
					log.info("File " + fromFileName + " exists");
					byte[] buf = new byte[1024];
					ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream (fromFileName));
					ZipEntry zipEntry = zipInputStream.getNextEntry();
					pt = (sims.hibernate.PendingTask)elements.elementAt(i);
					while (zipEntry != null)
					{
						log.info("zipEntry is OK (not null).");
						while (pt.getTaskType().intValue() == cnt && existTasks)
						{
							log.info(pt.getAttribute1());
							log.info(zipEntry.getName());
							if (pt.getAttribute1().equals(zipEntry.getName()))
							{
								log.info(pt.getAttribute1());
								log.info(zipEntry.getName());
								log.info(pt.getTaskType());
								String toFileName  = pt.getToFile ();
								log.info(toFileName);
								//extract zip entry
								File toFile = new File(toFileName);
								if(createDirectory(toFile.getParent()) != 0)
								{
									//target directories can not be created
									res=6;
								}
								else
								{
									//all directories were created
									FileOutputStream fileOutputStream = new FileOutputStream(toFileName);
									int n;
									while ((n = zipInputStream.read(buf, 0, 1024)) > -1)
									{
										fileOutputStream.write(buf, 0, n);
									}
									fileOutputStream.close();  
									//copied zip entry to disk
									res=0;
								}
							}
							else
							{
								//entry name does not match the task
								res=5;
							}
							//get next pending task
							if (i < (elements.size()-1))
							{
								i++;
							}
							else
							{
								existTasks=false;					
							}
							if (res == 0)
							{
								modify_SIMS (pt,false);
								deletePendingTask_SIMS(pt);
								pendingCountOK++;
							}
							else
							{
								modify_SIMS (pt,true);
								if (clean)
								{
									deletePendingTask_SIMS(pt);
								}
							}
							log.info("AssayId/StudyGroupId: "+getId (pt)+" From file: " + fromFileName+
									" To file: "+pt.getToFile());
							log.info("Result: "+errorMessage[res]);
							pt = (sims.hibernate.PendingTask)elements.elementAt(i);

						}
						cnt++;
						zipInputStream.closeEntry ();
						//get next zip entry
						zipEntry = zipInputStream.getNextEntry();
					}
					
					//no more zip entries
					//check if all pending tasks for current zip file were completed
					zipInputStream.close();
					while (i <= (elements.size()-1))
					{
						pt = (sims.hibernate.PendingTask)elements.elementAt(i);

						if (pt.getTaskType().intValue() >= cnt)
						{
							res=5;
							// Tasks left after the last entry are logged with an "Id:" label, and,
							// as in the AIMS version, are neither modified nor deleted.
							log.info("Id: "+getId(pt)+" From file: " + fromFileName+
									" To file: "+pt.getToFile());
							log.info("Result: "+errorMessage[res]);
						}
						i++;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					log.info(e.getMessage());
				} 
			}
			else
			{
				//zip file does not exist
				res=4;
				
				while (i <= (elements.size()-1))
				{
					pt = (sims.hibernate.PendingTask)elements.elementAt(i);
					
					log.info("AssayId/StudyGroupId: "+getId (pt)+" From file: " + fromFileName+
							" To file: "+pt.getToFile());
					log.info("Result: "+errorMessage[res]);
					i++;
				}
			}
		}
}
