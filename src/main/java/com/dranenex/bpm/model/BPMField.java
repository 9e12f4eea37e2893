/*
 * Column-name constants for the fixed process columns, plus an ordered list of 18 of them that
 * matches the value order of BPMBussData.getValues.
 */
package com.dranenex.bpm.model;

import java.util.ArrayList;
import java.util.List;

public final class BPMField {

	public final static String bpmBussId = "bpm_buss_id";

	public final static String bpmBussName = "bpm_buss_name";

	/**
	 * bpmProcessKey and bpmTaskId are defined here but never added to fields, so they take no part
	 * in the positional value order.
	 */
	public final static String bpmProcessKey = "bpm_process_key";

	public final static String bpmProcessId = "bpm_process_id";

	public final static String bpmProcessName = "bpm_process_name";

	public final static String bpmInstanceId = "bpm_instance_id";

	public final static String bpmOwerName = "bpm_ower_name";

	public final static String bpmOwerUser = "bpm_ower_user";

	public final static String bpmOwerDep = "bpm_ower_dep";

	public final static String bpmPart = "bpm_part";

	public final static String bpmPartDepPerson = "bpm_Part_dep_person";

	public final static String bpmDepName = "bpm_dep_name";

	public final static String bpmDepTask = "bpm_dep_task";

	public final static String bpmPerName = "bpm_per_name";

	public final static String bpmPerTask = "bpm_per_task";

	public final static String bpmStatus = "bpm_status";

	public final static String bpmStartTime = "bpm_start_time";

	public final static String bpmLastTime = "bpm_last_time";

	public final static String bpmLastUser = "bpm_last_user";

	public final static String bpmTaskId = "bpm_task_id";

	/**
	 * Order matters: parameter binding pairs this list position by position with
	 * BPMBussData.getValues. A new fixed column must be added at the same position in both, or
	 * every later parameter shifts by one.
	 */
	public final static List<String> fields = new ArrayList<String>();

	static {
		fields.add(bpmBussId);
		fields.add(bpmBussName);
		fields.add(bpmProcessId);
		fields.add(bpmProcessName);
		fields.add(bpmInstanceId);
		fields.add(bpmOwerName);
		fields.add(bpmOwerUser);
		fields.add(bpmOwerDep);
		fields.add(bpmPart);
		fields.add(bpmPartDepPerson);
		fields.add(bpmDepName);
		fields.add(bpmDepTask);
		fields.add(bpmPerName);
		fields.add(bpmPerTask);
		fields.add(bpmStatus);
		fields.add(bpmStartTime);
		fields.add(bpmLastTime);
		fields.add(bpmLastUser);
	}

	/**
	 * Returns a new list with the 18 fixed names followed by btfFields, leaving both source lists
	 * unchanged. A null btfFields throws NullPointerException at the size call.
	 */
	public static List<String> getAllField(List<String> btfFields) {
		List<String> all = new ArrayList<String>(BPMField.fields.size() + btfFields.size());
		all.addAll(BPMField.fields);
		all.addAll(btfFields);
		return all;
	}
}
