/*
 * JUnit tests of delegation. Agents of user boss, or of chief, see and complete boss's tasks,
 * limited by end date, process key, full process id or node flag. The tests also cover rows loaded
 * directly from bpm_agent at start-up, updated agents, combined own and delegated lists, and the
 * four delete forms. define saves three definitions once and caches the engine, list and agent
 * services in static fields that every test uses. Every test starts its own instances and uses
 * agent names of its own, because the agent cache and database are shared across tests.
 */
package com.dranenex.bpm;

import static com.dranenex.bpm.BPMTestSupport.node;
import static com.dranenex.bpm.BPMTestSupport.process;
import static com.dranenex.bpm.BPMTestSupport.row;
import static com.dranenex.bpm.BPMTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.bpm.cache.AgentCache;
import com.dranenex.bpm.client.service.BPMAgentService;
import com.dranenex.bpm.client.service.BPMBussDataService;
import com.dranenex.bpm.client.service.BPMEngineService;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMAgent;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.service.BPMBussDataQueryParam;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.bpm.utils.BPMInit;
import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Delegated lists, agents seeing and completing a delegator's tasks, deleting agents.
 * boss approves agt (two nodes) and agx; mixed approves agm.
 */
public class AgentTest {

	/**
	 * Set once in define and shared by all tests; null before it runs.
	 */
	static BPMEngineService engine;

	static BPMBussDataService lists;

	static BPMAgentService agents;

	@BeforeClass
	public static void define() throws CustomException {
		BPMTestSupport.table("t_agt", "title");
		// In agt, boss approves two nodes in a row, so one instance gives an agent two steps; in
		// agx, boss approves one node; in agm, the user mixed approves the node, giving that user
		// tasks of its own.
		BPMTestSupport.save(process("agt", "t_agt"), node("agt_start", NodeType.start, "agt_n1", null), node("agt_n1", NodeType.node, "agt_n2", "boss"),
				node("agt_n2", NodeType.node, "agt_end", "boss"), node("agt_end", NodeType.end, null, null));
		BPMTestSupport.save(process("agx", "t_agt"), node("agx_start", NodeType.start, "agx_n", null), node("agx_n", NodeType.node, "agx_end", "boss"),
				node("agx_end", NodeType.end, null, null));
		BPMTestSupport.save(process("agm", "t_agt"), node("agm_start", NodeType.start, "agm_n", null), node("agm_n", NodeType.node, "agm_end", "mixed"),
				node("agm_end", NodeType.end, null, null));
		engine = BPMServiceManager.getEngineService();
		lists = BPMServiceManager.getBussDataService();
		agents = BPMServiceManager.getAgentService();
	}

	/**
	 * Starts as aowner in department d0 and returns the business id that startProcess wrote into
	 * the data object.
	 */
	static String start(String process) throws CustomException {
		BPMBussData data = new BPMBussData();
		engine.startProcess(process, data, user("aowner", "d0"));
		return data.getBpmBussId();
	}

	static BPMAgent agent(String agentUser, String processKey, String nodeFlag, String endTime) throws CustomException {
		// Every agent created here acts for boss; the agent's person name is its account in upper
		// case, and endTime goes in the sixth place.
		BPMAgent agent = new BPMAgent("boss", "BOSS", agentUser, agentUser.toUpperCase(), null, endTime, processKey, nodeFlag);
		agents.addAgent(agent);
		return agent;
	}

	/** the delegated rows the agent sees, by id, with their agent flag */
	static Map<String, Integer> delegated(String agentUser) throws CustomException {
		// Agent lists are read from t_agt, the table all three processes share.
		return ids(lists.getAgentTaskList(new BPMBussDataQueryParam("t_agt", agentUser)));
	}

	static Map<String, Integer> ids(QueryResult<BPMBussData> result) {
		Map<String, Integer> ids = new HashMap<String, Integer>();
		for (BPMBussData data : result.getResultList()) {
			// The row's agent flag must match the raw "agent" value, with a missing value counting
			// as 0.
			assertEquals(data.getAgent(), data.get("agent") == null ? 0 : data.get("agent"));
			// If the same id appeared twice, the later row's flag would replace the earlier one.
			ids.put(data.getBpmBussId(), data.getAgent());
		}
		return ids;
	}

	/**
	 * Any CustomException becomes false, so a refused completion and any other engine error give
	 * the same result.
	 */
	static boolean completes(String process, String agentUser, String bussId) throws CustomException {
		try {
			engine.complateTasks(process, user(agentUser, "d_" + agentUser), OperaType.Agree, "for boss", bussId);
			return true;
		} catch (CustomException e) {
			return false;
		}
	}

	static String waitingAt(String bussId) throws CustomException {
		String perTask = row("t_agt", bussId).getBpmPerTask();
		// Takes the text after the last ':' and drops the final character; a value ending in
		// ":agt_n2," gives agt_n2.
		return perTask.substring(perTask.lastIndexOf(':') + 1, perTask.length() - 1);
	}

	@Test
	public void anAgentSeesAndCompletesTheDelegatorsTasksUntilLimitedToANode() throws Exception {
		// With no process, node or date limit, deputy sees the first instance with flag 1,
		// completes node agt_n1 for boss, and is recorded in bpmPart as DEPUTY.
		BPMAgent agent = agent("deputy", null, null, null);
		String first = start("agt");
		assertEquals(Integer.valueOf(1), delegated("deputy").get(first));
		assertTrue(completes("agt", "deputy", first));
		assertEquals("agt_n2", waitingAt(first));
		assertTrue(row("t_agt", first).getBpmPart().endsWith(",DEPUTY,"));

		// Narrowing the agent to agt_n2 keeps the first instance, now at agt_n2, and hides the new
		// one at agt_n1; deputy's completion of the second is refused, and the first finishes.
		agent.setNodeFlag("agt_n2");
		agents.updateAgent(agent);
		String second = start("agt");
		assertTrue(delegated("deputy").containsKey(first));
		assertFalse(delegated("deputy").containsKey(second));
		assertFalse(completes("agt", "deputy", second));
		assertTrue(completes("agt", "deputy", first));
		assertEquals("同意(完)", row("t_agt", first).getBpmStatus());
	}

	@Test
	public void agentsLimitedByDateProcessKeyOrDefinition() throws Exception {
		String agt = start("agt");
		String agx = start("agx");
		// An end date of 2000-01-01 shows no delegated rows and refuses completion.
		agent("late", null, null, "2000-01-01");
		assertTrue(delegated("late").isEmpty());
		assertFalse(completes("agt", "late", agt));

		// A bare key "agx" admits agx instances only.
		agent("keyed", "agx", null, null);
		assertFalse(delegated("keyed").containsKey(agt));
		assertFalse(completes("agt", "keyed", agt));
		assertTrue(delegated("keyed").containsKey(agx));
		assertTrue(completes("agx", "keyed", agx));

		// A full id "agt:1" admits only that definition's instances, so a fresh agx instance stays
		// hidden.
		agent("versioned", "agt:1", null, null);
		assertFalse(delegated("versioned").containsKey(start("agx")));
		assertTrue(delegated("versioned").containsKey(agt));
		assertTrue(completes("agt", "versioned", agt));
	}

	@Test
	public void storedAgentsAreLoadedAtStartUpWithTheirLimits() throws Exception {
		// Rows persisted straight into bpm_agent are not cached until BPMInit.initProcess reloads,
		// hence the null before the reload.
		BPMDBManager.execute((EntityManager em) -> {
			em.persist(new BPMAgent("boss", "BOSS", "stored", "STORED", null, null, "agt", null));
			// This agent's start and end dates both lie in the past, so after loading it sees
			// nothing and cannot complete.
			em.persist(new BPMAgent("boss", "BOSS", "expired", "EXPIRED", "1999-01-01", "2000-01-01", null, null));
		});
		assertNull(AgentCache.getAgents("stored"));
		BPMInit.initProcess("agt");
		String agt = start("agt");
		assertTrue(delegated("stored").containsKey(agt));
		assertTrue(delegated("expired").isEmpty());
		assertFalse(completes("agt", "expired", agt));
	}

	@Test
	public void anUpdatedAgentIsCachedAsStoredAfterAReloadAndUnderItsNewAgentUser() throws Exception {
		BPMAgent agent = agent("carl", null, null, null);
		// After the reload, carl has exactly one cached entry.
		BPMInit.initProcess("agt");
		assertEquals(1, AgentCache.getAgents("carl").size());
		// Limited to agt_n2, carl neither sees nor completes a new instance waiting at agt_n1.
		agent.setNodeFlag("agt_n2");
		agents.updateAgent(agent);
		String bussId = start("agt");
		assertFalse(delegated("carl").containsKey(bussId));
		assertFalse(completes("agt", "carl", bussId));

		// Clearing the node limit and moving the agent to dora removes carl's view and completion
		// rights completely and gives both to dora.
		agent.setNodeFlag(null);
		agent.setAgentUser("dora");
		agent.setAgentPerson("DORA");
		agents.updateAgent(agent);
		assertTrue(delegated("carl").isEmpty());
		assertFalse(completes("agt", "carl", bussId));
		assertTrue(delegated("dora").containsKey(bussId));
		assertTrue(completes("agt", "dora", bussId));
	}

	@Test
	public void ownAndDelegatedRowsTogetherWithTheDelegatedFlagged() throws Exception {
		// mixed approves agm itself and acts for boss, so the combined list flags its own row 0
		// and boss's agx row 1.
		agent("mixed", null, null, null);
		String own = start("agm");
		String boss = start("agx");
		BPMBussDataQueryParam query = new BPMBussDataQueryParam("t_agt", "mixed");
		Map<String, Integer> all = ids(lists.getWaitAllTaskList(query));
		assertEquals(Integer.valueOf(0), all.get(own));
		assertEquals(Integer.valueOf(1), all.get(boss));
		assertFalse(delegated("mixed").containsKey(own));
		assertTrue(delegated("mixed").containsKey(boss));
		// The plain waiting list holds only mixed's own agm row.
		assertEquals(1, lists.getWaitTaskList(query).getResultList().size());
	}

	static long stored(String column, String value) {
		// The column name is concatenated into the SQL; only the value is bound as a parameter.
		return ((Number) BPMDBManager.get().createNativeQuery("select count(*) from bpm_agent where " + column + " = ?").setParameter(1, value).getSingleResult()).longValue();
	}

	@Test
	public void agentsAreDeletedByIdUserAgentOrPair() throws Exception {
		String agt = start("agt");
		BPMAgent byId = agent("del1", null, null, null);
		agent("del2", null, null, null);
		agent("del3", null, null, null);
		agents.addAgent(new BPMAgent("chief", "CHIEF", "del3", "DEL3", null, null, null, null));
		agents.addAgent(new BPMAgent("chief", "CHIEF", "del4", "DEL4", null, null, null, null));
		assertTrue(delegated("del1").containsKey(agt));

		// Deleting by id and by agent user removes both the cache entries and the stored rows.
		agents.deleteAgent(byId.getId());
		assertTrue(delegated("del1").isEmpty());
		assertEquals(0, stored("agent_user", "del1"));
		agents.deleteAgentsByAgent("del2");
		assertTrue(delegated("del2").isEmpty());
		assertEquals(0, stored("agent_user", "del2"));
		// The pair form removes only boss's del3 agent; chief's del3 agent stays in the cache and
		// in the table.
		agents.deleteAgents("boss", "del3");
		assertTrue(delegated("del3").isEmpty());
		assertEquals(1, AgentCache.getAgents("del3").size());
		assertEquals(1, stored("agent_user", "del3"));
		// Deleting by delegator chief removes its del3 and del4 agents, leaving neither account in
		// the cache.
		agents.deleteAgentsByUser("chief");
		assertNull(AgentCache.getAgents("del3"));
		assertNull(AgentCache.getAgents("del4"));
		assertEquals(0, stored("user_name", "chief"));

		// Each delete form must throw a CustomException whose message contains "不能为空" for an empty
		// or null argument; fail throws an AssertionError, which the catch does not take, so a
		// silent call fails the test.
		for (String[] empty : new String[][] { { "id", "" }, { "user", null }, { "agent", "" }, { "pair", "" } }) {
			try {
				if ("id".equals(empty[0])) agents.deleteAgent(empty[1]);
				if ("user".equals(empty[0])) agents.deleteAgentsByUser(empty[1]);
				if ("agent".equals(empty[0])) agents.deleteAgentsByAgent(empty[1]);
				if ("pair".equals(empty[0])) agents.deleteAgents("boss", empty[1]);
				fail(empty[0]);
			} catch (CustomException e) {
				assertTrue(e.getMessage().contains("不能为空"));
			}
		}
	}
}
