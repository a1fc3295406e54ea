/*
 * Builds the Ribbon load-balancing rule for each client context. The rule is a
 * CustomLoadBalancerRule wired with the shared gray-rule cache and the Nacos discovery settings,
 * then given the client's configuration.
 */
package io.buildrun.ribbon;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IRule;

import io.buildrun.ribbon.rule.CustomLoadBalancerRule;
import io.choerodon.core.ribbon.GrayRuleCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

@Configurable
public class RibbonRuleConfiguration {
    /**
     * Optional, so the bean still builds when no client config is present; the rule then receives
     * null.
     */
    @Autowired(required = false)
    private IClientConfig config;

    @Bean
    @ConditionalOnProperty(name = "spring.cloud.nacos.discovery.enabled", havingValue = "true")
    public IRule ribbonRule(@Autowired GrayRuleCache grayRuleCache,
                            @Autowired NacosDiscoveryProperties nacosDiscoveryProperties) {
        // Both setters return the rule itself, so the two dependencies are set in one chained
        // expression.
        CustomLoadBalancerRule rule = new CustomLoadBalancerRule()
                .setGrayRuleCache(grayRuleCache)
                .setDiscoveryProperties(nacosDiscoveryProperties);
        rule.initWithNiwsConfig(config);
        return rule;
    }

}
