/*
 * JPA entity for table bpm_agent that pairs a user with an agent user, optionally narrowed by
 * process key, node flag and a start/end time range. The time strings are persisted as they are
 * and also turned into millisecond bounds in transient fields. The setters build those bounds, and
 * they are built again after each load, so timeValidate can compare them with the current clock.
 */
package com.dranenex.bpm.model;

import com.dranenex.myqdp.server.utils.StringUtils;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name="bpm_agent")
public class BPMAgent {

    /**
     * The string id is generated by Hibernate's uuid strategy when the entity is persisted.
     */
    @Id
    @GenericGenerator(name = "hibernate-uuid", strategy = "uuid")
    @GeneratedValue(generator = "hibernate-uuid")
	private String id;
    
    @Column(name="user_name")
	private String userName;
    
    @Column(name="person_name")
	private String personName;
    
    @Column(name="agent_user")
	private String agentUser;
    
    @Column(name="agent_person")
	private String agentPerson;

    @Column(name="start_time")
	private String startTime;

    @Column(name="end_time")
	private String endTime;
    
    @Column(name="process_key")
    private String processKey;
    
    @Column(name="node_flag")
	private String nodeFlag;

	public BPMAgent(){}
	
	public BPMAgent(String userName, String personName, String agentUser, String agentPerson, String startTime,
			String endTime,String processKey, String nodeFlag) {
		this.userName = userName;
		this.personName = personName;
		this.agentUser = agentUser;
		this.agentPerson = agentPerson;
		// Times go through the setters instead of direct assignment so the transient millisecond
		// bounds are computed too.
		this.setStartTime(startTime);
		this.setEndTime(endTime);
		this.processKey = processKey;
		this.nodeFlag = nodeFlag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getAgentUser() {
		return agentUser;
	}

	public void setAgentUser(String agentUser) {
		this.agentUser = agentUser;
	}

	public String getAgentPerson() {
		return agentPerson;
	}

	public void setAgentPerson(String agentPerson) {
		this.agentPerson = agentPerson;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
		// A date with no time part is treated as the start of that day, so "yyyy-mm-dd" becomes
		// "yyyy-mm-dd 0:0:0".
		this._startTime = getTime(startTime,"0:0:0");
		System.err.println("_startTime===" + _startTime);
	}

	/**
	 * Returns -1 when StringUtils.isNull reports the date as null. Otherwise it appends the given
	 * time if the string has no space, then parses it with Timestamp.valueOf in the JVM's local
	 * time zone, which throws IllegalArgumentException for text outside the yyyy-mm-dd hh:mm:ss
	 * form.
	 */
	private long getTime(String date,String time){
		if(StringUtils.isNull(date)){
			return -1;
		}
		date = date.indexOf(" ") == -1 ? date + " " + time : date;
		return Timestamp.valueOf(date).getTime();
	}
	
	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
		// An end date with no time part is pushed to 23:59:59, so the whole end day still counts
		// as inside the range.
		this._endTime = getTime(endTime,"23:59:59");
		System.err.println("_endTime===" + _endTime);
	}
	
	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getNodeFlag() {
		return nodeFlag;
	}

	public void setNodeFlag(String nodeFlag) {
		this.nodeFlag = nodeFlag;
	}

	/**
	 * The bounds are not persisted; an entity loaded through field access gets them from its
	 * stored times after loading.
	 */
	@Transient
	private long _startTime = -1;
	@Transient
	private long _endTime = -1;

	/**
	 * Calling the public setters applies the same parsing to loaded rows as to newly built ones.
	 */
	@PostLoad
	private void initTimes() {
		this.setStartTime(startTime);
		this.setEndTime(endTime);
	}
	
	/**
	 * The current time must lie within [_startTime, _endTime], where -1 means that side is open.
	 * With no times set, the result is true. With only a start set and the clock still before it,
	 * the result is false.
	 */
	public boolean timeValidate(){
		long time = System.currentTimeMillis();
		if(_startTime != -1 && time < _startTime)
			return false;
		if(_endTime != -1 && time > _endTime)
			return false;
		
		return true;
	}
}
