/*
 * Runs one leave request end to end against the engine. It creates a business table with every
 * column in BPMField.fields plus days and reason, registers it as form leave_form, and saves a
 * three-node definition. It starts an instance as alice, has bob agree to each row on his waiting
 * list, then prints his completed rows with their approval history. The table and form rows are
 * written before the definition that names the table. The definitions are loaded with
 * BPMInit.initProcess after the save and before the first startProcess.
 */
package com.dranenex.bpm.example;

import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMField;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.BPMTaskHistory;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.model.UserDepartment;
import com.dranenex.bpm.service.BPMBussDataQueryParam;
import com.dranenex.bpm.service.impl.BPMInternalServiceManager;
import com.dranenex.bpm.service.impl.BPMProcessServiceImpl;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.bpm.utils.BPMInit;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Arrays;

import javax.persistence.EntityManager;

/**
 * What an application does: a leave request that Alice starts and her manager Bob approves.
 */
public class LeaveRequestExample {

	/**
	 * The JVM is ended with System.exit at the end, so the example stops even while a
	 * connection-pool thread is still running.
	 */
	public static void main(String[] args) throws CustomException {
		// the business table and its fields
		BPMDBManager.execute((EntityManager em) -> {
			// Each engine column gets a trailing ", " so the two application columns can follow
			// directly; fields a and b would give "a varchar(1000), b varchar(1000), days int,
			// reason varchar(200)".
			StringBuilder columns = new StringBuilder();
			for (String field : BPMField.fields) {
				columns.append(field).append(" varchar(1000), ");
			}
			em.createNativeQuery("create table leave_request (" + columns + "days int, reason varchar(200))").executeUpdate();
			// The form row ties the id leave_form to the table name; the field rows below refer
			// back to that same id.
			em.createNativeQuery("insert into bpm_form (id, table_name) values ('leave_form', 'leave_request')").executeUpdate();
			for (String field : new String[] { "days", "reason" }) {
				em.createNativeQuery("insert into bpm_form_field (form_id, name, status) values ('leave_form', ?, 1)").setParameter(1, field).executeUpdate();
			}
		});

		// the definition: 开始 -> manager -> 完成
		BPMProcess process = new BPMProcess();
		// The key "leave" is what startProcess and complateTasks receive later; id and version are
		// not set here.
		process.setKey1("leave");
		process.setName("请假");
		process.setStatus("启动");
		process.setTableName("leave_request");
		// Each node names its successor by flag, and the end node's null successor closes the
		// chain leave_start, leave_manager, leave_end.
		BPMNode start = node("leave_start", "填单", NodeType.start, "leave_manager");
		BPMNode manager = node("leave_manager", "经理审批", NodeType.node, "leave_end");
		// This account name must equal the userName of the UserDepartment that later queries and
		// completes the task, here "bob".
		manager.setUserName("bob");
		manager.setPersonName("Bob");
		BPMNode end = node("leave_end", "结束", NodeType.end, null);
		new BPMProcessServiceImpl<Object>().saveBPMProcess(process, Arrays.asList(start, manager, end));
		BPMInit.initProcess();

		UserDepartment alice = new UserDepartment("alice", "Alice", "sales", "Sales");
		UserDepartment bob = new UserDepartment("bob", "Bob", "office", "Office");
		// The same object is read after startProcess for its business id, status and waiting
		// person, so the call must fill them in on it.
		BPMBussData request = new BPMBussData().put("days", 3).put("reason", "family visit").setBpmBussName("Alice's leave");
		BPMServiceManager.getEngineService().startProcess("leave", request, alice);
		System.out.println("started " + request.getBpmBussId() + ": " + request.getBpmStatus() + ", waiting for " + request.getBpmPerName());

		// Bob's waiting rows for leave_request are each agreed with the comment "enjoy", addressed
		// by their business id.
		for (BPMBussData waiting : BPMServiceManager.getBussDataService().getWaitTaskList(new BPMBussDataQueryParam("leave_request", "bob")).getResultList()) {
			System.out.println("bob's waiting list: " + waiting.getBpmBussName() + ", " + waiting.get("days") + " days, " + waiting.get("reason"));
			BPMServiceManager.getEngineService().complateTasks("leave", bob, OperaType.Agree, "enjoy", waiting.getBpmBussId());
		}

		for (BPMBussData done : BPMServiceManager.getBussDataService().getCompleteTaskList(new BPMBussDataQueryParam("leave_request", "bob")).getResultList()) {
			System.out.println("status: " + done.getBpmStatus() + ", taken part: " + done.getBpmPart());
			// The history is read per completed row by its business id.
			for (BPMTaskHistory history : BPMInternalServiceManager.getTaskHistoryService().getApprovalProcess(done.getBpmBussId(), true)) {
				System.out.println("history: " + history.getNodeName() + " " + history.getPersonName() + " " + history.getOpera() + " " + history.getContent());
			}
		}
		// the persistence unit's connection pool keeps a thread running
		System.exit(0);
	}

	private static BPMNode node(String flag, String name, String type, String next) {
		BPMNode node = new BPMNode();
		node.setNodeFlag(flag);
		node.setName(name);
		node.setType(type);
		node.setToNodeFlag(next);
		return node;
	}
}
