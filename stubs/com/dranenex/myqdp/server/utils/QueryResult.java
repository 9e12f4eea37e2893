// Stand-in for the maker's platform (com.dranenex.myqdp), which no registry serves: only what this engine calls.
package com.dranenex.myqdp.server.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows and the total the query counted (-1 where it counted none).
 */
public class QueryResult<T> {

	private final List<T> resultList;

	private final long total;

	public QueryResult() {
		this(new ArrayList<T>(), 0);
	}

	public QueryResult(List<T> resultList, long total) {
		this.resultList = resultList;
		this.total = total;
	}

	public List<T> getResultList() {
		return resultList;
	}

	public long getTotal() {
		return total;
	}
}
