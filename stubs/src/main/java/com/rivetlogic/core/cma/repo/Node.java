/*
 * Stand-in for the content repository client library: a node as returned by a query or a lookup,
 * with its type, properties, aspects, permissions and child associations.
 */
package com.rivetlogic.core.cma.repo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.namespace.QName;

public class Node {

	private final NodeRef nodeRef;
	private final QName type;
	private final Map<QName, Serializable> properties;
	private final Set<QName> aspects;
	private Set<AccessPermission> permissions;
	private final List<ChildAssociationRef> childAssocs;

	public Node(NodeRef nodeRef, QName type, Map<QName, Serializable> properties, Set<QName> aspects,
			Set<AccessPermission> permissions, List<ChildAssociationRef> childAssocs) {
		this.nodeRef = nodeRef;
		this.type = type;
		this.properties = properties;
		this.aspects = aspects;
		this.permissions = permissions;
		this.childAssocs = childAssocs;
	}

	public NodeRef getNodeRef() {
		return nodeRef;
	}

	public QName getType() {
		return type;
	}

	public Map<QName, Serializable> getProperties() {
		return properties;
	}

	public Set<QName> getAspects() {
		return aspects;
	}

	public Set<AccessPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<AccessPermission> permissions) {
		this.permissions = permissions;
	}

	public List<ChildAssociationRef> getChildAssocs() {
		return childAssocs;
	}
}
