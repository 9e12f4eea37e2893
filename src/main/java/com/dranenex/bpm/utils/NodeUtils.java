/*
 * Tests process nodes for being the end node by comparing their type with the completion label of
 * the registered BPMStatus instance.
 */
package com.dranenex.bpm.utils;

import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Iterator;
import java.util.Set;

public class NodeUtils {
	/**
	 * 是否是结束节点
	 * @param node
	 * @return
	 * @throws CustomException
	 */
	public final static boolean isBPMEndNode(BPMNode node) throws CustomException {

		// Appending "" turns a null type into the text "null", so it compares unequal instead of
		// failing; the BPMStatus instance must already be set.
		if (BPMStatus.getInstance().finshNode().equals((node.getType()+"").trim())) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * 是否下一个节点是结束节点
	 * @param node
	 * @return
	 * @throws CustomException
	 */
	public final static boolean isBPMNext2EndNode(BPMNode node) throws CustomException {

		
		Set<BPMNode> set = node.getNextNodeSet();
		// Stops at the first end node found; an empty set gives false.
		for(Iterator<BPMNode> it = set.iterator(); it.hasNext(); ) {
			BPMNode nextNode = it.next();
			if(isBPMEndNode(nextNode))
				return true;
		}
		
		return false;
	}
}
