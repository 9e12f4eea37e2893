/*
 * Tests the scripts and classes a definition names: next-node conditions as script or class, arrow
 * conditions, process and node hooks, the business class scripts see, a custom helper, a status
 * class from the settings, and refusal of definitions whose code cannot be built. Scripts call
 * ScriptTest.calls.add(...), and the tests compare the list with the expected order of calls. The
 * list is static and shared, so clear() empties it before each test. Most tests save a fresh
 * process on t_scr through bigOrSmall and read the chosen approvers back through startedFor.
 */
package com.dranenex.bpm;

import static com.dranenex.bpm.BPMTestSupport.node;
import static com.dranenex.bpm.BPMTestSupport.process;
import static com.dranenex.bpm.BPMTestSupport.row;
import static com.dranenex.bpm.BPMTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.client.service.BPMEngineService;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMHelper;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.model.UserDepartment;
import com.dranenex.bpm.script.custom.ConditionDataPiPei;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.bpm.type.OperaTypeAll;
import com.dranenex.bpm.utils.BPMInit;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scripts and classes that definitions name, compiled or loaded when they load. The scripts
 * note what they saw in calls.
 */
public class ScriptTest {

	/**
	 * Public so that scripts compiled with the import com.dranenex.bpm.ScriptTest can reach it.
	 */
	public static final List<String> calls = new ArrayList<String>();

	/**
	 * Named by class in a start node's conditionData; it accepts only next nodes whose flag ends
	 * in "_big", so a start always routes to the big node.
	 */
	public static class BigOnly implements ConditionDataPiPei {
		public boolean execute(BPMNode currentNode, BPMNode nextCondition, BPMBussData data, Map<String, Object> otherData) {
			return nextCondition.getNodeFlag().endsWith("_big");
		}
	}

	/**
	 * A helper named by the process: on every assignment but the start it makes the user "chosen"
	 * the approver, drops any target whose flag ends in "_no", and records the hooks around
	 * operations and drafts in calls.
	 */
	public static class Helper extends BPMHelper {
		@Override
		public void initWaitTaskUserDepartment(boolean isStart, UserDepartment ud, BPMNode fromNode, BPMNode toNode, BPMBussData data) {
			if (!isStart) {
				ud.setUser("chosen", "CHOSEN");
			}
		}

		@Override
		public boolean piPeiConditionProcess(BPMNode fromNode, BPMNode toNode, UserDepartment ud, BPMBussData data, Map<String, Object> map) {
			return !toNode.getNodeFlag().endsWith("_no");
		}

		@Override
		public boolean operaBefore(OperaTypeAll operaTypeAll, Collection<BPMBussData> datas) {
			calls.add("operaBefore " + operaTypeAll);
			return true;
		}

		@Override
		public void operaAfter(OperaTypeAll operaTypeAll, Collection<BPMBussData> datas, Set<BPMBussData> finshDatas) {
			calls.add("operaAfter " + operaTypeAll);
		}

		@Override
		public void saveDraftBefore(String processKey, Collection<BPMBussData> datas, String depId, String userName, String personName) {
			calls.add("saveDraftBefore " + userName);
		}

		@Override
		public void saveDraftAfter(String processKey, Collection<BPMBussData> datas, String depId, String userName, String personName) {
			// Records the first row's status after the draft is saved, showing the draft status is
			// already set.
			calls.add("saveDraftAfter " + datas.iterator().next().getBpmStatus());
		}
	}

	/**
	 * Named in the settings; rows waiting for approval get this status instead of the default.
	 */
	public static class Status extends BPMStatus {
		@Override
		public String waitStatus() {
			return "审批中";
		}
	}

	/**
	 * Its empty wait status makes loading a process fail with the key "xx001".
	 */
	public static class BrokenStatus extends BPMStatus {
		@Override
		public String waitStatus() {
			return "";
		}
	}

	static BPMEngineService engine;

	/**
	 * Columns days, level and title are what the scripts and conditions below read and write.
	 */
	@BeforeClass
	public static void table() throws CustomException {
		BPMTestSupport.table("t_scr", "days", "level", "title");
		engine = BPMServiceManager.getEngineService();
	}

	@Before
	public void clear() {
		calls.clear();
	}

	/** 开始 (the given start node) -> key_big (ub) or key_small (us) -> 完成 */
	static BPMProcess bigOrSmall(BPMProcess process, BPMNode start) throws CustomException {
		String key = process.getKey1();
		return BPMTestSupport.save(process, start, node(key + "_big", NodeType.node, key + "_end", "ub"),
				node(key + "_small", NodeType.node, key + "_end", "us"), node(key + "_end", NodeType.end, null, null));
	}

	/**
	 * Returns bpmPerName, so ",UB," means the row went to key_big and ",US," to key_small.
	 */
	static String startedFor(String process, BPMBussData data) throws CustomException {
		engine.startProcess(process, data, user("sowner", "d0"));
		return row("t_scr", data.getBpmBussId()).getBpmPerName();
	}

	/**
	 * The script is true when "days > 5" equals "the target is scd_big": for days 10 only scd_big
	 * passes, for days 2 only scd_small.
	 */
	@Test
	public void dataConditionsByScriptOrByClass() throws Exception {
		BPMNode start = node("scd_start", NodeType.start, "scd_big,scd_small", null);
		start.setConditionData("return Integer.parseInt(String.valueOf($data.get(\"days\"))) > 5 == $toNode.getNodeFlag().equals(\"scd_big\");");
		bigOrSmall(process("scd", "t_scr"), start);
		assertEquals(",UB,", startedFor("scd", new BPMBussData().put("days", "10")));
		assertEquals(",US,", startedFor("scd", new BPMBussData().put("days", "2")));

		// A class name as conditionData loads and runs that class instead of compiling a script.
		BPMNode byClass = node("scc_start", NodeType.start, "scc_big,scc_small", null);
		byClass.setConditionData(BigOnly.class.getName());
		bigOrSmall(process("scc", "t_scr"), byClass);
		assertEquals(",UB,", startedFor("scc", new BPMBussData()));
	}

	/**
	 * The arrows are written straight into bpm_arrow, so initProcess reloads the definition to
	 * pick them up. The small arrow also needs the candidate user "us", read through $ud.
	 * Reloading by key gives the same routing.
	 */
	@Test
	public void arrowConditionsDecideEachTransition() throws Exception {
		bigOrSmall(process("sca", "t_scr"), node("sca_start", NodeType.start, "sca_big,sca_small", null));
		BPMDBManager.execute((EntityManager em) -> {
			String insert = "insert into bpm_arrow (id, process_id, from_node_flag, to_node_flag, condition_process) values (?, 'sca:1', 'sca_start', ?, ?)";
			em.createNativeQuery(insert).setParameter(1, "sca1").setParameter(2, "sca_big").setParameter(3, "return \"vip\".equals($data.get(\"level\"));").executeUpdate();
			em.createNativeQuery(insert).setParameter(1, "sca2").setParameter(2, "sca_small").setParameter(3, "return !\"vip\".equals($data.get(\"level\")) && $ud.getUserName().equals(\"us\");").executeUpdate();
		});
		BPMInit.initProcess("sca:1");
		assertEquals(",UB,", startedFor("sca", new BPMBussData().put("level", "vip")));
		assertEquals(",US,", startedFor("sca", new BPMBussData().put("level", "plain")));
		BPMInit.initProcess("sca");
		assertEquals(",UB,", startedFor("sca", new BPMBussData().put("level", "vip")));
	}

	/**
	 * One start and one agree at the only approval node call the hooks in this order: start
	 * before, start after (seeing the first next task), finish before, the node's after hook
	 * (whose operation is FinshProcess since the process ends), then finish after. The node's
	 * before hook writes the title, which is stored.
	 */
	@Test
	public void nodeAndProcessHooksRunAndRecompile() throws Exception {
		BPMProcess process = process("sch", "t_scr");
		process.setImports("com.dranenex.bpm.ScriptTest");
		process.setStartProcessBefore("ScriptTest.calls.add(\"startBefore \" + $operaTypeAll);");
		process.setStartProcessAfter("ScriptTest.calls.add(\"startAfter \" + $en.getNextTasks().get(0).getNodeFlag());");
		process.setFinshProcessBefore("ScriptTest.calls.add(\"finshBefore \" + $node.getNodeFlag());");
		process.setFinshProcessAfter("ScriptTest.calls.add(\"finshAfter \" + $operaTypeAll);");
		BPMNode approve = node("sch_n", NodeType.node, "sch_end", "hu");
		approve.setComplateTaskBefore("$data.put(\"title\", \"checked at \" + $node.getNodeFlag());");
		approve.setComplateTaskAfter("ScriptTest.calls.add(\"after \" + $operaTypeAll);");
		BPMNode[] nodes = { node("sch_start", NodeType.start, "sch_n", null), approve, node("sch_end", NodeType.end, null, null) };
		BPMTestSupport.save(process, nodes);

		BPMBussData data = new BPMBussData();
		engine.startProcess("sch", data, user("sowner", "d0"));
		engine.complateTasks("sch", user("hu", "d1"), OperaType.Agree, "", data.getBpmBussId());
		assertEquals("[startBefore StartProcess, startAfter sch_n, finshBefore sch_n, after FinshProcess, finshAfter FinshProcess]", calls.toString());
		assertEquals("checked at sch_n", row("t_scr", data.getBpmBussId()).get("title"));

		// Saving again with a changed script makes the next start run the new one.
		process.setStartProcessBefore("ScriptTest.calls.add(\"changed\");");
		BPMTestSupport.save(process, nodes);
		engine.startProcess("sch", new BPMBussData(), user("sowner", "d0"));
		assertTrue(calls.toString(), calls.contains("changed"));
	}

	/**
	 * Imports are separated by ";", and naming Leave as the business class gives the script $buss
	 * as a Leave, so getDays() parses "4".
	 */
	@Test
	public void scriptsSeeTheBusinessClassAndTheImports() throws Exception {
		BPMProcess process = process("scb", "t_scr");
		process.setProcessBussClass(Leave.class.getCanonicalName());
		process.setImports("java.util.List; com.dranenex.bpm.ScriptTest");
		process.setStartProcessBefore("List<String> calls = ScriptTest.calls; calls.add(\"days \" + $buss.getDays());");
		bigOrSmall(process, node("scb_start", NodeType.start, "scb_big", null));
		engine.startProcess("scb", new Leave().put("days", "4"), user("sowner", "d0"));
		assertEquals("[days 4]", calls.toString());
	}

	/**
	 * Set by getName here; at approval $buss is again a Leave, and what the script puts on it is
	 * stored in the row.
	 */
	@Test
	public void theBusinessClassIsAlsoWhatTheScriptsGetAtApproval() throws Exception {
		BPMProcess process = process("sca2", "t_scr");
		process.setProcessBussClass(Leave.class.getName());
		BPMNode approve = node("sca2_n", NodeType.node, "sca2_end", "lu");
		approve.setComplateTaskBefore("$buss.put(\"title\", \"days \" + $buss.getDays());");
		BPMTestSupport.save(process, node("sca2_start", NodeType.start, "sca2_n", null), approve, node("sca2_end", NodeType.end, null, null));
		BPMBussData data = new Leave().put("days", "3");
		engine.startProcess("sca2", data, user("sowner", "d0"));
		engine.complateTasks("sca2", user("lu", "d1"), OperaType.Agree, "", data.getBpmBussId());
		assertEquals("days 3", row("t_scr", data.getBpmBussId()).get("title"));
	}

	/**
	 * The helper drops shp_no and makes "chosen" the approver, so the row waits only for CHOSEN.
	 * The start calls operaBefore/After, and the draft calls saveDraftBefore with the user name
	 * and saveDraftAfter.
	 */
	@Test
	public void aCustomHelperChoosesApproversFiltersAndIsCalledAround() throws Exception {
		BPMProcess process = process("shp", "t_scr");
		process.setBpmHelper(Helper.class.getName());
		BPMTestSupport.save(process, node("shp_start", NodeType.start, "shp_yes,shp_no", null), node("shp_yes", NodeType.node, "shp_end", "u1"),
				node("shp_no", NodeType.node, "shp_end", "u2"), node("shp_end", NodeType.end, null, null));
		assertEquals(",CHOSEN,", startedFor("shp", new BPMBussData()));
		engine.saveDraft("shp", new BPMBussData(), user("drafter", "d0"));
		assertEquals("[operaBefore StartProcess, operaAfter StartProcess, saveDraftBefore drafter, saveDraftAfter 草稿]", calls.toString());
	}

	/**
	 * The settings are swapped through the thread's context class loader and a loadProcess
	 * re-reads them; the finally block restores the loader and the original status so later tests
	 * see the default.
	 */
	@Test
	public void aStatusClassNamedInTheSettingsIsUsedAndChecked() throws Exception {
		bigOrSmall(process("sst", "t_scr"), node("sst_start", NodeType.start, "sst_big", null));
		BPMStatus original = BPMStatus.getInstance();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			settings(loader, Status.class);
			ProcessCache.loadProcess("sst");
			BPMBussData data = new BPMBussData();
			engine.startProcess("sst", data, user("sowner", "d0"));
			assertEquals("审批中", row("t_scr", data.getBpmBussId()).getBpmStatus());

			settings(loader, BrokenStatus.class);
			try {
				ProcessCache.loadProcess("sst");
				fail();
			} catch (CustomException e) {
				assertEquals("xx001", e.getKey());
			}
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
			BPMStatus.setInstance(original);
		}
	}

	/** dranenex.bpm naming the status class, as the application's settings would */
	static void settings(ClassLoader parent, final Class<?> status) {
		// Clearing the instance makes the status class be taken anew from the settings below, as
		// the switch between Status and BrokenStatus relies on.
		BPMStatus.setInstance(null);
		Thread.currentThread().setContextClassLoader(new ClassLoader(parent) {
			@Override
			public InputStream getResourceAsStream(String name) {
				return "dranenex.bpm".equals(name) ? new ByteArrayInputStream(("bpmStatus=" + status.getName()).getBytes()) : super.getResourceAsStream(name);
			}
		});
	}

	/**
	 * All four problems are present at first, and each assertRefused clears one. The order of the
	 * messages shows the process script is checked before the start node's condition class, then
	 * the node script, then the helper. The messages carry the generated script code or the class
	 * name, and with all cleared the save succeeds.
	 */
	@Test
	public void brokenScriptsAreRefusedWithTheirCode() throws Exception {
		BPMProcess process = process("sbx", "t_scr");
		process.setStartProcessBefore("calls.add(");
		BPMNode start = node("sbx_start", NodeType.start, "sbx_n", null);
		start.setConditionData("com.dranenex.NoSuchCondition");
		BPMNode approve = node("sbx_n", NodeType.node, "sbx_end", "u1");
		approve.setComplateTaskBefore("notAMethod();");
		List<BPMNode> nodes = Arrays.asList(start, approve, node("sbx_end", NodeType.end, null, null));
		assertRefused(process, nodes, "流程【sbx:1】流程脚本配置不正确", "public class StartProcessBefore_sbx_1 implements");
		process.setStartProcessBefore(null);
		assertRefused(process, nodes, "com.dranenex.NoSuchCondition", "");
		start.setConditionData(null);
		assertRefused(process, nodes, "流程【sbx:1】节点【sbx_n】流程脚本配置不正确", "notAMethod();");
		approve.setComplateTaskBefore(null);
		process.setBpmHelper("com.dranenex.NoSuchHelper");
		assertRefused(process, nodes, "流程【sbx:1】的BPMHelper【com.dranenex.NoSuchHelper】不能实例化", "");
		process.setBpmHelper(null);
		BPMTestSupport.save(process, nodes.toArray(new BPMNode[0]));
		assertEquals("sbx_n", ProcessCache.getBPMNextNode("sbx:1", "sbx_start").iterator().next().getNodeFlag());
	}

	/**
	 * Both parts must appear in the message; an empty code part always matches, so only the
	 * message is checked then.
	 */
	static void assertRefused(BPMProcess process, List<BPMNode> nodes, String message, String code) {
		try {
			BPMTestSupport.save(process, nodes.toArray(new BPMNode[0]));
			fail();
		} catch (CustomException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message) && e.getMessage().contains(code));
		}
	}
}
