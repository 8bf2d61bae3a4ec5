/*
 * Gives each thread a single Session, opened from a shared factory the first time that thread asks
 * and reused on every later call. beginTransaction and commitTransaction both work on that
 * session's one transaction. Each does nothing when the transaction is already in the state it
 * would set, so repeated or nested calls are harmless.
 */
package org.ralmenix.service.tgcdb.persistence;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * One Hibernate session per thread, built from hibernate.cfg.xml, with at most one running
 * transaction on it.
 */
public class HibernateUtil {

	/**
	 * Built in the static initializer, so a bad configuration fails the first time the class is
	 * used.
	 */
	private static final SessionFactory sessionFactory = new Configuration().configure().buildSessionFactory();
	private static final ThreadLocal<Session> threadSession = new ThreadLocal<Session>();

	public static Session getSession() {
		Session session = threadSession.get();
		if (session == null) {
			session = sessionFactory.openSession();
			threadSession.set(session);
		}
		return session;
	}

	/**
	 * Starts a transaction unless one is already running.
	 */
	public static void beginTransaction() {
		Transaction tx = getSession().getTransaction();
		if (!tx.isActive()) {
			tx.begin();
		}
	}

	/**
	 * Commits the running transaction.
	 */
	public static void commitTransaction() {
		Transaction tx = getSession().getTransaction();
		if (tx.isActive()) {
			tx.commit();
		}
	}
}
