/*
 * Turns the copied library archives into compiled classes, a merged manifest, R sources and a
 * resource package, all driven in sequence by main. The order matters: the Jetifier pass must
 * finish before the unpack loop reads its outputs, the merged manifest must exist before aapt
 * runs, and the properties file points at what aapt produced. The unzip helper does all extraction
 * and packageOf reads a library's package name for R generation. Every output lives under the
 * target directory.
 */
import com.android.manifmerger.Merger;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by the pom (antrun, generate-sources): turns the AARs that Maven copied to target/aars
 * into what javac and Robolectric need, as the Android build tools would.
 * 1. Play services / Firebase AARs are built on AndroidX 1.0.0; this code uses the support library 28,
 *    which maps one to one: Jetifier in reverse mode rewrites them, and the AndroidX AARs are dropped.
 * 2. Each AAR is unpacked; its classes.jar and libs/*.jar go into target/classes.
 * 3. The library manifests are merged into the app's (target/AndroidManifest.xml).
 * 4. Debian's aapt builds R (target/generated-sources/r) and the resource apk (target/resources.ap_).
 * 5. test_config.properties tells Robolectric where they are.
 * Arguments: project dir, target dir, app package, framework-res.apk.
 */
public class AndroidPrep {

    /**
     * args[3] is used only as aapt's -I include, the framework the resources compile against.
     */
    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(args[1]);
        String pkg = args[2];
        File classes = new File(target, "classes");
        File jetified = new File(target, "aars-jetified");
        File exploded = new File(target, "aar");

        List<File> aars = new ArrayList<>();
        Set<FileMapping> toJetify = new HashSet<>();
        File[] copied = new File(target, "aars").listFiles();
        // Sorting by file name fixes the order of the manifests, the -S directories and the extra
        // packages, and decides which jar wins when two share an entry in target/classes.
        Arrays.sort(copied);
        for (File aar : copied) {
            String name = aar.getName();
            // The androidx.test AARs are kept here, but only their classes are used (see the check
            // further down).
            if (name.startsWith("androidx.") && !name.startsWith("androidx.test")) {
                continue;
            }
            if (name.startsWith("com.google.android.gms.") || name.startsWith("com.google.firebase.")) {
                File out = new File(jetified, name);
                // An output left by an earlier run is reused, yet it is still added to aars, so
                // the loop below always reads the rewritten archive, never the original.
                if (!out.exists()) {
                    toJetify.add(new FileMapping(aar, out));
                }
                aars.add(out);
            } else {
                aars.add(aar);
            }
        }
        // All pending mappings are transformed in one call.
        if (!toJetify.isEmpty()) {
            jetified.mkdirs();
            Processor processor = Processor.Companion.createProcessor3(
                    ConfigParser.INSTANCE.loadDefaultConfig(), true, false, true, false, false, null);
            processor.transform2(toJetify, true, false);
        }

        List<String> manifests = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (File aar : aars) {
            File dir = new File(exploded, aar.getName().replaceFirst("\\.aar$", ""));
            // An unpacked directory is reused, but the classes are copied into target/classes on
            // every run.
            if (!dir.exists()) {
                unzip(aar, dir);
            }
            File jar = new File(dir, "classes.jar");
            if (jar.exists()) {
                unzip(jar, classes);
            }
            File[] libs = new File(dir, "libs").listFiles();
            if (libs != null) {
                for (File lib : libs) {
                    unzip(lib, classes);
                }
            }
            // This check comes after class extraction, so test libraries add classes but no
            // manifest, resources or R package.
            if (aar.getName().startsWith("androidx.test")) {
                continue; // test libraries: classes only
            }
            File manifest = new File(dir, "AndroidManifest.xml");
            if (manifest.exists()) {
                manifests.add(manifest.getPath());
                File rTxt = new File(dir, "R.txt");
                // Only libraries with a non-empty R.txt get an R class; their packages are joined
                // with ':' for --extra-packages, e.g. "a.b" and "c.d" give "a.b:c.d".
                if (rTxt.exists() && rTxt.length() > 0) {
                    packages.add(packageOf(manifest));
                }
            }
            File res = new File(dir, "res");
            String[] resContent = res.list();
            // A missing res directory gives null and an empty one gives a zero-length list; both
            // are skipped so aapt gets no empty -S.
            if (resContent != null && resContent.length > 0) {
                resDirs.add(res.getPath());
            }
        }

        File merged = new File(target, "AndroidManifest.xml");
        // The placeholder fills ${applicationId} in the manifests; any non-zero result aborts the
        // build.
        int result = new Merger().process(new String[]{
                "--main", new File(base, "src/main/AndroidManifest.xml").getPath(),
                "--libs", String.join(File.pathSeparator, manifests),
                "--placeholder", "applicationId=" + pkg,
                "--out", merged.getPath()});
        if (result != 0) {
            throw new IllegalStateException("manifest merger failed: " + result);
        }

        File rDir = new File(target, "generated-sources/r");
        rDir.mkdirs();
        File apk = new File(target, "resources.ap_");
        File assets = new File(base, "src/main/assets");
        // The app's own res comes first, so aapt lets its resources take precedence over the
        // libraries', and --auto-add-overlay accepts resources that only later directories define.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.getPath(), "-S", new File(base, "src/main/res").getPath()));
        for (String res : resDirs) {
            aapt.add("-S");
            aapt.add(res);
        }
        if (assets.exists()) {
            aapt.add("-A");
            aapt.add(assets.getPath());
        }
        aapt.addAll(Arrays.asList("-I", args[3], "-J", rDir.getPath(), "-F", apk.getPath(),
                "--extra-packages", String.join(":", packages)));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // inheritIO sends aapt's messages to the build console; waitFor blocks until it exits.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Properties config = new Properties();
        config.setProperty("android_resource_apk", apk.getAbsolutePath());
        config.setProperty("android_merged_manifest", merged.getAbsolutePath());
        config.setProperty("android_merged_assets", assets.getAbsolutePath());
        config.setProperty("android_custom_package", pkg);
        // Written under test-classes so the file is on the test class path at
        // com/android/tools/test_config.properties, where Robolectric looks; the assets path is
        // recorded even if that directory does not exist.
        File configFile = new File(target, "test-classes/com/android/tools/test_config.properties");
        configFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(configFile)) {
            config.store(out, null);
        }
    }

    private static String packageOf(File manifest) throws IOException {
        // Takes the first package="..." attribute in the file.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest.toPath()), "UTF-8"));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }

    private static void unzip(File zip, File to) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
                // Entry names resolve relative to the destination, and existing files are
                // replaced.
                File out = new File(to, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created because an archive need not list its directories as entries.
                out.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
