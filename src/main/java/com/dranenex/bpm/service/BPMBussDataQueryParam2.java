/*
 * Holds the settings for one business-data query: a required table and account, plus optional
 * department, process, filter map, extra where text, ordered sort columns and paging values. All
 * constructors funnel into the two-argument one, which rejects a blank table or account.
 * getWhereField and getWhereValue build the column fragment and matching value for one filter key.
 * Their output depends on the like flag and on hasOpera, which tells whether the key already
 * includes an operator.
 */
package com.dranenex.bpm.service;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.LinkedHashMap;
import java.util.Map;

public class BPMBussDataQueryParam2 {

	private String userName;

	private String departmentId;

	private final String table;

	private String process;

	/**
	 * Filter values by column name; getWhereValue trims the key before the lookup, so untrimmed
	 * stored keys won't match.
	 */
	private Map<String, Object> whereMap;

	private String extendWhere;

	/**
	 * Sort columns keep their insertion order because the map is a LinkedHashMap.
	 */
	private LinkedHashMap<String, Boolean> orderby;

	/**
	 * first, pageSize and total start at -1 as unset; a constructor without paging arguments never
	 * changes them.
	 */
	private int first = -1;

	private int pageSize = -1;

	private long total = -1;

	/**
	 * True by default, meaning plain keys produce like-fragments and %-wrapped values until
	 * setLike(false).
	 */
	private boolean like = true;
	
	/**
	 * Held and returned only; no method in this class consults it.
	 */
	private boolean whereMapIsAnd = true;

	/**
	 * Rejects a blank table or account per StringUtils.isNull with a CustomException carrying an
	 * empty code; table cannot change afterwards.
	 */
	public BPMBussDataQueryParam2(String table, String username) throws CustomException {
		if (StringUtils.isNull(table)) {
			throw new CustomException("", "查询的表名称不能为空！");
		}
		if (StringUtils.isNull(username)) {
			throw new CustomException("", "查询的账号不能为空！");
		}
		this.userName = username;
		this.table = table;
	}

	public BPMBussDataQueryParam2(String table, String username, Map<String, Object> whereMap, String extendWhere, LinkedHashMap<String, Boolean> orderby) throws CustomException {
		this(table, username);
		this.whereMap = whereMap;
		this.extendWhere = extendWhere;
		this.orderby = orderby;
	}

	public BPMBussDataQueryParam2(String table, String username, Map<String, Object> whereMap, String extendWhere, LinkedHashMap<String, Boolean> orderby, int first,
			int pageSize, long total) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby);
		this.first = first;
		this.pageSize = pageSize;
		this.total = total;
	}

	public BPMBussDataQueryParam2(String table, String username, int first, int pageSize, long total) throws CustomException {
		this(table, username);
		this.first = first;
		this.pageSize = pageSize;
		this.total = total;
	}

	public BPMBussDataQueryParam2(String table, String username, Map<String, Object> whereMap, String extendWhere, LinkedHashMap<String, Boolean> orderby, int first,
			int pageSize) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby);
		this.first = first;
		this.pageSize = pageSize;
	}

	public BPMBussDataQueryParam2(String table, String username, String departmentId) throws CustomException {
		this(table, username);
		this.departmentId = departmentId;
	}

	public <A extends BPMBussData> BPMBussDataQueryParam2(String table, String username, String departmentId, Map<String, Object> whereMap, String extendWhere,
			LinkedHashMap<String, Boolean> orderby) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby);
		this.departmentId = departmentId;
	}

	public BPMBussDataQueryParam2(String table, String username, String departmentId, int first, int pageSize, long total) throws CustomException {
		this(table, username, first, pageSize, total);
		this.departmentId = departmentId;
	}

	public BPMBussDataQueryParam2(String table, String username, String departmentId, int first, int pageSize) throws CustomException {
		this(table, username, first, pageSize);
		this.departmentId = departmentId;
	}

	public BPMBussDataQueryParam2(String table, String username, int first, int pageSize) throws CustomException {
		this(table, username);
		this.first = first;
		this.pageSize = pageSize;
	}

	public BPMBussDataQueryParam2(String table, String username, String departmentId, Map<String, Object> whereMap, String extendWhere, LinkedHashMap<String, Boolean> orderby,
			int first, int pageSize, long total) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby, first, pageSize, total);
		this.departmentId = departmentId;
	}

	public <A extends BPMBussData> BPMBussDataQueryParam2(String table, String username, String departmentId, Map<String, Object> whereMap, String extendWhere,
			LinkedHashMap<String, Boolean> orderby, int first, int pageSize) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby, first, pageSize);
		this.departmentId = departmentId;
	}

	public String getUserName() {
		return userName;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getTable() {
		return table;
	}

	public Map<String, Object> getWhereMap() {
		return whereMap;
	}

	public void setWhereMap(Map<String, Object> whereMap) {
		this.whereMap = whereMap;
	}

	public String getExtendWhere() {
		return extendWhere;
	}

	public void setExtendWhere(String extendWhere) {
		this.extendWhere = extendWhere;
	}

	public LinkedHashMap<String, Boolean> getOrderby() {
		return orderby;
	}

	public void setOrderby(LinkedHashMap<String, Boolean> orderby) {
		this.orderby = orderby;
	}

	public int getFirst() {
		return first;
	}

	public void setFirst(int first) {
		this.first = first;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isLike() {
		return like;
	}

	/**
	 * These three setters return this, allowing chained calls after construction.
	 */
	public BPMBussDataQueryParam2 setLike(boolean like) {
		this.like = like;
		return this;
	}

	public BPMBussDataQueryParam2 setProcess(String process) {
		this.process = process;
		return this;
	}

	public String getProcess() {
		return process;
	}

	/**
	 * Returns " like " or " = ", with spaces around "=" unlike the plain-key case in
	 * getWhereField.
	 */
	public String getLikeOrEquals() {
		return like ? " like " : " = ";
	}
	
	public boolean isWhereMapIsAnd() {
		return whereMapIsAnd;
	}

	public BPMBussDataQueryParam2 setWhereMapIsAnd(boolean whereMapIsAnd) {
		this.whereMapIsAnd = whereMapIsAnd;
		return this;
	}

	public Object getWhereValue(String field) {
		// With no map or a blank field, the empty string is returned and no lookup happens.
		if (whereMap == null || StringUtils.isNull(field)) { return ""; }
		field = field.trim();
		// Since && binds before ||, the value gets % on both sides if like is on and the key has
		// no operator, or if the key contains " like". For example, "name"→"Tom" with like on
		// gives "%Tom%", and "age >" gives the value as stored. A missing key that is wrapped
		// yields "%null%".
		return like && !hasOpera(field) || field.contains(" like") ? ("%" + whereMap.get(field) + "%") : whereMap.get(field);
	}

	public Object getWhereField(String field) {
		if (whereMap == null || StringUtils.isNull(field)) {
			return "";
		}
		field = field.trim();
		// A key carrying its own operator, e.g. "age >" or "name like", is returned as-is between
		// spaces.
		if (hasOpera(field)) {
			return " " + field + " ";
		}
		// A plain key "name" becomes " name like  " with like on, or " name= " with it off.
		return " " + field + (isLike() ? " like " : "=") + " ";
	}

	/**
	 * True when the trimmed key contains a space, '=', '>' or '<', so any inner space marks it as
	 * carrying an operator.
	 */
	private boolean hasOpera(String field) {
		if (!field.contains(" ") && !field.contains("=") && !field.contains(">")
				&& !field.contains("<") && !field.contains(">=") && !field.contains("<=")) { return false; }
		return true;
	}
}
