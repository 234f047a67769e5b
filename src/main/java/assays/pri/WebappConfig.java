/*
 * Holds the web application's settings in static fields that are filled once from servlet context
 * init parameters and deployed paths, then read everywhere through static getters.
 * contextInitialized must run first: it sets up logging and the conf file paths, prepares the
 * assay Hibernate Configuration with its entity mappings, optionally prepares a second sample
 * database Configuration, creates working directories, and stores FTP, logout and SMTP values.
 * Session factories are built lazily from the stored Configurations on first request. destroy
 * closes them and resets them to null, so a later getter call would build them again.
 */
package assays.pri;

import assays.com.Util;
import assays.hibernate.Assay;
import assays.hibernate.AssayProjectPartner;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.PendingExport;
import assays.hibernate.PendingTask;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.TransferType;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.hibernate.VersionNumber;
import assays.hibernate.ViewStudyMembership;
import assays.hibernate.Vocabulary;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import sims.hibernate.VocabulName;

public class WebappConfig
{
    /**
     * Real path of the webapp root from getRealPath(""); getExportMetadataFileDirectory uses it as
     * the base for its fallback directory.
     */
    private static String applicationPath= null;
    private static File protocolDirectory =null;
    private static File dataDirectory =null;
    private static File workDirectory =null;
    private static File exportMetadataFileDirectory =null;
    private static File exportEGAConfigurationDirectory =null;
    private static File dataTransferConfigurationDirectory =null;
    
    /**
     * Becomes true only when the ftp.directory init parameter is present.
     */
    private static boolean isFtp= false;
    private static File ftpDirectory= null;
    private static String ftpServerHint= null;
    private static String ftpDirectoryHint= null;
    
    private static String smtpHost= null;
    private static String smtpFrom= null;
    private static String smtpSubjectPrefix= null;
    private static String smtpUser= null;
    private static String smtpPassword= null;
    private static String serviceEmail= null;
        
    private static String logoutProc= null;
    private static String secondUser= null;
   
    /**
     * Both factories stay null until their getter first builds them, and again after destroy or a
     * failed build.
     */
    private static SessionFactory hibFactory =null;
    private static SessionFactory sampleFactory= null;
    
    /**
     * Stays 0 unless the viewlimit init parameter is present.
     */
    private static int viewLimit= 0;
    private static boolean useSamples= false;
    
    /**
     * Kept after initialization so the session factory getters can build the factories on demand.
     */
    private static Configuration assayCfg= null;
    private static Configuration sampleCfg= null;
    
    /**
     * Only paths under the webapp conf directory; nothing here reads or creates these files.
     */
    private static File systemConstants= null;
    private static File stringConstants= null;
    
    /**
     * Closes the assay factory, then the sample factory, then writes the end-of-application entry.
     * An exception from any step is logged by its message and ends the method, so the steps after
     * it do not run.
     */
    public static void destroy()
    {
        try
        {
           if (hibFactory!= null)
           {
               hibFactory.close();               
               hibFactory= null;
           }
           if (sampleFactory!= null)
           {
               sampleFactory.close();               
               sampleFactory= null;
           }
    
           Util.writeEndOfApplication();
        }
        catch (Exception ex)
        { 
            Util.writeLog("Close factory", ex.getMessage(), "");
        }
    }
    
    /**
    * Application entry point
    * 
    */
    public static void contextInitialized(ServletContextEvent sctx)
    {
        // Unwraps the servlet context so both entry points share one initialization path.
        contextInitialized(sctx.getServletContext());
    }
    /**
    * Point d'entr√©e de l'application : Initialisation du Log et du Factory
    * 
    */
    public static void contextInitialized(ServletContext context)
    {
        applicationPath= context.getRealPath("");    
    
        //=========================================================================
        File logDirectory= new File(context.getRealPath("/log"));
        // mkdir creates only the last path level and its false return for an existing directory is
        // ignored, so redeploying over an existing log folder is fine; the folder must exist
        // before it is handed to the log.
        logDirectory.mkdir();
        Util.initializeLog(logDirectory);
        
        //=========================================================================
        File confDirectory= new File (context.getRealPath("/conf"));
        confDirectory.mkdir();
        // Only File handles are built; the conf directory is created but the two files are neither
        // created nor read here.
        systemConstants= new File(confDirectory, "systemConst.xml");
        stringConstants= new File(confDirectory, "stringConst.xml");
        
        //=========================================================================
        assayCfg= new Configuration();
        String url= context.getInitParameter("assay.url");
        String username= context.getInitParameter("assay.username");
        String password= context.getInitParameter("assay.password");
        String sampleTomcatDirectory= null;
        // Each connection property is set only when its parameter is present; a missing one leaves
        // whatever value the Configuration already holds.
        if (password!= null)
        {
            assayCfg.setProperty("hibernate.connection.password", password);
        }
        if (username!= null)
        {
            assayCfg.setProperty("hibernate.connection.username", username);
        }        
        if (url!= null)
        {
            assayCfg.setProperty("hibernate.connection.url", url);
        }
        // Every entity the assay sessions use must be registered here before
        // getAssaySessionFactory builds the factory; addClass loads the mapping resource stored
        // beside each class, so a new entity class needs both its mapping file and an entry in
        // this chain.
        assayCfg.addClass(AssayUser.class).addClass(AssayProjectPartner.class).addClass(AssayUserRights.class)
                .addClass(TechnologyAccess.class).addClass(UserGroup.class).addClass(UserGroupRights.class)
                .addClass(UserGroupMembership.class).addClass(Assay.class).addClass(StudyGroup.class)
                .addClass(StudyView.class).addClass(ViewStudyMembership.class).addClass(TransferType.class)
                .addClass(Technology.class).addClass(ParameterGroup.class).addClass(ParameterType.class)
                .addClass(Parameter.class).addClass(CommonParameter.class).addClass(ProtocolType.class)
                .addClass(DataType.class).addClass(Vocabulary.class).addClass(VersionNumber.class)
                .addClass(PendingTask.class).addClass(PendingExport.class);
        
        //=========================================================================
        String parameterValue= context.getInitParameter("usesamples");
        // Only the exact lowercase text "yes" turns sample support on; "Yes" or "true" leave it
        // off.
        useSamples= (parameterValue!= null && parameterValue.equals("yes")); 
        if (useSamples)
        {
            // Reuses the url, username and password variables; the assay values were already
            // copied into assayCfg, so overwriting them here does not change that Configuration.
            url= context.getInitParameter("sample.url");
            username= context.getInitParameter("sample.username");
            password= context.getInitParameter("sample.password");
            sampleTomcatDirectory= context.getInitParameter("sample.tomcat_directory");
            // Each of the four parameters is checked and logged on its own, so every missing name
            // reaches the log, and any single missing one switches sample support off.
            if (url== null)
            {
                useSamples= false;
                Util.writeLog("Context Initialize error", "Missing parameter for SIMS use", "sample.url");
            }
            if (username== null)
            {
                useSamples= false;
                Util.writeLog("Context Initialize error", "Missing parameter for SIMS use", "sample.username");
            }
            if (password== null)
            {
                useSamples= false;
                Util.writeLog("Context Initialize error", "Missing parameter for SIMS use", "sample.password");
            }
            if (sampleTomcatDirectory== null)
            {
                useSamples= false;
                Util.writeLog("Context Initialize error", "Missing parameter for SIMS use", "sample.tomcat_directory");
            }            
        }
        // Checked again because the block above may have cleared the flag after a missing
        // parameter.
        if (useSamples)
        {
            sampleCfg= new Configuration();
            sampleCfg.setProperty("hibernate.connection.password", password);
            sampleCfg.setProperty("hibernate.connection.username", username);
            sampleCfg.setProperty("hibernate.connection.url", url);

            // The sample application's conf directory lies under the given Tomcat directory, and
            // only its last level is created if absent.
            File sampleConfDirectory= new File(sampleTomcatDirectory, "conf");
            sampleConfDirectory.mkdir();
            File sampleSystemConstants= new File(sampleConfDirectory, "systemConst.xml");
            VocabulName.processConstants(sampleSystemConstants);
            
            try
            {
                // Points at the sample mapping directory inside that Tomcat tree; addDirectory
                // loads the mapping files found there. A failure here is only logged and
                // useSamples stays true, so getSamplesSessionFactory will still attempt a build.
                File simsDirectory= new File(sampleTomcatDirectory, "//WEB-INF//classes//sims//hibernate//");
                sampleCfg.addDirectory(simsDirectory);
                sampleCfg.createMappings();
            }
            catch (Exception ex)
            {
                Util.writeLog("WebappConfig", "addClassSimsFactory", ex.getMessage());
            }
        }
        
        //=========================================================================
        parameterValue = context.getInitParameter("protocol.directory");
        // Each configured directory is created only when its parameter is given, and mkdir creates
        // only the final level, so the parent path must already exist.
        if (parameterValue != null)
        {
            protocolDirectory= new File(parameterValue);
            protocolDirectory.mkdir();
        }
        parameterValue= context.getInitParameter("data.directory");
        if (parameterValue!= null)
        {
            dataDirectory= new File(parameterValue);
            dataDirectory.mkdir();
        }

        parameterValue = context.getInitParameter("export_file.directory");
        if (parameterValue != null)
        {
            exportMetadataFileDirectory= new File(parameterValue);
            exportMetadataFileDirectory.mkdir();
        }
        parameterValue = context.getInitParameter("export_ega_configuration.directory");
        if (parameterValue != null)
        {
            exportEGAConfigurationDirectory= new File(parameterValue);
            exportEGAConfigurationDirectory.mkdir();
        }
        parameterValue = context.getInitParameter("data_transfer_configuration.directory");
        if (parameterValue != null)
        {
            dataTransferConfigurationDirectory= new File(parameterValue);
            dataTransferConfigurationDirectory.mkdir();
        }
        
        // Defaults are applied only after the parameters are read: protocol and data directories
        // fall back to folders under the webapp root, while the export and transfer configuration
        // directories have no default here and may stay null.
        if (protocolDirectory == null)
        {
            protocolDirectory = new File(context.getRealPath("/protocol_files"));
            protocolDirectory.mkdir();
        }
        if (dataDirectory == null)
        {
            dataDirectory= new File(context.getRealPath("/data_files"));
            dataDirectory.mkdir();
        }
        // The work directory is always under the webapp root; no parameter can move it.
        workDirectory= new File(context.getRealPath("/work"));
        workDirectory.mkdir();
        
        //=========================================================================
        parameterValue= context.getInitParameter("viewlimit");
        if (parameterValue!= null)
        {
            // Left at 0 when the parameter is absent; parsing is delegated to
            // Util.getIntegerValue.
            viewLimit= Util.getIntegerValue(parameterValue);
        }
        
        //=========================================================================
        parameterValue= context.getInitParameter("ftp.directory");
        if (parameterValue!= null)
        {
            // Unlike the other directories this one is not created. Since new File never yields
            // null, isFtp ends up true whenever ftp.directory is given.
            ftpDirectory= new File(parameterValue);
            isFtp= ftpDirectory!= null;
        }
        
        // These four may remain null and their getters return them as they are.
        ftpServerHint= context.getInitParameter("ftp.server.popup");
        ftpDirectoryHint= context.getInitParameter("ftp.directory.popup");
        logoutProc= context.getInitParameter("logoutproc");
        secondUser= context.getInitParameter("seconduser");
        
        //=========================================================================
        smtpHost= context.getInitParameter("smtp.host");
        smtpFrom= context.getInitParameter("smtp.from");
        smtpSubjectPrefix= context.getInitParameter("smtp.subject.prefix");
        smtpUser= context.getInitParameter("smtp.user");
        smtpPassword= context.getInitParameter("smtp.password");
        serviceEmail= context.getInitParameter("service.email");
    }
    
   
    //==========================================================================
    //
    //     GETTER
    // 
    //==========================================================================
    public static String getApplicationPath()
    {
        return applicationPath;
    }
    public static String getDataDirectoryPath()
    {
        // After contextInitialized the data directory is never null, so the "not exists" text can
        // appear only before initialization.
        if (dataDirectory== null)
        {
            return "not exists";
        }
        return dataDirectory.getAbsolutePath();
    }
    public static String getProtocolDirectoryPath()
    {
        // Like the data directory, this one always has a value after initialization, through the
        // parameter or the protocol_files default.
        if (protocolDirectory== null)
        {
            return "not exists";
        }
        return protocolDirectory.getAbsolutePath();
    }
    public static String getDataTransferConfigurationPath()
    {
        // Returns "not exists" whenever data_transfer_configuration.directory was not configured,
        // since no default is applied.
        if (dataTransferConfigurationDirectory== null)
        {
            return "not exists";
        }
        return dataTransferConfigurationDirectory.getAbsolutePath();
    }
    public static String getExportMetadataFileDirectoryPath()
    {
        // Does not apply the fallback of getExportMetadataFileDirectory; once that method has run,
        // this one returns the export_metadata_files path instead of "not exists".
        if (exportMetadataFileDirectory== null)
        {
            return "not exists";
        }
        return exportMetadataFileDirectory.getAbsolutePath();
    }
    public static String getFtpDirectoryPath()
    {
        // Returns "not exists" when ftp.directory was not configured, matching isFtp being false.
        if (ftpDirectory== null)
        {
            return "not exists";
        }
        return ftpDirectory.getAbsolutePath();
    }
    //--------------------------------------------------------------------------
    public static File getProtocolDirectory()
    {
        return protocolDirectory;
    }
    public static File getDataDirectory()
    {
        return dataDirectory;
    }
    public static File getExportEGAConfigurationDirectory()
    {
        // Null when export_ega_configuration.directory was not configured.
        return exportEGAConfigurationDirectory;
    }
     public static File getDataTransferConfigurationDirectory()
     {
        // Null when data_transfer_configuration.directory was not configured.
        return dataTransferConfigurationDirectory;
     }
     public static File getExportMetadataFileDirectory()
     {
         // On first use without a configured directory, falls back to export_metadata_files under
         // the application path, creates it and caches it in the field, so later calls and the
         // path getter both see it.
         if (exportMetadataFileDirectory== null)
         {
             exportMetadataFileDirectory= new File(applicationPath, "export_metadata_files");
             exportMetadataFileDirectory.mkdir();
         }
         
        return exportMetadataFileDirectory;
    }
    public static File getWorkDirectory()
    {
        return workDirectory;
    }
    //--------------------------------------------------------------------------
    public static boolean isFtp()
    {
        // True exactly when ftp.directory was present at initialization.
        return isFtp;
    }
    public static File getFtpDirectory()
    {
        return ftpDirectory;
    }    
    public static String getFtpServerHint()
    {
        return ftpServerHint;
    }
    public static String getFtpDirectoryHint()
    {
        return ftpDirectoryHint;
    }
    //--------------------------------------------------------------------------
    public static String getLogoutProc()
    {
        return logoutProc;
    }
    public static String getSecondUser()
    {
        // Shared by the whole application; setSecondUser can replace the value read from the
        // seconduser parameter.
        return secondUser;
    }
    public static int getViewLimit()
    {
        // 0 means the viewlimit parameter was absent.
        return viewLimit;
    }
    public static boolean isUseSamples()
    {
        // False when the usesamples parameter is not "yes" or any sample parameter was missing; it
        // stays true even if loading the sample mappings failed.
        return useSamples;
    } 
    //--------------------------------------------------------------------------
    public static String getSmtpHost()
    {
        // All SMTP getters return "" instead of null, so callers can test length or concatenate
        // without a null check.
        if (smtpHost== null)
        {
            return "";
        }
        return smtpHost;
    }
    public static String getSmtpFrom()
    {
        if (smtpFrom== null)
        {
            return "";
        }
       return smtpFrom;
    }
    public static String getSmtpUser()
    {
        if (smtpUser== null)
        {
            return "";
        }
        return smtpUser;
    }
    public static String getSmtpPassword()
    {
        if (smtpPassword== null)
        {
            return "";
        }
       return smtpPassword;
    }
    public static String getSmtpSubjectPrefix()
    {
        if (smtpSubjectPrefix== null)
        {
            return "";
        }
       return smtpSubjectPrefix;
    }
    public static String getServiceEmail()
    {
        if (serviceEmail== null)
        {
            return "";
        }
       return serviceEmail;
    }
    //--------------------------------------------------------------------------
    public static SessionFactory getAssaySessionFactory()
    {
        // Built on first call. If the build fails, the error is logged and null is returned; the
        // field stays null, so the next call tries again. Called before contextInitialized,
        // assayCfg is null and the resulting NullPointerException takes the same logged path.
        if (hibFactory== null)
        {
            try
            {
                hibFactory = assayCfg.buildSessionFactory();
            }
            catch (Exception ex)
            {
                Util.writeLog("Build AIMS factory error", ex.getMessage(), "");
            }
        }
        return hibFactory;
    }
    public static SessionFactory getSamplesSessionFactory()
    {
        // Without sample support this always returns null, because sampleCfg is never created and
        // the build is skipped; a failed build is logged and retried on the next call.
        if (useSamples && sampleFactory== null)
        {
            try
            { 
               sampleFactory= sampleCfg.buildSessionFactory();
            }
            catch (Exception ex)
            {
                Util.writeLog("Build SIMS factory error", ex.getMessage(), "");
            }
        }
        return sampleFactory;
    }
    //--------------------------------------------------------------------------
    public static void setSecondUser(String user)
    {
         // Changes the value for every later caller of getSecondUser, replacing the one read from
         // the init parameter.
         secondUser= user;
    }
    //--------------------------------------------------------------------------
    public static File getSystemConstants()
    {
        // Null before contextInitialized, when it sets both constants file paths.
        return systemConstants;
    }
    public static File getStringConstants()
    {
        return stringConstants;
    }

}
