-- The engine's tables, as its entities map them. A business table (the bpm_* columns of BPMField
-- plus the process's own fields) belongs to the application.
create table if not exists bpm_process (
	id varchar(200) primary key,
	key1 varchar(200) not null,
	name varchar(200) not null,
	version int not null,
	status varchar(20),
	table_name varchar(200) not null,
	bpm_helper varchar(500),
	process_buss_class varchar(500),
	imports varchar,
	start_process_before varchar,
	finsh_process_before varchar,
	start_process_after varchar,
	finsh_process_after varchar,
	cascade_approve boolean default false not null,
	cascade_back boolean default false not null
);

create table if not exists bpm_node (
	id varchar(32) primary key,
	process_id varchar(200) not null,
	from_node_flag varchar(200) not null unique,
	name varchar(200) not null,
	department_id varchar(200),
	department_name varchar(200),
	user_name varchar(1000),
	person_name varchar(1000),
	to_node_flag varchar(1000),
	type varchar(20),
	juhe_node_process varchar(20),
	juhe_node_user varchar(20),
	condition_data varchar,
	condition_process_remark varchar,
	position_x int,
	position_y int,
	complate_task_before varchar,
	complate_task_after varchar
);

create table if not exists bpm_arrow (
	id varchar(32) primary key,
	process_id varchar(200) not null,
	from_node_flag varchar(200) not null,
	to_node_flag varchar(200) not null,
	condition_process varchar
);

create table if not exists bpm_agent (
	id varchar(32) primary key,
	user_name varchar(200),
	person_name varchar(200),
	agent_user varchar(200),
	agent_person varchar(200),
	start_time varchar(19),
	end_time varchar(19),
	process_key varchar(200),
	node_flag varchar(200)
);

create table if not exists bpm_task_run (
	task_id varchar(32) primary key,
	process_key varchar(200),
	instance_id varchar(100),
	buss_id varchar(100),
	node_flag varchar(200),
	from_node_flag varchar(200) not null,
	node_name varchar(200),
	department_id varchar(200),
	department_name varchar(200),
	user_name varchar(200),
	person_name varchar(200),
	juhe_node_process varchar(20),
	juhe_node_user varchar(20),
	start_time varchar(19),
	end_time varchar(19),
	content varchar,
	opera varchar(20),
	node_type varchar(20)
);

create table if not exists bpm_task_history (
	task_id varchar(32) primary key,
	process_key varchar(200),
	instance_id varchar(100),
	buss_id varchar(100),
	from_node_flag varchar(200) not null,
	node_flag varchar(200),
	node_name varchar(200),
	department_id varchar(200),
	department_name varchar(200),
	user_name varchar(200),
	person_name varchar(200),
	juhe_node_process varchar(20),
	juhe_node_user varchar(20),
	start_time varchar(19),
	end_time varchar(19),
	content varchar,
	opera varchar(20)
);

create table if not exists bpm_form (
	id varchar(100) primary key,
	table_name varchar(200) not null
);

create table if not exists bpm_form_field (
	form_id varchar(100) not null,
	name varchar(200) not null,
	status int default 1 not null
);
