package com.dranenex.bpm.model;

/**
 * 流程节点类型常量
 */
public final class NodeType {

	/** 开始节点 */
	public static final String start = "开始";

	/** 节点审批节点 */
	public static final String node = "node";

	/** 省略审批节点 */
	public static final String auto = "auto";

	/** 结束节点 */
	public static final String end = "完成";

	/**
	 * 开始节点？
	 *
	 * @param nodeType 节点类型
	 * @return 是否开始节点
	 */
	public static boolean isStart(String nodeType) {
		// Start and end constants are Chinese words while node and auto are English; matching is
		// exact and case-sensitive, and null gives false.
		return start.equals(nodeType);
	}

	/**
	 * 结束节点？
	 *
	 * @param nodeType 节点类型
	 * @return 是否结束节点
	 */
	public static boolean isEnd(String nodeType) {
		return end.equals(nodeType);
	}

	/**
	 * 正常节点？
	 *
	 * @param nodeType 节点类型
	 * @return 是否正常节点
	 */
	public static boolean isNode(String nodeType) {
		return node.equals(nodeType);
	}

	/**
	 * 自动节点？
	 *
	 * @param nodeType 节点类型
	 * @return 是否自动节点
	 */
	public static boolean isAuto(String nodeType) {
		return auto.equals(nodeType);
	}
}
