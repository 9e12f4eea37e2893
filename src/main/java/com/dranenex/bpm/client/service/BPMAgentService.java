/*
 * Declares the agent-record operations: add and update one record, and delete records by a single
 * id, by user, by agent user, or by a user and agent pair.
 */
package com.dranenex.bpm.client.service;

import com.dranenex.bpm.model.BPMAgent;
import com.dranenex.myqdp.server.utils.exception.CustomException;

public interface BPMAgentService {
	
	public void addAgent(BPMAgent bpmAgent) throws CustomException;
	
    public void updateAgent(BPMAgent agent)throws CustomException ;
	
	public void deleteAgent(String agentId)throws CustomException ;
	
	public void deleteAgentsByUser(String userName)throws CustomException ;
	
	public void deleteAgentsByAgent(String agentUser)throws CustomException ;
	
	public void deleteAgents(String userName,String agentUser)throws CustomException ;
}
