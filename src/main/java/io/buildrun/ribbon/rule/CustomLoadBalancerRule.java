/*
 * Chooses the server for a Ribbon call. Users or organizations listed in a service's gray configs
 * go to instances of a drawn release, and everyone else goes to a random healthy instance.
 * Instances are read directly from the Nacos naming service, not from Ribbon's server list. A
 * release with no live instances falls back to the random path. Both setters must be called before
 * choose.
 */
package io.buildrun.ribbon.rule;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerRule;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.Server;

import io.choerodon.core.helper.ApplicationContextHelper;
import io.choerodon.core.nacos.GrayServiceDTO;
import io.choerodon.core.oauth.CustomUserDetails;
import io.choerodon.core.ribbon.GrayRuleCache;
import io.choerodon.core.ribbon.GrayWeightRandom;

import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.springframework.util.ObjectUtils;

public class CustomLoadBalancerRule extends AbstractLoadBalancerRule {

    /**
     * Supplies the Nacos naming service used for every instance query.
     */
    private NacosDiscoveryProperties discoveryProperties;
    /**
     * Holds the gray configs per service name and the release pickers keyed by config.
     */
    private GrayRuleCache grayRuleCache;

    public CustomLoadBalancerRule setDiscoveryProperties(NacosDiscoveryProperties discoveryProperties) {
        this.discoveryProperties = discoveryProperties;
        return this;
    }

    public CustomLoadBalancerRule setGrayRuleCache(GrayRuleCache grayRuleCache) {
        this.grayRuleCache = grayRuleCache;
        return this;
    }


    @Override
    public Server choose(Object key) {
        // The cast expects a DynamicServerListLoadBalancer; its name is used both as the cache key
        // and as the Nacos service name.
        DynamicServerListLoadBalancer loadBalancer = (DynamicServerListLoadBalancer) getLoadBalancer();
        // 调用其他服务单个实例的名称
        String serviceName = loadBalancer.getName();
        // 如果没有在缓存中找到该服务名称，则默认使用随机
        if (!grayRuleCache.getConfigCache().containsKey(serviceName)) {
            return selectOneHealthyInstance(serviceName);
        }
        // 获取 CustomUserDetails ， 查询不到则返回null， 默认使用随机
        CustomUserDetails customUserDetails = ApplicationContextHelper.getInstance().getUserDetails();
        if (customUserDetails == null) {
            return selectOneHealthyInstance(serviceName);
        }
        // 获取到userId 和 organizationId
        Long userId = customUserDetails.getUserId();
        // The organization id may be null; only organization-type configs need it, and they are
        // skipped when it is absent.
        Long orgId = ApplicationContextHelper.getInstance().getCurrentOrganizationId();
        // 通过userId、orgId、serviceName 去拿到对应的 规则，如果没有获取到规则会直接默认使用随机
        String grayRuleKey = getGrayRuleKey(serviceName, userId, orgId);
        if (grayRuleKey == null) {
            return selectOneHealthyInstance(serviceName);
        }

        // 获取到随机的release，从grayRuleKey对应的权重策略中获取
        String release = getRandomRelease(grayRuleKey);
        // The drawn release is matched against each instance's BUILDRUN_IO_RELEASE metadata.
        return selectInstanceByRelease(serviceName, release);
    }

    /**
     * Returns the tree-cache key of the first config in list order that names the user or the
     * organization, so earlier configs win. Example: configs [organization ids {7}, user ids {42}]
     * with userId 42 and orgId 7 return the organization config's key.
     */
    private String getGrayRuleKey(String serviceName, Long userId, Long orgId) {
        List<GrayServiceDTO> configs = grayRuleCache.getConfigCache().get(serviceName);
        for (GrayServiceDTO config : configs) {
            // Ids are held as int, so the Long ids are narrowed before the contains check.
            if (config.getGrayType().equals("user") && config.getIds().contains(userId.intValue())) {
                return grayRuleCache.getTreeCacheKey(config);
            } else if (config.getGrayType().equals("organization") && orgId != null && config.getIds().contains(orgId.intValue())) {
                return grayRuleCache.getTreeCacheKey(config);
            }
        }
        return null;
    }

    private String getRandomRelease(String name) {
        GrayWeightRandom random = grayRuleCache.getTreeCache().get(name);
        return random.random();
    }

    /**
     * This is the fallback path. It asks Nacos for healthy instances only, drops those whose
     * metadata marks them local, and picks one uniformly; it returns null when none remain.
     */
    private Server selectOneHealthyInstance(String name) {
        Instance instance = null;
        try {
            // 服务名称统一转小写后查询健康实例
            List<Instance> instances = discoveryProperties.namingServiceInstance().selectInstances(name.toLowerCase(), true);
            // 过滤掉元数据 BUILDRUN_IO_LOCAL 为 local 的实例
            List<Instance> matchInstances = instances.stream()
                    .filter(i -> !ObjectUtils.nullSafeEquals(
                            "local", i.getMetadata().get("BUILDRUN_IO_LOCAL")
                    ))
                    .collect(Collectors.toList());
            if (matchInstances.isEmpty()) {
                return null;
            }
            // 随机选取一个实例
            instance = matchInstances.get(new Random().nextInt(matchInstances.size()));
        } catch (NacosException e) {
            // Nacos checked exceptions are rethrown unchecked, so choose keeps its signature.
            throw new IllegalStateException(e);
        }
        assert instance != null;
        return new Server(instance.getIp(), instance.getPort());
    }

    /**
     * 使用release查找实例，如果查找不到，默认使用随机
     */
    private Server selectInstanceByRelease(String name, String release) {
        Instance instance = null;
        // Lowercased here, so the fallback call below receives an already lowercased name.
        name = name.toLowerCase();
        try {
            // Unlike the fallback, this filter does not drop local-marked instances, so a release
            // match may be a local instance.
            List<Instance> instances = discoveryProperties.namingServiceInstance().selectInstances(name, true);
            // 获取所有与release 对应的实例
            List<Instance> matchInstances = instances.stream()
                    .filter(i -> ObjectUtils.nullSafeEquals(
                            release, i.getMetadata().get("BUILDRUN_IO_RELEASE")
                    ))
                    .collect(Collectors.toList());
            // 如果查找不到，默认使用随机查询
            if (ObjectUtils.isEmpty(matchInstances)) {
                // No instance carries the drawn release, so any non-local healthy instance is
                // used, or null if there is none.
                return selectOneHealthyInstance(name);
            }
            // 使用随机方法返回其中一个
            instance = matchInstances.get(new Random().nextInt(matchInstances.size()));
        } catch (NacosException e) {
            throw new IllegalStateException(e);
        }
        assert instance != null;
        return new Server(instance.getIp(), instance.getPort());
    }




    /**
     * All inputs come through the setters.
     */
    @Override
    public void initWithNiwsConfig(IClientConfig iClientConfig) {

    }
}
