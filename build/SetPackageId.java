import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step: gives the package of a resource APK that aapt built with --shared-lib the fixed id
 * where the platform loads it (0x02), so that resource names resolve from ids as well as ids from
 * names. References inside the package stay dynamic and follow it.
 * Usage: java SetPackageId.java resources.ap_ 2
 */
public class SetPackageId {
    private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        int packageId = Integer.decode(args[1]);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(apk))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        ByteBuffer table = ByteBuffer.wrap(entries.get("resources.arsc")).order(ByteOrder.LITTLE_ENDIAN);
        // ResTable_header, then chunks: {uint16 type, uint16 headerSize, uint32 size}; a package
        // chunk's id follows its chunk header.
        for (int offset = table.getShort(2); offset < table.limit(); offset += table.getInt(offset + 4)) {
            if (table.getShort(offset) == RES_TABLE_PACKAGE_TYPE) {
                table.putInt(offset + 8, packageId);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        Files.write(apk, bytes.toByteArray());
    }
}
