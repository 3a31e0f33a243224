/*
 * Keeps FTP accounts in an in-memory map keyed by user name and checks logins against it. save
 * adds or replaces an account under its name, delete and deleteAll remove accounts, and lookups
 * return null for unknown names. authenticate accepts an anonymous login only when an account
 * named "anonymous" has been saved. For name-and-password logins it compares the given password
 * with the one stored on the saved account as plain text. Nothing is persisted, so accounts last
 * only as long as this object.
 */
package com.peldaria.airdrive.ftp;

import android.util.Log;

import com.peldaria.airdrive.util.BDLog;

import java.util.HashMap;
import java.util.Set;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.AnonymousAuthentication;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;

public class AirDriveUserManager extends AbstractUserManager
{
    private final static String TAG = AirDriveUserManager.class.getSimpleName();

    /**
     * Map from user name to the saved User, holding one entry per name.
     */
    private HashMap<String, User> mUserMap;

    public AirDriveUserManager()
    {
        super();

        mUserMap = new HashMap<String, User>();
    }

    @Override
    public User getUserByName(String argUserName)
    {
        BDLog.v(TAG, "getUserByName: " + argUserName);
        // An unknown name yields null rather than an exception.
        if (!doesExist(argUserName)) {
            return null;
        }

        return mUserMap.get(argUserName);
    }

    @Override
    public String[] getAllUserNames()
    {
        if (mUserMap == null) {
            return new String[0];
        }

        Set<String> keySet = mUserMap.keySet();


        // Copies the keys into a new array, so later saves or deletes don't change an array that
        // was already returned.
        return keySet.toArray(new String[0]);
    }

    @Override
    public void delete(String argUserName) throws FtpException
    {
        if (mUserMap.containsKey(argUserName)) {
            mUserMap.remove(argUserName);
        }
    }

    public void deleteAll()
    {
        if (mUserMap != null) {
            mUserMap.clear();
        }
    }

    @Override
    public void save(User argUser) throws FtpException
    {
        BDLog.v(TAG, "save user: " + argUser.getName());
        // Saving a second user with the same name replaces the first one.
        mUserMap.put(argUser.getName(), argUser);
    }

    @Override
    public boolean doesExist(String argName)
    {
        return mUserMap.containsKey(argName);
    }

    @Override
    public User authenticate(Authentication argAuthentication)  throws AuthenticationFailedException
    {
        // check the authentication type
        if (!(argAuthentication instanceof UsernamePasswordAuthentication)) {

            // Anonymous logins skip the password check entirely.
            if (argAuthentication instanceof AnonymousAuthentication) {

                // anonymous login.

                // check if anonymous user is valid
                if(!doesExist("anonymous")) {

                    throw new AuthenticationFailedException("Authentication failed");
                }

                return getUserByName("anonymous");
            }
            else {
                // Any other authentication type throws IllegalArgumentException instead of
                // AuthenticationFailedException.
                throw new IllegalArgumentException(
                        "Authentication not supported by this user manager");
            }
        }

        // check the password
        UsernamePasswordAuthentication upauth = (UsernamePasswordAuthentication)argAuthentication;

        String userName = upauth.getUsername();
        String password = upauth.getPassword();

        if (userName == null) {

            throw new AuthenticationFailedException("Authentication failed");
        }

        // A missing password is treated as empty, so it matches only an account saved with an
        // empty password.
        if (password == null) {
            password = "";
        }

        User tmpUser = mUserMap.get(userName);
        if (tmpUser == null) {
            // user does not exist
            Log.w(TAG, "user not found: " + userName);

            throw new AuthenticationFailedException("Authentication failed");
        }


        String storedPassword = tmpUser.getPassword();
        if (storedPassword == null) {

            throw new AuthenticationFailedException("Authentication failed");
        }

        // contentEquals compares characters exactly, so case and whitespace count; for example, a
        // stored "pass" rejects "Pass".
        if (!password.contentEquals(storedPassword)) {

            throw new AuthenticationFailedException("Authentication failed");
        }

        return getUserByName(userName);
    }

    /**
     * Returns the encryptor's form of the user's password. When the user has no password, it falls
     * back to the password already stored under that name, or to the encrypted empty string when
     * the name is new.
     */
    private String getPassword(User argUser)
    {
        String name = argUser.getName();
        String password = argUser.getPassword();

        if (password != null) {
            password = getPasswordEncryptor().encrypt(password);
        }
        else {

            String blankPassword = getPasswordEncryptor().encrypt("");

            if (doesExist(name)) {
                User origUser = mUserMap.get(name);
                password = origUser.getPassword();
            }
            else {
                return blankPassword;
            }
        }

        return password;
    }
}
