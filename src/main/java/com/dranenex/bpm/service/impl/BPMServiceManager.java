/*
 * Holds single process-wide instances of the engine, business-data and agent services. init loads
 * each local implementation class by name and, if that class cannot be loaded or created, falls
 * back to a dynamic proxy that sends every call to the matching stored invocation handler.
 * initClient stores the handlers and then calls init, so handlers must be given before the first
 * init. The getters return null until init has run.
 */
package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.client.service.BPMAgentService;
import com.dranenex.bpm.client.service.BPMBussDataService;
import com.dranenex.bpm.client.service.BPMEngineService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * 操作的Service 管理类
 *
 */
public final class BPMServiceManager {

	private static BPMEngineService engineService = null;
	private static BPMBussDataService bussDataService = null;
	private static BPMAgentService agentService = null;
	
	/**
	 * Handlers are used only when the implementation class is missing; a null handler there ends
	 * the process instead of building a proxy.
	 */
	private static InvocationHandler rpcEngineServiceHandler;
	private static InvocationHandler rpcbussDataServiceHandler;
	private static InvocationHandler rpcagentServiceHandler;
	
	/**
	 * 初始化各 Service（已初始化则跳过）
	 */
	public static void init(){
		// Only engineService is checked because one init call sets all three together; once set,
		// later calls, including those from initClient with new handlers, leave the existing
		// services unchanged.
		if(engineService!=null)
			return;

		engineService = getServiceInstance(BPMEngineService.class, "com.dranenex.bpm.service.impl.BPMEngineServiceImpl", rpcEngineServiceHandler);
		
		bussDataService = getServiceInstance(BPMBussDataService.class, "com.dranenex.bpm.service.impl.BPMBussDataServiceImpl", rpcbussDataServiceHandler);
		
		agentService = getServiceInstance(BPMAgentService.class, "com.dranenex.bpm.service.impl.BPMAgentServiceImpl", rpcagentServiceHandler);

	}
	
	@SuppressWarnings("unchecked")
	private static <T> T getServiceInstance(Class<T> serviceClass, String serviceImpl, InvocationHandler rpcHandler){
		try
		{
			return (T)Class.forName(serviceImpl).newInstance();
		}
		catch(InstantiationException | IllegalAccessException | ClassNotFoundException e)
		{
			System.err.println("不存在【"+serviceImpl+"】");
			// No proxy can be built without a handler, so the JVM exits with status -1 rather than
			// returning null.
			if(rpcHandler == null){
				System.err.println("远程调用请先设置rpcInvocationHandler");
				System.exit(-1);
			}
			
			Object proxyObject = Proxy.newProxyInstance(serviceClass.getClassLoader(),
					new Class[]{serviceClass}, rpcHandler);
			
			return  (T)proxyObject;
		}
	}
	
	public static void initClient(InvocationHandler rpcEngineServiceHandler, 
			InvocationHandler rpcbussDataServiceHandler, InvocationHandler rpcagentServiceHandler){
		
		// A stored handler is replaced whenever the argument differs, so a null argument clears
		// it.
		if(rpcEngineServiceHandler != BPMServiceManager.rpcEngineServiceHandler){
			BPMServiceManager.rpcEngineServiceHandler = rpcEngineServiceHandler;
		}
		if(rpcbussDataServiceHandler != BPMServiceManager.rpcbussDataServiceHandler){
			BPMServiceManager.rpcbussDataServiceHandler = rpcbussDataServiceHandler;
		}
		if(rpcagentServiceHandler != BPMServiceManager.rpcagentServiceHandler){
			BPMServiceManager.rpcagentServiceHandler = rpcagentServiceHandler;
		}
		
		init();
	}
	
	/**
	 * 流程引擎Service
	 * @return
	 */
	public static BPMEngineService getEngineService() {
		return engineService ;
	}
	
	/**
	 * 业务操作Service
	 * @return
	 */
	public static BPMBussDataService getBussDataService() {
		return bussDataService ;
	}

	/**
	 * 代理人Service
	 * @return
	 */
	public static BPMAgentService getAgentService() {
		return agentService;
	}
}
