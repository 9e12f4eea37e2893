package com.dranenex.bpm.client.service;

import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collection;
import java.util.List;

/**
 * 流程定义与设计接口
 */
public interface BPMProcessService<T> {

	/**
	 * 保存流程
	 * 
	 * @param bpmProcess
	 * @param bpmNodes
	 * @return
	 * @throws CustomException
	 */
	public BPMProcess saveBPMProcess(BPMProcess bpmProcess, Collection<BPMNode> bpmNodes) throws CustomException;

	/**
	 * 状态保存
	 * 
	 * @param processId
	 * @param status
	 * @throws CustomException
	 */
	public void updateBPMProcessStatus(String processId, String status) throws CustomException;

	/**
	 * 获得流程
	 * 
	 * @param processId
	 * @throws CustomException
	 */
	public BPMProcess getBPMProcess(String processId) throws CustomException;

	/**
	 * 获得流程列表
	 * 
	 * @param processKey
	 * @throws CustomException
	 */
	public List<BPMProcess> getBPMProcessList(String processKey) throws CustomException;
}
