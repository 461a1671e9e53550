package com.telvatec.common.security;

/**
 * Credentials. Manages user name and password.
 */
public class Credentials
{
    private String user;
    private Password password;

    /**
     * Constructs object using provided user and password data.
     *
     * @param user user
     * @param plainText password
     */
    public Credentials(String user, byte[] plainText)
    {
        this.user = user;
        password = new Password();
        password.setPassword(plainText);
    }

    /**
     * Default constructor. Sets user name to an empty string and leaves the password empty.
     */
    public Credentials()
    {
        user = "";
        password = new Password();
    }

    /**
     * Returns user.
     * @return a {@code String} containing the user name for this credential set
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Returns password.
     * @return a {@code Password} object that contains the password in encrypted form for this credential set
     */
    public Password getPassword()
    {
        return password;
    }
}
