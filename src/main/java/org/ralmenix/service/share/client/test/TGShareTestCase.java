/*
 * Base fixture for the share client tests. setUp reads account names and the test file and folder
 * names from test.properties into protected fields, then logs a share client in as the main user.
 * tearDown logs that client off, so subclasses must call super.setUp first and super.tearDown
 * last.
 */
package org.ralmenix.service.share.client.test;

import java.io.InputStream;
import java.util.Properties;

import junit.framework.TestCase;

import org.ralmenix.service.share.client.TGShareClient;

public class TGShareTestCase extends TestCase {
    protected TGShareClient client = null;

    protected String username = null;
    
    protected String password = null;

    protected String testFile = null;

    protected String testFolder = null;

    protected String downloadFolder = null;
    
    protected String shareUsername = null;

    protected String sharePassword = null;

    protected String remotePath = null;

    protected void setUp() throws Exception {
        Properties props = new Properties();
        // If test.properties isn't on the classpath, the stream is null and props.load throws
        // NullPointerException.
        InputStream in = TGShareClientCRUDTestCase.class.getClassLoader().getResourceAsStream("test.properties");
        props.load(in);
        in.close();
        
        this.username = (String) props.get("test.username");
        this.password = (String) props.get("test.password");
        this.testFile = (String) props.get("test.file");
        this.testFolder = (String) props.get("test.folder");
        // For example, folder "docs" and file "a.txt" give "docs/a.txt". If a key is missing, the
        // null value becomes the text "null".
        this.remotePath = this.testFolder + "/" + this.testFile;
        this.downloadFolder = (String) props.get("test.download.folder");
        this.shareUsername = (String) props.get("test.share.user");
        this.sharePassword = (String) props.get("test.share.password");

        client = new TGShareClient(this.username, this.password);
        client.login();
    }

    

    protected void tearDown() throws Exception {
        client.logoff();
    }
}
