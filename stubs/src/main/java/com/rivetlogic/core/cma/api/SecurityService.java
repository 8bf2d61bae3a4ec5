/*
 * Stand-in for the content repository client library: the permission service.
 */
package com.rivetlogic.core.cma.api;

import com.rivetlogic.core.cma.repo.Ticket;

import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;

public interface SecurityService {

	/**
	 * @return the entries set on the node and, while it inherits, those of its parents
	 */
	Set<AccessPermission> getAllSetPermissions(Ticket ticket, NodeRef nodeRef);

	void setPermission(Ticket ticket, NodeRef nodeRef, String authority, String permission, boolean allow);

	void deletePermission(Ticket ticket, NodeRef nodeRef, String authority, String permission);

	AccessStatus hasPermission(Ticket ticket, NodeRef nodeRef, String permission);

	boolean getInheritParentPermissions(Ticket ticket, NodeRef nodeRef);

	void setInheritParentPermissions(Ticket ticket, NodeRef nodeRef, boolean inherit);
}
