/*
 * Stand-in for the content repository client library: one permission entry of a node
 * (authority, permission, allowed or denied).
 */
package org.alfresco.service.cmr.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * The library's AccessPermission is an interface with getAuthority and getAccessStatus, which this
 * class lacks.
 */
public final class AccessPermission implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String permission;
	private final AccessStatus status;
	private final String authority;

	public AccessPermission(String permission, AccessStatus status, String authority) {
		this.permission = permission;
		this.status = status;
		this.authority = authority;
	}

	public String getPermission() {
		return permission;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AccessPermission)) {
			return false;
		}
		AccessPermission entry = (AccessPermission) other;
		return permission.equals(entry.permission) && status == entry.status && authority.equals(entry.authority);
	}

	@Override
	public int hashCode() {
		return Objects.hash(permission, status, authority);
	}
}
