/*
 * Shared constants for dashboard records: three integer type codes (0, 1 and 2) and the string
 * keys under which dashboard properties are stored.
 */
package com.renretec.aggregate.common.server;

public interface DashboardConstants
{
    /**
     * Interface fields are implicitly public, static and final, so a class implementing this
     * interface can use these codes and keys without qualifying them.
     */
    int TYPE_RELATIVE = 0;
    int TYPE_ABSOLUTE = 1;
    int TYPE_CLASS_INSTANCE = 2;

    String FIELD_NAME = "name";
    String FIELD_DESCRIPTION = "description";
    String FIELD_TITLE = "title";
    String FIELD_LAYOUT = "layout";
    String FIELD_COLUMNS = "columns";
    String FIELD_TYPE = "type";
    String FIELD_VALIDITY_EXPRESSION = "validityExpression";
    String FIELD_VALIDITY_LISTENERS = "validityListeners";
    String FIELD_ALLOW_VALIDITY_FOR_REMOTE_CONTEXTS = "allowValidityForRemoteContexts";
    String FIELD_CLOSABLE = "closable";
    String FIELD_LAUNCH_VIA_MANAGE = "launchViaManage";
    String FIELD_CLOSE_DASHBOARD_ON_REOPEN = "closeDashboardOnReopen";
    String FIELD_LAYOUT_CONTROL_PANEL = "layoutControlPanel";
    String FIELD_RESOURCE_BUNDLE = "resourceBundle";
}
