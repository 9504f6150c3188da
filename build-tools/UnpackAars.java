/*
 * Builds one flat folder of class files from Android library archives. The first argument is the
 * destination, created if missing, and each later argument is a folder whose direct .aar entries
 * are opened. Each matching inner jar is read whole into memory and extracted over the
 * destination, so a later entry of the same name overwrites an earlier one.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Unzips classes.jar and libs/*.jar of every *.aar under the given folders into DEST. Usage: java UnpackAars.java DEST DIR... */
public class UnpackAars {
    public static void main(String[] args) throws IOException {
        // Absolute and normalized so the containment check in unjar compares like with like.
        Path dest = Paths.get(args[0]).toAbsolutePath().normalize();
        Files.createDirectories(dest);
        for (int i = 1; i < args.length; i++) {
            Path dir = Paths.get(args[i]);
            if (!Files.isDirectory(dir)) continue;
            try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
                for (Path aar : aars) {
                    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                            String n = e.getName();
                            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) unjar(zip.readAllBytes(), dest);
                        }
                    }
                }
            }
        }
    }

    static void unjar(byte[] jar, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // Rejects entries such as "../x" that resolve outside the destination, and the
                // exception ends the whole run.
                if (!out.startsWith(dest)) throw new IOException("entry escapes destination: " + e.getName());
                Files.createDirectories(out.getParent());
                Files.write(out, zip.readAllBytes());
            }
        }
    }
}
