/*
 * Supplies the fixed Chinese labels for node types and approval states through a shared instance
 * that must be registered with setInstance, since getInstance returns null until then. The final
 * check methods compare stored values against labels produced by the overridable methods, so a
 * subclass that changes a label also changes what those checks accept.
 */
package com.dranenex.bpm.type;

import com.dranenex.myqdp.server.utils.exception.CustomException;

public class BPMStatus {
	static private BPMStatus instance = null;
	static public final String ProcessStatus_JY = "禁用";
	static public final String ProcessStatus_YX = "运行";
	static public final String ProcessStatus_QD = "启动";
	
	public static BPMStatus getInstance() {
		return instance;
	}

	public static void setInstance(BPMStatus bpmStatus) {
		instance = bpmStatus;
	}

	/**
	 * 流程-开始节点
	 * 
	 * @return
	 */
	public String startNode() {
		return "开始";
	}

	/**
	 * 流程-结束节点
	 * 
	 * @return
	 */
	public String finshNode() {
		return "完成";
	}
	
	/**
	 * 流程-草稿状态
	 * @return
	 */
	public String draftStatus(){
		return "草稿";
	}
	
	/**
	 * 流程-待审状态 等候类型
	 * 
	 * @return
	 */
	public String waitStatus() {
		return "待审";
	}

	/**
	 * 审批-同意
	 * 
	 * @return
	 */
	public String agreeStatus() {
		return "同意";
	}

	/**
	 * 审批-不同意
	 * 
	 * @return
	 */
	public String disagreeStatus() {
		return "不同意";
	}

	/**
	 * 操作-退回
	 * @param isStartNode 是否第一节点回退
	 * 
	 * @return
	 */
	public String backStatus(boolean isStartNode) {
		if(isStartNode)
			return "回退(开)";
		
		return "回退";
	}

	/**
	 * 操作-退出
	 * 
	 * @return
	 */
	public String exitStatus() {
		return "退出";
	}

	
	/**
	 * 操作-撤回
	 * 
	 * @return
	 */
	public String backOwerStatus() {
		return "撤回";
	}
	
	
	/**
	 * 完成状态
	 * 
	 * @return
	 */
	public String finshStatus(OperaType operaType) {
		// Any type other than Agree, including Back or Exit, yields the disagree label; for Agree
		// the result is "同意(完)".
		return (operaType==OperaType.Agree?agreeStatus():disagreeStatus()) + "(完)";
	}

	/**
	 * 检测是否回退操作
	 * 
	 * @param dbOpera
	 * @return
	 */
	final public boolean isBack(String dbOpera) {
		if (backStatus(true).equals(dbOpera)
				|| backStatus(false).equals(dbOpera)) {
			return true;
		}
		return false;
	}

	/**
	 * 检测是否完成状态
	 * 
	 * @param dbOpera
	 * @return null-不是 true-同意 false-不同意
	 */
	final public Boolean isFinshNode(String dbOpera) {

		// Three-valued result: null means the value matches neither completion label, which
		// includes a null input, since equals with null returns false.
		if (finshStatus(OperaType.Agree).equals(dbOpera)) {
			return true;
		} else if (finshStatus(OperaType.DisAgree).equals(dbOpera)) {
			return false;
		}

		return null;
	}

	/**
	 * 检测是否完成状态
	 * 
	 * @param dbOpera
	 * @return
	 */
	final public boolean isFinshNodeAgree(String dbOpera) throws CustomException {

		if (finshStatus(OperaType.Agree).equals(dbOpera)) {
			return true;
		} else if (finshStatus(OperaType.DisAgree).equals(dbOpera)) {
			return false;
		}
		// Unlike isFinshNode, a value that is not a completion label raises an error instead of
		// returning null.
		throw new CustomException("", "不是完成状态 ！");
	}
}
