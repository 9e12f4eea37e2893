/*
 * Models one approval-history record, mapped as a JPA entity to the bpm_task_history table: the
 * node, the approver and department, the start and end time strings, the opinion and the result
 * status. Both argument constructors validate their inputs before assigning any field, then set
 * the status to BPMStatus's waiting value. They validate differently: the first lists every
 * missing approver or department field in one exception, and the second needs only a department id
 * or a user name. getBpmUseTime turns the two time strings into a readable duration and caches it
 * in a transient field. A main method runs the same duration arithmetic on a fixed number.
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
 * 流程跟踪信息表
 *
 */
@Entity
@Table(name = "bpm_task_history")
public class BPMTaskHistory implements Serializable {

	/**
	 * 任务id
	 */
	@Id
	@Column(name = "task_id")
	private String taskId;

	/**
	 * 流程标识key
	 */
	@Column(name = "process_key")
	private String processKey;

	/**
	 * 流程实例化id
	 */
	@Column(name = "instance_id")
	private String instanceId;

	/**
	 * 业务id
	 */
	@Column(name = "buss_id")
	private String bussId;

	/**
	 * 上一节点编号
	 */
	@Column(name = "from_node_flag", nullable = false)
	private String fromNodeFlag;

	/**
	 * 节点标识 n1
	 */
	@Column(name = "node_flag")
	private String nodeFlag;

	/**
	 * 节点名称
	 */
	@Column(name = "node_name")
	private String nodeName;

	/**
	 * 审批人所属部门标识
	 */
	@Column(name = "department_id")
	private String departmentId;

	/**
	 * 审批人部门名称
	 */
	@Column(name = "department_name")
	private String departmentName;

	/**
	 * 审批人用户名
	 */
	@Column(name = "user_name")
	private String userName;

	/**
	 * 审批人姓名
	 */
	@Column(name = "person_name")
	private String personName;

	/**
	 * 节点处理方式 and或or
	 */
	@Column(name = "juhe_node_process")
	private String juheNodeProcess;

	/**
	 * 任务启动时间
	 */
	@Column(name = "start_time")
	private String startTime;

	/**
	 * 任务完成时间
	 */
	@Column(name = "end_time")
	private String endTime;

	/**
	 * 处理意见
	 */
	@Column(name = "content")
	private String content;

	/**
	 * 处理结果状态
	 */
	@Column(name = "opera")
	private String opera;

	/**
	 * 节点审批人的组合方式 and或or
	 */
	@Column(name = "juhe_node_User")
	private String juheNodeUser = "or";

	/**
	 * 任务处理时长
	 */
	@Transient
	private String bpmUseTime;

	/**
	 * JPA needs this no-argument constructor to build instances when it loads rows; every field
	 * except juheNodeUser starts as null.
	 */
	public BPMTaskHistory() {
		super();
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * This variant takes no juheNodeUser, so that field keeps its "or" default. Validation runs
	 * before any assignment, so a failing call throws and no object is built. endTime and content
	 * stay null until their setters are called.
	 */
	public BPMTaskHistory(String taskId, String processKey, String instanceId, String bussId, String fromNodeFlag, String nodeFlag, String nodeName,
			String juheNodeProcess, String userName, String personName, String departmentId, String departmentName, String startTime)
			throws CustomException {
		super();

		paramChecke(processKey, nodeFlag, userName, personName, departmentId, departmentName);

		this.taskId = taskId;
		this.processKey = processKey;
		this.instanceId = instanceId;
		this.fromNodeFlag = fromNodeFlag;
		this.bussId = bussId;
		this.nodeName = nodeName;
		this.nodeFlag = nodeFlag;
		this.departmentId = departmentId;
		this.departmentName = departmentName;
		this.userName = userName;
		this.personName = personName;
		this.startTime = startTime;
		this.juheNodeProcess = juheNodeProcess;

		// 默认流程为等待处理
		this.opera = BPMStatus.getInstance().waitStatus();
	}

	/**
	 * 检查流程信息
	 * @throws CustomException 
	 */
	private void paramChecke(String processKey, String nodeFlag, String userName, String personName, String departmentId, String departmentName)
			throws CustomException {
		
		// Each failed check adds its message instead of throwing at once, so one exception reports
		// every missing field. processKey and nodeFlag only appear in the message text. For
		// example, a missing userName together with a null departmentName gives both messages
		// joined into one string.
		String errors = "";
		
		if (StringUtils.isNull(userName)) {
			errors += "【" + processKey + "】流程【" + nodeFlag + "】节点账号不能为空！<BR>";
		}

		if (StringUtils.isNull(personName)) {
			errors += "【" + processKey + "】流程【" + nodeFlag + "】节点用户姓名不能为空！";
		}

		// The department fields are tested with == null. An empty department id or name passes
		// here, while userName and personName go through StringUtils.isNull.
		if (departmentId == null) {
			errors += "【" + processKey + "】流程【" + nodeFlag + "】节点部门Id不能为空！<BR>";
		}

		if (departmentName == null) {
			errors += "【" + processKey + "】流程【" + nodeFlag + "】节点部门名称不能为空！<BR>";
		}
		
		// The exception is thrown only when at least one check above added text to errors.
		if(!StringUtils.isNull(errors)){
			throw new CustomException("", errors);
		}
	}

	/**
	 * 审批人和审批部门至少需要设置一项
	 */
	public BPMTaskHistory(String taskId, String processKey, String instanceId, String bussId, String fromNodeFlag, String nodeFlag, String nodeName,
			String juheNodeProcess, String juheNodeUser, String userName, String personName, String departmentId, String departmentName, String startTime)
			throws CustomException {
		super();

		// Unlike the other constructor, this one requires only a department id or a user name. It
		// throws only when both count as empty under StringUtils.isNull, and personName and
		// departmentName are not checked. The message names the node by nodeName.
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
		// The caller's juheNodeUser replaces the "or" default, even when it is null.
		this.juheNodeUser = juheNodeUser;

		// 默认流程为等待处理
		this.opera = BPMStatus.getInstance().waitStatus();
	}

	public String getFromNodeFlag() {
		return fromNodeFlag;
	}

	public void setFromNodeFlag(String fromNodeFlag) {
		this.fromNodeFlag = fromNodeFlag;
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
		return (String) StringUtils.getValue(content, "");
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

	/**
	 * 计算处理任务时长
	 */
	public String getBpmUseTime() {

		// The duration is computed only while bpmUseTime is empty, so once set it is returned
		// unchanged, even if setStartTime or setEndTime are called later. Both strings must fit
		// the Timestamp.valueOf format yyyy-[m]m-[d]d hh:mm:ss[.f...], or an
		// IllegalArgumentException is thrown. If either time is empty, the field is returned as it
		// stands, which is null on a new object.
		if (StringUtils.isNull(bpmUseTime) && !StringUtils.isNull(startTime) && !StringUtils.isNull(endTime)) {

			long value = Timestamp.valueOf(endTime).getTime() - Timestamp.valueOf(startTime).getTime();

			// Whole seconds come from dividing the millisecond difference by 1000, which drops any
			// fraction of a second.
			long temp = value / 1000;

			/***** 【天，时，分，秒】 *****/
			long d = 0, h = 0, m = 0, s = 0;

			/***** 估算的时间 *****/
			value = value / 1000;

			// 秒
			s = temp % 60;
			// Worked example for 93784 seconds: s = 4, m = 1563, h = 26, then m = 3, d = 1 and h =
			// 2, giving "1天 2时 3分 4秒".
			m = temp / 60;
			h = m / 60;
			m = m % 60;
			d = h / 24;
			h = h % 24;

			// The largest non-zero unit picks the format, and zero units below it are still shown.
			// 3600 seconds gives "1时 0分 0秒", and 59 seconds gives "59秒".
			if (d > 0) {
				bpmUseTime = d + "天 " + h + "时 " + m + "分 " + s + "秒";
			} else if (h > 0) {
				bpmUseTime = h + "时 " + m + "分 " + s + "秒";
			} else if (m > 0) {
				bpmUseTime = m + "分 " + s + "秒";
			} else {
				bpmUseTime = s + "秒";
			}
		}

		return bpmUseTime;
	}

	/**
	 * Runs the getBpmUseTime arithmetic on its own. 194400000 ms becomes 194400 s, which is 2 days
	 * and 6 hours, so it prints "2天 6时 0分 0秒" to standard error.
	 */
	public static void main(String[] args) {

		long value = 194400000;

		long temp = value / 1000;

		/***** 【天，时，分，秒】 *****/
		long d = 0, h = 0, m = 0, s = 0;

		/***** 估算的时间 *****/
		value = value / 1000;

		// 秒
		s = temp % 60;
		m = temp / 60;
		h = m / 60;
		m = m % 60;
		d = h / 24;
		h = h % 24;

		String ss = "";

		if (d > 0) {
			ss = d + "天 " + h + "时 " + m + "分 " + s + "秒";
		} else if (h > 0) {
			ss = h + "时 " + m + "分 " + s + "秒";
		} else if (m > 0) {
			ss = m + "分 " + s + "秒";
		} else {
			ss = s + "秒";
		}

		System.err.println(ss);
	}

	public String getJuheNodeUser() {
		return juheNodeUser;
	}

	public void setJuheNodeUser(String juheNodeUser) {
		this.juheNodeUser = juheNodeUser;
	}
}
