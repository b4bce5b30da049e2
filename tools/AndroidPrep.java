import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * The Android steps Maven has no plugin for; run by exec-maven-plugin in generate-sources
 * as a single-file program (java tools/AndroidPrep.java --key=value ...).
 *
 * 1. AARs (list from dependency:list): classes.jar and libs/*.jar into target/classes
 *    (test-only AARs into target/test-classes); res/, assets/, R.txt copied to target/android.
 * 2. Debian's aapt2 compiles every AAR res/ and the app's res/ and links them against Debian's
 *    framework-res.apk (API 29) into resources.ap_. Library files that need a newer framework
 *    are adapted in the copies: a file under a -vNN folder that names a framework resource
 *    missing from API 29 is dropped (the lower-API version stays); a declare-styleable entry
 *    <attr name="android:X"/> with X missing becomes a local attr "android_X" (same R field).
 *    The build fails if a dropped file would take a resource (an R field) with it.
 * 3. The committed R.java pins the app's ids (--stable-ids) and is checked against the result.
 * 4. The AAR packages' R classes are compiled into target/classes (Compose, lifecycle, core,
 *    media3 read their own R.id / R.string at run time), and so is com.melsazo.app.shared.R.
 * 5. com/android/tools/test_config.properties tells Robolectric where the resource APK is.
 * 6. The app's Kotlin sources less the files README.md lists as out of the build are linked
 *    into one folder that kotlinc compiles (kotlin-maven-plugin has no excludes).
 */
public class AndroidPrep {
    static final Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) opt.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        long t0 = System.nanoTime();
        Path out = Paths.get(opt.get("out")), classes = Paths.get(opt.get("classes")),
                testClasses = Paths.get(opt.get("test-classes")), work = out.resolve("res");
        String aapt2 = opt.getOrDefault("aapt2", "/usr/bin/aapt2");
        String framework = opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
        if (!Files.isExecutable(Paths.get(aapt2)) || !Files.exists(Paths.get(framework)))
            fail("needs " + aapt2 + " and " + framework + ": apt-get install -y aapt android-framework-res");
        deleteTree(work);
        Files.createDirectories(work);

        // ---- 1. AARs
        Map<String, String> written = new HashMap<>();
        List<Path> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>();
        Set<String> libPackages = new TreeSet<>();
        List<String[]> aars = readAarList(Paths.get(opt.get("aars")));
        for (String[] aar : aars) { // coords, scope, file
            Path dir = work.resolve(aar[0].replace(':', '_'));
            try (ZipFile zip = new ZipFile(aar[2])) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    try (InputStream in = zip.getInputStream(e)) {
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))
                            extractJar(in, aar[1].equals("test") ? testClasses : classes, aar[0], written);
                        else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                            Files.createDirectories(dir.resolve(n).getParent());
                            Files.copy(in, dir.resolve(n));
                        }
                    }
                }
            }
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
            if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0) { // has resources: needs an R class
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) libPackages.add(m.group(1));
            }
        }
        String pkg = opt.get("package");
        libPackages.remove(pkg);
        libPackages.add(pkg + ".shared"); // the app's R again, for shared/license/AndroidPublicKeyRegistry (imports com.melsazo.app.shared.R)
        Path appRes = Paths.get(opt.get("res")), appR = Paths.get(opt.get("app-r"));
        if (Files.isDirectory(appRes)) copyTree(appRes, work.resolve("app/res"));
        if (Files.isDirectory(work.resolve("app/res"))) resDirs.add(work.resolve("app/res")); // last: the app wins

        // ---- 2. adapt the copies to the API 29 framework, compile, link
        Set<String> fw = frameworkNames(aapt2, framework);
        int dropped = 0, renamed = 0;
        for (Path res : resDirs) {
            List<Path> files, drop = new ArrayList<>();
            try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
            for (Path f : files) {
                String text = Files.readString(f);
                Set<String> missing = missingRefs(text, fw);
                if (missing.isEmpty()) continue;
                if (f.getParent().getFileName().toString().matches(".*-v\\d+(-.*)?")) {
                    drop.add(f);
                    continue;
                }
                for (String m : missing) { // anything else missing makes aapt2 link fail, naming file:line
                    if (!m.startsWith("attr/")) continue;
                    String t2 = text.replaceAll("<attr name=\"android:" + m.substring(5) + "\"\\s*/>", "<attr name=\"android_" + m.substring(5) + "\" format=\"" + ANY + "\"/>");
                    if (!t2.equals(text)) renamed++;
                    text = t2;
                }
                Files.writeString(f, text);
            }
            if (drop.isEmpty()) continue;
            Set<String> lost = new TreeSet<>(resourceNames(res).keySet()); // a dropped file must not take a resource with it
            for (Path f : drop) Files.delete(f);
            lost.removeAll(resourceNames(res).keySet());
            if (!lost.isEmpty()) fail("dropping " + drop + " would remove " + lost);
            dropped += drop.size();
        }
        String manifest = Files.readString(Paths.get(opt.get("manifest")));
        if (!manifest.contains("\"androidx.activity.ComponentActivity\"")) // what ui-test-manifest adds under Gradle
            manifest = manifest.replace("</application>",
                    "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\" />\n    </application>");
        for (String m : missingRefs(manifest, fw)) {
            if (!m.startsWith("attr/")) continue;
            manifest = manifest.replaceAll("\\s" + Pattern.quote("android:" + m.substring(5)) + "=\"[^\"]*\"", "");
            System.out.println("[android-prep] note: test manifest: dropped android:" + m.substring(5) + " (newer than API 29)");
        }
        Path testManifest = out.resolve("AndroidManifest-test.xml"), apk = out.resolve("resources.ap_"), rGen = out.resolve("r-gen");
        Files.writeString(testManifest, manifest);
        deleteTree(rGen);
        List<String> link = new ArrayList<>(List.of(aapt2, "link", "-o", apk.toString(), "-I", framework,
                "--manifest", testManifest.toString(), "--auto-add-overlay", "--java", rGen.toString(),
                "--min-sdk-version", opt.getOrDefault("min-sdk", "24"), "--target-sdk-version", opt.getOrDefault("target-sdk", "35"),
                "--no-version-vectors"));
        for (Path res : resDirs) {
            Path zip = res.resolveSibling("compiled.zip");
            run(aapt2, "compile", "--dir", res.toString(), "-o", zip.toString());
            link.add("-R");
            link.add(zip.toString());
        }
        Map<String, String> appNames = resourceNames(appRes);
        Map<String, Long> want = Files.exists(appR) ? rIds(Files.readString(appR)) : Map.of();
        if (!want.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Long> e : want.entrySet()) {
                // Styleable fields are attribute indices, not resource ids.
                if (e.getKey().startsWith("styleable.")) continue;
                sb.append(pkg).append(':').append(appNames.getOrDefault(e.getKey(), e.getKey().replaceFirst("\\.", "/")))
                        .append(String.format(" = 0x%08x%n", e.getValue()));
            }
            Files.writeString(out.resolve("stable-ids.txt"), sb);
            link.addAll(List.of("--stable-ids", out.resolve("stable-ids.txt").toString()));
        }
        Path appAssets = Paths.get(opt.get("assets"));
        if (Files.isDirectory(appAssets)) link.addAll(List.of("-A", appAssets.toString()));
        for (Path a : assetDirs) link.addAll(List.of("-A", a.toString()));
        if (!libPackages.isEmpty()) link.addAll(List.of("--extra-packages", String.join(":", libPackages)));
        Files.writeString(out.resolve("aapt2-link-command.txt"), String.join(" ", link) + "\n");
        run(link.toArray(new String[0]));
        System.out.printf("[android-prep] aapt2 %s: %d AARs, %d res dirs (%d files for newer platforms dropped, %d attrs renamed), %d library R packages%n",
                apk.getFileName(), aars.size(), resDirs.size(), dropped, renamed, libPackages.size());

        // ---- 3. the committed R.java must hold exactly the ids in the table
        Path genAppR = rGen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Map<String, Long> got = rIds(Files.readString(genAppR));
        List<String> problems = new ArrayList<>();
        for (Map.Entry<String, Long> e : want.entrySet()) {
            Long g = got.get(e.getKey());
            if (g == null) problems.add(e.getKey() + ": not in res/");
            else if (!g.equals(e.getValue())) problems.add(String.format("%s: R.java 0x%08x, aapt2 0x%08x", e.getKey(), e.getValue(), g));
        }
        for (String k : appNames.keySet())
            if (!want.isEmpty() && !want.containsKey(k)) System.out.println("[android-prep] note: " + k + " is in res/ but not in R.java");
        problems.stream().limit(30).forEach(p -> System.err.println("[android-prep] " + p));
        if (!problems.isEmpty() && !"false".equals(opt.get("strict-r"))) fail(problems.size() + " R problems");
        System.out.printf("[android-prep] R.java: %d ids checked, %d problems%n", want.size(), problems.size());
        Files.move(genAppR, out.resolve("aapt2-app-R.java"), StandardCopyOption.REPLACE_EXISTING); // only the committed R.java is compiled

        // ---- 4. library R classes
        List<File> rSources;
        try (Stream<Path> s = Files.walk(rGen)) { rSources = s.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList()); }
        if (!rSources.isEmpty()) {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
                if (!javac.getTask(null, fm, null, List.of("--release", "11", "-nowarn", "-d", classes.toString()), null,
                        fm.getJavaFileObjectsFromFiles(rSources)).call()) fail("javac failed on the library R classes");
            }
        }

        // ---- 5. Robolectric's build-system keys (4.18.1 reads only these three)
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + testManifest.toAbsolutePath() + "\nandroid_resource_apk="
                + apk.toAbsolutePath() + "\nandroid_custom_package=" + pkg + "\n");
        // ---- 6. sources in the build: src/main/java less the README's exclusion list
        if (opt.containsKey("src")) {
            Path src = Paths.get(opt.get("src")).toAbsolutePath(), srcOut = Paths.get(opt.get("src-out"));
            List<PathMatcher> excluded = excludedSources(Paths.get(opt.get("excludes")));
            deleteTree(srcOut);
            List<Path> sources;
            try (Stream<Path> s = Files.walk(src)) { sources = s.filter(p -> p.toString().matches(".*\\.(kt|java)")).collect(Collectors.toList()); }
            int linked = 0;
            for (Path p : sources) {
                Path rel = src.relativize(p);
                if (excluded.stream().anyMatch(m -> m.matches(rel))) continue;
                Files.createDirectories(srcOut.resolve(rel).getParent());
                Files.createSymbolicLink(srcOut.resolve(rel), p);
                linked++;
            }
            System.out.printf("[android-prep] sources: %d of %d files in the build%n", linked, sources.size());
            Path stubs = Paths.get(opt.get("stubs")).toAbsolutePath(); // stubs/: every file (kotlinc follows no folder link)
            if (Files.isDirectory(stubs)) try (Stream<Path> s = Files.walk(stubs)) {
                for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                    Path stubLink = srcOut.resolve("stubs").resolve(stubs.relativize(p).toString());
                    Files.createDirectories(stubLink.getParent());
                    Files.createSymbolicLink(stubLink, p);
                }
            }
        }
        System.out.printf("[android-prep] done in %.1f s%n", (System.nanoTime() - t0) / 1e9);
    }

    /** Globs (relative to src/main/java) in backquotes, one per line, between the README's build-exclude markers. */
    static List<PathMatcher> excludedSources(Path readme) throws IOException {
        List<PathMatcher> r = new ArrayList<>();
        if (!Files.exists(readme)) return r;
        String text = Files.readString(readme);
        int a = text.indexOf("<!-- build-exclude:begin -->"), b = text.indexOf("<!-- build-exclude:end -->");
        if (a < 0 || b < a) return r;
        Matcher m = Pattern.compile("(?m)^\\W*`([^`]+)`").matcher(text.substring(a, b));
        while (m.find()) r.add(FileSystems.getDefault().getPathMatcher("glob:" + m.group(1)));
        return r;
    }

    /** dependency:list lines "   g:a:aar:v:scope:/path/file.aar[ -- module x]" as {g:a:v, scope, path}. */
    static List<String[]> readAarList(Path list) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String line : Files.readAllLines(list)) {
            String[] p = line.trim().replaceFirst(" -- .*", "").split(":", 6);
            if (p.length == 6 && p[2].equals("aar")) r.add(new String[]{p[0] + ":" + p[1] + ":" + p[3], p[4], p[5]});
        }
        r.sort(Comparator.comparing(a -> a[0]));
        return r;
    }

    static void extractJar(InputStream jar, Path dest, String from, Map<String, String> written) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            byte[] data = z.readAllBytes();
            Path p = dest.resolve(n);
            String prev = written.putIfAbsent(p.toString(), from);
            if (prev == null) {
                Files.createDirectories(p.getParent());
                Files.write(p, data);
            } else if (n.endsWith(".class") && !Arrays.equals(Files.readAllBytes(p), data)) {
                System.out.printf("[android-prep] WARNING %s in %s also in %s (kept the first)%n", n, from, prev);
            }
        }
    }

    /** "type/name" of every resource in the framework APK (aapt2 dump). */
    static Set<String> frameworkNames(String aapt2, String framework) throws Exception {
        Set<String> names = new HashSet<>();
        Matcher m = Pattern.compile("(?m)^\\s+resource 0x\\w+ \\^?([\\w-]+?)(?:-private)?/(\\S+)").matcher(run(aapt2, "dump", "resources", framework));
        while (m.find()) names.add(m.group(1) + "/" + m.group(2));
        return names;
    }

    static final String ANY = "reference|string|color|dimension|boolean|integer|float|fraction";
    static final Pattern REF = Pattern.compile("[@?]\\*?android:(?:(\\w+)/)?([\\w.]+)|name=\"android:(\\w+)\"|\\sandroid:(\\w+)\\s*=");

    /** Framework resources ("type/name") that an XML text names and the framework lacks. */
    static Set<String> missingRefs(String xml, Set<String> fw) {
        Set<String> missing = new TreeSet<>();
        Matcher m = REF.matcher(xml);
        while (m.find()) {
            String r = m.group(2) != null ? (m.group(1) == null ? "attr" : m.group(1)) + "/" + m.group(2)
                    : "attr/" + (m.group(3) != null ? m.group(3) : m.group(4));
            if (!fw.contains(r)) missing.add(r);
        }
        return missing;
    }

    static final Pattern VALUE = Pattern.compile("<(string-array|integer-array|string|plurals|color|dimen|style|bool|integer|fraction|array|item)\\s([^>]*)>");

    /** "type.java_name" -> "type/resource.name" of what a res/ folder defines (R.java turns '.' into '_'). */
    static Map<String, String> resourceNames(Path res) throws IOException {
        Map<String, String> names = new TreeMap<>();
        if (!Files.isDirectory(res)) return names;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path p : files) {
            String type = p.getParent().getFileName().toString().split("-")[0], file = p.getFileName().toString();
            if (!type.equals("values")) {
                names.put(type + "." + file.replaceFirst("\\..*", ""), type + "/" + file.replaceFirst("\\..*", ""));
                continue;
            }
            Matcher m = VALUE.matcher(Files.readString(p));
            while (m.find()) {
                Matcher n = Pattern.compile("name=\"([^\"]+)\"").matcher(m.group(2)), t = Pattern.compile("type=\"([^\"]+)\"").matcher(m.group(2));
                String tag = m.group(1);
                if (!n.find() || (tag.equals("item") && !t.find())) continue; // <item> inside a style or plurals
                if (tag.equals("item")) tag = t.group(1);
                if (tag.endsWith("-array")) tag = "array";
                names.put(tag + "." + n.group(1).replace('.', '_'), tag + "/" + n.group(1));
            }
        }
        return names;
    }

    static final Pattern R_CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{"), R_FIELD = Pattern.compile("\\bint(\\[\\])?\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+)?");

    /** "type.name" -> id of the plain int fields of an R.java. */
    static Map<String, Long> rIds(String src) {
        Map<String, Long> ids = new TreeMap<>();
        String cls = null;
        for (String line : src.split("\n")) {
            Matcher c = R_CLASS.matcher(line), f = R_FIELD.matcher(line);
            if (c.find() && !c.group(1).equals("R")) cls = c.group(1);
            if (cls != null && f.find() && f.group(1) == null && f.group(3) != null)
                ids.put(cls + "." + f.group(2), f.group(3).startsWith("0x") ? Long.parseLong(f.group(3).substring(2), 16) : Long.parseLong(f.group(3)) & 0xffffffffL);
        }
        return ids;
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(output);
            fail(cmd[0] + " " + cmd[1] + " failed");
        }
        return output;
    }

    static void fail(String msg) {
        System.err.println("[android-prep] ERROR " + msg);
        System.exit(1);
    }

    static void copyTree(Path from, Path to) throws IOException {
        List<Path> all;
        try (Stream<Path> s = Files.walk(from)) { all = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path p : all) {
            Path q = to.resolve(from.relativize(p).toString());
            Files.createDirectories(q.getParent());
            Files.copy(p, q);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
