/*
 * Checks that process definitions end up in ProcessCache with their node graph, and that the
 * service managers hand out their services. Definitions reach the database in two ways: through
 * BPMTestSupport.save, or persisted directly by store inside one BPMDBManager.execute. The
 * assertions expect parent sets that include indirect ancestors, a join node that records its
 * direct branches, and loops that load. The third test also checks that BPMInit.initProcess loads
 * stored definitions either by key or all at once.
 */
package com.dranenex.bpm;

import static com.dranenex.bpm.BPMTestSupport.node;
import static com.dranenex.bpm.BPMTestSupport.process;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranenex.bpm.cache.BPMTableFieldCache;
import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.service.impl.BPMInternalServiceManager;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.bpm.utils.BPMInit;

import java.util.Arrays;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Loading definitions and handing out the services.
 */
public class StartUpTest {

	@Test
	public void savedDefinitionIsLoadedIntoTheGraphAndServicesAreHandedOut() throws Exception {
		BPMTestSupport.table("t_start", "amount");
		BPMProcess saved = BPMTestSupport.save(process("start", "t_start"),
				node("st_begin", NodeType.start, "st_a,st_b", null),
				node("st_a", NodeType.node, "st_join", "ua"),
				node("st_b", NodeType.node, "st_join", "ub"),
				node("st_join", NodeType.node, "st_end", "uj"),
				node("st_end", NodeType.end, null, null));
		BPMInit.initProcess(saved.getId());

		// Ids take the form key:version, the same form store builds by hand.
		assertEquals("start:1", saved.getId());
		assertEquals("st_begin", ProcessCache.getBPMStartNode("start:1").getNodeFlag());
		// The start node's next list "st_a,st_b" holds two flags, so two successors are expected.
		assertEquals(2, ProcessCache.getBPMNextNode("start:1", "st_begin").size());
		BPMNode join = ProcessCache.getBPMNode("start:1", "st_join");
		// The expected set holds both direct parents and st_begin, which reaches st_join only
		// through them.
		assertEquals("[st_a, st_b, st_begin]", join.getAllParentSet().toString());
		// Only the direct parents st_a and st_b count here; st_begin does not.
		assertEquals("[st_a, st_b]", join.getjuheNodeSet().toString());
		assertTrue(join.isJuheAnd());
		assertEquals("t_start", ProcessCache.getProcess("start:1")._getExtend().getBtf().getTable());
		assertNotNull(BPMServiceManager.getEngineService());
		assertNotNull(BPMServiceManager.getBussDataService());
		assertNotNull(BPMServiceManager.getAgentService());
		assertNotNull(BPMInternalServiceManager.getTaskHistoryService());
	}

	@Test
	public void aDefinitionThatLoopsBackToAnEarlierNodeLoads() throws Exception {
		BPMTestSupport.table("t_loop", "amount");
		// Unlike the first test, no initProcess call follows the save, yet the assertions below
		// read loop:1 from the cache.
		BPMTestSupport.save(process("loop", "t_loop"), node("lp_begin", NodeType.start, "lp_a", null),
				node("lp_a", NodeType.node, "lp_b", "ua"), node("lp_b", NodeType.node, "lp_a,lp_end", "ub"),
				node("lp_end", NodeType.end, null, null));
		assertEquals("[lp_a, lp_b, lp_begin]", ProcessCache.getBPMNode("loop:1", "lp_end").getAllParentSet().toString());
		// lp_a reaches itself through lp_b (lp_a to lp_b to lp_a), so its own flag is in its
		// parent set.
		assertEquals("[lp_a, lp_b, lp_begin]", ProcessCache.getBPMNode("loop:1", "lp_a").getAllParentSet().toString());
	}

	@Test
	public void initProcessLoadsStoredDefinitionsByKeyOrAll() throws Exception {
		BPMTestSupport.table("t_stored", "amount");
		BPMTableFieldCache.initTable("t_init", new String[] { "amount", "note" });
		// Both definitions are written in one transaction without going through the cache, so
		// stored:1 is not cached yet.
		BPMDBManager.execute((EntityManager em) -> {
			store(em, "stored", "t_stored");
			store(em, "whole", "t_init");
		});
		assertNull(ProcessCache.getProcess("stored:1"));

		// Loading by key brings in only the stored definition; whole:1 stays absent until the call
		// with no arguments.
		BPMInit.initProcess("stored");
		assertEquals("stored_end", ProcessCache.getBPMNextNode("stored:1", "stored_begin").iterator().next().getNodeFlag());
		// stored:1 is the only version of that key, so it is also the highest.
		assertEquals("stored:1", ProcessCache.getMaxProcessId("stored"));
		assertNull(ProcessCache.getProcess("whole:1"));

		// The form with no arguments loads every stored definition, including whole.
		BPMInit.initProcess();
		assertEquals("[amount, note]", ProcessCache.getProcess("whole:1")._getExtend().getBtf().getBussFields().toString());
	}

	/** a definition saved before start-up */
	static void store(EntityManager em, String key, String table) {
		// Builds a two-node definition, key_begin to key_end, at version 1; each node is tied to
		// the process by its id.
		BPMProcess process = process(key, table);
		process.setId(key + ":1");
		process.setVersion(1);
		em.persist(process);
		for (BPMNode node : Arrays.asList(node(key + "_begin", NodeType.start, key + "_end", null), node(key + "_end", NodeType.end, null, null))) {
			node.setProcessId(key + ":1");
			em.persist(node);
		}
	}
}
