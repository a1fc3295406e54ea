package io.choerodon.core.nacos;

import java.util.List;
import java.util.Map;

/**
 * A gray rule of a service: the user or organization ids whose calls it spreads over releases.
 */
public class GrayServiceDTO {

    private final String serviceName;
    private final String grayType;
    private final List<Integer> ids;
    private final Map<String, Integer> weights;

    /**
     * Keeps the list and map it is given, so later changes to them change the rule; GrayRuleCache
     * keys each draw on their text.
     */
    public GrayServiceDTO(String serviceName, String grayType, List<Integer> ids, Map<String, Integer> weights) {
        this.serviceName = serviceName;
        this.grayType = grayType;
        this.ids = ids;
        this.weights = weights;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getGrayType() {
        return grayType;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public Map<String, Integer> getWeights() {
        return weights;
    }
}
