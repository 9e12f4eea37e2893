/*
 * Keeps BPMAgent records in memory, grouped by agent user, in a static map whose values are
 * copy-on-write lists. init reloads the whole map from the database through addAgent. Later
 * changes go through addAgent, updateAgent and the two remove methods, and the remove paths drop a
 * key once its list is empty. getAgents and gets read the same shared map, and gets hands out the
 * map itself rather than a copy.
 */
package com.dranenex.bpm.cache;

import com.dranenex.bpm.db.BPMDBManager;
import com.dranenex.bpm.model.BPMAgent;
import com.dranenex.myqdp.server.utils.StringUtils;
import com.dranenex.myqdp.server.utils.exception.CustomException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AgentCache {
    /**
     * Key is the agent user; each value holds every cached record for that agent user. The field
     * is package-visible, so classes in this package can reach it without going through gets.
     */
    static ConcurrentHashMap<String,List<BPMAgent>> map = new ConcurrentHashMap<>();

    public static void init(){
        // Loads the cache afresh; rows with a blank agent user are skipped, because getAgents
        // throws on a blank key.
        map.clear();
        List<BPMAgent> agents = BPMDBManager.get().createQuery("from BPMAgent ").getResultList();
        for (BPMAgent agent:agents){
            String agentUser = agent.getAgentUser();
            if (StringUtils.isNull(agentUser)){
                continue;
            }
            try {
                addAgent(agent);
            } catch (CustomException e) {
                e.printStackTrace();
            }
        }
    }



    public static Map<String, List<BPMAgent>> gets() {
        return map;
    }

    public static void addAgent(BPMAgent agent) throws CustomException {
        String agentUser = agent.getAgentUser();
        // getAgents throws CustomException on a blank agent user, so a blank key never enters the
        // map; a null result only means no list exists yet.
        List<BPMAgent> list = getAgents(agentUser);
        if (list==null){
            // computeIfAbsent stops two concurrent callers from installing separate lists for the
            // same user: the later caller gets the list the first one put in.
            list = map.computeIfAbsent(agentUser, user -> new CopyOnWriteArrayList<>());
        }
        list.add(agent);
    }
    public static void updateAgent(BPMAgent agent) throws CustomException {
        // Drops the entries with the same id under every agent user, then adds the agent as stored.
        for (String agentUser:map.keySet()){
            List<BPMAgent> list = map.get(agentUser);
            // Removing inside this loop does not break iteration, because the copy-on-write
            // iterator walks a snapshot of the list.
            for (BPMAgent old:list){
                if(agent.getId().equals(old.getId())){
                    list.remove(old);
                }
            }
            if (list.isEmpty()){
                map.remove(agentUser);
            }
        }
        addAgent(agent);
    }
    public static void removeAgentsByAgent(String agentUser){
        if(StringUtils.isNull(agentUser)){
            return;
        }
        map.remove(agentUser);
    }
    public static void removeAgentsByUser(String userName){
        if(StringUtils.isNull(userName)){
            return;
        }
        for (String agentUser:map.keySet()){
            List<BPMAgent> agents = map.get(agentUser);
            // The key may have been removed since the key set was read, so a null list is skipped.
            if (agents==null){
                continue;
            }
            for (BPMAgent agent:agents){
                // Matches on userName, not on the agent user, so one user's entries are dropped
                // from every agent user's list.
                if (userName.equals(agent.getUserName())){
                    agents.remove(agent);
                }
            }
            if (agents.isEmpty()){
                map.remove(agentUser);
            }
        }
    }

    public static List<BPMAgent> getAgents(String agentUser) throws CustomException {
        if(StringUtils.isNull(agentUser)){
            throw new CustomException("","指定用户不能为空！");
        }
        return map.get(agentUser);
    }

}
