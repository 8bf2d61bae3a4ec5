/*
 * Drives RalmeNixUserSync.main against portal rows for three fixed person ids, then inspects the
 * result as admin through TGShareClient. Each setUp picks fresh usernames, removes any rows left
 * under the ids, and logs admin in. tearDown removes the rows again and logs admin off. The tests
 * cover a forced run (-f) over active and closed users, a plain run that adds only new users, a
 * forced rerun that rebuilds homes, and bad arguments, which must print the usage and exit with
 * status 1.
 */
import com.rivetlogic.core.cma.exception.AuthenticationFailure;
import com.rivetlogic.core.cma.repo.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.alfresco.model.ApplicationModel;
import org.alfresco.model.ContentModel;
import org.ralmenix.service.share.client.NonUniqueNodeException;
import org.ralmenix.service.share.client.TGShareClient;
import org.ralmenix.service.tgcdb.PortalRows;

/**
 * RalmeNixUserSync started through main, on portal rows that each test writes and removes, with
 * the repository stand-in behind TGShareClient, in a repository of its own.
 */
public class RalmeNixUserSyncTest extends TestCase {

	static {
		// RalmeNixUserSync makes /public with its readme on a repository that has no /public yet
		try {
			// Set once per class load, so every test in this class shares the same repository and
			// sees homes made by earlier tests. That sharing is why setUp picks new usernames each
			// time.
			System.setProperty("cma.stub.dir", Files.createTempDirectory(Paths.get("target"), "cma-stub").toString());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final int[] IDS = {930001, 930002, 930003};
	private String[] users = new String[IDS.length];
	private TGShareClient admin;

	protected void setUp() throws Exception {
		// A base-36 nanoTime gives a short alphanumeric suffix shared by sync0, sync1 and sync2
		// within one test, and a different suffix in the next test.
		String suffix = Long.toString(System.nanoTime(), 36);
		for (int i = 0; i < IDS.length; i++) {
			users[i] = "sync" + i + suffix;
			// Deleting rows that do not exist is not an error, so this also clears leftovers from
			// a run that failed before tearDown.
			PortalRows.removeUser(IDS[i]);
		}
		admin = login("admin", "admin");
	}

	protected void tearDown() throws Exception {
		for (int id : IDS) {
			PortalRows.removeUser(id);
		}
		admin.logoff();
	}

	private static TGShareClient login(String username, String password) throws Exception {
		TGShareClient client = new TGShareClient(username, password);
		client.login();
		return client;
	}

	/**
	 * Runs RalmeNixUserSync and returns what it printed.
	 */
	private static String sync(String... args) {
		// The original System.out is restored in finally, so a throwing main does not leave the
		// console redirected for later tests.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			RalmeNixUserSync.main(args);
		} finally {
			System.setOut(console);
		}
		return printed.toString();
	}

	private static String password(String printed, String user) {
		// Captures the first run of non-space characters after "Password for <user>: ". The
		// username goes into the pattern unquoted, which works because the generated names are
		// only letters and digits.
		Matcher matcher = Pattern.compile("Password for " + user + ": (\\S+)").matcher(printed);
		assertTrue(printed, matcher.find());
		return matcher.group(1);
	}

	private void addUser(int i, String state) throws Exception {
		PortalRows.addUser(IDS[i], users[i], users[i] + "@mail.test", null, null, state);
	}

	/**
	 * Keeps children whose link status equals the flag: true returns only file and folder links,
	 * false returns only the other nodes.
	 */
	private List<String> names(String path, boolean links) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Node node : admin.list(path)) {
			if (links == (node.getType().equals(ApplicationModel.TYPE_FILELINK) || node.getType().equals(ApplicationModel.TYPE_FOLDERLINK))) {
				names.add((String) node.getProperties().get(ContentModel.PROP_NAME));
			}
		}
		return names;
	}

	/**
	 * A user counts as set up when the home has both shared and public links, and /public/<user>
	 * holds exactly one link, PUBLIC_README.TXT. The user must also log in with the printed
	 * password and hold Editor on the public folder and Coordinator on the home.
	 */
	private void assertUserSetUp(String user, String password) throws Exception {
		List<String> homeLinks = names("/" + user, true);
		assertTrue(homeLinks.contains("shared") && homeLinks.contains("public"));
		assertEquals(List.of("PUBLIC_README.TXT"), names("/public/" + user, true));
		TGShareClient userClient = login(user, password);
		assertTrue(userClient.hasPermission(admin.getNode("/public/" + user).getNodeRef(), "Editor"));
		assertTrue(userClient.hasPermission(admin.getNode("/" + user).getNodeRef(), "Coordinator"));
	}

	/**
	 * getNode reports a missing path with NonUniqueNodeException, so catching it is a pass. A
	 * returned node fails the test with the path as its message.
	 */
	private void assertMissing(String path) throws Exception {
		try {
			admin.getNode(path);
			fail(path);
		} catch (NonUniqueNodeException e) {
		}
	}

	private void assertReadme(String path, String file) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		admin.get(path, out);
		assertEquals(new String(Files.readAllBytes(Paths.get(file))), out.toString());
	}

	private void putFile(int i) throws Exception {
		admin.put("/" + users[i], "kept.txt", new ByteArrayInputStream("kept".getBytes()));
	}

	/**
	 * The closed user must get neither a home nor a public folder. Different printed passwords
	 * show that each user gets its own. A login with a fixed default password must be rejected.
	 */
	public void testForceIngestsTheActiveUsers() throws Exception {
		addUser(0, "active");
		addUser(1, "active");
		addUser(2, "closed");
		String printed = sync("-f", "admin", "admin");

		assertReadme("/SHARE_README.TXT", "etc/SHARE_README.TXT");
		assertReadme("/public/PUBLIC_README.TXT", "etc/PUBLIC_README.TXT");
		assertUserSetUp(users[0], password(printed, users[0]));
		assertUserSetUp(users[1], password(printed, users[1]));
		assertFalse(password(printed, users[0]).equals(password(printed, users[1])));
		try {
			login(users[0], "CHANGE_ME");
			fail();
		} catch (AuthenticationFailure e) {
		}
		assertMissing("/" + users[2]);
		assertMissing("/public/" + users[2]);
	}

	/**
	 * The first forced run sets up user 0 without capturing output. kept.txt then marks that home,
	 * so the plain run can be seen leaving it untouched while it sets up user 1.
	 */
	public void testSyncAddsNewUsersAndLeavesExistingOnes() throws Exception {
		addUser(0, "active");
		RalmeNixUserSync.main(new String[] {"-f", "admin", "admin"});
		putFile(0);
		addUser(1, "active");
		String printed = sync("admin", "admin");

		assertUserSetUp(users[1], password(printed, users[1]));
		assertNotNull(admin.getNode("/" + users[0] + "/kept.txt"));
	}

	/**
	 * The forced rerun must drop kept.txt along with the old home, yet the user still comes out
	 * set up with the newly printed password.
	 */
	public void testForceMakesExistingHomesAnew() throws Exception {
		addUser(0, "active");
		RalmeNixUserSync.main(new String[] {"-f", "admin", "admin"});
		putFile(0);
		String printed = sync("-f", "admin", "admin");

		assertUserSetUp(users[0], password(printed, users[0]));
		assertMissing("/" + users[0] + "/kept.txt");
	}

	public void testWrongArgumentsPrintTheUsage() throws Exception {
		// Each argument set runs in a child JVM with the test classpath, because a nonzero exit
		// from main would end this JVM. Error output is merged so the usage is found whichever
		// stream prints it.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		for (String[] args : new String[][] {{"admin"}, {"-x", "a", "b"}, {"-f", "a"}}) {
			List<String> command = new ArrayList<String>(List.of(java, "-cp", System.getProperty("java.class.path"), "RalmeNixUserSync"));
			command.addAll(List.of(args));
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// The output is read to its end before waitFor, so a full output pipe cannot block the
			// child process.
			String output = new String(process.getInputStream().readAllBytes());
			assertEquals(output, 1, process.waitFor());
			assertTrue(output, output.contains("RalmeNixUserSync [-f] <admin username> <admin password>"));
		}
	}
}
