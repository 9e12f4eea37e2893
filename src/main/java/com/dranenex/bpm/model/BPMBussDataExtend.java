/*
 * Per-row working state kept alongside a BPMBussData. It holds the process definition whose field
 * lists drive parameter binding, a data map, a task-completion entity, a previous status and the
 * start content.
 */
package com.dranenex.bpm.model;

import com.dranenex.bpm.service.ComplateTaskEntity;

import java.util.Map;

import javax.persistence.Transient;

public class BPMBussDataExtend {
	private BPMProcess process;
	
	@Transient
	private Map<String, Object> dataMap;
	
	@Transient
	private ComplateTaskEntity complateTaskEntity;

	@Transient
	private String bpmOldStatus;
	
	//流程发起时的内容
	@Transient
	private String startContent = "";
	
	public BPMProcess getProcess() {
		return process;
	}

	public void setProcess(BPMProcess process) {
		this.process = process;
	}

	public ComplateTaskEntity getComplateTaskEntity() {
		return complateTaskEntity;
	}

	public void setComplateTaskEntity(ComplateTaskEntity complateTaskEntity) {
		this.complateTaskEntity = complateTaskEntity;
	}

	public String getBpmOldStatus() {
		return bpmOldStatus;
	}

	public void setBpmOldStatus(String bpmOldStatus) {
		this.bpmOldStatus = bpmOldStatus;
	}

	/**
	 * Null is read back as an empty string, so callers never get null here.
	 */
	public String getStartContent() {
		return startContent == null ? "" : startContent;
	}

	public void setStartContent(String startContent) {
		this.startContent = startContent;
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}
}
