/*
 * Exercises TGShareClient's path, file, link, permission, user, version and URL operations against
 * a repository that persists between runs. The first setUp in a JVM logs admin in and creates an
 * owner and a mate with a timestamp suffix; those static fields then serve every later test. Each
 * test logs the owner in again and makes its own folder t1, t2 and so on in the owner's home, so
 * tests do not see each other's files. tearDown logs the owner off.
 */
package org.ralmenix.service.share.client;

import com.rivetlogic.core.cma.exception.AuthenticationFailure;
import com.rivetlogic.core.cma.repo.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.alfresco.model.ApplicationModel;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.version.Version;

/**
 * TGShareClient over the repository stand-in: an admin client makes two users once per run,
 * then each test works as the owner in a folder of its own in the owner's home.
 */
public class TGShareClientTest extends TestCase {

	private static final String PASSWORD = "secret";
	/**
	 * Null means the one-time user creation has not run yet; setUp checks it and sets it.
	 */
	private static TGShareClient admin = null;
	private static String owner;
	private static String mate;
	/**
	 * Incremented before use, so the first test's folder is t1. Because it is static, it keeps
	 * counting across all tests in one JVM.
	 */
	private static int count = 0;

	private TGShareClient client;
	private String folder;

	protected void setUp() throws Exception {
		if (admin == null) {
			admin = login("admin", "admin");
			// A base-36 millisecond suffix keeps these usernames distinct from users made in
			// earlier runs.
			String suffix = Long.toString(System.currentTimeMillis(), 36);
			owner = "own" + suffix;
			mate = "mate" + suffix;
			admin.createUser("Olive", "Owner", owner, PASSWORD, owner + "@mail.test");
			admin.createUser("Matt", "Mate", mate, PASSWORD, mate + "@mail.test");
		}
		// A fresh owner login per test means a test that logs off does not leave later tests
		// without a working client.
		client = login(owner, PASSWORD);
		folder = "t" + (++count);
		// An empty parent path means the owner's home.
		client.mkdir("", folder);
	}

	protected void tearDown() throws Exception {
		client.logoff();
	}

	private static TGShareClient login(String username, String password) throws Exception {
		TGShareClient shareClient = new TGShareClient(username, password);
		shareClient.login();
		return shareClient;
	}

	private void put(String parentPath, String name, String text) throws Exception {
		client.put(parentPath, name, new ByteArrayInputStream(text.getBytes()));
	}

	private String read(String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.get(path, out);
		return out.toString();
	}

	/**
	 * /public and /public/<owner> are needed by several tests, and mkdir reports a name that is
	 * already taken with NonUniqueNodeException. Ignoring that exception lets any of those tests
	 * run first.
	 */
	private static void adminMkdir(String parentPath, String name) throws Exception {
		try {
			admin.mkdir(parentPath, name);
		} catch (NonUniqueNodeException e) {
			// made before
		}
	}

	private NodeRef ref(String path) throws Exception {
		return client.getNode(path).getNodeRef();
	}

	/**
	 * Reads cm:name from each node's properties, keeping the order in which list returned the
	 * nodes.
	 */
	private static List<String> names(List<Node> nodes) {
		List<String> names = new ArrayList<String>();
		for (Node node : nodes) {
			names.add((String) node.getProperties().get(ContentModel.PROP_NAME));
		}
		return names;
	}

	/**
	 * Empty, single-slash and double-slash paths all resolve to the caller's home. For the owner
	 * that is /<owner>; for admin it is a different node that contains /<owner>.
	 */
	public void testEmptyAndSlashPathsGiveTheHome() throws Exception {
		for (String path : new String[] {"", "/", "//"}) {
			assertEquals(owner, client.getNode(path).getProperties().get(ContentModel.PROP_NAME));
			assertEquals(client.getHome(), ref(path));
			assertEquals(admin.getNode("").getNodeRef(), admin.getNode(path).getNodeRef());
		}
		assertEquals(client.getHome(), admin.getNode("/" + owner).getNodeRef());
		assertFalse(client.getHome().equals(admin.getNode("").getNodeRef()));
	}

	/**
	 * The relative path shared/X resolves to the node admin sees at /X, and public/<owner>
	 * resolves to /public/<owner>. getPublicNode returns that same node. Folder and owner go into
	 * the shared name so it is new on every run.
	 */
	public void testSharedAndPublicPaths() throws Exception {
		admin.mkdir("/", "shared" + folder + owner);
		assertEquals(admin.getNode("/shared" + folder + owner).getNodeRef(), ref("shared/shared" + folder + owner));
		adminMkdir("/", "public");
		adminMkdir("/public", owner);
		assertEquals(admin.getNode("/public/" + owner).getNodeRef(), ref("public/" + owner));
		assertEquals(admin.getNode("/public/" + owner).getNodeRef(), client.getPublicNode().getNodeRef());
	}

	public void testMissingPathThrows() throws Exception {
		try {
			client.getNode(folder + "/missing");
			fail();
		} catch (NonUniqueNodeException e) {
		}
	}

	/**
	 * mkdir on a taken name throws NonUniqueNodeException. mkdirs takes a parent node ref rather
	 * than a path, makes every missing level, and returns the deepest one, here c. The test folder
	 * then lists only a.
	 */
	public void testMkdirAndMkdirs() throws Exception {
		try {
			client.mkdir("", folder);
			fail();
		} catch (NonUniqueNodeException e) {
		}
		NodeRef last = client.mkdirs(ref(folder), "a/b/c");
		assertEquals(last, ref(folder + "/a/b/c"));
		assertEquals(List.of("a"), names(client.list(folder)));
	}

	/**
	 * getSize returns the byte count: 10 for "first text", then 6 after put overwrites the file
	 * with "second", and 0 for a folder. Reading a folder throws IllegalNodeOperationException.
	 */
	public void testPutGetAndOverwrite() throws Exception {
		put(folder, "f.txt", "first text");
		assertEquals("first text", read(folder + "/f.txt"));
		assertEquals(10, client.getSize(folder + "/f.txt"));
		put(folder, "f.txt", "second");
		assertEquals("second", read(folder + "/f.txt"));
		assertEquals(6, client.getSize(folder + "/f.txt"));
		assertEquals(0, client.getSize(folder));
		try {
			read(folder);
			fail();
		} catch (IllegalNodeOperationException e) {
		}
	}

	/**
	 * The expected order is subLink, sub, fileLink, f.txt, with the types folder link, folder,
	 * file link and content. The TGShareUtil line for f.txt starts with its type, name and size 5,
	 * and must mention Consumer after the read share to mate. Listing a file gives an empty list.
	 */
	public void testListChildrenWithPermissions() throws Exception {
		put(folder, "f.txt", "12345");
		client.mkdir(folder, "sub");
		client.createLink(folder + "/f.txt", folder, "fileLink");
		client.createLink(folder + "/sub", folder, "subLink");
		client.addSharePermission(folder + "/f.txt", TGShareClient.READ_PERMISSION, mate, false);

		List<Node> nodes = client.list(folder);
		assertEquals(List.of("subLink", "sub", "fileLink", "f.txt"), names(nodes));
		assertEquals(ApplicationModel.TYPE_FOLDERLINK, nodes.get(0).getType());
		assertEquals(ContentModel.TYPE_FOLDER, nodes.get(1).getType());
		assertEquals(ApplicationModel.TYPE_FILELINK, nodes.get(2).getType());
		assertEquals(ContentModel.TYPE_CONTENT, nodes.get(3).getType());
		String line = TGShareUtil.list(nodes.get(3));
		assertTrue(line, line.startsWith("content\tf.txt\t5\t"));
		assertTrue(line, line.contains("Consumer"));
		assertTrue(client.list(folder + "/f.txt").isEmpty());
	}

	/**
	 * copy puts a same-named copy of the source inside the destination and keeps the source.
	 * Copying a folder onto itself, or into a destination that already holds that name, throws
	 * IllegalNodeOperationException.
	 */
	public void testCopy() throws Exception {
		client.mkdir(folder, "src");
		put(folder + "/src", "f.txt", "copied");
		client.mkdir(folder, "dest");
		client.copy(folder + "/src", folder + "/dest");
		assertEquals("copied", read(folder + "/dest/src/f.txt"));
		client.mkdir(folder, "src2");
		client.copy(folder + "/src", folder + "/src2");
		assertEquals("copied", read(folder + "/src2/src/f.txt"));
		assertEquals("copied", read(folder + "/src/f.txt"));
		try {
			client.copy(folder + "/src", folder + "/src");
			fail();
		} catch (IllegalNodeOperationException e) {
		}
		try {
			client.copy(folder + "/src", folder + "/dest");
			fail();
		} catch (IllegalNodeOperationException e) {
		}
	}

	/**
	 * move places the source inside the destination folder, and moving b into its own child a
	 * throws. rename fails on a sibling's name (g.txt) and on an empty name. remove deletes the
	 * folder together with its file.
	 */
	public void testMoveRenameAndRemove() throws Exception {
		client.mkdir(folder, "a");
		client.mkdir(folder, "b");
		put(folder + "/a", "f.txt", "moved");
		client.move(folder + "/a", folder + "/b");
		assertEquals(List.of("b"), names(client.list(folder)));
		assertEquals("moved", read(folder + "/b/a/f.txt"));
		try {
			client.move(folder + "/b", folder + "/b/a");
			fail();
		} catch (IllegalNodeOperationException e) {
		}
		client.move(folder + "/b/a/f.txt", folder);
		assertEquals("moved", read(folder + "/f.txt"));
		client.move(folder + "/f.txt", folder + "/b/a");

		put(folder + "/b", "g.txt", "other");
		for (String taken : new String[] {"g.txt", ""}) {
			try {
				client.rename(folder + "/b/a", taken);
				fail();
			} catch (IllegalNodeOperationException e) {
			}
		}
		client.rename(folder + "/b/a", "c");
		assertEquals("moved", read(folder + "/b/c/f.txt"));

		client.remove(folder + "/b/c");
		assertEquals(List.of("g.txt"), names(client.list(folder + "/b")));
	}

	/**
	 * A folder link in the home and a file link in the folder both resolve to their targets' node
	 * refs, so list and get through a link act on the target.
	 */
	public void testLinksAreFollowed() throws Exception {
		client.mkdir(folder, "target");
		put(folder + "/target", "f.txt", "linked");
		client.createLink(folder + "/target", "", folder + "FolderLink");
		client.createLink(folder + "/target/f.txt", folder, "fileLink");
		assertEquals(ref(folder + "/target"), ref(folder + "FolderLink"));
		assertEquals(List.of("f.txt"), names(client.list(folder + "FolderLink")));
		assertEquals(ref(folder + "/target/f.txt"), ref(folder + "/fileLink"));
		assertEquals("linked", read(folder + "/fileLink"));
	}

	/**
	 * createUser makes a home at /<user> and records it as the user's cm:homeFolder. createGroup
	 * returns the same ref when the group already exists. A write share to GROUP_<name> reaches
	 * the group's member but not mate. isValidUsername accepts an existing group by its GROUP_
	 * name and rejects a deleted user and an unknown group.
	 */
	public void testUsersAndGroups() throws Exception {
		String member = "mem" + owner;
		NodeRef userRef = admin.createUser("Mem", "Ber", member, PASSWORD, member + "@mail.test");
		NodeRef home = admin.getNode("/" + member).getNodeRef();
		assertEquals(home, admin.getNode(userRef).getProperties().get(ContentModel.PROP_HOMEFOLDER));

		NodeRef groupRef = admin.createGroup("grp" + owner);
		assertEquals(groupRef, admin.createGroup("grp" + owner));
		admin.addUserToGroup(userRef, groupRef);
		client.addSharePermission(folder, TGShareClient.WRITE_PERMISSION, "GROUP_grp" + owner, false);
		TGShareClient memberClient = login(member, PASSWORD);
		assertTrue(memberClient.hasPermission(ref(folder), TGShareClient.WRITE_PERMISSION));
		assertFalse(login(mate, PASSWORD).hasPermission(ref(folder), TGShareClient.WRITE_PERMISSION));

		admin.deleteUser(member);
		assertFalse(admin.isValidUsername(member));
		assertTrue(admin.isValidUsername("GROUP_grp" + owner));
		assertFalse(admin.isValidUsername("GROUP_none" + owner));
	}

	/**
	 * Null, empty and unknown permission names raise InvalidPermissionException, and null, empty
	 * and unknown users raise InvalidUserException, both when adding and when removing a share.
	 */
	public void testSharePermissionArgumentsAreChecked() throws Exception {
		for (String permission : new String[] {null, "", "Reader"}) {
			try {
				client.addSharePermission(folder, permission, mate, false);
				fail();
			} catch (InvalidPermissionException e) {
			}
			try {
				client.removeSharePermission(folder, permission, mate);
				fail();
			} catch (InvalidPermissionException e) {
			}
		}
		for (String user : new String[] {null, "", "nobody" + owner}) {
			try {
				client.addSharePermission(folder, TGShareClient.READ_PERMISSION, user, false);
				fail();
			} catch (InvalidUserException e) {
			}
			try {
				client.removeSharePermission(folder, TGShareClient.READ_PERMISSION, user);
				fail();
			} catch (InvalidUserException e) {
			}
		}
	}

	/**
	 * A write share on the folder also grants read but not all, and it reaches the file through
	 * inheritance. Turning inheritance off on the file removes even read for mate there. Removing
	 * the share then takes read away on the folder too.
	 */
	public void testSharingWithAColleague() throws Exception {
		put(folder, "f.txt", "shared");
		NodeRef folderRef = ref(folder);
		NodeRef fileRef = ref(folder + "/f.txt");
		TGShareClient colleague = login(mate, PASSWORD);
		assertFalse(colleague.hasPermission(folderRef, TGShareClient.READ_PERMISSION));

		client.addSharePermission(folder, TGShareClient.WRITE_PERMISSION, mate, false);
		assertTrue(colleague.hasPermission(folderRef, TGShareClient.WRITE_PERMISSION));
		assertTrue(colleague.hasPermission(folderRef, TGShareClient.READ_PERMISSION));
		assertFalse(colleague.hasPermission(folderRef, TGShareClient.ALL_PERMISSION));
		List<String> permissions = new ArrayList<String>();
		for (AccessPermission permission : client.getAllNodePermissions(folder)) {
			permissions.add(permission.getPermission());
		}
		assertTrue(permissions.contains(TGShareClient.WRITE_PERMISSION));

		assertTrue(client.getInheritsParentPermissions(folder + "/f.txt"));
		assertTrue(colleague.hasPermission(fileRef, TGShareClient.WRITE_PERMISSION));
		client.setInheritsParentPermissions(folder + "/f.txt", false);
		assertFalse(client.getInheritsParentPermissions(folder + "/f.txt"));
		assertFalse(colleague.hasPermission(fileRef, TGShareClient.READ_PERMISSION));

		client.removeSharePermission(folder, TGShareClient.WRITE_PERMISSION, mate);
		assertFalse(colleague.hasPermission(folderRef, TGShareClient.READ_PERMISSION));
	}

	/**
	 * Enabling versioning labels the current content 1.0. The next put and setVersionComment each
	 * add a minor version, giving 1.1, then 1.2, and three versions in the history. Reverting to
	 * the 1.0 version restores "one". revertVersion with no version argument then returns to 1.2
	 * with "two".
	 */
	public void testVersions() throws Exception {
		String path = folder + "/f.txt";
		put(folder, "f.txt", "one");
		assertFalse(client.isVersioned(path));
		client.enableVersioning(path, true);
		assertTrue(client.isVersioned(path));
		assertEquals("1.0", client.getVersion(path).getVersionLabel());
		put(folder, "f.txt", "two");
		assertEquals("1.1", client.getVersion(path).getVersionLabel());
		client.setVersionComment(path, "reviewed");
		assertEquals("1.2", client.getVersion(path).getVersionLabel());
		assertEquals(3, client.getVersionHistory(path).getAllVersions().size());

		Version first = null;
		for (Version version : client.getVersionHistory(path).getAllVersions()) {
			if (version.getVersionLabel().equals("1.0")) {
				first = version;
			}
		}
		client.revertVersion(path, first);
		assertEquals("1.0", client.getVersion(path).getVersionLabel());
		assertEquals("one", read(path));
		client.revertVersion(path);
		assertEquals("1.2", client.getVersion(path).getVersionLabel());
		assertEquals("two", read(path));

		client.enableVersioning(path, false);
		assertFalse(client.isVersioned(path));
	}

	/**
	 * Each URL is a fixed base ending in /public plus a path taken from the argument. A home path
	 * is placed under <owner>, a /public path keeps its own public segment, and a /shared path
	 * loses the shared segment. getHost returns the host part of that base.
	 */
	public void testUrls() throws Exception {
		assertEquals("http://share.example:8080/public/" + owner + "/" + folder, client.getUrl("/" + folder).toString());
		adminMkdir("/", "public");
		adminMkdir("/public", owner);
		assertEquals("http://share.example:8080/public/public/" + owner, client.getUrl("/public/" + owner).toString());
		admin.mkdir("/", "url" + folder + owner);
		assertEquals("http://share.example:8080/public/url" + folder + owner, client.getUrl("/shared/url" + folder + owner).toString());
		assertEquals("share.example", client.getHost());
	}

	/**
	 * A wrong password fails in login with AuthenticationFailure, and after logoff any call throws
	 * an unchecked exception. The owner logs in again at the end so that tearDown's logoff acts on
	 * a live client.
	 */
	public void testCallsFailWithoutAValidLogin() throws Exception {
		try {
			login(owner, "wrong");
			fail();
		} catch (AuthenticationFailure e) {
		}
		client.logoff();
		try {
			client.getNode(folder);
			fail();
		} catch (RuntimeException e) {
		}
		client = login(owner, PASSWORD);
	}
}
