/*
 * Stand-in for the content repository client library: the people and groups service bean.
 * Groups are named by their short name here; in permissions they are "GROUP_<short name>".
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.exception.AuthorityExistsException;
import com.rivetlogic.core.cma.exception.AuthorityNotFoundException;
import com.rivetlogic.core.cma.repo.Ticket;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public class PeopleServiceImpl {

	/**
	 * Also makes the home folder /app:company_home/cm:&lt;user&gt; unless a folder of that name is
	 * there already, and points cm:homeFolder at it.
	 */
	public NodeRef createPerson(Ticket ticket, String username, char[] password, Map<QName, Serializable> properties)
			throws AuthorityExistsException {
		return Repository.of(ticket).createPerson(username, password, properties);
	}

	public NodeRef getPerson(Ticket ticket, String username) throws AuthorityNotFoundException {
		return Repository.of(ticket).getPerson(username);
	}

	/**
	 * The home folder stays.
	 */
	public void deletePerson(Ticket ticket, NodeRef personRef) {
		Repository.of(ticket).deletePerson(personRef);
	}

	public void setPersonProperties(Ticket ticket, NodeRef personRef, Map<QName, Serializable> properties) {
		Repository.of(ticket).setPersonProperties(personRef, properties);
	}

	public NodeRef createGroup(Ticket ticket, String groupName) throws AuthorityExistsException {
		return Repository.of(ticket).createGroup(groupName);
	}

	/**
	 * @return the group, null when there is none
	 */
	public NodeRef getGroup(Ticket ticket, String groupName) {
		return Repository.of(ticket).getGroup(groupName);
	}

	public void deleteGroup(Ticket ticket, NodeRef groupRef) {
		Repository.of(ticket).deleteGroup(groupRef);
	}

	/**
	 * Adds a person or a group to the group.
	 */
	public void addAuthority(Ticket ticket, NodeRef groupRef, NodeRef authorityRef) {
		Repository.of(ticket).addAuthority(groupRef, authorityRef);
	}
}
