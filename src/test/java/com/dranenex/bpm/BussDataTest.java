/*
 * JUnit tests of the business-data service on table t_list. They cover waiting lists by user,
 * department or both; filters, raw conditions, ordering and paging; completed lists; and direct
 * row updates and inserts. rows saves the definitions lst and lsd and starts the fixture instances
 * once, before any test runs. The tests only read those instances and never change them, so each
 * test sees the same fixture. The update test uses its own table, t_rows, so its changes never
 * reach t_list.
 */
package com.dranenex.bpm;

import static com.dranenex.bpm.BPMTestSupport.node;
import static com.dranenex.bpm.BPMTestSupport.process;
import static com.dranenex.bpm.BPMTestSupport.row;
import static com.dranenex.bpm.BPMTestSupport.user;
import static org.junit.Assert.assertEquals;

import com.dranenex.bpm.client.service.BPMBussDataService;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.service.BPMBussDataQueryParam;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.bpm.utils.BPMBussDataUtls;
import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Waiting lists, completed lists, saving rows, on t_list: lst waits for user lu, lsd for
 * department ld.
 */
public class BussDataTest {

	static BPMBussDataService service;

	@BeforeClass
	public static void rows() throws CustomException {
		// lst waits first for lu and then for lm; lsd waits for department ld, with no user.
		BPMTestSupport.table("t_list", "title", "city");
		BPMTestSupport.save(process("lst", "t_list"), node("lst_start", NodeType.start, "lst_n", null),
				node("lst_n", NodeType.node, "lst_m", "lu"), node("lst_m", NodeType.node, "lst_end", "lm"), node("lst_end", NodeType.end, null, null));
		BPMNode department = node("lsd_n", NodeType.node, "lsd_end", null);
		department.setDepartmentId("ld");
		BPMTestSupport.save(process("lsd", "t_list"), node("lsd_start", NodeType.start, "lsd_n", null), department, node("lsd_end", NodeType.end, null, null));
		service = BPMServiceManager.getBussDataService();
		// Three instances wait for lu at lst_n, cherry waits for ld, and the draft is saved
		// without starting.
		for (String[] row : new String[][] { { "apple pie", "x" }, { "apple tart", "y" }, { "banana", "x" } }) {
			BPMServiceManager.getEngineService().startProcess("lst", new BPMBussData().put("title", row[0]).put("city", row[1]), user("lowner", "d0"));
		}
		BPMServiceManager.getEngineService().startProcess("lsd", new BPMBussData().put("title", "cherry").put("city", "z"), user("lowner", "d0"));
		BPMServiceManager.getEngineService().saveDraft("lst", new BPMBussData().put("title", "draft").put("city", "x"), user("lowner", "d0"));
		BPMBussData done = new BPMBussData().put("title", "done").put("city", "w");
		// lu agrees to "done", moving it on to lst_m, where it waits for lm.
		BPMServiceManager.getEngineService().startProcess("lst", done, user("lowner", "d0"));
		BPMServiceManager.getEngineService().complateTasks("lst", user("lu", "d1"), OperaType.Agree, "", done.getBpmBussId());
	}

	static TreeSet<Object> titles(QueryResult<BPMBussData> result) {
		// A TreeSet sorts the titles and drops duplicates, so these comparisons ignore the
		// service's order.
		TreeSet<Object> titles = new TreeSet<Object>();
		for (BPMBussData data : result.getResultList()) {
			titles.add(data.get("title"));
		}
		return titles;
	}

	static BPMBussDataQueryParam query(String userName, Map<String, Object> where) throws CustomException {
		return new BPMBussDataQueryParam("t_list", userName, where, null, null);
	}

	static Map<String, Object> where(String... keyValues) {
		Map<String, Object> where = new LinkedHashMap<String, Object>();
		// Takes key and value in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			where.put(keyValues[i], keyValues[i + 1]);
		}
		return where;
	}

	@Test
	public void waitingListOfAUserADepartmentOrBoth() throws Exception {
		assertEquals("[apple pie, apple tart, banana]", titles(service.getWaitTaskList(query("lu", null))).toString());
		// Clearing the user name leaves the department filter alone, so only cherry matches; with
		// both set, the two lists are merged.
		BPMBussDataQueryParam department = new BPMBussDataQueryParam("t_list", "lu", "ld");
		department.setUserName(null);
		assertEquals("[cherry]", titles(service.getWaitTaskList(department)).toString());
		assertEquals("[apple pie, apple tart, banana, cherry]", titles(service.getWaitTaskList(new BPMBussDataQueryParam("t_list", "lu", "ld"))).toString());
		assertEquals("[done]", titles(service.getWaitTaskList(query("lm", null))).toString());
	}

	@Test
	public void waitingListFiltersOrdersAndPages() throws Exception {
		// By default, values match as contained text and the conditions join with AND: "apple"
		// matches both apple rows, and city x narrows it to apple pie.
		assertEquals("[apple pie, apple tart]", titles(service.getWaitTaskList(query("lu", where("title", "apple")))).toString());
		assertEquals("[apple pie]", titles(service.getWaitTaskList(query("lu", where("title", "apple", "city", "x")))).toString());
		// With OR, rows match title banana or city y.
		assertEquals("[apple tart, banana]", titles(service.getWaitTaskList(query("lu", where("title", "banana", "city", "y")).setWhereMapIsAnd(false))).toString());
		// With setLike(false), values must match exactly, so "apple" finds nothing and "banana"
		// finds one row.
		assertEquals("[]", titles(service.getWaitTaskList(query("lu", where("title", "apple")).setLike(false))).toString());
		assertEquals("[banana]", titles(service.getWaitTaskList(query("lu", where("title", "banana")).setLike(false))).toString());
		// The fourth argument is a raw SQL condition on the table's columns.
		assertEquals("[apple tart]", titles(service.getWaitTaskList(new BPMBussDataQueryParam("t_list", "lu", null, "city = 'y'", null))).toString());

		LinkedHashMap<String, Boolean> titleDesc = new LinkedHashMap<String, Boolean>();
		// false sorts descending, so banana leads a page that starts at 0 and holds 2 rows, while
		// the total still counts all 3.
		titleDesc.put("title", false);
		BPMBussDataQueryParam page = new BPMBussDataQueryParam("t_list", "lu", null, null, titleDesc, 0, 2);
		QueryResult<BPMBussData> first = service.getWaitTaskList(page);
		assertEquals(3, first.getTotal());
		assertEquals("banana", first.getResultList().get(0).get("title"));
		assertEquals(2, first.getResultList().size());
		// The second page starts at row 2, and with descending order the remaining row is apple
		// pie.
		page.setFirst(2);
		page.setTotal(3);
		QueryResult<BPMBussData> second = service.getWaitTaskList(page);
		assertEquals("[apple pie]", titles(second).toString());
		assertEquals(3, second.getTotal());
	}

	@Test
	public void completedListHoldsTheRowsAUserTookPartInButNoDrafts() throws Exception {
		// The owner took part in all five started rows; the draft is never listed, and lu took
		// part only in "done".
		assertEquals("[apple pie, apple tart, banana, cherry, done]", titles(service.getCompleteTaskList(query("lowner", null))).toString());
		assertEquals("[done]", titles(service.getCompleteTaskList(query("lu", null))).toString());
		// city x or title done gives apple pie, banana and done; the draft also has city x but
		// stays out.
		assertEquals("[apple pie, banana, done]", titles(service.getCompleteTaskList(query("lowner", where("city", "x", "title", "done")).setWhereMapIsAnd(false))).toString());
		// Starting at 1 with at most 3 rows gives 3 of the 5.
		QueryResult<BPMBussData> page = service.getCompleteTaskList(new BPMBussDataQueryParam("t_list", "lowner", null, null, null, 1, 3));
		assertEquals(5, page.getTotal());
		assertEquals(3, page.getResultList().size());
	}

	@Test
	public void bothListsSortOnTwoKeysInTheirOrder() throws Exception {
		LinkedHashMap<String, Boolean> cityThenTitleDesc = new LinkedHashMap<String, Boolean>();
		// City ascending, then title descending: x gives banana before apple pie, then y gives
		// apple tart; completed rows run w done, x, y, then z cherry.
		cityThenTitleDesc.put("city", true);
		cityThenTitleDesc.put("title", false);
		List<Object> waiting = new ArrayList<Object>();
		for (BPMBussData data : service.getWaitTaskList(new BPMBussDataQueryParam("t_list", "lu", null, null, cityThenTitleDesc)).getResultList()) {
			waiting.add(data.get("title"));
		}
		assertEquals("[banana, apple pie, apple tart]", waiting.toString());
		List<Object> completed = new ArrayList<Object>();
		for (BPMBussData data : service.getCompleteTaskList(new BPMBussDataQueryParam("t_list", "lowner", null, null, cityThenTitleDesc)).getResultList()) {
			completed.add(data.get("title"));
		}
		assertEquals("[done, banana, apple pie, apple tart, cherry]", completed.toString());
	}

	@Test
	public void rowsAreSavedAndUpdatedDirectly() throws Exception {
		// A table of its own keeps these updates away from the t_list fixture.
		BPMTestSupport.table("t_rows", "title", "city");
		BPMTestSupport.save(process("rws", "t_rows"), node("rws_start", NodeType.start, "rws_n", null),
				node("rws_n", NodeType.node, "rws_end", "ru"), node("rws_end", NodeType.end, null, null));
		for (String title : new String[] { "one", "two" }) {
			BPMServiceManager.getEngineService().startProcess("rws", new BPMBussData().put("title", title), user("rowner", "d0"));
		}
		List<BPMBussData> rows = new ArrayList<BPMBussData>(service.getWaitTaskList(new BPMBussDataQueryParam("t_rows", "ru")).getResultList());
		for (BPMBussData data : rows) {
			data.put("city", "moved");
		}
		// updateDatas returns the number of rows it changed, 2 here, and updateData returns 1.
		assertEquals(2, service.updateDatas(rows));
		assertEquals("moved", row("t_rows", rows.get(1).getBpmBussId()).get("city"));

		BPMBussData one = rows.get(0);
		one.put("title", "three");
		assertEquals(1, service.updateData(one));
		assertEquals("three", row("t_rows", one.getBpmBussId()).get("title"));

		// A row saved with a given id and process id is stored as is, without starting the
		// process.
		BPMBussData imported = new BPMBussData("imported-1").put("title", "imported").put("city", "q");
		BPMBussDataUtls.setBpmProcessId(imported, "rws:1");
		service.saveDatas("t_rows", Collections.singletonList(imported));
		assertEquals("imported", row("t_rows", "imported-1").get("title"));
		assertEquals("rws:1", row("t_rows", "imported-1").getBpmProcessId());
	}
}
