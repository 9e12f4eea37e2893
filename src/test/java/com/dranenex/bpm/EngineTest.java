/*
 * Tests the engine service end to end on the process "eng", a start node, two single-approver
 * nodes (u1, then u2) and an end node, defined once in define(). Each test starts or drafts its
 * own rows in the shared table t_eng through the static engine, then checks the row's bpm fields,
 * the users' run tasks and the task history through the helpers below. Some tests save further
 * small processes on the same table to cover department, multi-user and restricted start nodes.
 * The helpers start() and tasks() only work after define() has created the table and saved "eng".
 */
package com.dranenex.bpm;

import static com.dranenex.bpm.BPMTestSupport.node;
import static com.dranenex.bpm.BPMTestSupport.process;
import static com.dranenex.bpm.BPMTestSupport.row;
import static com.dranenex.bpm.BPMTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.bpm.client.service.BPMEngineService;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMTaskHistory;
import com.dranenex.bpm.model.BPMTaskRun;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.model.UserDepartment;
import com.dranenex.bpm.service.BPMBussDataQueryParam;
import com.dranenex.bpm.service.impl.BPMInternalServiceManager;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drafts, start, completing tasks, going back, on eng: 开始 -> n1 (u1) -> n2 (u2) -> 完成.
 */
public class EngineTest {

	/**
	 * Engine service obtained in define() and used by every test and helper.
	 */
	static BPMEngineService engine;

	/**
	 * The starting user, name "owner" in department "d0"; its name shows up in bpmPart as
	 * ",OWNER," and it receives the start-node task when a row goes back to the start.
	 */
	static UserDepartment owner;

	/**
	 * Runs once before any test: creates t_eng with a title column and saves "eng" as start -> n1
	 * (u1) -> n2 (u2) -> end. The fourth argument of node() is the approving user name and the
	 * third the next node's flag.
	 */
	@BeforeClass
	public static void define() throws CustomException {
		BPMTestSupport.table("t_eng", "title");
		BPMTestSupport.save(process("eng", "t_eng"),
				node("eng_start", NodeType.start, "eng_n1", null),
				node("eng_n1", NodeType.node, "eng_n2", "u1"),
				node("eng_n2", NodeType.node, "eng_end", "u2"),
				node("eng_end", NodeType.end, null, null));
		engine = BPMServiceManager.getEngineService();
		owner = user("owner", "d0");
	}

	/**
	 * startProcess fills bpmBussId and bpmInstanceId on the object it is given, so the tests read
	 * them back from the returned data.
	 */
	static BPMBussData start(String title) throws CustomException {
		BPMBussData data = new BPMBussData().put("title", title);
		engine.startProcess("eng", data, owner);
		return data;
	}

	/**
	 * Looks up by user name only, with the department argument null; HistoryTest shows that
	 * passing null for both is refused.
	 */
	static List<BPMTaskRun> tasks(String instanceId, String userName) throws CustomException {
		return BPMInternalServiceManager.getTaskRunService().getRunTasksByUser(instanceId, userName, null);
	}

	/**
	 * With an id that holds no LIKE wildcards this counts exact matches, so a result of 1 proves
	 * no second row was inserted.
	 */
	static long count(String bussIdLike) {
		return ((Number) BPMDBManager.get().createNativeQuery("select count(*) from t_eng where bpm_buss_id like ?").setParameter(1, bussIdLike).getSingleResult()).longValue();
	}

	/**
	 * What the history holds for the row at the node (its latest entry there).
	 */
	static String opera(BPMBussData data, String nodeFlag) throws CustomException {
		// The loop keeps overwriting, so the entry that comes last in the history order wins; null
		// when the node has no entry. The flag true asks for the full history, including an exit
		// entry, as HistoryTest shows.
		String opera = null;
		for (BPMTaskHistory history : BPMInternalServiceManager.getTaskHistoryService().getApprovalProcess(data.getBpmBussId(), true)) {
			if (nodeFlag.equals(history.getNodeFlag())) {
				opera = history.getOpera();
			}
		}
		return opera;
	}

	/**
	 * saveDraft assigns bpmBussId to the object; saving the same object again updates that row,
	 * and starting it keeps the same id and row.
	 */
	@Test
	public void draftIsSavedUpdatedAndThenStartedInTheSameRow() throws Exception {
		BPMBussData draft = new BPMBussData().put("title", "first");
		engine.saveDraft("eng", draft, owner);
		String id = draft.getBpmBussId();
		assertEquals("草稿", row("t_eng", id).getBpmStatus());
		assertEquals("owner", row("t_eng", id).getBpmOwerUser());

		draft.put("title", "second");
		engine.saveDraft("eng", draft, owner);
		assertEquals("second", row("t_eng", id).get("title"));

		engine.startProcess("eng", draft, owner);
		assertEquals(id, draft.getBpmBussId());
		// count(id) being 1 shows the start reused the draft row instead of inserting a new one.
		assertEquals(1, count(id));
		assertEquals("待审", row("t_eng", id).getBpmStatus());

		BPMBussData a = new BPMBussData().put("title", "a");
		BPMBussData b = new BPMBussData().put("title", "b");
		// The list overload drafts each element, and each gets its own id.
		engine.saveDraft("eng", Arrays.asList(a, b), owner);
		assertEquals("草稿", row("t_eng", a.getBpmBussId()).getBpmStatus());
		assertEquals("草稿", row("t_eng", b.getBpmBussId()).getBpmStatus());
	}

	/**
	 * After start the row waits at n1: bpmPerTask holds u1's entry as ",u1:...", bpmPerName the
	 * upper-cased names and bpmPart the participants so far, only the owner.
	 */
	@Test
	public void startGivesTheFirstTaskHistoryAndRowFields() throws Exception {
		BPMBussData data = start("start");
		BPMBussData stored = row("t_eng", data.getBpmBussId());
		assertEquals("待审", stored.getBpmStatus());
		assertTrue(stored.getBpmPerTask().startsWith(",u1:"));
		assertEquals(",U1,", stored.getBpmPerName());
		assertEquals(",OWNER,", stored.getBpmPart());
		assertEquals(1, tasks(data.getBpmInstanceId(), "u1").size());
		// The history has one entry at the start node and a pending one at n1.
		assertEquals("开始", opera(data, "eng_start"));
		assertEquals("待审", opera(data, "eng_n1"));

		BPMBussData c = new BPMBussData().put("title", "c");
		BPMBussData d = new BPMBussData().put("title", "d");
		// Starting a list starts each row on its own instance, so d has its own task for u1.
		engine.startProcess("eng", Arrays.asList(c, d), owner);
		assertEquals("待审", row("t_eng", c.getBpmBussId()).getBpmStatus());
		assertEquals(1, tasks(d.getBpmInstanceId(), "u1").size());
	}

	/**
	 * A start node with a department id refuses a starter from another department, and one with a
	 * user name refuses any other user; the named user can still start it.
	 */
	@Test
	public void startNodeOfADepartmentOrUserRefusesOthers() throws Exception {
		BPMNode depStart = node("engd_start", NodeType.start, "engd_end", null);
		depStart.setDepartmentId("hr");
		BPMTestSupport.save(process("engd", "t_eng"), depStart, node("engd_end", NodeType.end, null, null));
		// Here the fourth argument of node() puts "boss" on the start node itself, which restricts
		// who may start.
		BPMTestSupport.save(process("engu", "t_eng"), node("engu_start", NodeType.start, "engu_n", "boss"),
				node("engu_n", NodeType.node, "engu_end", "u1"), node("engu_end", NodeType.end, null, null));
		try {
			engine.startProcess("engd", new BPMBussData(), owner);
			fail();
		} catch (CustomException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("部门启动"));
		}
		try {
			engine.startProcess("engu", new BPMBussData(), owner);
			fail();
		} catch (CustomException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("【boss】用户启动"));
		}
		BPMBussData byBoss = new BPMBussData();
		engine.startProcess("engu", byBoss, user("boss", "d0"));
		assertEquals("待审", row("t_eng", byBoss.getBpmBussId()).getBpmStatus());
	}

	/**
	 * A user field "m1;m2" gives each listed user a task, and one agree by m1 moves the row on, so
	 * bpmPerTask becomes "". A node with a department id and no user gives one task with a null
	 * user name, found by department and completed by any user of that department.
	 */
	@Test
	public void severalUsersGetATaskEachAndADepartmentNodeADepartmentTask() throws Exception {
		BPMNode dep = node("engm_dep", NodeType.node, "engm_end", null);
		dep.setDepartmentId("audit");
		dep.setDepartmentName("Audit");
		BPMTestSupport.save(process("engm", "t_eng"),
				node("engm_start", NodeType.start, "engm_many", null),
				node("engm_many", NodeType.node, "engm_dep", "m1;m2"),
				dep,
				node("engm_end", NodeType.end, null, null));
		BPMBussData data = new BPMBussData();
		engine.startProcess("engm", data, owner);
		assertEquals(",M1,M2,", row("t_eng", data.getBpmBussId()).getBpmPerName());
		assertEquals(1, tasks(data.getBpmInstanceId(), "m2").size());

		engine.complateTasks("engm", user("m1", "x"), OperaType.Agree, "", data.getBpmBussId());
		BPMBussData stored = row("t_eng", data.getBpmBussId());
		assertEquals("", stored.getBpmPerTask());
		assertTrue(stored.getBpmDepTask().startsWith(",audit:"));
		assertEquals(",Audit,", stored.getBpmDepName());
		// Queried with a null user and the department "audit".
		List<BPMTaskRun> depTasks = BPMInternalServiceManager.getTaskRunService().getRunTasksByUser(data.getBpmInstanceId(), null, "audit");
		assertEquals(1, depTasks.size());
		assertEquals(null, depTasks.get(0).getUserName());

		engine.complateTasks("engm", user("anyone", "audit"), OperaType.Agree, "", data.getBpmBussId());
		assertEquals("同意(完)", row("t_eng", data.getBpmBussId()).getBpmStatus());
	}

	/**
	 * Each agree moves the row one node on; u2's agree at n2, the last node, ends the process, and
	 * no run task remains.
	 */
	@Test
	public void agreeMovesToTheNextNodeAndAtTheLastEndsTheProcess() throws Exception {
		BPMBussData data = start("agree");
		engine.complateTasks("eng", user("u1", "d1"), OperaType.Agree, "ok", data.getBpmBussId());
		assertTrue(row("t_eng", data.getBpmBussId()).getBpmPerTask().startsWith(",u2:"));
		engine.complateTasks("eng", user("u2", "d2"), OperaType.Agree, "fine", data.getBpmBussId());
		BPMBussData stored = row("t_eng", data.getBpmBussId());
		assertEquals("同意(完)", stored.getBpmStatus());
		// bpmPart gains each approver in order: owner, then u1, then u2.
		assertEquals(",OWNER,U1,U2,", stored.getBpmPart());
		assertEquals(0, tasks(data.getBpmInstanceId(), "u2").size());
		assertEquals("同意(完)", opera(data, "eng_n2"));
	}

	/**
	 * u2 holds no task while the row waits at n1, so its completion is refused. A DisAgree by u1
	 * is recorded on n1 and the row still reaches n2, where u2 can Exit.
	 */
	@Test
	public void disagreeIsRecordedExitStopsAndARestartGetsANewId() throws Exception {
		BPMBussData data = start("exit");
		try {
			engine.complateTasks("eng", user("u2", "d2"), OperaType.Agree, "", data.getBpmBussId());
			fail();
		} catch (CustomException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("没有流程"));
		}
		engine.complateTasks("eng", user("u1", "d1"), OperaType.DisAgree, "no", data.getBpmBussId());
		assertEquals("不同意", opera(data, "eng_n1"));
		engine.complateTasks("eng", user("u2", "d2"), OperaType.Exit, "stop", data.getBpmBussId());
		BPMBussData stored = row("t_eng", data.getBpmBussId());
		assertEquals("退出", stored.getBpmStatus());
		assertEquals(0, tasks(data.getBpmInstanceId(), "u2").size());
		assertEquals("退出", opera(data, "eng_n2"));

		// Starting an exited row again gives it the old id plus "-1" and a new row, leaving the
		// old row with its exit status.
		String oldId = stored.getBpmBussId();
		engine.startProcess("eng", stored, owner);
		assertEquals(oldId + "-1", stored.getBpmBussId());
		assertEquals("待审", row("t_eng", oldId + "-1").getBpmStatus());
		assertEquals("退出", row("t_eng", oldId).getBpmStatus());
	}

	/**
	 * Exiting clears bpmPerTask and adds the exiting user to bpmPart, so the row leaves u1's
	 * waiting list and shows in u1's completed list; the "title = 'left'" filter narrows both
	 * lists to this test's row.
	 */
	@Test
	public void anExitedRowLeavesTheWaitingListAndJoinsTheExitingUsersCompletedList() throws Exception {
		BPMBussData data = start("left");
		engine.complateTasks("eng", user("u1", "d1"), OperaType.Exit, "", data.getBpmBussId());
		BPMBussData stored = row("t_eng", data.getBpmBussId());
		assertEquals("退出", stored.getBpmStatus());
		assertEquals("", stored.getBpmPerTask());
		assertEquals(",OWNER,U1,", stored.getBpmPart());
		BPMBussDataQueryParam u1 = new BPMBussDataQueryParam("t_eng", "u1", null, "title = 'left'", null);
		assertEquals(0, BPMServiceManager.getBussDataService().getWaitTaskList(u1).getResultList().size());
		assertEquals(data.getBpmBussId(), BPMServiceManager.getBussDataService().getCompleteTaskList(u1).getResultList().get(0).getBpmBussId());
	}

	/**
	 * backTask to eng_n1 moves the pending task from u2 back to u1. A second back to eng_start
	 * gives the owner a task at the start node, and the owner's Agree resubmits the row to n1.
	 */
	@Test
	public void backToANamedNodeAndToTheStartWhereTheOwnerSubmitsAgain() throws Exception {
		BPMBussData data = start("back");
		engine.complateTasks("eng", user("u1", "d1"), OperaType.Agree, "", data.getBpmBussId());
		engine.backTask("eng", data.getBpmBussId(), "eng_n1", user("u2", "d2"), "redo");
		assertEquals("回退", row("t_eng", data.getBpmBussId()).getBpmStatus());
		assertEquals(1, tasks(data.getBpmInstanceId(), "u1").size());
		assertEquals(0, tasks(data.getBpmInstanceId(), "u2").size());

		engine.backTask("eng", data.getBpmBussId(), "eng_start", user("u1", "d1"), "to owner");
		assertEquals("回退(开)", row("t_eng", data.getBpmBussId()).getBpmStatus());
		List<BPMTaskRun> ownerTasks = tasks(data.getBpmInstanceId(), "owner");
		assertEquals("eng_start", ownerTasks.get(0).getNodeFlag());

		engine.complateTasks("eng", owner, OperaType.Agree, "again", data.getBpmBussId());
		assertEquals("待审", row("t_eng", data.getBpmBussId()).getBpmStatus());
		assertEquals(1, tasks(data.getBpmInstanceId(), "u1").size());
	}

	/**
	 * backTaskPrev needs no target: it returns the row from n2 to the node before it, n1.
	 */
	@Test
	public void backToThePreviousNode() throws Exception {
		BPMBussData data = start("prev");
		// the history orders the earlier nodes by end time, to the second
		Thread.sleep(1100);
		// Without the sleep, the start and n1 entries could end in the same second, and the order
		// that picks the previous node would not be settled.
		engine.complateTasks("eng", user("u1", "d1"), OperaType.Agree, "", data.getBpmBussId());
		engine.backTaskPrev("eng", data.getBpmBussId(), user("u2", "d2"), "prev");
		assertEquals(1, tasks(data.getBpmInstanceId(), "u1").size());
		assertEquals("回退", row("t_eng", data.getBpmBussId()).getBpmStatus());
	}

	/**
	 * backOwerTask from u1 is refused; from the owner it sets the withdrawn status, gives the
	 * owner the start-node task and removes u1's pending task.
	 */
	@Test
	public void onlyTheOwnerWithdraws() throws Exception {
		BPMBussData data = start("withdraw");
		try {
			engine.backOwerTask("eng", data.getBpmBussId(), user("u1", "d1"), "");
			fail();
		} catch (CustomException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("不能撤回"));
		}
		engine.backOwerTask("eng", data.getBpmBussId(), owner, "mine");
		assertEquals("撤回", row("t_eng", data.getBpmBussId()).getBpmStatus());
		assertEquals("eng_start", tasks(data.getBpmInstanceId(), "owner").get(0).getNodeFlag());
		assertEquals(0, tasks(data.getBpmInstanceId(), "u1").size());
	}
}
