/*
 * main turns --key=value arguments into a map and wipes the AAR work directory and gen. It then
 * calls unpack once per listed AAR, keeping an Aar record for each compile/runtime one. The
 * records' res and assets directories become aapt's -S and -A inputs. Their R.txt lines are later
 * matched by type and name against the R.txt that aapt writes for the app, and writeR turns the
 * matches into Java. The steps must run in this order, because step 3 reads the R.txt written in
 * step 2. Every fatal condition goes through fail, which prints the message and ends the process
 * with status 1.
 */
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's
 * single-file source launcher: {@code java tools/AndroidPrep.java --key=value ...}.
 *
 * <ol>
 *   <li>Unpacks every AAR that Maven resolved (lists written by dependency:build-classpath):
 *       classes.jar (+ libs/*.jar) of compile/runtime AARs into target/classes, of test-only
 *       AARs (androidx.test:monitor, ...) into target/test-classes; res/ and assets/ into the work
 *       dir, rewriting the few AAPT2-only constructs that Debian's aapt (v1) rejects.</li>
 *   <li>Runs aapt once: app res first, then every AAR res as an overlay; writes the app's R.java,
 *       R.txt and the resource APK (resources.ap_) that Robolectric loads.</li>
 *   <li>Writes one R.java per library package, holding the symbols listed in that AAR's R.txt
 *       with the final ids from the app's R.txt (what the Android Gradle plugin does); with
 *       --r-mode=extra-packages aapt's own --extra-packages is used instead (much bigger).</li>
 *   <li>Writes com/android/tools/test_config.properties for Robolectric.</li>
 * </ol>
 */
public class AndroidPrep {

  /**
   * Captures the package value of the opening <manifest> tag only: [^>] keeps the search inside
   * that one tag.
   */
  static final Pattern PACKAGE_ATTR = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);
  /**
   * Needs whitespace after "<id" and captures it so the replacement keeps it; "<identifier" is not
   * matched.
   */
  static final Pattern ID_TAG = Pattern.compile("<id(\\s)");
  static final Pattern ID_CLOSE = Pattern.compile("</id>");
  static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
  /**
   * Takes the whitespace before format= with it, so removing the attribute leaves no double space.
   */
  static final Pattern FORMAT_ATTR = Pattern.compile("\\s+format\\s*=\\s*\"[^\"]*\"");
  static final Pattern ID_REF = Pattern.compile("\"@id/");

  public static void main(String[] argv) throws Exception {
    Map<String, String> a = new LinkedHashMap<>();
    for (String s : argv) {
      int eq = s.indexOf('=');
      // "--r-mode=extra-packages" gives key "r-mode" and value "extra-packages"; a repeated key
      // keeps its last value, and "--x=" gives an empty value.
      if (!s.startsWith("--") || eq < 0) throw new IllegalArgumentException("bad argument: " + s);
      a.put(s.substring(2, eq), s.substring(eq + 1));
    }
    Path manifest = path(a, "manifest");
    Path appRes = path(a, "res");
    // Optional: it is only passed to aapt when it names an existing directory (see the -A step
    // below).
    Path appAssets = Paths.get(a.getOrDefault("assets", "none"));
    Path classes = path(a, "classes");
    Path testClasses = path(a, "test-classes");
    Path gen = path(a, "gen");
    Path work = path(a, "work");
    String aapt = a.getOrDefault("aapt", "aapt");
    Path framework = path(a, "framework");
    String rMode = a.getOrDefault("r-mode", "rtxt");
    // With no --skip-r the set holds just the empty string, which matches no package.
    Set<String> skipR = new LinkedHashSet<>(List.of(a.getOrDefault("skip-r", "").split(",")));

    // This check comes before anything is deleted, so a missing framework APK leaves the previous
    // output in place.
    if (!Files.isRegularFile(framework)) {
      fail("framework-res.apk not found at " + framework
          + " (apt-get install aapt android-framework-res)");
    }
    // gen is emptied, so it holds only the R.java files this run writes.
    deleteTree(work.resolve("aar"));
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    // 1. unpack AARs
    List<Aar> mainAars = new ArrayList<>();
    // The index is the list size before the add, so the work directories are numbered 000, 001,
    // ... in list order, and two AARs with the same file name still get separate directories.
    for (Path p : readList(path(a, "aars"))) mainAars.add(unpack(p, work, classes, true, mainAars.size()));
    int testCount = 0;
    // Test AARs go through unpack without resources, so only their jars are extracted; nothing is
    // written under their index directory, which is why 0 is enough.
    for (Path p : readList(path(a, "test-aars"))) { unpack(p, work, testClasses, false, 0); testCount++; }

    String appPackage = manifestPackage(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8), manifest);

    // 2. aapt
    List<String> cmd = new ArrayList<>();
    cmd.add(aapt);
    cmd.add("package");
    // -f lets aapt overwrite existing output, and -m makes it create the package directories under
    // -J.
    cmd.add("-f");
    cmd.add("-m");
    // --auto-add-overlay lets overlay resources add names that the app's own res does not declare.
    cmd.add("--auto-add-overlay");
    cmd.add("--no-crunch");
    cmd.add("-M"); cmd.add(manifest.toString());
    cmd.add("-I"); cmd.add(framework.toString());
    // In aapt v1 the leftmost -S wins when two directories define the same resource, so app
    // resources win over library ones.
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (Aar aar : mainAars) if (aar.res != null) { cmd.add("-S"); cmd.add(aar.res.toString()); }
    if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
    for (Aar aar : mainAars) if (aar.assets != null) { cmd.add("-A"); cmd.add(aar.assets.toString()); }
    Set<String> libPackages = new LinkedHashSet<>();
    // Only AARs that have an R.txt and a package other than the app's get a library R class; the
    // set also merges AARs that share a package.
    for (Aar aar : mainAars) if (aar.rTxt != null && !aar.pkg.equals(appPackage)) libPackages.add(aar.pkg);
    if (rMode.equals("extra-packages") && !libPackages.isEmpty()) {
      cmd.add("--extra-packages");
      cmd.add(String.join(":", libPackages));
    }
    cmd.add("-J"); cmd.add(gen.toString());
    // aapt writes R.txt into the work directory here, and step 3 reads it back.
    cmd.add("--output-text-symbols"); cmd.add(work.toString());
    Path apk = work.resolve("resources.ap_");
    cmd.add("-F"); cmd.add(apk.toString());
    // Removing the old APK first means the isRegularFile check below proves this run produced it.
    Files.deleteIfExists(apk);
    System.out.println("[android-prep] " + String.join(" ", cmd));
    Process proc;
    try {
      // stderr is merged into stdout, so the single read below drains both and aapt cannot block
      // on a full error pipe.
      proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      fail("cannot run " + aapt + " (apt-get install aapt android-framework-res): " + e.getMessage());
      // fail has already exited; this return only satisfies the compiler's definite assignment of
      // proc.
      return;
    }
    // All output is read before waitFor, because an unread pipe could stop aapt and make waitFor
    // hang.
    String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = proc.waitFor();
    if (!out.isBlank()) System.out.println(out.strip());
    // An exit code of 0 without an APK is still a failure.
    if (rc != 0 || !Files.isRegularFile(apk)) fail("aapt failed with exit code " + rc);

    // 3. library R classes from R.txt
    int rClasses = 0;
    if (!rMode.equals("extra-packages")) {
      Map<String, String[]> appSymbols = new LinkedHashMap<>();
      for (String line : Files.readAllLines(work.resolve("R.txt"))) {
        String[] s = splitSymbol(line);
        // Keyed by "type name", e.g. "id toolbar", with the whole split line (its final id
        // included) as the value.
        if (s != null) appSymbols.put(s[1] + " " + s[2], s);
      }
      // TreeMaps at every level sort packages, types and names, so the generated R.java is the
      // same on each run for the same inputs.
      Map<String, Map<String, Map<String, String[]>>> byPkg = new TreeMap<>();
      List<String> unlinked = new ArrayList<>();
      for (Aar aar : mainAars) {
        // The app's own R is generated by aapt, and packages named in --skip-r get no class.
        if (aar.rTxt == null || aar.pkg.equals(appPackage) || skipR.contains(aar.pkg)) continue;
        // AARs that share a package fill one map and so get one R class; a name seen twice keeps
        // the app's single resolved entry.
        Map<String, Map<String, String[]>> types = byPkg.computeIfAbsent(aar.pkg, k -> new TreeMap<>());
        for (String line : aar.rTxt) {
          String[] s = splitSymbol(line);
          if (s == null) continue;
          // The app's entry is used whole. For example, AAR "int attr colorPrimary 0x0" with app
          // "int attr colorPrimary 0x7f030001" gives a field with the value 0x7f030001, and
          // styleables take the app's full array.
          String[] resolved = appSymbols.get(s[1] + " " + s[2]);
          if (resolved == null) { // e.g. resources of an older dependency version: skipped
            unlinked.add(aar.name + ": " + line);
            continue;
          }
          types.computeIfAbsent(s[1], k -> new TreeMap<>()).put(s[2], resolved);
        }
      }
      // Written even when empty, so an old list from an earlier run is replaced.
      Files.write(work.resolve("unlinked-symbols.txt"), unlinked);
      if (!unlinked.isEmpty()) {
        System.out.println("[android-prep] " + unlinked.size() + " symbols of AAR R.txt files are not in"
            + " the linked resources (left out of the library R classes): see "
            + work.resolve("unlinked-symbols.txt"));
      }
      for (Map.Entry<String, Map<String, Map<String, String[]>>> e : byPkg.entrySet()) {
        writeR(gen, e.getKey(), e.getValue());
        rClasses++;
      }
    } else {
      // Here aapt itself wrote these classes, so only their number is known for the summary.
      rClasses = libPackages.size();
    }

    // 4. Robolectric build-system config
    Path testConfig = path(a, "test-config");
    // Properties.store escapes values as the properties format requires, and Robolectric reads the
    // three keys below.
    Files.createDirectories(testConfig.getParent());
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", manifest.toString());
    props.setProperty("android_resource_apk", apk.toString());
    props.setProperty("android_custom_package", appPackage);
    try (Writer w = Files.newBufferedWriter(testConfig)) {
      props.store(w, "written by tools/AndroidPrep.java");
    }
    System.out.println("[android-prep] " + mainAars.size() + " AARs unpacked into " + classes + ", "
        + testCount + " test AARs into " + testClasses + "; R for " + appPackage + " + " + rClasses
        + " library packages in " + gen + "; " + apk + " (" + Files.size(apk) + " bytes); " + testConfig);
  }

  /**
   * res, assets and rTxt stay null when an AAR lacks them. pkg is set only for AARs unpacked with
   * resources.
   */
  static final class Aar {
    String name;
    String pkg;
    Path res;
    Path assets;
    List<String> rTxt;
  }

  static Aar unpack(Path file, Path work, Path classesOut, boolean withResources, int index) throws IOException {
    Aar aar = new Aar();
    String base = file.getFileName().toString().replaceFirst("\\.aar$", "");
    aar.name = base;
    // For example, index 7 and base "core" give the directory "007-core".
    Path dir = work.resolve("aar").resolve(String.format("%03d-%s", index, base));
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(file))) {
      ZipEntry e;
      // ZipInputStream is sequential: each readAllBytes below reads only the current entry.
      while ((e = zin.getNextEntry()) != null) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        // Jars are extracted for main and test AARs alike; for test AARs, everything else is
        // skipped by the next branch.
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          unjar(zin.readAllBytes(), classesOut);
        } else if (!withResources) {
          continue;
        } else if (n.equals("AndroidManifest.xml")) {
          aar.pkg = manifestPackage(new String(zin.readAllBytes(), StandardCharsets.UTF_8), file);
        } else if (n.equals("R.txt")) {
          // Blank lines are dropped, and an R.txt with only blank lines leaves rTxt null, so that
          // library gets no R class.
          List<String> lines = new String(zin.readAllBytes(), StandardCharsets.UTF_8).lines()
              .filter(l -> !l.isBlank()).toList();
          if (!lines.isEmpty()) aar.rTxt = lines;
        } else if (n.startsWith("res/")) {
          // safeResolve throws for an entry whose path leads outside dir.
          Path target = safeResolve(dir, n);
          Files.createDirectories(target.getParent());
          byte[] data = zin.readAllBytes();
          // Only XML under res/ is rewritten; images and other binaries are copied byte for byte.
          if (n.endsWith(".xml")) data = sanitize(n, data);
          Files.write(target, data);
          aar.res = dir.resolve("res");
        } else if (n.startsWith("assets/")) {
          Path target = safeResolve(dir, n);
          Files.createDirectories(target.getParent());
          Files.write(target, zin.readAllBytes());
          aar.assets = dir.resolve("assets");
        }
      }
    }
    // A main AAR must name its package, since its R class and the app-package check depend on it.
    if (withResources && aar.pkg == null) throw new IOException("no package in AndroidManifest.xml of " + file);
    return aar;
  }

  /** Rewrites AAPT2-only syntax found in AARs into what aapt v1 accepts. */
  static byte[] sanitize(String entry, byte[] data) {
    // The entry name always starts with "res/" here, so "res/values-v21/values.xml" gives dirName
    // "values-v21" and type "values".
    String dirName = entry.split("/")[1];
    String type = dirName.split("-")[0];
    String s = new String(data, StandardCharsets.UTF_8);
    String orig = s;
    if (type.equals("values")) {
      // <id name="x"/>  ->  <item type="id" name="x"/>
      s = ID_TAG.matcher(s).replaceAll("<item type=\"id\"$1");
      s = ID_CLOSE.matcher(s).replaceAll("</item>");
      // <declare-styleable><attr name="android:alpha" format="float"/>: v1 says "already defined"
      Matcher m = ATTR_TAG.matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String tag = m.group();
        // Only attributes from the android: namespace lose their format, and attributes the
        // library defines keep it.
        if (tag.contains("name=\"android:")) tag = FORMAT_ATTR.matcher(tag).replaceAll("");
        // quoteReplacement keeps a $ or \ inside the tag from being read as a group reference.
        m.appendReplacement(sb, Matcher.quoteReplacement(tag));
      }
      m.appendTail(sb);
      s = sb.toString();
    } else if (type.equals("layout") || type.equals("menu") || type.equals("xml")) {
      // forward references to ids declared later in the file: v1 needs "@+id/"
      s = ID_REF.matcher(s).replaceAll("\"@+id/");
    }
    // Returning the original array when nothing changed keeps untouched files byte-identical,
    // including their original encoding.
    return s.equals(orig) ? data : s.getBytes(StandardCharsets.UTF_8);
  }

  static void unjar(byte[] jar, Path out) throws IOException {
    try (ZipInputStream zin = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        // Skipping the manifest keeps jars from overwriting one another's META-INF/MANIFEST.MF;
        // other duplicate entries are overwritten, so the last jar read wins.
        if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
        Path target = safeResolve(out, e.getName());
        Files.createDirectories(target.getParent());
        Files.write(target, zin.readAllBytes());
      }
    }
  }

  static void writeR(Path gen, String pkg, Map<String, Map<String, String[]>> types) throws IOException {
    Path file = gen.resolve(pkg.replace('.', File.separatorChar)).resolve("R.java");
    Files.createDirectories(file.getParent());
    StringBuilder sb = new StringBuilder();
    sb.append("/* Generated by tools/AndroidPrep.java from the AAR's R.txt and the app's R.txt. */\n");
    sb.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, Map<String, String[]>> t : types.entrySet()) {
      sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ")
          .append(t.getKey()).append("() {}\n");
      // Each array is {javaType, resType, name, value}. A styleable value such as "{ 0x7f01,
      // 0x7f02 }" is already a valid Java array initializer for the int[] field.
      for (String[] s : t.getValue().values()) {
        sb.append("    public static final ").append(s[0]).append(' ').append(s[2]).append(" = ")
            .append(s[3]).append(";\n");
      }
      sb.append("  }\n");
    }
    sb.append("}\n");
    Files.write(file, sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** "int[] styleable Foo { 0x7f01, 0x7f02 }" -> {javaType, resType, name, value}. */
  static String[] splitSymbol(String line) {
    // The limit of 4 keeps a styleable's whole brace list, spaces included, as the fourth field;
    // shorter lines give null and are skipped by the callers.
    String[] p = line.trim().split("\\s+", 4);
    if (p.length < 4) return null;
    return p;
  }

  static String manifestPackage(String xml, Object where) throws IOException {
    Matcher m = PACKAGE_ATTR.matcher(xml);
    // The where argument is used only in the error message.
    if (!m.find()) throw new IOException("no package attribute in manifest of " + where);
    return m.group(1);
  }

  static List<Path> readList(Path listFile) throws IOException {
    List<Path> out = new ArrayList<>();
    // A missing list file counts as an empty list, so that step unpacks nothing.
    if (!Files.isRegularFile(listFile)) return out;
    String s = new String(Files.readAllBytes(listFile), StandardCharsets.UTF_8).trim();
    // The list is split on the platform path separator (":" on Linux), the same separator
    // dependency:build-classpath uses.
    for (String p : s.split(Pattern.quote(File.pathSeparator))) if (!p.isBlank()) out.add(Paths.get(p.trim()));
    return out;
  }

  static Path safeResolve(Path dir, String entry) throws IOException {
    // normalize resolves "..", so with dir /w/aar/000-x the entry "res/../../y" becomes /w/aar/y,
    // fails startsWith and is rejected.
    Path t = dir.resolve(entry).normalize();
    if (!t.startsWith(dir.normalize())) throw new IOException("bad zip entry " + entry);
    return t;
  }

  static Path path(Map<String, String> a, String key) {
    String v = a.get(key);
    if (v == null) throw new IllegalArgumentException("missing --" + key + "=...");
    // Paths are made absolute, so what goes to aapt and into the test config does not depend on
    // the working directory.
    return Paths.get(v).toAbsolutePath();
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (var s = Files.walk(p)) {
      // In reverse order a child path sorts before its parent, so files and subdirectories are
      // deleted before the directories that hold them.
      for (Path x : s.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(x);
    }
  }

  static void fail(String msg) {
    System.err.println("[android-prep] ERROR: " + msg);
    // The process ends here; fail never returns normally.
    System.exit(1);
  }
}
