// Stand-in for the maker's platform (com.dranenex.rpc), which no registry serves: only what this engine calls.
package com.dranenex.rpc.db;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import javax.persistence.EntityManager;

/**
 * Work that DBManager.execute runs in a transaction, with a result.
 */
public interface DBexecute<T> {

	T execute(EntityManager manager) throws CustomException;
}
