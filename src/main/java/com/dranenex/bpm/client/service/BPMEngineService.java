package com.dranenex.bpm.client.service;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.UserDepartment;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collection;

/**
 * 流程执行接口
 */
public interface BPMEngineService {

	/**
	 * 保存草稿
	 * @param processKey 流程定义key
	 * @param datas 草稿数据集合
	 * @param userDepartment 起草人信息
	 * @throws CustomException
	 */
	public void saveDraft(String processKey, Collection<BPMBussData> datas, UserDepartment userDepartment) throws CustomException;
	/**
	 * Single-row form of the collection overload above.
	 */
	public void saveDraft(String processKey, BPMBussData data, UserDepartment userDepartment) throws CustomException;
	
	/**
	 * 立即启动流程
	 * @param processKey 流程定义key
	 * @param datas 草稿数据集合
	 * @param userDepartment 起草人信息
	 * @throws CustomException
	 */
	public void startProcess(String processKey, Collection<BPMBussData> datas, UserDepartment userDepartment) throws CustomException;
	/**
	 * Single-row form of the collection overload above.
	 */
	public void startProcess(String processKey, BPMBussData data, UserDepartment userDepartment) throws CustomException;
	
	/**
	 * 完成任务
	 * @param process 流程定义或流程Key
	 * @param userDepartment 处理人
	 * @param operaType 处理方式
	 * @param content 审批意见
	 * @param bussIds 业务数据id
	 * @throws CustomException
	 */
	public void complateTasks(String process, UserDepartment userDepartment, OperaType operaType, String content, String... bussIds) throws CustomException;
	
	/**
	 * 回退流程到某一节点
	 * @param process 流程定义或流程Key
	 * @param bussId 业务数据id
	 * @param toNodeFlag 目标节点
	 * @param userDepartment 回退处理人信息
	 * @param content 回退原因
	 * @throws CustomException
	 */
	public void backTask(String process,String bussId, String toNodeFlag, UserDepartment userDepartment, String content) throws CustomException;
	
	/**
	 * 回退到上一任务
	 * @param process 流程定义或流程Key
	 * @param bussId 业务数据id
	 * @param userDepartment 回退处理人信息
	 * @param content 回退原因
	 * @throws CustomException
	 */
	public void backTaskPrev(String process, String bussId, UserDepartment userDepartment, String content) throws CustomException;
	
	/**
	 * Like the other back methods, takes the process definition or key, the business id, the acting
	 * user and a reason text.
	 */
	public void backOwerTask(String process, String bussId, UserDepartment userDepartment, String content) throws CustomException;
}
