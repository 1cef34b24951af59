// Stand-in for the outside nuts library (not the real library): artifact id (group:artifact#version) of the jar that holds a class.
package net.obnevex.nuts.artifact;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.obnevex.nuts.util.NOptional;

public final class NId {
    private final String groupId;
    private final String artifactId;
    private final NVersion version;

    private NId(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = NVersion.of(version);
    }

    /**
     * The id of the jar (or folder) holding the class: group and artifact from its META-INF/maven/../pom.properties
     * (the one whose groupId fits the class package and whose artifactId fits the jar name best), or, for a build
     * output folder, from the module pom.xml; version from the Implementation-Version of the class package, else
     * from that same source. Empty when none is there.
     */
    public static NOptional<NId> getForClass(Class<?> cls) {
        List<Properties> poms = new ArrayList<>();
        String location = null;
        CodeSource cs = cls.getProtectionDomain().getCodeSource();
        if (cs != null && cs.getLocation() != null) {
            try {
                Path p = Paths.get(cs.getLocation().toURI());
                location = p.getFileName() == null ? "" : p.getFileName().toString();
                poms = Files.isDirectory(p) ? readFolder(p) : readJar(p.toFile());
                if (poms.isEmpty() && Files.isDirectory(p)) {
                    poms = readBuildPom(p);
                }
            } catch (IOException | URISyntaxException | RuntimeException ex) {
                // no readable code source: fall back to the manifest
            }
        }
        String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName();
        Properties best = null;
        int bestScore = -1;
        for (Properties p : poms) {
            String g = p.getProperty("groupId", "");
            String a = p.getProperty("artifactId", "");
            int score = (pkg.startsWith(g) ? g.length() * 2 : 0) + (location != null && location.startsWith(a + "-") ? 1 : 0);
            if (p.getProperty("version") != null && score > bestScore) {
                best = p;
                bestScore = score;
            }
        }
        String implVersion = cls.getPackage() == null ? null : cls.getPackage().getImplementationVersion();
        if (best != null && bestScore > 0) {
            return NOptional.of(new NId(best.getProperty("groupId"), best.getProperty("artifactId"),
                    implVersion != null ? implVersion : best.getProperty("version")));
        }
        if (implVersion != null) {
            String title = cls.getPackage().getImplementationTitle();
            return NOptional.of(new NId(pkg, title == null ? cls.getSimpleName() : title, implVersion));
        }
        return NOptional.ofNamedEmpty("artifact id of " + cls.getName());
    }

    private static List<Properties> readJar(File file) throws IOException {
        List<Properties> r = new ArrayList<>();
        try (JarFile jar = new JarFile(file)) {
            Enumeration<JarEntry> e = jar.entries();
            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                if (je.getName().startsWith("META-INF/maven/") && je.getName().endsWith("/pom.properties")) {
                    try (InputStream in = jar.getInputStream(je)) {
                        Properties p = new Properties();
                        p.load(in);
                        r.add(p);
                    }
                }
            }
        }
        return r;
    }

    private static List<Properties> readFolder(Path folder) throws IOException {
        List<Properties> r = new ArrayList<>();
        Path maven = folder.resolve("META-INF/maven");
        if (Files.isDirectory(maven)) {
            List<Path> files;
            try (Stream<Path> s = Files.walk(maven)) {
                files = s.filter(x -> x.getFileName().toString().equals("pom.properties")).collect(Collectors.toList());
            }
            for (Path f : files) {
                try (InputStream in = Files.newInputStream(f)) {
                    Properties p = new Properties();
                    p.load(in);
                    r.add(p);
                }
            }
        }
        return r;
    }

    /** For a build output folder (module/target/classes), the id in the module pom.xml (parent values as defaults). */
    private static List<Properties> readBuildPom(Path classes) {
        List<Properties> r = new ArrayList<>();
        Path module = classes.toAbsolutePath().getParent() == null ? null : classes.toAbsolutePath().getParent().getParent();
        if (module != null && Files.isRegularFile(module.resolve("pom.xml"))) {
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element project = f.newDocumentBuilder().parse(module.resolve("pom.xml").toFile()).getDocumentElement();
                Element parent = child(project, "parent");
                Properties p = new Properties();
                for (String k : new String[]{"groupId", "artifactId", "version"}) {
                    Element v = child(project, k);
                    if (v == null && parent != null) {
                        v = child(parent, k);
                    }
                    if (v != null) {
                        p.setProperty(k, v.getTextContent().trim());
                    }
                }
                r.add(p);
            } catch (Exception ex) {
                // unreadable pom: no id
            }
        }
        return r;
    }

    private static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    public NVersion version() {
        return version;
    }

    @Override
    public String toString() {
        return groupId + ":" + artifactId + (version.isBlank() ? "" : "#" + version);
    }
}
