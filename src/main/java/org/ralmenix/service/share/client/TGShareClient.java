/*
 * Wraps a remote content repository behind a path-based file API for a single user: log in, then
 * list, read, write, copy, move, rename, link, share and version items by slash-separated paths.
 * The constructor loads a Spring context and pulls the service beans out of it, and login must run
 * before anything else because every call passes the stored ticket. Almost every public method
 * first turns its path into a repository node through getNode(String), which builds a Lucene PATH
 * query whose root depends on whether the user is the admin and whether the path starts with
 * "shared" or "public".
 */
package org.ralmenix.service.share.client;

import com.rivetlogic.core.cma.api.SearchService;
import com.rivetlogic.core.cma.api.SecurityService;
import com.rivetlogic.core.cma.api.VersionService;
import com.rivetlogic.core.cma.exception.AuthorityNotFoundException;
import com.rivetlogic.core.cma.exception.CmaRuntimeException;
import com.rivetlogic.core.cma.impl.ActionServiceImpl;
import com.rivetlogic.core.cma.impl.AuthenticationServiceImpl;
import com.rivetlogic.core.cma.impl.ContentServiceImpl;
import com.rivetlogic.core.cma.impl.NodeServiceImpl;
import com.rivetlogic.core.cma.impl.PeopleServiceImpl;
import com.rivetlogic.core.cma.impl.SearchServiceImpl;
import com.rivetlogic.core.cma.impl.SecurityServiceImpl;
import com.rivetlogic.core.cma.repo.Node;
import com.rivetlogic.core.cma.repo.SortDefinition;
import com.rivetlogic.core.cma.repo.Ticket;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.alfresco.model.ApplicationModel;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TGShareClient {
	
	/**
	 * Used only by login to log an authentication failure before it is rethrown.
	 */
	private static Logger log = LogManager.getLogger(TGShareClient.class);
	
	/**
	 * Access Control
	 * Permissions that can be shared are limited to only these values.
	 */
	public static final String READ_PERMISSION = "Consumer";
	public static final String WRITE_PERMISSION = "Editor";
	public static final String ALL_PERMISSION = "Coordinator";
	
	/**
	 * The pattern has the classpath*: prefix, so Spring merges every matching context file on the
	 * classpath.
	 */
	private static final String APPLICATION_CONTEXT = "classpath*:core/cma-core-context.xml";
	/**
	 * Caps every search. getNode and getPublicNode need exactly one hit, so this limit only
	 * matters for list, which returns at most this many children.
	 */
	private static final int MAX_RETURN_RESULTS = 500;
	
	/**
	 * Created once in the constructor. The service fields below are looked up from it and are
	 * never replaced afterwards.
	 */
	private ConfigurableApplicationContext configurationApplicationContext = null;

	private AuthenticationServiceImpl authenticationService = null;
	private SearchServiceImpl searchService = null;
	private ActionServiceImpl actionService = null;
	private ContentServiceImpl contentService = null;
	private PeopleServiceImpl peopleService = null;
	private NodeServiceImpl nodeService = null;
	private SecurityService securityService = null;
	private VersionService versionService = null;

	//User's access ticket
	private Ticket ticket = null;
	
	private List<String> requiredPermissions = new ArrayList<String>(4);
	/**
	 * Holds the single name-field sort added in the constructor. It is passed to every search, so
	 * list results come back ordered by name.
	 */
	private List<SortDefinition> sortDefinitions = new Vector<SortDefinition>();
	
	/**
	 * Names the content property that get and overwrite read and write the file body through.
	 */
	private QName contentQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}content");
	private QName nameQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}name");
	private QName createdQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}created");
	private QName modifiedQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}modified");
	private QName sizeQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}size");
	private QName firstNameQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}firstName");
	private QName lastNameQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}lastName");
	private QName emailQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}email");
	private QName fileLinkQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}filelink");
	private QName folderLinkQName = QName.createQName("{http://www.alfresco.org/model/content/1.0}folderlink");
	/**
	 * The property set requested for every node fetched by path or ref. It includes the link
	 * destination, which getNode needs to follow links, and the content data, which getSize reads
	 * the size from.
	 */
	private List<QName> fileItemProperties = new Vector<QName>();
	private List<QName> userProperties = new Vector<QName>();
	
	private String spacesStore = "workspace://SpacesStore";
	private String repositoryUri = "http://share.example:8080/alfresco/service";
	private String username;
	private String password;
	
	/**
	 * Set by login from the username alone. It changes how getNode roots paths: an admin's paths
	 * start at company home, not at a personal folder.
	 */
	private boolean isAdmin = false;
    
    private Map<QName, Serializable> groupProps = null;
    
    /**
     * Cache for getHome. Once set it is never cleared, even if login is called again.
     */
    private NodeRef userHome = null;
    /**
     * Cache for getPublicNode, filled by its first successful lookup.
     */
    private Node publicNode = null;
    
	public TGShareClient(String username, String password) {
		// Building the context here means each client instance creates its own Spring context and
		// its own service beans.
		configurationApplicationContext = new ClassPathXmlApplicationContext(APPLICATION_CONTEXT);
		
		initServiceStubs();
		initFileItemProperties();
		initPermissionProperties();
		initUserProperties();
		
		// A field sort on the name property, shared by all queries this client issues.
		sortDefinitions.add(new SortDefinition(SortDefinition.SortType.FIELD, "@{http://www.alfresco.org/model/content/1.0}name", false));
		
		this.username = username;
		this.password = password;
    } 
	
    /**
    * Initialize the service stubs.
    */
    private void initServiceStubs()
    {
        // The casts to concrete implementation classes throw ClassCastException if the context
        // binds a different type under one of these bean names.
        authenticationService = (AuthenticationServiceImpl)configurationApplicationContext.getBean("authenticationService");
        searchService = (SearchServiceImpl)configurationApplicationContext.getBean("searchService");
        contentService = (ContentServiceImpl)configurationApplicationContext.getBean("contentService");
        peopleService = (PeopleServiceImpl)configurationApplicationContext.getBean("peopleService");
        nodeService = (NodeServiceImpl)configurationApplicationContext.getBean("nodeService");
        actionService = (ActionServiceImpl)configurationApplicationContext.getBean("actionService");
        securityService = (SecurityServiceImpl)configurationApplicationContext.getBean("securityService");
        versionService = (VersionService)configurationApplicationContext.getBean("versionService");
    }

    private void initFileItemProperties() {
    	fileItemProperties.add(nameQName);
    	fileItemProperties.add(modifiedQName);
    	fileItemProperties.add(sizeQName);
    	fileItemProperties.add(ContentModel.PROP_CONTENT);
    	fileItemProperties.add(ContentModel.PROP_LINK_DESTINATION);
    }
    
    private void initPermissionProperties() {
    	requiredPermissions.add("FullControl"); 
    }
    
    private void initUserProperties() {
    	userProperties.add(firstNameQName);
    	userProperties.add(lastNameQName);
    	userProperties.add(emailQName);
    }
    
    /*******************************************************************************
     * 
     * ALFRESCO 
     * 
     *******************************************************************************/
    
    public void login() throws Exception {
        // The ticket is kept for the life of this client. isAdmin comes only from the literal name
        // "admin", not from any repository role, and decides how getNode resolves paths. On
        // failure the old ticket and flag stay as they were.
        try {
			// Authenticate the logging in user
			ticket = authenticationService.authenticate(repositoryUri, username, password.toCharArray());
			if(username.equals("admin")) {
				isAdmin = true;
			}
			else {
				isAdmin = false;
			}
		}
        catch(Exception ex) {
        	log.error(ex);
        	throw ex;
        }
    }
    
    /**
     * Fetches by ref with the standard property set. Unlike getNode(String), it does not follow
     * link nodes, so a link that points at another link stops after one hop.
     */
    public Node getNode(NodeRef nodeRef) throws Exception {
    	return nodeService.getNode(ticket, nodeRef, fileItemProperties, false, false, true, false);
    }
    
    /**
     * Returns the Node at the path given, else Exception if not a valid path.
     * Links are followed to their destination node.
     * 
     * @param path Format: /folder1/folder2
     * @return Node
	 * @throws ShareNodeNotFoundException If the search returns nothing
	 * @throws NonUniqueNodeException If the path matches no node or more than one
     */
    public Node getNode(String path) throws Exception {
    	// Paths resolve as follows for user "bob" who is not the admin. "/" or "" becomes
    	// company_home/cm:bob. "docs/a.txt" becomes company_home/cm:bob/cm:docs/cm:a.txt.
    	// "/shared/x/y" drops "shared" and becomes company_home/cm:x/cm:y. "/public/bob" becomes
    	// company_home/cm:public/cm:bob. For the admin every path hangs straight off company_home.
    	String qRoot = "+PATH:\"/app:company_home";
    	String fPath = "";
    	boolean addUserHome = false;
    	
    	String uPath = "/cm:"+ISO9075.encode(username);
    	if(path != null && path.matches("/*")) {
    		path = "/";
    	}
    	// Non-admin calls whose path fails TGShareUtil.isValid, or that point at the root, skip
    	// token parsing and resolve to the user's home folder. Admin calls always parse, so an
    	// admin's "/" becomes an empty token list and resolves to company home itself.
    	if(isAdmin || (TGShareUtil.isValid(path) && !path.equals("/"))) {
    		if(path.charAt(0) == '/') {
    			path = path.substring(1);
    		}
    		String[] pathTokens = path.split("/");
    		int startIndex = 0;
    		
    		// A single segment is always under the user's home for non-admins. So "public" on its
    		// own means a folder called public inside the home, not the top-level public folder.
    		if(pathTokens.length == 1) {
    			if(isAdmin){
    				startIndex = 0;
    			}
    			else {
    				addUserHome = true;
    				startIndex = 0;
    			}
    		}
    		else {
    			// The "shared" prefix is dropped and the rest is rooted at company home. This
    			// applies only when there are at least two segments.
    			if(pathTokens[0].equals("shared") && !isAdmin) {
    				addUserHome = false;
    				startIndex = 1;
    			}
    			else if (pathTokens[0].equals("public") || isAdmin) {
    				addUserHome = false;
    				startIndex = 0;
    			}
    			else {
    				addUserHome = true;
    				startIndex = 0;
    			}
    		}
    		
    		// Empty segments from doubled or trailing slashes are skipped. ISO9075 encoding turns
    		// each name into a valid path element, for example when it contains spaces.
    		for(int i=startIndex; i<pathTokens.length; i++) {
    			if(pathTokens[i].equals("")) {
    				continue;
    			}
    			fPath += "/cm:"+ISO9075.encode(pathTokens[i]);
    		}
    	}
    	else {
    		addUserHome = true;
    	}
    	
    	// The type filter limits matches to files, folders and links, so other node types at the
    	// same path are never returned.
    	String query = qRoot + (addUserHome ? uPath : "") + fPath + "\" AND " + "(TYPE:\"cm:content\" OR TYPE:\"cm:link\" OR TYPE:\"cm:folder\")";
    	List<Node> results = searchService.query(ticket, new StoreRef(spacesStore), SearchService.QueryLanguage.lucene, query, fileItemProperties, false, false, true, false, MAX_RETURN_RESULTS, sortDefinitions);
    	if(results == null) {
    		throw new ShareNodeNotFoundException("No node matching \n" + query + "\nfound for user " + username);
    	}
    	else if(results.size() == 0) {
    		// An empty result list surfaces as NonUniqueNodeException, not
    		// ShareNodeNotFoundException. Callers that probe for existence, such as mkdir, put,
    		// copy and rename, treat any exception here as "not there".
    		throw new NonUniqueNodeException("Query: " + query + "\nreturned no results.");
    	}
    	else if(results.size() > 1) {
    		throw new NonUniqueNodeException("Query: " + query + "\nreturned multiple results.");
    	}
    	Node node = results.get(0);
    	// A file or folder link is replaced by its destination, which is fetched by ref with the
    	// same property set.
    	if(node.getType().equals(ApplicationModel.TYPE_FILELINK) || node.getType().equals(ApplicationModel.TYPE_FOLDERLINK)) {
    		return getNode((NodeRef)node.getProperties().get(ContentModel.PROP_LINK_DESTINATION));
    	}
    	return node;
    }
    
    /**
     * Creates the user and then sets the user's home folder property.
     */
    public NodeRef createUser(String firstName, String lastName, String username, String password, String email) throws Exception {
    	// The same map is reused: first it carries name and email into createPerson, and then it
    	// carries the home folder as well.
    	Map<QName, Serializable> props = new HashMap<QName, Serializable>(4);
        props.put(ContentModel.PROP_FIRSTNAME, firstName);
        props.put(ContentModel.PROP_LASTNAME, lastName);
        props.put(ContentModel.PROP_EMAIL, email);
   
        NodeRef userRef = peopleService.createPerson(ticket, username, password.toCharArray(), props);
        
        // Looks up the home through this client's getNode, using the session's admin flag and own
        // username. For an admin session "/name" resolves to a folder directly under company home.
        // The parameter username shadows the field here, but getNode still uses the field.
        NodeRef homeRef = getNode("/" + username).getNodeRef();
        props.put(ContentModel.PROP_HOMEFOLDER, homeRef);
        peopleService.setPersonProperties(ticket, userRef, props);
        return userRef;
    }
    
    /**
     * getPerson and deletePerson both run under the current ticket, so whether a user can be
     * removed depends on that ticket's rights.
     */
    public void deleteUser(String username) throws Exception {
    	NodeRef userRef = peopleService.getPerson(ticket, username);
    	peopleService.deletePerson(ticket, userRef);
    }
    
    public NodeRef createGroup(String groupName) throws Exception {
    	// Looking up the group first makes this idempotent: an existing group is returned
    	// unchanged instead of being created again.
    	NodeRef groupRef = peopleService.getGroup(ticket, groupName);
    	if(groupRef == null) {
    		System.out.println("Creating the group called " + groupName);
    		groupRef = peopleService.createGroup(ticket, groupName);
    	}
    	return groupRef;
    }
    
    public void addUserToGroup(NodeRef userRef, NodeRef groupRef) throws Exception {
     	// The user ref becomes a child authority of the group ref; note the argument order the
     	// people service expects.
     	peopleService.addAuthority(ticket, groupRef, userRef);
    }
   
    /**
     * Resolves "" through getNode, which for a non-admin is company_home/cm:username and for the
     * admin is company home. The first result is cached for later calls.
     */
    public NodeRef getHome() throws Exception {
    	if(userHome == null) {
    		userHome = getNode("").getNodeRef();
    	}
    	return userHome;
    }
    
    /**
     * Only a successful lookup is cached. A failed lookup throws and will be tried again on the
     * next call.
     */
    public Node getPublicNode() throws Exception {
    	if(publicNode != null) {
    		return publicNode;
    	}
    	
    	// Looks only at a folder named after the logged-in user directly inside the top-level
    	// public folder.
    	String query = "+PATH:\"/app:company_home/cm:public/cm:" + ISO9075.encode(username) + "\" AND TYPE:\"cm:folder\"";
    	List<Node> results = searchService.query(ticket, new StoreRef(spacesStore), SearchService.QueryLanguage.lucene, query, fileItemProperties, false, false, true, false, MAX_RETURN_RESULTS, sortDefinitions);
    	if(results == null) {
    		throw new ShareNodeNotFoundException("No node matching \n" + query + "\nfound for user " + username);
    	}
    	else if(results.size() == 0) {
    		throw new NonUniqueNodeException("Query: " + query + "\nreturned no results.");
    	}
    	else if(results.size() > 1) {
    		throw new NonUniqueNodeException("Query: " + query + "\nreturned multiple results.");
    	}
    	publicNode = results.get(0);
    	return publicNode;
    }
    
    public List<Node> list(String path) throws Exception{
    	// Resolves the path first, following links, so listing a folder link lists the target's
    	// children. The PARENT query matches only the direct children of that node.
    	String query =  "+PARENT:\"" + spacesStore + "/" + getNode(path).getNodeRef().getId() + "\" AND " +
    					"(TYPE:\"cm:content\" OR TYPE:\"cm:link\" OR TYPE:\"cm:folder\")";
        // Unlike the single-node lookups, this passes true for all four fetch flags, so child
        // nodes come back with more detail than getNode returns.
        List<Node> results = searchService.query(ticket, new StoreRef(spacesStore), SearchService.QueryLanguage.lucene, query, fileItemProperties, true, true, true, true, MAX_RETURN_RESULTS, sortDefinitions);
        if(results != null && results.size() > 0) {
	    	for(Node node : results) {
	    		try{
		    		// Permissions are read one node at a time. A node whose permissions cannot be
		    		// read keeps none, and listing the rest carries on.
		    		Set<AccessPermission> nodePermissions = securityService.getAllSetPermissions(ticket, node.getNodeRef());
		    		node.setPermissions(nodePermissions);
	    		}
	    		catch(CmaRuntimeException err){}
	    	}
	    	return results;
        }
        // Can be null or empty when the folder has no matching children; callers have to handle
        // both.
        return results;
    }
        
    /**
     * 
     * @param parentPath
     * @param name
     * @return The folder NodeRef
     * @throws Exception
     */
    public NodeRef mkdir(String parentPath, String name) throws Exception {
    	// Probes for the target first. A successful lookup means it exists, so a
    	// FileNotFoundException is raised and immediately mapped to NonUniqueNodeException. Any
    	// other lookup failure, including "no results", is taken to mean the name is free.
    	try {
	    	String folderPath = parentPath.endsWith("/") ? parentPath : parentPath + "/";
	    	Node destNode = getNode(folderPath + name);
	    	if(destNode != null) {
	    		throw new FileNotFoundException("Folder already exists.");
	    	}
    	}
    	catch(FileNotFoundException f) {
    		throw new NonUniqueNodeException("Folder already exists.");
    	}
    	catch(Exception e) {
    		//expected
    	}
    	
    	// The parent is resolved after the probe, so a missing parent fails here with getNode's
    	// exception.
    	return mkdir(getNode(parentPath).getNodeRef(), name);
    }

    /**
     * The folder already exists exception must be thrown before calling this function
     * 
     * @param parentRef
     * @param name
     * @return the folder NodeRef
     * @throws Exception
     */
    public NodeRef mkdir(NodeRef parentRef, String name) throws Exception {
    	// The same name is used as the folder's name property and passed to createFolder. Nothing
    	// is checked here for an existing child.
    	Map<QName, Serializable> folderPropMap = new HashMap<QName, Serializable>();
		folderPropMap.put(ContentModel.PROP_NAME, name);
    	return nodeService.createFolder(ticket, name, parentRef, folderPropMap);
    }

    /**
     * Creates every segment under the one before it, with no existence check. For "a/b/c" this
     * makes a, then b inside a, then c inside b, and returns c's ref.
     */
    public NodeRef mkdirs(NodeRef parentRef, String path) throws Exception {
    	
    	NodeRef endRef = parentRef;
    	for(String dir : path.split("/")) {
    		endRef = mkdir(endRef, dir);
    	}
    	return endRef;
    }
    
    public void remove(NodeRef nodeRef) throws Exception {
    	// Deletes exactly the given ref; no path resolution and no link following.
    	nodeService.deleteNode(ticket, nodeRef);
    }
    
    public void remove(String path) throws Exception{
		// Path resolution follows links, so removing a link's path deletes the link's target, not
		// the link node.
		Node node = getNode(path);
    	nodeService.deleteNode(ticket, node.getNodeRef());
    }
    
    /**
     * Creates a new file node from the stream. The stream is always closed, whether or not
     * creation succeeds.
     */
    private void put(NodeRef parentRef, String name, InputStream instream) throws Exception {
        // Create our metadata properties
    	Map<QName, Serializable> filePropMap = new HashMap<QName, Serializable>();
		filePropMap.put(ContentModel.PROP_NAME, name);
    	
		try {
			nodeService.createFileFromStream(ticket, name, parentRef, filePropMap, instream);
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			instream.close();
		}
    }
    
    /**
     * Replaces only the content property of an existing node and leaves its name and other
     * metadata alone. The stream is closed in every case.
     */
    private void overwrite(NodeRef destNodeRef, InputStream instream) throws Exception {
    	try {
    		contentService.writeContentFromStream(ticket, destNodeRef, contentQName, instream);
    	}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			instream.close();
		}
    }
    
    /**
     * Upserts a file. If the lookup of parent/name succeeds, the content is overwritten. If it
     * throws, nodeRef is still null and a new file is created under parent. If the lookup
     * succeeded but the overwrite failed, nodeRef is set and the error is rethrown rather than
     * creating a duplicate.
     */
    public void put(String parentPath, String name, InputStream instream) throws Exception {
    	NodeRef nodeRef = null;
    	try {
    		//check to see if the item already exists
    		nodeRef = getNode(parentPath+"/"+name).getNodeRef();
    		overwrite(nodeRef, instream);    		
    	}
		catch(Exception ex) {
			//expected this will be the default case, unless the item exists and the overwrite failed
			if(nodeRef != null) {
				throw ex;
			}
			nodeRef = getNode(parentPath).getNodeRef();
			put(nodeRef, name, instream);
		}
    }
    
    private NodeRef copy(NodeRef fromRef, NodeRef toRef) throws Exception {

    	// Stops copying a node into itself by comparing ids. Deeper nesting is checked by the
    	// path-based overload.
    	if(fromRef.getId().equals(toRef.getId())) {
    		throw new IllegalNodeOperationException("Cannot create circular folder references.");
    	}
    	// The final true is passed straight to the node service's copyNode, and the new node's ref
    	// is returned.
    	return nodeService.copyNode(ticket, fromRef, toRef, true);
    }
    
    /**
     * The srcNodePath must not already exist in the destNodePath
     * 
     * @param srcNodePath
     * @param destNodePath
     * @return the NodeRef of the copy
     * @throws Exception
     */
    public NodeRef copy(String srcNodePath, String destNodePath) throws Exception {
    	// Both paths are resolved up front, so a missing source or destination fails before any
    	// checks.
    	Node srcNode = getNode(srcNodePath);
    	Node destNode = getNode(destNodePath);

    	// Refuses copying a folder into its own subtree by path prefix. For example, src "/a" and
    	// dest "/a/b" is rejected, while dest "/ab" passes because of the trailing slash.
    	if(destNodePath.startsWith(srcNodePath + "/")) {
    		throw new IllegalNodeOperationException("Cannot create circular folder references.");
    	}
    	
    	Node resultNode = null;
    	try {
    		// Checks for a child of the destination named after the source's last segment. A
    		// failed lookup means there is no clash, and its trace is only printed.
    		resultNode = getNode(destNodePath + "/" + srcNodePath.substring(srcNodePath.lastIndexOf("/") + 1));
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	if(resultNode != null) {
    		throw new IllegalNodeOperationException("Illegal copy action. Destination already exists.");
    	}
    	return copy(srcNode.getNodeRef(), destNode.getNodeRef());
    }

    private NodeRef move(NodeRef fromRef, NodeRef toRef) throws Exception {
    	return nodeService.moveNode(ticket, fromRef, toRef);
    }
    
    public NodeRef move(String srcPath, String destFolderPath) throws Exception {
    	// Moving a path onto itself, or under its own subtree, is refused before any lookup. The
    	// prefix check works the same way as in copy.
    	if(srcPath.equals(destFolderPath)) {
    		throw new IllegalNodeOperationException("Cannot create circular folder references.");
    	}
    	if(destFolderPath.startsWith(srcPath + "/")) {
    		throw new IllegalNodeOperationException("Cannot create circular folder references.");
    	}
    	// Source and destination are both resolved through getNode, so links on either path are
    	// followed to their targets.
    	return nodeService.moveNode(ticket,getNode(srcPath).getNodeRef(), getNode(destFolderPath).getNodeRef());
    }
    
    private void get(NodeRef nodeRef, OutputStream outstream) throws Exception {
    	
    	// Streams the content property into the caller's stream. The stream is not closed here, so
    	// the caller keeps ownership of it.
    	contentService.readContentIntoStream(ticket, nodeRef, contentQName, outstream);
    }
    
    public void get(String filePath, OutputStream outstream) throws Exception {
    	Node destNode = getNode(filePath);
    	
    	// Only plain folders are refused. Since getNode follows links, a folder link is refused
    	// too.
    	if(destNode.getType().equals(ContentModel.TYPE_FOLDER)) {
    		throw new IllegalNodeOperationException("Cannot download a folder node.");
    	}
    	
    	get(destNode.getNodeRef(), outstream);
    }
    
    public void rename(String nodePath, String newName) throws Exception {
    	
    	// The new name is validated before any lookup, so an invalid name never reaches the
    	// repository.
    	if(!TGShareUtil.isValid(newName)) {
    		throw new IllegalNodeOperationException("Invalid name.");
    	}
    	
    	Node node = getNode(nodePath);
    	// Renaming to the current name does nothing and performs no existence check.
    	if(newName.equals(node.getProperties().get(ContentModel.PROP_NAME))) {
			return;
    	}
    	try {
    		// The new sibling path replaces only the last segment. For example, "docs/a.txt"
    		// renamed to "b.txt" is checked as "docs/b.txt", and a path with no slash is checked
    		// as just the new name.
    		String newNodePath = nodePath.contains("/") ? nodePath.substring(0, nodePath.lastIndexOf("/")) + "/" + newName : newName;
    		// A successful lookup means a sibling already has the name, so that exception is
    		// rethrown. Any other lookup failure is swallowed and the rename goes ahead.
    		if(getNode(newNodePath) != null) {
    			throw new IllegalNodeOperationException("Item named " + newName);
    		}
    	}
    	catch(IllegalNodeOperationException iex) {
    		throw iex;
    	}
    	catch(Exception ex) {
    		//expected
    	}

    	nodeService.rename(ticket, node.getNodeRef(), newName);
    }
    
    public NodeRef createLink(String originalNodePath, String targetDir, String linkName) throws Exception {

    	Node originalNode = getNode(originalNodePath);
    	// Turns the link name into a valid local name for the association's QName; the name
    	// property keeps the raw linkName.
    	String qname = QName.createValidLocalName(linkName);
    	
    	Map<QName, Serializable> dProps = new HashMap<QName, Serializable>(2);
    	dProps.put(ContentModel.PROP_NAME, linkName);
    	dProps.put(ContentModel.PROP_TITLE, linkName);
    	dProps.put(ContentModel.PROP_DESCRIPTION, linkName);
    	dProps.put(ContentModel.PROP_TITLE, linkName);
    	// The destination is stored as a store-prefixed id string, which getNode later casts to
    	// NodeRef when it follows the link.
    	dProps.put(ContentModel.PROP_LINK_DESTINATION, spacesStore + "/" + originalNode.getNodeRef().getId());
    	
    	QName nodeType = null;
    	// Folders get a folder link and plain content gets a file link, both with the link icon.
    	// Any other type, such as a link to a link, is created as a node of that same type.
    	if(originalNode.getType().equals(ContentModel.TYPE_FOLDER)) {
    		nodeType = ApplicationModel.TYPE_FOLDERLINK;
    		dProps.put(QName.createQName("{http://www.alfresco.org/model/application/1.0}icon"), QName.createValidLocalName("space-icon-link"));
    	}
    	else if(originalNode.getType().equals(ContentModel.TYPE_CONTENT)) {
    		nodeType = ApplicationModel.TYPE_FILELINK;
    		dProps.put(QName.createQName("{http://www.alfresco.org/model/application/1.0}icon"), QName.createValidLocalName("space-icon-link"));
    	}
    	else {
    		nodeType = originalNode.getType();
    	}
    	
    	// The link is created as a contains child of the resolved target folder, under the content
    	// model namespace.
    	ChildAssociationRef assocRef = nodeService.createNode(ticket, getNode(targetDir).getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("http://www.alfresco.org/model/content/1.0", qname), nodeType, dProps);
        NodeRef nodeRef = assocRef.getChildRef();
        
        // Sets the name again after the node is created, using the same linkName value that was
        // passed in the creation properties.
        nodeService.setProperty(ticket, nodeRef, ContentModel.PROP_NAME, linkName);
        
        return nodeRef;
    }

    /*******************************************************************************
     * 
     * The following methods are permission constraint related.
     * 
     *******************************************************************************/

    /**
     * Returns all permissions set on the node at the given path. If access to them is
     * denied, the permissions already held by the node are returned.
     * 
     * @param path
     * @return the permissions set on the node
     * @throws Exception
     */
    public Set<AccessPermission> getAllNodePermissions(String path) throws Exception {
    	// Declared outside the try so the catch can tell whether the lookup itself succeeded. Only
    	// an access-denied cause after a successful lookup falls back to the node's own
    	// permissions; every other failure is rethrown.
    	Node searchNode = null;
    	try {
    		searchNode = getNode(path);
    		return securityService.getAllSetPermissions(ticket, searchNode.getNodeRef());
    	}
    	catch(CmaRuntimeException err) {
    		if(searchNode != null && err.getCause() instanceof AccessDeniedException) {
    			return searchNode.getPermissions();
    		}
    		else {
    			throw err;
    		}
    	}
    }
    
    /**
     * Can only set on one node at a time.
     * To set permissions on all subnodes, setInheritsParent permissions must be set to TRUE on the child item
     * 
     * @param path /path/to/set/permissions/on
     * @param permission
     * @param shareUser
     * @param recursive Currently unused.
     * @throws Exception
     */
    public void addSharePermission(String path, String permission, String shareUser, boolean recursive) throws Exception {
    	// Checks run in a fixed order, so the first failing rule sets the exception. Only the
    	// three constants above are accepted as the permission, and the user or group must exist
    	// according to isValidUsername.
    	if(!TGShareUtil.isValid(permission)) {
    		throw new InvalidPermissionException("No permission value specified.");
    	}
    	if(!permission.equals(TGShareClient.READ_PERMISSION) && !permission.equals(TGShareClient.WRITE_PERMISSION) && !permission.equals(TGShareClient.ALL_PERMISSION)) {
    		throw new InvalidPermissionException("Permission " + permission + " is not a valid permission.");
    	}
    	if(!TGShareUtil.isValid(shareUser)) {
    		throw new InvalidUserException("No user specified.");
    	}
    	if(!isValidUsername(shareUser)) {
    		throw new InvalidUserException("Invalid user.");
    	}
		Node node = getNode(path);
    	// The setting applies to the single resolved node; per the note above, children pick it up
    	// only through inheritance.
    	securityService.setPermission(ticket, node.getNodeRef(), shareUser, permission, true);
    }
    
    /**
     * Can only set on one node at a time.
     * 
     * @param path /path/to/set/permissions/on
     * @param permission
     * @param shareUser
     * @throws Exception
     */
    public void removeSharePermission(String path, String permission, String shareUser) throws Exception {
    	// Uses the same checks as addSharePermission, so a removal with an unknown role or user
    	// fails before the repository is called.
    	if(!TGShareUtil.isValid(permission)) {
    		throw new InvalidPermissionException("No permission value specified.");
    	}
    	if(!permission.equals(TGShareClient.READ_PERMISSION) && !permission.equals(TGShareClient.WRITE_PERMISSION) && !permission.equals(TGShareClient.ALL_PERMISSION)) {
    		throw new InvalidPermissionException("Permission " + permission + " is not a valid permission.");
    	}
    	if(!TGShareUtil.isValid(shareUser)) {
    		throw new InvalidUserException("No user specified.");
    	}
    	if(!isValidUsername(shareUser)) {
    		throw new InvalidUserException("Invalid user.");
    	}
		Node node = getNode(path);
    	securityService.deletePermission(ticket, node.getNodeRef(), shareUser, permission);
    }
    	
    public boolean hasPermission(NodeRef noderef, String permission) throws Exception {
    	// Anything other than ALLOWED, for example a denied or undetermined status, returns false.
    	return securityService.hasPermission(ticket, noderef, permission).equals(AccessStatus.ALLOWED);
    }
    
    public boolean hasPermission(String path, String permission) throws Exception {
    	// The path is resolved first, so a link path checks the permission on its target.
    	return hasPermission(getNode(path).getNodeRef(), permission);
    }
    
    /**
     * Returns whether or not the permissions on this node are inherited from the parent.
     * 
     * @param path
     * @return true if the permissions are inherited
     * @throws Exception
     */
    public boolean getInheritsParentPermissions(String path) throws Exception {
    	// Reads the inherit flag of the resolved node, which is the link target when the path
    	// names a link.
    	return securityService.getInheritParentPermissions(ticket, getNode(path).getNodeRef());
    }

    /**
     * Sets whether or not the permissions are inherited from the parent.
     * 
     * @param path
     * @param shouldInherit
     * @throws Exception
     */
    public void setInheritsParentPermissions(String path, boolean shouldInherit) throws Exception {
    	// Turning inheritance off detaches the node from its parent's permissions, including ones
    	// shared through addSharePermission on the parent.
    	securityService.setInheritParentPermissions(ticket, getNode(path).getNodeRef(), shouldInherit);
    }
    
    public boolean isValidUsername(String uname) throws Exception {
    	// Group authorities carry a "GROUP_" prefix that is stripped before lookup. For example,
    	// "GROUP_sales" checks for group "sales".
    	if(uname.startsWith("GROUP_")) {
    		return peopleService.getGroup(ticket, uname.substring("GROUP_".length())) != null;
    	}
    	try {
    		// For a person, only AuthorityNotFoundException means "no such user". Any other
    		// failure propagates to the caller.
    		peopleService.getPerson(ticket, uname);
    		return true;
    	}
    	catch(AuthorityNotFoundException e) {
    		return false;
    	}
    }	
    
    /*******************************************************************************
     * 
     * The following methods are version related.
     * 
     *******************************************************************************/

    public void lock(String path) throws Exception {
		// Resolves the path, following links, then asks the version service for the current
		// version; the result is discarded.
		Node node = getNode(path);
		NodeRef nodeRef = node.getNodeRef();
		versionService.getCurrentVersion(ticket, nodeRef);
    }
    
	public Version getVersion(String path) throws Exception {
		Node node = getNode(path);
		NodeRef nodeRef = node.getNodeRef();
		// Returns whatever the version service reports as the node's current version.
		return versionService.getCurrentVersion(ticket, nodeRef);
	}

	public void revertVersion(String path, Version oldVersion) throws Exception {
		Node node = getNode(path);
		NodeRef nodeRef = node.getNodeRef();
		// Reverts the node to the given version, passing true to the service's revert call.
		versionService.revert(ticket, nodeRef, oldVersion, true);
	}

	public void revertVersion(String path) throws Exception {
		Node node = getNode(path);
		NodeRef nodeRef = node.getNodeRef();
		// This overload names no version and leaves it to the service to choose which version to
		// revert to.
		versionService.revert(ticket, nodeRef, true);
	}
	
	public VersionHistory getVersionHistory(String path) throws Exception {
		Node node = getNode(path);
		NodeRef nodeRef = node.getNodeRef();
		// Fetches the history of the resolved node, so a link path gives its target's history.
		return versionService.getVersionHistory(ticket, nodeRef);
	}
	
	/**
	 * Creates a new version of the node with the given comment as its description.
	 * 
	 * @param path
	 * @param comment
	 * @throws Exception
	 */
	public void setVersionComment(String path, String comment) throws Exception {
		Node node = getNode(path);
		NodeRef nodeRef = node.getNodeRef();
		Map<String, Serializable> map = new HashMap<String, Serializable>();
		// The comment goes in under the "description" key of the version properties map.
		map.put("description", comment);
		versionService.createVersion(ticket, nodeRef, map);
	}

	public boolean isVersioned(String path) throws Exception {
		Node node = getNode(path);
		// Reads the aspects already fetched with the node, so it needs no extra repository call.
		return node.getAspects().contains(ContentModel.ASPECT_VERSIONABLE);		
	}

	public void enableVersioning(String path, boolean enable) throws Exception {
		Node node = getNode(path);
		if(enable) {
			// Each branch asks the repository first, so enabling an already versioned node or
			// disabling an unversioned one makes no change.
			if (!nodeService.hasAspect(ticket, node.getNodeRef(), ContentModel.ASPECT_VERSIONABLE)) {
				nodeService.addAspect(ticket, node.getNodeRef(), ContentModel.ASPECT_VERSIONABLE);
			}
		}
		else {
			if(nodeService.hasAspect(ticket, node.getNodeRef(), ContentModel.ASPECT_VERSIONABLE)) {
				nodeService.removeAspect(ticket, node.getNodeRef(), ContentModel.ASPECT_VERSIONABLE);
			}
		}
	}

	/**
	 * 
	 * @param path
	 * @return the size of the node item
	 * @throws Exception
	 */
	public long getSize(String path) throws Exception {
		Node node = getNode(path);
		// Only plain content has a size. Folders and other types report 0, which also covers nodes
		// without a content property.
		return node.getType().equals(ContentModel.TYPE_CONTENT) ? ((ContentData)node.getProperties().get(ContentModel.PROP_CONTENT)).getSize() : 0; 
	}

	public void logoff() {
		try {
			// A failure to invalidate is printed, not thrown. The ticket field is left in place
			// either way.
			authenticationService.invalidateTicket(ticket);
		} catch (CmaRuntimeException e) {
			e.printStackTrace();
		}

	}
	
	public String getHost() {
		try {
			// Parses the configured repository address and returns its host part, or null if it
			// cannot be parsed.
			return new URI(repositoryUri).getHost();
		} catch (URISyntaxException e) {
			return null;
		}
	}
	
	/**
	 * Maps a repository path to a public address. "/public/..." keeps the whole path, "/shared/x"
	 * drops "shared" and becomes "/public/x", and any other path is placed under
	 * "/public/<username>". The lookup runs first, so a path that does not resolve throws instead
	 * of giving an address.
	 */
	public URL getUrl(String path) throws Exception {
		Node node = getNode(path);
		if(node.getType().equals(ContentModel.TYPE_FOLDER)) {
			if(path.startsWith("/public")) {
				return new URL("http://share.example:8080/public"+path);
			}
			if(path.startsWith("/shared")) {
				return new URL("http://share.example:8080/public"+path.substring("/shared".length()));
			}
			return new URL("http://share.example:8080/public/"+username+path);
		}
		else {
			if(path.startsWith("/public")) {
				return new URL("http://share.example:8080/public"+path);
			}
			if(path.startsWith("/shared")) {
				return new URL("http://share.example:8080/public"+path.substring("/shared".length()));
			}
			return new URL("http://share.example:8080/public/"+username+path);
		}
	}
}
