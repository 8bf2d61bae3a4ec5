/*
 * Each execute call opens its own connection, binds the parameters in order to the 1-based
 * placeholders, runs one update, and closes everything through try-with-resources, so no two calls
 * share a transaction. removeUser deletes the acctv rows and the dns rows before the user_info
 * row. Deleting rows that do not exist is not an error, so tests call it both before and after
 * their work.
 */
package org.ralmenix.service.tgcdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.cfg.Configuration;

/**
 * Writes and removes the tests' own rows of the portal tables, over JDBC with the connection
 * settings of hibernate.cfg.xml.
 */
public class PortalRows {

	/**
	 * Read once at class load. Only its connection URL, username and password are used, and no
	 * session factory is built from it.
	 */
	private static final Configuration config = new Configuration().configure();

	public static void execute(String sql, Object... params) throws SQLException {
		try (Connection connection = DriverManager.getConnection(config.getProperty("hibernate.connection.url"),
				config.getProperty("hibernate.connection.username"), config.getProperty("hibernate.connection.password"));
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				statement.setObject(i + 1, params[i]);
			}
			statement.executeUpdate();
		}
	}

	/**
	 * A user_info row with one acctv row for each account state given.
	 */
	public static void addUser(int personId, String username, String email, String homePhone, String busPhone,
			String... states) throws SQLException {
		// The names are derived from the username, so dao_alice gets Firstdao_alice and
		// Lastdao_alice. The address column is left unset.
		execute("insert into portal.user_info (person_id, username, first_name, last_name, email, home_phone_number, bus_phone_number) "
				+ "values (?, ?, ?, ?, ?, ?, ?)", personId, username, "First" + username, "Last" + username, email, homePhone, busPhone);
		for (String state : states) {
			execute("insert into portal.acctv (person_id, acct_state) values (?, ?)", personId, state);
		}
	}

	public static void removeUser(int personId) throws SQLException {
		execute("delete from portal.acctv where person_id = ?", personId);
		execute("delete from portal.dns where person_id = ?", personId);
		execute("delete from portal.user_info where person_id = ?", personId);
	}
}
