/*
 * Static queries that return UserInfo records or person ids. Each method first calls clearCache,
 * which flushes and clears the shared Hibernate session in its own committed transaction, then
 * calls beginTransaction and reads without committing. findAllActiveUsers runs native SQL over
 * portal tables and builds UserInfo objects by hand; the other methods use HQL or a Criteria built
 * from a property name and value. Hibernate failures become PersistenceException, and the
 * single-result and all-users lookups raise it when nothing matches.
 */
package org.ralmenix.service.tgcdb;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.MatchMode;
import org.ralmenix.service.tgcdb.persistence.HibernateUtil;
import org.ralmenix.service.tgcdb.persistence.PersistenceException;

public class UserInfoDAO  {

  public static List<UserInfo> findAllActiveUsers() 
  {
    clearCache();
    HibernateUtil.beginTransaction();
    Session session = HibernateUtil.getSession();
    List<UserInfo> users = new ArrayList<UserInfo>();

    try {
      session.flush();
      // Selects users with at least one active account in acctv; the column order fixes the record
      // indexes 0 to 3 read below.
      String sql = "select distinct u.username, u.first_name, u.last_name, u.email " +
                   "from portal.user_info u where u.person_id in " +
                   "(select distinct a.person_id from portal.acctv a where a.acct_state = 'active')";
      List<Object[]> results = session.createSQLQuery(sql).list();
      // An empty result raises an exception rather than returning an empty list.
      if ((results == null) || (results.size() == 0)) {
         throw new PersistenceException("No user found.");
      } else {
        for (Object[] record : results) {
          UserInfo user = new UserInfo();
          user.setUsername((String) record[0]);
          user.setFirstName((String)record[1]);
          user.setLastName((String)record[2]);
          user.setEmail((String)record[3]);
          users.add(user);
        }
      }
    } catch (HibernateException ex) {
      throw new PersistenceException(ex);
    }

    return users;
  }
  
  public static UserInfo findUserInfoByPersonId(int id) 
  {
    clearCache();
    HibernateUtil.beginTransaction();
    Session session = HibernateUtil.getSession();
    UserInfo user = null;

    try {
      session.flush();
      // Matches on UserInfo's id property, which getPersonIdbyUsername also returns as the person
      // id.
      String sql = "FROM UserInfo u where u.id = :key";
      List<UserInfo> users = session.createQuery(sql)
        .setInteger("key", id)
        .list();
      if ((users == null) || (users.size() <= 0)) {
         throw new PersistenceException("No user found matching criteria " + id + " found.");
      } else {
    	  user = users.get(0);
      }
    } catch (HibernateException ex) {
      throw new PersistenceException(ex);
    }

    return user;
  }
  
  public static int getPersonIdbyUsername(String username) 
  {
    clearCache();
    HibernateUtil.beginTransaction();
    Session session = HibernateUtil.getSession();
    Integer personId = null;

    try {
      String sql = "select u.id from UserInfo u where u.username = :username";
      List<Integer> personIds = session.createQuery(sql)
        .setString("username", username)
        .list();
      if (personIds.isEmpty()) {
        throw new PersistenceException("No user found matching username " + username + ".");
      }
      // When several users share the username, the first row of the unordered result is used.
      personId = personIds.get(0);
    } catch (HibernateException ex) {
      throw new PersistenceException(ex);
    }

    return personId;
  }

  public static List<UserInfo> findUserInfoByTuple(String criteria, String value) 
  {
    clearCache();
    HibernateUtil.beginTransaction();
    Session session = HibernateUtil.getSession();
    List<UserInfo> users = new ArrayList<UserInfo>();

    try {
      session.flush();
      String sql = "FROM UserInfo u where u." + criteria + " = :key";
      Criteria qCrit = session.createCriteria(UserInfo.class);
      // criteria is trimmed before the comparisons below and must not be null; the trimmed name is
      // also used directly as the Criteria property name.
      criteria = criteria.trim();
      value = value == null ? null : value.trim();
      // Usernames and addresses use exact, case-sensitive equality, with no partial matching.
      if (criteria.equals("username") || criteria.equals("address")) {
        qCrit.add (Expression.eq(criteria, value));
      } else if (criteria.equals("email")) {
        // Validate email address - anything else isn't going to match a user, 
        // though a LIKE search given any number of wildcards could.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(expression,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(value);
        if (matcher.matches()) {
          qCrit.add (Expression.eq(criteria, value));
        } else {
          throw new PersistenceException("Invalid email address");
        }
      } else if (criteria.equals("phone")) {
        // Validate phone number - anything else isn't going to match a user.
         String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";
        // "(555) 123-4567" and "555-123-4567" pass, but "555.123.4567" fails; the value is
        // compared unchanged, so it must match the stored format exactly.
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(value);
        if (matcher.matches()) {
          // A match on either the home number or the business number is enough.
          qCrit.add (Expression.or(Expression.eq("homePhoneNumber", value), 
                                   Expression.eq("busPhoneNumber", value)));
        } else {
          throw new PersistenceException("Invalid phone number");
        }
     // below is just catchall
      } else if ((value != null) &&
                 (!value.equals(""))) {
        // Case-insensitive substring match, so the value "smi" finds "Smith" and "Goldsmith".
        qCrit.add (Expression.ilike(criteria, value, MatchMode.ANYWHERE));
      } else {
        // An empty or null value searches for users whose property is null.
        qCrit.add (Expression.isNull(criteria));
      }

      // Unlike the other finders, no match yields an empty list instead of an exception.
      users = qCrit.list();
    } catch (HibernateException ex) {
      throw new PersistenceException(ex);
    }

    return users;
  }

  /**
   * Write all persistent objects in Hibernate's session-level object cache
   * to the database and clear the cache.
   */
  public static void clearCache()
  {
    // Like the finders, rethrows HibernateException as PersistenceException; commitTransaction
    // runs only if flush and clear succeed.
    HibernateUtil.beginTransaction();
    try {
      Session s = HibernateUtil.getSession();
      s.flush();
      s.clear();
    } catch (HibernateException e) {
      throw new PersistenceException(e);
    }
    HibernateUtil.commitTransaction();
  }
}
