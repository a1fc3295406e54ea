/*
 * Boots a full Spring Boot application with the starter's auto-configuration. It then checks that
 * the Ribbon client for service orders gets a CustomLoadBalancerRule only when Nacos discovery is
 * switched on.
 */
package io.buildrun.ribbon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.netflix.loadbalancer.IRule;

import io.buildrun.ribbon.rule.CustomLoadBalancerRule;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An application that Spring Boot loads the starter into.
 */
@EnableAutoConfiguration
public class CustomRibbonAutoConfigurationTest {

    private boolean customRule(String... properties) {
        // Nacos Ribbon integration and discovery watching are off in every run, so the extra
        // properties decide each case; try-with-resources closes each context.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(CustomRibbonAutoConfigurationTest.class)
                .properties("ribbon.nacos.enabled=false", "spring.cloud.nacos.discovery.watch.enabled=false")
                .properties(properties).run()) {
            // SpringClientFactory builds the named client's child context on first request, and
            // that context is where the IRule bean is resolved.
            return context.getBean(SpringClientFactory.class).getInstance("orders", IRule.class) instanceof CustomLoadBalancerRule;
        }
    }

    @Test
    public void ribbonClientsGetTheRuleOnlyWithNacosDiscoveryEnabled() {
        assertEquals(true, customRule("spring.cloud.nacos.discovery.enabled=true"));
        assertEquals(false, customRule());
    }
}
