/*
 * Stand-in for the content repository server: the in-process repository behind the stand-in
 * client services. There is one per repository URI, found through a static registry; its state is
 * read from a file in the folder named by the system property cma.stub.dir (default: cma-stub
 * under java.io.tmpdir) on first use in the JVM and written back after every change. Every
 * public operation synchronizes on the repository.
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.exception.AuthenticationFailure;
import com.rivetlogic.core.cma.exception.AuthorityExistsException;
import com.rivetlogic.core.cma.exception.AuthorityNotFoundException;
import com.rivetlogic.core.cma.exception.CmaRuntimeException;
import com.rivetlogic.core.cma.exception.InvalidTicketException;
import com.rivetlogic.core.cma.repo.Node;
import com.rivetlogic.core.cma.repo.SortDefinition;
import com.rivetlogic.core.cma.repo.Ticket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.alfresco.model.ApplicationModel;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.DuplicateChildNodeNameException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;

final class Repository {

	private static final String CM = "http://www.alfresco.org/model/content/1.0";
	private static final String APP = "http://www.alfresco.org/model/application/1.0";
	private static final String SYS = "http://www.alfresco.org/model/system/1.0";
	private static final Map<String, String> PREFIXES = Map.of("cm", CM, "app", APP, "sys", SYS);
	private static final String STORE = "workspace://SpacesStore/";

	private static final QName TYPE_ROOT = QName.createQName(SYS, "store_root");
	private static final QName TYPE_CONTAINER = QName.createQName(SYS, "container");
	private static final QName TYPE_PERSON = QName.createQName(CM, "person");
	private static final QName TYPE_GROUP = QName.createQName(CM, "authorityContainer");
	private static final Map<QName, QName> SUPERTYPES = Map.of(
			ApplicationModel.TYPE_FILELINK, ContentModel.TYPE_LINK,
			ApplicationModel.TYPE_FOLDERLINK, ContentModel.TYPE_LINK);
	private static final QName PROP_CREATED = QName.createQName(CM, "created");
	private static final QName PROP_SIZE = QName.createQName(CM, "size");
	private static final QName PROP_USERNAME = QName.createQName(CM, "userName");
	private static final QName PROP_AUTHORITY_NAME = QName.createQName(CM, "authorityName");

	private static final String ADMIN = "admin";
	private static final String EVERYONE = "GROUP_EVERYONE";
	/** Roles from low to high; a role covers the ones before it. */
	private static final List<String> ROLES = List.of("Consumer", "Editor", "Coordinator");

	private static final Map<String, Repository> REPOSITORIES = new HashMap<String, Repository>();

	/** One permission entry set on a node. */
	private static final class Ace implements Serializable {
		private static final long serialVersionUID = 1L;
		String authority;
		String permission;
		boolean allow;
	}

	/** One version: its label and the frozen properties and bytes. */
	private static final class Snapshot implements Serializable {
		private static final long serialVersionUID = 1L;
		Version version;
		String description;
		Map<QName, Serializable> props;
		byte[] content;
	}

	/** One node. The byte arrays are never changed in place, so snapshots may share them. */
	private static final class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		String id;
		QName type;
		String parent;
		QName assoc;
		Map<QName, Serializable> props = new HashMap<QName, Serializable>();
		Set<QName> aspects = new LinkedHashSet<QName>();
		List<String> children = new ArrayList<String>();
		List<Ace> aces = new ArrayList<Ace>();
		boolean inherit = true;
		byte[] content;
		List<Snapshot> versions = new ArrayList<Snapshot>();
		String current;
	}

	private static final class State implements Serializable {
		private static final long serialVersionUID = 1L;
		Map<String, Item> items = new LinkedHashMap<String, Item>();
		String root;
		String home;
		String people;
		String groups;
		Map<String, String> passwords = new HashMap<String, String>();
		/** User names and GROUP_ names to the id of their node. */
		Map<String, String> authorities = new HashMap<String, String>();
		/** GROUP_ names to the authorities in the group. */
		Map<String, Set<String>> members = new HashMap<String, Set<String>>();
	}

	private final Path file;
	private final State state;
	/** Valid ticket ids to their user; not persisted, so a ticket lives as long as the JVM. */
	private final Map<String, String> tickets = new HashMap<String, String>();

	private Repository(String uri) {
		String dir = System.getProperty("cma.stub.dir", Paths.get(System.getProperty("java.io.tmpdir"), "cma-stub").toString());
		file = Paths.get(dir, uri.replaceAll("[^A-Za-z0-9._-]", "_") + ".ser");
		if (Files.exists(file)) {
			try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
				state = (State) in.readObject();
			}
			catch (IOException | ClassNotFoundException e) {
				throw new CmaRuntimeException("Cannot read the repository file " + file + "; remove it to start afresh", e);
			}
		}
		else {
			state = new State();
			Item root = new Item();
			root.id = UUID.randomUUID().toString();
			root.type = TYPE_ROOT;
			state.items.put(root.id, root);
			state.root = root.id;
			Item home = add(root, ContentModel.TYPE_FOLDER, QName.createQName(APP, "company_home"), "Company Home", null);
			state.home = home.id;
			state.people = add(root, TYPE_CONTAINER, QName.createQName(SYS, "people"), "People", null).id;
			state.groups = add(root, TYPE_CONTAINER, QName.createQName(SYS, "authorities"), "Authorities", null).id;
			Item admin = addPerson(ADMIN, "admin".toCharArray(), Map.of(ContentModel.PROP_FIRSTNAME, "Administrator"));
			admin.props.put(ContentModel.PROP_HOMEFOLDER, ref(home));
			addGroup(EVERYONE);
			save();
		}
	}

	static synchronized Repository forUri(String uri) {
		if (uri == null) {
			throw new CmaRuntimeException("No repository URI given");
		}
		return REPOSITORIES.computeIfAbsent(uri, Repository::new);
	}

	/**
	 * @return the repository of a valid ticket
	 * @throws InvalidTicketException when the ticket is null or not valid
	 */
	static Repository of(Ticket ticket) {
		if (ticket == null) {
			throw new InvalidTicketException("No ticket given");
		}
		Repository repository = forUri(ticket.getUri());
		synchronized (repository) {
			if (!ticket.getUser().equals(repository.tickets.get(ticket.getId()))) {
				throw new InvalidTicketException("The ticket is not valid");
			}
		}
		return repository;
	}

	static byte[] readAll(InputStream in) {
		try {
			return in.readAllBytes();
		}
		catch (IOException e) {
			throw new CmaRuntimeException("Cannot read the content", e);
		}
	}

	synchronized Ticket authenticate(String uri, String user, char[] password) throws AuthenticationFailure {
		String known = user == null ? null : state.passwords.get(user);
		if (known == null || password == null || !known.equals(new String(password))) {
			throw new AuthenticationFailure("Wrong user name or password");
		}
		Ticket ticket = new Ticket(uri, user, "TICKET_" + UUID.randomUUID());
		tickets.put(ticket.getId(), user);
		return ticket;
	}

	synchronized void invalidate(Ticket ticket) {
		tickets.remove(ticket.getId());
	}

	synchronized Node getNode(NodeRef ref) {
		return node(item(ref));
	}

	synchronized NodeRef createNode(NodeRef parent, QName type, QName assoc, String name, Map<QName, Serializable> props, byte[] content) {
		Item item = add(item(parent), type, assoc == null ? assoc(name) : assoc, name, props);
		if (content != null) {
			setContent(item, content);
		}
		save();
		return ref(item);
	}

	synchronized void deleteNode(NodeRef ref) {
		Item item = item(ref);
		if (item.parent == null || item.parent.equals(state.root) || item.type.equals(TYPE_PERSON) || item.type.equals(TYPE_GROUP)) {
			throw new CmaRuntimeException("The node " + ref + " cannot be deleted as a node");
		}
		remove(item);
		save();
	}

	synchronized NodeRef copyNode(NodeRef from, NodeRef toParent, boolean deep) {
		Item source = item(from);
		Item target = item(toParent);
		if (within(target, source)) {
			throw new CmaRuntimeException("Cannot copy a node into itself");
		}
		Item copy = copy(source, target, deep);
		save();
		return ref(copy);
	}

	synchronized NodeRef moveNode(NodeRef node, NodeRef toParent) {
		Item item = item(node);
		Item target = item(toParent);
		if (within(target, item)) {
			throw new CmaRuntimeException("Cannot move a node into itself");
		}
		if (!target.id.equals(item.parent)) {
			checkContainer(target);
			checkFree(target, name(item), null);
			parent(item).children.remove(item.id);
			target.children.add(item.id);
			item.parent = target.id;
			save();
		}
		return ref(item);
	}

	synchronized void rename(NodeRef ref, String name) {
		Item item = item(ref);
		if (name == null || name.isEmpty()) {
			throw new CmaRuntimeException("A node needs a name");
		}
		if (item.parent != null) {
			checkFree(parent(item), name, item);
		}
		item.props.put(ContentModel.PROP_NAME, name);
		item.props.put(ContentModel.PROP_MODIFIED, new Date());
		item.assoc = assoc(name);
		save();
	}

	synchronized void setProperty(NodeRef ref, QName property, Serializable value) {
		if (property.equals(ContentModel.PROP_NAME)) {
			rename(ref, (String) value);
			return;
		}
		Item item = item(ref);
		item.props.put(property, convert(property, value));
		item.props.put(ContentModel.PROP_MODIFIED, new Date());
		save();
	}

	synchronized boolean hasAspect(NodeRef ref, QName aspect) {
		return item(ref).aspects.contains(aspect);
	}

	synchronized void addAspect(NodeRef ref, QName aspect) {
		Item item = item(ref);
		item.aspects.add(aspect);
		if (aspect.equals(ContentModel.ASPECT_VERSIONABLE) && item.versions.isEmpty()) {
			addVersion(item, null);
		}
		save();
	}

	synchronized void removeAspect(NodeRef ref, QName aspect) {
		Item item = item(ref);
		item.aspects.remove(aspect);
		if (aspect.equals(ContentModel.ASPECT_VERSIONABLE)) {
			item.versions.clear();
			item.current = null;
		}
		save();
	}

	synchronized void writeContent(NodeRef ref, byte[] content) {
		Item item = item(ref);
		if (item.content == null) {
			throw new CmaRuntimeException("The node " + ref + " holds no content");
		}
		setContent(item, content);
		item.props.put(ContentModel.PROP_MODIFIED, new Date());
		if (item.aspects.contains(ContentModel.ASPECT_VERSIONABLE)) {
			addVersion(item, null);
		}
		save();
	}

	synchronized byte[] readContent(NodeRef ref) {
		Item item = item(ref);
		if (item.content == null) {
			throw new CmaRuntimeException("The node " + ref + " holds no content");
		}
		return item.content;
	}

	synchronized List<Node> query(String query, int max, List<SortDefinition> sortDefinitions) {
		Predicate<Item> predicate = new QueryParser<Item>(query, this::term).parse();
		List<Item> hits = new ArrayList<Item>();
		for (Item item : state.items.values()) {
			if (predicate.test(item)) {
				hits.add(item);
			}
		}
		Comparator<Item> order = (a, b) -> 0;
		for (SortDefinition sort : sortDefinitions == null ? List.<SortDefinition>of() : sortDefinitions) {
			if (sort.getField().startsWith("@")) {
				QName property = resolve(sort.getField().substring(1));
				Comparator<Item> byField = (a, b) -> compare(a.props.get(property), b.props.get(property));
				order = order.thenComparing(sort.isAscending() ? byField : byField.reversed());
			}
		}
		hits.sort(order);
		List<Node> nodes = new ArrayList<Node>();
		for (Item item : max > 0 && hits.size() > max ? hits.subList(0, max) : hits) {
			nodes.add(node(item));
		}
		return nodes;
	}

	private Predicate<Item> term(String field, String value) {
		if (field.equals("PATH")) {
			// Alfresco's PATH also takes // for descendants at any depth; here such a value ends
			// in this error.
			if (!value.startsWith("/") || value.contains("//")) {
				throw new CmaRuntimeException("Only absolute PATH values without // are supported: " + value);
			}
			List<QName> pattern = new ArrayList<QName>();
			for (String segment : value.equals("/") ? new String[0] : value.substring(1).split("/", -1)) {
				int colon = segment.indexOf(':');
				pattern.add(segment.equals("*") ? null : resolve(segment.substring(0, colon + 1)
						+ QName.createValidLocalName(ISO9075.decode(segment.substring(colon + 1)))));
			}
			return item -> matches(item, pattern);
		}
		if (field.equals("PARENT")) {
			String id = new NodeRef(value).getId();
			return item -> id.equals(item.parent);
		}
		if (field.equals("TYPE")) {
			// Apart from the two link types in SUPERTYPES, no type counts as a subtype. So
			// TYPE:"cm:cmobject" finds no folders or content here, while Alfresco's TYPE matches
			// every subtype of the type named.
			QName type = resolve(value);
			return item -> isA(item.type, type);
		}
		if (field.startsWith("@")) {
			// The whole value is compared with the property's toString, case and all. Alfresco
			// matches text properties by their analyzed tokens, so one word of a title can hit
			// there but not here.
			QName property = resolve(field.substring(1));
			return item -> item.props.get(property) != null && value.equals(item.props.get(property).toString());
		}
		// Other fields that Alfresco's lucene search accepts, such as ASPECT, ID or TEXT, end in
		// this error here.
		throw new CmaRuntimeException("Unsupported query field " + field);
	}

	private boolean matches(Item item, List<QName> pattern) {
		LinkedList<QName> path = new LinkedList<QName>();
		for (Item step = item; step.parent != null; step = parent(step)) {
			path.addFirst(step.assoc);
		}
		if (path.size() != pattern.size()) {
			return false;
		}
		for (int i = 0; i < path.size(); i++) {
			if (pattern.get(i) != null && !pattern.get(i).equals(path.get(i))) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compare(Serializable a, Serializable b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : 1) : -1;
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	synchronized NodeRef createPerson(String user, char[] password, Map<QName, Serializable> props) throws AuthorityExistsException {
		if (user == null || user.isEmpty() || user.startsWith("GROUP_")) {
			throw new CmaRuntimeException("Not a valid user name: " + user);
		}
		if (state.authorities.containsKey(user)) {
			throw new AuthorityExistsException("The person " + user + " exists already");
		}
		Item companyHome = state.items.get(state.home);
		Item home = child(companyHome, user);
		if (home != null && !home.type.equals(ContentModel.TYPE_FOLDER)) {
			throw duplicate(user);
		}
		Item person = addPerson(user, password, props);
		if (home == null) {
			home = add(companyHome, ContentModel.TYPE_FOLDER, assoc(user), user, null);
		}
		person.props.put(ContentModel.PROP_HOMEFOLDER, ref(home));
		save();
		return ref(person);
	}

	synchronized NodeRef getPerson(String user) throws AuthorityNotFoundException {
		Item person = user == null ? null : state.items.get(state.authorities.get(user));
		if (person == null || !person.type.equals(TYPE_PERSON)) {
			throw new AuthorityNotFoundException("There is no person " + user);
		}
		return ref(person);
	}

	synchronized void deletePerson(NodeRef ref) {
		Item person = item(ref, TYPE_PERSON);
		String user = authorityName(person);
		if (user.equals(ADMIN)) {
			throw new CmaRuntimeException("The administrator cannot be deleted");
		}
		remove(person);
		state.authorities.remove(user);
		state.passwords.remove(user);
		for (Set<String> members : state.members.values()) {
			members.remove(user);
		}
		tickets.values().removeIf(user::equals);
		save();
	}

	synchronized void setPersonProperties(NodeRef ref, Map<QName, Serializable> props) {
		Item person = item(ref, TYPE_PERSON);
		for (Map.Entry<QName, Serializable> entry : props.entrySet()) {
			person.props.put(entry.getKey(), convert(entry.getKey(), entry.getValue()));
		}
		save();
	}

	synchronized NodeRef createGroup(String shortName) throws AuthorityExistsException {
		if (state.authorities.containsKey("GROUP_" + shortName)) {
			throw new AuthorityExistsException("The group " + shortName + " exists already");
		}
		Item group = addGroup("GROUP_" + shortName);
		save();
		return ref(group);
	}

	synchronized NodeRef getGroup(String shortName) {
		String id = state.authorities.get("GROUP_" + shortName);
		return id == null ? null : ref(state.items.get(id));
	}

	synchronized void deleteGroup(NodeRef ref) {
		Item group = item(ref, TYPE_GROUP);
		String name = authorityName(group);
		if (name.equals(EVERYONE)) {
			throw new CmaRuntimeException("The group EVERYONE cannot be deleted");
		}
		remove(group);
		state.authorities.remove(name);
		state.members.remove(name);
		for (Set<String> members : state.members.values()) {
			members.remove(name);
		}
		save();
	}

	synchronized void addAuthority(NodeRef groupRef, NodeRef memberRef) {
		Item group = item(groupRef, TYPE_GROUP);
		Item member = item(memberRef);
		if (!member.type.equals(TYPE_PERSON) && !member.type.equals(TYPE_GROUP)) {
			throw new CmaRuntimeException("The node " + memberRef + " is no person or group");
		}
		state.members.get(authorityName(group)).add(authorityName(member));
		save();
	}

	private Item addPerson(String user, char[] password, Map<QName, Serializable> props) {
		Item person = add(state.items.get(state.people), TYPE_PERSON, assoc(user), user, props);
		person.props.put(PROP_USERNAME, user);
		state.passwords.put(user, new String(password));
		state.authorities.put(user, person.id);
		return person;
	}

	private Item addGroup(String name) {
		Item group = add(state.items.get(state.groups), TYPE_GROUP, assoc(name), name, null);
		group.props.put(PROP_AUTHORITY_NAME, name);
		state.authorities.put(name, group.id);
		state.members.put(name, new LinkedHashSet<String>());
		return group;
	}

	private static String authorityName(Item item) {
		return (String) item.props.get(item.type.equals(TYPE_PERSON) ? PROP_USERNAME : PROP_AUTHORITY_NAME);
	}

	/** The user, EVERYONE, and the groups that hold any of them, directly or through other groups. */
	private Set<String> authoritiesOf(String user) {
		Set<String> held = new HashSet<String>(List.of(user, EVERYONE));
		boolean grown = true;
		while (grown) {
			grown = false;
			for (Map.Entry<String, Set<String>> group : state.members.entrySet()) {
				if (!held.contains(group.getKey()) && !Collections.disjoint(group.getValue(), held)) {
					grown |= held.add(group.getKey());
				}
			}
		}
		return held;
	}

	synchronized Set<AccessPermission> getAllSetPermissions(NodeRef ref) {
		return permissions(item(ref));
	}

	synchronized void setPermission(NodeRef ref, String authority, String permission, boolean allow) {
		Item item = item(ref);
		if (authority == null || authority.isEmpty() || permission == null || permission.isEmpty()) {
			throw new CmaRuntimeException("A permission entry needs an authority and a permission");
		}
		item.aces.removeIf(ace -> ace.authority.equals(authority) && ace.permission.equals(permission));
		Ace ace = new Ace();
		ace.authority = authority;
		ace.permission = permission;
		ace.allow = allow;
		item.aces.add(ace);
		save();
	}

	synchronized void deletePermission(NodeRef ref, String authority, String permission) {
		item(ref).aces.removeIf(ace -> ace.authority.equals(authority) && ace.permission.equals(permission));
		save();
	}

	/**
	 * Entries that deny are passed over, so no entry ever takes a permission away here, and no
	 * owner is tracked, so creating a node grants nothing on it; in Alfresco a deny entry can
	 * withhold a permission, and the owner of a node holds every permission on it.
	 */
	synchronized AccessStatus hasPermission(String user, NodeRef ref, String permission) {
		Item item = item(ref);
		if (user.equals(ADMIN)) {
			return AccessStatus.ALLOWED;
		}
		Set<String> held = authoritiesOf(user);
		for (Item step = item; step != null; step = step.inherit ? parent(step) : null) {
			for (Ace ace : step.aces) {
				// Only the three listed roles cover one another, and a role never implies a plain
				// permission. A Coordinator entry (index 2) asked for Editor (index 1) allows, but
				// a Consumer entry asked for Read answers DENIED, where Alfresco's Consumer
				// includes Read. Collaborator or Contributor gets index -1, so it covers nothing
				// but itself, while in Alfresco Collaborator also covers Editor and Consumer.
				if (ace.allow && held.contains(ace.authority) && (ace.permission.equals(permission)
						|| ROLES.contains(permission) && ROLES.indexOf(ace.permission) >= ROLES.indexOf(permission))) {
					return AccessStatus.ALLOWED;
				}
			}
		}
		return AccessStatus.DENIED;
	}

	synchronized boolean getInheritParentPermissions(NodeRef ref) {
		return item(ref).inherit;
	}

	synchronized void setInheritParentPermissions(NodeRef ref, boolean inherit) {
		item(ref).inherit = inherit;
		save();
	}

	private Set<AccessPermission> permissions(Item item) {
		Set<AccessPermission> entries = new LinkedHashSet<AccessPermission>();
		for (Item step = item; step != null; step = step.inherit ? parent(step) : null) {
			for (Ace ace : step.aces) {
				entries.add(new AccessPermission(ace.permission, ace.allow ? AccessStatus.ALLOWED : AccessStatus.DENIED, ace.authority));
			}
		}
		return entries;
	}

	synchronized Version getCurrentVersion(NodeRef ref) {
		Item item = item(ref);
		return item.current == null ? null : snapshot(item, item.current).version;
	}

	synchronized VersionHistory getVersionHistory(NodeRef ref) {
		Item item = item(ref);
		if (item.versions.isEmpty()) {
			return null;
		}
		List<Version> versions = new ArrayList<Version>();
		for (Snapshot snapshot : item.versions) {
			versions.add(snapshot.version);
		}
		return new VersionHistory(versions);
	}

	synchronized Version createVersion(NodeRef ref, Map<String, Serializable> versionProperties) {
		Item item = item(ref);
		item.aspects.add(ContentModel.ASPECT_VERSIONABLE);
		// Only the description entry is read. An Alfresco versionType entry asking for a major
		// version is ignored here, so labels only go 1.0, 1.1, 1.2 and on, never 2.0.
		Serializable description = versionProperties == null ? null : versionProperties.get("description");
		Version version = addVersion(item, description == null ? null : description.toString());
		save();
		return version;
	}

	/**
	 * Restores the bytes and properties (all but the name) of the version, or of the newest one
	 * when version is null; the node then stands at that version.
	 */
	synchronized void revert(NodeRef ref, Version version) {
		Item item = item(ref);
		if (item.versions.isEmpty()) {
			throw new CmaRuntimeException("The node " + ref + " is not versioned");
		}
		Snapshot snapshot = version == null ? item.versions.get(item.versions.size() - 1) : snapshot(item, version.getVersionLabel());
		String name = name(item);
		item.props = new HashMap<QName, Serializable>(snapshot.props);
		item.props.put(ContentModel.PROP_NAME, name);
		item.props.put(ContentModel.PROP_MODIFIED, new Date());
		item.content = snapshot.content;
		item.current = snapshot.version.getVersionLabel();
		save();
	}

	/** Labels only grow: the first is 1.0, each next one adds one to the minor number of the last. */
	private Version addVersion(Item item, String description) {
		String label = "1.0";
		if (!item.versions.isEmpty()) {
			String last = item.versions.get(item.versions.size() - 1).version.getVersionLabel();
			int dot = last.indexOf('.');
			label = last.substring(0, dot + 1) + (Integer.parseInt(last.substring(dot + 1)) + 1);
		}
		Snapshot snapshot = new Snapshot();
		snapshot.version = new Version(label);
		snapshot.description = description;
		snapshot.props = new HashMap<QName, Serializable>(item.props);
		snapshot.content = item.content;
		item.versions.add(snapshot);
		item.current = label;
		return snapshot.version;
	}

	private static Snapshot snapshot(Item item, String label) {
		for (Snapshot snapshot : item.versions) {
			if (snapshot.version.getVersionLabel().equals(label)) {
				return snapshot;
			}
		}
		throw new CmaRuntimeException("There is no version " + label);
	}

	private Item item(NodeRef ref) {
		Item item = ref == null ? null : state.items.get(ref.getId());
		if (item == null) {
			throw new CmaRuntimeException(ref == null ? "No node reference given" : "The node " + ref + " does not exist");
		}
		return item;
	}

	private Item item(NodeRef ref, QName type) {
		Item item = item(ref);
		if (!item.type.equals(type)) {
			throw new CmaRuntimeException("The node " + ref + " is no " + type);
		}
		return item;
	}

	private Item parent(Item item) {
		return item.parent == null ? null : state.items.get(item.parent);
	}

	private Item child(Item parent, String name) {
		for (String id : parent.children) {
			if (name.equals(name(state.items.get(id)))) {
				return state.items.get(id);
			}
		}
		return null;
	}

	private static String name(Item item) {
		return (String) item.props.get(ContentModel.PROP_NAME);
	}

	private static NodeRef ref(Item item) {
		return new NodeRef(STORE + item.id);
	}

	private static QName assoc(String name) {
		return QName.createQName(CM, QName.createValidLocalName(name));
	}

	/** @param name "prefix:local" or "{namespace}local" */
	private static QName resolve(String name) {
		if (name.startsWith("{")) {
			return QName.createQName(name);
		}
		int colon = name.indexOf(':');
		String namespace = colon < 0 ? null : PREFIXES.get(name.substring(0, colon));
		if (namespace == null) {
			throw new CmaRuntimeException("Unknown namespace prefix in " + name);
		}
		return QName.createQName(namespace, name.substring(colon + 1));
	}

	private static boolean isA(QName type, QName wanted) {
		for (QName step = type; step != null; step = SUPERTYPES.get(step)) {
			if (step.equals(wanted)) {
				return true;
			}
		}
		return false;
	}

	/** Node references handed in as strings are stored as NodeRef, the type of those properties. */
	private static Serializable convert(QName property, Serializable value) {
		if (value instanceof String && ((String) value).contains("://")
				&& (property.equals(ContentModel.PROP_LINK_DESTINATION) || property.equals(ContentModel.PROP_HOMEFOLDER))) {
			return new NodeRef((String) value);
		}
		return value;
	}

	private boolean within(Item item, Item ancestor) {
		for (Item step = item; step != null; step = parent(step)) {
			if (step == ancestor) {
				return true;
			}
		}
		return false;
	}

	private void checkContainer(Item parent) {
		if (isA(parent.type, ContentModel.TYPE_CONTENT) || isA(parent.type, ContentModel.TYPE_LINK)) {
			throw new CmaRuntimeException("A " + parent.type + " node cannot hold children");
		}
	}

	private void checkFree(Item parent, String name, Item except) {
		Item holder = child(parent, name);
		if (holder != null && holder != except) {
			throw duplicate(name);
		}
	}

	private static CmaRuntimeException duplicate(String name) {
		String message = "A sibling is named " + name + " already";
		return new CmaRuntimeException(message, new DuplicateChildNodeNameException(message));
	}

	/**
	 * Makes a child node. The repository sets cm:name, cm:created and cm:modified, and on content
	 * nodes cm:content and cm:size (empty content at first); other nodes carry neither of the two.
	 */
	private Item add(Item parent, QName type, QName assoc, String name, Map<QName, Serializable> props) {
		if (name == null || name.isEmpty()) {
			throw new CmaRuntimeException("A node needs a name");
		}
		checkContainer(parent);
		checkFree(parent, name, null);
		Item item = new Item();
		item.id = UUID.randomUUID().toString();
		item.type = type;
		item.parent = parent.id;
		item.assoc = assoc;
		if (props != null) {
			for (Map.Entry<QName, Serializable> entry : props.entrySet()) {
				item.props.put(entry.getKey(), convert(entry.getKey(), entry.getValue()));
			}
		}
		Date now = new Date();
		item.props.put(ContentModel.PROP_NAME, name);
		item.props.put(PROP_CREATED, now);
		item.props.put(ContentModel.PROP_MODIFIED, now);
		item.props.remove(ContentModel.PROP_CONTENT);
		item.props.remove(PROP_SIZE);
		if (isA(type, ContentModel.TYPE_CONTENT)) {
			setContent(item, new byte[0]);
		}
		state.items.put(item.id, item);
		parent.children.add(item.id);
		return item;
	}

	private static void setContent(Item item, byte[] content) {
		item.content = content;
		item.props.put(ContentModel.PROP_CONTENT, new ContentData(content.length));
		item.props.put(PROP_SIZE, (long) content.length);
	}

	private Item copy(Item source, Item target, boolean deep) {
		Item copy = add(target, source.type, source.assoc, name(source), source.props);
		copy.aspects.addAll(source.aspects);
		if (source.content != null) {
			setContent(copy, source.content);
		}
		if (copy.aspects.contains(ContentModel.ASPECT_VERSIONABLE)) {
			addVersion(copy, null);
		}
		if (deep) {
			for (String id : source.children) {
				copy(state.items.get(id), copy, true);
			}
		}
		return copy;
	}

	private void remove(Item item) {
		for (String id : new ArrayList<String>(item.children)) {
			remove(state.items.get(id));
		}
		state.items.remove(item.id);
		parent(item).children.remove(item.id);
	}

	private Node node(Item item) {
		List<ChildAssociationRef> assocs = new ArrayList<ChildAssociationRef>();
		for (String id : item.children) {
			Item child = state.items.get(id);
			assocs.add(new ChildAssociationRef(ContentModel.ASSOC_CONTAINS, ref(item), child.assoc, ref(child)));
		}
		return new Node(ref(item), item.type, new HashMap<QName, Serializable>(item.props),
				new LinkedHashSet<QName>(item.aspects), permissions(item), assocs);
	}

	private void save() {
		try {
			Files.createDirectories(file.getParent());
			Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
				out.writeObject(state);
			}
			Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			throw new CmaRuntimeException("Cannot write the repository file " + file, e);
		}
	}
}
