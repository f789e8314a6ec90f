/* Stand-in for the Facebook SDK's SessionDefaultAudience (sign-in service, not served): only the value the app uses. */
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
