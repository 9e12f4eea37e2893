/*
 * Contract whose execute returns a boolean for the current node, a next condition node, the
 * business data and an extra map.
 */
package com.dranenex.bpm.script.custom;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Map;

public interface ConditionDataPiPei {

	boolean execute(BPMNode currentNode, BPMNode nextCondition, BPMBussData data, Map<String, Object> otherData) throws CustomException;
}
