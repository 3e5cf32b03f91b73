// Stands in for the part of the app's missing native library "native-lib" that its C stand-in
// (stubs/native-lib) hands to Java: the getValueById values that callers need in a fixed form,
// and the digests of musk and getMD6. It decodes nothing.
package nativelib;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class NativeLib {
    // The ids that Statics.initConfig passes through decryptAes.
    private static final String ENCRYPTED = ",9,10,11,12,13,35,36,50,52,53,60,61,62,63,64,100,";
    private static final Map<Integer, String> publicKeys = new HashMap<>();

    public static String getValueById(int id) throws Exception {
        // 0 and 100 are AES keys, 10 the start-up config request, 13 the API base, 35 (the purchase key), 52 and 53 RSA keys.
        String value = id == 0 || id == 100 ? String.format("v%015d", id)
                : id == 10 ? server() + "v" + id : id == 13 ? server()
                : id == 35 || id == 52 || id == 53 ? publicKey(id) : "v" + id;
        if (!ENCRYPTED.contains("," + id + ",")) {
            return value;
        }
        // Encrypted the way Statics.decryptAes reads it, under the key initConfig derives from id 0.
        return aes(value, aes(getValueById(0), getValueById(0)).substring(0, 32));
    }

    public static String getMD6(String input) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8)));
    }

    public static String musk(String value, String option, String key) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((value + option + key).getBytes(StandardCharsets.UTF_8)));
    }

    // The stand-in chat server's address, ending in "/".
    private static String server() {
        return System.getProperty("chat.server", "http://127.0.0.1:8080/");
    }

    private static synchronized String publicKey(int id) throws Exception {
        if (!publicKeys.containsKey(id)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            publicKeys.put(id, Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        }
        return publicKeys.get(id);
    }

    private static String aes(String value, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }
}
