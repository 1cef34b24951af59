/*
 * Creates RSA key pairs, builds signed license files from a JSON config with license3j, and checks
 * a written license against a public key. The config path runs from
 * generateLicenseFromConfigFolder through generateLicenseFromConfig, which reads the JSON, picks
 * the output file and key folder, and parses the expiry, into writeLicense. writeLicense signs the
 * license and then calls writeJavaDigest to emit Java byte-array source and a copy of the public
 * key next to the license. The key methods share the fixed file names private.key and public.key
 * inside one folder, which generateCertificate writes and the others read.
 */
package net.obnevex.jvmon.licgen;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.IOFormat;
import javax0.license3j.io.KeyPairReader;
import javax0.license3j.io.LicenseReader;
import javax0.license3j.io.LicenseWriter;

public class LicenseGenerator {

    public static void main(String[] args) {
        // invokeLater builds the frame on the Swing event dispatch thread, and EXIT_ON_CLOSE ends
        // the JVM when the frame is closed.
        SwingUtilities.invokeLater(() -> {
            LicenseGeneratorFrame licenseGeneratorFrame = new LicenseGeneratorFrame();
            licenseGeneratorFrame.setVisible(true);
                licenseGeneratorFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        });
    }

    /**
     * The folder serves as both config source and license target, so for folder x the config is
     * x/config.json and the license becomes x/license.bin.
     */
    public void generateLicenseFromConfigFolder(File configfolder, File certificateFolder) {
        if (!configfolder.isDirectory()) {
            throw new IllegalArgumentException("configFile is not a directory");
        }
        if (!new File(configfolder, "config.json").exists()) {
            throw new IllegalArgumentException("missing configFile " + new File(configfolder, "config.json").getAbsolutePath());
        }
        generateLicenseFromConfig(configfolder, certificateFolder, configfolder);
    }

    /**
     * Non-null arguments take precedence over the config's licenseFile and certificateFolder
     * entries, and empty config strings count as unset. A directory passed as configFile is read
     * as its config.json.
     */
    public void generateLicenseFromConfig(File configFile, File certificateFolder, File generatedLicense) {
        if (configFile == null) {
            throw new IllegalArgumentException("configFile is not defined");
        }
        if (configFile.isDirectory()) {
            configFile = new File(configFile, "config.json");
        }
        try (FileReader reader = new FileReader(configFile)) {
            Gson gson = new Gson();
            // Gson reads into a raw Map, so each value is cast to String. A JSON number would
            // arrive as a Double and fail the cast. licenseOn and expiryOn must be present, since
            // both are trimmed below.
            Map config = gson.fromJson(reader, Map.class);
            String licenseOn = (String) config.get("licenseOn");
            String expiryOn = (String) config.get("expiryOn");
            String licenseContext = (String) config.get("licenseContext");
            String confCertificateFolder = (String) config.get("certificateFolder");
            String confLicenseFile = (String) config.get("licenseFile");
            if (generatedLicense == null) {
                if (confLicenseFile != null && !confLicenseFile.isEmpty()) {
                    generatedLicense = new File(confLicenseFile);
                }
            }
            if (certificateFolder == null) {
                if (confCertificateFolder != null && !confCertificateFolder.isEmpty()) {
                    certificateFolder = new File(confCertificateFolder);
                }
            }
            if (generatedLicense == null) {
                throw new IllegalArgumentException("licenseFile is not defined");
            }
            if (certificateFolder == null) {
                throw new IllegalArgumentException("confCertificateFolder is not defined");
            }
            if (generatedLicense.isDirectory()) {
                generatedLicense = new File(generatedLicense, "license.bin");
            }
            checkValidDateOrEmpty(licenseOn);
            checkValidDateOrEmpty(expiryOn);
            // licenseOn goes in as raw text, while an empty expiryOn becomes a null expiry, which
            // writeLicense leaves unset.
            writeLicense(new LicenseInfo(
                            (String) config.get("licenseFor"),
                            licenseContext,
                            licenseOn,
                            parseDate(expiryOn)
                    ),
                    generatedLicense.getPath(), certificateFolder
            );
        } catch (IOException e) {
            // I/O failures, such as a missing config file, surface as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Blank input gives null, meaning no expiry. Otherwise the default lenient SimpleDateFormat is
     * used, so month 13 rolls into January of the next year and trailing text after a valid date
     * is ignored. An unparseable string is wrapped in a RuntimeException.
     */
    private Date parseDate(String s) {
        s = s.trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(s.trim());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only when a yyyy-MM-dd parse succeeds, so an empty string returns false.
     */
    private boolean checkValidDateOrEmpty(String s) {
        s = s.trim();
        try {
            new SimpleDateFormat("yyyy-MM-dd").parse(s.trim());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Files.write creates or truncates, so any earlier public.key and private.key in keysFolder
     * are overwritten. The folder must already exist.
     */
    public void generateCertificate(File keysFolder) {
        try {
            LicenseKeyPair keyPair;
            try {
                keyPair = LicenseKeyPair.Create.from("RSA", 2048);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalArgumentException("Algorithm RSA is not handled by the current version of this application.", e);
            }
            Files.write(new File(keysFolder, "public.key").toPath(), keyPair.getPublic());
            Files.write(new File(keysFolder, "private.key").toPath(), keyPair.getPrivate());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gson returns null for an empty file, which is turned into a default LicenseInfo.
     */
    public LicenseInfo readLicenseInfo(File file) {
        try (FileReader reader = new FileReader(file)) {
            Gson gson = new Gson();
            LicenseInfo info = gson.fromJson(reader, LicenseInfo.class);
            if (info != null) {
                return info;
            }
            return new LicenseInfo();
        } catch (IOException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Output naming: a blank name becomes "license", and ".bin" is appended when the last path
     * segment has no dot. So "out/lic" becomes "out/lic.bin", "out.d/lic" becomes "out.d/lic.bin"
     * because only getName is checked, and "a.txt" is kept.
     */
    public void writeLicense(LicenseInfo info, String licenseFileName,
                             File keysFolder
    ) {
        try {
            String privateKeyFile;
            String publicKeyFile ;
            privateKeyFile = "private.key";
            publicKeyFile = "public.key";
            if (licenseFileName == null || licenseFileName.trim().length() == 0) {
                licenseFileName = "license";
            }
            if (new File(licenseFileName).getName().indexOf('.') < 0) {
                licenseFileName += ".bin";
            }
            String licenseFile = licenseFileName;

            final License license = new License();
            // Without an expiry the license gets no expiry date at all.
            if (info.getExpiry() != null) {
                license.setExpiry(info.getExpiry());
            }
            // These three string features travel inside the signed license and are covered by the
            // signature.
            license.add(Feature.Create.stringFeature("licenseFor", info.getLicenseFor()));
            license.add(Feature.Create.stringFeature("licenseOn", info.getLicenseOn()));
            license.add(Feature.Create.stringFeature("licenseContext", info.getLicenseContext()));
            LicenseKeyPair priv = null;
            LicenseKeyPair pub = null;
            // Private and public halves are read from separate files and joined into one pair, so
            // both files must come from the same generateCertificate run.
            try (final KeyPairReader reader = new KeyPairReader(new FileInputStream(new File(keysFolder, privateKeyFile)))) {
                priv = reader.readPrivate();
            }
            try (final KeyPairReader reader = new KeyPairReader(new FileInputStream(new File(keysFolder, publicKeyFile)))) {
                pub = reader.readPublic();
            }
            final LicenseKeyPair keyPair = LicenseKeyPair.Create.from(priv.getPrivate(), pub.getPublic());
            // The license is signed with the private key over a SHA-512 digest.
            license.sign(keyPair.getPair().getPrivate(), "SHA-512");
            final LicenseWriter writer = new LicenseWriter(licenseFile);
            // BASE64 is the format testLicense expects when it reads license.bin back.
            writer.write(license, IOFormat.BASE64);

            System.out.println("License written to " + new File(licenseFile).getCanonicalPath());
            File licenseFileFile = new File(licenseFile).getAbsoluteFile();
            // the Java digest of the public key is written next to the license file
            File jlicenseFileFile = new File(licenseFileFile.getParent(), "java-digest.j").getAbsoluteFile();
            // This also drops check.key in the same directory, via the File overload of
            // writeJavaDigest.
            writeJavaDigest(keyPair, jlicenseFileFile);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the keys in the same way as writeLicense and wraps every checked failure in a
     * RuntimeException.
     */
    public LicenseKeyPair loadLicenseKeyPair(File keyFolder) {
        LicenseKeyPair priv = null;
        LicenseKeyPair pub = null;
        String privateKeyFile;
        String publicKeyFile;
        privateKeyFile = "private.key";
        publicKeyFile = "public.key";
        try {
            try (final KeyPairReader reader = new KeyPairReader(new FileInputStream(new File(keyFolder, privateKeyFile)))) {
                priv = reader.readPrivate();
            }
            try (final KeyPairReader reader = new KeyPairReader(new FileInputStream(new File(keyFolder, publicKeyFile)))) {
                pub = reader.readPublic();
            }
            return LicenseKeyPair.Create.from(priv.getPrivate(), pub.getPublic());
        } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This prints the raw public.key bytes, not a hash, through javaDef under the marker name KEY.
     */
    public void writeJavaDigest(File keyFolder, PrintStream out) {
        try {
            out.println(
                    javaDef(
                            "KEY",
                            Files.readAllBytes(new File(keyFolder, "public.key").toPath())
                    )
            );

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads license.bin from licenseFolder and returns whether its signature verifies against the
     * raw public.key bytes. The printed lines show the Base64 forms and a String hash code for
     * comparing keys by eye.
     */
    public boolean testLicense(File keyFolder, File licenseFolder) {
        try {
            byte[] key = Files.readAllBytes(new File(keyFolder, "public.key").toPath());

            System.out.println("license : " + Base64.getEncoder().encodeToString(Files.readAllBytes(new File(licenseFolder, "license.bin").toPath())));
            System.out.println("public key : " + Base64.getEncoder().encodeToString(key).hashCode() + " :: " + Base64.getEncoder().encodeToString(key));
            try (final LicenseReader reader = new LicenseReader(new File(licenseFolder, "license.bin"))) {
                final License license = reader.read(IOFormat.BASE64);
                System.out.println("license.isOK(key) : " + license.isOK(key));
                return license.isOK(key);
            } catch (Exception ex) {
                throw new IllegalArgumentException(ex);
            }
        } catch (Exception ex) {
            // Failures from the inner block arrive here as IllegalArgumentException, so callers
            // see that exception wrapped inside a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * The PrintStream is closed before check.key is written, and resolveSibling places check.key
     * in the same directory as file.
     */
    public void writeJavaDigest(LicenseKeyPair keyPair, File file) {
        try {
            try (PrintStream out = new PrintStream(new FileOutputStream(file))) {
                writeJavaDigest(keyPair, out);
            }
            byte[] key = keyPair.getPublic();
            Files.write(file.toPath().resolveSibling("check.key"), key);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Emits two Java array initializers between marker comments. The first holds the 64-byte
     * SHA-512 digest of the public key and the second holds the key bytes themselves. A trailing
     * comma before the closing brace is legal in Java array initializers.
     */
    public void writeJavaDigest(LicenseKeyPair keyPair, PrintStream out) {
        try {
            byte[] key = keyPair.getPublic();
            // Create an instance of MessageDigest for SHA-512
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // Calculate the hash (digest) of the data
            byte[] calculatedDigest = md.digest(key);
            StringBuilder javaCode = new StringBuilder(
                    "//--KEY DIGEST START\n"
                    + "byte [] digest = new byte[] {\n");
            for (int i = 0; i < calculatedDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so a byte of -1 prints as
                // FF rather than FFFFFFFF.
                int intVal = (((int) calculatedDigest[i]) & 0xFF);
                javaCode.append(String.format("(byte)0x%02X, ", intVal));
                // The break follows indices 0, 8, 16 and so on, so the first line holds one value
                // and each later line holds eight.
                if ((i % 8) == 0) {
                    javaCode.append("\n");
                }
            }
            javaCode.append("\n};\n"
                    + "//---KEY DIGEST END\n");
            javaCode.append("//--KEY START\n"
                    + "byte [] key = new byte[] {\n");
            for (int i = 0; i < key.length; i++) {
                int intVal = (((int) key[i]) & 0xFF);
                javaCode.append(String.format("(byte)0x%02X, ", intVal));
                if ((i % 8) == 0) {
                    javaCode.append("\n");
                }
            }
            javaCode.append("\n};\n//---KEY END\n");
            out.println(javaCode);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like the digest writer, but it adds a Base64 comment line of the bytes. The array variable
     * is always called digest, whatever name is passed, and the name only sets the uppercase START
     * and END markers.
     */
    private String javaDef(String name, byte[] keys) {
        StringBuilder javaCode = new StringBuilder(
                "//--" + name.toUpperCase() + " START\n"
                + "byte [] digest = new byte[] {\n"
        );
        javaCode.append("//-- " + Base64.getEncoder().encodeToString(
                keys) + "\n");
        for (int i = 0; i < keys.length; i++) {
            int intVal = (((int) keys[i]) & 0xFF);
            javaCode.append(String.format("(byte)0x%02X, ", intVal));
            if ((i % 8) == 0) {
                javaCode.append("\n");
            }
        }

        javaCode.append("\n};\n//---" + name.toUpperCase() + " END\n");
        return javaCode.toString();

    }
}
