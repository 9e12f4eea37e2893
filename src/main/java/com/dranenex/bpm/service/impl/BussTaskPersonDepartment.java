/*
 * Groups running tasks by process instance and writes them onto business records as comma-enclosed
 * strings. get, addTasks and addTask file each task under its instance, in a person map when it
 * has a user name and a department map when it has a department, both keyed by task id.
 * deleteTasks and deleteTask remove task ids again, and setProcessFinsh marks an instance
 * finished. setBPMBussDatas then reads this shared map to set each record's status and task
 * strings, so it must run after the map has been filled. Linked maps keep the strings in the order
 * tasks were added.
 */
package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMTaskRun;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务实体数据的流程状态和BPMTaskRun中的人员和部门信息的集合
 *
 */

public class BussTaskPersonDepartment {
	private String instanceId;
	/**
	 * Tasks with a non-empty user name; taskPersonNameMap holds their display names under the same
	 * task ids, and both are added to and removed from together.
	 */
	private Map<String, BPMTaskRun> taskPersonMap = new LinkedHashMap<String, BPMTaskRun>(); // key:taskId
	private Map<String, String> taskPersonNameMap = new LinkedHashMap<String, String>(); // key:taskId
	/**
	 * Tasks with a non-empty department id; one task can sit here and in the person maps at once.
	 */
	private Map<String, BPMTaskRun> taskDepartmentMap = new LinkedHashMap<String, BPMTaskRun>(); // key:taskId
	private Map<String, String> taskDepartmentNameMap = new LinkedHashMap<String, String>();// key:taskId
	/**
	 * Empty until setProcessFinsh sets it; setBPMBussDatas compares it with the finish status of
	 * its own operaType.
	 */
	private String processStatus = "";

	/**
	 * 设置单条业务信息和任务信息
	 * 
	 * @param operaType
	 * @param bpmBussData
	 * @param bussTaskPerDepMap
	 * @param uName
	 * @param personName
	 * @param departmentId
	 * @param time
	 * @throws CustomException
	 */
	public static void setBPMBussData(OperaType operaType, BPMBussData bpmBussData,
			Map<String, BussTaskPersonDepartment> bussTaskPerDepMap, String uName, String personName,
			String departmentId, String time) throws CustomException {
		// A null record does nothing; otherwise the record is wrapped in a one-element set and
		// handled by the batch method.
		if(bpmBussData != null){
			Set<BPMBussData> bussDataSet = new HashSet<>();
			bussDataSet.add(bpmBussData);
			setBPMBussDatas(operaType, bussDataSet, bussTaskPerDepMap, uName, personName, departmentId, time);
		}
	}
	/**
	 * 批量设置业务信息和任务信息
	 * 
	 * @param operaType
	 * @param bussDatas
	 * @param bussTaskPerDepMap
	 * @param uName
	 * @param personName
	 * @param departmentId
	 * @param time
	 * @throws CustomException
	 */
	public static void setBPMBussDatas(OperaType operaType, Collection<BPMBussData> bussDatas,
			Map<String, BussTaskPersonDepartment> bussTaskPerDepMap, String uName, String personName,
			String departmentId, String time) throws CustomException {
		if(bussDatas == null){return;}
		// Computed once per call; an instance counts as finished only if setProcessFinsh was
		// called with an operaType giving this same value.
		String finshStatus = BPMStatus.getInstance().finshStatus(operaType);
		// An empty or null map leaves every record untouched, skipping even setBPMPartData.
		if(!StringUtils.isNull(bussTaskPerDepMap) ){
			for (BPMBussData b : bussDatas) {
				String depName = "";
				String depTask = "";
				String perName = "";
				String perTask = "";
				// A record whose instance has no entry keeps its status but still gets empty task
				// strings and the part data below.
				BussTaskPersonDepartment btpd = bussTaskPerDepMap.get(b.getBpmInstanceId());
				if (btpd != null) {
					if (!finshStatus.equals(btpd.processStatus)) {
						// Wait status is set first; the strings built below then list the open
						// tasks.
						b.setBpmStatus(BPMStatus.getInstance().waitStatus()); // 先设置为等待状态，后续部分的信息再进行更新
						for (String taskId : btpd.taskPersonMap.keySet()) {
							BPMTaskRun task = btpd.taskPersonMap.get(taskId);
							String userName = task.getUserName();
							// Each entry is userName:taskId:nodeFlag followed by a comma; tasks t1
							// (user a, node n1) and t2 (user b, node n2) give "a:t1:n1,b:t2:n2,"
							// before the leading comma is added.
							perTask += userName + ":" + taskId + ":"+task.getNodeFlag()+",";
							// Falls back to the account name when no display name was stored for
							// the task.
							if (StringUtils.isNull(btpd.taskPersonNameMap.get(taskId))) {
								perName += userName + ",";
							} else {
								perName += btpd.taskPersonNameMap.get(taskId) + ",";
							}
						}
						for (String taskId : btpd.taskDepartmentMap.keySet()) {
							BPMTaskRun task = btpd.taskDepartmentMap.get(taskId);
							String dep = task.getDepartmentId();
							depTask += dep + ":" + taskId+ ":"+task.getNodeFlag()+",";
							if (StringUtils.isNull(btpd.taskDepartmentNameMap.get(taskId))) {
								depName += dep + ",";
							} else {
								depName += btpd.taskDepartmentNameMap.get(taskId) + ",";
							}
						}
						// A leading comma is added only to non-empty strings, so each entry sits
						// between commas, as in ",a:t1:n1,b:t2:n2,", while an empty list stays "".
						if (!StringUtils.isNull(depName)) {
							depName = "," + depName; // 前后都有逗号
						}
						if (!StringUtils.isNull(depTask)) {
							depTask = "," + depTask;// 前后都有逗号
						}
						if (!StringUtils.isNull(perName)) {
							perName = "," + perName;
						}
						if (!StringUtils.isNull(perTask)) {
							perTask = "," + perTask;
						}
					} else {
						// Finished instances get the finish status and keep all four strings
						// empty.
						b.setBpmStatus(finshStatus);// 流程已结束
					}
				}
				b.setBPMTask(depName, depTask, perName, perTask);
				b.setBPMPartData(uName, personName, departmentId, time);
			}
		}
	}

	/**
	 * Builds a fresh map keyed by instance id; a repeated task id replaces the earlier task of
	 * that instance.
	 */
	public static Map<String, BussTaskPersonDepartment> get(List<BPMTaskRun> allTasks) {
		Map<String, BussTaskPersonDepartment> bussTaskPerDepMap = new HashMap<>();
		for (BPMTaskRun task : allTasks) {
			String instan = task.getInstanceId();
			BussTaskPersonDepartment bussTaskPerDep = bussTaskPerDepMap.get(instan);
			if (bussTaskPerDep == null) {
				bussTaskPerDep = new BussTaskPersonDepartment();
				// instanceId is filled only for entries created here or in addTasks; entries made
				// by setProcessFinsh leave it null.
				bussTaskPerDep.instanceId = instan;
				bussTaskPerDepMap.put(instan,bussTaskPerDep);
			}
			if (!StringUtils.isNull(task.getUserName())) {
				bussTaskPerDep.taskPersonMap.put(task.getTaskId(), task);
				bussTaskPerDep.taskPersonNameMap.put(task.getTaskId(), task.getPersonName());// 用户名称
			}
			if (!StringUtils.isNull(task.getDepartmentId())) {
				bussTaskPerDep.taskDepartmentMap.put(task.getTaskId(), task);
				bussTaskPerDep.taskDepartmentNameMap.put(task.getTaskId(), task.getDepartmentName());// 部门名称
			}
		}
		return bussTaskPerDepMap;
	}

	/**
	 * Same grouping as get, merged into an existing map; a null map or empty task collection does
	 * nothing.
	 */
	public static void addTasks(Map<String, BussTaskPersonDepartment> bussTaskPerDepMap, Collection<BPMTaskRun> tasks) {
		if (bussTaskPerDepMap == null || StringUtils.isNull(tasks)) {
			return;
		}
		for (BPMTaskRun task : tasks) {
			String instan = task.getInstanceId();
			BussTaskPersonDepartment bussTaskPerDep = bussTaskPerDepMap.get(instan);
			if (bussTaskPerDep == null) {
				bussTaskPerDep = new BussTaskPersonDepartment();
				bussTaskPerDep.instanceId = instan;
				bussTaskPerDepMap.put(instan,bussTaskPerDep);
			}
			if (!StringUtils.isNull(task.getUserName())) {
				bussTaskPerDep.taskPersonMap.put(task.getTaskId(), task);
				bussTaskPerDep.taskPersonNameMap.put(task.getTaskId(), task.getPersonName());// 用户名称
			}
			if (!StringUtils.isNull(task.getDepartmentId())) {
				bussTaskPerDep.taskDepartmentMap.put(task.getTaskId(), task);
				bussTaskPerDep.taskDepartmentNameMap.put(task.getTaskId(), task.getDepartmentName());// 部门名称
			}
		}
	}

	/**
	 * Wraps one task in a set and delegates; a null task does nothing.
	 */
	public static void addTask(Map<String, BussTaskPersonDepartment> bussTaskPerDepMap, BPMTaskRun task) {
		if (StringUtils.isNull(task)) {
			return;
		}
		Set<BPMTaskRun> tasks = new HashSet<>();
		tasks.add(task);
		addTasks(bussTaskPerDepMap,tasks);
	}

	/**
	 * Returns quietly on any missing argument or unknown instance; unknown task ids are ignored,
	 * and the instance entry stays even when all its tasks are gone.
	 */
	public static void deleteTasks(Map<String, BussTaskPersonDepartment> bussTaskPerDepMap, String instanceId,
			Collection<String> taskIds) {
		if (StringUtils.isNull(bussTaskPerDepMap) || StringUtils.isNull(instanceId) || StringUtils.isNull(taskIds)) {
			return;
		}
		BussTaskPersonDepartment bussTaskPerDep = bussTaskPerDepMap.get(instanceId);
		if (bussTaskPerDep == null) {
			return;
		}
		for (String taskId : taskIds) {
			// A task id is removed from all four maps, whichever ones held it.
			bussTaskPerDep.taskDepartmentMap.remove(taskId);
			bussTaskPerDep.taskDepartmentNameMap.remove(taskId);
			bussTaskPerDep.taskPersonMap.remove(taskId);
			bussTaskPerDep.taskPersonNameMap.remove(taskId);
		}
	}

	/**
	 * Wraps one task id and delegates; a null or empty id does nothing.
	 */
	public static void deleteTask(Map<String, BussTaskPersonDepartment> bussTaskPerDepMap, String instanceId,
			String taskId) {
		if (StringUtils.isNull(taskId)) {
			return;
		}
		Set<String> taskIds = new HashSet<>();
		taskIds.add(taskId);
		deleteTasks(bussTaskPerDepMap, instanceId, taskIds);
	}

	/**
	 * Expects a non-null map; an instance not yet present gets an empty entry so that
	 * setBPMBussDatas still sees it as finished.
	 */
	public static void setProcessFinsh(OperaType operaType, Map<String, BussTaskPersonDepartment> bussTaskPerDepMap,
			String instanceId) throws CustomException {
		BussTaskPersonDepartment btpd = bussTaskPerDepMap.get(instanceId);
		if (btpd == null) {
			btpd = new BussTaskPersonDepartment();
			bussTaskPerDepMap.put(instanceId, btpd);
		}
		btpd.processStatus = BPMStatus.getInstance().finshStatus(operaType);
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public Map<String, BPMTaskRun> getTaskPersonMap() {
		return taskPersonMap;
	}

	public void setTaskPersonMap(Map<String, BPMTaskRun> taskPersonMap) {
		this.taskPersonMap = taskPersonMap;
	}

	public Map<String, String> getTaskPersonNameMap() {
		return taskPersonNameMap;
	}

	public void setTaskPersonNameMap(Map<String, String> taskPersonNameMap) {
		this.taskPersonNameMap = taskPersonNameMap;
	}

	public Map<String, BPMTaskRun> getTaskDepartmentMap() {
		return taskDepartmentMap;
	}

	public void setTaskDepartmentMap(Map<String, BPMTaskRun> taskDepartmentMap) {
		this.taskDepartmentMap = taskDepartmentMap;
	}

	public Map<String, String> getTaskDepartmentNameMap() {
		return taskDepartmentNameMap;
	}

	public void setTaskDepartmentNameMap(Map<String, String> taskDepartmentNameMap) {
		this.taskDepartmentNameMap = taskDepartmentNameMap;
	}


}
