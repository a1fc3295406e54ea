/*
 * Gives one shared helper that takes the signed-in user from the current thread's Spring Security
 * context and reads its organization id. Both methods return null when no authentication is set or
 * its principal is not a CustomUserDetails.
 */
package io.choerodon.core.helper;

import io.choerodon.core.oauth.CustomUserDetails;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Reads the signed-in user from the current Spring Security authentication.
 */
public class ApplicationContextHelper {

    private static final ApplicationContextHelper INSTANCE = new ApplicationContextHelper();

    public static ApplicationContextHelper getInstance() {
        return INSTANCE;
    }

    public CustomUserDetails getUserDetails() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication == null ? null : authentication.getPrincipal();
        // A principal of any other type, such as a plain user name string, gives null rather than
        // a cast failure.
        return principal instanceof CustomUserDetails ? (CustomUserDetails) principal : null;
    }

    public Long getCurrentOrganizationId() {
        CustomUserDetails userDetails = getUserDetails();
        return userDetails == null ? null : userDetails.getOrganizationId();
    }
}
