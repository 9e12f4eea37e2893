// Stand-in for the maker's platform (com.dranenex.rpc), which no registry serves: only what this engine calls.
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * One EntityManager a thread on the persistence unit "bpm". A thread always works inside a
 * transaction, as in a request of the platform: get() opens one where none is open. The outermost
 * execute is a unit of work of its own: it starts on an empty persistence context, so that it reads
 * what the database holds, and commits the transaction (or rolls it back) at its end.
 */
public class DBManager {

	private static EntityManagerFactory factory;

	private static final ThreadLocal<EntityManager> manager = new ThreadLocal<EntityManager>();

	private static final ThreadLocal<Integer> depth = new ThreadLocal<Integer>();

	private static synchronized EntityManagerFactory getFactory() {
		if (factory == null) {
			factory = Persistence.createEntityManagerFactory("bpm");
		}
		return factory;
	}

	public static EntityManager get() {
		EntityManager em = manager.get();
		if (em == null || !em.isOpen()) {
			em = getFactory().createEntityManager();
			manager.set(em);
		}
		if (depth.get() == null && em.getTransaction().isActive() && em.getTransaction().getRollbackOnly()) {
			// a statement failed outside execute: that unit of work is over
			rollback(em, true);
		}
		if (!em.getTransaction().isActive()) {
			em.getTransaction().begin();
		}
		return em;
	}

	public static void execute(final DBexecuteVoid work) throws CustomException {
		execute(new DBexecute<Object>() {
			public Object execute(EntityManager em) throws CustomException {
				work.execute(em);
				return null;
			}
		});
	}

	/**
	 * Runs the work in the thread's transaction; only the outermost call commits. A failure rolls
	 * the transaction back and reaches the caller as CustomException.
	 */
	public static <T> T execute(DBexecute<T> work) throws CustomException {
		EntityManager em = get();
		boolean outermost = depth.get() == null;
		depth.set(outermost ? 1 : depth.get() + 1);
		try {
			if (outermost) {
				em.flush();
				em.clear();
			}
			T result = work.execute(em);
			if (outermost) {
				em.getTransaction().commit();
				em.clear();
			}
			return result;
		} catch (CustomException e) {
			rollback(em, outermost);
			throw e;
		} catch (RuntimeException e) {
			rollback(em, outermost);
			CustomException ce = new CustomException("", String.valueOf(e.getMessage()));
			ce.initCause(e);
			throw ce;
		} finally {
			depth.set(outermost ? null : depth.get() - 1);
		}
	}

	private static void rollback(EntityManager em, boolean outermost) {
		if (outermost) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.clear();
		}
	}
}
