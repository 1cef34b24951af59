package net.obnevex.jvmon.licgen;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Swing front-end of {@link LicenseGenerator}: a keys folder (public.key, private.key), a license
 * folder (config.json, license.bin), one button per operation and a text area showing the result
 * or the error.
 */
public class LicenseGeneratorFrame extends JFrame {

    private final LicenseGenerator generator = new LicenseGenerator();
    private final JTextField keysFolder = new JTextField(40);
    private final JTextField licenseFolder = new JTextField(40);
    private final JTextArea output = new JTextArea(16, 70);

    public LicenseGeneratorFrame() {
        super("License Generator");
        JPanel folders = new JPanel(new GridLayout(2, 1));
        folders.add(folderRow("Keys folder", keysFolder));
        folders.add(folderRow("License folder (config.json)", licenseFolder));

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(button("Create key pair", () -> {
            File keys = required(keysFolder, "keys folder");
            generator.generateCertificate(keys);
            return "Key pair written to " + new File(keys, "public.key") + " and " + new File(keys, "private.key");
        }));
        // A blank keys folder leaves the choice to the config's certificateFolder.
        buttons.add(button("Sign license", () -> {
            File license = required(licenseFolder, "license folder");
            String keys = keysFolder.getText().trim();
            generator.generateLicenseFromConfigFolder(license, keys.isEmpty() ? null : new File(keys));
            return "License written to " + new File(license, "license.bin");
        }));
        buttons.add(button("Test license", () -> generator.testLicense(required(keysFolder, "keys folder"), required(licenseFolder, "license folder"))
                ? "License is valid for this key pair"
                : "License is NOT valid for this key pair"));
        buttons.add(button("Java digest", () -> {
            File keys = required(keysFolder, "keys folder");
            File digest = new File(keys, "java-digest.j");
            generator.writeJavaDigest(generator.loadLicenseKeyPair(keys), digest);
            return "Java digest written to " + digest + "\n\n" + Files.readString(digest.toPath());
        }));

        JPanel top = new JPanel(new BorderLayout());
        top.add(folders, BorderLayout.CENTER);
        top.add(buttons, BorderLayout.SOUTH);
        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
        pack();
        setLocationRelativeTo(null);
    }

    private JPanel folderRow(String label, JTextField field) {
        JPanel row = new JPanel(new BorderLayout(5, 5));
        JLabel l = new JLabel(label);
        l.setPreferredSize(new Dimension(200, l.getPreferredSize().height));
        row.add(l, BorderLayout.WEST);
        row.add(field, BorderLayout.CENTER);
        JButton browse = new JButton("...");
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(field.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getPath());
            }
        });
        row.add(browse, BorderLayout.EAST);
        return row;
    }

    /**
     * Runs the operation and shows its result, or the innermost cause of its failure.
     */
    private JButton button(String text, Callable<String> operation) {
        JButton b = new JButton(text);
        b.addActionListener(e -> {
            try {
                output.setText(operation.call());
            } catch (Exception ex) {
                Throwable cause = ex;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                output.setText("Error: " + cause);
            }
            output.setCaretPosition(0);
        });
        return b;
    }

    private static File required(JTextField field, String name) {
        String text = field.getText().trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(name + " is not defined");
        }
        return new File(text);
    }
}
