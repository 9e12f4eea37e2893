/*
 * Tests the task-history and run-task services on the process "his": start -> h1 (hu1) -> h2 (hu2)
 * -> end. startAndAgree() leaves each row waiting at h2 after hu1's agree, and the tests read its
 * history by business id or instance, list back-node candidates, query run tasks and delete a
 * row's process. History lists are turned into sorted "node=opera" strings, so the checks do not
 * depend on list order.
 */
package com.dranenex.bpm;

import static com.dranenex.bpm.BPMTestSupport.node;
import static com.dranenex.bpm.BPMTestSupport.process;
import static com.dranenex.bpm.BPMTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dranenex.bpm.client.service.BPMEngineService;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMTaskHistory;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.service.TaskHistoryService;
import com.dranenex.bpm.service.TaskRunService;
import com.dranenex.bpm.service.impl.BPMInternalServiceManager;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Approval history, back-node candidates, deleting runs and history, run tasks of a user;
 * on his: 开始 -> h1 (hu1) -> h2 (hu2) -> 完成.
 */
public class HistoryTest {

	/**
	 * Set in define(); the two services below are fetched when the class initializes, before
	 * define() runs.
	 */
	static BPMEngineService engine;

	static TaskHistoryService history = BPMInternalServiceManager.getTaskHistoryService();

	static TaskRunService runs = BPMInternalServiceManager.getTaskRunService();

	@BeforeClass
	public static void define() throws CustomException {
		BPMTestSupport.table("t_his", "title");
		BPMTestSupport.save(process("his", "t_his"), node("his_start", NodeType.start, "his_h1", null),
				node("his_h1", NodeType.node, "his_h2", "hu1"), node("his_h2", NodeType.node, "his_end", "hu2"), node("his_end", NodeType.end, null, null));
		engine = BPMServiceManager.getEngineService();
	}

	/**
	 * The row ends waiting at his_h2 for hu2; the history then holds entries for start, h1 and h2.
	 */
	static BPMBussData startAndAgree() throws Exception {
		BPMBussData data = new BPMBussData().put("title", "h");
		engine.startProcess("his", data, user("howner", "d0"));
		// the history is ordered by its times, to the second
		Thread.sleep(1100);
		engine.complateTasks("his", user("hu1", "d1"), OperaType.Agree, "yes", data.getBpmBussId());
		return data;
	}

	/**
	 * The TreeSet sorts the pairs and merges duplicates, so lists with the same node/opera pairs
	 * in any order give the same string.
	 */
	static String nodes(List<BPMTaskHistory> list) {
		TreeSet<String> nodes = new TreeSet<String>();
		for (BPMTaskHistory task : list) {
			nodes.add(task.getNodeFlag() + "=" + task.getOpera());
		}
		return nodes.toString();
	}

	@Test
	public void historyOfARowInFullOrUpToTheFirstExit() throws Exception {
		BPMBussData data = startAndAgree();
		String id = data.getBpmBussId();
		// The one-argument form returns all three entries; adding the instance id filters to that
		// instance, so an unknown instance gives none.
		assertEquals("[his_h1=同意, his_h2=待审, his_start=开始]", nodes(history.getApprovalProcess(id)));
		assertEquals(3, history.getApprovalProcess(id, data.getBpmInstanceId()).size());
		assertEquals(0, history.getApprovalProcess(id, "no-such-instance").size());

		// After hu2 exits, true still includes h2's exit entry while false stops before it, as
		// does getApprovalProcessOrByNodeFlag for the instance.
		engine.complateTasks("his", user("hu2", "d2"), OperaType.Exit, "stop", id);
		assertEquals("[his_h1=同意, his_h2=退出, his_start=开始]", nodes(history.getApprovalProcess(id, true)));
		assertEquals("[his_h1=同意, his_start=开始]", nodes(history.getApprovalProcess(id, false)));
		assertEquals("[his_h1=同意, his_start=开始]", nodes(history.getApprovalProcessOrByNodeFlag(id, data.getBpmInstanceId())));
	}

	@Test
	public void backNodesRunTasksAndDeletingARowsProcess() throws Exception {
		BPMBussData data = startAndAgree();
		String instance = data.getBpmInstanceId();
		// The nodes a row at his_h2 can go back to are the ones it has already passed: start and
		// h1.
		assertEquals("[his_h1=同意, his_start=开始]", nodes(history.getBackNodes(instance, "his_h2")));

		assertEquals("his_h2", runs.getRunTasksByUser(instance, "hu2", null).get(0).getNodeFlag());
		assertEquals(0, runs.getRunTasksByUser(instance, "hu1", null).size());
		try {
			// Both the user name and the department are null, which the service refuses with this
			// message.
			runs.getRunTasksByUser(instance, null, null);
			fail();
		} catch (CustomException e) {
			assertEquals("账号和部门不能同时为空！", e.getMessage());
		}

		// Deleting by business id removes the row's history and its run tasks alike.
		history.deleteApprovalProcess(Collections.singleton(data.getBpmBussId()));
		assertEquals(0, history.getApprovalProcess(data.getBpmBussId(), true).size());
		assertEquals(0, runs.getRunTasksByUser(instance, "hu2", null).size());
	}
}
