// Paso de build que hace lo que Gradle haría para Android: abre los AAR, pone sus clases en el
// class path, enlaza los recursos con aapt (R de la app y de cada librería), genera BuildConfig y
// deja test_config.properties para Robolectric.
// Uso: java herramientas/PrepararAndroid.java <target> <api.base> <faro.base>

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class PrepararAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] a) throws Exception {
        Path target = Paths.get(a[0]).toAbsolutePath();
        Path raiz = target.getParent();
        Path clases = target.resolve("classes"), clasesTest = target.resolve("test-classes");
        Path aars = target.resolve("aar"), gen = target.resolve("generated-android");
        Files.createDirectories(clases);
        Files.createDirectories(clasesTest);
        List<String> main = lista(target.resolve("aar-main.txt"));
        List<String> todas = lista(target.resolve("aar-test.txt"));

        List<String> res = new ArrayList<>(), paquetes = new ArrayList<>();
        for (String aar : todas) {
            String nombre = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aars.resolve(nombre);
            descomprimir(Paths.get(aar), dir, null);
            Path destino = main.contains(aar) ? clases : clasesTest;
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path j : jars) descomprimir(j, destino, "META-INF/");
            Path r = dir.resolve("res");
            if (main.contains(aar) && Files.isDirectory(r) && Files.exists(dir.resolve("R.txt"))
                    && Files.size(dir.resolve("R.txt")) > 0) {
                arreglarRecursos(r);
                res.add(r.toString());
                paquetes.add(paquete(dir.resolve("AndroidManifest.xml")));
            }
        }

        Path rDir = gen.resolve("r");
        borrar(rDir);
        Files.createDirectories(rDir);
        // El framework-res de Debian (API 29) no conoce el tipo de servicio "microphone" (API 30).
        Path manifiesto = gen.resolve("AndroidManifest.xml");
        Files.createDirectories(gen);
        Files.writeString(manifiesto, Files.readString(raiz.resolve("src/main/AndroidManifest.xml"))
                .replace("microphone|", ""));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifiesto.toString(), "-I", FRAMEWORK,
                "-S", raiz.resolve("src/main/res").toString()));
        for (String r : res) { cmd.add("-S"); cmd.add(r); }
        Path assets = raiz.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        if (!paquetes.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", paquetes)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt falló");

        Path bc = gen.resolve("bc/org/pelsavan/client/BuildConfig.java");
        Files.createDirectories(bc.getParent());
        Files.writeString(bc, "package org.pelsavan.client;\n\npublic final class BuildConfig {\n"
                + "    public static final String API_BASE = \"" + a[1] + "\";\n"
                + "    public static final String FARO_BASE = \"" + a[2] + "\";\n}\n");
        List<String> fuentes;
        try (Stream<Path> s = Files.walk(gen)) {
            fuentes = s.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
        }
        List<String> args = new ArrayList<>(List.of("-nowarn", "-d", clases.toString()));
        args.addAll(fuentes);
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IllegalStateException("no compiló R/BuildConfig");

        Path config = clasesTest.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + raiz.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=org.pelsavan.client\n");
    }

    static List<String> lista(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        String t = Files.readString(f).trim();
        return t.isEmpty() ? List.of() : Arrays.asList(t.split(File.pathSeparator));
    }

    static void descomprimir(Path zip, Path dir, String saltar) throws IOException {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (saltar != null && e.getName().startsWith(saltar)) continue;
                Path f = dir.resolve(e.getName()).normalize();
                if (!f.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt 1 no entiende `<id name=.../>` en values ni el atributo android:lStar (API 31). */
    static void arreglarRecursos(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String t = Files.readString(f), n = t;
                if (f.getParent().getFileName().toString().startsWith("values"))
                    n = n.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                         .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                n = n.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                if (!n.equals(t)) Files.writeString(f, n);
            }
        }
    }

    static String paquete(Path manifiesto) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"")
                .matcher(Files.readString(manifiesto));
        if (!m.find()) throw new IllegalStateException("sin package: " + manifiesto);
        return m.group(1);
    }

    static void borrar(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
