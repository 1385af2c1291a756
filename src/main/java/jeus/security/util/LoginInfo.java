package jeus.security.util;

import jeus.security.base.DecryptionException;
import jeus.security.base.EncryptionException;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_Security_Exception;

/**
 * Contains Username and Encrypted Password pair to login. It can be used
 * internally.
 */
public class LoginInfo {
  /**
   * The encryptedUsername and Password pair. (username:password)
   */
  private String encryptedUsernamePassword;

  /**
   * Since use base64 encoding for loginInfo, encryption/decryption is not needed.
   */
  private static final String ENCRYPTION_ALGORITHM = "base64";

  /**
   * cached string representation
   */
  private volatile String loginInfoAsString;

  /**
   * LoginInfo constructor.
   *
   * @param username The username
   * @param password The password
   *
   * @throws EncryptionException It can be raised in case of EncryptionException
   */
  public LoginInfo(String username, String password) throws EncryptionException {
    encryptedUsernamePassword = EncryptionUtil.encryptPassword(ENCRYPTION_ALGORITHM, username + ":" + password);
  }

  /**
   * LoginInfo constructor.
   *
   * @param encryptedUsernamePassword The encrypted username:password pair
   */
  public LoginInfo(String encryptedUsernamePassword) {
    this.encryptedUsernamePassword = encryptedUsernamePassword;
  }

  /**
   * Returns the UsernameAndPassword instance which represents Username/Password pair.
   *
   * @see UsernameAndPassword
   *
   * @return UsernameAndPassword instance.
   *
   * @throws DecryptionException It can be raised in case of DecryptionException
   */
  public UsernameAndPassword getUsernamePassword() throws DecryptionException {
    String decryptedUserPass;
    try {
      decryptedUserPass = EncryptionUtil.decryptPassword(ENCRYPTION_ALGORITHM, encryptedUsernamePassword);
    } catch (DecryptionException e) {
      throw e;
    }

    int separate = decryptedUserPass.indexOf(":");
    if (separate > 0) {
      return new UsernameAndPassword(decryptedUserPass.substring(0, separate),
          decryptedUserPass.substring(separate + 1));
    } else {
      throw new JeusRuntimeException(ErrorMsgManager.getErrorStringMessage(
          JeusMessage_Security_Exception._119, encryptedUsernamePassword));
    }
  }

  /**
   * Gets the encrypted username password.
   *
   * @return The encrypted username password
   */
  public String getEncryptedUsernamePassword() {
    return encryptedUsernamePassword;
  }

  /**
   * Returns String representation of LoginInfo instance. <br>
   * 
   * @return String representation of LoginInfo instance.
   */
  public String toString() {
    try {
      if (loginInfoAsString == null) {
        // Try to parse
        final UsernameAndPassword usernamePassword = getUsernamePassword();
        final String password = usernamePassword.getPassword();
        final StringBuilder builder = new StringBuilder(password.length());
        for (int i = 0; i < password.length() - 1; i++) {
          builder.append('*');
        }
        if (!password.isEmpty()) {
          builder.insert(0, password.substring(0, 1));
        }
        loginInfoAsString = usernamePassword.getUsername() + ":" + builder.toString();
      }
      return loginInfoAsString;
    } catch (DecryptionException e) {
      // decoding failed, fall back to the encoded form
      return encryptedUsernamePassword;
    } catch (JeusRuntimeException e) {
      // parsing failed, fall back to the encoded form
      return encryptedUsernamePassword;
    }
  }
}
