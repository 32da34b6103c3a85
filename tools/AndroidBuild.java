// The Android steps Maven does not do by itself, run in generate-sources as
// `java tools/AndroidBuild.java <basedir> <target>`:
// 1. unzip each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
//    target/test-classes), so both class paths see them;
// 2. run Debian's aapt over the app's res/ and every library's res/, giving R.java (compiled into
//    target/classes) and target/resources.ap_;
// 3. write the test_config.properties Robolectric reads to find the manifest, assets and resources.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * main unpacks library classes, runs aapt until it succeeds, compiles the R sources aapt wrote and
 * writes the Robolectric config last, so any exception stops it before the config is written.
 * Marker files under target/aars let reruns skip unzipping classes, and files already extracted
 * under aar-res are kept between runs, so the attribute removals that aapt() and dropEverywhere()
 * make in those files persist.
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        List<Path> mainAars = list(target.resolve("aars/main"));
        // Test AARs are matched to main ones by file name only; a match is left out because its
        // classes already go into target/classes.
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> testAars = list(target.resolve("aars/test")).stream()
            .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());
        unpackClasses(mainAars, classes, target.resolve("aars/main.done"));
        unpackClasses(testAars, testClasses, target.resolve("aars/test.done"));

        // -f overwrites earlier outputs, -m writes R.java under package folders in -J, and
        // --auto-add-overlay accepts resources found only in a later -S folder; with several -S
        // folders aapt takes the first match, so the app's res, listed first, wins over any
        // library's.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString(),
            "-S", base.resolve("src/main/res").toString()));
        Path assets = base.resolve("src/main/assets");
        // Assets are passed only when the folder exists, though the config below names the path
        // either way.
        if (Files.isDirectory(assets)) command.addAll(List.of("-A", assets.toString()));
        List<String> packages = new ArrayList<>();
        for (Path aar : mainAars) {
            Path res = target.resolve("aar-res").resolve(aar.getFileName().toString());
            String pkg = extractRes(aar, res);
            // An AAR without resources adds neither a -S folder nor a package.
            if (pkg != null) { command.addAll(List.of("-S", res.resolve("res").toString())); packages.add(pkg); }
        }
        // --extra-packages makes aapt also write an R class for each library package, joined by
        // colons, so packages a and b give "a:b".
        if (!packages.isEmpty()) command.addAll(List.of("--extra-packages", String.join(":", packages)));
        Files.createDirectories(target.resolve("generated-sources/r"));
        aapt(command, target.resolve("aar-res"));
        compileR(target.resolve("generated-sources/r"), classes);

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_merged_assets=" + assets + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=ai.piper.gardenlog\n");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted, so the names string compared with the marker is the same across runs.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    // Skipped when the same AARs were unpacked before.
    static void unpackClasses(List<Path> aars, Path into, Path marker) throws IOException {
        // The marker holds the newline-joined file names, so an AAR replaced under the same name
        // is not unpacked again.
        String names = aars.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining("\n"));
        if (Files.exists(marker) && Files.exists(into) && Files.readString(marker).equals(names)) return;
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unzipJar(zip.getInputStream(entry), into);
                    }
                }
            }
        }
        // Written only after every AAR is unpacked, so an interrupted run starts over next time.
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, names);
    }

    static void unzipJar(InputStream in, Path into) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Folders, each jar's manifest and its signature files are not copied; other files
                // replace any earlier copy, so a later jar's class wins.
                if (entry.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                Path out = into.resolve(name).normalize();
                // Entries whose normalized path leaves the target folder, such as ones with ../,
                // are skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // Extracts res/ and returns the library's package, or null when it has no resources. aapt v1
    // does not know the <id name="x"/> shorthand, so it is rewritten to <item type="id" .../>.
    static String extractRes(Path aar, Path into) throws IOException {
        String pkg = null;
        boolean any = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.equals("AndroidManifest.xml")) {
                    // The package is taken from the first package="..." found in the manifest
                    // text.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (name.startsWith("res/") && !entry.isDirectory()) {
                    any = true;
                    Path out = into.resolve(name);
                    // A file already extracted is kept, so edits made by aapt() on a previous run
                    // are not undone.
                    if (Files.exists(out)) continue;
                    Files.createDirectories(out.getParent());
                    byte[] bytes = zip.getInputStream(entry).readAllBytes();
                    if (name.endsWith(".xml")) {
                        bytes = new String(bytes, StandardCharsets.UTF_8).replaceAll("<id\\s+name=", "<item type=\"id\" name=").getBytes(StandardCharsets.UTF_8);
                    }
                    Files.write(out, bytes);
                }
            }
        }
        // A manifest package is dropped when no res/ file was found.
        return any ? pkg : null;
    }

    // framework-res.apk is API 29: attributes it lacks (such as android:lStar) are dropped from the
    // library files aapt names, then aapt runs again.
    static void aapt(List<String> command, Path aarRes) throws Exception {
        // Example: ".../aar-res/x.aar/res/values/values.xml:12: error: No resource identifier
        // found for attribute 'lStar' in package 'android'" gives the file path as group 1 and
        // lStar as group 3.
        Pattern missing = Pattern.compile("^(.+?):(\\d+): error: No resource identifier found for attribute '(\\w+)' in package 'android'");
        // At most 50 runs; each failed run must change some file, or it throws at once with aapt's
        // output.
        for (int attempt = 0; attempt < 50; attempt++) {
            // Errors are merged into stdout and all output is read before waitFor, so one stream
            // holds every message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() == 0) return;
            boolean fixed = false;
            for (String line : output.split("\n")) {
                Matcher m = missing.matcher(line.trim());
                // Only extracted library files are edited, never the app's own res.
                if (m.find() && m.group(1).contains("/aar-res/")) {
                    Path file = Paths.get(m.group(1));
                    String text = Files.readString(file);
                    // Removes both attribute uses such as android:lStar="..." and style items such
                    // as <item name="android:lStar">...</item>.
                    String next = text.replaceAll("\\s*android:" + m.group(3) + "=\"[^\"]*\"", "")
                        .replaceAll("<item\\s+name=\"android:" + m.group(3) + "\"[^>]*>[^<]*</item>", "");
                    if (!next.equals(text)) { Files.writeString(file, next); fixed = true; }
                }
            }
            // This error names no file, so the attribute is dropped from every library values
            // file.
            Matcher styleable = Pattern.compile("unable to find attribute android:(\\w+)").matcher(output);
            while (styleable.find()) fixed |= dropEverywhere(aarRes, styleable.group(1));
            if (!fixed) throw new IllegalStateException("aapt failed:\n" + output);
        }
        throw new IllegalStateException("aapt kept failing");
    }

    // A <declare-styleable> naming an attribute the framework lacks: the <attr> goes from every
    // library values file.
    static boolean dropEverywhere(Path aarRes, String attribute) throws IOException {
        boolean fixed = false;
        List<Path> files;
        try (Stream<Path> s = Files.walk(aarRes)) {
            // Picks .xml files in folders whose name starts with values, such as values-v21.
            files = s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList());
        }
        for (Path file : files) {
            String text = Files.readString(file);
            // Only the self-closing <attr name="android:X"/> form is removed.
            String next = text.replaceAll("<attr\\s+name=\"android:" + attribute + "\"\\s*/>", "");
            if (!next.equals(text)) { Files.writeString(file, next); fixed = true; }
        }
        return fixed;
    }

    static void compileR(Path sources, Path classes) throws IOException {
        List<File> files;
        try (Stream<Path> s = Files.walk(sources)) {
            files = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        Files.createDirectories(classes);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager manager = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // The classes go into target/classes with warnings off; a compile error throws instead
            // of leaving R missing.
            boolean ok = javac.getTask(null, manager, null, List.of("-d", classes.toString(), "-nowarn", "-Xlint:none"),
                null, manager.getJavaFileObjectsFromFiles(files)).call();
            if (!ok) throw new IllegalStateException("javac failed on R.java");
        }
    }
}
