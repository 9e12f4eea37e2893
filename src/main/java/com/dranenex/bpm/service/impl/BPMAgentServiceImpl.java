/*
 * Manages task-delegation (agent) records. Each change is first written to the bpm_agent table
 * inside a BPMDBManager.execute callback, and then mirrored into the in-memory AgentCache. If the
 * database call throws, the cache line is not reached and the cache is left as it was. Deletes run
 * native SQL by id, by user_name, by agent_user or by both columns, and each adjusts the cache to
 * match. Null or empty keys are rejected with a CustomException before any database work.
 */
package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.cache.AgentCache;
import com.dranenex.bpm.client.service.BPMAgentService;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMAgent;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class BPMAgentServiceImpl implements BPMAgentService {

	/**
	 * Package-private, so only classes in this package can create instances.
	 */
	BPMAgentServiceImpl() {
	}

	public void addAgent(BPMAgent agent) throws CustomException {
		if (agent == null) {
			throw new CustomException("", "任务代理不能为空！");
		}
		// The entity is persisted before the cache is updated, so a failed insert leaves no cache
		// entry behind.
		BPMDBManager.execute(new DBexecuteVoid() {

			public void execute(EntityManager manager) throws CustomException {
				manager.persist(agent);
			}
		});
		AgentCache.addAgent(agent);
	}

	public void updateAgent(BPMAgent agent)
			throws CustomException {
		if (agent == null) {
			throw new CustomException("", "任务代理不能为空！");
		}
		if (StringUtils.isNull(agent.getId())) {
			throw new CustomException("", "修改的代理任务Id不能为空！");
		}
		// merge writes the caller's state onto the row with the same id; the id is checked above
		// so the update always targets a named row.
		BPMDBManager.execute(new DBexecuteVoid() {

			public void execute(EntityManager manager) throws CustomException {
				manager.merge(agent);
			}
		});
		AgentCache.updateAgent(agent);
	}

	public void deleteAgent(final String agentId)
			throws CustomException {
		if (StringUtils.isNull(agentId)) {
			throw new CustomException("", "代理Id不能为空！");
		}
		BPMDBManager
				.execute(new DBexecuteVoid() {
					public void execute(EntityManager manager)
							throws CustomException {
						manager.createNativeQuery("delete from bpm_agent where id=?").setParameter(1, agentId).executeUpdate();
					}
				});
		// The cache is keyed by agent user, so a single id cannot be looked up directly and every
		// list is scanned. Lists left empty are dropped through the iterator, which is how a key
		// can be removed during iteration.
		Map<String, List<BPMAgent>> map = AgentCache.gets();
		List<BPMAgent> agents;
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			String agentUser = it.next();
			agents = map.get(agentUser);
			if (agents == null)
				continue;
			agents.removeIf(agent -> agentId.equals(agent.getId()));
			if (agents.isEmpty())
				it.remove();
		}
	}

	public void deleteAgentsByUser(final String userName)
			throws CustomException {
		if (StringUtils.isNull(userName)) {
			throw new CustomException("", "代理userName不能为空！");
		}
		BPMDBManager
				.execute(new DBexecuteVoid() {
					public void execute(EntityManager manager)
							throws CustomException {
						manager.createNativeQuery(
								"delete from bpm_agent where user_name=?")
								.setParameter(1, userName).executeUpdate();
					}
				});
		AgentCache.removeAgentsByUser(userName);
	}

	public void deleteAgentsByAgent(final String agentUser)
			throws CustomException {
		if (StringUtils.isNull(agentUser)) {
			throw new CustomException("", "代理agentUser不能为空！");
		}
		BPMDBManager
				.execute(new DBexecuteVoid() {
					public void execute(EntityManager manager)
							throws CustomException {
						manager.createNativeQuery(
								"delete from bpm_agent where agent_user=?")
								.setParameter(1, agentUser).executeUpdate();
					}
				});
		AgentCache.removeAgentsByAgent(agentUser);
	}

	public void deleteAgents(final String userName, final String agentUser)
			throws CustomException {
		if (StringUtils.isNull(userName)) {
			throw new CustomException("", "代理userName不能为空！");
		}
		if (StringUtils.isNull(agentUser)) {
			throw new CustomException("", "代理agentUser不能为空！");
		}
		BPMDBManager
				.execute(new DBexecuteVoid() {
					public void execute(EntityManager manager)
							throws CustomException {
						manager.createNativeQuery(
								"delete from bpm_agent where user_name=? and agent_user=?")
								.setParameter(1, userName)
								.setParameter(2, agentUser)
								.executeUpdate();
					}
				});
		// Only the agentUser's list is touched, and entries whose delegating user equals userName
		// are removed. Unlike deleteAgent, a list emptied here stays in the cache.
		List<BPMAgent> list = AgentCache.getAgents(agentUser);
		if (list != null) {
			list.removeIf(agent -> userName.equals(agent.getUserName()));
		}
	}

}
