package com.galroto.gerrit;

public final class AuthConstants {

    public static final class SSO {
        public static final String SESSION_TOKEN = "us";
        public static final String TARGET_TOKEN = "target";
        public static final String LOGIN_TOKEN = "sfLoginToken";
        public static final String USERNAME_TOKEN = "sfUsername";
        public static final String PROJECTID_TOKEN = "sfProjectId";
        public static final String PROJECT_TOKEN = "project";
        /**
         * Built from the two tokens above, so it reads sso/?target=project.
         */
        public static final String LINKED_APP_SUFFIX = String.format("sso/?%s=%s", TARGET_TOKEN, PROJECT_TOKEN);

        private SSO() {}
    }

    public static final boolean isHttpOrHttpsUrl(String url) {
        return isHttpProtocol(url) || isHttpsProtocol(url);
    }

    public static final boolean isHttpProtocol(String url) {
        return url != null && url.toLowerCase().startsWith("http://");
    }

    public static final boolean isHttpsProtocol(String url) {
        return url != null && url.toLowerCase().startsWith("https://");
    }

    private AuthConstants() {}
}
