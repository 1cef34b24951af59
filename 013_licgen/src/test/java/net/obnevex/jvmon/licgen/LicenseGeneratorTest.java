package net.obnevex.jvmon.licgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.ParseException;

import javax0.license3j.License;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.LicenseReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseGeneratorTest {

    @TempDir
    Path dir;

    private final LicenseGenerator generator = new LicenseGenerator();

    private File keyPair(String name) throws IOException {
        File keys = Files.createDirectories(dir.resolve(name)).toFile();
        generator.generateCertificate(keys);
        return keys;
    }

    private File licenseFolder(String expiryOn, String extra) throws IOException {
        Path folder = Files.createDirectories(dir.resolve("license"));
        Files.writeString(folder.resolve("config.json"), "{\"licenseFor\":\"ACME\",\"licenseOn\":\"2024-01-01\","
                + "\"expiryOn\":\"" + expiryOn + "\",\"licenseContext\":\"test\"" + extra + "}");
        return folder.toFile();
    }

    @Test
    void signedLicenseIsValidOnlyForItsOwnKeyPair() throws Exception {
        File keys = keyPair("keys");
        File license = licenseFolder("2099-12-31", "");
        generator.generateLicenseFromConfigFolder(license, keys);

        try (LicenseReader reader = new LicenseReader(new File(license, "license.bin"))) {
            License read = reader.read(IOFormat.BASE64);
            assertEquals("ACME", read.get("licenseFor").getString());
            assertFalse(read.isExpired());
        }
        assertTrue(generator.testLicense(keys, license));
        assertFalse(generator.testLicense(keyPair("other"), license));
    }

    @Test
    void configNamesKeysFolderAndLicenseFileWhenArgumentsAreNull() throws Exception {
        File keys = keyPair("keys");
        File out = dir.resolve("out/lic").toFile();
        out.getParentFile().mkdirs();
        File config = new File(licenseFolder("", ",\"certificateFolder\":\"" + keys.getPath()
                + "\",\"licenseFile\":\"" + out.getPath() + "\""), "config.json");
        generator.generateLicenseFromConfig(config, null, null);

        assertTrue(new File(out.getPath() + ".bin").isFile());
    }

    @Test
    void badExpiryOnIsRefused() throws Exception {
        File keys = keyPair("keys");
        File license = licenseFolder("31/12/2099", "");
        RuntimeException ex = assertThrows(RuntimeException.class, () -> generator.generateLicenseFromConfigFolder(license, keys));
        assertInstanceOf(ParseException.class, ex.getCause());
        assertFalse(new File(license, "license.bin").exists());
    }

    @Test
    void javaDigestHoldsSha512AndKeyOfPublicKey() throws Exception {
        File keys = keyPair("keys");
        File digest = new File(keys, "java-digest.j");
        generator.writeJavaDigest(generator.loadLicenseKeyPair(keys), digest);

        byte[] publicKey = Files.readAllBytes(new File(keys, "public.key").toPath());
        byte[] sha = MessageDigest.getInstance("SHA-512").digest(publicKey);
        String source = Files.readString(digest.toPath());
        assertTrue(source.startsWith("//--KEY DIGEST START\nbyte [] digest = new byte[] {\n"
                + String.format("(byte)0x%02X, \n(byte)0x%02X, ", sha[0] & 0xFF, sha[1] & 0xFF)), source);
        assertTrue(source.contains("//--KEY START\nbyte [] key = new byte[] {\n" + String.format("(byte)0x%02X, ", publicKey[0] & 0xFF)));
        assertArrayEquals(publicKey, Files.readAllBytes(new File(keys, "check.key").toPath()));
    }
}
