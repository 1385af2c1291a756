/*
 * Keeps a password, and optionally the name of the algorithm that encrypted it, as entries of a
 * Properties table, and turns them into a Password credential on request. The two-argument
 * constructor encrypts the plain text through EncryptionUtil before storing it. getCredential
 * passes the stored value and algorithm to the Password constructor, which decrypts it unless
 * there is no algorithm or it is SHA.
 */
package jeus.security.resource;

import java.util.Properties;

import jeus.security.base.CredentialFactory;
import jeus.security.base.CredentialFactoryException;
import jeus.security.base.EncryptionException;
import jeus.security.util.EncryptionUtil;
import jeus.security.util.LoggerUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Security_Exception;

/**
 * A CredentialFactory implementation based on default password phase. 
 *
 * @see Password
 * @see EncryptionUtil
 */
public class DefaultPasswordFactory extends Properties implements CredentialFactory {
   
   public static final String PASSWORD_PROPERTY_KEY = "password";
   public static final String ALGORITHM_PROPERTY_KEY = "algorithm";
   
   public DefaultPasswordFactory() {
   }

   /**
    * Stores the value as given with no algorithm entry, so the resulting Password treats it as
    * plain text; Properties rejects a null value.
    */
   public DefaultPasswordFactory(String password) {
      setProperty(PASSWORD_PROPERTY_KEY, password);
   }
   
   public DefaultPasswordFactory(String algorithm, String password) {
      setProperty(ALGORITHM_PROPERTY_KEY, algorithm);
      try {
         // The password entry is written only after encryption succeeds, so on failure the
         // algorithm entry stays but no password does.
         setProperty(PASSWORD_PROPERTY_KEY, EncryptionUtil.encryptPassword(algorithm, password));
      } catch (EncryptionException e) {
         // why this exception thrown for detail information
         if(LoggerUtil.logger.isLoggable(JeusMessage_Security._68_LEVEL)) {
            LoggerUtil.logger.log(JeusMessage_Security._68_LEVEL, "[ERROR] Encryption failed.", e);
         }
         // Makes sure no password entry survives a failed encryption, so a later getCredential
         // throws CredentialFactoryException instead of building a Password.
         remove(PASSWORD_PROPERTY_KEY);
      }
   }
   
   public String getPassword() {
      return getProperty(PASSWORD_PROPERTY_KEY);
   }

   public String getAlgorithm() {
      return getProperty(ALGORITHM_PROPERTY_KEY);
   }
   
   public boolean equals(Object another) {
      if(another == null || !(another instanceof DefaultPasswordFactory)) {
         return false;
      }
      
      if(this == another) {
         return true;
      }

      // Compares the stored entries, so two factories with the same algorithm name and the same
      // encrypted text are equal.
      return super.equals(another);
   }

   public int hashCode() {
      return super.hashCode();
   }

   /**
    * return password instance which contains decryptable password.
    *
    * @see Password
    * @see EncryptionUtil#decryptPassword(String, String)
    * @throws CredentialFactoryException if this passwordFactory doesn't have password.
    */
   public Object getCredential() throws CredentialFactoryException {
      String password = getPassword();
      // Null both when no password was ever set and when encryption failed in the two-argument
      // constructor.
      if(password == null) {
         throw new CredentialFactoryException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._92));
      }
      return new Password(getAlgorithm(), password);
   }

   public boolean isPublicCredential() {
      return false;
   }
}
