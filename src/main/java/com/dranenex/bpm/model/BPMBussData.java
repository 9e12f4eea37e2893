/*
 * Holds one business row of a process: the fixed bpm_* columns as fields, plus business-specific
 * values in a name-keyed map. A lazily created extension carries the process definition, whose
 * table-field lists drive getValues and setQueryByBPMBussId. Those two turn the row into
 * positional query parameters, first in the order of BPMField.fields, then in the order of the
 * business fields. setBPMPartData appends an approver to comma-delimited participant lists and
 * stamps the last time and user.
 */
package com.dranenex.bpm.model;

import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Query;
import javax.persistence.Transient;

public class BPMBussData {

	/**
	 * Business column values keyed by field name. getValues reads them in the process's business
	 * field order, and a missing key gives null.
	 */
	private Map<String, Object> data = new HashMap<>();

	@Id
	@Column(name = "bpm_buss_id", nullable = false)
	private String bpmBussId;

	@Column(name = "bpm_buss_name", nullable = false)
	private String bpmBussName;

	@Column(name = "bpm_process_id", nullable = false)
	private String bpmProcessId;

	@Column(name = "bpm_process_name", nullable = false)
	private String bpmProcessName;

	@Column(name = "bpm_instance_id", nullable = false)
	private String bpmInstanceId;

	@Column(name = "bpm_ower_name", nullable = false)
	private String bpmOwerName;

	@Column(name = "bpm_ower_user", nullable = false)
	private String bpmOwerUser;

	@Column(name = "bpm_ower_dep", nullable = false)
	private String bpmOwerDep;

	@Column(name = "bpm_part", nullable = false)
	private String bpmPart;

	@Column(name = "bpm_part_dep_person", nullable = false)
	private String bpmPartDepPerson;

	@Column(name = "bpm_dep_name", nullable = false)
	private String bpmDepName;

	@Column(name = "bpm_per_name", nullable = false)
	private String bpmPerName;

	@Column(name = "bpm_dep_task")
	private String bpmDepTask;

	@Column(name = "bpm_per_task")
	private String bpmPerTask;

	/**
	 * Starts as an empty string rather than null, so a new row always has a non-null status until
	 * a caller sets one.
	 */
	@Column(name = "bpm_status", nullable = false)
	private String bpmStatus = "";

	@Column(name = "bpm_start_time", nullable = false)
	private String bpmStartTime;

	@Column(name = "bpm_last_time", nullable = false)
	private String bpmLastTime;

	@Column(name = "bpm_last_user", nullable = false)
	private String bpmLastUser;

	/**
	 * Not a column. It starts at 0 and changes only through setAgent.
	 */
	@Transient
	private int agent = 0;

	@Transient
	private transient BPMBussDataExtend extend;

	@Transient
	private transient String bpmUseTime;

	public BPMBussData() {
	}

	public BPMBussData(String bpmBussId) {
		this.bpmBussId = bpmBussId;
	}

	/**
	 * A null map is accepted and leaves the data map empty.
	 */
	public BPMBussData(String bpmBussId, Map<String, Object> datas) {
		this(bpmBussId);
		if (datas != null)
			this.putAll(datas);
	}

	public BPMBussData put(String field, Object value) {
		this.data.put(field, value);
		return this;
	}

	public Object get(String field) {
		return this.data.get(field);
	}

	public BPMBussData putAll(Map<String, Object> data) {
		if (data != null)
			this.data.putAll(data);
		return this;
	}

	public String getBpmBussId() {
		return bpmBussId;
	}

	public final BPMBussData setBpmBussId(String bpmBussId) {
		this.bpmBussId = bpmBussId;
		return this;
	}

	public final String getBpmOwerName() {
		return bpmOwerName;
	}

	public final void setBpmOwerName(String bpmOwerName) {
		this.bpmOwerName = bpmOwerName;
	}

	public final String getBpmOwerUser() {
		return bpmOwerUser;
	}

	public final void setBpmOwerUser(String bpmOwerUser) {
		this.bpmOwerUser = bpmOwerUser;
	}

	public final String getBpmOwerDep() {
		return bpmOwerDep;
	}

	public final void setBpmOwerDep(String bpmOwerDep) {
		this.bpmOwerDep = bpmOwerDep;
	}

	public final String getBpmPart() {
		return bpmPart;
	}

	public final void setBpmPart(String bpmPart) {
		this.bpmPart = bpmPart;
	}

	public final String getBpmDepName() {
		return bpmDepName;
	}

	public final void setBpmDepName(String bpmDepName) {
		this.bpmDepName = bpmDepName;
	}

	public final String getBpmDepTask() {
		return bpmDepTask;
	}

	public final void setBpmDepTask(String bpmDepTask) {
		this.bpmDepTask = bpmDepTask;
	}

	public final String getBpmStatus() {
		return bpmStatus;
	}

	public final void setBpmStatus(String bpmStatus) {
		this.bpmStatus = bpmStatus;
	}

	public final String getBpmPartDepPerson() {
		return bpmPartDepPerson;
	}

	public final void setBpmPartDepPerson(String bpmPartDepPerson) {
		this.bpmPartDepPerson = bpmPartDepPerson;
	}

	public final String getBpmStartTime() {
		return bpmStartTime;
	}

	public final void setBpmStartTime(String bpmStartTime) {
		this.bpmStartTime = bpmStartTime;
	}

	public final String getBpmLastTime() {
		return bpmLastTime;
	}

	public final void setBpmLastTime(String bpmLastTime) {
		this.bpmLastTime = bpmLastTime;
	}

	public final String getBpmLastUser() {
		return bpmLastUser;
	}

	public final void setBpmLastUser(String bpmLastUser) {
		this.bpmLastUser = bpmLastUser;
	}

	public final String getBpmPerTask() {
		return bpmPerTask;
	}

	public final void setBpmPerTask(String bpmPerTask) {
		this.bpmPerTask = bpmPerTask;
	}

	public String getBpmProcessId() {
		return bpmProcessId;
	}

	public void setBpmProcessId(String bpmProcessId) {
		this.bpmProcessId = bpmProcessId;
	}

	/**
	 * Creates the extension on first use, so this never returns null. The process inside it stays
	 * null until setProcess is called.
	 */
	public BPMBussDataExtend _getExtend() {
		if (this.extend == null) {
			this.extend = new BPMBussDataExtend();
		}
		return this.extend;
	}

	public String getBpmInstanceId() {
		return bpmInstanceId;
	}

	public void setBpmInstanceId(String bpmInstanceId) {
		this.bpmInstanceId = bpmInstanceId;
	}

	public String getBpmPerName() {
		return bpmPerName;
	}

	public void setBpmPerName(String bpmPerName) {
		this.bpmPerName = bpmPerName;
	}

	/**
	 * Builds a list with a comma before and after each name. Empty input becomes ",A," and adding
	 * B to that gives ",A,B,".
	 */
	private String getNewBPMPart(String BPMPart, String personName) {
		return StringUtils.isNull(BPMPart) ? ("," + personName + ",") : (BPMPart + personName + ",");
	}

	/**
	 * Same scheme for department:user pairs: ",d1:u1," followed by d2 and u2 becomes
	 * ",d1:u1,d2:u2,".
	 */
	private String getBpmPartDepPerson(String depIdUserName, String depId, String userName) {
		return StringUtils.isNull(depIdUserName) ? ("," + depId + ":" + userName + ",")
				: (depIdUserName + depId + ":" + userName + ",");
	}

	/**
	 * All four arguments are checked before any field is touched, so a CustomException leaves the
	 * row unchanged.
	 */
	public final void setBPMPartData(String userName, String personName, String departmentId, String time)
			throws CustomException {
		if (StringUtils.isNull(departmentId)) {
			throw new CustomException("", "部门Id不能为空！");
		}
		if (StringUtils.isNull(userName)) {
			throw new CustomException("", "用户账号不能为空！");
		}

		if (StringUtils.isNull(personName)) {
			throw new CustomException("", "用户姓名不能为空！");
		}

		if (StringUtils.isNull(time)) {
			throw new CustomException("", "审批时间不能为空！");
		}
		this.setBpmPart(this.getNewBPMPart(this.getBpmPart() + "", personName));
		this.setBpmPartDepPerson(this.getBpmPartDepPerson(this.getBpmPartDepPerson(), departmentId, userName));
		this.setBpmLastTime(time);
		// The last-user column receives the person's display name, not the account name.
		this.setBpmLastUser(personName);
	}

	/**
	 * Null arguments are skipped so callers can change only some of the four task fields. An empty
	 * string still overwrites.
	 */
	public final void setBPMTask(String depName, String depTask, String perName, String perTask) {
		if (depName != null)
			this.setBpmDepName(depName);
		if (depTask != null)
			this.setBpmDepTask(depTask);
		if (perName != null)
			this.setBpmPerName(perName);
		if (perTask != null)
			this.setBpmPerTask(perTask);
	}

	/**
	 * Computed once and then cached: the whole seconds between bpmStartTime and bpmLastTime, both
	 * parsed with Timestamp.valueOf, so 10:00:00 to 10:01:30 on the same day gives "90". A cached
	 * value is not refreshed when the times change later. The result is null while either time is
	 * unset.
	 */
	public final String getBpmUseTime() {
		if (StringUtils.isNull(bpmUseTime) && !StringUtils.isNull(bpmStartTime) && !StringUtils.isNull(bpmLastTime)) {
			bpmUseTime = ((Timestamp.valueOf(bpmLastTime).getTime() - Timestamp.valueOf(bpmStartTime).getTime()) / 1000) + "";
		}
		return bpmUseTime;
	}

	public int getAgent() {
		return agent;
	}

	public void setAgent(int agent) {
		this.agent = agent;
	}

	public String getBpmBussName() {
		return bpmBussName;
	}

	public BPMBussData setBpmBussName(String bpmBussName) {
		this.bpmBussName = bpmBussName;
		return this;
	}

	public String getBpmProcessName() {
		return bpmProcessName;
	}

	public void setBpmProcessName(String bpmProcessName) {
		this.bpmProcessName = bpmProcessName;
	}

	/**
	 * Requires the extension's process to be set, because the business field list is read from it.
	 * It emits the 18 fixed values in BPMField.fields order, then one value per business field,
	 * each taken from the data map.
	 */
	public List<Object> getValues() {
		int bussLength = 0;
		List<String> bussFields = this._getExtend().getProcess()._getExtend().getBtf().getBussFields();
		if (bussFields != null && !bussFields.isEmpty())
			bussLength = bussFields.size();
		// The argument is only an initial capacity. The list's length comes from the adds below.
		List<Object> values = new ArrayList<Object>(BPMField.fields.size() + bussLength);

		values.add(bpmBussId);
		values.add(bpmBussName);
		values.add(bpmProcessId);
		values.add(bpmProcessName);
		values.add(bpmInstanceId);
		values.add(bpmOwerName);
		values.add(bpmOwerUser);
		values.add(bpmOwerDep);
		values.add(bpmPart);
		values.add(bpmPartDepPerson);
		values.add(bpmDepName);
		values.add(bpmDepTask);
		values.add(bpmPerName);
		values.add(bpmPerTask);
		values.add(bpmStatus);
		values.add(bpmStartTime);
		values.add(bpmLastTime);
		values.add(bpmLastUser);

		if (bussLength != 0) {
			for (String fieldName : bussFields) {
				values.add(this.get(fieldName));
			}
		}
		return values;
	}

	/**
	 * Binds parameters 1..n from getValues, where n is the size of the table's field list, then
	 * binds the row id at n+1. With 20 listed fields, parameters 1 to 20 carry values and 21
	 * carries the id, so the id placeholder must come last in the statement.
	 */
	public Query setQueryByBPMBussId(Query query) {
		BPMTableField btf = this._getExtend().getProcess()._getExtend().getBtf();
		List<Object> values = this.getValues();

		int count = btf.getFields().size();
		for (int i = 0; i < count; i++) {
			query.setParameter(i + 1, values.get(i));
		}
		query.setParameter(count + 1, this.bpmBussId);

		return query;
	}
}
