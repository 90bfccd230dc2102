import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Maven build step (generate-sources), run as a single-file program: {@code java build/AndroidResources.java --key=value...}.
 *
 * <ol>
 *   <li>Unpacks every AAR in {@code --aars}: classes.jar and libs/*.jar into {@code --classes}, res/ into
 *       {@code <work>/libs/<aar>/res}; the package name comes from the AAR's AndroidManifest.xml. AARs in
 *       {@code --testAars} only give classes, into {@code --testClasses}.</li>
 *   <li>Rewrites the aapt2-only constructs in those res/ trees so that Debian's aapt (aapt1, API 29 framework-res)
 *       takes them.</li>
 *   <li>Generates public.xml from the checked-in R.java files ({@code --r}), so aapt gives the app's own resources
 *       exactly the ids the code is compiled with; entries that src/main/res does not define are left out.</li>
 *   <li>Runs aapt: {@code <work>/resources.ap_} (resources.arsc, compiled res/, binary AndroidManifest.xml) and one
 *       R.java, plus a stub R class per library package.</li>
 *   <li>Fails if any id in the checked-in R.java files differs from what aapt assigned.</li>
 * </ol>
 */
public class AndroidResources {

    /** Framework attrs newer than the API 29 framework-res.apk that library resources use: name -> format, id. */
    private static final Map<String, String[]> EXTRA_FRAMEWORK_ATTRS = Map.of(
            "lStar", new String[] {"float", "0x01010647"}); // API 31, androidx.core >= 1.7 (ColorStateListItem)

    /**
     * Each argument is "--key=value". The first two characters are dropped as the dashes, and the
     * value runs from the first '='. An argument without '=' throws, and a repeated key keeps its
     * last value.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            o.put(a.substring(2, eq), a.substring(eq + 1));
        }
        try {
            build(o);
        } finally {
            // dependency:copy never deletes, so after a version bump the old AAR would sit next to the new one:
            // the copied AARs are consumed here and copied afresh by the next build
            deleteTree(Paths.get(o.get("aars")));
            if (o.containsKey("testAars")) {
                deleteTree(Paths.get(o.get("testAars")));
            }
        }
    }

    /**
     * Required keys are res, manifest, work, classes, gen, r, aars and framework. aapt defaults to
     * "aapt" on the PATH, and testAars needs testClasses.
     */
    private static void build(Map<String, String> o) throws Exception {
        Path appRes = Paths.get(o.get("res"));
        Path manifest = Paths.get(o.get("manifest"));
        Path work = Paths.get(o.get("work"));
        Path classes = Paths.get(o.get("classes"));
        Path gen = Paths.get(o.get("gen"));
        String aapt = o.getOrDefault("aapt", "aapt");
        List<Path> rFiles = Stream.of(o.get("r").split(",")).map(String::trim).map(Paths::get).collect(Collectors.toList());
        // The previous run's outputs go, so resources of a dropped AAR and stubs for a package no
        // longer present cannot leak into this build.
        for (String d : List.of("libs", "generated-res", "framework-extra")) {
            deleteTree(work.resolve(d));
        }
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(classes);

        // 1. AARs
        if (o.containsKey("testAars")) {
            for (Path aar : list(Paths.get(o.get("testAars")), ".aar")) {
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    if (z.getEntry("classes.jar") != null) {
                        unjar(z, z.getEntry("classes.jar"), Paths.get(o.get("testClasses")));
                    }
                }
            }
        }
        // Sorted by file name. This fixes the -S order, so the first AAR wins a resource clash,
        // while for classes the last one unpacked wins.
        List<Path> aars = list(Paths.get(o.get("aars")), ".aar");
        List<Path> libRes = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars) {
            Path res = work.resolve("libs").resolve(aar.getFileName().toString().replaceFirst("\\.aar$", "")).resolve("res");
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : z.stream().filter(e -> !e.isDirectory()).collect(Collectors.toList())) {
                    String n = e.getName();
                    if (n.equals("AndroidManifest.xml")) {
                        try (InputStream in = z.getInputStream(e)) {
                            // An AAR manifest is plain-text XML. One without package= gives null,
                            // which the TreeSet rejects.
                            packages.add(attr(new String(in.readAllBytes(), StandardCharsets.UTF_8), "package"));
                        }
                    } else if (n.startsWith("res/")) {
                        Path t = res.resolve(n.substring(4));
                        Files.createDirectories(t.getParent());
                        try (InputStream in = z.getInputStream(e)) {
                            Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(z, e, classes);
                    }
                }
            }
            if (Files.isDirectory(res)) {
                libRes.add(res);
            }
        }

        // 2. aapt2 -> aapt1
        sanitize(libRes);

        // 3. public.xml from the checked-in R.java files, and every id declared as a value resource: aapt1 checks
        // <public> before it compiles layouts, and it rejects forward @id/ references (which aapt2 allows)
        Map<String, Map<String, Long>> pinned = new LinkedHashMap<>();
        // A field may appear in several R.java files only with the same id. The first file seen
        // fixes the order of public.xml.
        for (Path r : rFiles) {
            Map<String, Map<String, Long>> one = new LinkedHashMap<>();
            parseR(read(r), one);
            one.forEach((type, fields) -> fields.forEach((f, id) -> {
                Long before = pinned.computeIfAbsent(type, k -> new LinkedHashMap<>()).putIfAbsent(f, id);
                if (before != null && !before.equals(id)) {
                    throw new IllegalStateException(String.format("R.%s.%s is 0x%08x in one R.java, 0x%08x in %s",
                            type, f, before, id, r));
                }
            }));
        }
        // Styleable fields are indices into int arrays, not resource ids, so they cannot be
        // pinned.
        pinned.remove("styleable");
        // R.id entries skip this lookup because appResourceNames collects no ids.
        Map<String, Map<String, String>> appNames = appResourceNames(appRes);
        // an R.java entry the app's res does not define (a file, a value or an id) is not pinned
        pinned.forEach((type, fields) -> fields.keySet().removeIf(f -> !type.equals("id")
                && !appNames.getOrDefault(type, Map.of()).containsKey(f)));
        // The name written is the resource's own: field Theme_App gives name="Theme.App". Ids and
        // unmapped fields keep the field name.
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        pinned.forEach((type, fields) -> fields.forEach((field, id) -> pub.append(String.format(
                "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n",
                type, appNames.getOrDefault(type, Map.of()).getOrDefault(field, field), id))));
        // Each id from the libraries and the app is declared once, deduplicated and sorted, so
        // aapt knows it before any layout refers to it.
        Set<String> ids = collectIds(libRes);
        ids.addAll(collectIds(List.of(appRes)));
        ids.addAll(pinned.getOrDefault("id", Map.of()).keySet());
        ids.forEach(id -> pub.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", id)));
        Path genRes = work.resolve("generated-res");
        write(genRes.resolve("values/public.xml"), pub.append("</resources>\n").toString());

        // 4. a tiny "android" package (-x: package id 0x01) with the newer framework attrs, passed as a second -I
        Path fw = work.resolve("framework-extra");
        // Package "android" with -x gives package id 0x01, so the ids in EXTRA_FRAMEWORK_ATTRS
        // fall in the framework's range.
        write(fw.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        StringBuilder fx = new StringBuilder("<resources>\n");
        EXTRA_FRAMEWORK_ATTRS.forEach((n, v) -> fx.append(String.format(
                "  <attr name=\"%s\" format=\"%s\"/>%n  <public type=\"attr\" name=\"%s\" id=\"%s\"/>%n", n, v[0], n, v[1])));
        write(fw.resolve("res/values/attrs.xml"), fx.append("</resources>\n").toString());
        Path fwApk = work.resolve("framework-extra.apk");
        run(List.of(aapt, "package", "-f", "-x", "-M", fw.resolve("AndroidManifest.xml").toString(),
                "-S", fw.resolve("res").toString(), "-F", fwApk.toString()));

        // 5. aapt: the app's res first (it wins), then the libraries, then the generated values
        String manifestText = read(manifest);
        String appPackage = attr(manifestText, "package");
        String basePackage = appPackage + ".aapt";
        // -m writes R.java under a package directory in -J. --auto-add-overlay lets a later -S add
        // resources the earlier ones lack instead of failing.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors"));
        String minSdk = attr(manifestText, "android:minSdkVersion");
        if (minSdk != null) {
            cmd.addAll(List.of("--min-sdk-version", minSdk));
        }
        cmd.addAll(List.of("-M", manifest.toString(), "-I", o.get("framework"), "-I", fwApk.toString(), "-S", appRes.toString()));
        libRes.forEach(r -> cmd.addAll(List.of("-S", r.toString())));
        cmd.addAll(List.of("-S", genRes.toString(), "-J", gen.toString(), "--custom-package", basePackage,
                "-F", work.resolve("resources.ap_").toString()));
        // The arguments are joined by spaces with no quoting.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd);

        // 6. R classes. aapt's one R.java (all resources) goes to <app>.aapt.R with non-final nested classes; each
        // library package gets a stub R whose nested classes extend those: a library's getstatic androidx/core/R$attr.x
        // resolves to the inherited field (JVM field resolution searches superclasses). One R instead of a 2 MB copy
        // per library saves ~25 s of javac. The app's own R classes are the checked-in ones.
        Path baseR = gen.resolve(basePackage.replace('.', '/')).resolve("R.java");
        // Only class declarations lose final; the int fields stay constants. The stubs below need
        // non-final nested classes to extend.
        String base = read(baseR).replace("public static final class ", "public static class ");
        Files.writeString(baseR, base);
        List<String> types = new ArrayList<>();
        for (Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(base); m.find(); ) {
            types.add(m.group(1));
        }
        for (String pkg : packages) {
            StringBuilder stub = new StringBuilder(String.format(
                    "package %s;%n%n/** Generated: all fields are inherited from %s.R. */%npublic final class R {%n"
                            + "    private R() {%n    }%n", pkg, basePackage));
            types.forEach(t -> stub.append(String.format(
                    "%n    public static final class %s extends %s.R.%s {%n        private %s() {%n        }%n    }%n",
                    t, basePackage, t, t)));
            write(gen.resolve(pkg.replace('.', '/')).resolve("R.java"), stub.append("}\n").toString());
        }

        // 7. the checked-in ids must be the ones in resources.ap_
        Map<String, Map<String, Long>> actual = new HashMap<>();
        parseR(base, actual);
        List<String> bad = new ArrayList<>();
        pinned.forEach((type, fields) -> fields.forEach((f, v) -> {
            Long a = actual.getOrDefault(type, Map.of()).get(f);
            // A pinned id absent from aapt's R gives null here and is reported as missing.
            if (!v.equals(a)) {
                bad.add(String.format("R.%s.%s: checked in 0x%08x, aapt %s", type, f, v,
                        a == null ? "missing" : String.format("0x%08x", a)));
            }
        }));
        if (!bad.isEmpty()) {
            throw new IllegalStateException("resource ids differ from the checked-in R.java:\n  " + String.join("\n  ", bad));
        }
        System.out.printf("aapt: %d AARs, %d library R stubs, %d pinned ids verified%n",
                aars.size(), packages.size(), pinned.values().stream().mapToInt(Map::size).sum());
    }

    /** Rewrites what aapt1 (10.0.0) rejects in resources built for aapt2. */
    private static void sanitize(List<Path> resDirs) throws IOException {
        // Only a trailing API qualifier matches: values-v31 and values-night-v31 go, values-v21
        // stays.
        Pattern apiLevel = Pattern.compile("-v(\\d+)$");
        List<Path> xml = new ArrayList<>();
        for (Path d : resDirs) {
            for (Path q : list(d, "")) {
                Matcher m = apiLevel.matcher(q.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > 29) {
                    deleteTree(q); // values-v31 etc. use framework resources newer than API 29 (system_* colors...)
                }
            }
            try (Stream<Path> s = Files.walk(d)) {
                xml.addAll(s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()));
            }
        }
        // Macros are gathered from every library before any file changes, since a reference may
        // name a macro defined in another library. A later definition replaces an earlier one.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
        Map<String, String> macros = new HashMap<>();
        for (Path p : xml) {
            for (Matcher m = macro.matcher(read(p)); m.find(); ) {
                macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path p : xml) {
            String s0 = read(p);
            String s = s0;
            if (p.getParent().getFileName().toString().startsWith("values")) {
                // <attr name="android:x" format="..."/> in a <declare-styleable> is a redefinition for aapt1
                s = s.replaceAll("<attr format=\"[^\"]*\" name=\"android:([^\"]*)\"", "<attr name=\"android:$1\"");
                s = s.replaceAll("<attr name=\"android:([^\"]*)\" format=\"[^\"]*\"", "<attr name=\"android:$1\"");
                s = s.replace("<id name=", "<item type=\"id\" name=");                    // <id/> is aapt2-only
                s = macro.matcher(s).replaceAll("");                                        // so is <macro>
                // For example, <dimen name="w">50%p</dimen> becomes <item name="w" type="dimen"
                // format="fraction">50%p</item>. A bare number such as 0.5 matches too.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%p?)</dimen>",           // and a % in <dimen>
                        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            }
            // This applies to every XML file, layouts included.
            s = expandMacros(s, macros, 0);                                                 // @macro/x -> its value
            if (!s.equals(s0)) {
                Files.writeString(p, s);
            }
        }
    }

    /**
     * Expands macros nested in macro values, one pass per call, with at most nine passes, so a
     * self-referring macro stops. An unknown name stays as written. quoteReplacement keeps $ and \
     * literal.
     */
    private static String expandMacros(String s, Map<String, String> macros, int depth) {
        if (depth > 8 || !s.contains("@macro/")) {
            return s;
        }
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        }
        m.appendTail(b);
        return expandMacros(b.toString(), macros, depth + 1);
    }

    /**
     * Only @+id/ references are gathered; dots in a name are kept.
     */
    private static Set<String> collectIds(List<Path> resDirs) throws IOException {
        Set<String> ids = new TreeSet<>();
        Pattern p = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path d : resDirs) {
            try (Stream<Path> s = Files.walk(d)) {
                for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    for (Matcher m = p.matcher(read(f)); m.find(); ) {
                        ids.add(m.group(1));
                    }
                }
            }
        }
        return ids;
    }

    /** type -> (R field name -> resource name) for the app's resources, e.g. Theme_X -> Theme.X, or a file's name. */
    private static Map<String, Map<String, String>> appResourceNames(Path appRes) throws IOException {
        Map<String, Map<String, String>> names = new HashMap<>();
        Pattern tag = Pattern.compile("<(style|string|color|dimen|bool|integer|plurals|array|string-array|integer-array|item)\\b([^>]*)>");
        for (Path dir : list(appRes, "")) {
            if (!dir.getFileName().toString().startsWith("values")) {
                // The type is the directory name before its first qualifier, so drawable-hdpi
                // gives drawable.
                String type = dir.getFileName().toString().split("-")[0];
                for (Path f : list(dir, "")) {
                    // Everything from the first dot is cut, so btn.9.png gives btn.
                    String name = f.getFileName().toString().replaceFirst("\\..*$", "");
                    names.computeIfAbsent(type, k -> new HashMap<>()).put(name, name);
                }
                continue;
            }
            for (Path f : list(dir, ".xml")) {
                for (Matcher m = tag.matcher(read(f)); m.find(); ) {
                    // An <item> without type=, such as a style's child, is skipped. No attr tag is
                    // read, so the app's R.attr entries are not pinned.
                    String type = m.group(1).equals("item") ? attr(m.group(2), "type")
                            : m.group(1).endsWith("array") ? "array" : m.group(1);
                    String name = attr(m.group(2), "name");
                    if (type != null && name != null) {
                        names.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
                    }
                }
            }
        }
        return names;
    }

    /** Reads "class type { ... int name = value; ... }" blocks of an R.java, checked-in or aapt-generated. */
    private static void parseR(String src, Map<String, Map<String, Long>> out) {
        Matcher m = Pattern.compile("\\bclass\\s+(\\w+)\\s*(?:extends\\s+[\\w.]+\\s*)?\\{"
                + "|\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(src);
        String type = null;
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
            } else if (type != null && !type.equals("R")) {
                String v = m.group(3);
                out.computeIfAbsent(type, k -> new LinkedHashMap<>())
                        .put(m.group(2), v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v));
            }
        }
    }

    /**
     * The lookbehind keeps "name" from matching android:name or tools:name. Only the first
     * double-quoted value is returned; none gives null.
     */
    private static String attr(String s, String name) {
        Matcher m = Pattern.compile("(?<![\\w:])" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static void unjar(ZipFile z, ZipEntry jarEntry, Path into) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(z.getInputStream(jarEntry))) {
            for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                String n = c.getName();
                // Each jar has its own manifest, and in the merged directory they would overwrite
                // one another. endsWith also catches copies under META-INF/versions.
                if (c.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) {
                    continue;
                }
                Path t = into.resolve(n);
                Files.createDirectories(t.getParent());
                // Reads only the current entry and leaves the stream open for the next. A later
                // entry with the same path overwrites the earlier one.
                Files.copy(jar, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void run(List<String> cmd) throws IOException, InterruptedException {
        // stderr is merged so one reader drains both. Reading to the end before waitFor keeps a
        // full pipe from stalling aapt.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // printed on every lookup of android:lStar, which only framework-extra.apk has
                if (!line.contains("is beyond type entryCount") && !line.contains("entry count inconsistent")) {
                    System.out.println(line);
                }
            }
        }
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed (exit " + p.exitValue() + "): " + String.join(" ", cmd));
        }
    }

    /**
     * A missing directory gives an empty list. Sorting keeps the order the same on every run, and
     * an empty suffix matches everything.
     */
    private static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    private static String read(Path p) throws IOException {
        return Files.readString(p, StandardCharsets.UTF_8);
    }

    private static void write(Path p, String s) throws IOException {
        Files.createDirectories(p.getParent());
        Files.writeString(p, s);
    }

    private static void deleteTree(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                // Reverse order deletes children before their directories.
                for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(x);
                }
            }
        }
    }
}
