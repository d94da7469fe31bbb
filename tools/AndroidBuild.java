// The Android part of the Maven build (phase generate-sources), a JDK single-file program:
// unpacks the AARs, jetifies support-library class references, merges the manifests, links the resources
// with Debian's aapt and writes R classes and Robolectric's test_config.properties. Each step is skipped
// when its inputs are unchanged.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    /**
     * Attributes in manifests are read and written in this namespace; without it, getAttributeNS
     * would return an empty string for android:name.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Any attribute in this namespace, and any xmlns:tools declaration, is stripped from library
     * elements by clean before they enter the merged manifest.
     */
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static final String APP_PACKAGE = "com.zensalor.vbparents";
    /**
     * This is passed to aapt as -I, so android: attributes and framework resources resolve during
     * linking.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * These are set once in main. Every other method resolves its paths against them, so main must
     * assign them before any step runs.
     */
    static Path base, target, android;

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Each argument is split at its first '=', so "basedir=/a=b" gives key basedir and value
        // "/a=b". An argument without '=' makes substring(0, -1) throw, and a repeated key keeps
        // its last value.
        for (String s : args) params.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        base = Paths.get(params.get("basedir")).toAbsolutePath().normalize();
        target = base.resolve("target");
        android = target.resolve("android");
        // Both list files are resolved against basedir. mainAars must be a subset of allAars,
        // because only entries of allAars are unpacked.
        List<Path> mainAars = readAarList(base.resolve(params.get("mainAars")));
        List<Path> allAars = readAarList(base.resolve(params.get("allAars")));
        // The order matters: unpack writes aars.stamp, which link uses as an input, and the merged
        // manifest feeds both link and the test config.
        List<Aar> aars = unpack(mainAars, allAars, Paths.get(params.get("jetifierJar")));
        Path manifest = mergeManifests(aars);
        link(aars, manifest);
        writeTestConfig(manifest);
    }

    /**
     * When main is true, the AAR's classes go to target/classes and its manifest is merged. When
     * it is false, its classes go only to target/test-classes.
     */
    record Aar(String name, Path dir, boolean main) {}

    /**
     * The file holds one line joined by the platform path separator, so "x.aar:y.aar" on Linux
     * gives two paths. An empty or blank file gives an empty list.
     */
    static List<Path> readAarList(Path file) throws IOException {
        String s = Files.readString(file).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    // unzip each AAR, copy its classes into target/classes (runtime) or target/test-classes (test only),
    // rewriting support-library names that no AAR defines to their AndroidX names
    static List<Aar> unpack(List<Path> mainAars, List<Path> allAars, Path jetifierJar) throws Exception {
        Path aarRoot = android.resolve("aars");
        List<Aar> aars = new ArrayList<>();
        Set<Path> mainSet = new HashSet<>(mainAars);
        for (Path p : allAars) {
            String name = p.getFileName().toString().replaceFirst("\\.aar$", "");
            // Each unpack directory is named after the file name without ".aar", for example
            // aars/foo for /repo/foo.aar.
            aars.add(new Aar(name, aarRoot.resolve(name), mainSet.contains(p)));
        }
        // The stamp records each path with its role, for example "/r/a.aar main\n/r/b.aar test".
        // Moving an AAR between the two sets therefore changes the stamp and forces a full redo.
        String stamp = allAars.stream().map(p -> p + (mainSet.contains(p) ? " main" : " test"))
                .collect(Collectors.joining("\n"));
        Path stampFile = android.resolve("aars.stamp");
        // Work is skipped only when the stamp under android matches and its copy in classes still
        // exists. Deleting target/classes alone therefore forces a rerun.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(target.resolve("classes/META-INF/aars.stamp"))) return aars;

        // All three trees are removed whole, so nothing from an AAR dropped from the list remains.
        deleteTree(aarRoot);
        deleteTree(target.resolve("classes"));
        deleteTree(target.resolve("test-classes"));
        // This relies on aars having been built in the same order as allAars, so index i pairs
        // each file with its directory.
        for (int i = 0; i < allAars.size(); i++) unzip(allAars.get(i), aars.get(i).dir());

        // every class that some AAR defines, and the type map of Jetifier
        Set<String> defined = new HashSet<>();
        // LinkedHashMap keeps AAR order. When two jars write the same entry into the same output
        // directory, the later one overwrites the earlier.
        Map<Aar, List<Path>> jars = new LinkedHashMap<>();
        for (Aar aar : aars) {
            List<Path> list = new ArrayList<>();
            if (Files.exists(aar.dir().resolve("classes.jar"))) list.add(aar.dir().resolve("classes.jar"));
            Path libs = aar.dir().resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(list::add);
            }
            jars.put(aar, list);
            for (Path jar : list) try (ZipFile z = new ZipFile(jar.toFile())) {
                // Entry names lose ".class", so "a/b/C$D.class" is recorded as "a/b/C$D", which
                // matches the internal names jetify sees.
                z.stream().map(ZipEntry::getName).filter(n -> n.endsWith(".class"))
                        .forEach(n -> defined.add(n.substring(0, n.length() - 6)));
            }
        }
        Map<String, String> typeMap = jetifierTypes(jetifierJar);
        // Service registration files are gathered and concatenated, not overwritten, so providers
        // listed by several jars for one interface all survive. Each chunk ends with a newline.
        Map<Path, StringBuilder> services = new HashMap<>();
        for (Map.Entry<Aar, List<Path>> e : jars.entrySet()) {
            Path out = target.resolve(e.getKey().main() ? "classes" : "test-classes");
            for (Path jar : e.getValue()) try (ZipFile z = new ZipFile(jar.toFile())) {
                for (ZipEntry ze : Collections.list(z.entries())) {
                    if (ze.isDirectory()) continue;
                    String n = ze.getName();
                    byte[] data = z.getInputStream(ze).readAllBytes();
                    if (n.startsWith("META-INF/services/")) {
                        services.computeIfAbsent(out.resolve(n), k -> new StringBuilder())
                                .append(new String(data, StandardCharsets.UTF_8)).append('\n');
                        continue;
                    }
                    // Only class files are rewritten; every other entry is copied byte for byte.
                    if (n.endsWith(".class")) data = jetify(data, typeMap, defined);
                    Path f = out.resolve(n);
                    Files.createDirectories(f.getParent());
                    Files.write(f, data);
                }
            }
        }
        for (Map.Entry<Path, StringBuilder> e : services.entrySet()) {
            Files.createDirectories(e.getKey().getParent());
            Files.writeString(e.getKey(), e.getValue());
        }
        // The stamps are written last, so a failure part way through leaves no matching stamp, and
        // the next run redoes everything.
        Files.createDirectories(target.resolve("classes/META-INF"));
        Files.writeString(target.resolve("classes/META-INF/aars.stamp"), stamp);
        Files.writeString(stampFile, stamp);
        return aars;
    }

    /**
     * The text from the "types" key after "map" up to the first '}' is scanned, and every "a": "b"
     * string pair in it becomes a map entry. This works only while that object holds flat string
     * pairs.
     */
    static Map<String, String> jetifierTypes(Path jar) throws IOException {
        Map<String, String> map = new HashMap<>();
        try (ZipFile z = new ZipFile(jar.toFile())) {
            String text = new String(z.getInputStream(z.getEntry("default.generated.config")).readAllBytes(),
                    StandardCharsets.UTF_8);
            int start = text.indexOf("\"types\"", text.indexOf("\"map\""));
            int end = text.indexOf('}', start);
            Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]+)\"").matcher(text.substring(start, end));
            while (m.find()) map.put(m.group(1), m.group(2));
        }
        return map;
    }

    /**
     * Group 1 is the outer class path and group 2 an optional $-suffix. For
     * "Landroid/support/v4/app/Fragment$SavedState;", group 1 is "android/support/v4/app/Fragment"
     * and group 2 is "$SavedState"; the ';' ends the match.
     */
    static final Pattern SUPPORT_NAME = Pattern.compile("(android/support/[A-Za-z0-9_/]+)((\\$[A-Za-z0-9_$]+)?)");

    // rewrites the CONSTANT_Utf8 entries of a class file; other bytes stay as they are
    static byte[] jetify(byte[] data, Map<String, String> typeMap, Set<String> defined) throws IOException {
        // ISO-8859-1 maps each byte to one char, so this is a plain byte search. Classes without
        // the prefix are returned untouched, without being parsed.
        if (!new String(data, StandardCharsets.ISO_8859_1).contains("android/support/")) return data;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length + 256);
        DataOutputStream out = new DataOutputStream(bout);
        // These copy the magic number, then the minor and major version.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        // The pool count is one more than the number of slots, and slot 0 is unused, so the loop
        // runs from 1.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                // The names matched are ASCII. ISO-8859-1 round-trips every other byte of the
                // modified UTF-8 unchanged, so only the matched segments differ.
                case 1 -> {
                    byte[] b = new byte[in.readUnsignedShort()];
                    in.readFully(b);
                    String s = new String(b, StandardCharsets.ISO_8859_1);
                    if (s.contains("android/support/")) {
                        Matcher m = SUPPORT_NAME.matcher(s);
                        StringBuilder sb = new StringBuilder();
                        while (m.find()) {
                            String cls = m.group(1);
                            // A name that some AAR defines keeps its support name. Otherwise it
                            // takes Jetifier's mapping, or stays unchanged if unmapped, and the
                            // nested suffix is appended again, so if X maps to Y, then X$Inner
                            // becomes Y$Inner.
                            String mapped = defined.contains(cls) ? cls : typeMap.getOrDefault(cls, cls);
                            // quoteReplacement is needed because '$' in nested class names would
                            // otherwise be read as a group reference.
                            m.appendReplacement(sb, Matcher.quoteReplacement(mapped + m.group(2)));
                        }
                        m.appendTail(sb);
                        b = sb.toString().getBytes(StandardCharsets.ISO_8859_1);
                    }
                    // The length is recomputed, because a mapped name can be longer or shorter
                    // than the original.
                    out.writeShort(b.length);
                    out.write(b);
                }
                // These tags have four-byte bodies: Integer, Float, the three member references,
                // NameAndType, Dynamic and InvokeDynamic.
                case 3, 4, 9, 10, 11, 12, 17, 18 -> out.writeInt(in.readInt());
                // Long and Double take two pool slots, so the index skips one.
                case 5, 6 -> { out.writeLong(in.readLong()); i++; }
                // These tags carry a single two-byte index: Class, String, MethodType, Module and
                // Package.
                case 7, 8, 16, 19, 20 -> out.writeShort(in.readUnsignedShort());
                // MethodHandle holds a reference-kind byte followed by an index.
                case 15 -> { out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); }
                // An unknown tag means the rest of the pool cannot be sized, so the method throws
                // rather than emit a broken class.
                default -> throw new IOException("constant pool tag " + tag);
            }
        }
        // Everything after the pool refers to it by index, and the slot count is unchanged, so it
        // is copied raw.
        in.transferTo(out);
        out.flush();
        return bout.toByteArray();
    }

    // the app manifest with the libraries' permissions and components
    static Path mergeManifests(List<Aar> aars) throws Exception {
        Path appManifest = base.resolve("src/main/AndroidManifest.xml");
        Path merged = android.resolve("AndroidManifest.xml");
        // The inputs are the app manifest plus the manifest of each main AAR that has one;
        // test-only AARs never contribute.
        List<Path> inputs = new ArrayList<>(List.of(appManifest));
        for (Aar aar : aars) if (aar.main() && Files.exists(aar.dir().resolve("AndroidManifest.xml")))
            inputs.add(aar.dir().resolve("AndroidManifest.xml"));
        if (upToDate(merged, inputs)) return merged;

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(appManifest.toFile());
        Element root = doc.getDocumentElement();
        Element app = first(root, "application");
        Set<String> permissions = new HashSet<>();
        // Names already present in the app manifest are seeded here, so the app's own permissions
        // and components take precedence over library copies.
        for (Element e : children(root, "uses-permission")) permissions.add(e.getAttributeNS(ANDROID_NS, "name"));
        Map<String, Element> components = new HashMap<>();
        for (Element e : children(app, null)) components.put(e.getAttributeNS(ANDROID_NS, "name"), e);

        for (Path lib : inputs.subList(1, inputs.size())) {
            Document libDoc = f.newDocumentBuilder().parse(lib.toFile());
            Element libRoot = libDoc.getDocumentElement();
            String pkg = libRoot.getAttribute("package");
            for (Element e : children(libRoot, "uses-permission")) {
                // The placeholder becomes the app package, so "${applicationId}.permission.X"
                // turns into the app's own permission name.
                String name = e.getAttributeNS(ANDROID_NS, "name").replace("${applicationId}", APP_PACKAGE);
                // add returns false for a name already seen, so each permission is inserted at
                // most once across all libraries.
                if (permissions.add(name)) {
                    Element p = (Element) doc.importNode(e, true);
                    p.setAttributeNS(ANDROID_NS, "android:name", name);
                    clean(p);
                    // Insertion before application keeps every uses-permission ahead of the
                    // application element.
                    root.insertBefore(p, app);
                }
            }
            Element libApp = first(libRoot, "application");
            if (libApp == null) continue;
            for (Element e : children(libApp, null)) {
                // Only component tags are merged; other children of a library's application, such
                // as meta-data or uses-library, are dropped.
                if (!Set.of("activity", "service", "receiver", "provider", "activity-alias").contains(e.getTagName()))
                    continue;
                Element c = (Element) doc.importNode(e, true);
                // Names are resolved before the lookup, so a library's ".Foo" is compared against
                // the app's fully qualified names.
                resolve(c, pkg);
                String name = c.getAttributeNS(ANDROID_NS, "name");
                Element existing = components.get(name);
                // An unseen component is added whole. For a name that exists already, only
                // meta-data entries with new names are added; the library copy's other attributes
                // and children are discarded.
                if (existing == null) {
                    app.appendChild(c);
                    components.put(name, c);
                } else {
                    Set<String> metas = new HashSet<>();
                    for (Element m : children(existing, "meta-data")) metas.add(m.getAttributeNS(ANDROID_NS, "name"));
                    for (Element m : children(c, "meta-data"))
                        if (metas.add(m.getAttributeNS(ANDROID_NS, "name"))) existing.appendChild(m);
                }
            }
        }
        Files.createDirectories(android);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(merged.toFile()));
        return merged;
    }

    /**
     * A relative name gets the library package: with pkg "com.lib", both ".Foo" and "Foo" become
     * "com.lib.Foo", while "a.Foo" is left as is. Bare names on meta-data, action and category are
     * left alone.
     */
    static void resolve(Element e, String pkg) {
        clean(e);
        for (String attr : List.of("name", "targetActivity")) {
            String v = e.getAttributeNS(ANDROID_NS, attr);
            if (v.startsWith(".")) e.setAttributeNS(ANDROID_NS, "android:" + attr, pkg + v);
            else if (!v.isEmpty() && !v.contains(".") && !e.getTagName().equals("meta-data")
                    && !e.getTagName().equals("action") && !e.getTagName().equals("category"))
                e.setAttributeNS(ANDROID_NS, "android:" + attr, pkg + "." + v);
        }
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr at = (Attr) attrs.item(i);
            // The placeholder is replaced in every attribute of the element, for example an
            // authority of "${applicationId}.provider".
            if (at.getValue().contains("${applicationId}")) at.setValue(at.getValue().replace("${applicationId}", APP_PACKAGE));
        }
        // Recursion reaches intent filters, meta-data and other nested elements.
        for (Element c : children(e, null)) resolve(c, pkg);
    }

    static void clean(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because the NamedNodeMap is live: after a removal, the next
        // attribute moves down into the freed index, and a forward loop would skip it.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr at = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(at.getNamespaceURI()) || "xmlns:tools".equals(at.getName())) e.removeAttributeNode(at);
        }
    }

    /**
     * Returns null when there is no such child. Callers must check, as mergeManifests does for a
     * library's application.
     */
    static Element first(Element parent, String tag) {
        List<Element> l = children(parent, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Only direct child elements are returned, in document order; text and comments are skipped. A
     * null tag matches every element.
     */
    static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && (tag == null || e.getTagName().equals(tag))) l.add(e);
        return l;
    }

    // aapt1 fixes on the library resources, then aapt package -> resources.ap_ and R classes
    static void link(List<Aar> aars, Path manifest) throws Exception {
        Path appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path ap = android.resolve("resources.ap_");
        Path rDir = target.resolve("generated-sources/aapt");
        // The inputs are the merged manifest, the AAR stamp and every file under src/main/res and
        // src/main/assets.
        List<Path> inputs = new ArrayList<>(List.of(manifest, android.resolve("aars.stamp")));
        try (Stream<Path> s = Stream.concat(Files.walk(appRes), Files.walk(assets))) { s.filter(Files::isRegularFile).forEach(inputs::add); }
        // Timestamps cannot reveal a deleted file, so appResRemoved also compares the current file
        // list with the one recorded after the last link.
        if (upToDate(ap, inputs) && Files.isDirectory(rDir) && !appResRemoved(appRes, assets)) return;

        List<Aar> withRes = new ArrayList<>();
        // AARs with a res directory are linked whether they are main or test-only.
        for (Aar aar : aars) if (Files.isDirectory(aar.dir().resolve("res"))) withRes.add(aar);
        Set<String> referenced = new TreeSet<>();
        Pattern idRef = Pattern.compile("@id/([A-Za-z0-9_.]+)");
        List<Path> resDirs = new ArrayList<>(List.of(appRes));
        for (Aar aar : withRes) resDirs.add(aar.dir().resolve("res"));
        for (Path dir : resDirs) {
            List<Path> files;
            try (Stream<Path> s = Files.walk(dir)) { files = s.filter(p -> p.toString().endsWith(".xml")).toList(); }
            for (Path p : files) {
                String text = Files.readString(p);
                String fixed = text;
                // Only library values files are edited; app resources are only scanned for @id
                // references.
                if (!dir.equals(appRes) && p.getParent().getFileName().toString().startsWith("values")) {
                    // "<id name=" becomes the "<item type="id" name=" form.
                    fixed = fixed.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                    // A redeclared android: attribute loses its format, so "<attr
                    // name="android:textColor" format="color"/>" becomes "<attr
                    // name="android:textColor"/>".
                    fixed = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(fixed)
                            .replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                    // This tidies what the rewrite at 335 leaves: "<id name="a"></id>" becomes
                    // "<item type="id" name="a"></id>" there, and "<item type="id" name="a"/>"
                    // here.
                    fixed = fixed.replaceAll("(<item type=\"id\" name=\"[^\"]+\")\\s*/>", "$1/>")
                            .replaceAll("(<item type=\"id\" name=\"[^\"]+\")\\s*>\\s*</id>", "$1/>");
                }
                // Every @id/ reference in every XML file, app and library alike, is collected.
                Matcher m = idRef.matcher(fixed);
                while (m.find()) referenced.add(m.group(1));
                // Unchanged files are not rewritten, so their modification times stay as they
                // were.
                if (!fixed.equals(text)) Files.writeString(p, fixed);
            }
        }
        Path overlay = android.resolve("ids-overlay/res/values");
        Files.createDirectories(overlay);
        // Every referenced name is declared as an id resource. The TreeSet keeps the file sorted
        // and the same from run to run.
        Files.writeString(overlay.resolve("ids.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + referenced.stream().map(n -> "  <item type=\"id\" name=\"" + n + "\"/>\n").collect(Collectors.joining())
                + "</resources>\n");

        // aapt's own Java output goes to this scratch directory and is not read back; R classes
        // come from the symbol file below.
        Path scratch = android.resolve("aapt-r");
        deleteTree(scratch);
        Files.createDirectories(scratch);
        // In aapt, the first -S directory takes precedence, so app resources win over library
        // ones. --auto-add-overlay lets later directories add new resources as well as override.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", appRes.toString()));
        for (Aar aar : withRes) { cmd.add("-S"); cmd.add(aar.dir().resolve("res").toString()); }
        cmd.addAll(List.of("-S", overlay.getParent().toString(), "-J", scratch.toString(), "-F", ap.toString(),
                "-A", assets.toString(), "--output-text-symbols", android.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes to this process's console, and a nonzero exit aborts the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // R classes from the symbols: the app's whole table, each library's own symbols (its R.txt)
        List<String[]> symbols = new ArrayList<>();
        for (String line : Files.readAllLines(android.resolve("R.txt"))) {
            // A line such as "int string title 0x7f0b0001" splits into type, class, name and
            // value. The limit of 4 keeps a styleable value like "{ 0x1, 0x2 }" whole in the last
            // part.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) symbols.add(parts);
        }
        deleteTree(rDir);
        // The app's R gets every symbol in the table.
        writeR(rDir, APP_PACKAGE, symbols, null);
        Set<String> done = new HashSet<>(Set.of(APP_PACKAGE));
        for (Aar aar : withRes) {
            Path rtxt = aar.dir().resolve("R.txt");
            String pkg = packageOf(aar.dir().resolve("AndroidManifest.xml"));
            // An AAR gets no R of its own when it has no manifest package, or when that package is
            // the app's or was already written.
            if (pkg == null || !done.add(pkg)) continue;
            Set<String> own = new HashSet<>();
            if (Files.exists(rtxt)) for (String line : Files.readAllLines(rtxt)) {
                String[] parts = line.split(" ", 4);
                // Each line of the library's R.txt yields a key such as "string/title" that
                // filters the app table.
                if (parts.length >= 3) own.add(parts[1] + "/" + parts[2]);
            }
            // A missing or empty R.txt means null, which gives that library the full table.
            if (own.isEmpty()) own = null;
            writeR(rDir, pkg, symbols, own);
        }
        // The output's time is set to now, so the next upToDate check sees it as newer than every
        // input of this run.
        Files.setLastModifiedTime(ap, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis()));
        // The file list is recorded only after linking has succeeded.
        Files.writeString(android.resolve("app-res.list"), appResList(appRes, assets));
    }

    static boolean appResRemoved(Path appRes, Path assets) throws IOException {
        Path list = android.resolve("app-res.list");
        // A missing list counts as a change.
        return !Files.exists(list) || !Files.readString(list).equals(appResList(appRes, assets));
    }

    /**
     * Sorted file paths joined by newlines. A deleted or renamed file changes this string even
     * though no timestamp grows.
     */
    static String appResList(Path... dirs) throws IOException {
        List<String> files = new ArrayList<>();
        for (Path dir : dirs)
            try (Stream<Path> s = Files.walk(dir)) { s.filter(Files::isRegularFile).map(Path::toString).forEach(files::add); }
        return files.stream().sorted().collect(Collectors.joining("\n"));
    }

    /**
     * With only null, every symbol is written; otherwise only those whose "class/name" key is in
     * the set.
     */
    static void writeR(Path rDir, String pkg, List<String[]> symbols, Set<String> only) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String[] s : symbols) {
            if (only != null && !only.contains(s[1] + "/" + s[2])) continue;
            // Braces are stripped and then added back, so "{ 0x1, 0x2 }" and "0x1, 0x2" both
            // become "{ 0x1, 0x2 }".
            String value = s[0].equals("int[]") ? "{ " + s[3].replaceAll("[{}]", "").trim() + " }" : s[3];
            classes.computeIfAbsent(s[1], k -> new StringBuilder())
                    .append("        public static final ").append(s[0]).append(' ').append(s[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : classes.entrySet())
            sb.append("    public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("    }\n");
        sb.append("}\n");
        // The package's dots become directories, so "a.b" is written to a/b/R.java.
        Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb);
    }

    static String packageOf(Path manifest) throws Exception {
        if (!Files.exists(manifest)) return null;
        // The first package="…" attribute is matched in the raw text; the manifest is not parsed
        // as XML.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // where Robolectric finds the merged manifest, the resources and the app's package
    static void writeTestConfig(Path manifest) throws IOException {
        Path f = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        // The paths are absolute, because base was made absolute in main.
        Files.writeString(f, "android_merged_manifest=" + manifest + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static boolean upToDate(Path output, List<Path> inputs) throws IOException {
        // A missing output is stale. Missing inputs are ignored, and only an input strictly newer
        // than the output counts as a change.
        if (!Files.exists(output)) return false;
        long t = Files.getLastModifiedTime(output).toMillis();
        for (Path p : inputs) if (Files.exists(p) && Files.getLastModifiedTime(p).toMillis() > t) return false;
        return true;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                // Entries whose normalized path leaves dir, such as "../x", are skipped.
                Path f = dir.resolve(e.getName()).normalize();
                if (!f.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                // Files left from an earlier unpack are replaced.
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents ("a/b" sorts after "a"), so each
            // directory is already empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
