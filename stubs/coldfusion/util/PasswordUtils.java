// Stand-in for the host's class: publishes the host's seed to its observers and decrypts stored passwords with it.
package coldfusion.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtils extends Observable {
    private static final PasswordUtils instance = new PasswordUtils();

    private String seed;

    public static PasswordUtils getInstance() {
        return instance;
    }

    /** The host hands its seed to every observer. */
    public synchronized void publishSeed(String seed) {
        this.seed = seed;
        setChanged();
        notifyObservers(seed);
    }

    /** An observer added after the seed was published gets it at once. */
    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        if (seed != null) {
            o.update(this, seed);
        }
    }

    /** AES with the key taken from the seed's SHA-256; the encrypted text is Base64. */
    public static String decryptPassword(String encrypted, String seed) {
        if (seed == null) {
            throw new IllegalStateException("No seed has been published to decrypt the password");
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("The password cannot be decrypted", e);
        }
    }
}
