package org.ralmenix.service.share.client.test;

import com.rivetlogic.core.cma.repo.Node;

import java.io.FileInputStream;
import java.util.Date;
import java.util.Iterator;

import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Runs against the folder and file from testSetupTGShareClientVersionTestCaseDirectoryStructure.
 * The tests build on one another: versioning is turned on, two uploads follow, then two reverts.
 * They must run in declaration order, with the cleanup test last.
 */
public class TGShareClientVersionTestCase extends TGShareTestCase {
    private static Logger log = LogManager.getLogger(TGShareClientVersionTestCase.class);
      
    public void testSetupTGShareClientVersionTestCaseDirectoryStructure() throws Exception{
        assertNotNull(client.mkdir("", testFolder));    
        // FileInputStream reads remotePath from the local disk, so the same relative path must
        // exist locally.
        client.put(testFolder, testFile, new FileInputStream(remotePath));
    }

    /**
     * Verify that the remote file is not versioned by default.
     * 
     * @throws Exception
     */
    public void testIsVersioned() throws Exception{
        assertFalse(client.isVersioned(remotePath));
    }


    /**
     * Verify that the remote folder is not versioned by default.
     * 
     * @throws Exception
     */
    public void testIsVersionedFolder() throws Exception{
        assertFalse(client.isVersioned(testFolder));
    }

    /**
     * Verify that when enabled, a file is in fact versioned
     * 
     * @throws Exception
     */
    public void testEnableVersioningFile() throws Exception{
        client.enableVersioning(remotePath, true);
        assertTrue(client.isVersioned(remotePath));
    }

    /**
     * Verify that when enabled, a folder is in fact versioned
     * 
     * @throws Exception
     */
    public void testEnableVersioningFolder() throws Exception{
        client.enableVersioning(testFolder, true);
        assertTrue(client.isVersioned(testFolder));
    }

    
    /**
     * Test for returning the most recent version of a file. Expected to be
     * 1.0 right after versioning was enabled.
     * 
     * @throws Exception
     */
    public void testGetVersionFile() throws Exception{
        Version version = client.getVersion(remotePath);
        assertNotNull(version);
        assertEquals(version.getVersionLabel(),"1.0");
    }

    /**
     * Test for returning the most recent version of a folder. Expected to be
     * 1.0 right after versioning was enabled.
     * 
     * @throws Exception
     */
    public void testGetVersionFolder() throws Exception{
        Version version = client.getVersion(testFolder);
        assertNotNull(version);
        assertEquals(version.getVersionLabel(),"1.0");
    }

    /**
     * Verify that uploading new content creates a new file version.
     * 
     * @throws Exception
     */
    public void testVersionUpdatesOnUploadFile() throws Exception{
        // Get current version
        String oldLabel = client.getVersion(remotePath).getVersionLabel();
        // Update file contents
        client.put(testFolder, testFile, new FileInputStream(remotePath));
        // Get new version
        Version version = client.getVersion(remotePath);
        // Verify that the versions are different
        assertNotNull(version);
        // Any label that differs passes. The later history test counts on this upload adding
        // exactly one version.
        assertFalse(oldLabel.equals(version.getVersionLabel()));
    }
    
    /**
     * Verify that uploading content into a folder doesn't change the folder's version.
     * 
     * @throws Exception
     */
    public void testVersionDoesNotUpdateOnContentUploadFolder() throws Exception{
        // Get current version
        String oldLabel = client.getVersion(testFolder).getVersionLabel();
        // Update folder contents
        client.put(testFolder, testFile, new FileInputStream(remotePath));
        // Get new version
        Version version = client.getVersion(testFolder);
        // Verify that the versions are the same
        assertNotNull(version);
        // This put also uploads the file again and adds its third version, which the history test
        // below counts.
        assertTrue(oldLabel.equals(version.getVersionLabel()));
    }


    /**
     * Test for returning the file's version history. Should have three
     * versions (this assumes that the earlier version tests run first)
     * 
     * @throws Exception
     */
    public void testGetVersionHistoryFile() throws Exception{
        VersionHistory history = client.getVersionHistory(remotePath);
        // Three versions are expected: 1.0 from enabling versioning, then 1.1 and 1.2 from the two
        // uploads above.
        assertTrue(history.getAllVersions().size() == 3);
    }

    /**
     * Test for returning the folder's version history. Should have exactly one
     * version (this assumes that the earlier version tests run first)
     * 
     * @throws Exception
     */
    public void testGetVersionHistoryFolder() throws Exception{
        VersionHistory history = client.getVersionHistory(testFolder);
        // Only 1.0 is expected, because uploads into the folder left its label unchanged.
        assertTrue(history.getAllVersions().size() == 1);
    }


    /**
     * Find and revert to version 1.1
     * 
     * @throws Exception
     */
    public void testRevertSpecifiedVersionFile() throws Exception{
        // Load the version history for the file
        VersionHistory history = client.getVersionHistory(remotePath);
        // Set up an empty version for swapping
        Version oldVersion = null;
        // Search through versions looking for target
        for(Version v : history.getAllVersions() ){
            // Target when found
            if(v.getVersionLabel().equals("1.1")){
                // If no version is labelled 1.1, oldVersion stays null, and the getVersionLabel
                // call below throws NullPointerException.
                oldVersion = v;
                break;
            }
        }
        // Revert version back to target version
        client.revertVersion(remotePath, oldVersion);
        // Get new current version
        Version currentVersion = client.getVersion(remotePath);
        
        assertEquals(oldVersion.getVersionLabel(), currentVersion.getVersionLabel());
    }

    /**
     * Revert to current version.
     * 
     * @throws Exception
     */
    public void testRevertCurrentVersionFile() throws Exception{
        // Revert version back to target version
        client.revertVersion(remotePath);
        // Get new current version
        Version currentVersion = client.getVersion(remotePath);
        // Follows the revert to 1.1. Reverting without naming a version is expected to leave the
        // current label at 1.2.
        assertEquals("1.2",currentVersion.getVersionLabel());
    }

    /**
     * Verify that when specified, the file is no longer versioned.
     * 
     * @throws Exception
     */
    public void testDisableVersioningFile() throws Exception{
        client.enableVersioning(remotePath, false);
        assertFalse(client.isVersioned(remotePath));
    }
    
    /**
     * Verify that when specified, the folder is no longer versioned.
     * 
     * @throws Exception
     */
    public void testDisableVersioningFoldere() throws Exception{
        client.enableVersioning(testFolder, false);
        assertFalse(client.isVersioned(testFolder));
    }
    
    public void testCleanupTGShareClientVersionTestCaseDirectoryStructure() throws Exception{
        client.remove(testFolder);
        // getNode is expected to return null for a path that no longer exists.
        assertNull(client.getNode(testFolder));
    }
    
    /**
     * Prints one tab-separated line per node: name, size, modified date, then the permissions
     * joined by commas. For example: a.txt, 120, the date, Read,Write.
     */
    private void printNode(Node node){
        
        String lsString = "";
        // Property keys are QNames in {namespace}localName form. Each cast throws
        // ClassCastException if a stored value has another type.
        String fname = (String) node.getProperties().get(QName.createQName("{http://www.alfresco.org/model/content/1.0}name"));
        Date fmodified = (Date) node.getProperties().get(QName.createQName("{http://www.alfresco.org/model/content/1.0}modified"));
        Long fsize = (Long) node.getProperties().get(QName.createQName("{http://www.alfresco.org/model/content/1.0}size"));
        
        lsString +=  fname + "\t" + fsize + "\t" + fmodified + "\t";
        
        Iterator<AccessPermission> iter = node.getPermissions().iterator();
        while(iter.hasNext()){
            // A comma is added only when another permission follows, so the line never ends in a
            // comma.
            lsString += iter.next().getPermission() + ((iter.hasNext())? ",":"");
        }
        System.out.println(lsString);
    }
}
