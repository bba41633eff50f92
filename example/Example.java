/*
 * Runs each utility once, end to end, and prints the results. It derives an AES key from a seed,
 * encrypts text to Base64 and decrypts it back, and prints an MD5 hex digest. It then writes a
 * file into a temporary folder tree, zips that tree, unzips it into another folder and reads the
 * file back.
 */
import com.quadetra.cmpt.utils.AESUtils;
import com.quadetra.cmpt.utils.MD5Utils;
import com.quadetra.cmpt.utils.ZipUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Calls the built library as a caller would; run it with
 * java -cp target/classes example/Example.java
 */
public class Example {
    public static void main(String[] args) throws Exception {
        byte[] key = AESUtils.generateKey("example seed".getBytes());
        String secret = AESUtils.encryptBase64(key, "hello, library".getBytes());
        System.out.println("AES Base64: " + secret);
        System.out.println("decrypted:  " + new String(AESUtils.decryptBase64(secret, key)));

        System.out.println("MD5(abc):   " + MD5Utils.md5WithString("abc"));

        Path dir = Files.createTempDirectory("example");
        Path src = Files.createDirectories(dir.resolve("src/docs"));
        Files.write(src.resolve("note.txt"), "zipped text".getBytes());
        String zip = dir.resolve("out.zip").toString();
        // Only the src folder is zipped, and the read below expects entries stored relative to it,
        // so the file comes back at back/docs/note.txt.
        System.out.println("zip:        " + ZipUtils.zip(dir.resolve("src").toString(), zip));
        System.out.println("unZip:      " + ZipUtils.unZip(zip, dir.resolve("back").toString()));
        File back = dir.resolve("back/docs/note.txt").toFile();
        System.out.println("read back:  " + new String(Files.readAllBytes(back.toPath())));
    }
}
