/* Stand-in for the Facebook SDK's SessionLoginBehavior (sign-in service, not served): only the value the app uses. */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
