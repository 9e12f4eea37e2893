/*
 * Maps one node of a process graph to the bpm_node table through JPA. Persisted columns hold the
 * node flag, assignee, layout position, aggregation mode, condition text and script names.
 * Transient fields hold runtime state filled after loading: parsed condition and completion
 * scripts, graph sets of parents and aggregation flags, next nodes and the owning BPMProcess.
 * BPMHelper reads the condition map, data condition and completion scripts from here when deciding
 * and completing transitions. Nodes sort by nodeFlag, and the static builders join two keys with
 * "-&&-".
 */
package com.dranenex.bpm.model;

import com.dranenex.bpm.script.custom.ComplateTaskAfter;
import com.dranenex.bpm.script.custom.ComplateTaskBefore;
import com.dranenex.bpm.script.custom.ConditionDataPiPei;
import com.dranenex.bpm.script.custom.ConditionProcessPiPei;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

/**
 * 
 * <b>功能描述：BPMN标准:节点  </b><br/>
 *
 */
@Entity
@Table(name = "bpm_node")
public class BPMNode implements Comparable<BPMNode>{
	
	/**
	 * Separator placed between the two parts by both key builders below.
	 */
	@Transient
	public static String split = "-&&-"; 
	@Transient
	public static String split_and = "&"; 
	@Transient
	public static String split_or = "-"; 
	
	/**
	 * Example: flags "n1" and "n2" give "n1-&&-n2"; a null flag is appended as the text "null".
	 */
	public static String generatorCondtionProcessKey(String fromNodeFlag,
			String toNodeFlag) {

		return new StringBuilder().append(fromNodeFlag).append(split).append(toNodeFlag).toString();
	}
	/**
	 * Example: process "p1" and flag "n3" give "p1-&&-n3".
	 */
	public static String generatorProcessNodeKey(String process,
			String nodeFlag) {
		return new StringBuilder().append(process).append(split).append(nodeFlag).toString();
	}
	
	
	
	
	
	 /**
	  * The primary key is filled on insert by Hibernate's "uuid" generator strategy.
	  */
	 @Id
	    @GenericGenerator(name = "hibernate-uuid", strategy = "uuid")
	    @GeneratedValue(generator = "hibernate-uuid")
	    private String id;
	 
	 
	 @Column(name = "process_id", nullable = false)
	 private String processId;
	 
	 

	    /**
	     * Holds this node's own flag despite the column name; unique=true makes a flag unique
	     * across the whole table, not just within one process.
	     */
	    @Column(name = "from_node_flag", unique = true, nullable = false)
	    private String nodeFlag;
	     
	    @Column(name = "name", nullable = false)
	    private  String name;
	 
	   
	    @Column(name = "department_id")
	    private String departmentId;
	    @Column(name = "department_name")
	    private String departmentName;
	    @Column(name = "user_name")
	    private String userName;
	    @Column(name = "person_name")
	    private  String personName;
	    
	    @Column(name = "to_node_flag")
	    private  String toNodeFlag;
	   
	    
	    
	    private String type = NodeType.node;
	   
	 
	    /**
	     * Aggregation mode defaults to "and"; isJuheAnd and isJuheOr compare it trimmed and
	     * case-insensitively.
	     */
	    @Column(name = "JUHE_NODE_PROCESS")
	    private  String juheNodeProcess = "and";
	    @Column(name = "JUHE_NODE_user")
	    private  String juheNodeUser = "";// 多个聚合节点中指定处理人
	 
	  
	    /**
	     * Persisted condition text; the parsed ConditionDataPiPei is kept separately in the
	     * transient field below.
	     */
	    @Column(name = "condition_data")
	    private  String conditionData = "";
	    @Transient
	    private  ConditionDataPiPei conditionDataPiPei;
	 
	  
	    @Column(name = "CONDITION_PROCESS_REMARK")
	    private  String conditionProcessRemark;
	 
	   
	    @Column(name = "position_x")
	    private  int positionX = -1;
	 
	   
	    @Column(name = "position_y")
	    private  int positionY = -1;
	 
	    /**
	     * Persisted script names; the runtime objects BPMHelper runs are held in
	     * complateTaskBeforeObj and complateTaskAfterObj.
	     */
	    @Column(name = "complate_task_before")
	    private  String complateTaskBefore;
	 
	    @Column(name = "complate_task_after")
	    private  String complateTaskAfter;
	 
	   
	    @Transient
	    private Set<String> xiongDiNodeSet;
	    @Transient
	    private Set<String> juheNodeSet;
	    /**
	     * BPMNode overrides neither equals nor hashCode, so this set tells nodes apart by
	     * identity.
	     */
	    @Transient
	    private  Set<BPMNode> nextNodeSet = new HashSet<>();
	 
	    /**
	     * Stores parent flags as strings in a TreeSet, which keeps them sorted and removes
	     * duplicates.
	     */
	    @Transient
	    private  TreeSet<String> allParentSet = new TreeSet<>();// 所有父亲节点
	 
	    @Transient
	    private  TreeSet<String> lastFenZhiParentSet = new TreeSet<>();// 所有最后分支-父亲节点
	   
	    /**
	     * 不可以持久化
	     */
	    @Transient
	    private  boolean useConditionDB = false;
	    /**
	     * Keyed by target node flag and kept in insertion order; stays empty unless a map is
	     * installed through the setter.
	     */
	    @Transient
	    private  Map<String, ConditionProcessPiPei> conditionProcessPiPeiMap = new LinkedHashMap<>();
	    @Transient
	    private ComplateTaskBefore complateTaskBeforeObj ;
	    @Transient
	    private ComplateTaskAfter complateTaskAfterObj ;
	    
	    
	    /**
	     * The owning process must be set before getProcessBussClass is called or hook lookups such
	     * as getBpmProcess()._getExtend() are made.
	     */
	    @Transient
		private BPMProcess bpmProcess;

		public Set<BPMNode> getNextNodeSet() {
	        return nextNodeSet;
	    }
	    /**
	     * Returns the live map, so changes by callers affect later condition lookups.
	     */
	    public final Map<String, ConditionProcessPiPei> getConditionProcessPiPeiMap() {
	        return conditionProcessPiPeiMap;
	    }
	    
	    
	    
	    
	    
	    public BPMProcess getBpmProcess() {
			return bpmProcess;
		}
		public void setBpmProcess(BPMProcess bpmProcess) {
			this.bpmProcess = bpmProcess;
		}
	    /**
	     * Returns null when no condition script is registered for that target, which BPMHelper
	     * treats as a pass.
	     */
	    public final ConditionProcessPiPei getConditionProcessPiPeiMap(String toNodeFlag) {
	        return conditionProcessPiPeiMap.get(toNodeFlag);
	    }
	    public void setConditionProcessPiPeiMap(Map<String, ConditionProcessPiPei> conditionProcessPiPeiMap) {
	    	// A map that StringUtils.isNull rejects leaves the current map and flag unchanged; an
	    	// accepted map also sets useConditionDB to true, and nothing here sets it back.
	    	if(!StringUtils.isNull(conditionProcessPiPeiMap)){
	    		this.conditionProcessPiPeiMap = conditionProcessPiPeiMap;
	        this.useConditionDB = true;
	    	}
	    }

	    public String getJuheNodeUser() {
	        return juheNodeUser;
	    }
	    
	    public void setJuheNodeUser(String juheNodeUser) {
	        this.juheNodeUser = juheNodeUser;
	    }

	    /**
	     * xiongDiNodeSet is read only by toString in this class.
	     */
	    public void setXiongDiNodeSet(Set<String> xiongDiNodeSet) {
	        this.xiongDiNodeSet = xiongDiNodeSet;
	    }
	    public Set<String> getjuheNodeSet() {
	        return juheNodeSet;
	    }

	    public void setjuheNodeSet(Set<String> juheNodeSet) {
	        this.juheNodeSet = juheNodeSet;
	    }

	   


	    public String getConditionProcessRemark() {
			return conditionProcessRemark;
		}
		public void setConditionProcessRemark(String conditionProcessRemark) {
			this.conditionProcessRemark = conditionProcessRemark;
		}
		public String getId() {
		        return id;
		    }

		    public void setId(String id) {
		        this.id = id;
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

		    public String getPersonName() {
		        return personName;
		    }
		    public String getJuheNodeProcess() {
		        return juheNodeProcess;
		    }

		    public void setJuheNodeProcess(String juheNodeProcess) {
		        this.juheNodeProcess = juheNodeProcess;
		    }
		    public void setPersonName(String personName) {
		        this.personName = personName;
		    }

		    public String getToNodeFlag() {
		        return toNodeFlag;
		    }
		    public void setToNodeFlag(String toNodeFlag) {
		        this.toNodeFlag = toNodeFlag;
		    }
		    public String getProcessId() {
		        // Appending to a StringBuilder turns a null id into the text "null" rather than
		        // null; " p1 " returns "p1".
		        return new StringBuilder().append(processId).toString().trim();
		    }
		    public void setProcessId(String processId) {
		        this.processId = processId;
		    }

		    public boolean isJuheAnd() {
		        // Needs at least two aggregation flags. Example: {"a","b"} with juheNodeProcess "
		        // AND " gives true, while a single flag or a null set gives false whatever the
		        // mode.
		        if (juheNodeSet != null && juheNodeSet.size() > 1
		                && "and".equalsIgnoreCase(new StringBuilder().append(juheNodeProcess).toString().trim())) {
		            return true;
		        }
		        return false;
		    }

		    public boolean isJuheOr() {
		        if (juheNodeSet != null && juheNodeSet.size() > 1
		                && "or".equalsIgnoreCase(new StringBuilder().append(juheNodeProcess).toString().trim())) {
		            return true;
		        }
		        return false;
		    }

		    public String getType() {
				return type;
			}
			public void setType(String type) {
				this.type = type;
			}
			public String getName() {
		        return name;
		    }

		    public void setName(String name) {
		        this.name = name;
		    }

		    @Override
		    public String toString() {
		        // Diagnostic text listing the flag, sibling set, aggregation set and last branch
		        // parents.
		        return new StringBuilder().append(nodeFlag).append("兄弟：").append(xiongDiNodeSet).append(";聚合：").append(juheNodeSet).append(";=最后父亲：").append(lastFenZhiParentSet).toString();
		    }

		    /**
		     * Returns "" for nodes that fail both checks, including ones with fewer than two
		     * aggregation flags.
		     */
		    public String getJuheNodeType() {
		        if (isJuheAnd()) {
		            return "and";
		        } else if (isJuheOr()) {
		            return "or";
		        }
		        return "";
		    }

		    public TreeSet<String> getAllParentSet() {
		        return allParentSet;
		    }

		    public void setAllParentSet(TreeSet<String> allParentSet) {
		        this.allParentSet = allParentSet;
		    }

		    public String getConditionData() {
		        return conditionData;
		    }

		    public void setConditionData(String conditionData) {
		        this.conditionData = conditionData;
		    }

		    
		    public TreeSet<String> getLastFenZhiParentSet() {
		        return lastFenZhiParentSet;
		    }

		    public void setLastFenZhiParentSet(TreeSet<String> lastFenZhiParentSet) {
		        this.lastFenZhiParentSet = lastFenZhiParentSet;
		    }

		    /**
		     * Builds a new sorted set on each call from the union of aggregation flags and all
		     * parent flags; a flag found in both appears once.
		     */
		    public  Set<String> getWaitNodeSet() {
		        Set<String> waitNodeSet = new TreeSet<>();
		        if (!StringUtils.isNull(this.getjuheNodeSet())) {
		            waitNodeSet.addAll(this.getjuheNodeSet());
		        }
		        if (!StringUtils.isNull(this.getAllParentSet())) {
		            waitNodeSet.addAll(this.getAllParentSet());
		        }
		        return waitNodeSet;
		    }

		   

		    /**
		     * Matches by flag strings, not object identity; returns false if either node is null
		     * or either flag fails StringUtils.isNull.
		     */
		    public static boolean isEqualsNode(BPMNode $fromNode, BPMNode $toNode, String fromNodeFlag, String toNodeFlag) {
		        if ($fromNode == null || $toNode == null||StringUtils.isNull(fromNodeFlag) || StringUtils.isNull(toNodeFlag)) {
		            return false;
		        }
		        if (fromNodeFlag.equals($fromNode.getNodeFlag()) && toNodeFlag.equals($toNode.getNodeFlag())) {
		            return true;
		        }
		        return false;
		    }

		    /**
		     * Standalone timing check of String.split: ";asdf;aa;" yields "", "asdf", "aa",
		     * keeping the leading empty element and dropping the trailing one.
		     */
		    public static void main(String[] args) throws CustomException {
		    	long t = System.currentTimeMillis();
		    	String s = ";asdf;aa;";
		    	for(String ss : s.split(";")){
		    		System.err.println(">>"+ss);
		    	}
		    	System.err.println("==="+(System.currentTimeMillis()-t));
		    }

	public ConditionDataPiPei getConditionDataPiPei() {
		return conditionDataPiPei;
	}
	public void setConditionDataPiPei(ConditionDataPiPei conditionDataPiPei) {
		this.conditionDataPiPei = conditionDataPiPei;
	}
	public int getPositionX() {
		return positionX;
	}
	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}
	public int getPositionY() {
		return positionY;
	}
	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}
	public boolean isUseConditionDB() {
		return useConditionDB;
	}
	public void setUseConditionDB(boolean useConditionDB) {
		this.useConditionDB = useConditionDB;
	}
	@Override
	public int compareTo( BPMNode o) {
		// Orders nodes by flag text, so both flags must be non-null for sorted collections of
		// nodes.
		return this.nodeFlag.compareTo(o.nodeFlag);
	}
	
	/**
	 * Both node-kind checks fetch the BPMStatus singleton and compare its value with type, so a
	 * null type simply gives false.
	 */
	public final boolean isStartNode() throws CustomException{
		return BPMStatus.getInstance().startNode().equals(type);
	}
	public final boolean isFinshNode() throws CustomException{
		return BPMStatus.getInstance().finshNode().equals(type);
	}
	
	public ComplateTaskBefore getComplateTaskBeforeObj() {
		return complateTaskBeforeObj;
	}
	public void setComplateTaskBeforeObj(ComplateTaskBefore complateTaskBeforeObj) {
		this.complateTaskBeforeObj = complateTaskBeforeObj;
	}
	public ComplateTaskAfter getComplateTaskAfterObj() {
		return complateTaskAfterObj;
	}
	public void setComplateTaskAfterObj(ComplateTaskAfter complateTaskAfterObj) {
		this.complateTaskAfterObj = complateTaskAfterObj;
	}
	public String getComplateTaskBefore() {
		return complateTaskBefore;
	}
	public void setComplateTaskBefore(String complateTaskBefore) {
		this.complateTaskBefore = complateTaskBefore;
	}
	public String getComplateTaskAfter() {
		return complateTaskAfter;
	}
	public void setComplateTaskAfter(String complateTaskAfter) {
		this.complateTaskAfter = complateTaskAfter;
	}

	/**
	 * Reads through bpmProcess, so the owning process must already be set.
	 */
	public String getProcessBussClass() {
		return bpmProcess.getProcessBussClass();
	}

}
