/*
 * Supplies the default hooks that the workflow engine calls around node transitions: transition
 * condition checks, before and after task completion, draft saving and operation start and end.
 * Each final "to..." method chooses between a script object held by the node or the process
 * extension and an overridable method here. Those overridable methods do nothing or return true,
 * so a subclass changes behaviour by overriding them. On the before side, the start hook runs
 * first, then the finish-before hook, then the node step. On the after side, the node step runs
 * first, then the start-after and finish-after hooks.
 */
package com.dranenex.bpm.model;

import com.dranenex.bpm.script.custom.ComplateTaskAfter;
import com.dranenex.bpm.script.custom.ComplateTaskBefore;
import com.dranenex.bpm.script.custom.ConditionDataPiPei;
import com.dranenex.bpm.script.custom.ConditionProcessPiPei;
import com.dranenex.bpm.script.custom.FinshProcessAfter;
import com.dranenex.bpm.script.custom.FinshProcessBefore;
import com.dranenex.bpm.script.custom.StartProcessAfter;
import com.dranenex.bpm.script.custom.StartProcessBefore;
import com.dranenex.bpm.service.ComplateTaskEntity;
import com.dranenex.bpm.type.OperaTypeAll;
import com.dranenex.bpm.utils.NodeUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * <b>功能描述：自定义bpm流程操作</b><br/>
 */
public class BPMHelper {
	/**
	 * Shared default helper. It holds no state, and BPMProcessExtend falls back to it when it is
	 * built with a null helper.
	 */
	public static final BPMHelper instance = new BPMHelper();	
	/**
	 * @param $fromNode 起始节点
	 * @param $toNode 到达节点
	 * @param ud 当前操作者身份节点
	 * @param $data 当前业务数据
	 * @param $map 公共扩展字段
	 * @return
	 * boolean 处理结果，true：可以流转，false:不能流转
	 */
	public boolean piPeiConditionProcess(BPMNode $fromNode, BPMNode $toNode,
			 UserDepartment ud, BPMBussData $data, Map<String, Object> $map) throws CustomException {
		// Default permits every transition; toPiPeiConditionProcess reaches this only when the
		// source node has no database condition map.
		return true;
	}
	/**
	 * <p>describe 流程数据控制 匹配<br/></p>
	 * <p>@param fromNode 出发节点</p>
	 * <p>@param toNode   到达节点</p>
	 * <p>@param $ud 当前操作节点的身份 </p>
	 * <p>@param data    业务数据 </p>
	 * <p>@param $map    公共扩展字段</p>
	 *
	 * <p>@return boolean 处理结果，true：可以流转，false:不能流转</p>
	 * @throws CustomException
	 */
	public final boolean toPiPeiConditionProcess(BPMNode fromNode, BPMNode toNode,
			  UserDepartment $ud, BPMBussData data, Map<String, Object> $map) throws CustomException {
		// Starts true, so a database-configured node with no condition entry for this target flag
		// still lets the flow pass.
		boolean faw = true;

		// useConditionDB becomes true through BPMNode.setConditionProcessPiPeiMap, and the map is
		// keyed by the target node's flag.
		if (fromNode.isUseConditionDB()) {
			ConditionProcessPiPei pipei = fromNode.getConditionProcessPiPeiMap(toNode.getNodeFlag());
			if (pipei != null) {
				// Writes the from and to flags plus the matched condition script to stderr for
				// tracing.
				System.err.println(""+fromNode.getNodeFlag()+">>>>>>"+toNode.getNodeFlag()+">>>>>>数据库验证>>>>>>>>>---" + pipei);
				faw = pipei.execute(fromNode, toNode, $ud, data, $map);
			}
		} else {
			System.err.println(""+fromNode.getNodeFlag()+">>>>>>"+toNode.getNodeFlag()+">>>>>>重写代码验证>>>>>>>>>---");
			// Without a database map the decision goes to the overridable method, which by default
			// returns true.
			faw = this.piPeiConditionProcess(fromNode, toNode, $ud, data, $map);
		}

		return faw;

	}
	/**
	 * Data-level check: uses the source node's single ConditionDataPiPei whatever the target is,
	 * and passes when none is set.
	 */
	public boolean piPeiConditionData(BPMNode fromNode, BPMNode toNode, BPMBussData data, Map<String, Object> $map) throws CustomException {

		boolean faw = true;

		ConditionDataPiPei pipei = fromNode.getConditionDataPiPei();
		
		if (pipei != null) {
			faw = pipei.execute(fromNode, toNode, data, $map);
		}
		return faw;

	}
	/**
	 * <p>describe 初始化等待任务节点的处理人身份<br/></p>
	 * <p>@param isStart    操作类型（开始流程、提交业务：true=发起提交，false=审批提交）</p>
	 * <p>@param nodeUserDepartment    流程提交人的默认身份</p>
	 * <p>@param fromNode  出发节点</p>
	 * <p>@param toNode  即将流转的节点</p>
	 * <p>@param data    业务数据 </p>
	 * void 
	 * @throws CustomException
	 */
	public void initWaitTaskUserDepartment(boolean isStart, UserDepartment nodeUserDepartment,BPMNode fromNode,BPMNode toNode, BPMBussData data) throws CustomException {
	}
	/**
	 * <p>describe 流转之前实现<br/></p>
	 * <p>@param $operaTypeAll
	 * <p>@param $data
	 * <p>@param $node
	 * <p>@param $map
	 * void 
	 * @throws CustomException
	 */
	public void complateTaskBefore(final OperaTypeAll $operaTypeAll,final BPMBussData $data,final BPMNode $node, Map<String, Object> $map) throws CustomException {}
	
	public final void toComplateTaskBefore(final OperaTypeAll $operaTypeAll,final BPMBussData $data,final BPMNode $node, Map<String, Object> $map) throws CustomException {
		// The process-level start hook runs only for StartProcess operations and before any
		// node-level step.
		if ($operaTypeAll == OperaTypeAll.StartProcess) {
			StartProcessBefore start = $node.getBpmProcess()._getExtend().getStartProcessBeforeObj();
			if (start != null) {
				start.execute( $operaTypeAll, $node, $data, $map);
			}

		}

		// The finish-before hook is chosen by the node's position (NodeUtils reports the next node
		// is the end), not by the operation type.
		if (NodeUtils.isBPMNext2EndNode($node)) {
			FinshProcessBefore finsh = $node.getBpmProcess()._getExtend().getFinshProcessBeforeObj();
			if (finsh != null) {
				finsh.execute( $operaTypeAll, $node, $data, $map);
			}
		}
		// 流转节点
		ComplateTaskBefore opera = $node.getComplateTaskBeforeObj();
		// The node script and the overridable complateTaskBefore exclude each other: when a node
		// script exists, the subclass method is not called.
		if (opera != null) {
			opera.execute($operaTypeAll,$node, $data, $map);
		} else {
			complateTaskBefore($operaTypeAll,$data,$node, $map);
		}
	}
	
	/**
	 * Default after-completion step does nothing; it runs only when the node has no
	 * ComplateTaskAfter script.
	 */
	public void complateTaskAfter(final OperaTypeAll $operaTypeAll, final ComplateTaskEntity $en,final BPMNode $node, Map<String, Object> $map) throws CustomException {}
	
	public final void toComplateTaskAfter(final OperaTypeAll $operaTypeAll, final ComplateTaskEntity $en,final BPMNode $node, Map<String, Object> $map) throws CustomException {
		// The node-level step runs before the process-level start and finish hooks, so those hooks
		// see its effects; $en must be non-null because its data is read for each script.
		ComplateTaskAfter opera = $node.getComplateTaskAfterObj();
		if (opera != null) {
			opera.execute($operaTypeAll, $en, $en.getData(), $node, $map);
		} else {
			complateTaskAfter($operaTypeAll, $en, $node, $map);
		}
		if ($operaTypeAll == OperaTypeAll.StartProcess) {
			 StartProcessAfter start = $node.getBpmProcess()._getExtend().getStartProcessAfterObj();
			if(start!=null){
				start.execute( $operaTypeAll, $en, $en.getData(), $node, $map);
			}
		}

		// Unlike the before side, the finish-after hook is chosen by operation type FinshProcess
		// rather than by node position.
		if ($operaTypeAll == OperaTypeAll.FinshProcess) {
			FinshProcessAfter finsh = $node.getBpmProcess()._getExtend().getFinshProcessAfterObj();
			if(finsh!=null){
				finsh.execute( $operaTypeAll, $en, $en.getData(), $node, $map);
			}
		}
	}
	
	/**
	 * Draft hooks do nothing by default; a subclass overrides them to act around draft saving.
	 */
	public void saveDraftBefore(final String processKey,final Collection<BPMBussData> bussDataSet,final String depId, final String userName,final String personName) throws CustomException {}
	public void saveDraftAfter(final String processKey,final Collection<BPMBussData> bussDataSet,final String depId, final String userName,final String personName) throws CustomException {}
	
	/**
	 * <p>describe 操作前处理<br/></p>
	 * <p>@param operaTypeAll    操作类型(开始流程、结束流程、发起提交、流程审批)</p>
	 * <p>@param bussDataSet   </p>
	 * <p>@return boolean</p>
	 * @throws CustomException
	 */
	public boolean operaBefore(final OperaTypeAll operaTypeAll,final Collection<BPMBussData> bussDataSet) throws CustomException {
		// The default never vetoes an operation; a subclass returns false to block it.
		return true;
	}
	/**
	 * <p>describe 提交后处理<br/></p>
	 * <p>@param operaTypeAll    操作类型(开始流程、结束流程、发起提交、流程审批)</p>
	 * <p>@param bussDataSet   被关联处理的数据信息</p>
	 * <p>@param finshDatas void 
	 * @throws CustomException
	 */
	public void operaAfter(final OperaTypeAll operaTypeAll,final Collection<BPMBussData> bussDataSet,final Set<BPMBussData> finshDatas) throws CustomException {
	}

}
