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

	void saveTaskHistorys(Collection<BPMTaskHistory> bussData) throws CustomException;

	/**
	 * desc selects the sort direction of the history returned.
	 */
	List<BPMTaskHistory> getApprovalProcess(String process_key, String business_key, boolean desc) throws CustomException;

	List<BPMTaskHistory> getApprovalProcess(String bussId, boolean desc) throws CustomException;

	List<BPMTaskHistory> getApprovalProcess(String process_key, String business_key) throws CustomException;

	List<BPMTaskHistory> getApprovalProcess(String bussId) throws CustomException;

	/**
	 * flag narrows the history to nodes carrying that flag.
	 */
	List<BPMTaskHistory> getApprovalProcessOrByNodeFlag(String bussId, String flag) throws CustomException;

	List<BPMTaskHistory> getApprovalProcessOrByNodeFlag(String bussId) throws CustomException;

	void deleteApprovalProcess(Set<String> bussIds) throws CustomException;

	/**
	 * Returns history entries that can serve as targets for a back operation from the given task.
	 */
	List<BPMTaskHistory> getBackNodes(String processKey, String btaskId) throws CustomException;
}
