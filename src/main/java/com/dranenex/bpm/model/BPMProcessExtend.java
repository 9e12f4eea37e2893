/*
 * Runtime companion of a BPMProcess. It holds the BPMHelper whose hooks run, the process-level
 * start and finish scripts that BPMHelper fetches, the SQL builder for the business table, and the
 * process's nodes keyed by flag.
 */
package com.dranenex.bpm.model;

import com.dranenex.bpm.script.custom.FinshProcessAfter;
import com.dranenex.bpm.script.custom.FinshProcessBefore;
import com.dranenex.bpm.script.custom.StartProcessAfter;
import com.dranenex.bpm.script.custom.StartProcessBefore;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Transient;

/**
 * <b>功能描述：流程扩展及方法</b><br/>
 */
public class BPMProcessExtend {

	/**
	 * The owning process, used here only to name the process in the missing-node error.
	 */
	final BPMProcess process;
	private BPMTableField btf;
	private final BPMHelper bpmHelper;
	
	@Transient
	private  StartProcessBefore startProcessBeforeObj ;
	@Transient
	private StartProcessAfter startProcessAfterObj ;
	@Transient
	private FinshProcessBefore finshProcessBeforeObj ;
	@Transient
	private  FinshProcessAfter finshProcessAfterObj ;
	/**
	 * Insertion-ordered map from node flag to node; filled through the live map returned by
	 * getBPMNodeMap.
	 */
	@Transient
	private Map<String, BPMNode> bpmNodeMap = new LinkedHashMap<>();
	
	
	
	/**
	 * A null helper falls back to the shared BPMHelper.instance, so getBpmHelper never returns
	 * null.
	 */
	public BPMProcessExtend(BPMHelper bpmHelper, BPMProcess process) throws CustomException{
		
		this.process = process;
		// 未指定时使用默认实现
		if(bpmHelper!=null){
			this.bpmHelper = bpmHelper ;
		}else{
			this.bpmHelper = BPMHelper.instance;
		}
		
	}
	

	
	public BPMHelper getBpmHelper() {
		return bpmHelper;
	}
	
	public BPMTableField getBtf() {
		return btf;
	}

	public StartProcessBefore getStartProcessBeforeObj() {
		return startProcessBeforeObj;
	}
	public void setStartProcessBeforeObj(StartProcessBefore startProcessBeforeObj) {
		this.startProcessBeforeObj = startProcessBeforeObj;
	}
	public StartProcessAfter getStartProcessAfterObj() {
		return startProcessAfterObj;
	}
	public void setStartProcessAfterObj(StartProcessAfter startProcessAfterObj) {
		this.startProcessAfterObj = startProcessAfterObj;
	}
	public FinshProcessBefore getFinshProcessBeforeObj() {
		return finshProcessBeforeObj;
	}
	public void setFinshProcessBeforeObj(FinshProcessBefore finshProcessBeforeObj) {
		this.finshProcessBeforeObj = finshProcessBeforeObj;
	}
	public FinshProcessAfter getFinshProcessAfterObj() {
		return finshProcessAfterObj;
	}
	public void setFinshProcessAfterObj(FinshProcessAfter finshProcessAfterObj) {
		this.finshProcessAfterObj = finshProcessAfterObj;
	}
	
	public Map<String, BPMNode> getBPMNodeMap() {
		return bpmNodeMap;
	}
	
	/**
	 * Throws instead of returning null, and the message names both the process and the missing
	 * flag.
	 */
	public BPMNode getBPMNode(final String nodeFlag) throws CustomException{
		BPMNode node = bpmNodeMap.get(nodeFlag);
		if(node==null){
			throw new CustomException("","流程【"+process.getName()+"】中不存在【"+nodeFlag+"】节点！");
		}
		return node;
	}
	
	public void setBtf(BPMTableField btf) {
		this.btf = btf;
	}
}
