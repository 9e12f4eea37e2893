/*
 * Holds one shared TaskRunService and one TaskHistoryService, created by init from the static
 * initializer when the class is first used. Later init calls return early because taskRunService
 * is already set, so the getters always return the same instances.
 */
package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.service.TaskHistoryService;
import com.dranenex.bpm.service.TaskRunService;

/**
 * 流程内部接口管理类，负责流程内部接口的初始化和获取。
 */
public final class BPMInternalServiceManager {

	private static TaskRunService taskRunService = null;
	private static TaskHistoryService taskHistoryService = null;
	
	static{
		BPMInternalServiceManager.init();
	}
	/**初始化流程内部接口。
	 */
	public static void init() {
		if (taskRunService != null) {
			return;
		}
		taskRunService = new TaskRunServiceImpl();
		taskHistoryService = new TaskHistoryServiceImpl();
	}
	
	/**获取流程TaskRunService接口。
	 */
	public static TaskRunService getTaskRunService() {
		return taskRunService;
	}
	
	/**获取流程TaskHistoryService接口。
	 */
	public static TaskHistoryService getTaskHistoryService() {
		return taskHistoryService;
	}
}
