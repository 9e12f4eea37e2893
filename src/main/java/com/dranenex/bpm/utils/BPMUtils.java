/*
 * Helpers for a workflow engine: they build the user and department assignment for a target node,
 * make and check ids, map operation types and compile script text set up on processes and nodes
 * into Java objects. Each set method reads one script and returns early when it is blank. It puts
 * a snippet that declares a typed $buss in front of the script and wraps both in a ClassMeta with
 * a fixed method signature, imports and hook interface. The ClassMeta is compiled through
 * ScriptObjectFactory, and the instance is stored on the process's extension or on the node.
 * Compiler errors are rethrown as CustomException with the process id, plus the node flag for node
 * scripts.
 */
package com.dranenex.bpm.utils;

import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMNode;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.UserDepartment;
import com.dranenex.bpm.script.custom.BPM;
import com.dranenex.bpm.script.custom.ComplateTaskAfter;
import com.dranenex.bpm.script.custom.ComplateTaskBefore;
import com.dranenex.bpm.script.custom.ConditionDataPiPei;
import com.dranenex.bpm.script.custom.ConditionProcessPiPei;
import com.dranenex.bpm.script.custom.FinshProcessAfter;
import com.dranenex.bpm.script.custom.FinshProcessBefore;
import com.dranenex.bpm.script.custom.StartProcessAfter;
import com.dranenex.bpm.script.custom.StartProcessBefore;
import com.dranenex.bpm.service.ComplateTaskEntity;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.bpm.type.OperaType;
import com.dranenex.bpm.type.OperaTypeAll;
import com.dranenex.compiler.ClassMeta;
import com.dranenex.compiler.CompilerException;
import com.dranenex.compiler.factory.ScriptObjectFactory;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BPMUtils {

	/**
	 * Builds the UserDepartment from the target node's configured user, person and department
	 * fields, the JuheNodeUser and the caller's params. It then passes that object to the process
	 * helper's initWaitTaskUserDepartment together with isStart, both nodes and the data, and
	 * returns the same instance.
	 */
	public static UserDepartment createUserDepartment( boolean isStart, Object userDepParams, BPMBussData data, BPMNode fromNode, BPMNode toNode ) throws CustomException{
		
		UserDepartment nodeUserDepartment = new  UserDepartment( toNode.getUserName(), toNode.getPersonName(), toNode.getDepartmentId(), toNode.getDepartmentName() );
		nodeUserDepartment.setJuheNodeUser( toNode.getJuheNodeUser() );
		nodeUserDepartment.setParams( userDepParams );
		
		// The helper is reached through data, then its extension's process, then that process's
		// extension, so data must already be linked to its process.
		data._getExtend().getProcess()._getExtend().getBpmHelper().initWaitTaskUserDepartment( isStart, nodeUserDepartment, fromNode, toNode, data );
		
		return nodeUserDepartment;
	}
	
	/**
	 * Task ids and business ids come from the same StringUtils.generatoryId32 call;
	 * validateBpmBussId accepts only strings of length 32.
	 */
	public static String generatorTaskId(){ return StringUtils.generatoryId32(); }
	public static String generatorBPMbussId(){
		  return StringUtils.generatoryId32(); 
	};
	
	/**
	 * Adds or increments a numeric "-N" suffix. Examples: "abc" becomes "abc-1", and "abc-1"
	 * becomes "abc-2". "abc-x" becomes "abc-1" because toInt falls back to 0. Only the first two
	 * parts are used, so "a-2-c" becomes "a-3". A null or empty id gets a fresh id instead.
	 */
	public static String reGeneratorBPMbussId( String bpmBussId ){
		if( StringUtils.isNull( bpmBussId )){
			return generatorBPMbussId();
		}
		String split = "-";
		String bpmBussIds[] = bpmBussId.split( split );
		if( bpmBussIds.length == 1 ) {
			return bpmBussId + split + 1;
		}
		return bpmBussIds[0] + split + ( StringUtils.toInt( bpmBussIds[1], 0 ) + 1 );
	}
	
	
	/**
	 * A manual check that prints a class name, a split length, an assignability test and the
	 * elapsed milliseconds to standard error.
	 */
	public static void main( String args[] ) throws CustomException{
		long t = System.currentTimeMillis();
		System.err.println( BPMNode.class.getName() );
		
		System.err.println( "sdf".split("-").length );
		
		System.err.println( ConditionDataPiPei.class.isAssignableFrom( BPMUtils.class ));
		
		System.err.println( System.currentTimeMillis() - t );
	}
	
	/**
	 * Joins two int hash codes, so the id can contain a minus sign, and a null bussDataId throws
	 * NullPointerException. Example: "a" hashes to 97 and "1000" hashes to 1507423, which gives
	 * "97_1507423".
	 */
	public static String generatorProcessInstanceId( String bussDataId, long time ){
		
		return bussDataId.hashCode() + "_" + String.valueOf(time).hashCode();
	}
	
	/**
	 * Both lookups go through ProcessCache by process key and node flag; this one returns the
	 * node's full parent set.
	 */
	public static Set<String> getBPMNodeAllParent( String processKey, String nodeFlag ) throws CustomException{
		return ProcessCache.getBPMNode( processKey, nodeFlag ).getAllParentSet();
	}
	/**
	 * Returns the node's getLastFenZhiParentSet instead of the full parent set.
	 */
	public static Set<String> getBPMNodeLastParent( String processKey, String nodeFlag ) throws CustomException{
		return ProcessCache.getBPMNode( processKey, nodeFlag ).getLastFenZhiParentSet();
	}
	
	/**
	 * Only Agree, DisAgree and Exit have a mapping; Exit maps to ExitProcess, and any other value,
	 * including null, gives null.
	 */
	public static OperaTypeAll operaType2OperaTypeAll( OperaType operaType ){
		if( operaType == OperaType.Agree ) return OperaTypeAll.Agree;  
		if( operaType == OperaType.DisAgree ) return OperaTypeAll.DisAgree; 
		if( operaType == OperaType.Exit ) return OperaTypeAll.ExitProcess; 
		return null;
	}
	
	/**
	 * Rejects a non-empty value that contains an ASCII or full-width comma or semicolon. A null or
	 * empty value passes. Every non-empty value is printed to standard error.
	 */
	public static boolean checkFieldValue( String value ){
		if( !StringUtils.isNull( value ) ){
			
			System.err.println( "value===" + value );
			if( value.contains( "," ) || value.contains( ";" )
					|| value.contains( "，" ) || value.contains( "；" )){
				System.err.println( "valuevalue==" + value );
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Lists the draft, exit and finished-node statuses, and adds the empty string as a fourth
	 * entry.
	 */
	public static List<String> getCanRestartStatus() throws CustomException{
		List<String> list = new ArrayList<>();
		BPMStatus status = BPMStatus.getInstance(); 
		list.add( status.draftStatus() );
		list.add( status.exitStatus() );
		list.add( status.finshNode() );
		list.add( "" );
		return list;
	}
	
	/**
	 * A null process or a blank script leaves the hook unset and returns without error.
	 */
	public static void setStartProcessBefore( BPMProcess process ) throws CustomException{
		if( process == null ) return;
		String script= process.getStartProcessBefore();
		if( StringUtils.isNull( script )){
			return;
		}
		// The script becomes the body of this method, so it can use $operaTypeAll, $node, $data
		// and $map, plus $buss from getOtherJavaCode.
		String method = "public void execute(OperaTypeAll $operaTypeAll,BPMNode $node,BPMBussData $data,Map<String, Object> $map) throws CustomException";
		String scriptJavaCode = getOtherJavaCode( process );
		// The import list includes the process's business class so the $buss cast compiles; the
		// class name is built from the prefix and the process id.
		ClassMeta<StartProcessBefore> classMeta = new ClassMeta( 
				getClassName("StartProcessBefore", process), 
				method, 
				scriptJavaCode + script, 
				new String[]{ Map.class.getName(), process.getProcessBussClass(), BPM.class.getName(), CustomException.class.getName(), BPMNode.class.getName(), BPMBussData.class.getName(), OperaTypeAll.class.getName(), ComplateTaskEntity.class.getName() });
		classMeta.addImports( process.getImports() );
		classMeta.setInterface( StartProcessBefore.class.getName() );
		process._getExtend().setStartProcessBeforeObj( getJavaInstanceObject( process, script, classMeta ) );
	}
	
	public static void setFinshProcessBefore( BPMProcess process ) throws CustomException{
		if( process == null ) return;
		String script= process.getFinshProcessBefore();
		if( StringUtils.isNull( script )){
			return;
		}
		String method = "public void execute(OperaTypeAll $operaTypeAll,BPMNode $node,BPMBussData $data,Map<String, Object> $map) throws CustomException";
		String scriptJavaCode = getOtherJavaCode( process );
		ClassMeta<FinshProcessBefore> classMeta = new ClassMeta( 
				getClassName("FinshProcessBefore", process), 
				method, 
				scriptJavaCode + script, 
				new String[]{ Map.class.getName(), process.getProcessBussClass(), BPM.class.getName(), CustomException.class.getName(), BPMNode.class.getName(), BPMBussData.class.getName(), OperaTypeAll.class.getName(), ComplateTaskEntity.class.getName() });
		classMeta.addImports( process.getImports() );
		classMeta.setInterface( FinshProcessBefore.class.getName() );
		process._getExtend().setFinshProcessBeforeObj( getJavaInstanceObject( process, script, classMeta ) );
	}
	
	public static void setStartProcessAfter( BPMProcess process ) throws CustomException{
		if( process == null ) return;
		String script= process.getStartProcessAfter();
		if( StringUtils.isNull( script )){
			return;
		}
		// The after-hooks also receive ComplateTaskEntity $en, and their parameter order is
		// entity, data, node, where the before-hooks use node, data.
		String method = "public void execute(OperaTypeAll $operaTypeAll,ComplateTaskEntity $en,BPMBussData $data,BPMNode $node,Map<String, Object> $map)throws CustomException";
		String scriptJavaCode = getOtherJavaCode( process );
		ClassMeta<StartProcessAfter> classMeta = new ClassMeta( 
				getClassName("StartProcessAfter", process), 
				method, 
				scriptJavaCode + script, 
				new String[]{ Map.class.getName(), process.getProcessBussClass(), BPM.class.getName(), CustomException.class.getName(), BPMNode.class.getName(), BPMBussData.class.getName(), OperaTypeAll.class.getName(), ComplateTaskEntity.class.getName() });
		classMeta.addImports( process.getImports() );
		classMeta.setInterface( StartProcessAfter.class.getName() );
		// The after-hooks keep any object set earlier when compilation returns null; the
		// before-hooks store the result directly.
		StartProcessAfter startProcessAfterObj = getJavaInstanceObject( process, script, classMeta );
		if( startProcessAfterObj != null ){
			process._getExtend().setStartProcessAfterObj( startProcessAfterObj );
		}
	}
	
	public static void setFinshProcessAfter( BPMProcess process ) throws CustomException{
		if( process == null ) return;
		String script= process.getFinshProcessAfter();
		if( StringUtils.isNull( script )){
			return;
		}
		String method = "public void execute(OperaTypeAll $operaTypeAll,ComplateTaskEntity $en,BPMBussData $data,BPMNode $node,Map<String, Object> $map)throws CustomException";
		String scriptJavaCode = getOtherJavaCode( process );
		ClassMeta<FinshProcessAfter> classMeta = new ClassMeta( 
				getClassName("FinshProcessAfter", process), 
				method, 
				scriptJavaCode + script, 
				new String[]{ Map.class.getName(), process.getProcessBussClass(), BPM.class.getName(), CustomException.class.getName(), BPMNode.class.getName(), BPMBussData.class.getName(), OperaTypeAll.class.getName(), ComplateTaskEntity.class.getName() });
		classMeta.addImports( process.getImports() );
		classMeta.setInterface( FinshProcessAfter.class.getName() );
		FinshProcessAfter finshProcessAfterObj = getJavaInstanceObject( process, script, classMeta );
		if( finshProcessAfterObj != null ){
			process._getExtend().setFinshProcessAfterObj( finshProcessAfterObj );
		}
	}
	
	/**
	 * Node-level hooks take the $buss snippet and the imports from the node's process. The class
	 * name adds the node flag, and the compiled object is stored on the node itself.
	 */
	public static void setBPMNodeComplateTaskBefore( BPMNode node ) throws CustomException{
		if( node == null ) return;
		String script= node.getComplateTaskBefore();
		if( StringUtils.isNull( script )){
			return;
		}
		String method = "public void execute(OperaTypeAll $operaTypeAll,BPMNode $node,BPMBussData $data,Map<String, Object> $map) throws CustomException";
		String scriptJavaCode = getOtherJavaCode( node.getBpmProcess() );
		ClassMeta<ComplateTaskBefore> classMeta = new ClassMeta( 
				getClassName("ComplateTaskBefore", node), 
				method, 
				scriptJavaCode + script, 
				new String[]{ Map.class.getName(), node.getProcessBussClass(), BPM.class.getName(), CustomException.class.getName(), BPMNode.class.getName(), BPMBussData.class.getName(), OperaTypeAll.class.getName(), ComplateTaskEntity.class.getName() }  );
		classMeta.addImports( node.getBpmProcess().getImports() );
		classMeta.setInterface( ComplateTaskBefore.class.getName() );
		ComplateTaskBefore complateTaskBeforeObj = getJavaInstanceObject( node, script, classMeta );
		if( complateTaskBeforeObj != null ){
			node.setComplateTaskBeforeObj( complateTaskBeforeObj );
		}
	}

	/**
	 * Example: for a business class "Order" this returns "Order $buss = null;if($data != null){
	 * $buss = (Order)$data;}". Every signature here has a $data parameter, so the snippet compiles
	 * as the first part of the method body. With no business class it returns "", and the script
	 * runs without $buss.
	 */
	private static String getOtherJavaCode( BPMProcess process ){
		String processBussClass = process.getProcessBussClass();
		String otherJavaCode = "";
		if( !StringUtils.isNull( processBussClass ) ){
			otherJavaCode += processBussClass + " $buss = null;";
			otherJavaCode += "if($data != null){ $buss = (" + processBussClass + ")$data;}";
		}
		return otherJavaCode;
	}
	
	public static void setBPMNodeComplateTaskAfter( BPMNode node ) throws CustomException{
		if( node == null ) return;
		String script= node.getComplateTaskAfter();
		if( StringUtils.isNull( script )){
			return;
		}
		String method = "public void execute(OperaTypeAll $operaTypeAll,ComplateTaskEntity $en,BPMBussData $data,BPMNode $node,Map<String, Object> $map)throws CustomException";
		String scriptJavaCode = getOtherJavaCode( node.getBpmProcess() );
		ClassMeta<ComplateTaskAfter> classMeta = new ClassMeta( 
				getClassName("ComplateTaskAfter", node), 
				method, 
				scriptJavaCode + script,
				new String[]{ Map.class.getName(), node.getProcessBussClass(), BPM.class.getName(), CustomException.class.getName(), BPMNode.class.getName(), BPMBussData.class.getName(), OperaTypeAll.class.getName(), ComplateTaskEntity.class.getName() } );
		classMeta.addImports( node.getBpmProcess().getImports() );
		classMeta.setInterface( ComplateTaskAfter.class.getName() );
		ComplateTaskAfter complateTaskAfterObj = getJavaInstanceObject( node, script, classMeta );
		if( complateTaskAfterObj != null ){
			node.setComplateTaskAfterObj( complateTaskAfterObj );
		}
	}	
	
	
	/**
	 * Compiles one condition script per target node flag, each in a ClassMeta and class of its own. The
	 * LinkedHashMap keeps the configured key order for later matching. Targets whose compilation
	 * returns null are left out of the map.
	 */
	public static void setBPMNodeConidtionProcess( BPMNode fromNode, Map<String, String> conditionProcessMap ) throws CustomException{
		// Returns early when there is no node or the map counts as empty for StringUtils.isNull.
		if( fromNode == null || StringUtils.isNull( conditionProcessMap )){
			return;
		}
		Map<String, ConditionProcessPiPei> pipeiMap = new LinkedHashMap<>();
		String method = "public boolean execute(BPMNode $fromNode,BPMNode $toNode,UserDepartment $ud,BPMBussData $data,Map<String,Object>$map)throws CustomException";
		for( String toNodeFlag : conditionProcessMap.keySet() ){
			// Created for each target with empty name and method, so each class has one execute method. Both are filled in below.
			ClassMeta<ConditionProcessPiPei> classMeta = new ClassMeta( "", "", null, new String[]{ Map.class.getName(), fromNode.getProcessBussClass(), UserDepartment.class.getName(), BPM.class.getName(), CustomException.class.getName(), BPMNode.class.getName(), BPMBussData.class.getName() } );
			classMeta.addImports( fromNode.getBpmProcess().getImports() );
			classMeta.setInterface( ConditionProcessPiPei.class.getName() );
			// Each target's script is prefixed with its own $buss snippet.
			String script = getOtherJavaCode( fromNode.getBpmProcess() ) + conditionProcessMap.get( toNodeFlag );
			// Example name: ConditionProcessPiPei_proc_1_nodeA_nodeB for process "proc:1", node
			// "nodeA" and target "nodeB".
			classMeta.setClassName( getClassName("ConditionProcessPiPei", fromNode, toNodeFlag));
			classMeta.addMethod( method, script );
			ConditionProcessPiPei o = getJavaInstanceObject( fromNode, script, classMeta );
			if( o == null ) continue;
			pipeiMap.put( toNodeFlag, o );
		}
		// The node's previous map is replaced as a whole, even when no target compiled.
		fromNode.setConditionProcessPiPeiMap( pipeiMap );
	}
	
	/**
	 * Returns null without compiling when the script, meta or process is missing. A
	 * CompilerException becomes a CustomException whose message has the process id, the class info
	 * and the generated Java code.
	 */
	private static <T>T getJavaInstanceObject( BPMProcess process, String script, ClassMeta<T> classMeta ) throws CustomException{
		if( StringUtils.isNull( script ) || classMeta == null || process == null ){
			return null;
		}
		try{  
			return ScriptObjectFactory.getObject( classMeta );
		}catch( CompilerException e ){
			throw new CustomException("", "流程【" + process.getId() + "】流程脚本配置不正确！错误信息：" + e.getClassInfo() + "代码：" + e.getClassInfo().getJavaCode() );
		}
	}
	
	/**
	 * Same as the process overload, but the error message also names the node flag.
	 */
	private static <T>T getJavaInstanceObject( BPMNode node, String script, ClassMeta<T> classMeta ) throws CustomException{
		if( StringUtils.isNull( script ) || classMeta == null || node == null ){
			return null;
		}
		try{  
			return ScriptObjectFactory.getObject( classMeta );
		}catch( CompilerException e ){
			throw new CustomException("", "流程【" + node.getProcessId() + "】节点【" + node.getNodeFlag() + "】流程脚本配置不正确！错误信息：" + e.getClassInfo() + "代码：" + e.getClassInfo().getJavaCode() );
		}
	}
	
	
	/***
	 * 
	 * 设置节点的 流程走向 
	 * 
	 * @param fromNode
	 * @throws CustomException
	 */
	public static void setBPMNodeConidtionData( BPMNode fromNode ) throws CustomException{
		// fromNode is read without a null check, so a null node throws NullPointerException.
		String script = fromNode.getConditionData();
		if( StringUtils.isNull( script )){
			return;
		}
		ClassMeta<ConditionDataPiPei> classMeta = null;
		// A script with no semicolon goes as is to the one-argument ClassMeta constructor, with no
		// $buss snippet, class name, imports or interface set here. A script with a semicolon is
		// wrapped as the body of a boolean execute method.
		if( script.indexOf( ";" ) == -1 ){
			classMeta = new ClassMeta( script );
		}else{
			String method = "public boolean execute(BPMNode $fromNode,BPMNode $toNode,BPMBussData $data,Map<String,Object> $map)throws CustomException";
			String otherJavaCode = getOtherJavaCode( fromNode.getBpmProcess() );
			classMeta = new ClassMeta( getClassName("ConditionDataPiPei", fromNode), method, otherJavaCode + script, new String[]{ Map.class.getName(), fromNode.getProcessBussClass(), CustomException.class.getName(), BPM.class.getName(), BPMNode.class.getName(), BPMBussData.class.getName() } );
			classMeta.addImports( fromNode.getBpmProcess().getImports() );
			classMeta.setInterface( ConditionDataPiPei.class.getName() );
		}
		fromNode.setConditionDataPiPei( ScriptObjectFactory.getObject( classMeta ));
	}

	/**
	 * Only ":" and "-" in the process id are replaced. Example: process "proc:2-a" gives
	 * StartProcessBefore_proc_2_a. The node and target overloads append "_" plus the flag, and
	 * flags are not changed.
	 */
	private static String getClassName( String prefix, BPMProcess process ){
		return prefix + "_" + process.getId().replace(":", "_").replace("-", "_" );
	}
	private static String getClassName( String prefix, BPMNode node ){
		return getClassName( prefix, node.getBpmProcess()) + "_" + node.getNodeFlag();
	}
	private static String getClassName( String prefix, BPMNode node, String toNodeFlag ){
		return getClassName( prefix, node) + "_" + toNodeFlag;
	}
	/**
	 * Checks only for null and a length of 32; the characters are not checked.
	 */
	public static boolean validateBpmBussId( String bpmBussId ){
		if( bpmBussId == null || bpmBussId.length() != 32 ){
			return false;
		}
		return true;
	}

}
