package io.choerodon.core.oauth;

/**
 * The signed-in user: its id and the id of the organization it is working in.
 */
public class CustomUserDetails {

    private final Long userId;
    /**
     * May be null; ApplicationContextHelper then reports no organization.
     */
    private final Long organizationId;

    public CustomUserDetails(Long userId, Long organizationId) {
        this.userId = userId;
        this.organizationId = organizationId;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getOrganizationId() {
        return organizationId;
    }
}
