/*
 * Builds the select, insert and update statements for one business table from its field list once,
 * at construction, and keeps them for reuse.
 */
package com.dranenex.bpm.model;

import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.List;

/**
 * 根据表名和字段生成 select/insert/update 语句
 */
public class BPMTableField {
	
	
	private final String table;
	private final List<String> fields;
	private final List<String> bussFields;
	private final String selectSQL;
	private final String updateByBPMBussIdSQL;
	private final String insertSQL;
	
	/**
	 * A null or empty field list is rejected; the table name is not checked.
	 */
	public BPMTableField(String table,List<String> fields) throws CustomException {
		if(fields==null||fields.isEmpty()){
			throw new CustomException("","自定义的字段不能为空！");
		}
		
			this.table = table;
			this.bussFields = fields;
			// The working column list comes from BPMField.getAllField, while bussFields keeps the
			// list the caller passed in.
			this.fields = BPMField.getAllField(fields);
			fields = this.fields;
			String updateSQL = "update "+table+" set ";
			int size = fields.size()-1;
			StringBuffer insertFieldBuffer = new StringBuffer("insert into "+table+" (");
			StringBuffer insertValueBuffer = new StringBuffer(" values(");
			String selectField = "";
			// If getAllField yields [a,b] for table t, the statements become "insert into t (a,b)
			// values(?,?)", "update t set  a=?, b=? where <bpmBussId>=?" and "select a,b from t ".
			for (int i=0,len=size;i<=len;++i) {
				String field = fields.get(i);
				insertFieldBuffer.append(field);
				insertValueBuffer.append("?");
				selectField += field;
				
				if(i==size){
					// The last field ends the set list with no comma and adds the bpmBussId
					// condition, so the business id is bound after every field value.
					updateSQL += " "+field+"=? where "+ BPMField.bpmBussId+"=?";
				}else{
					updateSQL += " "+field+"=?,";
					insertFieldBuffer.append(",");
					insertValueBuffer.append(",");
					selectField += ",";
				}
			}
			
			updateByBPMBussIdSQL = updateSQL;
			insertFieldBuffer.append(")");
			insertValueBuffer.append(")");
			
			
			// Appends the values clause after the column list to finish the insert statement.
			insertFieldBuffer.append(insertValueBuffer);
			insertSQL = insertFieldBuffer.toString();
			
		selectSQL = "select "+selectField+" from "+table+" ";
	}
	public String getSelectSQL() {
		return selectSQL;
	}
	public String getTable() {
		return table;
	}
	
	public String getUpdateByBPMBussIdSQL() {
		return updateByBPMBussIdSQL;
	}
	public String getInsertSQL() {
		return insertSQL;
	}
	public List<String> getFields() {
		return fields;
	}

	public List<String> getBussFields() {
		return bussFields;
	}
	
}
