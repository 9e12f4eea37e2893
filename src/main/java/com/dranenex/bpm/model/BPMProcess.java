/*
 * JPA entity for table bpm_process: one stored process definition. It holds the key, display name,
 * version, status and business table, optional class names and script hooks, and the two cascade
 * switches. A transient runtime extension rides along without being stored. All persisted columns
 * are plain fields with paired getters and setters. The id is expected to read key, then split,
 * then version, for example leave:1, but nothing in this class builds it.
 */
package com.dranenex.bpm.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 
 * <b>功能描述：流程定义  </b><br/>
 * 流程ID为 key + split + version，例如 leave:1
 */
@Entity
@Table(name = "bpm_process")
public class BPMProcess {

	/**
	 * 流程key与版本之间的分隔符
	 */
	@Transient
	public static String split = ":";

	/**
	 * The id is assigned, not generated, so it has to be set before the row is persisted.
	 */
	@Id
	@Column(name = "id")
	private String id;

	@Column(name = "key1", nullable = false)
	private String key1;

	@Column(name = "name", nullable = false)
	private String name;

	/**
	 * As a primitive int, the version reads 0 until something sets it.
	 */
	@Column(name = "version", nullable = false)
	private int version;

	/**
	 * 禁用、运行、启动
	 */
	@Column(name = "status")
	private String status;

	/**
	 * 业务表
	 */
	@Column(name = "table_name", nullable = false)
	private String tableName;

	/**
	 * BPMHelper 子类的类名，可为空
	 */
	@Column(name = "bpm_helper")
	private String bpmHelper;

	/**
	 * 脚本中 $buss 的类型（BPMBussData 子类的类名），可为空
	 */
	@Column(name = "process_buss_class")
	private String processBussClass;

	/**
	 * 脚本的其他 import，类名之间以分号分隔
	 */
	@Column(name = "imports")
	private String imports;

	/**
	 * The four script hooks are stored as text columns; this class neither reads nor runs them.
	 */
	@Column(name = "start_process_before")
	private String startProcessBefore;

	@Column(name = "finsh_process_before")
	private String finshProcessBefore;

	@Column(name = "start_process_after")
	private String startProcessAfter;

	@Column(name = "finsh_process_after")
	private String finshProcessAfter;

	/**
	 * 是否级联审批
	 */
	@Column(name = "cascade_approve")
	private boolean cascadeApprove;

	/**
	 * 是否级联回退
	 */
	@Column(name = "cascade_back")
	private boolean cascadeBack;

	/**
	 * The extension is transient, so it is never stored and stays null on a freshly loaded entity
	 * until setExtend is called.
	 */
	@Transient
	private BPMProcessExtend extend;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getBpmHelper() {
		return bpmHelper;
	}

	public void setBpmHelper(String bpmHelper) {
		this.bpmHelper = bpmHelper;
	}

	public String getProcessBussClass() {
		return processBussClass;
	}

	public void setProcessBussClass(String processBussClass) {
		this.processBussClass = processBussClass;
	}

	public String getImports() {
		return imports;
	}

	public void setImports(String imports) {
		this.imports = imports;
	}

	public String getStartProcessBefore() {
		return startProcessBefore;
	}

	public void setStartProcessBefore(String startProcessBefore) {
		this.startProcessBefore = startProcessBefore;
	}

	public String getFinshProcessBefore() {
		return finshProcessBefore;
	}

	public void setFinshProcessBefore(String finshProcessBefore) {
		this.finshProcessBefore = finshProcessBefore;
	}

	public String getStartProcessAfter() {
		return startProcessAfter;
	}

	public void setStartProcessAfter(String startProcessAfter) {
		this.startProcessAfter = startProcessAfter;
	}

	public String getFinshProcessAfter() {
		return finshProcessAfter;
	}

	public void setFinshProcessAfter(String finshProcessAfter) {
		this.finshProcessAfter = finshProcessAfter;
	}

	public boolean isCascadeApprove() {
		return cascadeApprove;
	}

	public void setCascadeApprove(boolean cascadeApprove) {
		this.cascadeApprove = cascadeApprove;
	}

	public boolean isCascadeBack() {
		return cascadeBack;
	}

	public void setCascadeBack(boolean cascadeBack) {
		this.cascadeBack = cascadeBack;
	}

	/**
	 * 运行时扩展（装载流程时生成，不持久化）
	 */
	public BPMProcessExtend _getExtend() {
		// The extension is null until setExtend has been called.
		return extend;
	}

	public void setExtend(BPMProcessExtend extend) {
		this.extend = extend;
	}
}
