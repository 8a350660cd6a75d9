/*
 * Reads the whole encrypted file, takes its first IV_LENGTH bytes as the GCM IV, decrypts and
 * checks the rest under KEY, and writes the plain bytes to a .tmp path beside it. Any failure
 * becomes a false result plus a message appended to the caller's buffer, not an exception.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.ProviderException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Decrypts a downloaded update file NAME.enc into NAME.tmp beside it.
// NAME.enc holds a random IV of IV_LENGTH bytes, then the content encrypted with AES/GCM under KEY.
public class FileDecryptor {
	static final String CIPHER = "AES/GCM/NoPadding";
	static final SecretKeySpec KEY = new SecretKeySpec(new byte[] { 27, -27, 42, 125, -80, 106, 82, -119, 124, -95, 76, 125, -124, 79, 123, -101 }, "AES");
	static final int IV_LENGTH = 12;
	static final int TAG_BITS = 128;

	public static boolean decrypt(String localname, StringBuffer error_message) {
		// Only a final .enc is removed, so "dir/Notes.txt.enc" becomes "dir/Notes.txt.tmp".
		Path destination = Paths.get(localname.replaceAll("\\.enc$", "") + ".tmp");
		try {
			byte data[] = Files.readAllBytes(Paths.get(localname));
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// GCM checks the tag before giving any output, so a file not encrypted under KEY
			// throws here and nothing is written.
			Files.write(destination, cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
			return true;
		}
		catch (IOException | GeneralSecurityException | IllegalArgumentException | ProviderException ex) {
			error_message.append("Cannot decrypt " + localname + ": " + ex.toString());
			return false;
		}
	}
}
