/*
 * Logs into a CMA repository through Spring-wired services, looks up the folder named after a
 * user, and prints each file and link in it with size, date and permissions. It then deletes and
 * recreates a group and a person, adds the person to the group, and rebuilds a "public" and a
 * "share" folder, each with a readme, under the folder the first search found. The ticket from
 * authentication is passed to every service call and is invalidated in the final block, so the
 * steps must run after login and before logout. Any exception escaping the steps skips the rest
 * but still reaches logout.
 */
import com.rivetlogic.core.cma.api.SearchService;
import com.rivetlogic.core.cma.exception.AuthenticationFailure;
import com.rivetlogic.core.cma.exception.AuthorityExistsException;
import com.rivetlogic.core.cma.exception.AuthorityNotFoundException;
import com.rivetlogic.core.cma.exception.CmaRuntimeException;
import com.rivetlogic.core.cma.exception.InvalidTicketException;
import com.rivetlogic.core.cma.impl.ActionServiceImpl;
import com.rivetlogic.core.cma.impl.AuthenticationServiceImpl;
import com.rivetlogic.core.cma.impl.ContentServiceImpl;
import com.rivetlogic.core.cma.impl.NodeServiceImpl;
import com.rivetlogic.core.cma.impl.PeopleServiceImpl;
import com.rivetlogic.core.cma.impl.SearchServiceImpl;
import com.rivetlogic.core.cma.repo.Node;
import com.rivetlogic.core.cma.repo.SortDefinition;
import com.rivetlogic.core.cma.repo.Ticket;

import java.io.BufferedInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.namespace.QName;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example use of the CMA Java API: searching, listing content with permissions,
 * managing groups and people, and creating folders and files.
 */
public class mainClass {
	
	
	/**
	 * The classpath*: prefix makes Spring load every matching context file on the classpath, not
	 * just the first one found.
	 */
	private static final String APPLICATION_CONTEXT = "classpath*:core/cma-core-context.xml";

	public static void main(String[] args) {
		
		
		ConfigurableApplicationContext configurationApplicationContext = null;
		AuthenticationServiceImpl authenticationService = null;
		SearchServiceImpl searchService = null;
		ActionServiceImpl actionService = null;
		ContentServiceImpl contentService = null;
		PeopleServiceImpl peopleService = null;
		NodeServiceImpl nodeService = null;
		Ticket ticket = null;
		
		
		
		
		QName name = QName.createQName("{http://www.alfresco.org/model/content/1.0}name");
		QName created = QName.createQName("{http://www.alfresco.org/model/content/1.0}created");
		QName modified = QName.createQName("{http://www.alfresco.org/model/content/1.0}modified");
		QName size = QName.createQName("{http://www.alfresco.org/model/content/1.0}size");
		
		// Selects which properties the listing queries return; the loop at 406-408 reads name,
		// modified and size back by these same keys and casts them.
		List<QName> properties = new Vector<QName>();
		properties.add(name);
		properties.add(modified);
		properties.add(size);
		
		List<String> requiredPermissions = new ArrayList<String>(4);
		requiredPermissions.add("ReadContent");
		requiredPermissions.add("WriteContent");
		requiredPermissions.add("WriteProperties");
		requiredPermissions.add("Delete");

		QName content = QName.createQName("{http://www.alfresco.org/model/content/1.0}content");
		
		String spacesStore = "workspace://SpacesStore";
		String repositoryUri = "http://localhost:8080/alfresco/service";
		String password = "admin";
		String userid = "admin";
		String fileName = "/tmp/rivetlogic.txt";
		
		String groupName = "RalmeNix";
		String userName = "jdoe1";
		String passwd = "CHANGE_ME";
		String firstName = "Jane";
		String lastName = "Doe";
		String email = "jane.doe@mail.example";
		
		QName firstNameQ = QName.createQName("{http://www.alfresco.org/model/content/1.0}firstName");
		QName lastNameQ = QName.createQName("{http://www.alfresco.org/model/content/1.0}lastName");
		
		// One map is reused for every node created: first the person's properties, then cleared
		// and refilled for each folder and file so earlier keys are not applied to the next node.
		Map<QName, Serializable> props = new HashMap<QName, Serializable>(4);
		
		
		props.put(ContentModel.PROP_FIRSTNAME, firstName);
		props.put(ContentModel.PROP_LASTNAME, lastName);
		props.put(ContentModel.PROP_EMAIL, email);
		
		
		
		//alfresco related - init to make sure we had things wired together correctly
		
		configurationApplicationContext = new ClassPathXmlApplicationContext(APPLICATION_CONTEXT);
		// Beans are fetched by id and cast to the implementation classes; a bean of another type
		// under one of these ids fails here with a ClassCastException, before any login.
		authenticationService = (AuthenticationServiceImpl) configurationApplicationContext.getBean("authenticationService");
		searchService = (SearchServiceImpl) configurationApplicationContext.getBean("searchService");
		contentService = (ContentServiceImpl) configurationApplicationContext.getBean("contentService");
		peopleService = (PeopleServiceImpl) configurationApplicationContext.getBean("peopleService");
		nodeService = (NodeServiceImpl) configurationApplicationContext.getBean("nodeService");
		actionService = (ActionServiceImpl) configurationApplicationContext.getBean("actionService");
		
		List<SortDefinition> sortDefinitions = new Vector<SortDefinition>();
		// Results of every query below are ordered by the cm:name field.
		sortDefinitions.add(new SortDefinition(SortDefinition.SortType.FIELD, "@{http://www.alfresco.org/model/content/1.0}name", false));
		

		try {
			//connect to host with uname and pass
			ticket = authenticationService.authenticate(repositoryUri, userid, password.toCharArray());
			
			
			// The backslash escapes the colon in the property name for Lucene; with userName
			// "jdoe1" this becomes @cm\:name:"jdoe1" AND +TYPE:"cm:folder".
			String query = "@cm\\:name:\"" + userName + "\" AND +TYPE:\"cm:folder\"";
			
		
	
			List<QName> personProperties = new Vector<QName>();
			personProperties.add(ContentModel.PROP_HOMEFOLDER);
			personProperties.add(ContentModel.PROP_NAME);
			
			
			Node personNode = null;
			// The loop re-checks each result for a name exactly equal to userName and keeps the
			// first; if none matches, personNode stays null and is used that way when the folders
			// are created.
			List<Node> personNodes = searchService.query(ticket, new StoreRef(spacesStore), SearchService.QueryLanguage.lucene, query, personProperties, false, false, false, false, 100, sortDefinitions);
			
			if(personNodes != null){
				for(Node node : personNodes){
					if (node.getProperties().get(ContentModel.PROP_NAME).equals(userName)){
						personNode = node; 
						break;
					}
				}
			}
			
	
	    	query = "+PATH:\"/app:company_home/cm:" + userName  + "/*\"" + "AND (TYPE:\"cm:content\" OR TYPE:\"cm:link\")";
	
			List<Node> nodes = searchService.query(ticket, new StoreRef(spacesStore), SearchService.QueryLanguage.lucene, query, properties, true, true, true, true, 100, sortDefinitions);
			
			if(nodes != null){
				for(Node node : nodes){
					
					// Builds one tab-separated line per node; a 12-byte file "a.txt" with
					// permissions P1 and P2 prints as "a.txt", 12, the modified date, then
					// "P1,P2".
					String lsString = "";
					String fname = (String) node.getProperties().get(name);
					Date fmodified = (Date) node.getProperties().get(modified);
					Long fsize = (Long)node.getProperties().get(size);
					lsString += fname + "\t" + fsize + "\t" + fmodified + "\t";
					// append the permissions
					Iterator<AccessPermission> iter = node.getPermissions().iterator();
					while (iter.hasNext()){
						// hasNext is tested after next, so commas go only between entries and none
						// trails the last.
						lsString += iter.next().getPermission() + (iter.hasNext() ? "," : "");
					}
					System.out.println(lsString);
				}
			}
			
			NodeRef userGroup;
			// Any exception from the lookup is taken to mean the group is absent; an existing
			// group is deleted so it is recreated empty on each run.
			try{
				userGroup = peopleService.getGroup(ticket, groupName);
				System.out.println("Group " +  groupName + " already exists." + "\n" + "Deleting group...");
				peopleService.deleteGroup(ticket, userGroup);
				System.out.println("Group " +  groupName + " deleted");
			}
			catch (Exception e){
				
			}
			System.out.println("Creating the group called " + groupName);
			userGroup = peopleService.createGroup(ticket, groupName);
			
			
			NodeRef userRef;

			// Only AuthorityNotFoundException means the person is absent; any other failure here
			// leaves the try and skips every later step.
			try{
				userRef = peopleService.getPerson(ticket, userName);
				System.out.println("User " +  userName + " already exists." + "\n" + "Deleting user...");
				peopleService.deletePerson(ticket, userRef);
				System.out.println("User " +  userName + " deleted");
				
			}
			catch(AuthorityNotFoundException e){
				
			}
			
			System.out.println("Creating the user called " + userName);
	
			userRef = peopleService.createPerson(ticket, userName, passwd.toCharArray(), props);
			System.out.println("Adding Jane Doe to " + groupName);
			// Makes the new person a member of the freshly created group.
			peopleService.addAuthority(ticket, userGroup, userRef);
			

			query = "+PATH:\"/app:company_home/cm:" + userName  + "/cm:public\"" + "AND TYPE:\"cm:folder\"";
	
			nodes = searchService.query(ticket, new StoreRef(spacesStore), SearchService.QueryLanguage.lucene, query, properties, true, true, true, true, 100, sortDefinitions);
			
			// Exactly one match is deleted; two or more throw, which jumps to the outer handler
			// and skips both folder rebuilds.
			if(nodes != null && nodes.size() == 1){
				System.out.println("Deleting public folder ");
				nodeService.deleteNode(ticket, nodes.get(0).getNodeRef());
			}
			else if (nodes != null && nodes.size() != 0) {
				throw new Exception("Found more than one public node");
			}
			
			
			
			
			System.out.println("Creating public folder ");
			// Drops the person keys so only the folder name is set on the new node.
			props.clear();
			props.put(ContentModel.PROP_NAME, "public");
			
			BufferedInputStream pis = null;
			try{
				// The folder is created under the node found by the first search.
				NodeRef pubNode = nodeService.createFolder(ticket, "public", personNode.getNodeRef() , props);
				
				
				pis = new BufferedInputStream(mainClass.class.getClassLoader().getResourceAsStream("PUBLIC_README.TXT"));
				
				props.clear();
				props.put(ContentModel.PROP_NAME, "PUBLIC_README.TXT");
				props.put(ContentModel.PROP_CONTENT, "content");
				
				// The file body comes from the path argument given here, not from pis.
				nodeService.createFile(ticket, "PUBLIC_README.TXT", pubNode, props, "etc/PUBLIC_README.TXT");
			}
			catch (Exception e){
				// A failure here is only printed; the run goes on to the share folder step.
				e.printStackTrace();
			}
			finally
			{
				// Closes the stream whether creation succeeded or not; an IOException from close
				// goes to the outer handler.
				if (pis != null)
					pis.close();
			}
	


			// Same delete-then-recreate pattern as the public folder, applied to the share folder.
			query = "+PATH:\"/app:company_home/cm:" + userName  + "/cm:share\"" + "AND TYPE:\"cm:folder\"";
	
			nodes = searchService.query(ticket, new StoreRef(spacesStore), SearchService.QueryLanguage.lucene, query, properties, true, true, true, true, 100, sortDefinitions);
			
			
			if(nodes != null && nodes.size() == 1){
				System.out.println("Deleting share folder ");
				nodeService.deleteNode(ticket, nodes.get(0).getNodeRef());
			}
			else if (nodes != null && nodes.size() != 0) {
				throw new Exception("Found more than one share node");
			}
			
			
			
			System.out.println("Creating shared folder ");
			props.clear();
			props.put(ContentModel.PROP_NAME, "share");
			props.put(ContentModel.PROP_CONTENT, "content");
			
			
			
			
			BufferedInputStream sis = null;
			try{
				
				NodeRef shareNode = nodeService.createFolder(ticket, "share", personNode.getNodeRef() , props);
				sis = new BufferedInputStream(mainClass.class.getClassLoader().getResourceAsStream("etc/SHARE_README.TXT"));
				
				props.clear();
				props.put(ContentModel.PROP_NAME, "SHARE_README.TXT");
				
				// Unlike the public readme, this file's content is streamed from sis.
				nodeService.createFileFromStream(ticket, "SHARE_README.TXT", shareNode, props, sis);
				
			}
			catch (Exception e){
				e.printStackTrace();
			}
			
			finally
			{
				if (sis != null)
					sis.close();
			}

		} catch (AuthenticationFailure e) {
			// Each handler only prints the trace; the specific types precede Exception so they
			// match first.
			e.printStackTrace();
		} catch (InvalidTicketException e) {
			e.printStackTrace();
		} catch (CmaRuntimeException e) {
			e.printStackTrace();
		} catch (AuthorityExistsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Logs out the ticket on every path once authentication succeeded.
			if (ticket != null) {
				System.out.println("logging out. invalidating session.");
				// Ends the server session tied to the ticket so it cannot be reused.
				authenticationService.invalidateTicket(ticket);
			}
		}
	}
}
