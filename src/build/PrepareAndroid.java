// Build step for Maven: puts the AARs' classes on the class path, runs Debian's aapt over the app's
// and the libraries' resources (writing the library R classes) and writes Robolectric's
// test_config.properties. Run as: java src/build/PrepareAndroid.java main|test <basedir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[1]).toAbsolutePath();
        target = base.resolve("target");
        if (args[0].equals("main")) prepareMain(); else prepareTest();
    }

    static List<Path> aars(String dir) throws IOException {
        Path d = target.resolve("aars").resolve(dir);
        if (!Files.isDirectory(d)) return List.of();
        try (var s = Files.list(d)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
    }

    static void prepareMain() throws Exception {
        Path classes = target.resolve("classes"), resRoot = target.resolve("aar-res");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", writeTestManifest().toString(),
            "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars("main")) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name);
            deleteTree(res);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) data = fixValues(new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) { cmd.add("-S"); cmd.add(res.resolve("res").toString()); }
        }
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        packages.remove("de.talsadex.tvplayer");
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString(),
            "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The committed R.java is the app's R; aapt's copy of it is dropped.
        Files.deleteIfExists(gen.resolve("de/talsadex/tvplayer/R.java"));
        try (var s = Files.walk(gen)) {
            for (Path r : s.filter(f -> f.getFileName().toString().equals("R.java")).toList()) {
                String src = Files.readString(r);
                Matcher m = Pattern.compile("(\\s*public static final int ColorStateListItem_lStar=\\d+;)").matcher(src);
                if (m.find() && !src.contains("ColorStateListItem_android_lStar"))
                    Files.writeString(r, src.replace(m.group(1), m.group(1)
                        + "\n        public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;"));
            }
        }
        writeTestConfig();
    }

    static void prepareTest() throws Exception {
        Set<String> main = new HashSet<>();
        for (Path p : aars("main")) main.add(p.getFileName().toString());
        Path out = target.resolve("test-classes");
        for (Path aar : aars("all")) {
            if (main.contains(aar.getFileName().toString())) continue;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) unjar(zip.getInputStream(e), out);
                }
            }
        }
        writeTestConfig();
    }

    /** aapt2-only forms that aapt1 rejects. */
    static String fixValues(String xml) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        return xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    /** The app's manifest with the host activity that compose tests need; Robolectric reads the one inside resources.ap_. */
    static Path writeTestManifest() throws IOException {
        Path manifest = target.resolve("test-manifest/AndroidManifest.xml");
        Files.createDirectories(manifest.getParent());
        Files.writeString(manifest, Files.readString(base.resolve("src/main/AndroidManifest.xml")).replace("</application>",
            "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\" />\n    </application>"));
        return manifest;
    }

    /** Robolectric reads the manifest and the resources here. */
    static void writeTestConfig() throws IOException {
        Path manifestDir = target.resolve("test-manifest");
        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifestDir.resolve("AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_merged_assets=" + assets + "\n"
            + "android_custom_package=de.talsadex.tvplayer\n");
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.startsWith("META-INF/") && (n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith("MANIFEST.MF"))) continue;
            Path out = dest.resolve(n).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f); }
    }
}
