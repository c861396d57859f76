/*
 * Encrypts text to a Base64 string and back. encryptAndEncode draws a fresh random 16-byte IV on
 * each call and puts it in front of the cipher text, so the same input gives different output each
 * time. decodeAndDecrypt splits the first 16 decoded bytes off as the IV. Both methods use the
 * same key and transformation, so each is the other's inverse.
 */
package net.talrolor.panic.button.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The token encoding of the server protocol: AES (CBC, PKCS5 padding) with the app's key,
 * a random IV in front of the cipher text, then Base64.
 */
public class AESBase64Wrapper {

    private static final byte[] KEY = "tR7pQ2xW9mLk4vB1".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public String encryptAndEncode(String plainJson) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainJson.getBytes(StandardCharsets.UTF_8));
            // Layout is the 16 IV bytes, then the cipher text: 20 bytes of JSON pad to 32, giving
            // 48 bytes in all, or 64 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // NO_WRAP keeps the result on one line, with no line breaks inside the token.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Every failure becomes an unchecked exception here, whereas decodeAndDecrypt declares
            // its exceptions instead.
            throw new IllegalStateException(e);
        }
    }

    public String decodeAndDecrypt(String encoded) throws Exception {
        // Surrounding whitespace is trimmed before decoding, so a token followed by a newline
        // still decodes.
        byte[] in = Base64.decode(encoded.trim(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(in, 0, 16)));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
