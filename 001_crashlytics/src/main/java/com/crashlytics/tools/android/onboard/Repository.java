package com.crashlytics.tools.android.onboard;

import static com.crashlytics.tools.utils.GradleUtils.getTabs;

import com.google.common.base.Optional;

/**
 * A maven repository that kits or plugins are fetched from, with the credentials it needs, if any.
 */
public class Repository {
    private final String _url;
    private final Optional<String> _username;
    private final Optional<String> _password;

    /**
     * No credentials, so getGradleRepositoryString writes the short one-line form.
     */
    public static Repository createPublicRepository(String url) {
        return new Repository(url, Optional.<String>absent(), Optional.<String>absent());
    }

    /**
     * Username and password are set together, so the password is present whenever the username is.
     */
    public static Repository createAuthenticatedRepository(String url, String username,
                                                           String password) {
        return new Repository(url, Optional.of(username), Optional.of(password));
    }

    private Repository(String url, Optional<String> username, Optional<String> password) {
        _url = url;
        _username = username;
        _password = password;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * The repository as written in a gradle repositories block, for example
     * "maven { url 'https://maven.fabric.io/public' }"; an authenticated repository also gets a
     * credentials block.
     */
    public String getGradleRepositoryString(String lineSeparator) {
        if (!_username.isPresent()) {
            return "maven { url '" + _url + "' }";
        }
        // Every line but the closing brace ends with lineSeparator, so the caller adds any break
        // after the block.
        return "maven {" + lineSeparator
                + getTabs(1) + "url '" + _url + "'" + lineSeparator
                + getTabs(1) + "credentials {" + lineSeparator
                + getTabs(2) + "username '" + _username.get() + "'" + lineSeparator
                + getTabs(2) + "password '" + _password.get() + "'" + lineSeparator
                + getTabs(1) + "}" + lineSeparator
                + "}";
    }

    /**
     * Only the URL, so credentials never appear in this string.
     */
    @Override
    public String toString() {
        return _url;
    }
}
