package com.dranenex.bpm.service;

import com.dranenex.bpm.model.BPMTaskHistory;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Access to stored approval history records for business items.
 */
public interface TaskHistoryService {

	void saveTaskHistorys(Collection<BPMTaskHistory> tasks) throws CustomException;

	/**
	 * instanceId, when given, narrows the history to one process instance; isByNodeFlag true returns
	 * the whole history, false stops at the first exit.
	 */
	List<BPMTaskHistory> getApprovalProcess(String bussId, String instanceId, boolean isByNodeFlag) throws CustomException;

	List<BPMTaskHistory> getApprovalProcess(String bussId, boolean isByNodeFlag) throws CustomException;

	List<BPMTaskHistory> getApprovalProcess(String bussId, String instanceId) throws CustomException;

	List<BPMTaskHistory> getApprovalProcess(String bussId) throws CustomException;

	/**
	 * instanceId narrows the history to one process instance; the history stops at the first exit.
	 */
	List<BPMTaskHistory> getApprovalProcessOrByNodeFlag(String bussId, String instanceId) throws CustomException;

	List<BPMTaskHistory> getApprovalProcessOrByNodeFlag(String bussId) throws CustomException;

	void deleteApprovalProcess(Set<String> bussIds) throws CustomException;

	/**
	 * Returns history entries of the instance that can serve as targets for a back operation from
	 * the given node.
	 */
	List<BPMTaskHistory> getBackNodes(String instanceId, String nodeFlag) throws CustomException;
}
