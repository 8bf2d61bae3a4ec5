/*
 * Holds the four values that together identify one dns row, with a getter and a setter for each
 * and value equality over all four. Two ids are equal only when personId, username, dn and state
 * all match, with null matching null through Objects.equals. hashCode hashes the same four fields,
 * so equal ids always give equal hashes and work as map or set keys.
 */
package org.ralmenix.service.tgcdb;

import java.io.Serializable;
import java.util.Objects;

/**
 * The composite id of Dns: every column of a portal.dns row.
 */
public class DnsId implements Serializable {

	private Integer personId;
	private String username;
	private String dn;
	private String state;

	public Integer getPersonId() {
		return personId;
	}
	public void setPersonId(Integer personId) {
		this.personId = personId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getDn() {
		return dn;
	}
	public void setDn(String dn) {
		this.dn = dn;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * The instanceof test rejects null and other types before the cast, so equals returns false
	 * for them and never throws.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof DnsId)) {
			return false;
		}
		DnsId that = (DnsId) other;
		return Objects.equals(personId, that.personId) && Objects.equals(username, that.username)
			&& Objects.equals(dn, that.dn) && Objects.equals(state, that.state);
	}

	public int hashCode() {
		return Objects.hash(personId, username, dn, state);
	}
}
