/*
 * Contract with one execute method that gets the operation type, the node, the business data and
 * an extra map, and may throw CustomException.
 */
package com.dranenex.bpm.script.custom;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.type.OperaTypeAll;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Map;

public interface FinshProcessBefore {
	void execute(OperaTypeAll operaType, BPMNode node, BPMBussData data, Map<String, Object> otherData) throws CustomException;
}
