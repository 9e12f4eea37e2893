package com.dranenex.bpm.client.service;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.service.BPMBussDataQueryParam;
import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collection;

/**
 * Contract for persisting business rows and reading the task lists built from them.
 */
public interface BPMBussDataService {

	/**
	 * Rows are saved under the given process id.
	 */
	public void saveDatas(String processId, Collection<BPMBussData> datas) throws CustomException;

	/**
	 * Returns an int count, presumably of affected rows.
	 */
	public int updateDatas(Collection<BPMBussData> datas) throws CustomException;

	public int updateData(BPMBussData data) throws CustomException;

	public QueryResult<BPMBussData> getWaitTaskList(BPMBussDataQueryParam btqp) throws CustomException;

	public QueryResult<BPMBussData> getAgentTaskList(BPMBussDataQueryParam btqp) throws CustomException;

	public QueryResult<BPMBussData> getWaitAllTaskList(BPMBussDataQueryParam btqp) throws CustomException;

	public QueryResult<BPMBussData> getCompleteTaskList(BPMBussDataQueryParam btqp) throws CustomException;
}
