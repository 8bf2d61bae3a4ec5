/*
 * Checks DnsDAO against the real portal tables. setUp writes one user with an active dn and a
 * revoked dn, and tearDown removes them; PortalRows.removeUser also deletes the dns rows. The
 * finders by username and by person id must both return only the active dn, with the same key.
 * Looking up a person by the revoked dn must throw PersistenceException. The DTO's JSON must carry
 * all four columns of the row.
 */
package org.ralmenix.service.tgcdb;

import java.util.List;

import junit.framework.TestCase;

import org.json.JSONObject;
import org.ralmenix.service.tgcdb.persistence.PersistenceException;

/**
 * DnsDAO over the portal database, on rows that each test writes and removes.
 */
public class DnsDAOTest extends TestCase {

	private static final int DAVE = 920001;

	protected void setUp() throws Exception {
		// Running tearDown first clears rows left by an earlier failed run, so the inserts below
		// start from an empty state.
		tearDown();
		PortalRows.addUser(DAVE, "dns_dave", null, null, null, "active");
		addDn("cn=dave,dc=ralmenix", "active");
		addDn("cn=dave-old,dc=ralmenix", "revoked");
	}

	protected void tearDown() throws Exception {
		PortalRows.removeUser(DAVE);
	}

	private static void addDn(String dn, String state) throws Exception {
		PortalRows.execute("insert into portal.dns (person_id, username, dn, state) values (?, ?, ?, ?)", DAVE, "dns_dave", dn, state);
	}

	public void testFindersReturnOnlyActiveRows() {
		List<Dns> byUsername = DnsDAO.findDnsByUsername("dns_dave");
		assertEquals(1, byUsername.size());
		assertEquals("cn=dave,dc=ralmenix", byUsername.get(0).getId().getDn());
		List<Dns> byPersonId = DnsDAO.findDnsByPersonId(DAVE);
		assertEquals(1, byPersonId.size());
		// Equal ids here rely on DnsId comparing all four fields by value rather than by identity.
		assertEquals(byUsername.get(0).getId(), byPersonId.get(0).getId());
	}

	public void testGetPersonIdbyDn() {
		assertEquals(DAVE, DnsDAO.getPersonIdbyDn("cn=dave,dc=ralmenix"));
		try {
			DnsDAO.getPersonIdbyDn("cn=dave-old,dc=ralmenix");
			fail();
		} catch (PersistenceException e) {
		}
	}

	public void testDtoCarriesTheRow() {
		JSONObject json = new JSONObject(DnsDAO.findDnsByUsername("dns_dave").get(0).toDto().toJSONString());
		assertEquals(DAVE, json.getInt("personId"));
		assertEquals("dns_dave", json.getString("username"));
		assertEquals("cn=dave,dc=ralmenix", json.getString("dn"));
		assertEquals("active", json.getString("state"));
	}
}
