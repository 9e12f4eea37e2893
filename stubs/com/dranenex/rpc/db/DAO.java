// Stand-in for the maker's platform (com.dranenex.rpc), which no registry serves: only what this engine calls.
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Batch statements in the thread's transaction.
 */
public class DAO {

	/**
	 * Runs the insert once a row, binding the row's first fieldCount values as parameters 1..n.
	 */
	public static void adds(final int fieldCount, final String insertSql, final List<List<Object>> rows) throws CustomException {
		if (rows == null || rows.isEmpty()) {
			return;
		}
		DBManager.execute(new DBexecuteVoid() {
			public void execute(EntityManager manager) {
				for (List<Object> row : rows) {
					Query query = manager.createNativeQuery(insertSql);
					for (int i = 0; i < fieldCount; i++) {
						query.setParameter(i + 1, row.get(i));
					}
					query.executeUpdate();
				}
			}
		});
	}
}
