/*
 * Contract with one execute method that gets the operation type, the completed-task result, the
 * business data, the node and an extra map, and may throw CustomException.
 */
package com.dranenex.bpm.script.custom;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.service.ComplateTaskEntity;
import com.dranenex.bpm.type.OperaTypeAll;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Map;

public interface StartProcessAfter {

	void execute(OperaTypeAll operaType, ComplateTaskEntity completeTask, BPMBussData data, BPMNode node, Map<String, Object> otherData) throws CustomException;
}
