/*
 * JPA entity for table bpm_arrow: one row per directed link between two nodes of a process, named
 * by their node flags, with an optional condition script. Hibernate assigns the string id with its
 * uuid generator on persist. The class exposes getters only, so callers read rows rather than
 * build them.
 */
package com.dranenex.bpm.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 
 * <b>功能描述：BPMN标准:箭头（节点之间的条件流转）  </b><br/>
 *
 */
@Entity
@Table(name = "bpm_arrow")
public class BPMArrow {

	@Id
	@GenericGenerator(name = "hibernate-uuid", strategy = "uuid")
	@GeneratedValue(generator = "hibernate-uuid")
	private String id;

	@Column(name = "process_id", nullable = false)
	private String processId;

	@Column(name = "from_node_flag", nullable = false)
	private String fromNodeFlag;

	@Column(name = "to_node_flag", nullable = false)
	private String toNodeFlag;

	/**
	 * 流转条件脚本（ConditionProcessPiPei.execute 的方法体）
	 */
	@Column(name = "condition_process")
	private String conditionProcess;

	public String getProcessId() {
		return processId;
	}

	public String getFromNodeFlag() {
		return fromNodeFlag;
	}

	public String getToNodeFlag() {
		return toNodeFlag;
	}

	public String getConditionProcess() {
		return conditionProcess;
	}
}
