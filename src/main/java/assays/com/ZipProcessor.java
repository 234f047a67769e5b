/*
 * Reads a zip archive by entry name. The constructor walks the archive once with a ZipInputStream,
 * recording every entry name with its 1-based position, and then opens the archive as a ZipFile.
 * isZipOK, existsFile and closeFile work on that state, while the static getFile streams the
 * archive again to copy one entry to disk. All I/O errors are swallowed, so a failure shows only
 * as a null zipFile, a missing map key or a false return.
 */
package assays.com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * getting items from archive
**/

public class ZipProcessor {
    ZipFile zipFile = null;
    HashMap<String,Integer> entries = null;
    /**
     * build map of entries in zip
     * @param myFile - zip file
     */
    public ZipProcessor(File myFile) {
        ZipEntry entry;
        int num = 0;
        ZipInputStream zipinpstr = null;
        entries = new HashMap<String,Integer>();
        try {
            zipinpstr = new ZipInputStream(new FileInputStream(myFile));
        } catch (FileNotFoundException ex) {
             // When the file is missing, zipinpstr stays null, so the scan is skipped, entries
             // stays empty and zipFile stays null.
             myFile = null;
        }
        if (zipinpstr != null) {
            try {
                while ((entry = zipinpstr.getNextEntry()) != null) {
                    // Positions count from 1 in stream order, and a repeated name keeps the later
                    // number: the entries a, b, a map a to 3.
                    entries.put(entry.getName(), new Integer(++num));
                    zipinpstr.closeEntry();
                }
                zipinpstr.close();
                // This line runs only after a full scan; an I/O error partway through leaves a
                // partial map and a null zipFile.
                zipFile = new ZipFile(myFile);
            } catch (IOException ex) {
            }
        }
    }
    /**
     * extract file from archive
     * @param myFile - archive
     * @param inputFile - archive entries name
     * @param outputFile - result file
     * @return returns true if successfull, false if error occured
     */
    static public boolean getFile (File myFile, String inputFile, File outputFile) {
        ZipEntry entry;
        ZipInputStream zipinpstr = null;
        boolean result = false;
        int bufSize = 8192;
        int l;
        byte buffer[] = new byte[bufSize];
        FileOutputStream fos;
        try {
            zipinpstr = new ZipInputStream(new FileInputStream(myFile));
        } catch (FileNotFoundException ex) {
        }
        if (zipinpstr != null) {
            try {
                while ((entry = zipinpstr.getNextEntry()) != null) {
                    if (!entry.getName().equals(inputFile)) {
                        zipinpstr.closeEntry();
                        continue;
                    }
                    fos = new FileOutputStream(outputFile);
                    // read returns -1 at the end of the current entry, which ends the copy.
                    for (l = zipinpstr.read(buffer, 0, bufSize); l > 0; l = zipinpstr.read(buffer, 0, bufSize)) {
                        fos.write(buffer, 0, l);
                    }
                    fos.close();
                    zipinpstr.closeEntry();
                    result = true;
                    // Only the first entry with a matching name is copied.
                    break;
                }
                zipinpstr.close();
            } catch (IOException ex) {
            }
        }
        return result;
    }
    public boolean isZipOK() {
        return zipFile != null;
    }
    public Integer existsFile(String fileName) {
        // null means the name was not seen during the scan.
        return entries.get(fileName);
    }
    public void closeFile() {
        try {
            if (zipFile != null) {
                // zipFile is not reset afterwards, so isZipOK still reports true.
                zipFile.close();
            }
        } catch (Exception ex) {}
    }
}
