/*
 * Holds a password in its stored form, its algorithm name and, where it can be recovered, its
 * plain text. The two-argument constructor derives the plain text from the algorithm.
 * createPassword parses the braced prefix form into that constructor. implies uses both sides'
 * algorithms to choose between comparing hashes and comparing plain text.
 */
package jeus.security.resource;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jeus.security.base.DecryptionException;
import jeus.security.base.EncryptionException;
import jeus.security.util.EncryptionUtil;
import jeus.security.util.LoggerUtil;
import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage_Security;
import jeus.util.message.JeusMessage_Security_Exception;

/**
 * This object keeps both of the encrytped password and the plain password.
 *
 * @see DefaultPasswordFactory
 * @see EncryptionUtil
 */
public class Password implements Serializable {
   
   static final long serialVersionUID = -4429278291333984214L;
   
   /**
    * true format - {algorithm_name}password 
    */
   static final Pattern pattern = Pattern.compile("(\\{([\\w]*)\\})?([\\w+/=]+)");
   private String algorithm;
   private String password; //encrypted with a specific algorithm or SHA
   private String plainPassword; //decrypted

   public static Password createPassword(String expression) throws IllegalArgumentException {
      Matcher matcher = pattern.matcher(expression);
      // Group 2 is the name inside the braces and is null when they are absent; group 3 is the
      // rest. For example, {SHA}abc= gives algorithm SHA and password abc=, while abc gives a null
      // algorithm. The whole text must match, so any character other than word characters, +, /
      // and = is rejected.
      if(matcher.matches() && matcher.groupCount() >= 3) {
         String algorithm = matcher.group(2);
         String password = matcher.group(3);
         // A missing algorithm is accepted; only a named one must pass
         // EncryptionUtil.checkAlgorithm.
         if(algorithm != null && !EncryptionUtil.checkAlgorithm(algorithm)) {
            throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._100, algorithm));
         }
         return new Password(algorithm, password);
      }
      throw new IllegalArgumentException(ErrorMsgManager.getErrorStringMessage(JeusMessage_Security_Exception._99, expression));
   }
  
   public Password(String password) {
      this.password = password;
      this.plainPassword = password;
   }
   
   public Password(String algorithmName, String password) {
      this.algorithm = algorithmName;
      this.password = password;

      if(algorithmName == null) {
         this.plainPassword = password; //no need to decrypt
      } else if(!algorithmName.equalsIgnoreCase("SHA")) {
         try {
            this.plainPassword = EncryptionUtil.decryptPassword(algorithmName, password);
         } catch(DecryptionException e) {
            // why this exception thrown for detail information
            if(LoggerUtil.logger.isLoggable(JeusMessage_Security._87_LEVEL)) {
               LoggerUtil.logger.log(JeusMessage_Security._87_LEVEL, JeusMessage_Security._87, password, e);
            }
            // A failed decryption leaves the plain text unknown, the same state as SHA.
            this.plainPassword = null;
         }
      }
   }
   
   public String getPassword() {
      return password;
   }
   
   public String getPlainPassword() {
      return plainPassword;
   }
   
   public String getAlgorithm() {
      return algorithm;
   }

   /**
    * Only the name changes; plainPassword is not recomputed, yet implies chooses its comparison by
    * the new name.
    */
   public void setAlgorithm(String algorithmName) {
      this.algorithm = algorithmName;
   }

   public boolean equals(Object another) {
      if(another == null || !(another instanceof Password)) {
         return false; 
      }
      
      Password pw = (Password)another;
      // Equality and hashCode look only at the stored form, not at the algorithm or plain text.
      if(pw.getPassword() == null || password == null) {
         return false;
      } else {
         return password.equals(pw.getPassword());
      }
   }

   public int hashCode() {
      if(password == null) {
         return 0;
      } else {
         return password.hashCode();
      }
   }
   
   public boolean implies(Password password) {
      String thisPassword = this.password;
      String thisPlainPassword = this.plainPassword;
      String thisAlgorithm = this.algorithm;
      
      try {
         // Both SHA: the hashes are compared directly. Only this side SHA: the other's plain text
         // is hashed with this algorithm and compared with this hash.
         if(thisAlgorithm != null && thisAlgorithm.equalsIgnoreCase("SHA")) {
            if(password.getAlgorithm() != null && password.getAlgorithm().equalsIgnoreCase("SHA")) {
               return thisPassword.equals(password.getPassword());
            } else {
               return thisPassword.equals(EncryptionUtil.encryptPassword(thisAlgorithm, password.getPlainPassword()));
            }
         } else {
            // Only the other side SHA: this plain text is hashed with its algorithm. Neither SHA:
            // the plain texts are compared.
            if(password.getAlgorithm() != null && password.getAlgorithm().equalsIgnoreCase("SHA")) {
               return EncryptionUtil.encryptPassword(password.getAlgorithm(), thisPlainPassword)
                                    .equals(password.getPassword());
            } else {
               return thisPlainPassword.equals(password.getPlainPassword());
            }
         }
      } catch (EncryptionException e) {
         // An encryption failure is logged and counts as no match.
         if(LoggerUtil.logger.isLoggable(JeusMessage_Security._86_LEVEL)) {
            LoggerUtil.logger.log(JeusMessage_Security._86_LEVEL, JeusMessage_Security._86);
         }
      }

      return false;
   }

   public String toString() {
      return "{algorithm=" + algorithm + ", password=" + password + "}";
   }
}
