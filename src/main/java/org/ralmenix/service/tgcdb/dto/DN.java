/*
 * Copies the four key values of a Dns row once, at construction, so later changes to that row do
 * not reach this object. toJSONString writes those values as a JSON object with the keys personId,
 * username, dn and state.
 */
package org.ralmenix.service.tgcdb.dto;

import org.json.JSONObject;
import org.ralmenix.service.tgcdb.Dns;
import org.ralmenix.service.tgcdb.DnsId;

/**
 * The data of one portal.dns row, rendered as a JSON object.
 */
public class DN implements TgcdbDTO {

	private Integer personId;
	private String username;
	private String dn;
	private String state;

	public DN(Dns dns) {
		DnsId id = dns.getId();
		this.personId = id.getPersonId();
		this.username = id.getUsername();
		this.dn = id.getDn();
		this.state = id.getState();
	}

	public String toJSONString() {
		return new JSONObject()
			.put("personId", personId)
			.put("username", username)
			.put("dn", dn)
			.put("state", state)
			.toString();
	}
}
