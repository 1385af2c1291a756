package jeus.security.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import jeus.security.base.DecryptionException;
import jeus.security.base.EncryptionException;
import jeus.util.JeusRuntimeException;
import jeus.util.properties.JeusSecurityProperties;

/**
 * Encodes and decodes the passwords of the configuration, written as {ALG}value:
 * <ul>
 * <li>base64: the password's UTF-8 bytes in base64 (an encoding, not a secret);</li>
 * <li>SHA: the SHA-1 digest in hex, which cannot be decoded and is compared encoded;</li>
 * <li>AES, DES, DESede: the password encrypted with the domain's secret key of that
 * algorithm, in hex.</li>
 * </ul>
 * The secret keys are kept in the key file config/security/security.key (or the
 * jeus.security.keypath property), made on the first encryption that needs one. When a
 * master password is set at that time, the file is protected: its keys are encrypted with a
 * key derived from the master password, and the file only opens with the same master
 * password. The algorithms are taken from the provider given to {@link #init}.
 */
public final class EncryptionUtil {
    public static final String SECRET_KEY_FILE_NAME = "security.key";

    private static final Pattern EXPRESSION = Pattern.compile("\\{(\\w+)\\}(.*)");
    private static final String[] CIPHERS = { "AES", "DES", "DESede" };
    private static final String SALT = "salt";
    private static final String CHECK = "check";

    private static String secretKeyPath;
    private static Provider provider;
    private static String masterPassword;
    private static final Map<String, SecretKey> keys = new HashMap<String, SecretKey>();
    private static BufferedReader stdin;

    private EncryptionUtil() {
    }

    /**
     * Sets the key file of the domain's security directory and the provider of the algorithms,
     * and forgets the master password and the keys read before.
     */
    public static synchronized void init(String securityDirPath, Provider jceProvider) {
        secretKeyPath = JeusSecurityProperties.SECRET_KEY_PATH != null ? JeusSecurityProperties.SECRET_KEY_PATH
                : securityDirPath + File.separator + SECRET_KEY_FILE_NAME;
        provider = jceProvider;
        masterPassword = null;
        keys.clear();
    }

    public static String getSecretKeyPath() {
        return secretKeyPath;
    }

    /**
     * Whether the key file is protected by a master password.
     */
    public static synchronized boolean isProtected() {
        try {
            return readKeyFile().getProperty(CHECK) != null;
        } catch (IOException e) {
            throw new JeusRuntimeException("The secret key file " + secretKeyPath + " cannot be read.", e);
        }
    }

    /**
     * Whether the master password opens the key file; always true for a file that is not
     * protected.
     */
    public static synchronized boolean masterPasswordValidation(String master) {
        try {
            Properties file = readKeyFile();
            return file.getProperty(CHECK) == null
                    || (master != null && Arrays.equals(check(file, master), fromHex(file.getProperty(CHECK))));
        } catch (Exception e) {
            throw new JeusRuntimeException("The secret key file " + secretKeyPath + " cannot be read.", e);
        }
    }

    public static synchronized void setMasterPassword(String master) {
        masterPassword = master;
        keys.clear();
    }

    /**
     * Sets the master password from the form {@link #getPasswordForSecretKey()} gives.
     */
    public static void setMasterPasswordEncoded(String encoded) {
        setMasterPassword(new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8));
    }

    /**
     * The master password in base64, as it is handed to a server process, or null if none is
     * set.
     */
    public static synchronized String getPasswordForSecretKey() {
        return masterPassword == null ? null : Base64.getEncoder().encodeToString(masterPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Asks for the master password on the console (or standard input) until one opens the key
     * file, three times at most, and sets it.
     */
    public static void inputMasterPassword(PrintStream out, PrintStream err) {
        for (int i = 0; i < 3; i++) {
            out.print("Enter the master password: ");
            out.flush();
            String master = readLine();
            if (master == null) {
                break;
            }
            if (masterPasswordValidation(master)) {
                setMasterPassword(master);
                return;
            }
            err.println("The master password is incorrect.");
        }
        throw new JeusRuntimeException("No correct master password was given for " + secretKeyPath + ".");
    }

    private static synchronized String readLine() {
        Console console = System.console();
        if (console != null) {
            char[] chars = console.readPassword();
            return chars == null ? null : new String(chars);
        }
        try {
            if (stdin == null) {
                stdin = new BufferedReader(new InputStreamReader(System.in));
            }
            return stdin.readLine();
        } catch (IOException e) {
            throw new JeusRuntimeException("The master password cannot be read.", e);
        }
    }

    /**
     * Reads every secret key of the key file now, so that a wrong or missing master password
     * shows at boot.
     */
    public static synchronized void cacheEncryptionInfo() {
        try {
            Properties file = readKeyFile();
            for (String algorithm : CIPHERS) {
                if (file.getProperty(algorithm) != null) {
                    secretKey(algorithm);
                }
            }
        } catch (Exception e) {
            throw new JeusRuntimeException("The secret keys of " + secretKeyPath + " cannot be used: " + e.getMessage(), e);
        }
    }

    public static boolean checkAlgorithm(String algorithm) {
        return algorithm.equalsIgnoreCase("base64") || algorithm.equalsIgnoreCase("SHA") || cipherName(algorithm) != null;
    }

    public static String encryptPassword(String algorithm, String password) throws EncryptionException {
        try {
            byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
            if (algorithm.equalsIgnoreCase("base64")) {
                return Base64.getEncoder().encodeToString(bytes);
            } else if (algorithm.equalsIgnoreCase("SHA")) {
                return toHex(digest().digest(bytes));
            }
            Cipher cipher = cipher(checkedCipherName(algorithm));
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(cipherName(algorithm)));
            return toHex(cipher.doFinal(bytes));
        } catch (Exception e) {
            throw new EncryptionException("Encoding a password with " + algorithm + " failed: " + e.getMessage(), e);
        }
    }

    public static String decryptPassword(String algorithm, String password) throws DecryptionException {
        try {
            if (algorithm.equalsIgnoreCase("base64")) {
                return new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
            } else if (algorithm.equalsIgnoreCase("SHA")) {
                throw new GeneralSecurityException("a SHA digest cannot be decoded");
            }
            Cipher cipher = cipher(checkedCipherName(algorithm));
            cipher.init(Cipher.DECRYPT_MODE, secretKey(cipherName(algorithm)));
            return new String(cipher.doFinal(fromHex(password)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DecryptionException("Decoding a password with " + algorithm + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decodes a {ALG}value expression; a value without an algorithm is returned as it is.
     */
    public static String decryptPassword(String expression) throws DecryptionException {
        if (expression == null) {
            return null;
        }
        Matcher matcher = EXPRESSION.matcher(expression);
        return matcher.matches() ? decryptPassword(matcher.group(1), matcher.group(2)) : expression;
    }

    private static String cipherName(String algorithm) {
        for (String name : CIPHERS) {
            if (name.equalsIgnoreCase(algorithm)) {
                return name;
            }
        }
        return null;
    }

    private static String checkedCipherName(String algorithm) throws GeneralSecurityException {
        if (cipherName(algorithm) == null) {
            throw new GeneralSecurityException("unsupported algorithm " + algorithm);
        }
        return cipherName(algorithm) + "/ECB/PKCS5Padding";
    }

    /**
     * The secret key of the algorithm from the key file; a missing one is made and saved.
     */
    private static synchronized SecretKey secretKey(String algorithm) throws GeneralSecurityException, IOException {
        SecretKey key = keys.get(algorithm);
        if (key != null) {
            return key;
        }
        Properties file = readKeyFile();
        String stored = file.getProperty(algorithm);
        if (stored != null) {
            key = new SecretKeySpec(masterCipher(file, Cipher.DECRYPT_MODE, fromHex(stored)), algorithm);
        } else {
            if (file.isEmpty() && masterPassword != null) {
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                file.setProperty(SALT, toHex(salt));
                file.setProperty(CHECK, toHex(check(file, masterPassword)));
            }
            KeyGenerator generator = provider == null ? KeyGenerator.getInstance(algorithm)
                    : KeyGenerator.getInstance(algorithm, provider);
            key = generator.generateKey();
            file.setProperty(algorithm, toHex(masterCipher(file, Cipher.ENCRYPT_MODE, key.getEncoded())));
            writeKeyFile(file);
        }
        keys.put(algorithm, key);
        return key;
    }

    /**
     * Encrypts or decrypts a key with the master key of a protected file; an unprotected
     * file keeps its keys as they are.
     */
    private static byte[] masterCipher(Properties file, int mode, byte[] bytes) throws GeneralSecurityException {
        if (file.getProperty(CHECK) == null) {
            return bytes;
        }
        if (masterPassword == null || !Arrays.equals(check(file, masterPassword), fromHex(file.getProperty(CHECK)))) {
            throw new GeneralSecurityException("the master password is missing or wrong");
        }
        Cipher cipher = cipher("AES/ECB/PKCS5Padding");
        cipher.init(mode, masterKey(file, masterPassword));
        return cipher.doFinal(bytes);
    }

    private static SecretKey masterKey(Properties file, String master) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(master.toCharArray(), fromHex(file.getProperty(SALT)), 10000, 128);
        SecretKeyFactory factory = provider == null ? SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                : SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", provider);
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    private static byte[] check(Properties file, String master) throws GeneralSecurityException {
        Mac mac = provider == null ? Mac.getInstance("HmacSHA256") : Mac.getInstance("HmacSHA256", provider);
        mac.init(masterKey(file, master));
        return mac.doFinal(SECRET_KEY_FILE_NAME.getBytes(StandardCharsets.UTF_8));
    }

    private static Cipher cipher(String transformation) throws GeneralSecurityException {
        return provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
    }

    private static MessageDigest digest() throws GeneralSecurityException {
        return provider == null ? MessageDigest.getInstance("SHA") : MessageDigest.getInstance("SHA", provider);
    }

    private static Properties readKeyFile() throws IOException {
        Properties file = new Properties();
        if (secretKeyPath != null && new File(secretKeyPath).exists()) {
            InputStream in = new FileInputStream(secretKeyPath);
            try {
                file.load(in);
            } finally {
                in.close();
            }
        }
        return file;
    }

    private static void writeKeyFile(Properties file) throws IOException {
        if (secretKeyPath == null) {
            throw new IOException("EncryptionUtil.init has not been called.");
        }
        File keyFile = new File(secretKeyPath);
        if (keyFile.getParentFile() != null) {
            keyFile.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(keyFile);
        try {
            file.store(out, "secret keys");
        } finally {
            out.close();
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
