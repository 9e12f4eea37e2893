package com.dranenex.bpm.type;

/**
 * The order of constants gives each ordinal, so a new value belongs at the end.
 */
public enum OperaType {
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
	/**退出*/
	Exit,
	/**
	 * 回复
	 */
	BackOwer
}
