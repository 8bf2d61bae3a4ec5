/*
 * Exercises the share client against a live repository through the client, folder names and paths
 * inherited from TGShareTestCase. The tests build on one another: mkdir creates testFolder and
 * copyFolder, put fills testFolder, copy and move rearrange them, get downloads, and remove clears
 * them. The rename and list tests each set up and clean up their own structure under home. All
 * state lives in the repository and the local download folder, so the methods must run in the
 * order written. Many negative tests pass on any exception, yet assertions inside those try blocks
 * still fail, because JUnit assertion failures are Errors, not Exceptions.
 */
package org.ralmenix.service.share.client.test;

import com.rivetlogic.core.cma.repo.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.alfresco.model.ApplicationModel;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.ralmenix.service.share.client.IllegalNodeOperationException;

public class TGShareClientCRUDTestCase extends TGShareTestCase {
	
	private static Logger log = LogManager.getLogger(TGShareClientCRUDTestCase.class);
	/**
	 * Its 49 ASCII characters give 49 bytes from getBytes(), which is why testPutPreservedSize can
	 * compare the stored size with length().
	 */
	private String dummyContent = "This is a test of the TGShareClient.put() method.";
	private String copyFolder = "";
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Built after super.setUp() so it uses the testFolder value set there; setUp runs before
		// every test, so a testFolder of demo always yields copydemo.
		copyFolder = "copy" + testFolder;
	}
	
	public void testGetNodeInvalidPathThrowsException() throws Exception {
		try {
			// Runs before testMkdir creates testFolder, so the test passes whether getNode returns
			// null or throws.
			assertNull(client.getNode(testFolder));
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testGetNodeSlashStringReturnsUserRootNode() throws Exception {
		// The empty path, a single slash and a double slash are all expected to resolve to the
		// user's home, whose name equals the login username.
		Node homeNode = client.getNode("/");
		assertNotNull(homeNode);
		assertTrue(homeNode.getProperties().get(ContentModel.PROP_NAME).equals(username));
	}
	
	public void testGetNodeMultipleSlasheStringReturnsUserRootNode() throws Exception {
		Node homeNode = client.getNode("//");
		assertNotNull(homeNode);
		assertTrue(homeNode.getProperties().get(ContentModel.PROP_NAME).equals(username));
	}
	
	public void testGetNodeEmptyStringReturnsUserRootNode() throws Exception {
		Node homeNode = client.getNode("");
		assertNotNull(homeNode);
		assertTrue(homeNode.getProperties().get(ContentModel.PROP_NAME).equals(username));
	}
	
	public void testGetHome() {
		try {
			NodeRef homeNode = client.getHome();
			assertNotNull(homeNode);
			// getHome must return the same NodeRef that resolving the empty path yields; any
			// exception is turned into a plain assertion failure.
			assertTrue(homeNode.equals(client.getNode("").getNodeRef()));
		} catch (Exception e) {
			assertTrue(false);
		}
	}
	
	public void testMkdir() throws Exception {
		// Creates both folders directly under home; every later test that touches testFolder or
		// copyFolder depends on this having run.
		assertNotNull(client.mkdir(client.getHome(), testFolder));
		assertNotNull(client.mkdir(client.getHome(), copyFolder));
	}
	
	public void testMkdirFailsWhenAlreadyExists() {
		try {
			// testFolder already exists from testMkdir, so a second mkdir must throw; reaching the
			// next line fails the test.
			client.mkdir(client.getHome(), testFolder);
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	} 
	
	public void testGetNodeFindsFolder() throws Exception {
		Node homeNode = client.getNode(testFolder);
		assertNotNull(homeNode);
		assertTrue(homeNode.getProperties().get(ContentModel.PROP_NAME).equals(testFolder));
	}
	
	public void testPutCompletes() throws Exception {
		// Uploads the 49-byte dummy string as testFile inside testFolder; the following tests read
		// that node back through remotePath.
		client.put(testFolder, testFile, new ByteArrayInputStream(dummyContent.getBytes()));
	}
	
	public void testPutCreatedFile() throws Exception {
		assertNotNull(client.getNode(remotePath));
	}
	
	public void testPutPreservedSize() throws Exception {
		ContentData cd = (ContentData) client.getNode(remotePath).getProperties().get(ContentModel.PROP_CONTENT);
        // The stored size must equal the bytes written, 49 for the dummy string.
        assertTrue(cd.getSize() == dummyContent.length());
	}
	
	public void testPutOverwritesExistingContentSucceeds() throws Exception {
		// Opens remotePath as a local file and uploads it over the existing node; the next test
		// checks the stored size against that local file's length.
		client.put(testFolder, testFile, new FileInputStream(remotePath));
	}
	
	public void testPutOverwritePreservesSize() throws Exception {
		ContentData cd = (ContentData) client.getNode(remotePath).getProperties().get(ContentModel.PROP_CONTENT);
        assertTrue(cd.getSize() == new File(remotePath).length());
	}
	
	public void testPutThrowsExceptionWhenSameNameFolderNodeExists() throws Exception {
		try {
			// A file named testFolder put into home collides with the folder of that name, so put
			// must throw.
			client.put("", testFolder, new ByteArrayInputStream(dummyContent.getBytes()));
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	}
	
	//
	// TESTS FOR client.rename()
	//
	private String renameTestFolder = "renameTestFolder";
	/**
	 * These names are all created directly under home by testSetupRenamedTestStructure and removed
	 * by testCleanupTestRenamedStructure.
	 */
	private String renameTestFolderCopy = "renameTestFolderCopy";
	private String renameTestFile = "renameTestFile";
	private String renameTestFileCopy = "renameTestFileCopy";
	
	/*
	 * Folder structure in TG Share:
	 * / renameTestFolder
	 * / renameTestFolderCopy
	 * / renameTestFile
	 * / renameTestFileCopy
	 */
	
	public void testSetupRenamedTestStructure() throws Exception {
		// Each Copy sibling exists so that renaming onto its name can be checked for a collision.
		client.mkdir("", renameTestFolder);
		client.mkdir("", renameTestFolderCopy);
		client.put("", renameTestFile, new ByteArrayInputStream(dummyContent.getBytes()));
		client.put("", renameTestFileCopy, new ByteArrayInputStream(dummyContent.getBytes()));
	}
	
	public void testRenameFolderToEmptyNameThrowsException() throws Exception {
		try {
			// Both an empty and a null new name must be rejected; any exception type counts as a
			// pass.
			client.rename(renameTestFolder, "");
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testRenameFolderToNullNameThrowsException() throws Exception {
		try {
			client.rename(renameTestFolder, null);
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testRenameFolderToSameNameSucceeds() throws Exception {
		// Renaming onto the node's own name is not a collision and must succeed.
		client.rename(renameTestFolder, renameTestFolder);
	}
	
	public void testRenameFolderWithSiblingFolderNameThrowsException() throws Exception {
		try {
			// Renaming onto a sibling's name must fail, whether that sibling is a folder or a
			// file.
			client.rename(renameTestFolder, renameTestFolderCopy);
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testRenameFolderWithSiblingFileNameThrowsException() throws Exception {
		try {
			client.rename(renameTestFolder, renameTestFile);
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testRenameFolderSucceeds() throws Exception {
		// The copy is removed first to free its name. Afterwards renameTestFolder no longer
		// exists, so the later file tests use renameTestFolderCopy as the folder sibling.
		client.remove(renameTestFolderCopy);
		
		client.rename(renameTestFolder, renameTestFolderCopy);
		assertNotNull(client.getNode(renameTestFolderCopy));
	}
	
	public void testRenameFileWithSameNameSucceeds() throws Exception {
		client.rename(renameTestFile, renameTestFile);
	}
	
	public void testRenameFileWithSiblingFolderNameThrowsException() throws Exception {
		try {
			client.rename(renameTestFile, renameTestFolderCopy);
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testRenameFileWithSiblingFileNameThrowsException() throws Exception {
		try {
			client.rename(renameTestFile, renameTestFileCopy);
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testRenameFileSucceeds() throws Exception {
		// Same pattern as the folder case: free the target name, rename, then resolve the new
		// name.
		client.remove(renameTestFileCopy);
		
		client.rename(renameTestFile, renameTestFileCopy);
		assertNotNull(client.getNode(renameTestFileCopy));
	}
	
	public void testCleanupTestRenamedStructure() throws Exception {
		// After both successful renames only the two Copy names remain, so these are the only
		// removals needed.
		client.remove(renameTestFolderCopy);
		client.remove(renameTestFileCopy);
	}
	
	//
	// COPY TESTS
	//
	
	public void testCopyFolderToOwnSubDirectoryThrowsException() {
		try {
			// Copying testFolder into itself would place it inside its own subtree, so copy must
			// refuse.
			client.copy(testFolder, testFolder);
			assertTrue(false);
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testCopyFolderSucceeds() throws Exception {
		// Places a copy of testFolder inside copyFolder, giving copyFolder/testFolder, which the
		// following tests and the move tests rely on.
		client.copy(testFolder, copyFolder);
	}
	
	public void testCopyFolderCopiesContents() throws Exception {
		// Checks both directions, source children found in the copy and copy children found in the
		// source, so the two name sets must match exactly.
		List<Node> srcList = client.list(testFolder);
		List<Node> destList = client.list(copyFolder+"/"+testFolder);
		for(Node node: srcList) {
			String name = (String) node.getProperties().get(ContentModel.PROP_NAME);
			assertNotNull(client.getNode(copyFolder + "/" + testFolder + "/" + name));
		}
		for(Node node: destList){
			String name = (String) node.getProperties().get(ContentModel.PROP_NAME);
			assertNotNull(client.getNode(testFolder + "/" + name));
		}
	}

	public void testCopyFolderToFolderWithSameNameChildThrowsException() throws Exception {
		try {
			// Home already holds testFolder, so copying it there again must throw
			// IllegalNodeOperationException specifically; any other exception type escapes and
			// errors the test.
			client.copy(testFolder, "");
			assertTrue(false);
		} catch (IllegalNodeOperationException e) {
			// success!
		}
	}
	
	public void testCopyFileSucceeds() throws Exception {
		// Copies the uploaded file into home, where later tests find it under the bare name
		// testFile.
		client.copy(remotePath, "");
	}
	
	public void testCopyFilePreservesSize() throws Exception {
		ContentData newContent = (ContentData) client.getNode(testFile).getProperties().get(ContentModel.PROP_CONTENT);
		ContentData oldContent = (ContentData) client.getNode(remotePath).getProperties().get(ContentModel.PROP_CONTENT);
		assertTrue(newContent.getSize() == oldContent.getSize());
	}
	
	public void testCopyFileToSameFolderThrowsException() throws Exception {
		try {
			// The file is copied into testFolder, where a node with its name already exists, so
			// IllegalNodeOperationException is expected.
			client.copy(remotePath, testFolder);
			assertTrue(false);
		} catch (IllegalNodeOperationException e) {
			// success!
		}
	}
	
	public void testCopyFileToSelfThrowsException() throws Exception {
		try {
			client.copy(remotePath, remotePath);
			assertTrue(false);
		} catch (IllegalNodeOperationException e) {
			// success!
		}
	}

	//
	// MOVE TESTS 
	//
	
	public void testMoveFolderToSelfThrowsException() {
		// Either outcome passes, any exception or a null result; only a non-null node fails the
		// test.
		try {
			/*
			 * move(node, node) succeeds, but returns null
			 */
			assertNull(client.move(testFolder, testFolder));
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testMoveFolderToFolderWithSameNameNodeThrowsException() {
		try {
			// copyFolder already holds a child named testFolder from the copy test, so the move
			// must throw or return null.
			assertNull(client.move(testFolder, copyFolder));
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testMoveFolderToParentFolderSucceeds() throws Exception {
		// copyFolder already sits under home, so moving it to the empty path targets its current
		// parent and must still return a node.
		assertNotNull(client.move(copyFolder, ""));
	}
	
	public void testMoveFolderToSibblingSucceeds() throws Exception {
		// Moves copyFolder into testFolder, producing testFolder/copyFolder/testFolder; the next
		// test walks this nesting.
		assertNotNull(client.move(copyFolder, testFolder));
	}
	
	public void testMoveFolderToSibblingPreservesStructure() throws Exception {
		// The moved copyFolder must still hold the copy of testFolder made by testCopyFolderSucceeds.
		Node originalNode = client.getNode(testFolder + "/" + copyFolder);
		Node copiedNode = client.getNode(testFolder + "/" + copyFolder + "/" + testFolder);
		// The moved folder must not be empty, and every child association must point at the copied
		// testFolder node; any other child fails the test.
		assertFalse(originalNode.getChildAssocs().isEmpty());
		for(ChildAssociationRef ca : originalNode.getChildAssocs()) {
			if(!ca.getChildRef().equals(copiedNode.getNodeRef())) {
				log.debug("Failed to find child ref: " + ca.getChildRef().getId());
				assertTrue(false);
			}
		}
	}
	
	//
	// DOWNLOAD TESTS 
	//

	public void testSetupDownloadStructure() throws Exception {
		// Prepares the local download target, creating missing parent directories first because
		// createNewFile throws when the parent is absent.
		File downloadFile = new File(downloadFolder + "/" + testFile);
		if(!downloadFile.getParentFile().exists()) {
			downloadFile.getParentFile().mkdirs();
		}
		if(!downloadFile.exists()) {
			downloadFile.createNewFile();
		}
	}
	
	public void testGetFolderThrowsException() throws Exception {
		// The local file is opened before the call, so it is created even though the download is
		// expected to fail; the finally block closes it in both outcomes.
		FileOutputStream outstream = new FileOutputStream(downloadFolder + "/impossible");
		try {
			client.get(testFolder, outstream);
			assertTrue(false);
		} catch (IllegalNodeOperationException e) {
			// success!
		} finally {
			outstream.close();
		}
	}
	
	public void testGetFile() throws Exception {
		FileOutputStream outstream = new FileOutputStream(downloadFolder + "/" + testFile);
		// Writes the remote content at remotePath into the local file prepared by the download
		// setup test.
		client.get(remotePath, outstream);
		outstream.close();
	}
	
	public void testGetFileSucceeds() throws Exception{
		assertTrue(new File(downloadFolder + "/" + testFile).exists());
	}
	
	public void testGetFilePreservesSize() throws Exception {
		ContentData remoteContent = (ContentData) client.getNode(remotePath).getProperties().get(ContentModel.PROP_CONTENT);
		// The downloaded byte count must match the size recorded in the node's ContentData.
		assertTrue(remoteContent.getSize() == new File(downloadFolder + "/" + testFile).length());
	}
	
	public void testRemoveFile() throws Exception {
		// Removes, by path, the copy in home created by testCopyFileSucceeds.
		client.remove(testFile);
	}
	
	public void testRemoveFileSucceeded() throws Exception {
		try {
			// Passes on a null result or on any exception from getNode.
			assertNull(client.getNode(testFile));
		} catch (Exception e) {
			// success!
		}
	}
	
	public void testRemoveFolder() throws Exception {
		// Uses the NodeRef form of remove; copyFolder now lives inside testFolder, so no separate
		// removal of it follows.
		client.remove(client.getNode(testFolder).getNodeRef());
	}
	
	public void testRemoveFolderSucceeded() throws Exception {
		try {
			// getNode will throw an exception if the getNode fails on the last node, so this will never get called 
			assertNull(client.getNode(testFolder));
		} catch (Exception e) {
			// success
		}
	}
	
	//
	// TESTS FOR client.list()
	//
	private String folder = "folder";
	private String subfolder = "subfolder";
	private String file = "file";
	private String emptyFolderLink = "emptyLinkedFolderLink";
	private String linkedFolderLink = "copyFolderLink";
	private String fileLink = "fileLink";
	private String emptyFolder = "emptyFolder";
	/**
	 * linkedFolder holds the literal name copyFolder, separate from the copyFolder field that
	 * setUp builds from testFolder.
	 */
	private String linkedFolder = "copyFolder";

	/*
	 * Test directory structure:
	 * /emptyFolder
	 * /copyFolder
	 * /copyFolder/subfolder
	 * /copyFolder/file
	 * /copyFolder/emptyLinkedFolderLink	L: /emptyFolder
	 * /copyFolder/copyFolderLink		L: /folder
	 * /copyFolder/fileLink			L: /copyFolder/file
	 * /folder
	 * /folder/subfolder
	 * /folder/file
	 * /folder/emptyLinkedFolderLink	L: /emptyFolder
	 * /folder/copyFolderLink		L: /copyFolder
	 * /folder/fileLink			L: /folder/file
	 */
	public void testSetupListTestStructure() throws Exception {
		client.mkdir("",emptyFolder);
		client.mkdir("",linkedFolder);
		
		client.mkdir("",folder);
		client.mkdir(folder,subfolder);
		client.put(folder, file, new ByteArrayInputStream(dummyContent.getBytes()));
		// createLink takes the target path, then the folder to hold the link, then the link name,
		// so this puts folder/copyFolderLink pointing at copyFolder.
		client.createLink(linkedFolder, folder, linkedFolderLink);
		client.createLink(emptyFolder, folder, emptyFolderLink);
		client.createLink(folder+"/"+file, folder, fileLink);
		// Copies must exist before the last link below points at copyFolder/file.
		client.copy(folder+"/"+subfolder, linkedFolder);
		client.copy(folder+"/"+file, linkedFolder);
		client.createLink(emptyFolder, linkedFolder, emptyFolderLink);
		client.createLink(folder, linkedFolder, linkedFolderLink);
		client.createLink(linkedFolder+"/"+file, linkedFolder, fileLink);
	}
	
	public void testListFileReturnsEmptyList() throws Exception {
		// A content node has no children, so list must return an empty list rather than null.
		List<Node> nodes = client.list(folder+"/"+file);
		assertNotNull(nodes);
		assertTrue(nodes.size()==0);
	}
	
	public void testListEmptyFolderReturnsEmptyList() throws Exception {
		List<Node> nodes = client.list(emptyFolder);
		assertNotNull(nodes);
		assertTrue(nodes.size()==0);
	}
	
	public void testListFolderReturnsFileNodes() throws Exception {
		List<Node> nodes = client.list(folder);
		// Each of these type checks passes as soon as any node of the given type appears in the
		// listing.
		boolean setFlag = false;
		for(Node node: nodes) {
			if(node.getType().equals(ContentModel.TYPE_CONTENT)) {
				setFlag = true;
				break;
			}
		}
		assertTrue(setFlag);
	}
	
	public void testListFolderReturnsFolderNodes() throws Exception {
		List<Node> nodes = client.list(folder);
		boolean setFlag = false;
		for(Node node: nodes) {
			if(node.getType().equals(ContentModel.TYPE_FOLDER)) {
				setFlag = true;
				break;
			}
		}
		assertTrue(setFlag);
	}
	
	public void testListFolderReturnsFileLinkNodes() throws Exception {
		List<Node> nodes = client.list(folder);
		boolean setFlag = false;
		for(Node node: nodes) {
			if(node.getType().equals(ApplicationModel.TYPE_FILELINK)) {
				setFlag = true;
				break;
			}
		}
		assertTrue(setFlag);
	}
	
	public void testListFolderReturnsFolderLinkNodes() throws Exception {
		List<Node> nodes = client.list(folder);
		boolean setFlag = false;
		for(Node node: nodes) {
			if(node.getType().equals(ApplicationModel.TYPE_FOLDERLINK)) {
				setFlag = true;
				break;
			}
		}
		assertTrue(setFlag);
	}
	
	public void testListFolderReturnsCorrectResultCount() throws Exception {
		List<Node> nodes = client.list(folder);
		assertNotNull(nodes);
		// folder holds subfolder, file and three links, so 2 + 3 = 5 nodes.
		assertTrue(nodes.size()==5);
	}
	
	public void testListFileLinkReturnsEmptyList() throws Exception {
		List<Node> nodes = client.list(folder+"/"+fileLink);
		assertNotNull(nodes);
		assertTrue(nodes.size()==0);
	}
	
	public void testListEmptyFolderLinkReturnsEmptyList() throws Exception {
		// A link to emptyFolder lists as empty, so list is expected to resolve folder links to the
		// children of their target.
		List<Node> nodes = client.list(folder+"/"+emptyFolderLink);
		assertNotNull(nodes);
		assertTrue(nodes.size()==0);
	}
	
	public void testListFolderLinkReturnsFileNodes() throws Exception {
		// Listing through copyFolderLink must show the children of copyFolder, which hold the same
		// kinds of node as folder.
		List<Node> nodes = client.list(folder+"/"+linkedFolderLink);
		boolean setFlag = false;
		for(Node node: nodes) {
			if(node.getType().equals(ContentModel.TYPE_CONTENT)) {
				setFlag = true;
				break;
			}
		}
		assertTrue(setFlag);
	}
	
	public void testListFolderLinkReturnsFolderNodes() throws Exception {
		List<Node> nodes = client.list(folder+"/"+linkedFolderLink);
		boolean setFlag = false;
		for(Node node: nodes) {
			if(node.getType().equals(ContentModel.TYPE_FOLDER)) {
				setFlag = true;
				break;
			}
		}
		assertTrue(setFlag);
	}
	
	public void testListFolderLinkReturnsFileLinkNodes() throws Exception {
		List<Node> nodes = client.list(folder+"/"+linkedFolderLink);
		boolean setFlag = false;
		for(Node node: nodes) {
			if(node.getType().equals(ApplicationModel.TYPE_FILELINK)) {
				setFlag = true;
				break;
			}
		}
		assertTrue(setFlag);
	}
	
	public void testListFolderLinkReturnsFolderLinkNodes() throws Exception {
		List<Node> nodes = client.list(folder+"/"+linkedFolderLink);
		boolean setFlag = false;
		for(Node node: nodes) {
			if(node.getType().equals(ApplicationModel.TYPE_FOLDERLINK)) {
				setFlag = true;
				break;
			}
		}
		assertTrue(setFlag);
	}
	
	public void testListFolderLinkReturnsCorrectResultCount() throws Exception {
		List<Node> nodes = client.list(folder+"/"+linkedFolderLink);
		assertNotNull(nodes);
		// copyFolder also holds subfolder, file and three links, so listing through the link must
		// also count 5.
		assertTrue(nodes.size()==5);
	}
	
	public void testCleanupListTestStructure() throws Exception {
		// Removes the three top-level folders that the list setup created under home.
		client.remove(emptyFolder);
		client.remove(linkedFolder);
		client.remove(folder);
	}
	
	
}
