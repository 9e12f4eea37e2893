package com.dranenex.bpm.service;

import com.dranenex.bpm.model.BPMTaskRun;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collection;
import java.util.List;

/**
 * 运行时
 * 
 *
 */
public interface TaskRunService {
	
	/**
	 * 添加运行时
	 * @param taskRuns
	 */
	void saveTaskRuns(Collection<BPMTaskRun> taskRuns) throws CustomException;
	
	/**
	 * 获得已退回待回复的任务
	 * @param instanceId 
	 * @param userName 
	 * @param departmentId 
	 * @return
	 * @throws CustomException
	 */
	List<BPMTaskRun> getRunTasksByUser(String instanceId, String userName, String departmentId) throws CustomException;
	
}
