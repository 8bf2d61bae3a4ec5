/*
 * Checks that the URLs the share client gives for a test folder and file answer over HTTP, and
 * that the answer depends on whose credentials are sent. setUp runs the base login first, then
 * builds a Commons HttpClient and one redirect-following GET for each URL; tearDown releases both
 * connections before the base logoff. The testSetup methods create the folder, copy the file and
 * later grant Consumer to Guest and to the share user, and testCleanup removes the folder. The
 * other tests read that server state, so the setup methods must run before them and cleanup after.
 */
package org.ralmenix.service.share.client.test;

import java.net.URL;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Each test builds a fresh HTTP client and GET methods in setUp, so credentials one test sets
 * don't carry into the next.
 */
public class TGShareClientURLTestCase extends TGShareTestCase {
    private static Logger log = LogManager.getLogger(TGShareClientURLTestCase.class);
    
    private HttpClient httpClient = null; 
    /**
     * Assigned only by the tests that authenticate, then put into the client state for any scope.
     */
    private Credentials creds;
    /**
     * Created in setUp from the file URL and released in tearDown, so every test gets an unused
     * GET.
     */
    private GetMethod getFileMethod;
    private GetMethod getFolderMethod;
    private URL fileUrl;
    private URL folderUrl;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        
        httpClient = new HttpClient();
        
        // A 5000 ms connection timeout keeps a test from hanging when the server can't be reached.
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000); 
        
        // The file URL is resolved from testFile alone, while the folder URL is resolved from
        // testFolder.
        fileUrl = client.getUrl(this.testFile);
        folderUrl = client.getUrl(this.testFolder);
        // Following redirects means the tests compare the status of the final response, not a 3xx.
        getFileMethod = new GetMethod(fileUrl.toString());
        getFileMethod.setFollowRedirects(true);
        
        getFolderMethod = new GetMethod(folderUrl.toString());
        getFolderMethod.setFollowRedirects(true);
        
           
    }

    @Override
    protected void tearDown() throws Exception {
        // Both connections are released before the base tearDown logs the share client off.
        getFileMethod.releaseConnection();
        getFolderMethod.releaseConnection();
        super.tearDown();
    }
    
    public void testSetupGetUrlPrivateDirectoryStructure() throws Exception{
        // The folder is created under the path that client.getHome() returns, and mkdir must
        // return non-null.
        assertNotNull(client.mkdir(client.getHome(), testFolder));
        // Copies remotePath with an empty second argument, and the copy must return non-null.
        assertNotNull(client.copy(this.remotePath, ""));
    }
    
    
    /**
     *  <p>
     *   Private Folder Tests
     *  <p>
     * 
     */
    
    public void testGetUrlPrivateFolder() throws Exception{
        assertNotNull(folderUrl);
    }

    public void testGetUrlPrivateFolderIsValid() throws Exception{
        // Any status except 404 passes, so 401, 403 and 200 all count as a valid URL here.
        assertTrue(httpClient.executeMethod(getFolderMethod) != HttpStatus.SC_NOT_FOUND);
    }

    public void testGetUrlPrivateFolderRequiresAuth() throws Exception{
        // Passes on a 401 or 403 answer, or if executeMethod throws HttpException.
        try{
            int status = httpClient.executeMethod(getFolderMethod);
            assertTrue(status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN);
        }catch(HttpException e){ }
    }
    
    public void testGetUrlPrivateFolderAllowsOwnerAccess() throws Exception{
        // Owner credentials apply to any host, port and realm, and the owner must get 200.
        creds = new UsernamePasswordCredentials(this.username, this.password);
        httpClient.getState().setCredentials(AuthScope.ANY, creds);
        assertEquals(HttpStatus.SC_OK, httpClient.executeMethod(getFolderMethod));
    }

    public void testGetUrlPrivateFolderNoShareAccess() throws Exception{
        // Until testSetupGetUrlSharedDirectoryStructure grants the share user Consumer, that user
        // must get 401 or 403, and an HttpException also passes.
        creds = new UsernamePasswordCredentials(this.shareUsername, this.sharePassword);
        httpClient.getState().setCredentials(AuthScope.ANY, creds);
        try{
            int status = httpClient.executeMethod(getFolderMethod);
            assertTrue(status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN);
        }catch(HttpException e){ }
    }

    public void testGetUrlPrivateFolderNoPublicURL() throws Exception{
        // Without credentials the private folder must be forbidden
        assertTrue(httpClient.executeMethod(getFolderMethod) == HttpStatus.SC_FORBIDDEN);
    }

    /**
     *  <p>
     *   Private File Tests
     *  <p>
     * 
     */
    
    public void testGetUrlPrivateFile() throws Exception{
    }
    
    public void testGetUrlPrivateFileIsValid() throws Exception{
    }
    
    public void testGetUrlPrivateFileRequiresAuth() throws Exception{
    }
    
    public void testGetUrlPrivateFileAllowsOwnerAccess() throws Exception{
    }
    
    public void testGetUrlPrivateFileNoShareAccess() throws Exception{
    }
    
    public void testGetUrlPrivateFileNoPublicURL() throws Exception{
    }
    
    public void testSetupGetUrlPublicDirectoryStructure() throws Exception{
        // Grants Consumer to the Guest user on the folder and on the file, making both public for
        // later tests.
        client.addSharePermission(testFolder, "Consumer", "Guest", true);        
        client.addSharePermission(this.remotePath, "Consumer", "Guest", true);        
    }

    /**
     *  <p>
     *   Public Folder Tests
     *  <p>
     * 
     */
 
    public void testGetUrlPublicFolder() throws Exception{
    }

    public void testGetUrlPublicFolderIsValid() throws Exception{
    }
    
    public void testGetUrlPublicFolderAllowsOwnerAccess() throws Exception{
    }

    public void testGetUrlPublicFolderAllowsSharedAccess() throws Exception{
    }

    public void testGetUrlPublicFolderAllowsPublicAccess() throws Exception{
    }
    

    /**
     *  <p>
     *   Public File Tests
     *  <p>
     * 
     */
    
    public void testGetUrlPublicFile() throws Exception{
    }
    
    public void testGetUrlPublicFileIsValid() throws Exception{
    }
    
    public void testGetUrlPublicFileAllowsOwnerAccess() throws Exception{
    }
    
    public void testGetUrlPublicFileAllowsSharedAccess() throws Exception{
    }
    
    public void testGetUrlPublicFileAllowsPublicAccess() throws Exception{
    }
    
    public void testSetupGetUrlSharedDirectoryStructure() throws Exception{
        // Grants Consumer to the share user on the folder and on the file, making both shared for
        // later tests.
        client.addSharePermission(testFolder, "Consumer", this.shareUsername, true);        
        client.addSharePermission(this.remotePath, "Consumer", this.shareUsername, true);        
    }

    /**
     *  <p>
     *   Shared Folder tests
     *  <p>
     * 
     */
    public void testGetUrlSharedFolder() throws Exception{
    }

    public void testGetUrlSharedFolderIsValid() throws Exception{    
    }
    
    public void testGetUrlSharedFolderRequiresAuth() throws Exception{
    }
    
    public void testGetUrlSharedFolderAllowsOwnerAccess() throws Exception{
    }

    public void testGetUrlSharedFolderAllowsSharedAccess() throws Exception{
    }
    
    public void testGetUrlSharedFolderNoPublicURL() throws Exception{
    }

    /**
     *  <p>
     *   Shared File Tests
     *  <p>
     * 
     */
    
    public void testGetUrlSharedFile() throws Exception{
    }

    public void testGetUrlSharedFileIsValid() throws Exception{    
    }

    public void testGetUrlSharedFileRequiresAuth() throws Exception{
    }

    public void testGetUrlSharedFileAllowsOwnerAccess() throws Exception{
    }

    public void testGetUrlSharedFileAllowsSharedAccess() throws Exception{
    }

    public void testGetUrlSharedFileNoPublicURL() throws Exception{
    }
    
    public void testCleanupGetUrlDirectoryStructure() throws Exception{
        // Looks up the folder by path and removes it by node reference.
        client.remove(client.getNode(testFolder).getNodeRef());
    }

}
