/*
 * Builds the rule through RibbonRuleConfiguration over a mocked Nacos naming service, then samples
 * the ports it picks under different signed-in users and gray rules. Each test clears the security
 * context first. Each check draws sixty times and compares the set of ports seen, so a port that
 * is missing was never picked.
 */
package io.buildrun.ribbon.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.IRule;

import io.buildrun.ribbon.RibbonRuleConfiguration;
import io.choerodon.core.nacos.GrayServiceDTO;
import io.choerodon.core.oauth.CustomUserDetails;
import io.choerodon.core.ribbon.GrayRuleCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Orders has instances on port 1 (local), 2 and 3 (v2).
 */
public class CustomLoadBalancerRuleTest {

    private final GrayRuleCache cache = new GrayRuleCache();
    private IRule rule;

    @BeforeEach
    public void setUp() throws Exception {
        SecurityContextHolder.clearContext();
        NacosDiscoveryProperties properties = mock(NacosDiscoveryProperties.class, RETURNS_DEEP_STUBS);
        // Deep stubs let the namingServiceInstance() chain be stubbed in one line; only the call
        // for "orders" with healthy true returns the list.
        when(properties.namingServiceInstance().selectInstances("orders", true)).thenReturn(Arrays.asList(
                instance(1, "BUILDRUN_IO_LOCAL", "local"), instance(2, "", ""), instance(3, "BUILDRUN_IO_RELEASE", "v2")));
        DynamicServerListLoadBalancer<?> loadBalancer = mock(DynamicServerListLoadBalancer.class);
        when(loadBalancer.getName()).thenReturn("Orders");
        rule = new RibbonRuleConfiguration().ribbonRule(cache, properties);
        rule.setLoadBalancer(loadBalancer);
    }

    private static Instance instance(int port, String key, String value) {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(port);
        instance.setMetadata(Collections.singletonMap(key, value));
        return instance;
    }

    private void putRule(String type, int id, String release) {
        // The LinkedHashMap puts the given release first and adds v0 with weight 0, which
        // GrayWeightRandom leaves out: the total is 1 and nextInt(1) is 0, so the draw always
        // gives the given release.
        Map<String, Integer> weights = new LinkedHashMap<>(Collections.singletonMap(release, 1));
        weights.put("v0", 0);
        // The second rule always points user 7 at release v9, which no stubbed instance carries.
        cache.putRules("Orders", Arrays.asList(new GrayServiceDTO("Orders", type, Arrays.asList(id), weights),
                new GrayServiceDTO("Orders", "user", Arrays.asList(7), Collections.singletonMap("v9", 1))));
    }

    private static void signIn(long userId, Long orgId) {
        SecurityContextHolder.getContext().setAuthentication(
                new TestingAuthenticationToken(new CustomUserDetails(userId, orgId), null));
    }

    private String ports() {
        TreeSet<Integer> ports = new TreeSet<>();
        for (int i = 0; i < 60; i++) {
            ports.add(rule.choose(null).getPort());
        }
        return ports.toString();
    }

    @Test
    public void plainRoutingSkipsLocalInstances() {
        // Port 1, whose metadata marks it local, is left out even with no rule and no one signed
        // in.
        assertEquals("[2, 3]", ports());
        putRule("user", 7, "v2");
        assertEquals("[2, 3]", ports());
        signIn(8, 6L);
        assertEquals("[2, 3]", ports());
    }

    @Test
    public void userRuleRoutesToTheDrawnReleaseOrFallsBack() {
        signIn(7, 5L);
        putRule("user", 7, "v2");
        // User 7 draws v2, so only port 3, tagged v2, is picked.
        assertEquals("[3]", ports());
        putRule("user", 7, "v8");
        // No instance is tagged v8, so the pick falls back to the plain spread over ports 2 and 3.
        assertEquals("[2, 3]", ports());
    }

    @Test
    public void firstMatchingOrganizationRuleWins() {
        signIn(7, 5L);
        putRule("organization", 5, "v2");
        assertEquals("[3]", ports());
        // A user with no organization matches neither the organization rule nor the rule for user
        // 7, so routing is plain.
        signIn(8, null);
        assertEquals("[2, 3]", ports());
    }
}
