/*
 * Only when Nacos discovery is enabled, registers one shared gray-rule cache bean and makes
 * RibbonRuleConfiguration the default configuration for every Ribbon client.
 */
package io.buildrun.ribbon;

import io.choerodon.core.ribbon.GrayRuleCache;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "spring.cloud.nacos.discovery.enabled", havingValue = "true")
@RibbonClients(defaultConfiguration = RibbonRuleConfiguration.class)
public class CustomRibbonAutoConfiguration {

    /**
     * The rule bean gets this single instance by injection.
     */
    @Bean
    public GrayRuleCache grayRuleCache() {
        return new GrayRuleCache();
    }
}
