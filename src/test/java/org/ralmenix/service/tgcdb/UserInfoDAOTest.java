/*
 * Runs UserInfoDAO queries over three users whose rows setUp writes after clearing old ones: one
 * active twice, one active and closed, and one closed only with no e-mail. usernames keeps only
 * the dao_ names and sorts them, so other rows in the database do not disturb the comparisons. The
 * tests fix the DAO's rules. Each active user is listed once, no active user raises "No user
 * found.", and usernames match exactly. E-mail and phone values are format-checked, other
 * properties match as case-insensitive parts, and an empty value matches null.
 */
package org.ralmenix.service.tgcdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.ralmenix.service.tgcdb.persistence.PersistenceException;

/**
 * UserInfoDAO over the portal database, on rows that each test writes and removes. The database
 * is expected to hold no other active users.
 */
public class UserInfoDAOTest extends TestCase {

	private static final int ALICE = 910001;
	private static final int BOB = 910002;
	private static final int CAROL = 910003;

	protected void setUp() throws Exception {
		tearDown();
		// alice: active twice; bob: active and closed; carol: closed only, no e-mail
		PortalRows.addUser(ALICE, "dao_alice", "alice@mail.test", "555-123-4567", null, "active", "active");
		PortalRows.addUser(BOB, "dao_bob", "bob@mail.test", null, "(555) 765-4321", "active", "closed");
		PortalRows.addUser(CAROL, "dao_carol", null, null, null, "closed");
	}

	protected void tearDown() throws Exception {
		PortalRows.removeUser(ALICE);
		PortalRows.removeUser(BOB);
		PortalRows.removeUser(CAROL);
	}

	private static List<String> usernames(List<UserInfo> users) {
		List<String> names = new ArrayList<String>();
		for (UserInfo user : users) {
			if (user.getUsername().startsWith("dao_")) {
				names.add(user.getUsername());
			}
		}
		Collections.sort(names);
		return names;
	}

	public void testFindAllActiveUsersListsEachActiveUserOnce() {
		List<UserInfo> users = UserInfoDAO.findAllActiveUsers();
		List<String> names = usernames(users);
		// The size is 2 even though alice has two active acctv rows, so a user must not be
		// repeated once per row.
		assertEquals(2, users.size());
		assertTrue(names.contains("dao_alice") && names.contains("dao_bob"));
		UserInfo alice = users.get(names.indexOf("dao_alice"));
		assertEquals("Firstdao_alice", alice.getFirstName());
		assertEquals("Lastdao_alice", alice.getLastName());
		assertEquals("alice@mail.test", alice.getEmail());
	}

	public void testFindAllActiveUsersWithNoActiveUserThrows() throws Exception {
		// Removes the three users, so no active user is left and the DAO must throw instead of
		// returning an empty list.
		tearDown();
		try {
			UserInfoDAO.findAllActiveUsers();
			fail();
		} catch (PersistenceException e) {
			assertEquals("No user found.", e.getMessage());
		}
	}

	public void testPersonIdAndUsernameLookupsAgree() {
		assertEquals(ALICE, UserInfoDAO.getPersonIdbyUsername("dao_alice"));
		UserInfo alice = UserInfoDAO.findUserInfoByPersonId(ALICE);
		assertEquals("dao_alice", alice.getUsername());
		assertEquals(Integer.valueOf(ALICE), alice.getId());
		try {
			// An unknown person id must throw rather than return null.
			UserInfoDAO.findUserInfoByPersonId(919999);
			fail();
		} catch (PersistenceException e) {
		}
		try {
			UserInfoDAO.getPersonIdbyUsername("dao_nobody");
			fail();
		} catch (PersistenceException e) {
		}
	}

	public void testFindByUsernameIsExact() {
		assertEquals(List.of("dao_bob"), usernames(UserInfoDAO.findUserInfoByTuple("username", "dao_bob")));
		// dao_bo finds nothing, showing that the username is matched whole rather than as a
		// prefix.
		assertEquals(List.of(), usernames(UserInfoDAO.findUserInfoByTuple("username", "dao_bo")));
	}

	public void testFindByEmail() {
		// Spaces around the property name are accepted. A value containing % is rejected as an
		// invalid e-mail address rather than matched as a pattern.
		assertEquals(List.of("dao_alice"), usernames(UserInfoDAO.findUserInfoByTuple(" email ", "alice@mail.test")));
		try {
			UserInfoDAO.findUserInfoByTuple("email", "%@mail.test");
			fail();
		} catch (PersistenceException e) {
			assertEquals("Invalid email address", e.getMessage());
		}
	}

	public void testFindByPhoneMatchesHomeOrBusinessNumber() {
		// Numbers in both the 555-123-4567 and (555) 765-4321 forms pass. The first matches
		// alice's home number and the second bob's business number, while a truncated number is
		// rejected.
		assertEquals(List.of("dao_alice"), usernames(UserInfoDAO.findUserInfoByTuple("phone", "555-123-4567")));
		assertEquals(List.of("dao_bob"), usernames(UserInfoDAO.findUserInfoByTuple("phone", "(555) 765-4321")));
		try {
			UserInfoDAO.findUserInfoByTuple("phone", "555-12");
			fail();
		} catch (PersistenceException e) {
			assertEquals("Invalid phone number", e.getMessage());
		}
	}

	public void testFindByOtherPropertyMatchesCaseInsensitivePart() {
		// DAO_CAR matches part of carol's last name, Lastdao_carol, regardless of case.
		assertEquals(List.of("dao_carol"), usernames(UserInfoDAO.findUserInfoByTuple("lastName", "DAO_CAR")));
	}

	public void testFindByEmptyValueFindsNullProperty() {
		// An empty value matches users whose home phone is null, here bob and carol, and not
		// alice, who has one.
		assertEquals(List.of("dao_bob", "dao_carol"), usernames(UserInfoDAO.findUserInfoByTuple("homePhoneNumber", "")));
	}
}
