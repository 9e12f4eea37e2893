/*
 * Persists running tasks in batches and lists the running tasks of one instance that belong to a
 * given user or department.
 */
package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMTaskRun;
import com.dranenex.bpm.service.TaskRunService;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * 运行任务接口实现
 * 
 *
 */
public class TaskRunServiceImpl implements TaskRunService{
	
	/**
	 * Package-private, so only classes in this package can create it.
	 */
	TaskRunServiceImpl() {
	}
	
	@Override
	public void saveTaskRuns(final Collection<BPMTaskRun> tasks) throws CustomException {
		// All tasks are persisted within one execute callback.
		BPMDBManager.execute(new DBexecuteVoid() {
			@Override
			public void execute(EntityManager entitymanager) throws CustomException {
				for (BPMTaskRun bpmTaskRun : tasks) {
					entitymanager.persist(bpmTaskRun);
				}
			}
		});
	}
	
	public List<BPMTaskRun> getRunTasksByUser(String instanceId, String userName, String departmentId)
			throws CustomException {
		// The instance id is required, and at least one of account and department must be given.
		if (StringUtils.isNull(instanceId)) {
			throw new CustomException("","流程实例不能为空！");
		}
		if (StringUtils.isNull(userName) && StringUtils.isNull(departmentId)) {
			throw new CustomException("","账号和部门不能同时为空！");
		}
		// Matches tasks where either the user name or the department id is equal, newest first; a
		// null argument compares as unknown in SQL, so only the other one selects rows.
		return BPMDBManager.get()
				.createQuery("from BPMTaskRun where instanceId=? and (userName=? or departmentId=?) order by startTime desc")
				.setParameter(1, instanceId)
				.setParameter(2, userName)
				.setParameter(3, departmentId)
				.getResultList();
	}

}
