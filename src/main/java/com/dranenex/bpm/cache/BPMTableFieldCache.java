/*
 * Holds one BPMTableField per table name, built from a list of field names, in a static concurrent
 * map. init reads each named table's active fields (status 1) from its form in the database.
 * initTable takes field names from the caller and checks them first. Both store through addCache,
 * which replaces any earlier entry for that table. get returns the stored entry and throws when
 * the name is blank or was never loaded.
 */
package com.dranenex.bpm.cache;

import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMTableField;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BPMTableFieldCache {
    private static final ConcurrentHashMap<String,BPMTableField> map = new ConcurrentHashMap<>();


    public static void init(String...tables){
        // A null or empty argument loads nothing.
        if (tables==null||tables.length==0){
            return ;
        }
        for (String table:tables){
            List<String> fields = BPMDBManager.get().createNativeQuery("select name from bpm_form_field where status=1 and form_id = (select id from bpm_form where table_name =?)").setParameter(1,table).getResultList();
            // A table with no active fields is left out of the cache, so a later get for it
            // throws.
            if (!fields.isEmpty()){
                addCache(table,fields);
            }
        }
    }

    public static void initTable(String table, String[] fields) throws CustomException {
        if (StringUtils.isNull(table)){
            throw new CustomException("","表名称不能为空！");
        }
        if (fields==null||fields.length==0){
            throw new CustomException("","字段个数不能为0个！");

        }
        List<String> fieldList = new ArrayList<>();
        // Each name is checked before addCache runs, so a single blank name throws and stores
        // nothing for the table.
        for (String field:fields){
            if (StringUtils.isNull(field)){
                throw new CustomException("","字段名称不能为空！");
            }
            fieldList.add(field);
        }
        addCache(table,fieldList);
    }

    private static void addCache(String table, List<String> fields) {
        try {
            map.put(table,new BPMTableField(table,fields));
        } catch (CustomException e) {
            e.printStackTrace();
            // A CustomException from the BPMTableField constructor ends the whole process with
            // status -1 instead of reaching the caller.
            System.exit(-1);
        }
    }

    public static BPMTableField get(String table) throws CustomException {
        if (StringUtils.isNull(table)){
            throw new CustomException("","获取缓存字段的表名不能为空！");
        }
        BPMTableField btf = map.get(table);
        if (btf==null){
            throw new CustomException("","获取缓存字段的表名【"+table+"】不存在！");
        }
        return btf;
    }
}
