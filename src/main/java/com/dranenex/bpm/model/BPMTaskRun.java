/*
 * Models one pending task at a workflow node, mapped as a JPA entity to the bpm_task_run table. It
 * has the same node, approver, department and time fields as the history record, plus a node type
 * that defaults to NodeType.node. The full constructor requires a department id or a user name,
 * then sets the status to BPMStatus's waiting value. getBpmUseTime reports the elapsed time as raw
 * seconds. The predicate methods read juheNodeProcess and juheNodeUser as "and" or "or"
 * combination rules.
 */
package com.dranenex.bpm.model;

import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 流程待办信息相关设置
 *
 */
@Entity
@Table(name = "bpm_task_run")
public class BPMTaskRun implements Serializable {

	/**
	 * 任务Id
	 */
	@Id
	@Column(name = "task_id")
	private String taskId;

	/**
	 * 流程key标识
	 */
	@Column(name = "process_key")
	private String processKey;

	/**
	 * 流程实例化Id
	 */
	@Column(name = "instance_id")
	private String instanceId;

	/**
	 * 业务Id
	 */
	@Column(name = "buss_id")
	private String bussId;

	/**
	 * 流程节点标识
	 */
	@Column(name = "node_flag")
	private String nodeFlag;

	/**
	 * 上一节点编号
	 */
	@Column(name = "from_node_flag", nullable = false)
	private String fromNodeFlag;

	/**
	 * 流程节点名称
	 */
	@Column(name = "node_name")
	private String nodeName;

	/**
	 * 节点审批部门标识
	 */
	@Column(name = "department_id")
	private String departmentId;

	/**
	 * 节点审批部门名称
	 */
	@Column(name = "department_name")
	private String departmentName;

	/**
	 * 节点审批人账号
	 */
	@Column(name = "user_name")
	private String userName;

	/**
	 * 节点审批人姓名
	 */
	@Column(name = "person_name")
	private String personName;

	/**
	 * 结合节点处理方式
	 */
	@Column(name = "juhe_node_process")
	private String juheNodeProcess;

	/**
	 * 节点审批人的组合方式 and或or
	 */
	@Column(name = "juhe_node_User")
	private String juheNodeUser = "or";

	/**
	 * 开始时间
	 */
	@Column(name = "start_time")
	private String startTime;

	/**
	 * 结束时间
	 */
	@Column(name = "end_time")
	private String endTime;

	/**
	 * 处理结果
	 */
	@Column(name = "content")
	private String content;

	/**
	 * 待办状态，等待
	 */
	@Column(name = "opera")
	private String opera;

	/**
	 * 节点类型
	 */
	@Column(name = "node_type")
	private String nodeType = NodeType.node;

	/**
	 * 任务处理时长
	 */
	@Transient
	private String bpmUseTime;

	/**
	 * JPA uses this constructor when it loads rows. Only nodeType (NodeType.node) and juheNodeUser
	 * ("or") have values; every other field is null.
	 */
	public BPMTaskRun() {
		super();
	}

	public BPMTaskRun(String taskId, String processKey, String instanceId, String bussId, String fromNodeFlag, String nodeFlag, String nodeName,
			String juheNodeProcess, String juheNodeUser, String userName, String personName, String departmentId, String departmentName,
			String startTime, String nodeType) throws CustomException {
		super();

		// The same rule as the history constructor: it throws only when both the department id and
		// the user name count as empty, and the message names the node by nodeName.
		if ((StringUtils.isNull(departmentId) && StringUtils.isNull(userName))) {
			throw new CustomException("", "【" + nodeName + "】流程节点没有设置审批人和审批部门！");
		}

		this.taskId = taskId;
		this.processKey = processKey;
		this.instanceId = instanceId;
		this.bussId = bussId;
		this.fromNodeFlag = fromNodeFlag;
		this.nodeName = nodeName;
		this.nodeFlag = nodeFlag;
		this.userName = userName;
		this.personName = personName;
		this.departmentId = departmentId;
		this.departmentName = departmentName;
		this.startTime = startTime;
		this.juheNodeProcess = juheNodeProcess;
		this.juheNodeUser = juheNodeUser;

		// 默认流程为等待处理
		this.opera = BPMStatus.getInstance().waitStatus();

		// nodeType is assigned last, after opera. A null argument replaces the NodeType.node
		// default.
		this.nodeType = nodeType;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getBussId() {
		return bussId;
	}

	public void setBussId(String bussId) {
		this.bussId = bussId;
	}

	public String getNodeFlag() {
		return nodeFlag;
	}

	public void setNodeFlag(String nodeFlag) {
		this.nodeFlag = nodeFlag;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getUserName() {
		return userName;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOpera() {
		return opera;
	}

	public void setOpera(String opera) {
		this.opera = opera;
	}

	public String getJuheNodeProcess() {
		return juheNodeProcess;
	}

	public void setJuheNodeProcess(String juheNodeProcess) {
		this.juheNodeProcess = juheNodeProcess;
	}

	public String getJuheNodeUser() {
		return juheNodeUser;
	}

	public void setJuheNodeUser(String juheNodeUser) {
		this.juheNodeUser = juheNodeUser;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * 计算处理任务时长（秒）
	 */
	public String getBpmUseTime() {

		// The result is cached like the history version, but here it is a plain count of seconds.
		// For example, a start of 10:00:00 and an end of 10:02:05 on the same day give "125". Both
		// strings must parse with Timestamp.valueOf.
		if (StringUtils.isNull(bpmUseTime) && !StringUtils.isNull(startTime) && !StringUtils.isNull(endTime)) {

			long value = (Timestamp.valueOf(endTime).getTime() - Timestamp.valueOf(startTime).getTime()) / 1000;

			bpmUseTime = value + "";
		}

		return bpmUseTime;
	}

	/**
	 * 是否为组合节点
	 */
	public boolean isJuheNodeProcess() {

		// Returns true only when juheNodeProcess, trimmed and compared without case, is "and" or
		// "or". " OR " counts, while null or any other text does not.
		if ((isJuheNodeProcessAnd() || isJuheNodeProcessOr())) {
			return true;
		}

		return false;
	}

	/**
	 * 是否为and关系节点
	 */
	public boolean isJuheNodeProcessAnd() {

		// Appending "" turns a null field into the text "null", so trim() cannot throw and a null
		// value simply does not match.
		if ("and".equalsIgnoreCase((juheNodeProcess + "").trim())) {
			return true;
		}

		return false;
	}

	/**
	 * 是否为or关系节点
	 */
	public boolean isJuheNodeProcessOr() {

		if ("or".equalsIgnoreCase((juheNodeProcess + "").trim())) {
			return true;
		}

		return false;
	}

	/**
	 * 是否为组合节点
	 */
	public boolean isJuheNodeUser() {

		// isJuheNodeUserOr is true for every value that is not "and", so this method returns true
		// for any juheNodeUser, including null.
		if ((isJuheNodeUserAnd() || isJuheNodeUserOr())) {
			return true;
		}

		return false;
	}

	/**
	 * 是否为and关系节点
	 */
	public boolean isJuheNodeUserAnd() {

		if ("and".equalsIgnoreCase((juheNodeUser + "").trim())) {
			return true;
		}

		return false;
	}

	/**
	 * 是否为or关系节点
	 */
	public boolean isJuheNodeUserOr() {

		// This is the inverse of isJuheNodeUserAnd, not a match on "or". "or", "", null and any
		// other text all count as or, in line with the field's "or" default.
		if (!"and".equalsIgnoreCase((juheNodeUser + "").trim())) {
			return true;
		}

		return false;
	}
}
