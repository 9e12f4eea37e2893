/*
 * Holds the approver accounts, person names and department for a workflow node. Approvers come
 * either from delimited userName and personName strings or from an insertion-ordered map of
 * account to person name set through setUserNames. The two list getters use the map whenever it is
 * set. Neither the constructor nor the setters check anything; validateNull is a separate call
 * that throws on the first empty field.
 */
package com.dranenex.bpm.model;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UserDepartment {

	/**
	 * 用户名 考虑到组合节点的情况 多个名字以分号或逗号分割
	 */
	private String userName;

	private String personName;

	private String departmentId;

	private String departmentName;

	/**
	 * 基于节点的组合规则 and和or
	 */
	private String juheNodeUser = "";

	private Object params;

	private LinkedHashMap<String, String> userMap;

	/**
	 * Checks run in a fixed order: account, person name, department id, department name. Only the
	 * first empty field is reported.
	 */
	public void validateNull() throws CustomException {

		if (StringUtils.isNull(userName)) {
			throw new CustomException("", "用户账号不能为空！");
		}

		if (StringUtils.isNull(personName)) {
			throw new CustomException("", "用户姓名不能为空！");
		}

		if (StringUtils.isNull(departmentId)) {
			throw new CustomException("", "部门Id不能为空！");
		}

		if (StringUtils.isNull(departmentName)) {
			throw new CustomException("", "部门名称不能为空！");
		}
	}

	public UserDepartment(String userName, String personName, String departmentId, String departmentName) throws CustomException {
		super();
		this.userName = userName;
		this.personName = personName;
		this.departmentId = departmentId;
		this.departmentName = departmentName;
	}

	/**
	 * 重新设置审批人和部门，返回当前对象
	 */
	public UserDepartment set(String userName, String personName, String departmentId, String departmentName) throws CustomException {
		this.userName = userName;
		this.personName = personName;
		this.departmentId = departmentId;
		this.departmentName = departmentName;

		return this;
	}

	/**
	 * 获取节点姓名列表
	 */
	public List<String> getPersonNameList() {

		// When userMap is set, the values are returned in insertion order. They match
		// getUserNameList's keys index by index, and the personName string is ignored.
		if (!StringUtils.isNull(userMap)) {
			return new ArrayList<String>(userMap.values());
		}

		List<String> nameList = new ArrayList<String>();

		// Person names split only on ASCII or full-width semicolons, and empty pieces are dropped.
		// "a,b;c" gives ["a,b", "c"], while getUserNameList would split the same text into three
		// entries.
		for (String name : (personName + "").replace("；", ";").split(";")) {
			if (!StringUtils.isNull(name)) {
				nameList.add(name);
			}
		}

		return nameList;
	}

	/**
	 * Demonstrates that LinkedHashMap keeps insertion order and keeps duplicate values. It prints
	 * [1, 2, 5, 4, 3, 6]==[a, b, c, d, d, f].
	 */
	public static void main(String[] args) {

		Map<String, String> map = new LinkedHashMap<>();

		map.put("1", "a");
		map.put("2", "b");
		map.put("5", "c");
		map.put("4", "d");
		map.put("3", "d");
		map.put("6", "f");

		System.err.println(map.keySet() + "==" + map.values());
	}

	/**
	 * 设置节点账号与姓名的映射及组合规则
	 */
	public void setUserNames(LinkedHashMap<String, String> userMap, String juheNodeUser) {

		this.userMap = userMap;
		this.juheNodeUser = juheNodeUser;
	}

	/**
	 * Unlike the two-argument form, this overload leaves juheNodeUser unchanged.
	 */
	public void setUserNames(LinkedHashMap<String, String> userMap) {

		this.userMap = userMap;
	}

	/**
	 * 获取节点账号列表
	 */
	public List<String> getUserNameList() {

		if (!StringUtils.isNull(userMap)) {
			return new ArrayList<String>(userMap.keySet());
		}

		List<String> nameList = new ArrayList<String>();

		// Accounts split on ASCII or full-width semicolons and on ASCII or full-width commas.
		// "a,b；c" gives ["a", "b", "c"].
		for (String name : (userName + "").replace("；", ";").replace("，", ";").replace(",", ";").split(";")) {
			if (!StringUtils.isNull(name)) {
				nameList.add(name);
			}
		}

		return nameList;
	}

	public final String getUserName() {
		return this.userName;
	}

	public final void setUser(String userName, String personName) {

		this.userName = userName;
		this.personName = personName;
	}

	public final String getPersonName() {
		return this.personName;
	}

	public final String getDepartmentId() {
		return departmentId;
	}

	public final String getDepartmentName() {
		return departmentName;
	}

	public final void setDepartment(String departmentId, String departmentName) {
		this.departmentId = departmentId;
		this.departmentName = departmentName;
	}

	public String getJuheNodeUser() {
		return juheNodeUser;
	}

	public void setJuheNodeUser(String juheNodeUser) {
		this.juheNodeUser = juheNodeUser;
	}

	public Object getParams() {
		return params;
	}

	public UserDepartment setParams(Object params) {
		this.params = params;
		return this;
	}
}
