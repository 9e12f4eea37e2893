/*
 * Runs startup steps in fixed order: BPMServiceManager.init, then ProcessCache.loadProcess with
 * the given ids, then AgentCache.init.
 */
package com.dranenex.bpm.utils;

import com.dranenex.bpm.cache.AgentCache;
import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.service.impl.BPMServiceManager;
import com.dranenex.myqdp.server.utils.exception.CustomException;

/**
 * 启动初始化
 */
public final class BPMInit {

	/**
	 * 初始化指定的流程引擎数据
	 * 
	 * @param processIds
	 */
	public static void initProcess(String... processIds) {
		BPMServiceManager.init();
		try {
			ProcessCache.loadProcess(processIds);
		} catch (CustomException e) {
			e.printStackTrace();
			// A CustomException from loading ends the JVM with status -1, so AgentCache.init is
			// skipped.
			System.exit(-1);
		}
		AgentCache.init();

	}

}
