// The Android steps of the Maven build, run by exec-maven-plugin as a single-file Java program
// (`java tools/AndroidBuild.java MODE ...`, JDK 11+; needs nothing else but Debian's aapt).
//
// MODE classes    (module android-deps, phase generate-resources)
//   unpacks every AAR and extracts its classes.jar and libs/*.jar into <build-dir>/classes, so the
//   android-deps jar carries the classes of all AARs (Maven puts no AAR on a class path).
//   Options: --build-dir DIR --main-aars PATHS
//
// MODE resources  (module app, phase generate-sources)
//   1. unpacks the AARs into <build-dir>/aars/<name>/ and fixes their resources for Debian's aapt
//      (aapt1, API 29 framework): see fixResources() for the five fix-ups
//   2. extracts the classes of AARs found only in test scope (Robolectric's androidx.test:monitor,
//      ...) into <build-dir>/test-classes
//   3. writes <build-dir>/aapt/AndroidManifest.xml: the app manifest + <uses-sdk> + the permissions
//      and <application> children of the library manifests (a simple merge, ${applicationId} set)
//   4. runs aapt: the app's R.java (constant ids) into <build-dir>/generated-sources/r and
//      <build-dir>/aapt/resources.ap_ (resources.arsc + res/ + assets) for Robolectric
//   5. an R.java for every library package that has resources: with --library-r txt (default)
//      the symbols of the library's own R.txt with the app's final ids (what the Android Gradle
//      plugin does); with --library-r full, aapt's --extra-packages (every symbol in every R)
//   0. copies the source folders of --sources into <build-dir>/java, less the files (paths relative
//      to a source folder, one a line, # comments) that --excluded names: those don't compile yet
//   Options: --basedir DIR --build-dir DIR --package PKG --min-sdk N --target-sdk N
//            --sources DIRS --excluded FILE
//            --framework-res APK --main-aars PATHS --test-aars PATHS [--aapt CMD] [--library-r txt|full]
//            [--extra-packages P1:P2] (source packages that get a full R of their own)
//
// PATHS: AAR files joined with the path separator, in class-path order
// (maven-dependency-plugin:build-classpath with includeTypes=aar).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] argv) throws Exception {
        if (argv.length == 0) fail("usage: AndroidBuild classes|resources --option value ...");
        String mode = argv[0];
        Map<String, String> a = new HashMap<>();
        for (int i = 1; i + 1 < argv.length; i += 2) a.put(argv[i], argv[i + 1]);
        Path build = Paths.get(req(a, "--build-dir"));
        Path aarRoot = build.resolve("aars");
        List<Path> mainAars = paths(a.getOrDefault("--main-aars", ""));

        if (mode.equals("classes")) {
            // android-deps has no sources of its own: start from an empty target/classes (no stale classes)
            deleteTree(build.resolve("classes"));
            for (Path aar : mainAars) extractJars(unpackAar(aar, aarRoot, false), build.resolve("classes"));
            System.out.println("[android] classes of " + mainAars.size() + " AARs in " + build.resolve("classes"));
            return;
        }
        if (!mode.equals("resources")) fail("unknown mode " + mode);

        Path base = Paths.get(req(a, "--basedir"));
        String pkg = req(a, "--package");
        String aapt = a.getOrDefault("--aapt", "aapt");
        Path frameworkRes = Paths.get(req(a, "--framework-res"));
        if (!Files.isRegularFile(frameworkRes))
            fail("missing " + frameworkRes + " (apt-get install android-framework-res)");
        List<Path> testOnlyAars = paths(a.getOrDefault("--test-aars", ""));
        testOnlyAars.removeAll(mainAars);

        // 0: the sources that compile
        copySources(paths(a.getOrDefault("--sources", "")), Paths.get(req(a, "--excluded")), build.resolve("java"));

        // 1 + 2: unpack AARs; test-only AARs' classes onto the test class path
        List<Path> mainDirs = new ArrayList<>();
        for (Path aar : mainAars) mainDirs.add(unpackAar(aar, aarRoot, true));
        for (Path aar : testOnlyAars) extractJars(unpackAar(aar, aarRoot, false), build.resolve("test-classes"));

        // 3: merged manifest
        Path out = build.resolve("aapt");
        Path gen = build.resolve("generated-sources/r");
        deleteTree(out);
        deleteTree(gen);
        Files.createDirectories(out);
        Files.createDirectories(gen);
        Path manifest = out.resolve("AndroidManifest.xml");
        mergeManifest(base.resolve("src/main/AndroidManifest.xml"), mainDirs, pkg,
                req(a, "--min-sdk"), req(a, "--target-sdk"), manifest);

        // 4: aapt
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes.toString()));
        // first -S wins: the app's res first, then the libraries in class-path order
        addIfDir(cmd, "-S", base.resolve("src/main/res"));
        Map<String, Path> libraryRTxt = new LinkedHashMap<>();  // package -> the AAR's R.txt
        for (Path dir : mainDirs) {
            addIfDir(cmd, "-S", dir.resolve("res"));
            Path rTxt = dir.resolve("R.txt");
            if (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) {
                String libPkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (libPkg != null && !libPkg.equals(pkg)) libraryRTxt.putIfAbsent(libPkg, rTxt);
            }
        }
        addIfDir(cmd, "-A", base.resolve("src/main/assets"));
        for (Path dir : mainDirs) addIfDir(cmd, "-A", dir.resolve("assets"));
        cmd.addAll(List.of("-J", gen.toString()));
        // --library-r full: aapt writes every library R with ALL resources (--extra-packages);
        // 28 copies of a 6000-symbol R cost ~15 s in kapt/javac. --library-r txt (default): like the
        // Android Gradle plugin, each library R lists only the symbols of its own R.txt, with the
        // app's final (constant) ids.
        boolean fullLibraryR = "full".equals(a.getOrDefault("--library-r", "txt"));
        // --extra-packages P: packages of the project's own sources that import their R from P
        // (the map SDK's ru.alneria.sdk.R): aapt writes each a full R with the same constant ids
        List<String> extra = new ArrayList<>(List.of(a.getOrDefault("--extra-packages", "").split(":")));
        extra.removeIf(String::isBlank);
        if (fullLibraryR) extra.addAll(libraryRTxt.keySet());
        if (!extra.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extra));
        }
        cmd.addAll(List.of("--output-text-symbols", out.toString(), "-F", out.resolve("resources.ap_").toString()));
        Files.write(out.resolve("aapt-command.txt"), List.of(String.join(" ", cmd)));
        System.out.println("[android] aapt: " + mainDirs.size() + " AARs, " + libraryRTxt.size()
                + " library R packages; command in " + out.resolve("aapt-command.txt"));
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            fail("cannot run " + aapt + " (apt-get install aapt): " + e.getMessage());
            return;
        }
        int rc = p.waitFor();
        if (rc != 0) fail("aapt failed with exit code " + rc);
        if (!fullLibraryR) writeLibraryRClasses(out.resolve("R.txt"), libraryRTxt, gen);
    }

    static void copySources(List<Path> dirs, Path excludedFile, Path out) throws IOException {
        Set<String> excluded = new HashSet<>();
        if (Files.isRegularFile(excludedFile))
            for (String line : Files.readAllLines(excludedFile))
                if (!line.isBlank() && !line.startsWith("#")) excluded.add(line.trim());
        deleteTree(out);
        int n = 0;
        for (Path dir : dirs) {
            if (!Files.isDirectory(dir)) continue;
            List<Path> files = new ArrayList<>();
            try (var s = Files.walk(dir)) {
                s.filter(Files::isRegularFile).forEach(files::add);
            }
            for (Path f : files) {
                String rel = dir.relativize(f).toString().replace(File.separatorChar, '/');
                if (excluded.contains(rel)) continue;
                Path target = out.resolve(rel);
                Files.createDirectories(target.getParent());
                Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        System.out.println("[android] " + n + " source files in " + out + ", " + excluded.size() + " left out by " + excludedFile);
    }

    /** R.java per library package: the names of the library's R.txt, the values of the app's R.txt. */
    static void writeLibraryRClasses(Path appRTxt, Map<String, Path> libraryRTxt, Path gen) throws IOException {
        Map<String, String[]> app = new HashMap<>();  // "type name" -> {javaType, value}
        for (String line : Files.readAllLines(appRTxt)) {
            String[] f = line.split(" ", 4);  // int[] styleable Name { 0x.., 0x.. } | int attr name 0x7f..
            if (f.length == 4) app.put(f[1] + " " + f[2], new String[] {f[0], f[3]});
        }
        int missing = 0;
        for (Map.Entry<String, Path> e : libraryRTxt.entrySet()) {
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String line : Files.readAllLines(e.getValue())) {
                String[] f = line.split(" ", 4);
                if (f.length < 3) continue;
                String[] v = app.get(f[1] + " " + f[2]);
                if (v == null) {  // e.g. only declared in a dropped -v31 folder: keep the field, value 0
                    missing++;
                    v = new String[] {f[0], f[0].equals("int[]") ? "{ }" : "0"};
                }
                byType.computeIfAbsent(f[1], k -> new StringBuilder())
                        .append("    public static final ").append(v[0]).append(' ').append(f[2])
                        .append(" = ").append(v[1]).append(";\n");
            }
            StringBuilder src = new StringBuilder("/* generated by tools/AndroidBuild.java from R.txt */\npackage ")
                    .append(e.getKey()).append(";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : byType.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n")
                   .append(t.getValue()).append("  }\n");
            src.append("}\n");
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.write(file, src.toString().getBytes("UTF-8"));
        }
        System.out.println("[android] wrote " + libraryRTxt.size() + " library R classes from R.txt"
                + (missing > 0 ? " (" + missing + " symbols absent from the app table set to 0)" : ""));
    }

    /** Unpacks the AAR once (again when the AAR or the fix-ups change); fixRes: fix its res/ for aapt. */
    static Path unpackAar(Path aar, Path aarRoot, boolean fixRes) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = aarRoot.resolve(name);
        Path stamp = dir.resolve(".unpacked");
        String stampText = aar + " fixups=" + (fixRes ? FIXUPS_VERSION : 0);
        if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0
                || !new String(Files.readAllBytes(stamp), "UTF-8").trim().equals(stampText)) {
            deleteTree(dir);
            unzip(aar, dir, null);
            if (fixRes) fixResources(dir.resolve("res"), name);
            Files.write(stamp, List.of(stampText));
        }
        return dir;
    }

    /** classes.jar and libs/*.jar of an unpacked AAR into classesDir. */
    static void extractJars(Path aarDir, Path classesDir) throws IOException {
        Files.createDirectories(classesDir);
        Path classesJar = aarDir.resolve("classes.jar");
        if (Files.isRegularFile(classesJar)) unzip(classesJar, classesDir, "META-INF/MANIFEST.MF");
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                for (Path jar : ds) unzip(jar, classesDir, "META-INF/MANIFEST.MF");
            }
        }
    }

    // ---- resource fix-ups: AAR resources are written for aapt2; Debian's aapt is aapt1 ----
    static final int FIXUPS_VERSION = 4;
    /** API level of Debian's framework-res.apk (Android 10). */
    static final int FRAMEWORK_API = 29;
    static final java.util.regex.Pattern ID_TAG =
            java.util.regex.Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final java.util.regex.Pattern DIMEN_FRACTION =
            java.util.regex.Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
    static final java.util.regex.Pattern ATTR_TAG = java.util.regex.Pattern.compile("<attr\\b([^>]*)/>");

    /** Rewrites an unpacked library's res/ so that Debian's aapt (aapt1, API 29 framework) accepts it. */
    static void fixResources(Path res, String lib) throws IOException {
        if (!Files.isDirectory(res)) return;
        // a. res/*-vNN/ for NN above the framework-res API level (29) may name framework resources
        //    aapt cannot see (@android:color/system_neutral1_*, ...): drop them, so the library's
        //    resources look as they would on an API 29 device
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
            for (Path d : ds) {
                java.util.regex.Matcher v = java.util.regex.Pattern.compile("-v(\\d+)(?:-|$)").matcher(d.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) > FRAMEWORK_API) {
                    deleteTree(d);
                    System.out.println("[android] dropped " + lib + "/res/" + d.getFileName() + " (API > " + FRAMEWORK_API + ")");
                }
            }
        }
        List<Path> files = new ArrayList<>();
        try (var s = Files.walk(res)) {
            s.filter(f -> f.toString().endsWith(".xml")).forEach(files::add);
        }
        for (Path f : files) {
            String text = new String(Files.readAllBytes(f), "UTF-8");
            if (!f.getParent().getFileName().toString().startsWith("values")) {
                // b. layouts etc.: aapt2 resolves forward references to ids declared later with
                //    @+id; aapt1 does not: declare them at every use
                String fixed = text.replace("\"@id/", "\"@+id/");
                if (!fixed.equals(text)) Files.write(f, fixed.getBytes("UTF-8"));
                continue;
            }
            // c. <id name="x"/> (aapt2 only) -> <item type="id" name="x"/>
            String fixed = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
            // d. <attr name="android:foo" format="..."/> inside a declare-styleable: aapt1 says
            //    'Attribute "android:foo" has already been defined'; drop the format
            java.util.regex.Matcher m = ATTR_TAG.matcher(fixed);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String attrs = m.group(1);
                if (attrs.contains("name=\"android:")) attrs = attrs.replaceAll("\\s+format=\"[^\"]*\"", "");
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement("<attr" + attrs + "/>"));
            }
            m.appendTail(sb);
            fixed = sb.toString();
            // e. <dimen name="x">30%</dimen>: aapt1 says "Fraction types not allowed"; an <item>
            //    with format="fraction" is the aapt1 spelling of the same value
            fixed = DIMEN_FRACTION.matcher(fixed).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            if (!fixed.equals(text)) {
                Files.write(f, fixed.getBytes("UTF-8"));
                System.out.println("[android] fixed for aapt1: " + lib + "/" + res.relativize(f));
            }
        }
    }

    static void unzip(Path zip, Path dest, String skip) throws IOException {
        Path destAbs = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(skip)) continue;
                Path target = destAbs.resolve(e.getName()).normalize();
                if (!target.startsWith(destAbs)) throw new IOException("bad zip entry " + e.getName() + " in " + zip);
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** App manifest + uses-sdk + library permissions and application components (a simple merge:
     *  no tools:node/tools:replace rules, no placeholders but ${applicationId}). */
    static void mergeManifest(Path appManifest, List<Path> libDirs, String pkg, String minSdk, String targetSdk,
                              Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder b = f.newDocumentBuilder();
        Document doc = b.parse(appManifest.toFile());
        Element root = doc.getDocumentElement();
        if (doc.getElementsByTagName("uses-sdk").getLength() == 0) {
            Element sdk = doc.createElement("uses-sdk");
            sdk.setAttributeNS(ANDROID_NS, "android:minSdkVersion", minSdk);
            sdk.setAttributeNS(ANDROID_NS, "android:targetSdkVersion", targetSdk);
            root.insertBefore(sdk, root.getFirstChild());
        }
        Element app = (Element) doc.getElementsByTagName("application").item(0);
        Set<String> seen = new HashSet<>();
        Map<String, Element> components = new HashMap<>();  // application children by tag|name
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) seen.add(key(n));
        if (app != null) for (Node n = app.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) components.put(key(n), (Element) n);
        for (Path dir : libDirs) {
            Path m = dir.resolve("AndroidManifest.xml");
            if (!Files.isRegularFile(m)) continue;
            String text = new String(Files.readAllBytes(m), "UTF-8").replace("${applicationId}", pkg);
            Document lib = b.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
            Element libRoot = lib.getDocumentElement();
            String libPkg = libRoot.getAttribute("package");
            for (Node n = libRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && n.getNodeName().startsWith("uses-permission") && seen.add(key(n)))
                    root.insertBefore(doc.importNode(n, true), app);
            }
            NodeList libApps = lib.getElementsByTagName("application");
            if (app == null || libApps.getLength() == 0) continue;
            for (Node n = libApps.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                String name = e.getAttributeNS(ANDROID_NS, "name");
                if (name.startsWith(".")) e.setAttributeNS(ANDROID_NS, "android:name", libPkg + name);
                Element existing = components.get(key(e));
                if (existing == null) {
                    components.put(key(e), (Element) app.appendChild(doc.importNode(e, true)));
                } else {
                    // same component from several libraries (androidx.startup's InitializationProvider):
                    // keep one, with the union of their <meta-data> (one per initializer)
                    Set<String> have = new HashSet<>();
                    for (Node c = existing.getFirstChild(); c != null; c = c.getNextSibling()) have.add(key(c));
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                        if (c instanceof Element && have.add(key(c))) existing.appendChild(doc.importNode(c, true));
                }
            }
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
    }

    static String key(Node n) {
        if (!(n instanceof Element)) return "#";
        return n.getNodeName() + "|" + ((Element) n).getAttributeNS(ANDROID_NS, "name");
    }

    static String manifestPackage(Path manifest) throws Exception {
        if (!Files.isRegularFile(manifest)) return null;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        String p = f.newDocumentBuilder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
        return p.isEmpty() ? null : p;
    }

    static void addIfDir(List<String> cmd, String flag, Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            if (!ds.iterator().hasNext()) return;
        }
        cmd.add(flag);
        cmd.add(dir.toString());
    }

    static List<Path> paths(String s) {
        List<Path> r = new ArrayList<>();
        // an unset Maven property arrives as the literal ${...}: no AARs
        for (String p : s.split(File.pathSeparator)) if (!p.isBlank() && !p.startsWith("${")) r.add(Paths.get(p.trim()));
        return r;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }

    static String req(Map<String, String> a, String k) {
        String v = a.get(k);
        if (v == null) fail("missing option " + k);
        return v;
    }

    static void fail(String msg) {
        System.err.println("[android] ERROR: " + msg);
        System.exit(1);
    }
}
