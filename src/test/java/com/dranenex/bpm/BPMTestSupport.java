package com.dranenex.bpm;

import com.dranenex.bpm.cache.BPMTableFieldCache;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMField;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.UserDepartment;
import com.dranenex.bpm.service.impl.BPMProcessServiceImpl;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.bpm.utils.BPMBussDataUtls;
import com.dranenex.bpm.utils.BPMInit;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * What the tests do as the application would: business tables, definitions, users. Every test
 * uses its own process keys and node flags, since all share one database.
 */
public final class BPMTestSupport {

	/**
	 * Shared by every test class in the JVM, so the engine is initialised once however many tables
	 * are made.
	 */
	private static boolean started;

	/**
	 * Creates a business table with the given fields (and the bpm_* columns) and registers it in
	 * bpm_form / bpm_form_field; starts the engine once.
	 */
	public static void table(final String table, final String... fields) throws CustomException {
		BPMDBManager.execute((EntityManager em) -> {
			StringBuilder columns = new StringBuilder();
			// The bpm_* columns come first, then the business fields. Each entry ends in ", ", so
			// "id_ int" closes the list: fields "title" give "... title varchar(200), id_ int".
			for (String field : BPMField.fields) {
				columns.append(field).append(" varchar(1000), ");
			}
			for (String field : fields) {
				columns.append(field).append(" varchar(200), ");
			}
			// Table and field names go straight into the SQL, so they must be plain identifiers. A
			// table name can be used only once, because a second create fails.
			em.createNativeQuery("create table " + table + " (" + columns + "id_ int)").executeUpdate();
			// The form id is the table name, and bpm_form_field rows point back to it.
			em.createNativeQuery("insert into bpm_form (id, table_name) values (?, ?)").setParameter(1, table).setParameter(2, table).executeUpdate();
			for (String field : fields) {
				em.createNativeQuery("insert into bpm_form_field (form_id, name, status) values (?, ?, 1)").setParameter(1, table).setParameter(2, field).executeUpdate();
			}
		});
		// Runs after the first table is created and registered. Later calls only add tables.
		if (!started) {
			started = true;
			BPMInit.initProcess();
		}
	}

	public static BPMProcess process(String key, String table) {
		BPMProcess process = new BPMProcess();
		process.setKey1(key);
		process.setName(key + "流程");
		process.setStatus(BPMStatus.ProcessStatus_QD);
		process.setTableName(table);
		return process;
	}

	/**
	 * A node; the approver's person name is the account in upper case ("u1;u2" gives "U1;U2").
	 */
	public static BPMNode node(String flag, String type, String next, String userName) {
		BPMNode node = new BPMNode();
		node.setNodeFlag(flag);
		node.setName(flag + "节点");
		node.setType(type);
		node.setToNodeFlag(next);
		if (userName != null) {
			node.setUserName(userName);
			// Upper-casing lets assertions tell person names (U1) from accounts (u1).
			node.setPersonName(userName.toUpperCase());
		}
		return node;
	}

	public static BPMProcess save(BPMProcess process, BPMNode... nodes) throws CustomException {
		return new BPMProcessServiceImpl<Object>().saveBPMProcess(process, Arrays.asList(nodes));
	}

	public static UserDepartment user(String userName, String departmentId) throws CustomException {
		return new UserDepartment(userName, userName.toUpperCase(), departmentId, departmentId + "部");
	}

	/**
	 * The business row as it stands in the table.
	 */
	public static BPMBussData row(String table, String bussId) throws CustomException {
		List<Object[]> rows = BPMDBManager.get().createNativeQuery(BPMTableFieldCache.get(table).getSelectSQL() + " where bpm_buss_id = ?")
				.setParameter(1, bussId).getResultList();
		// Null when no row has this bpm_buss_id.
		return rows.isEmpty() ? null : BPMBussDataUtls.toValuesFull(BPMTableFieldCache.get(table), rows).get(0);
	}
}
