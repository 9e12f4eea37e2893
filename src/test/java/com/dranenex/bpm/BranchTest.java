/*
 * JUnit tests of branching definitions on table t_br. They cover a split into two branches merged
 * by an "and" or "or" join, countersign by all or by any of several approvers, and cascade
 * approval through a run of the starter's own nodes and an auto node. Each test saves its own
 * definition and then drives one instance through start and agree calls. After each step it
 * compares the stored row's status with its waiting person names, as read back by waiting.
 */
package com.dranenex.bpm;

import static com.dranenex.bpm.BPMTestSupport.node;
import static com.dranenex.bpm.BPMTestSupport.process;
import static com.dranenex.bpm.BPMTestSupport.row;
import static com.dranenex.bpm.BPMTestSupport.user;
import static org.junit.Assert.assertEquals;

import com.dranenex.bpm.client.service.BPMEngineService;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Split and join, countersign; cascade approval and auto nodes.
 */
public class BranchTest {

	static BPMEngineService engine;

	@BeforeClass
	public static void table() throws CustomException {
		BPMTestSupport.table("t_br", "title");
		engine = BPMServiceManager.getEngineService();
	}

	/**
	 * Returns the data object itself, which startProcess fills with the business id that agree and
	 * waiting use.
	 */
	static BPMBussData start(String process, String owner) throws CustomException {
		BPMBussData data = new BPMBussData();
		engine.startProcess(process, data, user(owner, "d0"));
		return data;
	}

	static void agree(String process, String userName, BPMBussData data) throws CustomException {
		engine.complateTasks(process, user(userName, "d_" + userName), OperaType.Agree, "", data.getBpmBussId());
	}

	static String waiting(BPMBussData data) throws CustomException {
		// The stored row's status followed by its waiting names, so "待审" with ",UA,UB," reads
		// "待审,UA,UB,".
		BPMBussData stored = row("t_br", data.getBpmBussId());
		return stored.getBpmStatus() + stored.getBpmPerName();
	}

	/**
	 * The start node lists both branch flags, comma separated, as its successor, so both branches
	 * open at once; the join node's juheNodeProcess takes the mode under test.
	 */
	static void split(String key, String joinMode) throws CustomException {
		BPMNode join = node(key + "_join", NodeType.node, key + "_end", "uj");
		join.setJuheNodeProcess(joinMode);
		BPMTestSupport.save(process(key, "t_br"), node(key + "_start", NodeType.start, key + "_a," + key + "_b", null),
				node(key + "_a", NodeType.node, key + "_join", "ua"), node(key + "_b", NodeType.node, key + "_join", "ub"), join,
				node(key + "_end", NodeType.end, null, null));
	}

	@Test
	public void andJoinWaitsForEveryBranchInEachInstance() throws Exception {
		split("band", "and");
		// the first instance's branches arrive a then b, the second's b then a
		for (String[] order : new String[][] { { "ua", "ub" }, { "ub", "ua" } }) {
			BPMBussData data = start("band", "owner");
			assertEquals("待审,UA,UB,", waiting(data));
			agree("band", order[0], data);
			assertEquals("待审," + order[1].toUpperCase() + ",", waiting(data));
			agree("band", order[1], data);
			assertEquals("待审,UJ,", waiting(data));
			agree("band", "uj", data);
			assertEquals("同意(完)", waiting(data));
		}
	}

	@Test
	public void orJoinTakesTheFirstBranchAndDropsTheOthers() throws Exception {
		// Under "or", one branch's approval already moves the instance to the join, and ua no
		// longer waits.
		split("bor", "or");
		BPMBussData data = start("bor", "owner");
		agree("bor", "ub", data);
		assertEquals("待审,UJ,", waiting(data));
	}

	@Test
	public void countersignOfAllOrOfAny() throws Exception {
		// juheNodeUser "and" makes bcs_all wait for c1 and c2; bcs_any keeps the default, so c4
		// alone finishes the instance.
		BPMNode all = node("bcs_all", NodeType.node, "bcs_any", "c1;c2");
		all.setJuheNodeUser("and");
		BPMTestSupport.save(process("bcs", "t_br"), node("bcs_start", NodeType.start, "bcs_all", null), all,
				node("bcs_any", NodeType.node, "bcs_end", "c3;c4"), node("bcs_end", NodeType.end, null, null));
		BPMBussData data = start("bcs", "owner");
		agree("bcs", "c2", data);
		assertEquals("待审,C1,", waiting(data));
		agree("bcs", "c1", data);
		assertEquals("待审,C3,C4,", waiting(data));
		agree("bcs", "c4", data);
		assertEquals("同意(完)", waiting(data));
	}

	@Test
	public void cascadeApprovalRunsOnThroughTheSameUsersAndAutoNodes() throws Exception {
		// The auto node has no approver, only department robot.
		BPMNode auto = node("bca_auto", NodeType.auto, "bca_other", null);
		auto.setDepartmentId("robot");
		BPMProcess process = process("bca", "t_br");
		process.setCascadeApprove(true);
		BPMTestSupport.save(process, node("bca_start", NodeType.start, "bca_1", null), node("bca_1", NodeType.node, "bca_2", "cu"),
				node("bca_2", NodeType.node, "bca_auto", "cu"), auto, node("bca_other", NodeType.node, "bca_last", "co"),
				node("bca_last", NodeType.node, "bca_end", "cu"), node("bca_end", NodeType.end, null, null));
		// Started by cu, the instance passes cu's nodes bca_1 and bca_2 and the auto node, and
		// waits first at bca_other for co.
		BPMBussData data = start("bca", "cu");
		assertEquals("待审,CO,", waiting(data));
		agree("bca", "co", data);
		// Reached after co, bca_last still waits for cu.
		assertEquals("待审,CU,", waiting(data));
		agree("bca", "cu", data);
		assertEquals("同意(完)", waiting(data));
	}
}
