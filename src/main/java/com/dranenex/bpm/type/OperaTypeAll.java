package com.dranenex.bpm.type;

/**
 * Wider than OperaType: it adds process-level events and splits back into Back and BackFirst.
 */
public enum OperaTypeAll {
	/**
	 * 启动
	 */
	StartProcess,
	/**
	 * 会签等候用户
	 */
	HuiHeWaitUser,
	/**
	 * 会签等待节点
	 */
	HuiHeWaitNode,
	/**
	 * 退出
	 */
	ExitProcess,
	/**
	 * 结束整个进程
	 */
	FinshProcess,

	/**
	 * 同意
	 */
	Agree,
	/**
	 * 不同意
	 */
	DisAgree,
	/**
	 * 退回
	 */
	Back,
	/**
	 * 第一节点回退
	 */
	BackFirst,
	/**
	 * 回复退回节点
	 */
	BackOwer
}
