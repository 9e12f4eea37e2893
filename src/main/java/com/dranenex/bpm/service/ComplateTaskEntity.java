/*
 * Records the outcome of one workflow operation: who acted, the operation type, the current task,
 * the next tasks and the business data. The constructor registers the new object on the data's
 * extend object. toString turns the operation type and the next tasks into a status message whose
 * lines are separated by <BR>.
 */
package com.dranenex.bpm.service;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMTaskRun;
import com.dranenex.bpm.model.UserDepartment;
import com.dranenex.bpm.type.OperaTypeAll;
import com.dranenex.myqdp.server.utils.StringUtils;

import java.util.List;

public class ComplateTaskEntity {

	private UserDepartment user;// 操作人
	private OperaTypeAll operaType;
	private BPMTaskRun currentTask;
	private List<BPMTaskRun> nextTasks;
	private BPMBussData data;

	/**
	 * If StringUtils.isNull reports nextTasks as null or empty, returns pre plus "!". Otherwise it
	 * appends ":<BR>" and one line per next task naming its node and its person, or its department
	 * when the person name is blank.
	 */
	private String getResult(String pre, String title) {
		if (StringUtils.isNull(nextTasks)) {
			return pre + "!";
		}
		pre += ":<BR>";
		for (BPMTaskRun nextTask : nextTasks) {
			pre += title + "至【" + nextTask.getNodeName() + "】节点，等待【"
					+ (StringUtils.isNull(nextTask.getPersonName()) ? nextTask.getDepartmentName() : nextTask.getPersonName()) + "】审批！<BR>";
		}
		return pre;
	}

	@Override
	public String toString() {
		if (OperaTypeAll.StartProcess == operaType) {
			return getResult("流程开始", "提交");
		}
		if (OperaTypeAll.Agree == operaType) {
			return getResult("同意操作", "提交");
		}
		if (OperaTypeAll.DisAgree == operaType) {
			return getResult("不同意操作", "提交");
		}
		if (OperaTypeAll.Back == operaType) {
			return getResult("回退操作", "回退");
		}
		if (OperaTypeAll.BackFirst == operaType) {
			return getResult("回退至填单人", "回退");
		}
		if (OperaTypeAll.ExitProcess == operaType) {
			return getResult("流程退出成功", "");
		}
		if (OperaTypeAll.FinshProcess == operaType) {
			return getResult("流程审批结束", "");
		}
		if (OperaTypeAll.HuiHeWaitUser == operaType) {
			return getResult("同一个节点等待用户审批", "");
		}
		if (OperaTypeAll.HuiHeWaitNode == operaType) {
			return getResult("等待会签节点审批", "");
		}
		// Operation types not matched above fall back to Object's class-name-and-hash text.
		return super.toString();
	}

	public BPMTaskRun getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(BPMTaskRun currentTask) {
		this.currentTask = currentTask;
	}

	public List<BPMTaskRun> getNextTasks() {
		return nextTasks;
	}

	public void setNextTasks(List<BPMTaskRun> nextTasks) {
		this.nextTasks = nextTasks;
	}

	public ComplateTaskEntity(UserDepartment user, OperaTypeAll operaType, BPMTaskRun currentTask, List<BPMTaskRun> nextTasks, BPMBussData data) {
		this.user = user;
		this.currentTask = currentTask;
		this.nextTasks = nextTasks;
		this.data = data;
		this.operaType = operaType;
		// data must be non-null because _getExtend() is called on it; this links the data back to
		// this entity.
		data._getExtend().setComplateTaskEntity(this);
	}

	public BPMBussData getData() {
		return data;
	}

	public void setData(BPMBussData data) {
		this.data = data;
	}

	public OperaTypeAll getOperaTypeAll() {
		return operaType;
	}

	public void setOperaTypeAll(OperaTypeAll operaType) {
		this.operaType = operaType;
	}

	public UserDepartment getUserDepart() {
		return user;
	}

	public void setUserDepart(UserDepartment user) {
		this.user = user;
	}
}
