package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.cache.AgentCache;
import com.dranenex.bpm.cache.BPMTableFieldCache;
import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.client.service.BPMBussDataService;
import com.dranenex.bpm.client.service.BPMEngineService;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMAgent;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMField;
import com.dranenex.bpm.model.BPMHelper;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.BPMTableField;
import com.dranenex.bpm.model.BPMTaskHistory;
import com.dranenex.bpm.model.BPMTaskRun;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.model.UserDepartment;
import com.dranenex.bpm.service.ComplateTaskEntity;
import com.dranenex.bpm.service.TaskHistoryService;
import com.dranenex.bpm.service.TaskRunService;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.bpm.type.OperaTypeAll;
import com.dranenex.bpm.utils.BPMBussDataUtls;
import com.dranenex.bpm.utils.BPMUtils;
import com.dranenex.bpm.utils.NodeUtils;
import com.dranenex.bpm.utils.TaskUtils;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.db.DBexecute;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Holds no per-call state; each operation builds its own lists and maps, and only the three
 * service references below are shared between calls.
 */
public class BPMEngineServiceImpl implements BPMEngineService {
	/**
	 * Fetched once at construction from BPMInternalServiceManager and used inside the database
	 * callbacks to bulk-save new run tasks.
	 */
	private TaskRunService taskRunService = BPMInternalServiceManager
			.getTaskRunService();
	/**
	 * Saves history rows in bulk and supplies the candidate back-target histories through
	 * getBackNodes.
	 */
	private TaskHistoryService taskHistoryService = BPMInternalServiceManager
			.getTaskHistoryService();
	/**
	 * Inserts business rows when starting or drafting (saveDatas) and updates them after approval,
	 * exit or back (updateDatas / updateData).
	 */
	private BPMBussDataService bPMBussDataService = new BPMBussDataServiceImpl();

	/**
	 * Package-private, so only classes in this package can create an instance.
	 */
	BPMEngineServiceImpl() {
	}

	// 审批过程方法的说明：
	// 开始流程：startProcess-->toCreateNextTasks
	// 多数审批接口:complateTasks-->complateTasks
	// 取回：backTask，backTaskPrev-->backTask

	public void startProcess(String process, BPMBussData bussData, UserDepartment userDepartment) throws CustomException {
		// The single-row overload wraps the row in a one-element list and delegates, so both
		// overloads share the same checks and transaction.
		if (StringUtils.isNull(bussData)) {
			throw new CustomException("", "业务数据不能为空！");
		}
		List<BPMBussData> datas = new ArrayList<BPMBussData>(1);
		datas.add(bussData);
		startProcess(process, datas, userDepartment);
	}

	/**
	 * Work runs in three phases: validate every row and build its start history; create the first
	 * run tasks for every row; then persist everything in one callback. A failure in the first two
	 * phases leaves the database untouched.
	 */
	public void startProcess(String process, Collection<BPMBussData> bussDataSet, UserDepartment userDepartment) throws CustomException {
		if (StringUtils.isNull(process)) {
			throw new CustomException("", "启动的流程定义不能为空！");
		}
		if (StringUtils.isNull(bussDataSet)) {
			throw new CustomException("", "业务数据不能为空！");
		}
		if (userDepartment == null) {
			throw new CustomException("", "用户模型不能为空！");
		} else {
			userDepartment.validateNull();
		}
		String userName = userDepartment.getUserName();
		String personName = userDepartment.getPersonName();
		String depId = userDepartment.getDepartmentId();
		// Resolves the highest version of the named definition; processId becomes that version's
		// id, and every task and history row of the new instances refers to it.
		BPMProcess bPMprocess = ProcessCache.getMaxProcess(process);
		String processId = bPMprocess.getId();
		String processName = bPMprocess.getName();
		// Two process statuses block a start: the first rejects the process outright, the second
		// lets existing instances keep running but allows no new ones.
		if (BPMStatus.ProcessStatus_JY.equals(bPMprocess.getStatus())) {
			throw new CustomException("", "流程【" + processId + "】已经被禁用！");
		} else if (BPMStatus.ProcessStatus_YX.equals(bPMprocess.getStatus())) {
			throw new CustomException("", "流程【" + processId + "】状态只能运行已存在的实例，不能启动新实例！");
		}
		BPMHelper bpmHelper = bPMprocess._getExtend().getBpmHelper();
		BPMNode startNode = ProcessCache.getBPMStartNode(processId);
		// Called once for the whole batch before ids are assigned; here its return value is
		// ignored, whereas the approval path returns early when it is false.
		bpmHelper.operaBefore(OperaTypeAll.StartProcess, bussDataSet);
		// time_ is shared by every row in the batch: it seeds each instance id and, as a string,
		// is the start/end time of every start history.
		long time_ = System.currentTimeMillis();
		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff"; taking the first 19 characters
		// drops the fractional seconds.
		String time = new Timestamp(time_).toString().substring(0, 19);
		List<BPMTaskHistory> taskHistoryListAdd = new ArrayList<BPMTaskHistory>();
		// 启动、重新启动、重新发起结束点
		BPMTaskHistory historyTask = null;
		long t1 = System.currentTimeMillis();
		// Statuses from which a row may be started again; a row in any other status fails the
		// whole batch before anything is written.
		List<String> statusList = BPMUtils.getCanRestartStatus();
		Map<String, BPMBussData> bussDataMap = new HashMap<String, BPMBussData>();
		// Draft rows keep their business id on start; rows in any other non-empty status get a
		// regenerated one below.
		String drafStatus = BPMStatus.getInstance().draftStatus();

		// <InstanceId,变量map>
		Map<String, Map<String, Object>> $temMap = new HashMap<String, Map<String, Object>>();

		// First pass: check who may start each row, assign ids, run the before hook and build one
		// finished start-history row per row.
		for (BPMBussData bd : bussDataSet) {
			// The check uses the row's current status, which is saved later as bpmOldStatus so
			// hooks can see it.
			if (!statusList.contains(bd.getBpmStatus())) {
				throw new CustomException("", "流程实例【" + bd.getBpmBussId() + "】状态【" + bd.getBpmStatus() + "】不能重新启动！");
			}
			// 这里是要取第一个节点的人，而不是流程引擎里的，因为流程引擎里那个是多人且/或的情况下，
			// 再保存历史是要保存到每个人
			bd._getExtend().setProcess(bPMprocess); // 存入process，以便初始化条件用
			// 在计算条件之前先运行
			UserDepartment startUserDepart = BPMUtils.createUserDepartment(true,userDepartment.getParams(), bd, startNode, startNode);
			// The start node may pin a department; when createUserDepartment returns one, it must
			// equal the caller's department id. An empty value lets any department start.
			if (!StringUtils.isNull(startUserDepart.getDepartmentId())
					&& !startUserDepart.getDepartmentId().equals(depId)) {
				throw new CustomException("", "流程【" + processId + "】开始节点必须由【" + startUserDepart.getDepartmentName() + "】部门启动！");
			}
			// Same rule for a pinned user name: a non-empty user on the start node must be the
			// caller.
			if (!StringUtils.isNull(startUserDepart.getUserName())
					&& !startUserDepart.getUserName().equals(userName)) { // 用户的逻辑判断
				throw new CustomException("", "流程【" + processId + "】开始节点必须由【" + startUserDepart.getUserName() + "】用户启动！");
			}
			// Id rules: no business id means a new one; an existing id with a non-empty, non-draft
			// status is regenerated from the old one; an existing id with draft or empty status is
			// kept.
			String bpmBussId = bd.getBpmBussId();
			if (StringUtils.isNull(bpmBussId)) {
				bpmBussId = BPMUtils.generatorBPMbussId();
			} else if (!StringUtils.isNull(bd.getBpmStatus())
					&& !drafStatus.equals(bd.getBpmStatus())) {
				bpmBussId = BPMUtils.reGeneratorBPMbussId(bpmBussId);
			}
			// Captured before bPMDataStart overwrites the status, so later code and hooks can
			// still tell which status the row had before this start.
			bd._getExtend().setBpmOldStatus(bd.getBpmStatus());
			bd.setBpmBussId(bpmBussId);
			// The instance id is built from the business id and time_, and bussDataMap is keyed by
			// it so cascade approval can find the row for each new task.
			bd.setBpmInstanceId(
					BPMUtils.generatorProcessInstanceId(bpmBussId, time_));
			// Two rows ending with the same instance id would overwrite each other in this map and
			// in $temMap.
			bussDataMap.put(bd.getBpmInstanceId(), bd);
			// Per-instance variable map: the same map goes to toComplateTaskBefore here, to
			// toCreateNextTasks for the condition checks, and to toComplateTaskAfter in the
			// callback.
			Map<String, Object> $map = new HashMap<String, Object>();
			$temMap.put(bd.getBpmInstanceId(), $map);
			bpmHelper.toComplateTaskBefore(OperaTypeAll.StartProcess, bd, startNode, $map);
			// From and to node are both the start node, and the end time equals the start time, so
			// the start is recorded as an already completed step with the start opera.
			historyTask = new BPMTaskHistory(BPMUtils.generatorTaskId(),
					processId, // 必须用定义的
					bd.getBpmInstanceId(), bd.getBpmBussId(),
					startNode.getNodeFlag(), startNode.getNodeFlag(),
					startNode.getName(), startNode.getJuheNodeProcess(),
					startNode.getJuheNodeUser(), userName, personName, depId,
					userDepartment.getDepartmentName(), time);
			historyTask.setEndTime(time);
			historyTask.setOpera(BPMStatus.getInstance().startNode());
			historyTask.setContent(bd._getExtend().getStartContent());
			taskHistoryListAdd.add(historyTask); // 保存历史
		}
		long t2 = System.currentTimeMillis();
		System.err.println("保存第一个历史时间1：(" + (t2 - t1) + ")");
		// 生成待办任务
		final List<BPMTaskRun> taskRunAddList = new ArrayList<BPMTaskRun>();
		// LinkedHashMap keeps input order, so toComplateTaskAfter runs for rows in the order they
		// were passed in.
		Map<BPMBussData, List<BPMTaskRun>> bdTaskMap = new LinkedHashMap<BPMBussData, List<BPMTaskRun>>();
		Set<BPMBussData> finshDatas = new HashSet<BPMBussData>();
		for (BPMBussData bd : bussDataSet) {
			List<BPMTaskRun> nextTasks = new ArrayList<BPMTaskRun>();
			// Filtering happens inside toCreateNextTasks, which copies this set, so the cached
			// start node's successors are not changed.
			Set<BPMNode> nextNode = startNode.getNextNodeSet();
			// Returns true when an end node directly follows the start; such rows are reported to
			// operaAfter as finished.
			boolean finsh = toCreateNextTasks(userDepartment, startNode,nextNode, bd, time_, taskRunAddList,
					taskHistoryListAdd, nextTasks, $temMap.get(bd.getBpmInstanceId()));
			// 生成业务数据列表中的status为running，并且进行list变更
			BPMBussDataUtls.bPMDataStart(bd, processId, processName,
					BPMUtils.generatorProcessInstanceId(bd.getBpmBussId(),
							time_),
					userName, personName, depId, time, nextTasks);
			bdTaskMap.put(bd, nextTasks);
			if (finsh) {
				finshDatas.add(bd);
			}
		}
		long kk = System.currentTimeMillis();
		System.err.println("构造kkkk：(" + (kk - t2) + ")");
		final long m = System.currentTimeMillis();
		// One callback writes run tasks, then histories, then business rows, then runs the after
		// hooks; a CustomException thrown anywhere in it propagates out of this method.
		DBManager.execute(new DBexecuteVoid() {
			public void execute(EntityManager manager) throws CustomException {
				taskRunService.saveTaskRuns(taskRunAddList);
				taskHistoryService.saveTaskHistorys(taskHistoryListAdd);
				long t4 = System.currentTimeMillis();
				System.err.println("保存运行任务时间1：(" + (t4 - m) + ")");
				// 保存业务数据
				bPMBussDataService.saveDatas(bPMprocess.getTableName(),
						bussDataSet);

				for (BPMBussData bd : bdTaskMap.keySet()) {
					bpmHelper
							.toComplateTaskAfter(
									OperaTypeAll.StartProcess,
									new ComplateTaskEntity(userDepartment,
											OperaTypeAll.StartProcess, null,
											bdTaskMap.get(bd), bd),
									startNode, $temMap.get(bd.getBpmInstanceId()));
				}

				long t6 = System.currentTimeMillis();
				System.err.println("业务数据时间：(" + (t6 - t4) + ")");
				// Flushing first puts the new run tasks and rows into the database, so the queries
				// of the cascaded approval can see them. The new tasks are passed both as the full
				// task list and as the new-task list.
				if (bPMprocess.isCascadeApprove()) { // 是否级连审批
					manager.flush();
					continueComplateTasks(taskRunAddList, taskRunAddList, bussDataMap, userDepartment, OperaType.Agree, "自动提交");
				}
				// Runs after any cascade, so the finished set holds only rows whose start reached
				// an end node directly, not rows finished by the cascade.
				bpmHelper.operaAfter(OperaTypeAll.StartProcess, bussDataSet,
						finshDatas);
			}
		});
	}

	/**
	 * Loads only rows the caller (or a delegate, or the caller's department) holds a task on, and
	 * fails unless every requested id is found.
	 */
	public void complateTasks(String process, UserDepartment userDepartment,OperaType opera, String content, String... bussIds)throws CustomException {
		if (userDepartment == null) {
			throw new CustomException("", "用户模型不能为空！");
		}
		List<BPMBussData> list = getWaitTasksList(process, userDepartment, bussIds);
		complateTasks(list, userDepartment, opera, content);
	}

	/**
	 * Loads rows by business id with no check on who holds them; the count check rejects the whole
	 * call when any id matches no row.
	 */
	private List<BPMBussData> getBPMBussDatas(String personName, String process, String... bussIds) throws CustomException {
		if (bussIds == null || bussIds.length == 0) {
			throw new CustomException("", "业务数据id不能为空！");
		}
		BPMProcess bpmProcess = ProcessCache.getMaxProcess(process);
		String table = bpmProcess.getTableName();
		BPMTableField btf = BPMTableFieldCache.get(table);
		List<Object> params = new ArrayList<Object>();
		// whereIn adds one placeholder per id and appends the ids to params in the same order that
		// queryList binds them.
		String sql = btf.getSelectSQL() + whereIn(BPMField.bpmBussId, Arrays.asList(bussIds), params);
		List<Object[]> objList = queryList(sql, params);
		if (objList == null || objList.isEmpty())throw new CustomException("","用户【" + personName + "】没有流程【"+ process+ "】符合条件的数据！");
		// Example: ids ["a","b","c"] with only "a" and "b" present gives 2 rows against 3 ids and
		// fails; a repeated id also fails, since IN returns each row once.
		if (objList.size() != bussIds.length) {
			throw new CustomException("", "部分单据用户不能审批！");
		}
		return BPMBussDataUtls.toValues(btf, objList,bpmProcess);
	}

	/**
	 * Single-row form of the loader; it binds the id as parameter 1 of a plain equality clause.
	 */
	private BPMBussData getBPMBussData(String personName, String process, String bussId) throws CustomException {
		if (StringUtils.isNull(bussId)) {
			throw new CustomException("", "业务数据id不能为空！");
		}
		BPMProcess bpmProcess = ProcessCache.getMaxProcess(process);
		String table = bpmProcess.getTableName();
		BPMTableField btf = BPMTableFieldCache.get(table);
		String sql = btf.getSelectSQL() + " where " + BPMField.bpmBussId
				+ "=? ";
		List<Object[]> objList = BPMDBManager.get().createNativeQuery(sql)
				.setParameter(1, bussId).getResultList();
		if (objList == null || objList.isEmpty())
			throw new CustomException("","用户【" + personName + "】没有流程【"+ process+ "】符合条件的数据！");
		// More than one row for the same business id is rejected as well as none.
		if (objList.size() != 1) {
			throw new CustomException("", "部分单据用户不能审批！");
		}
		return BPMBussDataUtls.toValue(btf, objList.get(0), bpmProcess);
	}

	/**
	 * Builds "where id in (...) and (per-task like ? or delegate clauses... or dep-task like ?)";
	 * every value is bound as a parameter in the order its placeholder appears.
	 */
	private List<BPMBussData> getWaitTasksList(String process,UserDepartment userDepartment, String... bussIds) throws CustomException {
		String userName = userDepartment.getUserName();
		String departmentId = userDepartment.getDepartmentId();
		if (StringUtils.isNull(userName)) {
			throw new CustomException("", "用户标识不能为空！");
		}
		if (StringUtils.isNull(departmentId)) {
			throw new CustomException("", "部门标识不能为空！");
		}
		if (bussIds == null || bussIds.length == 0) {
			throw new CustomException("", "业务数据id集合不能为空");
		}
		// Delegation entries for this user; each valid entry widens the OR group so rows pending
		// on its user also match.
		List<BPMAgent> agents = AgentCache.getAgents(userName);// 被委托人的数据
		List<Object> params = new ArrayList<Object>();
		String where = whereIn(BPMField.bpmBussId, Arrays.asList(bussIds), params)
				+ " and ("
				+ BPMField.bpmPerTask
				+ " like ? ";
		// Pattern for the caller's own pending entries: for user "u1" it is "%,u1:%", matching a
		// comma followed by "u1:" anywhere in the per-task column.
		params.add("%," + userName + ":%");

		if (!StringUtils.isNull(agents)) { // 有授权
			for (BPMAgent agent : agents) {
				// Entries that fail timeValidate add no clause and no parameter, keeping
				// placeholders and values aligned.
				if (!agent.timeValidate()) {
					continue;
				}
				// Process restriction per entry: none when the key is empty; "like ?" with value
				// key + ":%" when the key has no colon (prefix match); "= ?" with the key itself
				// when it has one.
				String processKeyStr = StringUtils.isNull(agent.getProcessKey()) ? "": agent.getProcessKey().indexOf(":") == -1 ? " and bpm_process_id like ? ": " and bpm_process_id = ? ";
				// With a node flag the pattern is ",user:" then 32 underscores (each matching
				// exactly one character) then ":" + node flag + ",", so only that user's entries
				// for that node match.
				if (!StringUtils.isNull(agent.getNodeFlag())) {
					where += " or  (bpm_per_task like ? " + processKeyStr
							+ ") ";
					params.add("%," + agent.getUserName()
							+ ":________________________________:"
							+ agent.getNodeFlag() + ",%");
				} else {
					where += " or  (bpm_per_task like ? "
							+ processKeyStr
							+ ") ";
					params.add("%," + agent.getUserName() + ":%");
				}
				if (!StringUtils.isNull(agent.getProcessKey())) {
					// The process-key value is added after the per-task pattern, matching the
					// order in which the two placeholders appear in the clause.
					params.add(agent.getProcessKey().indexOf(":") == -1 ? agent.getProcessKey() + ":%" : agent.getProcessKey());
				}
			}
		}
		where += " or " + BPMField.bpmDepTask + " like ?)";
		params.add("%," + departmentId + ":%");
		BPMProcess bpmProcess = ProcessCache.getMaxProcess(process);
		String table = bpmProcess.getTableName();
		BPMTableField btf = BPMTableFieldCache.get(table);
		String sql = btf.getSelectSQL() + where;
		List<Object[]> objList = queryList(sql, params);
		// Empty result and partial result are separate errors; the partial one covers ids the
		// caller cannot act on as well as ids that do not exist.
		if (objList == null || objList.isEmpty())throw new CustomException("", "用户【"+ userDepartment.getPersonName()+ "】没有流程【"+ process+ "】符合条件的数据！");
		if (objList.size() != bussIds.length) {
			throw new CustomException("", "部分单据用户不能审批！");
		}
		List<BPMBussData> list = BPMBussDataUtls.toValues(btf, objList,bpmProcess);
		// 是否委托给别人的单据这里需要改变状态
		if (!StringUtils.isNull(agents)) {
			BPMBussDataServiceImpl.bpmBussDatasetAgent(list, userName);// 委托给别人的处理
		}
		return list;
	}

	/**
	 * 根据条件过滤下一步节点的情况，在生成任务
	 * 
	 * @param userDep
	 * @param fromNode
	 * @param nextNodeSet1
	 * @param data
	 * @param time_
	 * @param taskRunAddList
	 * @param taskHistoryAddList
	 * @param nextTasks
	 * @param $map
	 * @return 是否到达结束节点
	 * @throws CustomException
	 */
	private boolean toCreateNextTasks(UserDepartment userDep,BPMNode fromNode, Set<BPMNode> nextNodeSet1, BPMBussData data,long time_, List<BPMTaskRun> taskRunAddList,List<BPMTaskHistory> taskHistoryAddList, List<BPMTaskRun> nextTasks, Map<String, Object> $map) throws CustomException {
		// Works in two passes over a sorted copy of the candidates: first drop nodes whose data
		// condition or process condition fails and remember each survivor's assignee, then build
		// run and history rows for each survivor that is not an ancestor of another survivor.
		// Returns true as soon as an end node is met, with no tasks built.
		boolean finsh = false;
		// A null or empty candidate set returns false with no tasks and no exception.
		if(StringUtils.isNull(nextNodeSet1))return finsh;//防止节点为空
		BPMHelper bpmHelper = data._getExtend().getProcess()._getExtend().getBpmHelper();
		// The TreeSet copy sorts candidates by BPMNode's natural order and lets it.remove() drop
		// nodes without touching the cached node's own successor set.
		Set<BPMNode> nextNodeSet = new TreeSet<BPMNode>(nextNodeSet1);
		Iterator<BPMNode> it = nextNodeSet.iterator();
		Map<String,UserDepartment> toNodeUDMap = new HashMap<String,UserDepartment>(); //<node的id,UserDepartment>
		while (it.hasNext()) {
			BPMNode toNode = it.next();
			// An end node ends the call at once; what comes back is the finished flag, and the
			// remaining candidates are neither checked nor given tasks.
			if (NodeUtils.isBPMEndNode(toNode)) {// 结束不判断是否是过滤的
				return true;
			}
			System.err.println("准备创建新任务："+fromNode.getNodeFlag()+">>>>"+toNode.getNodeFlag());
			// Data conditions are checked before the assignee is resolved, so a filtered node
			// never reaches createUserDepartment.
			if (!bpmHelper.piPeiConditionData(fromNode, toNode, data,$map)) {
				System.err.println("数据过滤：" + fromNode.getNodeFlag() + ">>>>"+ toNode.getNodeFlag());
				it.remove();
				continue;
			} 
			// The assignee is resolved once here and reused in the second pass through
			// toNodeUDMap, keyed by node flag.
			UserDepartment userDepart = BPMUtils.createUserDepartment(false,userDep.getParams(), data, fromNode, toNode);
			toNodeUDMap.put(toNode.getNodeFlag(), userDepart);
			// Process conditions may depend on the resolved assignee, so this check comes after
			// createUserDepartment.
			if (!bpmHelper.toPiPeiConditionProcess(fromNode, toNode,userDepart, data, $map)) {
				System.err.println("流程过滤："+fromNode.getNodeFlag()+">>>>"+toNode.getNodeFlag());
				it.remove(); // 节点过滤
			} 
		}

		System.err.println("fromNode.getNodeFlag()>>>>>>>>>nextNodeSet=" + nextNodeSet);
		// No surviving node is a configuration error; the exception aborts the whole approval or
		// start, not just this row.
		if (nextNodeSet.isEmpty()) {
			throw new CustomException("", "流程【" + fromNode.getProcessId()+ "】节点【" + fromNode.getNodeFlag()+ "】没有产生新任务，请联系管理员正确设置节点流向条件！");
		}
		Set<String> parentSet = new HashSet<String>();
		// With two or more survivors, any survivor that is an ancestor of another is skipped.
		// Example: B and C survive and C's allParentSet contains B, so only C gets tasks.
		if (nextNodeSet.size() > 1) { // 过滤
			for (BPMNode nextNode : nextNodeSet) {
				parentSet.addAll(nextNode.getAllParentSet());
			}
		}
		for (BPMNode toNode : nextNodeSet) {
			if (parentSet.contains(toNode.getNodeFlag())) {
				System.err.println("过滤掉的：" + toNode.getNodeFlag());
				continue;
			}
			UserDepartment userDepart = toNodeUDMap.get(toNode.getNodeFlag());
			List<String> userNameList = userDepart.getUserNameList();
			String time = StringUtils.getTime(time_);
			String bussId = data.getBpmBussId();
			String instanceId = data.getBpmInstanceId();
			// No user list means a single task built from the department-level assignee fields.
			if(StringUtils.isNull(userNameList)){
				String taskId = BPMUtils.generatorTaskId();
				BPMTaskRun nextTask = new BPMTaskRun(taskId,fromNode.getProcessId(), instanceId, bussId,fromNode.getNodeFlag(), toNode.getNodeFlag(),toNode.getName(), toNode.getJuheNodeType(),userDepart.getJuheNodeUser(), userDepart.getUserName(), userDepart.getPersonName(), userDepart.getDepartmentId(), userDepart.getDepartmentName(), time, toNode.getType());
				BPMTaskHistory historyTask = new BPMTaskHistory(taskId,fromNode.getProcessId(), instanceId,bussId, fromNode.getNodeFlag(), toNode.getNodeFlag(),toNode.getName(), toNode.getJuheNodeType(),userDepart.getJuheNodeUser(), userDepart.getUserName(),userDepart.getPersonName(), userDepart.getDepartmentId(),userDepart.getDepartmentName(), time);
				taskHistoryAddList.add(historyTask);
				taskRunAddList.add(nextTask);
				nextTasks.add(nextTask);
			}else{
				List<String> personNameList = userDepart.getPersonNameList();
				// Accounts and names are matched by position, so the lists must be the same
				// length.
				if(personNameList.size() != userNameList.size() ){
					throw new CustomException("", "【"+toNode.getProcessId()+"】流程节点【"+toNode.getNodeFlag()+"】中账号【"+userNameList+"】和姓名【"+personNameList+"】个数不匹配，出现空值！");
				}
				// One task per listed user. The run row and history row share the task id, which
				// later history updates and deletes use as their key.
				for (int i = 0 ;i < userNameList.size();i++) {
					String taskId = BPMUtils.generatorTaskId();
					BPMTaskRun nextTask = new BPMTaskRun(taskId,fromNode.getProcessId(), instanceId, bussId,fromNode.getNodeFlag(), toNode.getNodeFlag(),toNode.getName(), toNode.getJuheNodeType(),userDepart.getJuheNodeUser(), userNameList.get(i), personNameList.get(i), userDepart.getDepartmentId(), userDepart.getDepartmentName(), time, toNode.getType());
					BPMTaskHistory historyTask = new BPMTaskHistory(taskId,fromNode.getProcessId(), instanceId,bussId, fromNode.getNodeFlag(), toNode.getNodeFlag(),toNode.getName(), toNode.getJuheNodeType(),userDepart.getJuheNodeUser(), userNameList.get(i),personNameList.get(i), userDepart.getDepartmentId(),userDepart.getDepartmentName(), time);
					taskHistoryAddList.add(historyTask);
					taskRunAddList.add(nextTask);
					nextTasks.add(nextTask);
				}
			}
		}
		// Guards against returning with no task built for this row, for example when every
		// survivor was skipped in the ancestor filter.
		if(!finsh && nextTasks.isEmpty()){
			throw new CustomException("", "流程【"+fromNode.getProcessId()+"】节点【"+fromNode.getNodeFlag()+"】没有产生新任务，请联系管理员正确设置节点流向条件！");
		}
		return finsh;
	}

	/**
	 * The helper of the first row's process handles operaBefore and operaAfter for the whole
	 * batch. When operaBefore returns false, the method returns without error and changes nothing.
	 */
	private void complateTasks(Collection<BPMBussData> bussDataSet, UserDepartment userDepartment,OperaType opera, String content) throws CustomException {
		if (StringUtils.isNull(bussDataSet)) {
			throw new CustomException("", "业务数据不能为空！");
		}
		BPMBussData firstData = bussDataSet.iterator().next();
		BPMHelper bpmHelper = firstData._getExtend().getProcess()._getExtend().getBpmHelper();
		if (!bpmHelper.operaBefore(BPMUtils.operaType2OperaTypeAll(opera),
				bussDataSet)) {
			return ;
		}
		// A null task list makes the inner method load run tasks by instance id; operaAfter
		// receives the rows that reached an end node.
		Set<BPMBussData> finshDatas = complateTasks(null, bussDataSet,
				userDepartment, opera, content);
		bpmHelper.operaAfter(BPMUtils.operaType2OperaTypeAll(opera), bussDataSet,
				finshDatas);
	}

	/**
	 * Core approval. Splits the run tasks into ones the caller may close and ones kept for other
	 * assignees. Inside one callback it then handles either exit or agree/disagree: closing
	 * same-node siblings, waiting at branch joins, creating next tasks, then writing tasks,
	 * histories and rows. allTasks_ is non-null only on cascade calls.
	 */
	private Set<BPMBussData> complateTasks(final List<BPMTaskRun> allTasks_,
			Collection<BPMBussData> bussDataSet,
			final UserDepartment userDepartment, final OperaType opera,
			String content_) throws CustomException {
		if (StringUtils.isNull(bussDataSet)) {
			throw new CustomException("", "业务数据不能为空！");
		}
		if (userDepartment == null) {
			throw new CustomException("", "用户部门模型不能为空！");
		} else {
			userDepartment.validateNull();
		}
		final String userName = userDepartment.getUserName();
		final String personName = userDepartment.getPersonName();
		final String departmentId = userDepartment.getDepartmentId();
		final String departmentName = userDepartment.getDepartmentName();
		// Null content is stored as an empty string in the history rows.
		if (content_ == null)
			content_ = "";
		final String content = content_;
		long t1 = System.currentTimeMillis();
		long time_ = System.currentTimeMillis();
		final String time = StringUtils.getTime(time_);
		// Keyed by instance id; a finished instance is removed from it later so cascade approval
		// does not continue it.
		Map<String, BPMBussData> bussDataMap = new HashMap<String, BPMBussData>(); // 当前处理的实例<instanceId,BPMBussData>
		{
			for (BPMBussData data : bussDataSet) {
				// Every row needs an instance id, since run tasks are matched to rows only through
				// it.
				if (StringUtils.isNull(data.getBpmInstanceId())) {
					throw new CustomException("", "业务数据中流程实例不能为空！");
				}
				bussDataMap.put(data.getBpmInstanceId(), data);
			}
		}
		long tt = System.currentTimeMillis();
		// 没有传入运行任务时，按实例查询
		List<BPMTaskRun> allTasks = allTasks_ != null ? allTasks_
				: BPMDBManager.get().createNativeQuery(
						"select * from BPM_Task_Run " + StringUtils.set2String(bussDataMap.keySet(), "instance_id"),
						BPMTaskRun.class).getResultList();
		System.err.println(allTasks.size() + ">获得运行任务时间：（" + (System.currentTimeMillis() - tt) + "）");
		// No run tasks for these instances ends the call before any write.
		if (StringUtils.isNull(allTasks)) {
			throw new CustomException("", "流程没有运行的数据！");
		}
		Set<String> runTaskIds = new HashSet<String>(); // 当前用户可以处理的任务
		Map<BPMTaskRun, BPMBussData> runTaskBussDataMap = new HashMap<BPMTaskRun, BPMBussData>();
		Map<String, BussTaskPersonDepartment> bussTaskPerDepMap = new HashMap<String, BussTaskPersonDepartment>();
		// Tasks on auto nodes or held by the caller are the ones closed now; all others go into
		// bussTaskPerDepMap so the rows' pending-task fields keep listing them.
		for (BPMTaskRun task : allTasks) {
			if (!NodeType.isAuto(task.getNodeType()) && !TaskUtils.isTaskAuth(task, userName, departmentId)) {
				BussTaskPersonDepartment.addTask(bussTaskPerDepMap, task);
				continue;
			}
			runTaskIds.add(task.getTaskId());
			// Links each closable task to its row by instance id, for use by the hooks and the
			// next-task step.
			runTaskBussDataMap.put(task, bussDataMap.get(task.getInstanceId()));
		}
		System.err.println("allTasks==>" + allTasks.size());
		System.err.println(runTaskIds + ">runTaskIds===>" + runTaskIds.size());
		// The error code tells whether the caller was identified by user name or only by
		// department.
		if (runTaskIds.isEmpty()) {
			if (!StringUtils.isNull(userName)) {
				throw new CustomException("userNotFoundTask", "[" + userName + "]用户没有要审批的任务！");
			}
			throw new CustomException("depIdNotFoundTask", "[" + departmentId + "]部门没有要审批的任务！");
		}
		return BPMDBManager.execute(new DBexecute<Set<BPMBussData>>() {
			@Override
			public Set<BPMBussData> execute(EntityManager entitymanager)
					throws CustomException {
				Set<String> finshTaskId = new HashSet<String>(); // 实例流程结束的任务
				Set<BPMBussData> finshDatas = new HashSet<BPMBussData>();
				// Exit: closes the caller's task histories with the exit status, deletes every run
				// task and every still-pending history of these instances, then marks each row as
				// exited.
				if (opera == OperaType.Exit) { // 退出
					Set<String> allInstanceIdSet = bussDataMap.keySet();
					String setStr = " department_id=?,department_name=?, end_time=?,content=?,opera=?,user_name=?,person_name=? ";
					entitymanager.createNativeQuery(
							"update bpm_task_history set  " + setStr
									+ StringUtils.set2String(runTaskIds,"task_id"))
							.setParameter(1, departmentId).setParameter(2, departmentName)
							.setParameter(3, time).setParameter(4, content)
							.setParameter(5, BPMStatus.getInstance().exitStatus())
							.setParameter(6, userName).setParameter(7, personName)
							.executeUpdate();
					// 删除运行任务
					entitymanager.createNativeQuery( "delete from bpm_task_run "+ StringUtils.set2String(allInstanceIdSet,"instance_id")).executeUpdate();
					// 删除待办历史任务
					entitymanager.createNativeQuery("delete from bpm_task_history "+ StringUtils.set2String(allInstanceIdSet,"instance_id")+ " and opera='"+ BPMStatus.getInstance().waitStatus()+ "'").executeUpdate();

					// 设置流程状态
					for (BPMBussData data : bussDataSet) {
						// The caller's own nodes on the row; the first is passed to the hooks, and
						// an empty list makes get(0) throw.
						List<BPMNode> nodes = BPMBussDataUtls.getSelfBPMNodes(data, userName, departmentId); // 可能是一个
						Map<String, Object> $map = new HashMap<String, Object>();
						BPMNode $node = nodes.get(0);
						BPMHelper bpmHelper = data._getExtend().getProcess()._getExtend().getBpmHelper();
						bpmHelper.toComplateTaskBefore(OperaTypeAll.ExitProcess, data, $node, $map);
						// The key set covers every row in the batch, so this check passes for each
						// of them once the before hook has run.
						if (!allInstanceIdSet.contains(data.getBpmInstanceId())) {
							continue;
						}
						data.setBpmStatus(BPMStatus.getInstance().exitStatus());
						// Clears the row's current node and task fields and records the caller as
						// a participant at this time.
						data.setBPMTask("", "", "", ""); // 退出，清空节点任务，记录参与人
						data.setBPMPartData(userName, personName, departmentId, time);
						bpmHelper.toComplateTaskAfter(OperaTypeAll.ExitProcess,
								new ComplateTaskEntity(userDepartment,OperaTypeAll.ExitProcess, null, null,data), $node,$map);
					}
					// 保存业务数据
					bPMBussDataService.updateDatas(bussDataSet);
					// Exit finishes no instance in the sense used by operaAfter, so the returned
					// set stays empty.
					return finshDatas; // 退出结束
				}
				// 下面是非退出逻辑
				List<BPMTaskRun> taskRunAddList = new ArrayList<BPMTaskRun>();
				List<BPMTaskHistory> taskHistoryAddList = new ArrayList<BPMTaskHistory>();
				// Node flags still holding run tasks per instance; entries are removed as tasks
				// are approved, and an AND join checks them to see whether other branches are
				// still open.
				Map<String, Set<String>> instanceTaskMap = new HashMap<String, Set<String>>(); //每个实例对应的节点集合。根据这个判断，是否flow完成
				Map<String, Set<String>> sameNodeTaskIdMap = new HashMap<String, Set<String>>(); //同节点的TaskId对应集合，根据这个是否判断循环至少是否结束了
				// Same content as sameNodeTaskIdMap, but never reduced, so OR joins can still find
				// every task id at a node after its sibling entry has been cleared.
				Map<String, Set<String>> sameNodeTaskIdMap_back = new HashMap<String,Set<String>>(); 
				for (BPMTaskRun b : allTasks) {
					String instance = b.getInstanceId();
					Set<String> bussTaskSet = instanceTaskMap.get(instance);
					if (bussTaskSet == null) {
						bussTaskSet = new HashSet<String>();
						instanceTaskMap.put(instance, bussTaskSet);
					}
					bussTaskSet.add(b.getNodeFlag()); //每个实例对应的节点集合。根据这个判断，是否flow完成
					// Key for instance plus node; the lookup further down builds it by hand as
					// instance + BPMNode.split + node flag, and the two must give the same string.
					String key = BPMNode.generatorProcessNodeKey(instance,b.getNodeFlag()); //同节点的TaskId对应集合，根据这个是否判断循环至少是否结束了
					Set<String> taskIdSet = sameNodeTaskIdMap.get(key);
					Set<String> taskIdSet_back = sameNodeTaskIdMap_back.get(key);
					if (taskIdSet == null) {
						taskIdSet = new HashSet<String>();
						sameNodeTaskIdMap.put(key, taskIdSet);
						taskIdSet_back = new HashSet<String>();
						sameNodeTaskIdMap_back.put(key, taskIdSet_back);
					}
					taskIdSet.add(b.getTaskId()); // 节点对应的taskId，主要是分支时判断此分支跳到后续节点的时候用
					taskIdSet_back.add(b.getTaskId()); // 循环时用的，不用再删除
				} 
				// Run tasks closed on behalf of the caller (OR siblings and OR-join cleanup);
				// their histories are deleted and their run rows removed.
				Set<String> orCascadeRunTaskIds = new HashSet<String>(); // 删除的运行任务
				long t2 = System.currentTimeMillis();
				System.err.println("之前时间：（" + (t2 - t1) + "）");

				// One variable map is shared by every task in this batch, unlike startProcess,
				// which keeps one per instance.
				Map<String, Object> $map = new HashMap<String, Object>(); //管理变量，是所有任务的公共的变量
				boolean firstCascadeApprove = false;
				int i = 0;
				// Iterates a HashMap key set, so the order in which tasks are handled is not
				// fixed.
				for (BPMTaskRun taskRun : runTaskBussDataMap.keySet()) {
					// Already removed by an earlier task's OR handling in this batch, so it gets
					// no hook and no next tasks.
					if (orCascadeRunTaskIds.contains(taskRun.getTaskId()))
						continue; // 改任务已经算在其他任务中删除了
					String instance = taskRun.getInstanceId();
					BPMBussData data = runTaskBussDataMap.get(taskRun);
					BPMProcess bpmProcess = data._getExtend().getProcess();
					i++;
					// Whether to cascade is taken from the process of the first task handled in
					// this batch and applied to the whole batch.
					if (i == 1) { // 是否级联只按第一条数据的流程判断
						firstCascadeApprove = bpmProcess.isCascadeApprove();
					}
					BPMHelper bpmHelper = bpmProcess._getExtend().getBpmHelper();
					BPMNode fromNode = ProcessCache.getBPMNode(taskRun.getProcessKey(),taskRun.getNodeFlag());
					OperaTypeAll type = opera == OperaType.DisAgree ? OperaTypeAll.DisAgree: OperaTypeAll.Agree;
					ComplateTaskEntity ce = new ComplateTaskEntity(
							userDepartment, type, taskRun, null, data);
					bpmHelper.toComplateTaskBefore(type, data, fromNode,$map);
					String key = instance + BPMNode.split + taskRun.getNodeFlag();
					Set<String> taskIdSet = sameNodeTaskIdMap.get(key);
					// Several tasks share this node: this one is removed from the set first. Under
					// AND, the rest must still approve. Example: {t1,t2,t3}, approving t1 leaves
					// {t2,t3} and waits; t3 alone later has size 1 and advances.
					if (taskIdSet != null && taskIdSet.size() > 1) {
						taskIdSet.remove(taskRun.getTaskId());// 审批过的任务
						// 合会选择
						if (taskRun.isJuheNodeUserAnd()) {// 会审走这个
							ce = new ComplateTaskEntity(userDepartment,
									OperaTypeAll.HuiHeWaitUser, taskRun, null,
									data);
							System.err.println("进入And内部循环");
							System.err.println("分之业务数据变更：" + data);
							bpmHelper.toComplateTaskAfter(
									OperaTypeAll.HuiHeWaitUser, ce, fromNode,
									$map);
							continue;
						} else {// 会签走下面
							System.err.println("进入OR内部循环剩余的=>>"+taskIdSet);
							orCascadeRunTaskIds.addAll(taskIdSet);
							sameNodeTaskIdMap.remove(key);
							BussTaskPersonDepartment.deleteTasks(bussTaskPerDepMap,instance, taskIdSet);
						}
					}
					// A sorted copy, so nodes where this branch must wait can be removed without
					// changing the cached definition.
					Set<BPMNode> nextNodeSet = new TreeSet<BPMNode>(fromNode.getNextNodeSet()); // 副本：分支等待时要剔除节点
					Iterator<BPMNode> it = nextNodeSet.iterator();
					while (it.hasNext()) {
						BPMNode nextNode = it.next();
						// AND join: after removing this node from the instance's open nodes, any
						// other open node listed in the join's wait set means this branch stops
						// here. Example: B and C lead to J; approving B while C is open waits, and
						// approving C later creates J.
						if (nextNode.isJuheAnd()) { // 若是节点分支
							System.err.println("进入and分支。。。。。。。。。。。。。。。。。。。。。。。。");
							boolean isFenZhiWait = false; // 是否走到分支等待上
							{ // 此代码是为了释放变量集合，所以没有用方法
								Set<String> instanceTaskSet = instanceTaskMap
										.get(instance);
								// The removal persists for the rest of the batch, so a later task
								// of the same instance sees this node as already passed.
								instanceTaskSet.remove(taskRun.getNodeFlag()); // 先删除本身在回来修改
								if (instanceTaskSet.size() > 0) {
									// 分支后面的合会子点会有很多，只要到一个就说明到分支等待上
									Set<String> waitNodeSet = nextNode.getWaitNodeSet();
									
									System.err.println(taskRun.getNodeFlag()+".........>and>......."+nextNode.getjuheNodeSet()+"---and.----"+nextNode.getAllParentSet());
									
									for (String waitNode : waitNodeSet) {
										System.err.println(instance+"==>"+instanceTaskMap+"===>"+instanceTaskSet+">>>>>"+BPMNode.split+waitNode);
										if (instanceTaskSet.contains(waitNode)) {
											isFenZhiWait = true;
											break;
										}
									}
								}
							}
							if (isFenZhiWait) { // 到了分支等待上了
								ce = new ComplateTaskEntity(userDepartment,
										OperaTypeAll.HuiHeWaitNode, taskRun,
										null, data);
								System.err
										.println("分之业务数据变更：" + data);
								bpmHelper.toComplateTaskAfter(
										OperaTypeAll.HuiHeWaitNode,
										ce, fromNode, $map);
								// Removing the join keeps toCreateNextTasks from creating it while
								// another branch is still open.
								it.remove(); // 走到分支等待的剔除掉
								System.err.println(fromNode.getNodeFlag()+">进入分支等待任务。。。。。。。。。。。。。。。="+nextNode.getNodeFlag());
							}
						} else if (nextNode.isJuheOr()) { // 会签的or是删除情况
							System.err.println("进入or分支。。。。。。。。。。。。。。。。。。。。。。。");
							Set<String> huijuNodeSet = nextNode.getjuheNodeSet(); // 是指的可以删除的节点
							System.err.println(taskRun.getNodeFlag()+".........>or>......."+huijuNodeSet);
							if (!StringUtils.isNull(huijuNodeSet)) {
								Set<String> orDeleteNodeSet = new HashSet<String>();// 全部的需要删除的节点
								for (String huijuNode : huijuNodeSet) {
									orDeleteNodeSet.add(huijuNode); // id本身也是要删除的
									BPMNode node = ProcessCache.getBPMNode(taskRun.getProcessKey(), huijuNode);
									if (node != null) {
										orDeleteNodeSet.addAll(node.getAllParentSet());
									}
								}
								// Never removes the approver's own node; its task is closed
								// through runTaskIds instead.
								orDeleteNodeSet.remove(taskRun.getNodeFlag());// 本身节点是不能删除的
								for (String orDeleteNode : orDeleteNodeSet) {
									Set<String> taskIds = sameNodeTaskIdMap_back
											.get(BPMNode.generatorProcessNodeKey(taskRun.getInstanceId(), orDeleteNode));
									// Nodes with no run task for this instance are skipped.
									if (taskIds == null)
										continue;
									orCascadeRunTaskIds.addAll(taskIds);
									BussTaskPersonDepartment.deleteTasks(bussTaskPerDepMap,instance, taskIds);
								}
							}
						}
					}
					// Every successor was removed as a wait; the task is still closed below, but
					// no new task is built from it.
					if (StringUtils.isNull(nextNodeSet)) { // 后面的节点为空
						continue; // 紫色流程线的判断，或着流程是从分支等待过去的
					}
					List<BPMTaskRun> nextTasks = new ArrayList<BPMTaskRun>();
					boolean finsh = toCreateNextTasks(userDepartment, fromNode,
							nextNodeSet, data, time_, taskRunAddList,
							taskHistoryAddList, nextTasks, $map);
					// Reaching an end node: the task id moves to finshTaskId so its history gets
					// the finish status rather than agree or disagree.
					if (finsh) { // 流程结束
						finshDatas.add(data);
						System.err.println("流程审批结束。。。。。。。。。。。。。。。。。。");
						String instanceId = taskRun.getInstanceId();
						finshTaskId.add(taskRun.getTaskId());
						// Dropped so the cascade step does not pick this instance up again.
						bussDataMap.remove(instanceId); // 由于级联的原先的运行任务已经改变，所以下一级的不用考虑
						// 设置流程已经结束状态
						BussTaskPersonDepartment.setProcessFinsh(opera,
								bussTaskPerDepMap, instanceId);
						ce = new ComplateTaskEntity(userDepartment,
								OperaTypeAll.FinshProcess, taskRun, nextTasks,
								data);
						bpmHelper.toComplateTaskAfter( OperaTypeAll.FinshProcess, ce, fromNode, $map);
					} else {
						// Disagree is reported to the hook as DisAgree; every other opera is
						// reported as Agree.
						OperaTypeAll operaTypeAll = opera == OperaType.DisAgree ? OperaTypeAll.DisAgree: OperaTypeAll.Agree;
						ce = new ComplateTaskEntity(userDepartment,operaTypeAll, taskRun, nextTasks, data);
						bpmHelper.toComplateTaskAfter(operaTypeAll,ce, fromNode, $map);
					}
				}
				long t3 = System.currentTimeMillis();
				System.err.println("update过程历史任务he运行1：（" + (t3 - t2) + "）");

				// New tasks are added before the row fields are rebuilt, so each row's
				// pending-task columns list both the remaining and the newly created tasks.
				BussTaskPersonDepartment.addTasks(bussTaskPerDepMap,taskRunAddList);
				long ta = System.currentTimeMillis();
				Print.info("update过程历史任务he运行2：（" + (ta - t3) + "）");
				// 设置业务数据中流程信息
				BussTaskPersonDepartment.setBPMBussDatas(opera, bussDataSet,bussTaskPerDepMap, userName, personName,departmentId, time);
				taskRunService.saveTaskRuns(taskRunAddList);
				taskHistoryService.saveTaskHistorys(taskHistoryAddList);
				// 所有执行完，更新完
				long t4 = System.currentTimeMillis();
				Print.info("update过程历史任务he运行3：（" + (t4 - ta) + "）");

				// 删除运行任务历史
				if (!StringUtils.isNull(orCascadeRunTaskIds)) {
					int historyCount = entitymanager.createNativeQuery("delete from bpm_task_history " + StringUtils.set2String(orCascadeRunTaskIds,"task_id")).executeUpdate();
					Print.info("删除历史数量+" + historyCount);
				}
				// 更新等待任务为完成状态
				orCascadeRunTaskIds.addAll(runTaskIds);
				
				Print.info("orCascadeRunTaskIds>>>>>>" + orCascadeRunTaskIds);
				
				if (!StringUtils.isNull(orCascadeRunTaskIds)) {
					int runCount = entitymanager.createNativeQuery(
							"delete from bpm_task_run "
									+ StringUtils.set2String(
											orCascadeRunTaskIds, "task_id"))
							.executeUpdate();
					Print.info("删除运行数量+" + runCount);
				}

				// Finished-task ids are removed so those histories get only the finish update
				// further down, not the agree/disagree one.
				runTaskIds.removeAll(finshTaskId);
				
				Print.info("runTaskIds>>>>>>>>" + runTaskIds);

				// 更新运行历史
				if (!runTaskIds.isEmpty()) {
					String setStr = " department_id=?,department_name=?, end_time=?,content=?,opera=?,user_name=?,person_name=? ";
					int historyCount = entitymanager.createNativeQuery(
							"update bpm_task_history set  " + setStr
									+ StringUtils.set2String(runTaskIds,
											"task_id"))
							.setParameter(1, departmentId).setParameter(2, departmentName)
							.setParameter(3, time).setParameter(4, content)
							.setParameter(5, opera == OperaType.Agree ? BPMStatus
									.getInstance().agreeStatus() : BPMStatus
									.getInstance().disagreeStatus())
							.setParameter(6, userName).setParameter(7, personName)
							.executeUpdate();
					Print.info("更新历史数量+" + historyCount);
				}
				
				// Histories of tasks that reached an end node get finshStatus(opera), with the
				// same user, department, time and content fields.
				if (!finshTaskId.isEmpty()) { // 结束的待办数据
					Print.info(">>>finshTaskId>>>>>>" + finshTaskId);
					String setStr = " department_id=?,department_name=?, end_time=?,content=?,opera=?,user_name=?,person_name=? ";
					int finshCount = entitymanager.createNativeQuery(
							"update bpm_task_history set  "
									+ setStr
									+ StringUtils.set2String(finshTaskId,
											"task_id"))
							.setParameter(1, departmentId).setParameter(2, departmentName)
							.setParameter(3, time).setParameter(4, content)
							.setParameter(5, BPMStatus.getInstance().finshStatus(opera))
							.setParameter(6, userName).setParameter(7, personName)
							.executeUpdate();
					Print.info("更新完成数量：" + finshCount);
				}
				long t5 = System.currentTimeMillis();
				System.err.println("update过程时间x：（" + (t5 - t4) + "）");
				
				// 保存业务数据
				bPMBussDataService.updateDatas(bussDataSet);
				long t6 = System.currentTimeMillis();
				System.err.println("update过程时间：（" + (t6 - t5) + "）");
				long t7 = System.currentTimeMillis();
				System.err.println("之后时间：（" + (t7 - t6) + "）");
				// Cascade: drops closed tasks from allTasks, appends the new ones and flushes so
				// the nested call's queries see the changes. It repeats while new tasks are auto
				// or held by the same caller.
				if (firstCascadeApprove) { // 级联审批
					Iterator<BPMTaskRun> it = allTasks.iterator();
					while (it.hasNext()) {
						BPMTaskRun task = it.next();
						if (orCascadeRunTaskIds.contains(task.getTaskId())) {
							it.remove();
						}
					}
					allTasks.addAll(taskRunAddList);
					entitymanager.flush(); // 一定要先把保存到数据中，然后再进行级联审批
					continueComplateTasks(allTasks, taskRunAddList, bussDataMap,userDepartment, opera, content);
				}
				long t8 = System.currentTimeMillis();
				System.err.println("继续循环审批时间：（" + (t8 - t1) + "）");
				// Only instances finished in this call are returned; ones finished in a nested
				// cascade are not added.
				return finshDatas;
			}
		});
	}

	/**
	 * Picks the instances whose new tasks are auto or held by the caller and still present in
	 * bussDataMap, then calls the inner complateTasks directly, so operaBefore/operaAfter are not
	 * run again for cascaded steps.
	 */
	private void continueComplateTasks(List<BPMTaskRun> allTasks,Collection<BPMTaskRun> newTasks,Map<String, BPMBussData> bussDataMap, UserDepartment userDepartment,OperaType opera, String content) throws CustomException {
		// With no new tasks or no remaining instances, the cascade stops.
		if (StringUtils.isNull(newTasks) || StringUtils.isNull(bussDataMap)) {
			return;
		}
		Map<String, BPMBussData> dataMap = new HashMap<String, BPMBussData>();
		for (BPMTaskRun task : newTasks) {
			String instanceId = task.getInstanceId();
			if (NodeType.isAuto(task.getNodeType()) || TaskUtils.isTaskAuth(task, userDepartment.getUserName(), userDepartment.getDepartmentId())) {
				BPMBussData data = bussDataMap.get(instanceId);
				// Finished instances were removed from the map, so their new tasks never cascade.
				if (data == null)
					continue;
				dataMap.put(instanceId, data);
			}
		}
		if (!dataMap.isEmpty()) {
			System.err.println("有继续要运行的业务数据量：("+ dataMap.size() + ")");
			complateTasks(allTasks, dataMap.values(), userDepartment, opera,content);
		}
	}

	@Override
	public void saveDraft(String processKey, BPMBussData bussData,final UserDepartment userDepartment) throws CustomException {
		// The single-row overload wraps the row in a list and uses the same path as the collection
		// form.
		if (bussData == null) {
			throw new CustomException("", "业务数据不能为空！");
		}
		List<BPMBussData> bussDataSet = new ArrayList<BPMBussData>();
		bussDataSet.add(bussData);
		saveDraft(processKey, bussDataSet, userDepartment);
	}

	@Override
	public void saveDraft(String processId, Collection<BPMBussData> bussDataSet,UserDepartment userDepartment) throws CustomException {
		// Saves rows as drafts under the highest version of the process, between the
		// saveDraftBefore and saveDraftAfter hooks; no run tasks or histories are written.
		if(StringUtils.isNull(userDepartment)){
			throw new CustomException("", "用户模型不能为空！");
		}
		if(StringUtils.isNull(processId)){
			throw new CustomException("", "启动的流程定义不能为空！");
		}
		if (StringUtils.isNull(bussDataSet)) {
			throw new CustomException("", "业务数据不能为空！");
		}
		BPMProcess bPMprocess = ProcessCache.getMaxProcess(processId);
		// The caller's process argument is replaced by the id of the resolved version, which is
		// the one passed to hooks and stored on the rows.
		processId = bPMprocess.getId(); // 当前的最高版本
		String depId = userDepartment.getDepartmentId();
		String userName = userDepartment.getUserName();
		String personName = userDepartment.getPersonName();
		String depName = userDepartment.getDepartmentName();
		BPMHelper defaultBpmHelper = bPMprocess._getExtend().getBpmHelper();
		defaultBpmHelper.saveDraftBefore(processId, bussDataSet, depId, userName, personName);
		String time = StringUtils.getCurrentTime();
		for (BPMBussData data : bussDataSet) {
			// Existing business ids are kept, so saving a draft again uses the same id.
			if (StringUtils.isNull(data.getBpmBussId())) {
				data.setBpmBussId(BPMUtils.generatorBPMbussId());
			}
			// Previous status is captured before bPMDataDraft changes it.
			data._getExtend().setBpmOldStatus(data.getBpmStatus());
			BPMBussDataUtls.bPMDataDraft(data, processId,
					bPMprocess.getName(), userName, personName, depId, depName,
					time);
		}
		bPMBussDataService.saveDatas(bPMprocess.getTableName(), bussDataSet);
		// Forces the pending inserts or updates to run now, inside the current persistence
		// context, before the draft fields are written again.
		BPMDBManager.get().flush(); //予以执行数据
		// Applied again after the flush with the same arguments, before saveDraftAfter runs.
		for (BPMBussData data : bussDataSet) {
			BPMBussDataUtls.bPMDataDraft(data, processId,
					bPMprocess.getName(), userName, personName, depId, depName,
					time);
		}
		defaultBpmHelper.saveDraftAfter(processId, bussDataSet, depId, userName, personName);
	}

	@Override
	public void backTask(String process, String bussId,
			final String toNodeFlag, UserDepartment userDepartment,
			String content) throws CustomException {
		// Only a row the caller holds a task on can be sent back; null history and task lists make
		// the private form query both.
		if (userDepartment == null) {
			throw new CustomException("", "用户模型不能为空！");
		}
		List<BPMBussData> list = getWaitTasksList(process, userDepartment,bussId);
		if (list == null || list.isEmpty())
			throw new CustomException("", "用户没有能够回退的任务！");
		backTask(list.get(0), toNodeFlag, userDepartment, content, null, null);
	}

	/**
	 * 
	 * @param bussData
	 *            bussDataId对应的业务数据
	 * @param toNodeFlag
	 *            回退节点标识定义
	 * @param userDepartment
	 * @param content_
	 * @param taskHistoryList_
	 *            可回退的历史任务，为空时重新查询
	 * @param allTasks_
	 *            运行任务，为空时重新查询
	 */
	private void backTask(final BPMBussData bussData, final String toNodeFlag,
			final UserDepartment userDepartment, String content_,final List<BPMTaskHistory> taskHistoryList_,List<BPMTaskRun> allTasks_) throws CustomException {
		// Sends the instance back to toNodeFlag. The caller's newest closable run task is marked
		// with the back status. Other run tasks beyond the target are deleted. The target's most
		// recent round of histories is then recreated as new run tasks, each with a fresh task id.
		if (StringUtils.isNull(userDepartment)) {
			throw new CustomException("", "用户模型不能为空！");
		}
		if (StringUtils.isNull(bussData)) {
			throw new CustomException("", "回退的业务数据不能为空！");
		}
		if (StringUtils.isNull(toNodeFlag)) {
			throw new CustomException("", "回退的节点不能为空！");
		}
		if (content_ == null)
			content_ = "";
		final String content = content_;
		// 有可能是自动任务
		final String instanceId = bussData.getBpmInstanceId();
		// Ordered newest first, so the first task passing the check below is the caller's most
		// recent one.
		if(allTasks_ == null){
			allTasks_ = BPMDBManager.get().createQuery("from BPMTaskRun where instanceId=? order by startTime desc ").setParameter(1, instanceId).getResultList();
		}
		if(StringUtils.isNull(allTasks_)){
			throw new CustomException("","当前用户没有运行的任务！");
		}
		final List<BPMTaskRun> allTasks = allTasks_;
		final BPMProcess bpmProcess = bussData._getExtend().getProcess();
		final BPMHelper bpmHelper = bpmProcess._getExtend().getBpmHelper();
		BPMDBManager.execute(new DBexecuteVoid() {
			public void execute(EntityManager entityManager)throws CustomException {
				String departmentId = userDepartment.getDepartmentId();
				String userName = userDepartment.getUserName();
				String personName = userDepartment.getPersonName();
				String processId = bussData.getBpmProcessId();
				// The target must be a node of the row's own process id, which may differ from the
				// highest version.
				final BPMNode toNode = ProcessCache.getBPMNode(processId, toNodeFlag); // 到此节点上
				if(toNode == null){
					throw new CustomException("", "回退节点【"+toNodeFlag+"】不在流程定义【"+processId+"】内！");
				}
				// Returning to a start node uses a separate back status and the BackFirst hook
				// type.
				boolean isStartNode = BPMStatus.getInstance().startNode().equals(toNode.getType());
				String backStatus = BPMStatus.getInstance().backStatus(isStartNode);
				String newTime = StringUtils.getCurrentTime();
				BPMTaskRun oldTaskRun = null;
				for (BPMTaskRun task : allTasks) {
					if (NodeType.isAuto(task.getNodeType()) || TaskUtils.isTaskAuth(task, userName, departmentId)) {
						oldTaskRun = task;
						break;
					}
				}
				// Built from all run tasks before any deletion, then updated as tasks are removed
				// and recreated.
				final Map<String, BussTaskPersonDepartment> bussTaskPerDepMap = BussTaskPersonDepartment.get(allTasks);
				if (oldTaskRun == null) {
					throw new CustomException("", "当前用户没运行任务！");
				}
				BPMNode fromNode = ProcessCache.getBPMNode(processId,oldTaskRun.getNodeFlag());
				final Map<String, Object> $map = new HashMap<String, Object>();
				bpmHelper.toComplateTaskBefore(OperaTypeAll.Back, bussData,fromNode, $map);
				final String oldTaskId = oldTaskRun.getTaskId();
				// backTaskPrev passes the histories it already loaded; otherwise getBackNodes
				// supplies them for the current node.
				List<BPMTaskHistory> taskHistoryList = (!StringUtils.isNull(taskHistoryList_))? taskHistoryList_ : taskHistoryService.getBackNodes(instanceId,oldTaskRun.getNodeFlag());
				System.out.println(taskHistoryList.size()+"size:+++++++++++++++++++"+oldTaskRun.getNodeFlag());
				if(StringUtils.isNull(taskHistoryList)){
					throw new CustomException("","流程没有回退的点");
				}
				List<BPMTaskHistory> newTaskList = new ArrayList<BPMTaskHistory>(); // 发生回退了的历史任务
				BPMTaskHistory toTaskHistory = null; // 到此节点上的历史任务,为了比较相同的时间戳
				// The first history at the target node fixes the start time that identifies the
				// round to recreate.
				for (BPMTaskHistory history : taskHistoryList) {
					System.err.println(oldTaskRun.getNodeFlag()+">>能回退的点："+history.getNodeFlag());
					if (toNodeFlag.equals(history.getNodeFlag())) {
						toTaskHistory = history;
						break;
					}
				}
				if (toTaskHistory == null) {
					throw new CustomException("", "流程不能回退到此节点上！");
				}
				// Without cascade, every history at the target with that same start time is
				// recreated. Example: users u1 and u2 got tasks at N in one step, so both get new
				// tasks; an earlier round at N with a different time does not.
				for (BPMTaskHistory history : taskHistoryList) {
					System.err.println(history.getNodeFlag()+"<<>>>"+ history.getStartTime() + "<<>>>" + toTaskHistory.getStartTime());
					// With cascade back, the node set also includes the join sets of the target's
					// successors that are ancestors of the current node or are the current node,
					// so parallel branches reopen together.
					if (bpmProcess.isCascadeBack()) { //是否级联回退
						// 回退节点的下一节点的and分支的parent【说明，回退节点上有分支，但是没有到分支等待上，
						// 所有还存在cascan节点】，还有就到回退节点上的
						Set<String> juheSet = new HashSet<String>();
						juheSet.add(toNodeFlag);
						Set<BPMNode> nextSet = toNode.getNextNodeSet();
						Set<String> allParentSet = fromNode.getAllParentSet();
						for (BPMNode next : nextSet) {
							System.err.println(history.getTaskId()+"=="+history.getNodeFlag()+"................"+allParentSet+"==="+next.getNodeFlag()+"---"+next.getjuheNodeSet());
							if (allParentSet.contains(next.getNodeFlag())|| next.getNodeFlag().equals(oldTaskRun.getNodeFlag())) {
								if (!StringUtils.isNull(next.getjuheNodeSet())) {
									juheSet.addAll(next.getjuheNodeSet());
								}
							}
						}
						System.err.println(history.getNodeFlag()+"+++juheSet==="+juheSet);
						if (juheSet.contains(history.getNodeFlag())&& history.getStartTime().equals(toTaskHistory.getStartTime())) {
							newTaskList.add(history);
							System.err.println(history.getNodeFlag()+ ">>退出的历史任务cascade："+ history.getTaskId());
						}
					} else {
						System.out.print(toNodeFlag+history.getNodeFlag()+history.getStartTime()+toTaskHistory.getStartTime());
						// 回退节点及以上
						if (toNodeFlag.equals(history.getNodeFlag()) && history.getStartTime().equals(toTaskHistory.getStartTime())) { 
							newTaskList.add(history);
							System.err.println(history.getNodeFlag()+ ">>退出的历史任务："+ history.getTaskId());
						}
					}
				}
				System.err.println("退回的历史任务："+ newTaskList.size());
				
				// 更新历史任务
				entityManager.createQuery("update BPMTaskHistory set content=?,userName=?,personName=?,departmentId=?,departmentName=?,opera=?,endTime=? where taskId=?")
						.setParameter(1, content).setParameter(2, userName)
						.setParameter(3, personName)
						.setParameter(4, departmentId)
						.setParameter(5, userDepartment.getDepartmentName())
						.setParameter(6, backStatus).setParameter(7, newTime)
						.setParameter(8, oldTaskId).executeUpdate();
				// 删除运行历史
				// 删除历史中的循环中的等待旧任务（除了旧任务，那么删除旧任务之前的任务）
				Set<String> lastParentSet = BPMUtils.getBPMNodeLastParent(processId,oldTaskRun.getNodeFlag()); // 之前到的节点
				BussTaskPersonDepartment.deleteTask(bussTaskPerDepMap,instanceId, oldTaskId);
				Set<String> deleteTaskIdSet = new HashSet<String>();
				// If the target directly precedes the current node and has under two successors,
				// only other tasks at the target or the current node are removed. Otherwise every
				// task at the target, at the current node, or at a descendant of the target is
				// removed.
				if (lastParentSet.contains(toNodeFlag)
						&& toNode.getNextNodeSet().size() < 2) {
					for (BPMTaskRun task : allTasks) {
						System.err.println("当前运行的任务节点1："
								+ task.getNodeFlag());
						if (oldTaskId.equals(task.getTaskId()))
							continue; // 排除自己的任务
						if (task.getNodeFlag().equals(toNodeFlag)
								|| task.getNodeFlag().equals(
										oldTaskRun.getNodeFlag())) {
							System.err.println("删除其他的节点任务1："
									+ task.getNodeFlag());
							BussTaskPersonDepartment.deleteTask(
									bussTaskPerDepMap, instanceId,
									task.getTaskId());
							deleteTaskIdSet.add(task.getTaskId());
						}
					}
				} else { // 到了回退过程中
					for (BPMTaskRun task : allTasks) {
						System.err.println("当前运行的任务节点2："
								+ task.getNodeFlag() + "==" + task.getTaskId());
						if (oldTaskId.equals(task.getTaskId()))
							continue; // 排除自己的任务
						BPMNode node = ProcessCache.getBPMNode(processId,
								task.getNodeFlag());
						if (node != null
								&& (node.getAllParentSet().contains(toNodeFlag)
										|| node.getNodeFlag().equals(
												toNodeFlag) || node
										.getNodeFlag().equals(
												oldTaskRun.getNodeFlag()))) {
							System.err.println("删除其他的节点任务2："
									+ task.getNodeFlag());
							BussTaskPersonDepartment.deleteTask(
									bussTaskPerDepMap, instanceId,
									task.getTaskId());
							deleteTaskIdSet.add(task.getTaskId());
						}
					}
				}
				// Histories of the other removed tasks are deleted; the caller's own history was
				// updated above.
				if(!StringUtils.isNull(deleteTaskIdSet)){
					entityManager.createNativeQuery(
							"delete from bpm_task_history "
									+ StringUtils.set2String(deleteTaskIdSet,
											"task_id")).executeUpdate();
				}
				// The caller's task is added last so one statement deletes all removed run rows.
				deleteTaskIdSet.add(oldTaskId); // 最后删除
				entityManager.createNativeQuery(
						"delete from bpm_task_run "
								+ StringUtils.set2String(deleteTaskIdSet,
										"task_id")).executeUpdate();
				System.err.println("newTaskList===" + newTaskList.size());
				List<BPMTaskRun> newRunTaskList = new ArrayList<BPMTaskRun>();
				String currentNodeFlag = oldTaskRun.getNodeFlag();
				for (BPMTaskHistory taskHistory : newTaskList) {
					String newTaskId = BPMUtils.generatorTaskId(); //要重新生成id哦，因为回到里就不同用户审批了
					// A history with no user name has no one to assign the recreated task to, so
					// the whole back fails.
					if(StringUtils.isNull(taskHistory.getUserName())){
						throw new CustomException("","历史任务【"+taskHistory.getTaskId()+"】没有人审过！");
					}
					// The node type comes from the definition of the target node, and each new
					// task's from-node is the current node.
					String toNodeType = ProcessCache.getBPMNode(processId,taskHistory.getNodeFlag()).getType();
					BPMTaskRun backBPMTaskRun = new BPMTaskRun(newTaskId,processId,taskHistory.getInstanceId(),taskHistory.getBussId(),currentNodeFlag, taskHistory.getNodeFlag(),taskHistory.getNodeName(),taskHistory.getJuheNodeProcess(),"", taskHistory.getUserName(),taskHistory.getPersonName(), "", "",newTime,toNodeType);
					// Any task returned to a start node is typed as a start task.
					if(isStartNode){
						backBPMTaskRun.setNodeType(NodeType.start); //是回退到开始节点
					}
					newRunTaskList.add(backBPMTaskRun);
					entityManager.persist(backBPMTaskRun);
					BPMTaskHistory backBPMTaskHistory = new BPMTaskHistory(newTaskId,processId,taskHistory.getInstanceId(), taskHistory.getBussId(),currentNodeFlag, taskHistory.getNodeFlag(),taskHistory.getNodeName(),taskHistory.getJuheNodeProcess(),taskHistory.getUserName(), taskHistory.getPersonName(),"","",newTime);
					entityManager.persist(backBPMTaskHistory);
				}
				BussTaskPersonDepartment.addTasks(bussTaskPerDepMap,newRunTaskList);
				OperaTypeAll operaTypeAll = isStartNode ? OperaTypeAll.BackFirst : OperaTypeAll.Back;
				// Rebuilds the row's pending-task fields from the updated map, then stores the
				// back status.
				BussTaskPersonDepartment.setBPMBussData(OperaType.Back,bussData, bussTaskPerDepMap, userName,personName, departmentId, newTime);
				bussData.setBpmStatus(backStatus);

				bPMBussDataService.updateData(bussData);
				
				bpmHelper.toComplateTaskAfter( operaTypeAll,new ComplateTaskEntity(userDepartment, operaTypeAll, oldTaskRun,newRunTaskList,bussData), fromNode,$map);
			}
		});
	}

	@Override
	public void backTaskPrev(String process, String bussId,UserDepartment userDepartment, String content) throws CustomException {
		if (userDepartment == null) {
			throw new CustomException("", "用户模型不能为空！");
		}
		// list.get(0) is the single row matching bussId; getWaitTasksList has already failed if it
		// was not found.
		List<BPMBussData> list = getWaitTasksList(process, userDepartment,bussId);
		backTaskPrev(list.get(0), userDepartment, content);
	}
	
	private void backTaskPrev(BPMBussData bussData,
			final UserDepartment userDepartment, String content)throws CustomException {
		// Goes back one step: finds the caller's newest closable task, loads its back targets, and
		// uses the first one's node as the target.
		if (StringUtils.isNull(userDepartment)) {
			throw new CustomException("", "用户模型不能为空！");
		}
		if (StringUtils.isNull(bussData)) {
			throw new CustomException("", "回退的bussDataId节点不能为空！");
		}
		// 获取当前用户的任务
		String departmentId = userDepartment.getDepartmentId();
		String userName = userDepartment.getUserName();
		// 有可能是自动任务
		String instanceId = bussData.getBpmInstanceId();
		// Newest first, the same rule backTask applies when it loads tasks itself.
		List<BPMTaskRun> allTasks = BPMDBManager.get().createQuery("from BPMTaskRun where instanceId=? order by startTime desc ").setParameter(1,instanceId).getResultList();
		if(StringUtils.isNull(allTasks)){
			throw new CustomException("", "业务数据运行的任务已经结束！");
		}
		BPMTaskRun oldTaskRun = null;
		for (BPMTaskRun task : allTasks) {
			if (NodeType.isAuto(task.getNodeType()) || TaskUtils.isTaskAuth(task, userName, departmentId)) {
				oldTaskRun = task;
				break;
			}
		}
		if (oldTaskRun == null) {
			throw new CustomException("", "当前用户没运行任务！");
		}
		List<BPMTaskHistory> taskHistoryList = taskHistoryService.getBackNodes(instanceId, oldTaskRun.getNodeFlag()); 
		if (StringUtils.isNull(taskHistoryList)) {
			throw new CustomException("", "流程没有要回退的任务！");
		}
		// What "previous" means comes only from the order in which getBackNodes returns histories.
		String toNodeFlag = taskHistoryList.get(0).getNodeFlag();
		// Passes the loaded histories and tasks so backTask does not query them again.
		backTask(bussData, toNodeFlag, userDepartment, content, taskHistoryList, allTasks);
	}

	@Override
	public void backOwerTask(String process, String bussId,
			final UserDepartment userDepartment, String content_)
			throws CustomException {
		// Withdrawal by the row's owner: the target is always the start node, and the task taken
		// back is the newest run task of the instance whoever holds it. The same deletion rules as
		// backTask then apply.
		if (StringUtils.isNull(userDepartment)) {
			throw new CustomException("", "用户模型不能为空！");
		}
		if (StringUtils.isNull(process)) {
			throw new CustomException("", "流程不能为空！");
		}
		if (StringUtils.isNull(bussId)) {
			throw new CustomException("", "id不能为空！");
		}
		final String departmentId = userDepartment.getDepartmentId();
		final String userName = userDepartment.getUserName();
		final String personName = userDepartment.getPersonName();
		BPMBussData bussData = getBPMBussData(personName, process, bussId);
		// Only the user recorded as the row's owner may withdraw.
		if(!userName.equals(bussData.getBpmOwerUser())){
			throw  new CustomException("","不是用户自己的节点不能撤回！");
		}
		String processId = bussData.getBpmProcessId();
		BPMNode startNode = ProcessCache.getBPMStartNode(processId);
		final String toNodeFlag = startNode.getNodeFlag(); //到开始节点上
		final BPMNode toNode = ProcessCache.getBPMNode(processId, toNodeFlag); // 到此节点上
		if(toNode == null){
			throw new CustomException("", "回退节点【"+toNodeFlag+"】不在流程定义【"+processId+"】内！");
		}
		final String newTime = StringUtils.getCurrentTime();
		final String instanceId = bussData.getBpmInstanceId();
		List<BPMTaskRun> allTasks = BPMDBManager.get().createQuery("from BPMTaskRun where instanceId=? order by startTime desc ").setParameter(1, instanceId).getResultList();
		if(StringUtils.isNull(allTasks)){
			throw new CustomException("","当前用户没有运行的任务！");
		}
		BPMTaskRun oldTaskRun_ = null;
		// Takes the first, that is newest, task without checking who holds it.
		for (BPMTaskRun task : allTasks) {
			oldTaskRun_ = task;
			break;
		}
		final BPMTaskRun oldTaskRun = oldTaskRun_;
		final Map<String, BussTaskPersonDepartment> bussTaskPerDepMap = BussTaskPersonDepartment.get(allTasks);
		if (oldTaskRun == null) {
			throw new CustomException("", "当前用户没运行任务！");
		}
		BPMNode fromNode = ProcessCache.getBPMNode(processId, oldTaskRun.getNodeFlag());
		final Map<String, Object> $map = new HashMap<String, Object>();
		BPMHelper bpmHelper = bussData._getExtend().getProcess()._getExtend().getBpmHelper();
		bpmHelper.toComplateTaskBefore(OperaTypeAll.BackOwer, bussData, fromNode, $map);
		final String oldTaskId = oldTaskRun.getTaskId();
		List<BPMTaskHistory> taskHistoryList = taskHistoryService.getBackNodes(instanceId, oldTaskRun.getNodeFlag());
		BPMTaskHistory toTaskHistory = null;
		// When no back-target histories exist, one is built from the old run task with newTime and
		// used as the target, so a task is still recreated.
		if(!StringUtils.isNull(taskHistoryList)){
			for (BPMTaskHistory history : taskHistoryList) {
				if (toNodeFlag.equals(history.getNodeFlag())) {
					toTaskHistory = history;
					break;
				}
			}	
		}else{
			toTaskHistory = new BPMTaskHistory(oldTaskRun.getTaskId(),processId, oldTaskRun.getInstanceId(),oldTaskRun.getBussId(), toNodeFlag, oldTaskRun.getNodeFlag(),oldTaskRun.getNodeName(),oldTaskRun.getJuheNodeProcess(), oldTaskRun.getUserName(), oldTaskRun.getPersonName(), "","",newTime);
			taskHistoryList.add(toTaskHistory);
		}
		List<BPMTaskHistory> newTaskList = new ArrayList<BPMTaskHistory>(); // 发生回退了的历史任务
		if (toTaskHistory == null) {
			throw new CustomException("", "流程不能回退到此节点上！");
		}
		for (BPMTaskHistory history : taskHistoryList) {
			// Same round rule as backTask: the target node and the target's start time.
			if (toNodeFlag.equals(history.getNodeFlag())&& history.getStartTime().equals(toTaskHistory.getStartTime())) {
				newTaskList.add(history);
				System.err.println(history.getNodeFlag() + ">>退出的历史任务："+ history.getTaskId());
			}
		}
		System.err.println("退回的历史任务：" + newTaskList.size());
		// Withdrawal has its own status, different from both back statuses.
		final String backStatus = BPMStatus.getInstance().backOwerStatus();
		if (content_ == null)
			content_ = "";
		final String content = content_;
		// The writes match backTask: close the old history, delete dependent tasks, recreate start
		// tasks, update the row, and run the after hook.
		BPMDBManager.execute(new DBexecuteVoid() {
			public void execute(EntityManager entityManager)
					throws CustomException {
				// 更新历史任务
				entityManager.createQuery("update BPMTaskHistory set content=?,userName=?,personName=?,departmentId=?,departmentName=?,opera=?,endTime=? where taskId=?")
						.setParameter(1, content).setParameter(2, userName)
						.setParameter(3, personName)
						.setParameter(4, departmentId)
						.setParameter(5, userDepartment.getDepartmentName())
						.setParameter(6, backStatus).setParameter(7, newTime)
						.setParameter(8, oldTaskId).executeUpdate();
				// 删除运行历史
				Set<String> lastParentSet = BPMUtils.getBPMNodeLastParent(
						processId, oldTaskRun.getNodeFlag());// 之前到的节点
				BussTaskPersonDepartment.deleteTask(bussTaskPerDepMap,
						instanceId, oldTaskId);
				Set<String> deleteTaskIdSet = new HashSet<String>();
				// Same choice as in backTask between removing tasks at the target and current node
				// and removing every task downstream of the target.
				if (lastParentSet.contains(toNodeFlag)
						&& toNode.getNextNodeSet().size() < 2) {
					for (BPMTaskRun task : allTasks) {
						System.err.println("当前运行的任务节点1："
								+ task.getNodeFlag());
						if (oldTaskId.equals(task.getTaskId()))
							continue; // 排除自己的任务
						if (task.getNodeFlag().equals(toNodeFlag)
								|| task.getNodeFlag().equals(
										oldTaskRun.getNodeFlag())) {
							System.err.println("删除其他的节点任务1："
									+ task.getNodeFlag());
							BussTaskPersonDepartment.deleteTask(
									bussTaskPerDepMap, instanceId,
									task.getTaskId());
							deleteTaskIdSet.add(task.getTaskId());
						}
					}
				} else { // 到了回退过程中
					for (BPMTaskRun task : allTasks) {
						System.err.println("当前运行的任务节点2："
								+ task.getNodeFlag() + "==" + task.getTaskId());
						if (oldTaskId.equals(task.getTaskId()))
							continue; // 排除自己的任务
						BPMNode node = ProcessCache.getBPMNode(processId,
								task.getNodeFlag());
						if (node != null
								&& (node.getAllParentSet().contains(toNodeFlag)
										|| node.getNodeFlag().equals(
												toNodeFlag) || node
										.getNodeFlag().equals(
												oldTaskRun.getNodeFlag()))) {
							System.err.println("删除其他的节点任务2："
									+ task.getNodeFlag());
							BussTaskPersonDepartment.deleteTask(
									bussTaskPerDepMap, instanceId,
									task.getTaskId());
							deleteTaskIdSet.add(task.getTaskId());
						}
					}
				}
				if (!StringUtils.isNull(deleteTaskIdSet)) {
					entityManager.createNativeQuery(
							"delete from bpm_task_history "
									+ StringUtils.set2String(deleteTaskIdSet,
											"task_id")).executeUpdate();
				}
				deleteTaskIdSet.add(oldTaskId); // 最后删除
				entityManager.createNativeQuery(
						"delete from bpm_task_run "
								+ StringUtils.set2String(deleteTaskIdSet,
										"task_id")).executeUpdate();
				System.err.println("newTaskList===" + newTaskList.size());
				List<BPMTaskRun> newRunTaskList = new ArrayList<BPMTaskRun>();
				String currentNodeFlag = oldTaskRun.getNodeFlag();
				for (BPMTaskHistory taskHistory : newTaskList) {
					String newTaskId = BPMUtils.generatorTaskId(); // 要重新生成id哦，因为回到里就不同用户审批了
					if (StringUtils.isNull(taskHistory.getUserName())) {
						throw new CustomException("", "历史任务【"+ taskHistory.getTaskId() + "】没有人审过！");
					}
					// Every recreated task points at the start node flag and has the start node's
					// type.
					BPMTaskRun backBPMTaskRun = new BPMTaskRun(newTaskId,
							processId, taskHistory.getInstanceId(),
							taskHistory.getBussId(),currentNodeFlag, toNodeFlag, taskHistory.getNodeName(),
							taskHistory.getJuheNodeProcess(), "",taskHistory.getUserName(),taskHistory.getPersonName(),
							"", "", newTime, startNode.getType());
					// The type is set to start explicitly, as in backTask's start-node case.
					backBPMTaskRun.setNodeType(NodeType.start); //都是回到了开始
					newRunTaskList.add(backBPMTaskRun);
					entityManager.persist(backBPMTaskRun);
					BPMTaskHistory backBPMTaskHistory = new BPMTaskHistory(newTaskId, processId, taskHistory.getInstanceId(), taskHistory.getBussId(), currentNodeFlag, toNodeFlag,taskHistory.getNodeName(), taskHistory.getJuheNodeProcess(),taskHistory.getUserName(), taskHistory.getPersonName(), "", "", newTime);
					entityManager.persist(backBPMTaskHistory);
				}
				BussTaskPersonDepartment.addTasks(bussTaskPerDepMap,newRunTaskList);
				BussTaskPersonDepartment.setBPMBussData(OperaType.BackOwer, bussData, bussTaskPerDepMap,userName, personName, departmentId, newTime);
				bussData.setBpmStatus(backStatus);
				bPMBussDataService.updateData(bussData);

				bpmHelper.toComplateTaskAfter(OperaTypeAll.BackOwer,new ComplateTaskEntity(userDepartment, OperaTypeAll.BackOwer,oldTaskRun, newRunTaskList,bussData), fromNode, $map);
			}
		});
	}
	

	/**
	 * Example: values [a,b] give " where <column> in (?,?) " and append a then b to params. An
	 * empty collection gives " in () ", so callers check for empty ids first.
	 */
	private static String whereIn(String column, Collection<?> values, List<Object> params) {
		StringBuilder sb = new StringBuilder(" where ").append(column).append(" in (");
		int n = 0;
		for (Object value : values) {
			// The comma goes before every value except the first.
			if (n++ > 0) {
				sb.append(',');
			}
			sb.append('?');
			params.add(value);
		}
		return sb.append(") ").toString();
	}

	/**
	 * Binds params as positional parameters 1..n in list order, so the list order must match the
	 * order of the ? marks in sql.
	 */
	private static List<Object[]> queryList(String sql, List<Object> params) {
		Query query = BPMDBManager.get().createNativeQuery(sql);
		for (int i = 0; i < params.size(); i++) {
			query.setParameter(i + 1, params.get(i));
		}
		return query.getResultList();
	}

	/**
	 * String.split keeps leading empty strings and drops trailing ones: "-21-asdf-" splits into
	 * "", "21", "asdf", and those three lines are printed.
	 */
	public static void main(String[] args) {
		String aa="-21-asdf-";
		for(int i=0;i<aa.split("-").length;i++){
			System.err.println(aa.split("-")[i]);
		}
	}
}
