/*
 * Stores and queries business rows of processes, each process having its own table. saveDatas
 * splits a batch into draft rows, which are updated by business id through updateDatas, and new
 * rows, which are bulk-inserted with the table's insert SQL. The task-list queries build a native
 * SQL WHERE clause by string concatenation. They collect the values for its ? placeholders in a
 * params list, in exactly the order the placeholders appear. Each query then runs either unpaged,
 * or as a count query followed by a page query. Table layout and the select, insert and update SQL
 * come from BPMTableFieldCache, and delegation records come from AgentCache.
 */
package com.dranenex.bpm.service.impl;

import com.dranenex.bpm.cache.AgentCache;
import com.dranenex.bpm.cache.BPMTableFieldCache;
import com.dranenex.bpm.cache.ProcessCache;
import com.dranenex.bpm.client.service.BPMBussDataService;
import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMAgent;
import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.bpm.model.BPMField;
import com.dranenex.bpm.model.BPMProcess;
import com.dranenex.bpm.model.BPMTableField;
import com.dranenex.bpm.service.BPMBussDataQueryParam;
import com.dranenex.bpm.type.BPMStatus;
import com.dranenex.bpm.utils.BPMBussDataUtls;
import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.myqdp.server.utils.QueryResult;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.db.DAO;
import com.dranenex.rpc.db.DBexecute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class BPMBussDataServiceImpl implements BPMBussDataService {

    BPMBussDataServiceImpl() {
    }

    @Override
    public void saveDatas(String table, Collection<BPMBussData> bussData) throws CustomException {
    		System.err.println(new StringBuilder("增加的业务数据数量为：").append(bussData.size()));
        // Rows whose previous status is the draft status are treated as already stored and go to
        // updateDatas; every other row becomes a value list for one batched insert.
        String drafStatus = BPMStatus.getInstance().draftStatus();
        BPMTableField btf = BPMTableFieldCache.get(table);
        List<List<Object>> addValueList = new ArrayList<List<Object>>(1);
        List<BPMBussData> updateList = null;
        for (BPMBussData data : bussData) {
            if (drafStatus.equals(data._getExtend().getBpmOldStatus())) {
                if (updateList == null) {
                    updateList = new ArrayList<BPMBussData>(1);
                }
                updateList.add(data);
            } else {
                addValueList.add(data.getValues());
            }
        }
        // Updates run before the insert batch; when no draft rows were seen updateList is null and
        // updateDatas returns 0 without a database call.
        updateDatas(updateList);
        DAO.adds(btf.getFields().size(), btf.getInsertSQL(), addValueList);
    }

    @Override
    public int updateDatas(final Collection<BPMBussData> bussData) throws CustomException {
        // Null or empty input returns 0 without opening a database call; otherwise all updates run
        // inside one BPMDBManager.execute callback and the per-row executeUpdate counts are
        // summed.
        if (bussData != null && bussData.size() > 0) {
        	System.err.println(new StringBuilder("更新的业务数据数量为：").append(bussData.size()));
        	long t = System.currentTimeMillis();
            int count = BPMDBManager.execute(new DBexecute<Integer>() {
                @Override
                public Integer execute(EntityManager manager) {
                    int count = 0;
                    // Update SQL is fetched once per table name and reused for later rows of the
                    // same table in this batch, e.g. 50 rows of one process build it once.
                    Map<String, String> tableSql = new HashMap<String, String>();
                    for (BPMBussData data : bussData) {
                        // Rows that are null or lack a business id cannot be matched by the
                        // update, so they are skipped and add nothing to the count.
                        if (data == null || StringUtils.isNull(data.getBpmBussId())) {
                            continue;
                        }
                        BPMProcess process = data._getExtend().getProcess();
                        String table = process.getTableName();
                        String sql = tableSql.get(table);
                        if (sql == null) {
                            sql = process._getExtend().getBtf().getUpdateByBPMBussIdSQL();
                            tableSql.put(table, sql);
                        }
                        // The row binds its own parameters onto the native update through
                        // setQueryByBPMBussId.
                        Query query = data.setQueryByBPMBussId(manager.createNativeQuery(sql));
                        count += query.executeUpdate();
                    }
                    return Integer.valueOf(count);
                }
            });
            long t2 = System.currentTimeMillis();
            System.err.println(new StringBuilder("-总时间----(").append(t2 - t).append(")"));
            return count;
        }
        return 0;
    }

    @Override
    public int updateData(final BPMBussData data) throws CustomException {
        // Same steps as updateDatas for a single row: null data or a missing business id returns 0
        // without any database call.
        if (data == null || StringUtils.isNull(data.getBpmBussId())) {
            return 0;
        }
    	long t = System.currentTimeMillis();
        int count = BPMDBManager.execute(new DBexecute<Integer>() {
            @Override
            public Integer execute(EntityManager manager) {
                Map<String, String> tableSql = new HashMap<String, String>();
                BPMProcess process = data._getExtend().getProcess();
                String table = process.getTableName();
                String sql = tableSql.get(table);
                if (sql == null) {
                    sql = process._getExtend().getBtf().getUpdateByBPMBussIdSQL();
                    tableSql.put(table, sql);
                }
                Query query = data.setQueryByBPMBussId(manager.createNativeQuery(sql));
                int count = query.executeUpdate();
                return Integer.valueOf(count);
            }
        });
        long t2 = System.currentTimeMillis();
        System.err.println(new StringBuilder("-总时间----(").append(t2 - t).append(")"));
        return count;
    }

    /**
     * No agent records are passed, so only the user's or department's own pending tasks match.
     */
    public QueryResult<BPMBussData> getWaitTaskList(BPMBussDataQueryParam queryParam) throws CustomException {
        return getWaitAllTaskList(queryParam, null);
    }
    
	/**
	 * Lists tasks other users delegated to the caller; AgentCache is looked up by the caller's
	 * name, and if no agents come back an empty result is returned.
	 */
	public QueryResult<BPMBussData> getAgentTaskList(BPMBussDataQueryParam queryParam) throws CustomException {
		String userName = queryParam.getUserName();
		List<BPMAgent> agents = null;
		if (!StringUtils.isNull(userName)) {
			agents = AgentCache.getAgents(userName);
		}
		if(StringUtils.isNull(agents)){
			return new QueryResult<BPMBussData>();
		}
		// Clearing user name and department leaves the agent terms as the only task filter, so the
		// caller's own and department tasks are left out.
		queryParam.setUserName(null);
    	queryParam.setDepartmentId(null);
		return getWaitAllTaskList(queryParam, agents);
	}

    /**
     * Pending list including delegated tasks: the user's agent records are joined to the user
     * clause with OR.
     */
    public QueryResult<BPMBussData> getWaitAllTaskList(BPMBussDataQueryParam queryParam) throws CustomException {
        String userName = queryParam.getUserName();
        List<BPMAgent> agents = null;
        if(!StringUtils.isNull(userName)){
        	agents = AgentCache.getAgents(userName);
        }
        return getWaitAllTaskList(queryParam, agents);
    }

    /**
     * Builds and runs the pending-task query; at least one of user name, department id or agent
     * list must be present, otherwise a CustomException is thrown.
     */
    private QueryResult<BPMBussData> getWaitAllTaskList(BPMBussDataQueryParam queryParam, List<BPMAgent> agents) throws CustomException {
        if (queryParam == null) {
            throw new CustomException("", "查询对象不能为空！");
        }
        String userName = queryParam.getUserName();
        String departmentId = queryParam.getDepartmentId();
        int first = queryParam.getFirst();
        int pageSize = queryParam.getPageSize();
        long total = queryParam.getTotal();
        Map<String, Object> whereMap = queryParam.getWhereMap();
        String extendWhere = queryParam.getExtendWhere();
        LinkedHashMap<String, Boolean> orderby = queryParam.getOrderby();
        

        if (StringUtils.isNull(userName) && StringUtils.isNull(departmentId) && StringUtils.isNull(agents)) {
            throw new CustomException("", "不能账号和部门Id和agents同时为空！");
        }

        List<Object> params = new ArrayList<Object>();
        String where = "";
        if (!StringUtils.isNull(userName)) {
            where = new StringBuilder(" where (").append(BPMField.bpmPerTask).append(" like ? ").toString();
            // Entries in the per-task column are matched as ,name: so user amy gives %,amy:% which
            // does not match pamy, because a comma must come right before the name.
            params.add(new StringBuilder("%,").append(userName).append(":%").toString());
        }
        // Agent terms are ORed onto the user clause, so delegated tasks appear next to the user's
        // own.
        if (!StringUtils.isNull(agents)) {
        	// the always-false start keeps the following " or (...)" terms valid SQL
        	where = StringUtils.isNull(where)?" where ( 1=0 ":where;
        	
        	// Delegations that fail timeValidate are skipped; if all fail, the agent part adds no
        	// terms and only the 1=0 start remains from it.
        	for(BPMAgent agent : agents){
        		if(!agent.timeValidate()){//超过代理时间的不附加
        			continue;
        		}
        		String processKeyStr = "";
        		String processKeyValue = null;
        		// A process key without a colon matches every bpm_process_id that begins with
        		// key:, e.g. leave gives leave:%, while a key containing a colon must match
        		// exactly.
        		if(!StringUtils.isNull(agent.getProcessKey())){
        			if(agent.getProcessKey().indexOf(":")==-1){
        				processKeyStr = " and bpm_process_id like ? ";
        				processKeyValue = new StringBuilder(agent.getProcessKey()).append(":%").toString();
        			}else{
        				processKeyStr = " and bpm_process_id = ? ";
        				processKeyValue = agent.getProcessKey();
        			}
        		}
        		if(!StringUtils.isNull(agent.getNodeFlag())){
        			where = new StringBuilder(where).append(" or (bpm_per_task like ? ").append(processKeyStr).append(") ").toString();
        			// With a node flag the entry is pinned to that node: the underscores are
        			// single-character wildcards, so the segment between user and flag must have
        			// exactly that many characters.
        			params.add(new StringBuilder("%,").append(agent.getUserName()).append(":________________________________:").append(agent.getNodeFlag()).append(",%").toString());
        		}else{
        			where = new StringBuilder(where).append(" or (bpm_per_task like ? ").append(processKeyStr).append(") ").toString();
        			params.add(new StringBuilder("%,").append(agent.getUserName()).append(":%").toString());
        		}
        		// The process key value goes after the task pattern because its ? follows the like
        		// ? inside the same parenthesised term.
        		if(processKeyValue != null){
        			params.add(processKeyValue);
        		}
        	}
        }
        // A department adds an OR term and closes the paren opened by the user or agent clause;
        // when it is the only criterion no paren was opened, so its clause is bare. Without a
        // department the paren is closed in the else branch.
        if (!StringUtils.isNull(departmentId)) {
            if (StringUtils.isNull(where)) {
                where = new StringBuilder(" where ").append(BPMField.bpmDepTask).append(" like ? ").toString();
            } else {
                where = new StringBuilder(where).append(" or ").append(BPMField.bpmDepTask).append(" like ? )").toString();
            }
            params.add(new StringBuilder("%,").append(departmentId).append(":%").toString());
        } else {
             where = new StringBuilder(where).append(" )").toString();
        }
        String whereStr = "";
        // Each whereMap entry becomes the field fragment from getWhereField followed by ? and the
        // joiner, and its value is added to params in the same key order.
        if (!StringUtils.isNull(whereMap)) {
            whereStr = " and ( ";
            String andOr = queryParam.isWhereMapIsAnd() ? "  and " : "  or ";
            for (String key : whereMap.keySet()) {
                whereStr = new StringBuilder(whereStr).append(queryParam.getWhereField(key)).append(" ? ").append(andOr).toString();
                params.add(queryParam.getWhereValue(key));
            }
            // Cutting 4 characters removes the trailing joiner: two spaces plus and plus space
            // loses and plus space, two spaces plus or plus space loses space, or and space, and
            // only spaces remain.
            whereStr = new StringBuilder(whereStr.substring(0,whereStr.length()-4)).append(" )").toString();
        }
        Print.info("whereStr==" + whereStr);
        // With no order given, pending tasks sort by last time ascending.
        if (StringUtils.isNull(orderby)) {
            orderby = new LinkedHashMap<String, Boolean>();
            orderby.put(BPMField.bpmLastTime, true);
        }
        String orderByStr = "";
        if (!StringUtils.isNull(orderby)) {
            for (String key : orderby.keySet()) {
                // The first key starts with order by and later keys are comma-separated, e.g. a
                // true then b false gives order by a asc ,b desc.
                orderByStr = new StringBuilder(orderByStr).append(orderByStr.isEmpty() ? " order by " : ",").append(key).append(" ").append(getSortType(orderby.get(key))).append(" ").toString();
            }
        }
        Print.info("orderByStr==" + orderByStr);

        // Extra SQL is appended after and exactly as given; it is not bound through params, so it
        // must carry its own literals.
        if (StringUtils.isNull(extendWhere)) {
            extendWhere = "";
        } else {
            extendWhere = new StringBuilder(" and ").append(extendWhere).toString();
        }
        where = new StringBuilder(where).append(whereStr).append(extendWhere).toString();
        
        // Without an explicit table, the table of the process that ProcessCache.getMaxProcess
        // returns for the query's process is used.
        String table = queryParam.getTable();
        if(table==null){
        	BPMProcess process = ProcessCache.getMaxProcess(queryParam.getProcess());
        	table = process.getTableName();
        }
        BPMTableField btf = BPMTableFieldCache.get(table);
        String sql = new StringBuilder(btf.getSelectSQL()).append(where).toString();

        // Paging applies only when pageSize is positive and first is not negative; otherwise all
        // matches are returned with total -1.
        boolean isFenYe = pageSize > 0 && first >= 0;
        if (!isFenYe) {
            Query query = BPMDBManager.get().createNativeQuery(new StringBuilder(sql).append(orderByStr).toString());
            setParameters(query, params);
            List<BPMBussData> list = BPMBussDataUtls.toValuesFull(btf, query.getResultList());
            // Rows are flagged as agent rows when the user is not in their per-task column, so
            // callers can tell delegated tasks from the user's own.
            if(!StringUtils.isNull(agents)){
            	bpmBussDatasetAgent(list,userName);
            }
            return new QueryResult<BPMBussData>(list, -1);
        } else {//查询数据总条数
            // A negative total asks for a count over the same WHERE and params, without ordering;
            // a caller passing a known total skips this query.
            if (total < 0) {
                Query countQuery = BPMDBManager.get().createNativeQuery(new StringBuilder("select count(*) from ").append(btf.getTable()).append(where).toString());
                if (!StringUtils.isNull(whereMap)) {
                    for (String key : whereMap.keySet()) {
                    	System.err.println(new StringBuilder("xxxxxxx这里没调好xxxxxxxx==%").append(whereMap.get(key)).append("%'"));
                    }
                }
                setParameters(countQuery, params);
                total = StringUtils.toLong(countQuery.getSingleResult(), -1);
            }
            // A total of 0, or a count that could not be read as a number and so becomes -1,
            // returns an empty result without fetching a page.
            if (total > 0) {
                Query query = BPMDBManager.get().createNativeQuery(new StringBuilder(sql).append(orderByStr).toString());
                setParameters(query, params);
                query.setFirstResult(first).setMaxResults(pageSize);
                List<BPMBussData> list = BPMBussDataUtls.toValuesFull(btf, query.getResultList());
                if(!StringUtils.isNull(agents)){
                	bpmBussDatasetAgent(list,userName);
                }
                return new QueryResult<BPMBussData>(list, total);
            } else {
                return new QueryResult<BPMBussData>();
            }
        }

    }
    
    /**
     * Marks rows whose per-task column has no ,user: entry by setting agent to 1 both on the
     * object and as a value. For amy, a row containing ,bob:... is marked and a row containing
     * ,amy:... is not. Null or empty input is returned unchanged.
     */
    public static List<BPMBussData> bpmBussDatasetAgent(List<BPMBussData> datas, String mySelfUser){
    	if(StringUtils.isNull(datas)){
    		return datas;
    	}
    	mySelfUser = new StringBuilder(",").append(mySelfUser).append(":").toString();
    	for (BPMBussData data : datas) {
			if(data.getBpmPerTask().indexOf(mySelfUser)==-1){
				data.setAgent(1);
				data.put("agent", 1);
			}
		}
    	return datas;
    }

    /**
     * Lists tasks the user has taken part in: rows whose participant column contains :user,
     * excluding rows in draft status.
     */
    public QueryResult<BPMBussData> getCompleteTaskList(BPMBussDataQueryParam queryParam) throws CustomException {
        if (queryParam == null) {
            throw new CustomException("", "查询对象不能为空！");
        }
        String userName = queryParam.getUserName();
        int first = queryParam.getFirst();
        int pageSize = queryParam.getPageSize();
        long total = queryParam.getTotal();
        Map<String, Object> whereMap = queryParam.getWhereMap();
        String extendWhere = queryParam.getExtendWhere();
        LinkedHashMap<String, Boolean> orderby = queryParam.getOrderby();

        if (StringUtils.isNull(userName)) {
            throw new CustomException("", "账号不能为空！");
        }

        String whereStr = "";
        if (!StringUtils.isNull(whereMap)) {
            whereStr = " and ( ";
            String andOr = queryParam.isWhereMapIsAnd() ? "  and " : "  or ";
            for (String key : whereMap.keySet()) {
                whereStr = new StringBuilder(whereStr).append(queryParam.getWhereField(key)).append(" ? ").append(andOr).toString();
            }
            whereStr = new StringBuilder(whereStr.substring(0,whereStr.length()-4)).append(" )").toString();
        }
        Print.info("whereStr==" + whereStr);
        String orderByStr = "";
        // Completed tasks default to last time descending, newest first.
        if (StringUtils.isNull(orderby)) {
            orderby = new LinkedHashMap<String, Boolean>();
            orderby.put(BPMField.bpmLastTime, false);
        }
        if (!StringUtils.isNull(orderby)) {
            for (String key : orderby.keySet()) {
                orderByStr = new StringBuilder(orderByStr).append(orderByStr.isEmpty() ? " order by " : ",").append(key).append(" ").append(getSortType(orderby.get(key))).append(" ").toString();
            }
        }
        Print.info("orderByStr==" + orderByStr);

        if (StringUtils.isNull(extendWhere)) {
            extendWhere = "";
        } else {
            extendWhere = new StringBuilder(" and ").append(extendWhere).toString();
        }
        List<Object> params = new ArrayList<Object>();
        // This value must come first in params because its ? precedes the whereMap placeholders;
        // for amy it is %:amy,% and the whereMap values follow in the key order used for whereStr.
        params.add(new StringBuilder("%:").append(userName).append(",%").toString());
        if (!StringUtils.isNull(whereMap)) {
            for (String key : whereMap.keySet()) {
                params.add(queryParam.getWhereValue(key));
            }
        }
        String draftStatus = BPMStatus.getInstance().draftStatus();
        // The draft status is written into the SQL as a literal, so params holds only the like
        // value and the whereMap values.
        String where = new StringBuilder(" where bpm_status != '").append(draftStatus).append("' and ").append(BPMField.bpmPartDepPerson).append(" like ?").append(whereStr).append(extendWhere).toString();
        String table = queryParam.getTable();
        if(table==null){
        	BPMProcess process = ProcessCache.getMaxProcess(queryParam.getProcess());
        	table = process.getTableName();
        }
        BPMTableField btf = BPMTableFieldCache.get(table);
        String sql = new StringBuilder(btf.getSelectSQL()).append(where).toString();

        boolean isFenYe = pageSize > 0 && first >= 0;
        if (!isFenYe) {
            Query query = BPMDBManager.get().createNativeQuery(new StringBuilder(sql).append(orderByStr).toString());
            setParameters(query, params);
            // Unlike the pending list, the unpaged result carries the total the caller passed in.
            return new QueryResult<BPMBussData>(BPMBussDataUtls.toValuesFull(btf, query.getResultList()), total);
        } else {//查询数据总条数
            if (total < 0) {
                // The count runs over the same WHERE and the same params, so the count and the
                // page agree on which rows match.
                Query countQuery = BPMDBManager.get().createNativeQuery(new StringBuilder("select count(*) from ").append(btf.getTable()).append(" ").append(where).toString());
                setParameters(countQuery, params);
                total = StringUtils.toLong(countQuery.getSingleResult(), -1);
            }
            if (total > 0) {
                Query query = BPMDBManager.get().createNativeQuery(new StringBuilder(sql).append(orderByStr).toString());
                setParameters(query, params);
                query.setFirstResult(first).setMaxResults(pageSize);
                return new QueryResult<BPMBussData>(BPMBussDataUtls.toValuesFull(btf, query.getResultList()), total);
            } else {
                return new QueryResult<BPMBussData>();
            }
        }

    }

    private String getSortType(Boolean isAsc) {
        // Only an explicit false sorts descending; null and true both give asc.
        return (isAsc != null && !isAsc.booleanValue()) ? "desc" : "asc";
    }

    private void setParameters(Query query, List<Object> params) {
        // Positional parameters are 1-based, so list index 0 binds to the first ? in the SQL.
        for (int i = 0; i < params.size(); i++) {
            query.setParameter(i + 1, params.get(i));
        }
    }

}
