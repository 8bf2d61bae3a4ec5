/*
 * Static lookups over Dns entities, matching only rows whose key state is 'active', by username,
 * person id or dn. Each finder first calls clearCache, which flushes and clears the shared
 * Hibernate session inside its own committed transaction. The finder then calls beginTransaction
 * again and queries without committing. Any HibernateException is rethrown as
 * PersistenceException.
 */
package org.ralmenix.service.tgcdb;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.ralmenix.service.tgcdb.persistence.HibernateUtil;
import org.ralmenix.service.tgcdb.persistence.PersistenceException;

public class DnsDAO  {
  private static Logger log = LogManager.getLogger(DnsDAO.class);
  
  @SuppressWarnings("unchecked")
  public static List<Dns> findDnsByUsername(String username) 
  {
    // Clearing evicts cached Dns objects so the query below builds its results from database rows
    // instead of returning stale session instances.
    clearCache();
    HibernateUtil.beginTransaction();
    Session session = HibernateUtil.getSession();
    List<Dns> dns = null;

    try {
      session.flush();
      String sql = "FROM Dns dns where dns.id.username = :username and dns.id.state = 'active'";
      dns = session.createQuery(sql)
        .setString("username", username)
        .list();
    } catch (HibernateException ex) {
      throw new PersistenceException(ex);
    }

    return dns;
  }
  
  @SuppressWarnings("unchecked")
  public static List<Dns> findDnsByPersonId(int personId) 
  {
    clearCache();
    HibernateUtil.beginTransaction();
    Session session = HibernateUtil.getSession();
    List<Dns> dns = null;

    try {
      session.flush();
      String sql = "FROM Dns dns where dns.id.personId = :personId and dns.id.state = 'active'";
      dns = session.createQuery(sql)
        .setInteger("personId", personId)
        .list();
    } catch (HibernateException ex) {
      throw new PersistenceException(ex);
    }

    return dns;
  }
  
  public static int getPersonIdbyDn(String dn) 
  {
    clearCache();
    HibernateUtil.beginTransaction();
    Session session = HibernateUtil.getSession();
    Integer personId = null;

    try {
      session.flush();
      String sql = "select dns.id.personId from Dns dns where dns.id.dn = :dn and dns.id.state = 'active'";
      List<Integer> personIds = session.createQuery(sql)
    	.setString("dn", dn)
        .list();
      // No active match raises an exception instead of unboxing a null Integer; if several active
      // rows share the dn, the first in the unordered result wins.
      if (personIds.isEmpty()) {
        throw new PersistenceException("No person found matching dn " + dn + ".");
      }
      personId = personIds.get(0);
    } catch (HibernateException ex) {
      throw new PersistenceException(ex);
    }

    // The Integer from the query is unboxed to the int return type here.
    return personId;
  }
  
  /**
   * Write all persistent objects in Hibernate's session-level object cache
   * to the database and clear the cache.
   */
  public static void clearCache()
  {
    // Failures here are rethrown as PersistenceException, as in the finders.
    HibernateUtil.beginTransaction();
    // commitTransaction is reached only when flush and clear both succeed.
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
