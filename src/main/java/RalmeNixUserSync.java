import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.alfresco.service.cmr.repository.DuplicateChildNodeNameException;
import org.apache.log4j.Logger;
import org.ralmenix.service.share.client.NonUniqueNodeException;
import org.ralmenix.service.share.client.TGShareClient;
import org.ralmenix.service.tgcdb.UserInfo;
import org.ralmenix.service.tgcdb.UserInfoDAO;

/**
 * Command-line tool that logs in as an administrator, uploads the shared readmes, ensures /public
 * exists, then processes the active users returned by UserInfoDAO. Every fatal path goes through
 * error(), which exits the JVM with status 1.
 */
public class RalmeNixUserSync 
{
	private static final Logger logger = Logger.getLogger(RalmeNixUserSync.class);
	private static final SecureRandom random = new SecureRandom();
	
	public static void main(String[] args)
	{
		TGShareClient client = null;
		long startTime = System.currentTimeMillis();
		
		// command line options
		String adminUsername = null;
		String adminPass = null;
		boolean force = false;
		
		// admin username and password only
		if (args.length == 2) {
			// A two-argument call must be plain credentials. "-f user" is rejected here instead of
			// being read as a username and password.
			if (!args[0].startsWith("-") && !args[1].startsWith("-")) {
				adminUsername = args[0];
				adminPass = args[1];
				force = false;
			} else {
				printUsage();
				error("Please specify the username and password of an administrator.");
			}
		} // if overwriting existing records
		else if (args.length == 3) {
			if (args[0].equals("-f")) {
				adminUsername = args[1];
				adminPass = args[2];
				force = true;
			} else {
				printUsage();
				error("Invalid number of arguments");
			}
		} // any other parameter list is wrong. notify and die
		else {
			printUsage();
			error("Invalid number of arguments");
		}
		
		// initialize and log in the service client
		try {
			client = createClient(adminUsername, adminPass);
		}
		catch(Exception e) {
			// error() exits, so client is non-null past this point.
			error("Failed to authenticate to service.", e);
		}
		
		// get current active RalmeNix users.
		long queryStartTime = System.currentTimeMillis();
		List<UserInfo> activeUsers = UserInfoDAO.findAllActiveUsers();
		logger.debug("User query took " + (System.currentTimeMillis() - queryStartTime) + " milliseconds");
		
		// inject the ralmenix shared folder readme that is shown to all users
		try 
		{
			// The path in FileInputStream is relative, so it resolves against the working
			// directory. The tool must be started from the directory that contains etc/.
			client.put("/", "SHARE_README.TXT", new BufferedInputStream(new FileInputStream("etc/SHARE_README.TXT")));
			// The path is the parent "/" plus the name given to put().
			client.addSharePermission("/SHARE_README.TXT", TGShareClient.READ_PERMISSION, "GROUP_EVERYONE", true);
		}
		catch (Exception e) 
		{
			error("Failed to upload shared README file.", e);
		}
		
		// create public folder if it doesn't exist
		try 
		{
			// If /public already exists, mkdir throws NonUniqueNodeException. The rest of this
			// block is then skipped, so the readme and permissions are not reapplied on later
			// runs.
			client.mkdir("/", "public");
			client.addSharePermission("/public", TGShareClient.READ_PERMISSION, "GROUP_EVERYONE", false);
			client.put("/public", "PUBLIC_README.TXT", new BufferedInputStream(new FileInputStream("etc/PUBLIC_README.TXT")));
			client.addSharePermission("/public/PUBLIC_README.TXT", TGShareClient.READ_PERMISSION, "GROUP_EVERYONE", true);
		}
		catch (NonUniqueNodeException e) {
			System.out.println("Public folder already exists.");
		}
		catch (Exception e) {
			error("Failed to create public directory.", e);
		}
		
		// ingest all users when forced, otherwise sync them
		if (force) {
			clearUsers(client, activeUsers);
			ingestUsers(client, activeUsers);
		}
		else {
			syncUsers(client, activeUsers);
		}
		
		logger.debug("Total sync time was " + (System.currentTimeMillis() - startTime) + " milliseconds");
	}
	
	private static TGShareClient createClient(String username, String pass) throws Exception {
		TGShareClient client = new TGShareClient(username, pass);
		client.login();
		
		return client;
	}
	
	/**
	 * Deletes every given user except admin and guest, along with
	 * their home and public folders.
	 * @param client
	 * @param users
	 */
	private static void clearUsers(TGShareClient client, List<UserInfo> users) 
	{
		int userCount = 0;
		for (UserInfo user : users) 
		{
			// The post-increment compares the old count. The old count is 25 on the 26th user, so
			// this prints "Cleaning record 25", then 50, and so on. The first user never prints.
			if (userCount++ % 25 == 0 && userCount > 1)
				System.out.println("Cleaning record " + (userCount - 1));
			
			// The built-in admin and guest accounts are never removed.
			if (!user.getUsername().equals("admin") && !user.getUsername().equals("guest")) 
			{
				String publicDir = "/public/" + user.getUsername();
				String homeDir = "/" + user.getUsername();
				
				try {
					// Steps run in order and stop at the first failure. If deleteUser throws, both
					// folders stay. If removing the home folder throws, the public folder stays.
					client.deleteUser(user.getUsername());
					client.remove(homeDir);
					client.remove(publicDir);
					logger.debug("Cleaned user " + user.getUsername());
				}
				catch (Exception e) {
					logger.error("Failed to clean user " + user.getUsername(), e);
				}
			}
		}
	}
	private static void ingestUsers(TGShareClient client, List<UserInfo> users) 
	{
		int userCount = 0;

		for (UserInfo user : users) 
		{
			String publicDir = "/public/" + user.getUsername();
			String homeDir = "/" + user.getUsername();
			
			// Prints "Processing record 25", then 50, and so on, as clearUsers does.
			if (userCount++ % 25 == 0 && userCount > 1)
				System.out.println("Processing record " + (userCount - 1));
			
			// Each user gets a password of their own, printed for the administrator to hand on.
			byte[] secret = new byte[12];
			random.nextBytes(secret);
			String password = Base64.getUrlEncoder().encodeToString(secret);
			try {
				client.createUser(user.getFirstName(), user.getLastName(), user.getUsername(), password, user.getEmail());
				logger.debug("Adding user " + user.getUsername());
				System.out.println("Password for " + user.getUsername() + ": " + password);
			}
			catch (Exception e) {
				// A user that cannot be created gets no folders. This includes a user that already
				// exists.
				logger.debug("Failed to create user " + user.getUsername() + ": " + e.getMessage());
				continue;
			}
			
			// create their public folder
			try 
			{
				// create the public folder for the new user.
				client.mkdir("/public", user.getUsername());
				// The owner gets Editor on the public folder. Inheriting keeps the GROUP_EVERYONE
				// Consumer grant set on /public.
				client.addSharePermission(publicDir, TGShareClient.WRITE_PERMISSION, user.getUsername(), true);
				client.setInheritsParentPermissions(publicDir, true);
				
				// create the link to the public folder readme
				client.createLink("/public/PUBLIC_README.TXT", publicDir, "PUBLIC_README.TXT");
			}
			catch (Exception e) 
			{
				// An existing public folder is tolerated and home setup still runs. Any other
				// failure skips this user's home setup.
				if (e.getCause() instanceof DuplicateChildNodeNameException) {
					System.out.println("Public folder for user " + user.getUsername() + " already exists.");
				} else {
					logger.debug("Failed to create user public folder " + publicDir + ": " + e.getMessage());
					continue;
				}
			}
			
			// set up the home folder and any of the links and permissions needed.
			try 
			{
				// give the user full control of their home folder
				// TODO: add readme job if needed.
				client.addSharePermission(homeDir, TGShareClient.ALL_PERMISSION, user.getUsername(), true);
				// The home folder does not inherit from "/", so only its explicit grants apply.
				client.setInheritsParentPermissions(homeDir, false);
				
				// create the links and permissions in the user's home
				client.createLink("/", homeDir, "shared");
				// Links are named "shared" and "public", and the next two grants target exactly
				// those names.
				client.createLink(publicDir, homeDir, "public");
				client.addSharePermission(homeDir + "/shared", TGShareClient.ALL_PERMISSION, user.getUsername(), true);
				client.addSharePermission(homeDir + "/public", TGShareClient.ALL_PERMISSION, user.getUsername(), true);
			}
			catch (Exception e) {
				if (e.getCause() instanceof DuplicateChildNodeNameException) {
					System.out.println("User structure " + homeDir + " already exists.");
				} else {
					logger.error("Failed to create user home folder " + homeDir, e);
				}
			}
		}
	}

	private static void syncUsers(TGShareClient client, List<UserInfo> users) 
	{
		List<UserInfo> newUsers = new ArrayList<UserInfo>();
		for (UserInfo user : users) {
			try {
				// A user whose home folder exists is left unchanged.
				client.getNode("/" + user.getUsername());
			}
			catch (Exception e) {
				newUsers.add(user);
			}
		}
		ingestUsers(client, newUsers);
	}

	private static void printUsage()
	{
		System.out.println("RalmeNixUserSync [-f] <admin username> <admin password>");
		System.out.println("\t-f\tIngest all RalmeNix users into the service overwriting anything there before.");
		System.out.println("\t-s\tSync existing RalmeNix users with the service adding any new users and leaving existing ones unchanged.");
	}

	private static void error(String message)
	{
		logger.error(message);
		
		System.out.println(message);
		System.exit(1);
	}

	private static void error(String message, Exception e)
	{
		logger.error(message, e);
		System.out.println(message);
		System.exit(1);
	}
}
