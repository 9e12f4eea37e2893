/*
 * Declares storage and query operations on process business rows. It saves a batch into a named
 * table, updates rows one at a time or in batches, and fetches task lists filtered by a query
 * parameter object.
 */
package com.dranenex.bpm.client.service;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.service.BPMBussDataQueryParam;
import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collection;

public interface BPMBussDataService {

	/**
	 * Rows are saved into the given business table.
	 */
	public void saveDatas(String table, Collection<BPMBussData> datas) throws CustomException;

	/**
	 * Returns the number of rows updated.
	 */
	public int updateDatas(Collection<BPMBussData> datas) throws CustomException;

	public int updateData(BPMBussData data) throws CustomException;

	/**
	 * All four list queries take the same parameter type and return a QueryResult of rows. Only
	 * the set of tasks each one selects differs.
	 */
	public QueryResult<BPMBussData> getWaitTaskList(BPMBussDataQueryParam queryParam) throws CustomException;

	public QueryResult<BPMBussData> getAgentTaskList(BPMBussDataQueryParam queryParam) throws CustomException;

	public QueryResult<BPMBussData> getWaitAllTaskList(BPMBussDataQueryParam queryParam) throws CustomException;

	public QueryResult<BPMBussData> getCompleteTaskList(BPMBussDataQueryParam queryParam) throws CustomException;
}
