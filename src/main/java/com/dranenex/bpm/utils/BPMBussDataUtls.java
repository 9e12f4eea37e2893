package com.dranenex.bpm.utils;

import com.dranenex.bpm.cache.BPMTableFieldCache;
import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMField;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.BPMTableField;
import com.dranenex.bpm.model.BPMTaskRun;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 业务数据工具转换
 */
public class BPMBussDataUtls {

	/**
	 * 根据参数，获取业务表单数据，自身任务节点对象（根据[部门ID,用户账号]，查询自身相关节点。<br>
	 * 两个参数不能同时为空，结果为两者任务的合集）<br>
	 * userName 为空，仅根据部门ID查询。<br>
	 * departmentIds 为空，仅根据用户账号查询
	 * 
	 * @param bpmBussData
	 *            业务数据对象
	 * @param userName
	 *            用户账号
	 * @param departmentIds
	 *            部门ID
	 * @return
	 * @throws CustomException
	 */
	public static List<BPMNode> getSelfBPMNodes(BPMBussData bpmBussData, String userName, String... departmentIds)
			throws CustomException {
		// At least one of the user account or the department IDs must be given; the result is the
		// union of both sources.
		if (StringUtils.isNull(userName) && StringUtils.isNull(departmentIds))
			throw new CustomException("", "用户账号和部门不能都为空！");

		if (StringUtils.isNull(bpmBussData.getBpmProcessId()))
			throw new CustomException("", "流程Id不能为空！");

		// A list rather than a set so department tasks keep their order ahead of personal ones;
		// duplicates are removed below.
		List<String> nodeFlagList = new ArrayList<String>();

		if (!StringUtils.isNull(departmentIds)) {// 部门任务
			Map<String, Set<String>> depTaskMap = getTaskMap(bpmBussData.getBpmDepTask(), false);
			for (String depId : departmentIds) {
				Set<String> taskSet = depTaskMap.get(depId);
				if (!StringUtils.isNull(taskSet))
					nodeFlagList.addAll(taskSet);
			}
		}

		if (!StringUtils.isNull(userName)) {// 个人任务
			Set<String> taskSet = getTaskMap(bpmBussData.getBpmPerTask(), false).get(userName);
			if (!StringUtils.isNull(taskSet))
				nodeFlagList.addAll(taskSet);
		}

		List<BPMNode> nodes = new ArrayList<BPMNode>();
		Set<String> nodeFlagSet = new HashSet<String>();
		// Node flags seen twice, e.g. once via a department and once via the user, yield only one
		// node, in first-seen order.
		for (String nodeFlag : nodeFlagList) {
			if (nodeFlagSet.contains(nodeFlag))
				continue;
			// A flag with no node in the cached process is skipped but still marked as seen.
			BPMNode node = ProcessCache.getBPMNode(bpmBussData.getBpmProcessId(), nodeFlag);
			if (node != null) {
				nodes.add(node);
			}
			nodeFlagSet.add(nodeFlag);
		}
		return nodes;
	}

	/**
	 * 根据参数，获取业务表单数据，自身任务ID（[部门ID,用户账号]，查询自身相关任务ID。<br>
	 * 两个参数不能同时为空，结果为两者任务的合集）<br>
	 * userName 为空，仅根据部门ID查询。<br>
	 * departmentIds 为空，仅根据用户账号查询。
	 * 
	 * @param bpmBussData
	 *            业务数据对象
	 * @param userName
	 *            用户账号
	 * @param departmentIds
	 *            部门ID
	 * @return
	 * @throws CustomException
	 */
	public static List<String> getSelfTaskIds(BPMBussData bpmBussData, String userName, String... departmentIds)
			throws CustomException {
		// Unlike getSelfBPMNodes, the process ID is not checked here because only task IDs are
		// read.
		if (StringUtils.isNull(userName) && StringUtils.isNull(departmentIds))
			throw new CustomException("", "用户账号和部门不能都为空！");

		// A hash set, so the returned task IDs have no defined order.
		Set<String> taskIdSet = new HashSet<String>();

		if (!StringUtils.isNull(departmentIds)) {// 部门任务
			Map<String, Set<String>> depTaskMap = getTaskMap(bpmBussData.getBpmDepTask(), true);
			for (String depId : departmentIds) {
				Set<String> taskSet = depTaskMap.get(depId);
				if (!StringUtils.isNull(taskSet))
					taskIdSet.addAll(taskSet);
			}
		}

		if (!StringUtils.isNull(userName)) {// 个人任务
			Set<String> taskSet = getTaskMap(bpmBussData.getBpmPerTask(), true).get(userName);
			if (!StringUtils.isNull(taskSet))
				taskIdSet.addAll(taskSet);
		}
		return new ArrayList<String>(taskIdSet);
	}

	/**
	 * 从任务表中获取，指定部门或者人员的任务
	 * 
	 * @param taskStr
	 *            任务字符串。从业务表中获取
	 * @param isTask
	 *            true查询任务Id，false查询节点标识ID
	 * @return
	 */
	private static Map<String, Set<String>> getTaskMap(String taskStr, boolean isTask) {
		// Keys are department IDs or user accounts; values are the distinct task IDs or node flags
		// for that key.
		Map<String, Set<String>> map = new LinkedHashMap<String, Set<String>>();
		if (!StringUtils.isNull(taskStr)) {
			// Each entry has the form "owner:taskId:nodeFlag"; the stored strings start and end
			// with a comma, so the empty pieces from the split are dropped by the length check.
			String[] taskItems = taskStr.split(",");
			for (String entry : taskItems) {
				String[] parts = entry.split(":");
				// Entries with fewer than three parts, including empty ones, are ignored rather
				// than raising an error.
				if (parts.length >= 3) {
					String depIdorUser = parts[0];
					// For example ",d1:t9:n2," gives {d1=[t9]} when isTask is true and {d1=[n2]}
					// when false.
					String taskId = isTask ? parts[1] : parts[2];
					Set<String> taskSet = map.get(depIdorUser);
					if (taskSet == null) {
						taskSet = new HashSet<String>();
						map.put(depIdorUser, taskSet);
					}
					taskSet.add(taskId);
				}
			}
			return map;
		}
		return map;
	}

	/**
	 * 设置流程ID
	 * 
	 * @param bpmBussData
	 * @param bpmProcessId
	 */
	public static void setBpmProcessId(BPMBussData bpmBussData, String bpmProcessId) {
		// A null or unchanged ID leaves both the field and the cached process untouched.
		if (bpmProcessId == null || bpmProcessId.equals(bpmBussData.getBpmProcessId())) {
			return;
		}
		bpmBussData.setBpmProcessId(bpmProcessId);
		BPMProcess process = bpmBussData._getExtend().getProcess();
		// Reuses the process already placed on the extend when its ID matches, avoiding a cache
		// lookup; getBPMBussData relies on this by setting the process first.
		if (process == null || !process.getId().equals(bpmProcessId)) {
			bpmBussData._getExtend().setProcess(ProcessCache.getProcess(bpmProcessId));
		}
	}

	/**
	 * 业务数据字段初始化
	 * 
	 * @param bpmBussData
	 *            业务数据
	 * @param processId
	 *            流程ID
	 * @param processName
	 *            流程名称
	 * @param instanceId
	 *            实例ID
	 * @param userName
	 *            用户账号
	 * @param personName
	 *            人员名称
	 * @param depId
	 *            部门ID
	 * @param startTime
	 *            启动时间
	 * @param depName
	 *            部门名称
	 * @param depTask
	 *            部门任务
	 * @param perName
	 *            人员名称
	 * @param perTask
	 *            人员任务
	 */
	private static void bPMDataInit(BPMBussData bpmBussData, String processId, String processName, String instanceId,
			String userName, String personName, String depId, String startTime, String depName, String depTask,
			String perName, String perTask) {
		bpmBussData.setBpmOwerUser(userName);
		bpmBussData.setBpmOwerName(personName);
		bpmBussData.setBpmOwerDep(depId);
		bpmBussData.setBpmStartTime(startTime);
		bpmBussData.setBpmLastTime(startTime);
		bpmBussData.setBpmLastUser(personName);
		// Saves the status set by the caller before init, so bPMDataDraft and bPMDataStart record the
		// status held before saving or starting.
		bpmBussData._getExtend().setBpmOldStatus(bpmBussData.getBpmStatus());
		bpmBussData.setBPMTask(depName, depTask, perName, perTask);
		// Participant lists are comma-wrapped, e.g. ",Alice,", and department participants use
		// ",depId:userName,".
		bpmBussData.setBpmPart(new StringBuilder(",").append(personName).append(",").toString());
		bpmBussData.setBpmPartDepPerson(new StringBuilder(",").append(depId).append(":").append(userName).append(",")
				.toString());
		// Must run after the other fields are set only for ordering clarity; it also resolves the
		// process object from the cache when the ID changes.
		setBpmProcessId(bpmBussData, processId);
		bpmBussData.setBpmProcessName(processName);
		bpmBussData.setBpmInstanceId(instanceId);
	}

	/**
	 * 业务数据，起草
	 * 
	 * @param bpmBussData
	 *            业务数据
	 * @param processId
	 *            流程ID
	 * @param processName
	 *            流程名称
	 * @param userName
	 *            用户账号
	 * @param personName
	 *            人员名称
	 * @param depId
	 *            部门ID
	 * @param departName
	 *            部门名称
	 * @param startTime
	 *            启动时间
	 * @throws CustomException
	 */
	public static void bPMDataDraft(BPMBussData bpmBussData, String processId, String processName, String userName,
			String personName, String depId, String departName, String startTime) throws CustomException {

		// A draft uses "-1" for the instance ID, task ID and node flag, e.g. ",d1:-1:-1," and
		// ",jsmith:-1:-1,".
		bPMDataInit(bpmBussData, processId, processName, "-1", userName, personName, depId, startTime,
				new StringBuilder(",").append(departName).append(",").toString(),
				new StringBuilder(",").append(depId).append(":").append("-1").append(":-1,").toString(),
				new StringBuilder(",").append(personName).append(",").toString(),
				new StringBuilder(",").append(userName).append(":").append("-1").append(":-1,").toString());
		// The draft status is set after init, so the old status recorded by init is the one held
		// before saving: a draft already saved is updated, a new one inserted.
		bpmBussData.setBpmStatus(BPMStatus.getInstance().draftStatus());
	}

	/**
	 * 业务数据，启动
	 * 
	 * @param bpmBussData
	 *            业务数据
	 * @param processId
	 *            流程ID
	 * @param processName
	 *            流程名称
	 * @param instanceId
	 *            实例ID
	 * @param userName
	 *            用户账号
	 * @param personName
	 *            人员名称
	 * @param depId
	 *            部门ID
	 * @param startTime
	 *            启动时间
	 * @param nextNodeList
	 *            新的任务节点
	 * @throws CustomException
	 */
	public static void bPMDataStart(BPMBussData bpmBussData, String processId, String processName, String instanceId,
			String userName, String personName, String depId, String startTime,
			List<BPMTaskRun> nextNodeList) throws CustomException {
		String depName = "";
		String depTask = "";
		String perName = "";
		String perTask = "";
		// Builds each task string as "owner:taskId:nodeFlag," entries; a run may contribute to
		// both the department and the personal lists.
		for (BPMTaskRun run : nextNodeList) {
			String newTaskId = run.getTaskId().trim();
			String nodeFlag = run.getNodeFlag().trim();
			if (!StringUtils.isNull(run.getDepartmentId())) {
				depTask = new StringBuilder(depTask).append(run.getDepartmentId()).append(":").append(newTaskId)
						.append(":").append(nodeFlag).append(",").toString();
				// Falls back to the department ID as the display name when no name is set.
				if (!StringUtils.isNull(run.getDepartmentName()))
					depName = new StringBuilder(depName).append(run.getDepartmentName()).append(",").toString();
				else
					depName = new StringBuilder(depName).append(run.getDepartmentId()).append(",").toString();
			}
			if (!StringUtils.isNull(run.getUserName())) {
				perTask = new StringBuilder(perTask).append(run.getUserName()).append(":").append(newTaskId)
						.append(":").append(nodeFlag).append(",").toString();
				// Falls back to the user account as the display name when no person name is set.
				if (!StringUtils.isNull(run.getPersonName()))
					perName = new StringBuilder(perName).append(run.getPersonName()).append(",").toString();
				else
					perName = new StringBuilder(perName).append(run.getUserName()).append(",").toString();
			}
		}
		// A leading comma is added only to non-empty strings, e.g. "d1:t1:n1,d2:t2:n2," becomes
		// ",d1:t1:n1,d2:t2:n2,"; with no runs they stay empty.
		if (!StringUtils.isNull(depName))
			depName = new StringBuilder(",").append(depName).toString();
		if (!StringUtils.isNull(depTask))
			depTask = new StringBuilder(",").append(depTask).toString();
		if (!StringUtils.isNull(perName))
			perName = new StringBuilder(",").append(perName).toString();
		if (!StringUtils.isNull(perTask))
			perTask = new StringBuilder(",").append(perTask).toString();
		bPMDataInit(bpmBussData, processId, processName, instanceId, userName, personName, depId, startTime, depName,
				depTask, perName, perTask);
		// The wait status is set after init, so the old status recorded by init is the one held
		// before starting.
		bpmBussData.setBpmStatus(BPMStatus.getInstance().waitStatus());
	}

	/**
	 * 通过DB返回数据（所有字段）转换成BPM数据对象
	 * 
	 * @param value
	 *            数据库字段
	 * @param allFields
	 *            所有的字段名称，包含业务字段
	 * @param process
	 *            流程对象
	 * @return BPM数据对象
	 */
	private static BPMBussData getBPMBussData(Object[] value, List<String> allFields, BPMProcess process) throws CustomException {
		// Column positions 0 to 17 are the fixed BPM columns in this order and must match the
		// query's column order. A process that names a business class gets an instance of it.
		BPMBussData data;
		try {
			data = StringUtils.isNull(process.getProcessBussClass()) ? new BPMBussData() : (BPMBussData) Class.forName(process.getProcessBussClass()).newInstance();
		} catch (Exception e) {
			throw new CustomException("", "流程业务类【" + process.getProcessBussClass() + "】不能创建：" + e);
		}
		// Set before setBpmProcessId so a matching process is kept and no cache lookup occurs.
		data._getExtend().setProcess(process);// 优先放置
		data.setBpmBussId((String) value[0]);
		data.setBpmBussName((String) value[1]);
		BPMBussDataUtls.setBpmProcessId(data, (String) value[2]);
		data.setBpmProcessName((String) value[3]);
		data.setBpmInstanceId((String) value[4]);
		data.setBpmOwerName((String) value[5]);
		data.setBpmOwerUser((String) value[6]);
		data.setBpmOwerDep((String) value[7]);
		data.setBpmPart((String) value[8]);
		data.setBpmPartDepPerson((String) value[9]);
		data.setBpmDepName((String) value[10]);
		data.setBpmDepTask((String) value[11]);
		data.setBpmPerName((String) value[12]);
		data.setBpmPerTask((String) value[13]);
		data.setBpmStatus((String) value[14]);
		data.setBpmStartTime((String) value[15]);
		data.setBpmLastTime((String) value[16]);
		data.setBpmLastUser((String) value[17]);
		// 跳过BPM固定字段，其余为业务字段
		int start = BPMField.fields.size();
		for (int i = start; i < allFields.size(); i++) {
			data.put(allFields.get(i), value[i]);
		}
		return data;
	}

	/**
	 * 通过DB返回数据（所有字段）转换成BPM数据对象，所有字段均放入数据
	 * 
	 * @param value
	 *            数据库字段
	 * @param allFields
	 *            所有的字段名称，包含业务字段
	 * @return BPM数据对象
	 */
	private static BPMBussData getBPMBussDataFull(Object[] value, List<String> allFields) {
		// No process is preset here, so setBpmProcessId loads it from the cache.
		BPMBussData data = new BPMBussData();
		data.setBpmBussId((String) value[0]);
		data.setBpmBussName((String) value[1]);
		BPMBussDataUtls.setBpmProcessId(data, (String) value[2]);
		data.setBpmProcessName((String) value[3]);
		data.setBpmInstanceId((String) value[4]);
		data.setBpmOwerName((String) value[5]);
		data.setBpmOwerUser((String) value[6]);
		data.setBpmOwerDep((String) value[7]);
		data.setBpmPart((String) value[8]);
		data.setBpmPartDepPerson((String) value[9]);
		data.setBpmDepName((String) value[10]);
		data.setBpmDepTask((String) value[11]);
		data.setBpmPerName((String) value[12]);
		data.setBpmPerTask((String) value[13]);
		data.setBpmStatus((String) value[14]);
		data.setBpmStartTime((String) value[15]);
		data.setBpmLastTime((String) value[16]);
		data.setBpmLastUser((String) value[17]);
		// Starts at zero, so the fixed BPM columns are also stored as map entries alongside the
		// typed fields.
		int start = 0;
		for (int i = start; i < allFields.size(); i++) {
			data.put(allFields.get(i), value[i]);
		}
		return data;
	}

	/**
	 * 通过DB返回数据（所有字段）转换成BPM数据对象，所有字段均放入数据
	 * 
	 * @param tableField
	 *            表字段对象
	 * @param values
	 *            值
	 * @return
	 */
	public static List<BPMBussData> toValuesFull(BPMTableField tableField, List<Object[]> values) {
		List<BPMBussData> list = new ArrayList<BPMBussData>();
		// Null or empty input returns an empty list, never null.
		if (values == null || values.isEmpty())
			return list;
		for (Object[] value : values) {
			list.add(getBPMBussDataFull(value, tableField.getFields()));
		}

		return list;
	}

	/**
	 * 通过DB返回数据（所有字段）转换成BPM数据对象
	 * 
	 * @param values
	 *            数据库字段
	 * @param process
	 *            流程对象
	 * @return BPM数据List
	 */
	public static List<BPMBussData> toValues(BPMTableField tableField, List<Object[]> values, BPMProcess process) throws CustomException {
		List<BPMBussData> list = new ArrayList<BPMBussData>();
		if (values == null || values.isEmpty())
			return list;
		for (Object[] value : values) {
			list.add(getBPMBussData(value, tableField.getFields(), process));
		}
		return list;
	}

	/**
	 * 通过DB返回数据（所有字段）转换成BPM数据对象
	 * 
	 * @param value
	 *            数据库字段
	 * @param process
	 *            流程对象
	 * @return BPM数据对象
	 */
	public static BPMBussData toValue(BPMTableField tableField, Object[] value, BPMProcess process) throws CustomException {
		// A null or empty row yields null instead of an object.
		if (value == null || value.length == 0)
			return null;
		return getBPMBussData(value, tableField.getFields(), process);
	}

	public static void setBPMTableField(BPMProcess process) throws CustomException {
		// Attaches the cached field layout for the process's table to the process extend.
		process._getExtend().setBtf(BPMTableFieldCache.get(process.getTableName()));
	}
}
