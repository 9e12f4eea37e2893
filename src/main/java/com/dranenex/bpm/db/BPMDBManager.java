/*
 * Static pass-through to DBManager. get returns its EntityManager, and each execute overload hands
 * the callback straight to DBManager.execute, one of them returning the callback's result.
 */
package com.dranenex.bpm.db;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.db.DBexecute;
import com.dranenex.rpc.db.DBexecuteVoid;

import javax.persistence.EntityManager;

public class BPMDBManager {

	public static EntityManager get() {
		return DBManager.get();
	}

	public static void execute(DBexecuteVoid dbexecuteVoid) throws CustomException {
		DBManager.execute(dbexecuteVoid);
	}

	public static <T> T execute(DBexecute<T> dbexecute) throws CustomException {
		return DBManager.execute(dbexecute);
	}
}
