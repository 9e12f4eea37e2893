/*
 * Stores and reads task history records and finds the nodes a process can be sent back to. Saves
 * and deletes run inside BPMDBManager.execute callbacks, and reads use BPMDBManager.get()
 * directly. The getApprovalProcess overloads all lead to one query by business id and optional
 * instance id, which can stop at the first exit record. getBackNodes combines the newest-first
 * history of an instance with the cached node graph and keeps only records at ancestor nodes.
 */
package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMTaskHistory;
import com.dranenex.bpm.service.TaskHistoryService;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * 任务历史接口实现
 * 
 *
 */
public class TaskHistoryServiceImpl implements TaskHistoryService{
	
	/**
	 * Package-private, so only classes in this package can create it.
	 */
	TaskHistoryServiceImpl() {
	}
	
	@Override
	public void saveTaskHistorys(final Collection<BPMTaskHistory> tasks) throws CustomException {
		System.err.println("增加的历史任务个数："+tasks.size());
		// All records are persisted within one execute callback.
		BPMDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager entitymanager) throws CustomException {
				//插入流转历史表
				for (BPMTaskHistory bpmTaskHistory : tasks) {
					entitymanager.persist(bpmTaskHistory);
				}
			}
		});
	}

	/**
	 * 根据业务表ID获取审批意见和历史任务
	 * 
	 * @param bussId  业务表ID
	 * @param isByNodeFlag 是否包含退出流程之后的记录    true:全部返回    false:遇到退出流程即截止
	 * @throws CustomException
	 */
	public List<BPMTaskHistory> getApprovalProcess(String bussId, boolean isByNodeFlag)
			throws CustomException {
		// A null instance id means no instance filter.
		return getApprovalProcess(bussId, null, isByNodeFlag);
	}
	
	
	/**
	 * 根据业务表ID及实例ID获取审批意见和历史任务
	 * 
	 * @param bussId  业务表ID
	 * @param instanceId 流程实例ID，为空时不按实例过滤
	 * @param isByNodeFlag 是否包含退出流程之后的记录    true:全部返回    false:遇到退出流程即截止
	 * @throws CustomException
	 */
	public List<BPMTaskHistory> getApprovalProcess(String bussId,String instanceId, boolean isByNodeFlag)
			throws CustomException {
		// The extra condition and its second parameter are added together; a missing instance id
		// leaves the query with one parameter.
		String instanceIdWhere = StringUtils.isNull(instanceId)?"":" and instanceId=? ";
		TypedQuery<BPMTaskHistory> query = BPMDBManager.get()
				.createQuery("from BPMTaskHistory where bussId=? "+instanceIdWhere+" order by startTime asc,endTime asc ,nodeFlag asc",BPMTaskHistory.class)
				.setParameter(1, bussId);
		if (!StringUtils.isNull(instanceId)) {
			query.setParameter(2, instanceId);
		}
		List<BPMTaskHistory> list = query.getResultList();
		// Copies records up to the first one whose opera is the exit status, leaving that record
		// out; A, B, exit, C yields A, B.
		if (!isByNodeFlag) {
			List<BPMTaskHistory> newList = new ArrayList<>();
			for (BPMTaskHistory bpmTaskHistory : list) {
				if (BPMStatus.getInstance().exitStatus().equals(bpmTaskHistory.getOpera())) { //退出流程
					break;
				}
				newList.add(bpmTaskHistory);
			}
			list = newList;
		}
		return list;
	}
	
	
	/**
	 * 根据业务表ID获取审批意见和历史任务，遇到退出流程即截止
	 * 
	 * @param bussId  业务表ID
	 * @throws CustomException
	 */
	public List<BPMTaskHistory> getApprovalProcessOrByNodeFlag(String bussId)
			throws CustomException {
		// Same result as getApprovalProcess(bussId).
		return getApprovalProcess(bussId, false);
	}
	
	
	/**
	 * 根据业务表ID获取审批意见和历史任务，遇到退出流程即截止
	 * 
	 * @param bussId  业务表ID
	 * @throws CustomException
	 */
	public List<BPMTaskHistory> getApprovalProcess(String bussId)
			throws CustomException {
		return getApprovalProcess(bussId, false);
	}
	
	
	/**
	 * 根据业务表ID及实例ID获取审批意见和历史任务，遇到退出流程即截止
	 * 
	 * @param bussId  业务表ID
	 * @param instanceId 流程实例ID
	 * @throws CustomException
	 */
	public List<BPMTaskHistory> getApprovalProcessOrByNodeFlag(String bussId,String instanceId)
			throws CustomException {
		return getApprovalProcess(bussId, instanceId, false);
	}
	

	/**
	 * 根据业务表ID及实例ID获取审批意见和历史任务，遇到退出流程即截止
	 * 
	 * @param bussId  业务表ID
	 * @param instanceId 流程实例ID
	 * @throws CustomException
	 */
	public List<BPMTaskHistory> getApprovalProcess(String bussId,String instanceId)
			throws CustomException {
		return getApprovalProcess(bussId, instanceId, false);
	}
	
	/**
	 * A null or empty set does nothing; otherwise run tasks and history for every business id are
	 * deleted in one callback through native SQL.
	 */
	public void deleteApprovalProcess(final Set<String> bussIds) throws CustomException {
		if (bussIds == null || bussIds.isEmpty()) {
			return;
		}
		BPMDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager entitymanager) throws CustomException {
				for (String bussId : bussIds) {
					entitymanager.createNativeQuery("delete from bpm_task_run where buss_id=?")
							.setParameter(1, bussId)
							.executeUpdate();
					entitymanager.createNativeQuery("delete from bpm_task_history where buss_id=?")
							.setParameter(1, bussId)
							.executeUpdate();
				}
			}
		});
	}
	
	/**
	 * 根据实例Id和退回的节点Id获取可以退的节点
	 * 
	 * @param instanceId
	 * @param nodeFlag 打回的节点Id
	 * @throws CustomException
	 */
	@Override
	public List<BPMTaskHistory> getBackNodes(String instanceId,String nodeFlag) throws CustomException{
		if (StringUtils.isNull(instanceId)) {
			throw new CustomException("","流程实例Id不能为空！");
		}
		List<BPMTaskHistory> taskHistoryList = BPMDBManager.get()
				.createQuery("from BPMTaskHistory where instanceId=? and opera !=? order by endTime desc ,nodeFlag desc")
				.setParameter(1, instanceId)
				.setParameter(2, BPMStatus.getInstance().waitStatus())
				.getResultList();
		if (StringUtils.isNull(taskHistoryList)) {
			throw new CustomException("","流程实例【"+instanceId+"】不存在！");
		}
		// The first record's key is used for all, assuming every record of an instance shares one
		// process key.
		String processKey = taskHistoryList.get(0).getProcessKey(); //同一个实例，流程Key相同
		BPMNode node = ProcessCache.getBPMNode(processKey, nodeFlag);
		//所有上级节点
		Set<String> parentNodeFlagSet = node.getAllParentSet();
		System.err.println(parentNodeFlagSet);
		Iterator<BPMTaskHistory> it = taskHistoryList.iterator();
		while (it.hasNext()) {
			BPMTaskHistory task = it.next();
			// The parameter is reused as a loop variable; its original value was only needed for
			// the node lookup above.
			nodeFlag = task.getNodeFlag();
			// Records at nodes outside the ancestor set are dropped, so the result keeps the
			// newest-first order of only the earlier nodes.
			if (!parentNodeFlagSet.contains(nodeFlag)) {
				it.remove();
			}
		}
		return taskHistoryList;
	}
	

}
