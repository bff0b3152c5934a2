/*
 * Unpacks the AARs named in the build directory's aars.txt, then builds a single aapt command from
 * what it found. For each AAR, its jars are extracted into the shared classes directory, its res
 * folder (if any) is rewritten and added as a resource source, and its manifest package is
 * collected. aapt then writes R sources and the resource package, and any Manifest.java it
 * generated for the app package is deleted. A nonzero aapt exit fails the step with an exception.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin with the JDK's single-file launcher): unpacks every AAR
 * listed in target/aars.txt, puts its classes.jar and libs/*.jar into target/classes, and runs
 * aapt once over the app's and the libraries' resources to write R for every package and
 * target/resources.ap_ for Robolectric.
 * Arguments: the build directory, the framework-res.apk aapt links against.
 */
public class PrepareAndroid {
    private static final String APP_PACKAGE = "com.gardevik.cloudt.countapp";

    public static void main(String[] args) throws Exception {
        // args[0] is the build directory and args[1] the framework APK passed to aapt's -I; fewer
        // arguments throw ArrayIndexOutOfBoundsException.
        Path target = Paths.get(args[0]);
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aars");
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(rDir);

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        String list = Files.readString(target.resolve("aars.txt")).trim();
        // A blank aars.txt yields no iterations, so aapt only sees the app's own resources.
        for (String aar : list.isEmpty() ? new String[0] : list.split(java.io.File.pathSeparator)) {
            // Only a trailing ".aar" is stripped, e.g. "lib-1.0.aar" unpacks into aars/lib-1.0;
            // two AARs with the same file name share one directory.
            String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(Paths.get(aar), dir);
            for (Path jar : jars(dir)) {
                // Every AAR's jars land in the same classes tree, so a class present in two AARs
                // keeps the copy extracted last.
                unzip(jar, classes);
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixIdShorthand(res);
                resDirs.add(res.toString());
            }
            // An AAR without AndroidManifest.xml makes readString throw and stops the build; a
            // manifest without package= adds no extra R package.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                    .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) {
                packages.add(m.group(1));
            }
        }

        // The app's src/main/res comes first among the -S sources; -m writes R under package
        // directories inside -J.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[1], "-S", "src/main/res"));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // aapt is found on PATH and its output goes straight to this process's console.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // The app's Manifest class is the one in src/main/java.
        Files.deleteIfExists(rDir.resolve(APP_PACKAGE.replace('.', '/')).resolve("Manifest.java"));
    }

    private static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    private static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path does not stay under dest are skipped, as are
                // directory entries, because createDirectories on each file's parent builds the
                // tree.
                Path out = dest.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dest)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Copies the current entry's bytes only, overwriting an existing file of that
                // path.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt (v1) rejects {@code <id name="x"/>}; it reads {@code <item type="id" name="x"/>}. */
    private static void fixIdShorthand(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                String xml = Files.readString(p, StandardCharsets.UTF_8);
                // Plain text replacement over each XML file; files without the shorthand are left
                // unwritten.
                String fixed = xml.replaceAll("<id name=", "<item type=\"id\" name=");
                if (!fixed.equals(xml)) {
                    Files.writeString(p, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
