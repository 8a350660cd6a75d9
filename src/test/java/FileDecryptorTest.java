/*
 * Checks that decrypt returns false, with the file name in its message, both for a missing file
 * and for plain text, and that the plain case writes no .tmp file.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDecryptorTest {
	@Test
	void refusesMissingAndPlainFiles(@TempDir Path folder) throws Exception {
		StringBuffer error_message = new StringBuffer();
		assertFalse(FileDecryptor.decrypt(folder.resolve("Missing.txt.enc").toString(), error_message));
		assertTrue(error_message.toString().contains("Missing.txt.enc"));

		Path plain = Files.writeString(folder.resolve("Plain.txt.enc"), "not encrypted");
		// The buffer is emptied so that the second check cannot pass on the first message.
		error_message.setLength(0);
		assertFalse(FileDecryptor.decrypt(plain.toString(), error_message));
		assertTrue(error_message.toString().contains("Plain.txt.enc"));
		assertFalse(Files.exists(folder.resolve("Plain.txt.tmp")));
	}
}
