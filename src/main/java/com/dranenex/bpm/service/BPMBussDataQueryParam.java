/*
 * Holds the settings for one query over business data: a required table and account, plus optional
 * department, process, filter map, extra where text, ordered sort keys and paging values. Every
 * constructor chains down to the two-argument one, so the non-blank checks on table and account
 * always run. getWhereField and getWhereValue turn one filter-map key into a column fragment and
 * its value. The like flag and hasOpera, which detects keys that already carry an operator, steer
 * both results.
 */
package com.dranenex.bpm.service;

import com.dranenex.bpm.model.BPMBussData;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.LinkedHashMap;
import java.util.Map;

public class BPMBussDataQueryParam {

	private String userName;

	private String departmentId;

	private final String table;

	private String process;

	/**
	 * Filter values keyed by column; lookups use the trimmed key, so keys must be stored trimmed
	 * to be found.
	 */
	private Map<String, Object> whereMap;

	private String extendWhere;

	/**
	 * The LinkedHashMap keeps sort columns in the order they were put.
	 */
	private LinkedHashMap<String, Boolean> orderby;

	/**
	 * -1 marks first, pageSize and total as unset; constructors without paging arguments leave all
	 * three at -1.
	 */
	private int first = -1;

	private int pageSize = -1;

	private long total = -1;

	/**
	 * Defaults to true, so plain keys give like-fragments and %-wrapped values unless
	 * setLike(false) is called.
	 */
	private boolean like = true;
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean whereMapIsAnd = true;

	/**
	 * Throws CustomException with an empty code when table or account is blank per
	 * StringUtils.isNull; table is final and has no setter.
	 */
	public BPMBussDataQueryParam(String table, String username) throws CustomException {
		if (StringUtils.isNull(table)) {
			throw new CustomException("", "查询的表名称不能为空！");
		}
		if (StringUtils.isNull(username)) {
			throw new CustomException("", "查询的账号不能为空！");
		}
		this.userName = username;
		this.table = table;
	}

	public BPMBussDataQueryParam(String table, String username, Map<String, Object> whereMap, String extendWhere, LinkedHashMap<String, Boolean> orderby) throws CustomException {
		this(table, username);
		this.whereMap = whereMap;
		this.extendWhere = extendWhere;
		this.orderby = orderby;
	}

	public BPMBussDataQueryParam(String table, String username, Map<String, Object> whereMap, String extendWhere, LinkedHashMap<String, Boolean> orderby, int first,
			int pageSize, long total) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby);
		this.first = first;
		this.pageSize = pageSize;
		this.total = total;
	}

	public BPMBussDataQueryParam(String table, String username, int first, int pageSize, long total) throws CustomException {
		this(table, username);
		this.first = first;
		this.pageSize = pageSize;
		this.total = total;
	}

	public BPMBussDataQueryParam(String table, String username, Map<String, Object> whereMap, String extendWhere, LinkedHashMap<String, Boolean> orderby, int first,
			int pageSize) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby);
		this.first = first;
		this.pageSize = pageSize;
	}

	public BPMBussDataQueryParam(String table, String username, String departmentId) throws CustomException {
		this(table, username);
		this.departmentId = departmentId;
	}

	public <A extends BPMBussData> BPMBussDataQueryParam(String table, String username, String departmentId, Map<String, Object> whereMap, String extendWhere,
			LinkedHashMap<String, Boolean> orderby) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby);
		this.departmentId = departmentId;
	}

	public BPMBussDataQueryParam(String table, String username, String departmentId, int first, int pageSize, long total) throws CustomException {
		this(table, username, first, pageSize, total);
		this.departmentId = departmentId;
	}

	public BPMBussDataQueryParam(String table, String username, String departmentId, int first, int pageSize) throws CustomException {
		this(table, username, first, pageSize);
		this.departmentId = departmentId;
	}

	public BPMBussDataQueryParam(String table, String username, int first, int pageSize) throws CustomException {
		this(table, username);
		this.first = first;
		this.pageSize = pageSize;
	}

	public BPMBussDataQueryParam(String table, String username, String departmentId, Map<String, Object> whereMap, String extendWhere, LinkedHashMap<String, Boolean> orderby,
			int first, int pageSize, long total) throws CustomException {
		this(table, username, whereMap, extendWhere, orderby, first, pageSize, total);
		this.departmentId = departmentId;
	}

	public <A extends BPMBussData> BPMBussDataQueryParam(String table, String username, String departmentId, Map<String, Object> whereMap, String extendWhere,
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
	 * setLike, setProcess and setWhereMapIsAnd return this so they can be chained after a
	 * constructor.
	 */
	public BPMBussDataQueryParam setLike(boolean like) {
		this.like = like;
		return this;
	}

	public BPMBussDataQueryParam setProcess(String process) {
		this.process = process;
		return this;
	}

	public String getProcess() {
		return process;
	}

	/**
	 * Unlike getWhereField, puts spaces on both sides of "=", giving " like " or " = ".
	 */
	public String getLikeOrEquals() {
		return like ? " like " : " = ";
	}
	
	public boolean isWhereMapIsAnd() {
		return whereMapIsAnd;
	}

	public BPMBussDataQueryParam setWhereMapIsAnd(boolean whereMapIsAnd) {
		this.whereMapIsAnd = whereMapIsAnd;
		return this;
	}

	public Object getWhereValue(String field) {
		// A null map or a blank field returns the empty string without a lookup.
		if (whereMap == null || StringUtils.isNull(field)) { return ""; }
		field = field.trim();
		// && binds tighter than ||, so the value is wrapped in % when like is on and the key has
		// no operator, or whenever the key contains " like". For example, like=true and
		// "name"→"Tom" gives "%Tom%", while "age >" gives the raw value. An absent key that gets
		// wrapped gives "%null%".
		return like && !hasOpera(field) || field.contains(" like") ? ("%" + whereMap.get(field) + "%") : whereMap.get(field);
	}

	public Object getWhereField(String field) {
		if (whereMap == null || StringUtils.isNull(field)) {
			return "";
		}
		field = field.trim();
		// Keys that already hold an operator, such as "age >" or "name like", are returned
		// unchanged between single spaces.
		if (hasOpera(field)) {
			return " " + field + " ";
		}
		// For plain keys, "name" gives " name like  " when like is on and " name= " when it is
		// off.
		return " " + field + (isLike() ? " like " : "=") + " ";
	}

	/**
	 * Returns true when the key contains a space, '=', '>' or '<'; because callers trim first,
	 * only inner spaces count.
	 */
	private boolean hasOpera(String field) {
		if (!field.contains(" ") && !field.contains("=") && !field.contains(">")
				&& !field.contains("<") && !field.contains(">=") && !field.contains("<=")) { return false; }
		return true;
	}
}
