/*
 * Starts the application with the example configuration and may sign in a user and store one gray
 * rule for the service named by the first argument. It then asks the load balancer five times
 * which instance to use and prints each chosen host and port. The arguments run in this order:
 * service, user id, organization id, gray type, comma-separated ids, and comma-separated
 * release=weight pairs.
 */
package io.buildrun.ribbon.example;

import io.choerodon.core.nacos.GrayServiceDTO;
import io.choerodon.core.oauth.CustomUserDetails;
import io.choerodon.core.ribbon.GrayRuleCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Host of the starter: prints where five calls to a service go. See README.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.config.name=example").run(args)) {
            String service = args[0];
            // The user is set only when both ids are given; with fewer arguments the calls run
            // with no one signed in.
            if (args.length > 2) {
                SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                        new CustomUserDetails(Long.valueOf(args[1]), Long.valueOf(args[2])), null, Collections.emptyList()));
            }
            if (args.length > 5) {
                // For example, ids 7,8 and weights v2=3,v1=1 give ids [7, 8] and weights {v2=3,
                // v1=1}; a release named twice makes toMap throw.
                GrayServiceDTO rule = new GrayServiceDTO(service, args[3],
                        Arrays.stream(args[4].split(",")).map(Integer::valueOf).collect(Collectors.toList()),
                        Arrays.stream(args[5].split(",")).map(weight -> weight.split("="))
                                .collect(Collectors.toMap(weight -> weight[0], weight -> Integer.valueOf(weight[1]))));
                context.getBean(GrayRuleCache.class).putRules(service, Collections.singletonList(rule));
            }
            for (int i = 0; i < 5; i++) {
                System.out.println(context.getBean(LoadBalancerClient.class).choose(service).getUri().getAuthority());
            }
        }
    }
}
