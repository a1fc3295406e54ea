package io.choerodon.core.ribbon;

import io.choerodon.core.nacos.GrayServiceDTO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The gray rules of each service, with the weighted release draw of each rule.
 */
public class GrayRuleCache {

    private final Map<String, List<GrayServiceDTO>> configCache = new ConcurrentHashMap<>();
    private final Map<String, GrayWeightRandom> treeCache = new ConcurrentHashMap<>();

    public Map<String, List<GrayServiceDTO>> getConfigCache() {
        return configCache;
    }

    public Map<String, GrayWeightRandom> getTreeCache() {
        return treeCache;
    }

    public String getTreeCacheKey(GrayServiceDTO config) {
        // Text of the whole rule, e.g. "Orders:user:[7]:{v2=1, v0=0}", so rules with equal
        // contents share one draw.
        return config.getServiceName() + ":" + config.getGrayType() + ":" + config.getIds() + ":" + config.getWeights();
    }

    /**
     * Replaces the gray rules of a service; the first that matches a call wins.
     */
    public void putRules(String serviceName, List<GrayServiceDTO> configs) {
        // Draws are stored before the rules are published, so whoever finds a rule also finds its
        // draw; putRules never removes old draws.
        configs.forEach(config -> treeCache.put(getTreeCacheKey(config), new GrayWeightRandom(config.getWeights())));
        configCache.put(serviceName, configs);
    }
}
