package org.ralmenix.service.share.client.test;

import com.rivetlogic.core.cma.repo.Node;

import java.io.FileInputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.ralmenix.service.share.client.InvalidPermissionException;
import org.ralmenix.service.share.client.InvalidUserException;
import org.ralmenix.service.share.client.TGShareClient;

/**
 * Tests sharing and permission inheritance on the folder and file that
 * testSetupClientCollaborationTestPrivateDirectoryStructure creates. Later tests expect those to
 * exist, and testCleanupClientCollaborationTestDirectoryStructure deletes them. The setup test
 * therefore has to run before the others and the cleanup test last.
 */
public class TGShareClientCollaborationTestCase extends TGShareTestCase {
    private static Logger log = LogManager.getLogger(TGShareClientCollaborationTestCase.class);
 
    @Override
    public void setUp() throws Exception {
        super.setUp();
    }
  
    public void testSetupClientCollaborationTestPrivateDirectoryStructure() throws Exception{
        assertNotNull(client.mkdir("", testFolder));    
        // FileInputStream opens remotePath on the local disk, relative to the working directory. A
        // local file must therefore exist at the same folder/file path that is used remotely.
        client.put(testFolder, testFile, new FileInputStream(remotePath));
    }

    
    /**
     *  <p>
     *   Folder Default Permission Inheritance
     *  <p>
     * 
     */
    public void testGetInheritsParentPermissionsFolder() throws Exception{
        // Expects inheritance to be on by default. The set tests below change it, so this result
        // depends on running before them.
        assertTrue(client.getInheritsParentPermissions(testFolder));
    }
    
    /**
     *  <p>
     *   File Default Permission Inheritance
     *  <p>
     * 
     */
    public void testGetInheritsParentPermissionsFile() throws Exception{
        assertTrue(client.getInheritsParentPermissions(remotePath));
    }
    
    /**
     *  <p>
     *   Folder Turn Permission Inheritance Off
     *  <p>
     * 
     */
    public void testSetInheritsParentPermissionsFolderFalse() throws Exception{
        // The folder's inheritance is turned off here and back on by the next test, so the next
        // test leaves it on again.
        client.setInheritsParentPermissions(testFolder, false);
        assertFalse(client.getInheritsParentPermissions(testFolder));
    }

    /**
     *  <p>
     *   Folder Turn Permission Inheritance On
     *  <p>
     * 
     */
    public void testSetInheritsParentPermissionsFolderTrue() throws Exception{
        client.setInheritsParentPermissions(testFolder, true);
        assertTrue(client.getInheritsParentPermissions(testFolder));
    }
    
    /**
     *  <p>
     *   File Turn Permission Inheritance Off
     *  <p>
     * 
     */
    public void testSetInheritsParentPermissionsFileFalse() throws Exception{
        client.setInheritsParentPermissions(remotePath, false);
        assertFalse(client.getInheritsParentPermissions(remotePath));
    }

    /**
     *  <p>
     *   File Turn Permission Inheritance On
     *  <p>
     * 
     */
    public void testSetInheritsParentPermissionsFileTrue() throws Exception{
        client.setInheritsParentPermissions(remotePath, true);
        assertTrue(client.getInheritsParentPermissions(remotePath));
    }
    
    /**
     *  <p>
     *   Add User Permission with a null permission. Should throw
     *   InvalidPermissionException.
     *  <p>
     * 
     */
    public void testAddSharePermissionNullPermission() throws Exception{
        try{
            client.addSharePermission(testFolder, null, username, true);
            // Reached only when no exception is thrown, so a call that accepts a null permission
            // fails the test. Exceptions other than InvalidPermissionException propagate and error
            // the test.
            assertTrue(false);
        }catch(InvalidPermissionException e){
        }
    }

    /**
     *  <p>
     *   Add User Permission with an empty permission. Should throw
     *   InvalidPermissionException.
     *  <p>
     * 
     */
    public void testAddSharePermissionEmptyPermission() throws Exception{
        try{
            client.addSharePermission(testFolder, "", username, true);
            assertTrue(false);
        }catch(InvalidPermissionException e){
        }
    }
    
    /**
     *  <p>
     *   Add User Permission with an empty user. Should throw
     *   InvalidUserException.
     *  <p>
     * 
     */
    public void testAddSharePermissionUserEmpty() throws Exception{
        try{
            // The user argument has its own rule: an empty user name must raise
            // InvalidUserException, not a permission error.
            client.addSharePermission(testFolder, "Consumer", "", true);
            assertTrue(false);
        }catch(InvalidUserException e){
        }
    }


    /**
     *  <p>
     *   Add User Permission with a null user. Should throw
     *   InvalidUserException.
     *  <p>
     * 
     */
    public void testAddSharePermissionUserNull() throws Exception{
        try{
            client.addSharePermission(testFolder, "Consumer", null, true);
            assertTrue(false);
        }catch(InvalidUserException e){
        }
    }
    /**
     *  <p>
     *   Add User Permission Consumer (Read Only)
     *  <p>
     * 
     */
    public void testAddSharePermissionSelfRead() throws Exception{
        client.addSharePermission(testFolder, "Consumer", username, true);
        // Checked through the owner's own client, so this asserts that the owner holds Consumer on
        // the folder after the grant.
        assertTrue(client.hasPermission(testFolder, "Consumer"));
    }

    /**
     *  <p>
     *   Add User Permission with Editor
     *  <p>
     * 
     */
    public void testAddSharePermissionSelfWrite() throws Exception{
        client.addSharePermission(testFolder, "Editor", username, true);
        assertTrue(client.hasPermission(testFolder, "Editor"));
    }

    /**
     *  <p>
     *   Add User Permission with Coordinator (All permissions)
     *  <p>
     * 
     */
    public void testAddSharePermissionSelfAll() throws Exception{
        client.addSharePermission(testFolder, "Coordinator", username, true);
        assertTrue(client.hasPermission(testFolder, "Coordinator"));
    }
    
    /**
     *  <p>
     *   Add User Permission Consumer (Read Only)
     *  <p>
     * 
     */
    public void testAddSharePermissionColleagueRead() throws Exception{
        client.addSharePermission(testFolder, "Consumer", shareUsername, true);
        // The node is looked up with the owner's client before the switch, so the colleague's
        // check below addresses the same node by NodeRef rather than by path.
        Node node = client.getNode(testFolder);
        // Replaces the shared client with one logged in as the colleague. tearDown then logs off
        // this replacement.
        client = new TGShareClient(shareUsername, sharePassword);
        client.login();
        assertTrue(client.hasPermission(node.getNodeRef(), "Consumer"));
    }

    /**
     *  <p>
     *   Add User Permission with Editor
     *  <p>
     * 
     */
    public void testAddSharePermissionColleagueWrite() throws Exception{
        client.addSharePermission(testFolder, "Editor", shareUsername, true);
        Node node = client.getNode(testFolder);
        client = new TGShareClient(shareUsername, sharePassword);
        client.login();
        assertTrue(client.hasPermission(node.getNodeRef(), "Editor"));
    }

    /**
     *  <p>
     *   Add User Permission with Coordinator (All permissions)
     *  <p>
     * 
     */
    public void testAddSharePermissionColleagueAll() throws Exception{
        client.addSharePermission(testFolder, "Coordinator", shareUsername, true);
        Node node = client.getNode(testFolder);
        client = new TGShareClient(shareUsername, sharePassword);
        client.login();
        assertTrue(client.hasPermission(node.getNodeRef(), "Coordinator"));
    }

    /**
     *  <p>
     *   Remove User Permission with a null permission. Should throw
     *   InvalidPermissionException.
     *  <p>
     * 
     */
    public void testRemoveSharePermissionNullPermission() throws Exception{
        try{
            client.removeSharePermission(testFolder, null, username);
            assertTrue(false);
        }catch(InvalidPermissionException e){
        }
    }

    /**
     *  <p>
     *   Remove User Permission with an empty permission. Should throw
     *   InvalidPermissionException.
     *  <p>
     * 
     */
    public void testRemoveSharePermissionEmptyPermission() throws Exception{
        try{
            client.removeSharePermission(testFolder, "", username);
            assertTrue(false);
        }catch(InvalidPermissionException e){
        }
    }
    
    /**
     *  <p>
     *   Remove User Permission with an empty user. Should throw
     *   an exception.
     *  <p>
     * 
     */
    public void testRemoveSharePermissionUserEmpty() throws Exception{
        try{
            client.removeSharePermission(testFolder, "Consumer", "");
            // Catching Exception accepts any failure type. assertTrue(false) throws an Error, so
            // it is not swallowed here.
            assertTrue(false);
        }catch(Exception e){
        }
    }

    /**
     *  <p>
     *   Remove User Permission with a null user. Should throw
     *   an exception.
     *  <p>
     * 
     */
    public void testRemoveSharePermissionUserNull() throws Exception{
        try{
            client.removeSharePermission(testFolder, "Consumer", null);
            assertTrue(false);
        }catch(Exception e){
        }
    }

    /**
     *  <p>
     *   Remove User Permission Coordinator (All permissions)
     *  <p>
     * 
     */
    public void testRemoveSharePermissionSelfAll() throws Exception{
        // There is no assertion, so the test passes as long as the removal throws nothing.
        client.removeSharePermission(testFolder, "Coordinator", username);
    }
    
    /**
     *  <p>
     *   Remove User Permission Consumer (Read Only)
     *  <p>
     * 
     */
    public void testRemoveSharePermissionSelfRead() throws Exception{
        client.removeSharePermission(testFolder, "Consumer", username);
    }

    /**
     *  <p>
     *   Remove User Permission Editor
     *  <p>
     * 
     */
    public void testRemoveSharePermissionSelfWrite() throws Exception{
        client.removeSharePermission(testFolder, "Editor", username);
    }

    /**
     *  <p>
     *   Remove User Permission Coordinator (All permissions)
     *  <p>
     * 
     */
    public void testRemoveSharePermissionColleagueAll() throws Exception{
        client.removeSharePermission(testFolder, "Coordinator", shareUsername);
        Node node = client.getNode(testFolder);
        client = new TGShareClient(shareUsername, sharePassword);
        client.login();
        // Once the owner removes Coordinator, the colleague's client must no longer see it.
        assertFalse(client.hasPermission(node.getNodeRef(), "Coordinator"));
    }

    /**
     *  <p>
     *   Remove User Permission Consumer (Read Only)
     *  <p>
     * 
     */
    public void testRemoveSharePermissionColleagueRead() throws Exception{
        client.removeSharePermission(testFolder, "Consumer", shareUsername);
        Node node = client.getNode(testFolder);
        client = new TGShareClient(shareUsername, sharePassword);
        client.login();
        assertFalse(client.hasPermission(node.getNodeRef(), "Consumer"));
    }

    /**
     *  <p>
     *   Remove User Permission Editor
     *  <p>
     * 
     */
    public void testRemoveSharePermissionColleagueWrite() throws Exception{
        client.removeSharePermission(testFolder, "Editor", shareUsername);
        Node node = client.getNode(testFolder);
        client = new TGShareClient(shareUsername, sharePassword);
        client.login();
        assertFalse(client.hasPermission(node.getNodeRef(), "Editor"));
    }

    public void testCleanupClientCollaborationTestDirectoryStructure() throws Exception{
        // Deletes by the NodeRef of the looked-up node, so the folder must still exist when this
        // runs.
        client.remove(client.getNode(testFolder).getNodeRef());
    }
}
