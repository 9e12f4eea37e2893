/*
 * Holds workflow definitions loaded from the database in a static map keyed by process id, and
 * answers lookups on them. loadProcess is the only writer. It sets the shared BPMStatus instance,
 * then queries processes, nodes and arrows for the requested ids, or for all of them. It then
 * links each node to its process and derives sorted target lists, sibling sets, next-node sets,
 * convergence sets and two kinds of ancestor sets. The getters read that map and throw
 * CustomException for an absent id, so a process must be loaded before its nodes or its highest
 * version can be found.
 */
package com.dranenex.bpm.cache;

import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMArrow;
import com.dranenex.bpm.model.BPMHelper;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.BPMProcessExtend;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.bpm.utils.BPMBussDataUtls;
import com.dranenex.bpm.utils.BPMUtils;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.myqdp.server.utils.properties.PropertiesFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Query;

/**
 * 流程定义缓存
 * @className ProcessCache
 */
public class ProcessCache {
	
	/**
	 * Maps process id to its loaded definition. Insertion order comes from the load query's status
	 * desc, version desc ordering, and it decides ties in the max-version lookups.
	 */
	private static final Map<String, BPMProcess> processMap=new LinkedHashMap<String, BPMProcess>();
	
	/**
	 * 获取流程开始节点
	 * @param processId 流程ID
	 * @return
	 * @throws CustomException
	 */
	public static BPMNode getBPMStartNode(String processId) throws CustomException {
		// Throws if the process is not cached, so a load must have happened first.
		BPMProcess process = getProcessException(processId);
		
		Map<String, BPMNode> nodeMap = process._getExtend().getBPMNodeMap();
		
		BPMNode node = null;
		
		// Returns the first node, in the node map's iteration order, whose type equals the start
		// type of the current BPMStatus instance; any later start-type node is never returned.
		for (String key : nodeMap.keySet()) {
			node = nodeMap.get(key);
			if (BPMStatus.getInstance().startNode().equals(node.getType())) {
				return node;
			}
		}
		
		// Reached when no node carries the start type, including a process with no nodes.
		throw new CustomException("", "流程【"+process.getName()+"】没有定义开始节点！");
	}
	
	/**
	 * 获取流程下一节点集合
	 * @param processId 流程ID
	 * @param nodeFlag 节点标识
	 * @return
	 * @throws CustomException
	 */
	public static final Set<BPMNode> getBPMNextNode(String processId, String nodeFlag) throws CustomException {
		
		BPMNode node = getBPMNode(processId, nodeFlag);
		
		// The set is filled by the next-node pass of loadProcess, which adds nothing for
		// finish-type nodes or nodes without a target.
		return node.getNextNodeSet();
	}
	
	/**
	 * 获取流程节点
	 * @param processId 流程ID
	 * @param nodeFlag 节点标识
	 * @return
	 * @throws CustomException
	 */
	public static final BPMNode getBPMNode(String processId, String nodeFlag) throws CustomException {
		// Both arguments are checked before the cache is read, so a blank id gets its own message
		// rather than the "not loaded" one.
		if (StringUtils.isNull(processId)) {
			throw new CustomException("", "流程定义不能为空！");
		}
		if (StringUtils.isNull(nodeFlag)) {
			throw new CustomException("", "流程节点不能为空！");
		}
		
		BPMProcess process = getProcessException(processId);
		
		return process._getExtend().getBPMNode(nodeFlag);
	}
	
	/**
	 * Strict form of getProcess: an unloaded id becomes a CustomException instead of null.
	 */
	public static final BPMProcess getProcessException(String processId) throws CustomException {
		BPMProcess bpmProcess = processMap.get(processId);
		
		if (bpmProcess == null) {
			throw new CustomException("", "流程【"+processId+"】没有装载！");
		}
		
		return bpmProcess;
	}
	
	/**
	 * Returns null when the id is not cached.
	 */
	public static final BPMProcess getProcess(String processId) {
		return processMap.get(processId);
	}
	
	/**
	 * Demonstrates the target-list normalization used in loadProcess. "4, 5 ,2 ,1,3" is split and
	 * trimmed, the TreeSet sorts it to [1, 2, 3, 4, 5], and stripping brackets and spaces prints
	 * 1,2,3,4,5.
	 */
	public static void main(String[] args) {
		String[] ns = "4, 5 ,2 ,1,3".split(",");
		Set<String> nsSet = new TreeSet<String>();
		for (String n : ns) {
			nsSet.add(n.trim());
		}
		
		System.err.println(nsSet.toString().replace("[", "").replace("]", "").replace(" ", ""));
	}
	
	/**
	 * 初始化流程状态实例
	 * @throws CustomException
	 */
	private static void initBPMStatusInstance() throws CustomException {
		// The body runs only while no BPMStatus instance is set, so after one successful call
		// later loads keep that instance.
		BPMStatus bPMStatus = BPMStatus.getInstance();
		if (bPMStatus == null) {
			try {
				// The optional bpmStatus property names a BPMStatus subclass. A null map, a blank
				// value or the base class name leaves bPMStatus null, and the default is installed
				// below.
				Map<String, String> propMap = PropertiesFile.properties2Map("dranenex.bpm");
				
				if (propMap != null) {
					String bpmStatusClass = propMap.get("bpmStatus");
					
					if (!StringUtils.isNull(bpmStatusClass)) {
						if (BPMStatus.class.getName().equals(bpmStatusClass)) {
							//表示使用默认的BPM状态类，不需要实例化自定义类
						} else {
							// Reflective creation needs an accessible no-arg constructor; failures
							// become xx001 exceptions in the catch blocks below.
							Object bpmStatusObject = Class.forName(bpmStatusClass.trim()).newInstance();
							
							if (bpmStatusObject != null) {
								// An object that is not a BPMStatus is dropped without error, and
								// the default instance is used instead.
								if (bpmStatusObject instanceof BPMStatus) {
									bPMStatus = (BPMStatus) bpmStatusObject;
									
									//检查状态类中方法必须实现！
									
									if (StringUtils.isNull(bPMStatus.startNode())) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【startStatus】返回值不能为空！");
									}
									if (StringUtils.isNull(bPMStatus.agreeStatus())) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【agreeStatus】返回值不能为空！");
									}
									if (StringUtils.isNull(bPMStatus.backStatus(true)) || StringUtils.isNull(bPMStatus.backStatus(false))) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【backStatus】返回值不能为空！");
									}
									if (StringUtils.isNull(bPMStatus.disagreeStatus())) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【disagreeStatus】返回值不能为空！");
									}
									if (StringUtils.isNull(bPMStatus.draftStatus())) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【draftStatus】返回值不能为空！");
									}
									if (StringUtils.isNull(bPMStatus.exitStatus())) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【exitStatus】返回值不能为空！");
									}
									if (StringUtils.isNull(bPMStatus.finshNode())) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【finshStatus】返回值不能为空！");
									}
									if (StringUtils.isNull(bPMStatus.finshStatus(OperaType.Agree)) || StringUtils.isNull(bPMStatus.finshStatus(OperaType.DisAgree))) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【finshStatus】返回值不能为空！");
									}
									if (StringUtils.isNull(bPMStatus.waitStatus())) {
										throw new CustomException("xx001", "【"+bpmStatusClass+"】状态类的方法【waitStatus】返回值不能为空！");
									}
								}
							}
						}
					}
				}
			} catch (CustomException e) {
				// Only xx001 errors propagate, and a validation failure skips setInstance, so the
				// next load tries again. Any other CustomException is printed and loading
				// continues.
				e.printStackTrace();
				if ("xx001".equals(e.getKey())) {
					throw e;
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new CustomException("xx001", "状态类不能实例化！"+e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new CustomException("xx001", "状态类不能实例化！"+e);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new CustomException("xx001", "状态类不能实例化！"+e);
			}
			
			// Reached when no custom class was configured or usable; the plain BPMStatus becomes
			// the shared instance.
			if (bPMStatus == null) {
				bPMStatus = new BPMStatus();
			}
			BPMStatus.setInstance(bPMStatus);
			System.err.println("bPMStatus==="+BPMStatus.getInstance());
		}
	}
	
	/**
	 * 获取流程最大版本流程ID
	 * @param process 流程定义或流程Key 
	 * @return
	 * @throws CustomException
	 */
	public static final String getMaxProcessId(String process) throws CustomException {
		if (StringUtils.isNull(process)) {
			throw new CustomException("", "流程不能为空！");
		}
		// A value containing BPMProcess.split is taken as a full process id and returned
		// unchecked, even when it is not cached.
		if (process.contains(BPMProcess.split)) {
			return process;
		}
		
		long t = System.currentTimeMillis();
		
		// -1 means nothing found yet. With strict > a version must exceed -1 to count, and among
		// equal versions the first met in map order wins. Example: if key k has versions 1, 3 and
		// 2 with status ProcessStatus_QD, the id of version 3 is returned.
		int version = -1;
		String processId = null;
		
		for (BPMProcess bpmProcess : processMap.values()) {
			if (process.equals(bpmProcess.getKey1())) {
				// Only processes whose status equals ProcessStatus_QD are candidates; other
				// statuses are ignored even when their version is higher.
				if (BPMStatus.ProcessStatus_QD.equals(bpmProcess.getStatus())) {
					if (bpmProcess.getVersion() > version) {
						version = bpmProcess.getVersion();
						processId = bpmProcess.getId();
					}
				}
			}
		}
		
		// Thrown both for an unknown key and for a key whose processes all have another status.
		if (version == -1) {
			throw new CustomException("", "流程Key【"+process+"】不存在！");
		}
		
		System.err.println("获取最大版本流程耗时间："+"（"+(System.currentTimeMillis()-t)+"）");
		
		return processId;
	}
	
	/**
	 * 获取流程最大版本流程
	 * @param process 流程定义或流程Key 
	 * @return
	 * @throws CustomException
	 */
	public static final BPMProcess getMaxProcess(String process) throws CustomException {
		if (StringUtils.isNull(process)) {
			throw new CustomException("", "流程不能为空！");
		}
		// Unlike getMaxProcessId, a full id here must be cached, or getProcessException throws.
		if (process.contains(BPMProcess.split)) {
			return getProcessException(process);
		}
		
		long t = System.currentTimeMillis();
		
		int version = -1;
		BPMProcess processDef = null;

		// Same selection as getMaxProcessId, but it keeps the definition instead of its id.
		for (BPMProcess bpmProcess : processMap.values()) {
			
			if (process.equals(bpmProcess.getKey1())) {
				if (BPMStatus.ProcessStatus_QD.equals(bpmProcess.getStatus())) {
					if (bpmProcess.getVersion() > version) {
						version = bpmProcess.getVersion();
						processDef = bpmProcess;
					}
				}
			}
		}
		
		if (version == -1) {
			throw new CustomException("", "流程Key【"+process+"】不存在！");
		}
		
		System.err.println("获取最大版本流程耗时间："+"（"+(System.currentTimeMillis()-t)+"）");
		
		return processDef;
	}
	
	/**
	 * 装载流程
	 * 
	 * 原理：
	 * 	通过SQL语句将所需要的数据查询出来，重新组织数据
	 * 
	 * @method loadProcess
	 * @param @param processIds 
	 * @return void
	 * @exception @throws CustomException
	 */
	public static void loadProcess(String... processIds) throws CustomException {
		long t = System.currentTimeMillis();
		
		// The status instance must exist before the start-node and finish-node comparisons that
		// use it.
		initBPMStatusInstance();
		
		// This value is kept only when no ids are given; the loop below replaces it with its own
		// clause from the first id on.
		String where = StringUtils.Array2String(processIds, "id");
		List<String> whereParams = new ArrayList<String>();
		
		if (processIds != null && processIds.length > 0) {
			for (int i = 0; i < processIds.length; i++) {
				String processId = processIds[i];
				String str = null;
				// An id containing the split marker matches exactly, while a bare key matches
				// every version through LIKE on key+split+%. Example: "leave" followed by a full
				// id gives " where id like :pid0 or id=:pid1" with params ["leave"+split+"%", that
				// id].
				if (processId.contains(BPMProcess.split)) {
					str = "id=:pid"+i;
					whereParams.add(processId);
				} else {
					str = "id like :pid"+i;
					whereParams.add(processId + BPMProcess.split + "%");
				}
				
				if (i == 0) {
					where = " where "+str;
				} else {
					where = where + " or " + str;
				}
			}
		}
		
		System.err.println("装载流程定义>>>>>>>>>>>>>>>>："+where);
		
		// The ordering fixes the order in which this load inserts into processMap.
		List<BPMProcess> processList = bindProcessIds(BPMDBManager.get().createQuery("from BPMProcess"+where+" order by status desc,version desc"), whereParams).getResultList();
		System.err.println("processList==="+processList.size());
		// With nothing matched the method returns before the cache is touched, so existing entries
		// stay.
		if (StringUtils.isNull(processList)) {
			return;
		}
		
		//加载={流程节点定义表}
		List<BPMNode> list = bindProcessIds(BPMDBManager.get().createQuery("from "+BPMNode.class.getName()+" where process_id in (" + "select id from "+BPMProcess.class.getName()+where+") "), whereParams).getResultList();
		
		//加载=【箭头定义】，用于记录条件跳转流程定义数据
		List<BPMArrow> arrowList = bindProcessIds(BPMDBManager.get().createQuery("from BPMArrow where processId in (select id from "+BPMProcess.class.getName()+where+") "), whereParams).getResultList();
		
		// Cleared once all three queries have run, before any loaded object is changed below.
		BPMDBManager.get().clear();
		
		// Only entries whose id equals a passed value are removed, and put below replaces every
		// loaded id. With no ids the whole cache is emptied first.
		if (!StringUtils.isNull(processIds)) {
			for (String key : processIds) {
				ProcessCache.processMap.remove(key);
			}
		} else {
			ProcessCache.processMap.clear();
		}
		
		// Each process gets its extend here, before the node loop writes into
		// _getExtend().getBPMNodeMap().
		for (BPMProcess process : processList) {
			
			processMap.put(process.getId(), process);
			
			BPMTableFieldCache.init(process.getTableName());
			initProcessExtend(process);
			BPMUtils.setStartProcessBefore(process);
			BPMUtils.setFinshProcessBefore(process);
			BPMUtils.setStartProcessAfter(process);
			BPMUtils.setFinshProcessAfter(process);
		}
		for (BPMNode p : list) {
			// Nodes were selected with the same where clause as the processes, so each lookup
			// finds a process put above.
			BPMProcess process = processMap.get(p.getProcessId());
			process._getExtend().getBPMNodeMap().put(p.getNodeFlag(), p);
			p.setBpmProcess(process);
		}
		
		
		//同一组兄弟集合
		Map<String, Set<String>> xdNodeMap = new LinkedHashMap<String, Set<String>>();

		//处理条件跳转过程   
		Map<String, Map<String, Map<String, String>>> conditionProcessMap = new HashMap<String, Map<String, Map<String,String>>>();
		
		// Builds processId -> fromNodeFlag -> toNodeFlag -> condition text. A second arrow with
		// the same from and to flags overwrites the first.
		for (BPMArrow arrow : arrowList) {
			
			Map<String, Map<String, String>> fromNodeMap = conditionProcessMap.get(arrow.getProcessId());
			if (fromNodeMap == null) {
				fromNodeMap = new HashMap<String, Map<String, String>>();
				conditionProcessMap.put(arrow.getProcessId(), fromNodeMap);
			}
			
			Map<String, String> toNodeMap = fromNodeMap.get(arrow.getFromNodeFlag());
			if (toNodeMap == null) {
				toNodeMap = new HashMap<String, String>();
				fromNodeMap.put(arrow.getFromNodeFlag(), toNodeMap);
			}
			
			toNodeMap.put(arrow.getToNodeFlag(), arrow.getConditionProcess());
		}
		
		for (BPMNode p : list) {
			
			//初始化节点变量
			BPMUtils.setBPMNodeConidtionData(p);
			
			Map<String, Map<String, String>> tempMap = conditionProcessMap.get(p.getProcessId());
			if (tempMap != null) {
				// A node with no outgoing arrow passes null here.
				BPMUtils.setBPMNodeConidtionProcess(p, tempMap.get(p.getNodeFlag()));
			}
			
			BPMUtils.setBPMNodeComplateTaskBefore(p);
			BPMUtils.setBPMNodeComplateTaskAfter(p);
			
			String processId = p.getProcessId().trim();
			String nextNode = p.getToNodeFlag();
			
			if (StringUtils.isNull(nextNode)) {
				continue;
			}
			
			// Full-width commas and both kinds of semicolon become commas. Only lists holding a
			// comma are rewritten: "n3， n1;n3" becomes "n3, n1,n3", and the TreeSet plus space
			// removal stores "n1,n3".
			nextNode = nextNode.replace("，", ",").replace(";", ",").replace("；", ",").trim();
			
			// A single target keeps its raw toNodeFlag and gets no sibling set.
			if (nextNode.contains(",")) {
				String[] ns = nextNode.split(",");
				Set<String> nsSet = new TreeSet<String>();
				Set<String> tempSet = new TreeSet<String>();
				for (String n : ns) {
					n = n.trim();
					tempSet.add(n);
					nsSet.add(n);
				}
				p.setToNodeFlag(nsSet.toString().replace("[", "").replace("]", "").replace(" ", "").trim());
				for (String n : ns) {
					// Every target in the list maps to the same set object, so siblings share one
					// set. A target named in two lists keeps the set of the node handled last.
					xdNodeMap.put(processId+BPMNode.split+n.trim(), tempSet);
				}
			}
		}
		
		System.err.println("同一组兄弟集合："+xdNodeMap);
		
		for (String processIdNodeFlag : xdNodeMap.keySet()) {
			// Part 0 of the key is the process id, part 1 the node flag.
			String processId = processIdNodeFlag.split(BPMNode.split)[0];
			
			Set<String> set = xdNodeMap.get(processIdNodeFlag);
			
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				
				String node = it.next();
				
				// A flag with no node in the process is skipped.
				BPMNode p = processMap.get(processId)._getExtend().getBPMNodeMap().get(node);
				
				if (p != null) {
					//使用集合而不是使用string存储，防止出现重复书写的情况，例： {节点1，节点2，节点2，节点2}
					p.setXiongDiNodeSet(set);
				}
			}
			
		}
		
		//处理下一节点集合===
		Map<String, Set<String>> nextBPMNodeMap = new HashMap<String, Set<String>>();
		// Finish-type nodes are skipped below, so their targets become neither next nodes nor
		// convergence sources.
		String nodeEndType = BPMStatus.getInstance().finshNode().trim();
		for (BPMNode node : list) {
			String sss = node.getToNodeFlag();
			if (StringUtils.isNull(sss)) {
				continue;
			}
			if (nodeEndType.equals((node.getType()+"").trim())) {
				continue;
			}
			// A single target also passes through split and yields one flag.
			String[] ss = sss.split(",");
			System.err.println(node.getProcessId()+"_"+node.getNodeFlag()+"下一个节点0==="+sss);
			for (String s : ss) {
				if (StringUtils.isNull(s)) {
					continue;
				}
				
				// An unknown target adds no next node but is still recorded as a convergence
				// source below.
				BPMNode nextNode = processMap.get(node.getProcessId())._getExtend().getBPMNode(s);
				System.err.println(node.getProcessId()+ BPMNode.split +s + "+++++++++++++"+nextNode);
				if (nextNode != null) {
					node.getNextNodeSet().add(nextNode);
				}
				
				//缓存汇聚节点
				Set<String> nodes = nextBPMNodeMap.get(node.getProcessId() + BPMNode.split + s);
				if (nodes == null) {
					nodes = new TreeSet<String>();
					nextBPMNodeMap.put(node.getProcessId() + BPMNode.split + s, nodes);
				}
				nodes.add(node.getNodeFlag());
			}
		}
		
		//缓存汇聚节点===
		System.err.println("nextBPMNodeMap=1="+nextBPMNodeMap);
		for (String hjKey : nextBPMNodeMap.keySet()) {
			Set<String> hjSet = nextBPMNodeMap.get(hjKey);
			// A target with one source is not a convergence node. Example: n1 and n2 both listing
			// n3 give the n3 key mapped to {n1,n2}, which becomes n3's juheNodeSet.
			if (hjSet.size()<=1) {
				continue;
			}
			
			String[] ss = hjKey.split(BPMNode.split);
			BPMNode p = processMap.get(ss[0])._getExtend().getBPMNode(ss[1]);
			
			if (p != null) {
				p.setjuheNodeSet(hjSet);
			}
		}
		
		//后项集合
		Map<String, Map<String, Set<String>>> houQianMapMap=new HashMap<String, Map<String,Set<String>>>();
		
		// Every node receives two sets, each copied into a new TreeSet: all transitive
		// predecessors, and the predecessors that getBPMNodeLastParent counts exactly once.
		for (BPMNode p : list) {
			
			//后项集合
			Map<String, Set<String>> houQianMap=houQianMapMap.get(p.getProcessId());
			// Predecessor maps are built once per process and reused for each of its nodes.
			if (houQianMap == null) {
				houQianMap = getHouQianMap(p.getProcessId());
				houQianMapMap.put(p.getProcessId(), houQianMap);
			}
			
			//缓存所有父节点
			p.setAllParentSet(new TreeSet<String>(getBPMNodeAllParent(p.getProcessId(), p.getNodeFlag())));
			
			//缓存分支最后父节点
			p.setLastFenZhiParentSet(new TreeSet<String>(getBPMNodeLastParent(p.getProcessId(), p.getNodeFlag(), houQianMap)));
		}
		
		System.err.println("processMap-------------："+processMap);
		
		System.err.println("装在流程定义耗时：("+(System.currentTimeMillis()-t)+")");
	}
	
	/**
	 * Binds pid0..pidN-1 in list order, matching the names built in loadProcess. One list serves
	 * all three queries because each embeds the same where clause, and with no ids nothing is
	 * bound.
	 */
	private static Query bindProcessIds(Query query, List<String> params) {
		for (int i = 0; i < params.size(); i++) {
			query.setParameter("pid"+i, params.get(i));
		}
		return query;
	}
	
	private static void initProcessExtend(BPMProcess process) throws CustomException {
		BPMHelper bHelper = null;
		// The helper class is optional; without one, a null helper is passed to BPMProcessExtend.
		if (!StringUtils.isNull(process.getBpmHelper())) {
			try {
				bHelper = (BPMHelper) Class.forName(process.getBpmHelper()).newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new CustomException("", "流程【"+process.getId()+"】的BPMHelper【"+process.getBpmHelper()+"】不能实例化！"+e);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new CustomException("", "流程【"+process.getId()+"】的BPMHelper【"+process.getBpmHelper()+"】不能实例化！"+e);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new CustomException("", "流程【"+process.getId()+"】的BPMHelper【"+process.getBpmHelper()+"】不能实例化！"+e);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CustomException("", "流程【"+process.getId()+"】的BPMHelper【"+process.getBpmHelper()+"】不能实例化！"+e);
			}
		}
		
		try {
			process.setExtend(new BPMProcessExtend(bHelper, process));
			// Runs only after the extend is set on the process.
			BPMBussDataUtls.setBPMTableField(process);
		} catch (CustomException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * 获取后项集合
	 * @method getHouQianMap
	 * @param @param processId
	 * @param @return
	 * @param @throws CustomException 
	 * @return Map<String,Set<String>>
	 * @exception
	 */
	private static Map<String, Set<String>> getHouQianMap(String processId) throws CustomException {
		// Each target flag maps to the sorted flags of the nodes whose toNodeFlag lists it. Unlike
		// the next-node pass in loadProcess, finish-type nodes are included. Example: n1->n2,
		// n2->n4 and n3->n4 give {n2:[n1], n4:[n2,n3]}.
		Map<String, BPMNode> nodeMap = getProcessException(processId)._getExtend().getBPMNodeMap();
		Map<String, Set<String>> houQianMap = new LinkedHashMap<String, Set<String>>();
		for (String key : nodeMap.keySet()) {
			BPMNode node = nodeMap.get(key);
			
			String next = node.getToNodeFlag();
			if (StringUtils.isNull(next)) {
				continue;
			}
			String[] ss = next.split(",");
			
			for (String s : ss) {
				// Empty pieces, as in "a,,b", are skipped.
				if (StringUtils.isNull(s)) {
					continue;
				}
				
				Set<String> nFlagSet = houQianMap.get(s);
				if (nFlagSet == null) {
					nFlagSet = new TreeSet<>();
					houQianMap.put(s, nFlagSet);
				}
				nFlagSet.add(node.getNodeFlag());
			}
		}
		return houQianMap;
	}
	
	/**
	 * 获取所有父节点集合
	 * @method getBPMNodeAllParent
	 * @param @param processId
	 * @param @param nodeFlag
	 * @param @return
	 * @param @throws CustomException 
	 * @return Set<String>
	 * @exception
	 */
	private static Set<String> getBPMNodeAllParent(String processId, String nodeFlag) throws CustomException {
		// Builds its own predecessor map instead of using the one cached by loadProcess.
		Map<String, Set<String>> houQianMap = getHouQianMap(processId);
		Set<String> allSet=new TreeSet<>();
		Set<String> parentSet = houQianMap.get(nodeFlag);
		
		System.err.println(nodeFlag+">processId==>>"+processId);
		// With the predecessor example above, allSet for n4 ends as {n1,n2,n3}.
		diGui(parentSet, allSet, houQianMap);
		
		return allSet;
	}
	
	private static void diGui(Set<String> parentSet, Set<String> allSet, Map<String, Set<String>> houQianMap) {
		// parentSet is reassigned inside the for loop, but the for keeps iterating the original
		// set. The while then re-checks the last assigned set, whose members the recursive call
		// has already added, so that pass assigns null and stops.
		while (!StringUtils.isNull(parentSet)) {
			for (String parent : parentSet) {
				// a parent already in the set is not walked again, so a loop back ends
				parentSet  = allSet.add(parent) ? houQianMap.get(parent) : null;
				
				diGui(parentSet, allSet, houQianMap);
			}
			
		}
	}
	
	/**
	 * 获取流程父节点集合，如果有分支的话仅记录最后的分支
	 * @method getBPMNodeLastParent
	 * @param @param processId
	 * @param @param nodeFlag
	 * @param @return
	 * @param @throws CustomException 
	 * @return Set<String>
	 * @exception
	 */
	private static Set<String> getBPMNodeLastParent(String processId, String nodeFlag, Map<String, Set<String>> houQianMap) throws CustomException {
		// Counts how often each ancestor is reached while walking up from nodeFlag.
		Map<String, Integer> allMap = new LinkedHashMap<String, Integer>();
		
		Set<String> parentSet = houQianMap.get(nodeFlag);
		
		diGui1(parentSet, allMap, houQianMap);
		
		Iterator<String> it = allMap.keySet().iterator();
		while (it.hasNext()) {
			Integer count = allMap.get(it.next());
			
			// Keeps only ancestors counted exactly once. Example: with n1->n2, n1->n3, n2->n4 and
			// n3->n4, walking from n4 counts n2 and n3 once, while n1 is reached through both and
			// ends above 1, so the result is {n2,n3}.
			if (count > 1) {
				it.remove();
			}
		}
		
		// Returns a key-set view of the map; loadProcess copies it into a TreeSet.
		return allMap.keySet();
	}
	
	private static void diGui1(Set<String> parentSet, Map<String, Integer> allMap, Map<String, Set<String>> houQianMap) {
		// As in diGui, the while re-runs on the set last assigned in the for loop, and that pass
		// raises the counts of those parents again.
		while (!StringUtils.isNull(parentSet)) {
			for (String parent : parentSet) {
				Integer count = allMap.get(parent);
				// First visit of this parent.
				if (count == null) {
					count = 0;
				}
				allMap.put(parent, count+1);
				// every ancestor of a parent counted twice is counted twice too: walking on, or round a loop, changes no result
				parentSet  = count < 2 ? houQianMap.get(parent) : null;
				
				diGui1(parentSet, allMap, houQianMap);
			}
		}
	}
	
}
