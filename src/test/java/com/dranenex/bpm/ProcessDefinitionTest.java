/*
 * Tests the definition service: saving numbered versions of a key, updating one in place, refusing
 * an empty key or node list, and how the status of a definition decides whether an instance can
 * start. Each definition is a three-node chain from nodes(), started through the engine by key or
 * by id, and the returned bpmProcessId shows which version ran. Changes are checked in the store
 * through the service and in ProcessCache.
 */
package com.dranenex.bpm;

import static com.dranenex.bpm.BPMTestSupport.node;
import static com.dranenex.bpm.BPMTestSupport.process;
import static com.dranenex.bpm.BPMTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.NodeType;
import com.dranenex.bpm.service.impl.BPMProcessServiceImpl;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving definitions, their status, reading them.
 */
public class ProcessDefinitionTest {

	/**
	 * Called directly so that updates by id and status changes can be checked without the test
	 * support helper.
	 */
	static BPMProcessServiceImpl<Object> service = new BPMProcessServiceImpl<Object>();

	@BeforeClass
	public static void table() throws CustomException {
		BPMTestSupport.table("t_def", "title");
	}

	/**
	 * start -> prefix_n (u1) -> end, with flags prefixed so versions of one key can have different
	 * nodes.
	 */
	static BPMNode[] nodes(String prefix) {
		return new BPMNode[] { node(prefix + "_start", NodeType.start, prefix + "_n", null), node(prefix + "_n", NodeType.node, prefix + "_end", "u1"),
				node(prefix + "_end", NodeType.end, null, null) };
	}

	/**
	 * Accepts either a key or an id such as "sts:1", and returns the id of the definition the row
	 * ran on.
	 */
	static String start(String process) throws CustomException {
		BPMBussData data = new BPMBussData();
		BPMServiceManager.getEngineService().startProcess(process, data, user("owner", "d0"));
		return data.getBpmProcessId();
	}

	/**
	 * Saving a key again creates version 2 with id "def:2", and starting by key picks the highest
	 * version. Saving the returned "def:2" again updates it in place, in the store and in
	 * ProcessCache, so the key still has two versions.
	 */
	@Test
	public void versionsOfAKeyAreNumberedUpdatedAndTheHighestStarts() throws Exception {
		BPMProcess first = BPMTestSupport.save(process("def", "t_def"), nodes("def1"));
		assertEquals("def:1", first.getId());
		assertEquals(1, first.getVersion());
		BPMNode[] second = nodes("def2");
		BPMProcess next = BPMTestSupport.save(process("def", "t_def"), second);
		assertEquals("def:2", next.getId());
		assertEquals(2, next.getVersion());
		assertEquals("def:2", start("def"));

		next.setName("renamed");
		second[1].setUserName("u9");
		service.saveBPMProcess(next, Arrays.asList(second));
		assertEquals("renamed", service.getBPMProcess("def:2").getName());
		assertEquals("renamed", ProcessCache.getProcess("def:2").getName());
		assertEquals("u9", ProcessCache.getBPMNode("def:2", "def2_n").getUserName());
		assertEquals(2, service.getBPMProcessList("def").size());

		// A definition with an empty key is refused before its nodes are looked at.
		try {
			service.saveBPMProcess(process("", "t_def"), Arrays.asList(nodes("def3")));
			fail();
		} catch (CustomException e) {
			assertEquals("流程定义不能为空！", e.getMessage());
		}
		try {
			service.saveBPMProcess(process("def", "t_def"), Collections.<BPMNode>emptyList());
			fail();
		} catch (CustomException e) {
			assertEquals("流程节点不能为空！", e.getMessage());
		}
	}

	/**
	 * Disabling hides the definition from a start by key and refuses a start by id. The status
	 * "运行" lets existing instances run but refuses new ones, an unknown status such as "暂停" is
	 * refused and leaves the status as it was, and only "启动" lets the key start again.
	 */
	@Test
	public void onlyAStartedDefinitionStartsInstances() throws Exception {
		BPMTestSupport.save(process("sts", "t_def"), nodes("sts"));
		service.updateBPMProcessStatus("sts:1", "禁用");
		assertEquals("禁用", service.getBPMProcess("sts:1").getStatus());
		assertEquals("禁用", ProcessCache.getProcess("sts:1").getStatus());
		assertRefused("sts", "流程Key【sts】不存在！");
		assertRefused("sts:1", "流程【sts:1】已经被禁用！");

		service.updateBPMProcessStatus("sts:1", "运行");
		assertRefused("sts:1", "流程【sts:1】状态只能运行已存在的实例，不能启动新实例！");
		try {
			service.updateBPMProcessStatus("sts:1", "暂停");
			fail();
		} catch (CustomException e) {
			assertEquals("流程定义状态【暂停】错误！", e.getMessage());
		}
		assertEquals("运行", service.getBPMProcess("sts:1").getStatus());

		service.updateBPMProcessStatus("sts:1", "启动");
		assertEquals("sts:1", start("sts"));
	}

	/**
	 * Requires the exact message; passing the message as the assert text shows it when they
	 * differ.
	 */
	static void assertRefused(String process, String message) {
		try {
			start(process);
			fail();
		} catch (CustomException e) {
			assertTrue(e.getMessage(), e.getMessage().equals(message));
		}
	}
}
