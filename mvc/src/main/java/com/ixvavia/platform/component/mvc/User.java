/*
 * A serializable view of a user, giving ids, a name and role ids, plus two string keys for session
 * attributes.
 */
package com.ixvavia.platform.component.mvc;

import java.io.Serializable;

public interface User extends Serializable {

    public static String KEY_IN_SESSION = "_framework_user_";

    public static String LOCALE_IN_SESSION = "_user_locale_";

    public String getUserId();

    public String getOrgId();

    public String getUserName();

    public String[] getRoleIds();
}
