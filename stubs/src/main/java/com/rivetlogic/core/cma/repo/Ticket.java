/*
 * Stand-in for the content repository client library: the access ticket of a logged-in user for
 * one repository URI.
 */
package com.rivetlogic.core.cma.repo;

public final class Ticket {

	private final String uri;
	private final String user;
	private final String id;

	public Ticket(String uri, String user, String id) {
		this.uri = uri;
		this.user = user;
		this.id = id;
	}

	public String getUri() {
		return uri;
	}

	public String getUser() {
		return user;
	}

	public String getId() {
		return id;
	}
}
