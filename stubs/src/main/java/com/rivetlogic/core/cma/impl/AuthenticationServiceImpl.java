/*
 * Stand-in for the content repository client library: the authentication service bean. It opens
 * the in-process stand-in repository of the URI given.
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.exception.AuthenticationFailure;
import com.rivetlogic.core.cma.repo.Ticket;

public class AuthenticationServiceImpl {

	public Ticket authenticate(String repositoryUri, String username, char[] password) throws AuthenticationFailure {
		return Repository.forUri(repositoryUri).authenticate(repositoryUri, username, password);
	}

	public void invalidateTicket(Ticket ticket) {
		Repository.of(ticket).invalidate(ticket);
	}
}
