package app.config;

public final class InstallCredentials {
    private String login;
    private String password;

    public final String getLogin() {
        return login;
    }

    public final String getPassword() {
        return password;
    }

    public final void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public final void clear() {
        login = null;
        password = null;
    }

    /**
     * Only the login is checked; a login with a null password still counts as present.
     */
    public final boolean hasLogin() {
        return login != null;
    }
}
