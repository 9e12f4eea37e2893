/*
 * Decides whether a user may act on a running task, first by direct ownership and then by an agent
 * rule. The agent rule comes from AgentCache entries listed under the user.
 */
package com.dranenex.bpm.utils;

import com.dranenex.bpm.cache.AgentCache;
import com.dranenex.bpm.model.BPMAgent;
import com.dranenex.bpm.model.BPMTaskRun;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.List;

public class TaskUtils {

	/**
	 * Either match is enough: the same user name or the same department id. A null argument skips
	 * its own check.
	 */
	private static boolean isMySelfTask( BPMTaskRun task, String userName, String departmentId ){
		
		if( task == null ) return false;
		
		if(
			( userName != null && userName.equals( task.getUserName() )) ||
			( departmentId != null && departmentId.equals( task.getDepartmentId() )) 
		){
				return true;
		}
		return false;
	}
	
	/**
	 * Ownership is checked first, so AgentCache is read only when that check fails.
	 */
	public static boolean isTaskAuth( BPMTaskRun task, String userName, String departmentId ) throws CustomException{
		boolean auth = isMySelfTask( task, userName, departmentId );
		if( auth ) return true;
		
		return isAgentTask( task, userName );
	}
	
	/***
	 * 
	 * 判断当前用户是否 是 该任务的代理人
	 * 
	 * @param task
	 * @param userName
	 * @return
	 * @throws CustomException
	 */
	private static boolean isAgentTask( BPMTaskRun task, String userName ) throws CustomException{
		if( StringUtils.isNull( userName ) || task == null ){
			return false;
		}
		List<BPMAgent> agents = AgentCache.getAgents( userName );
		if( agents == null ){
			return false;
		}
		// An entry grants access only when all of these hold. It passes timeValidate, and its user
		// name equals the task's user. Its process key is empty, equal to the task's, or a prefix
		// before ":" (agent "leave" matches task "leave:3"). Its node flag is empty or equal to
		// the task's. A null task process key is compared as the text "null".
		for( BPMAgent agent : agents ){
			if(
				agent.timeValidate() && 
				agent.getUserName().equals( task.getUserName() ) &&
				(
					StringUtils.isNull( agent.getProcessKey() ) ||
					// 判断 process key 是否一致
					(task.getProcessKey() +"").equals( agent.getProcessKey() ) ||
					(task.getProcessKey()+"").startsWith( agent.getProcessKey() + ":" )
				) &&
				( StringUtils.isNull( agent.getNodeFlag() ) || agent.getNodeFlag().equals( task.getNodeFlag() ) )	
			){
				return true;
			}
		}
		return false;
		
	}
	
}
