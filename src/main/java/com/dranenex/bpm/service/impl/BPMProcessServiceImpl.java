/*
 * Saves process definitions with their nodes, changes a definition's status and reads definitions
 * back. A definition with no id is new: it gets version one more than the highest stored for its
 * key and an id built from key and version, and is persisted with its nodes inside one
 * BPMDBManager.execute callback. A definition with an id is merged together with its nodes
 * instead. After a save or status change, ProcessCache.loadProcess reloads the definition, while
 * the two read methods go straight to the database.
 */
package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.client.service.BPMProcessService;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DBManager;
import com.dranenex.rpc.db.DBexecuteVoid;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

public class BPMProcessServiceImpl<T> implements BPMProcessService<T> {

	/**
	 * Joins the key, BPMProcess.split and the next version; it runs its own max-version query, so
	 * with stored versions 1 and 2 for a key the id ends in 3.
	 */
	private String generatorProcessId(String processKey) {
		return new StringBuilder(String.valueOf(processKey)).append(BPMProcess.split).append(generatorProcessMaxVersion(processKey)).toString();
	}
	
	/**
	 * Uses DBManager.get() rather than the entity manager of any callback; a key with no rows
	 * yields a null max, converted with fallback 0, so its first version is 1.
	 */
	private int generatorProcessMaxVersion(String processKey){
		String sqlStr = "select max(version) from bpm_process where key1 =? ";
		Object max = DBManager.get().createNativeQuery(sqlStr)
								.setParameter(1, processKey)
								.getSingleResult();
		System.err.println("流程定义【"+processKey+"】的最大版本为："+max);
		return StringUtils.toInt(max, 0)+1;
	}
	/**
	 * 完整保存流程定义，包含流程图数据
	 */
	public BPMProcess saveBPMProcess(final BPMProcess bpmProcess,
			final Collection<BPMNode> bpmNodeSet) throws CustomException {
		// Both checks run before any database work, so an invalid call writes nothing and leaves
		// the cache untouched.
		final String key = bpmProcess.getKey1();
		if (StringUtils.isNull(key)) {
			throw new CustomException("","流程定义不能为空！");
		}
		if (StringUtils.isNull(bpmNodeSet)) {
			throw new CustomException("","流程节点不能为空！");
		}
		BPMDBManager.execute(new DBexecuteVoid() {
			
			@Override
			public void execute(EntityManager entitymanager) throws CustomException {
				String id = bpmProcess.getId();
				if(StringUtils.isNull(id)){  //新增流程图
					// The version is set before the id is built; both come from a max-version
					// query, so they agree only while no other save for the key runs in between.
					bpmProcess.setVersion(generatorProcessMaxVersion(key));  //设置流程版本号
					id = generatorProcessId(key);
					bpmProcess.setId(id);
					entitymanager.persist(bpmProcess);
					for (BPMNode bpmNode : bpmNodeSet) {
						// Every node is pointed at the process id before it is written, in both
						// the insert and the merge branch.
						bpmNode.setProcessId(id);
						entitymanager.persist(bpmNode);
					}
				}else{  //修改流程图
					entitymanager.merge(bpmProcess);
					for (BPMNode bpmNode : bpmNodeSet) {
						bpmNode.setProcessId(id);
						entitymanager.merge(bpmNode);
					}
				}
			}
		});
		// Runs after execute returns, so the cache is reloaded from the saved row; the id is read
		// here because a new process only receives it inside the callback.
		ProcessCache.loadProcess(bpmProcess.getId());
		return bpmProcess;
	}

	public void updateBPMProcessStatus(final String id, final String status)
			throws CustomException {
		// Missing id or status returns quietly, while an unknown status throws.
		if (StringUtils.isNull(status) || StringUtils.isNull(id)) {
			return;
		}
		if (!BPMStatus.ProcessStatus_JY.equals(status) && !BPMStatus.ProcessStatus_YX.equals(status) && !BPMStatus.ProcessStatus_QD.equals(status)) {
			throw new CustomException("","流程定义状态【"+status+"】错误！");
		}
		BPMDBManager.execute(new DBexecuteVoid() {
			
			@Override
			public void execute(EntityManager entitymanager) throws CustomException {
				entitymanager.createQuery("update BPMProcess set status=? where id=?")
				.setParameter(1, status)
				.setParameter(2, id)
				.executeUpdate();
			}
		});
		// Runs only after execute returns, so the cache reloads the committed status.
		ProcessCache.loadProcess(id);
	}

	public BPMProcess getBPMProcess(String id) throws CustomException {
		return BPMDBManager.get().find(BPMProcess.class, id);
	}

	/**
	 * Returns every stored version of the key, in no order set by the query.
	 */
	public List<BPMProcess> getBPMProcessList(String key) {
		return BPMDBManager.get()
				.createQuery("from BPMProcess where key1=? ")
				.setParameter(1, key)
				.getResultList();
	}

}
