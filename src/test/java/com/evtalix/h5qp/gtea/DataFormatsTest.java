/*
 * Checks the program's data-format helpers on their own. A TDF table is loaded from a string or a
 * file and read back through its typed getters, and several values are written with GTP into one
 * ByteArray and read back in the same order. Str2Key.Make is compared with a rewrite of its hash
 * rule, and AES.decrypt is checked against text sealed here with the JCE. The tests share only the
 * temporary folder, and each builds its own objects, so they can run in any order.
 */
package com.evtalix.h5qp.gtea;

import static org.junit.Assert.*;

import com.evtalix.h5qp.gtea.tools.TDF;
import com.evtalix.h5qp.gtea.utils.AES;
import com.evtalix.h5qp.gtea.utils.ByteArray;
import com.evtalix.h5qp.gtea.utils.GTP;
import com.evtalix.h5qp.gtea.utils.Str2Key;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** TDF tables, GTP over ByteArray, Str2Key.Make and AES.decrypt. */
@RunWith(RobolectricTestRunner.class)
public class DataFormatsTest {
    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the files written
     * in the byte-order-mark test never outlive it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first line is the version, the second holds one type letter per column and the third
     * holds the field names. The letters s, d, f and v match the string, int, double and array
     * getters used below. Only the a.js and b.js records should load: hidden.js sits inside a
     * block comment that closes at the start of the b.js line, and short.js has two values for
     * four columns.
     */
    private static final String TABLE = "TDF1.0\n"
            + "s, d, f, v\n"
            + "path, size, rate, list\n"
            + "// a comment line\n"
            + "-- another one\n"
            + "\"a.js\", 12, 1.5, [1, \"x\", [2.5]]\n"
            + "/* a block comment\n"
            + "\"hidden.js\", 1, 1.0, []\n"
            + "*/\"b.js\", 7, 0.5, []\n"
            + "\"short.js\", 3\n";

    @Test
    public void tdfReadsTypedRecordsAndSkipsCommentsAndBadRecords() {
        TDF tdf = new TDF();
        assertTrue(tdf.LoadFromStr(TABLE, "t.tdf"));
        assertEquals(2, tdf.GetRecordCount());
        assertEquals("a.js", tdf.GetStr(0, "path"));
        assertEquals(12, tdf.GetInt(0, "size"));
        assertEquals(1.5, tdf.GetDouble(0, "rate"), 0);
        Vector<Object> list = tdf.GetArray(0, "list");
        // Nested brackets become nested Vectors, with whole numbers as Integer and decimals as
        // Double. List.equals compares the boxed elements, so any other number type would fail
        // here.
        assertEquals(Arrays.asList(1, "x", new Vector<>(Arrays.asList(2.5))), list);
        assertEquals("b.js", tdf.GetStr(1, "path"));
        // FindStrKey is expected to find the first column without regard to case and return the
        // record index, here 1 for b.js.
        assertEquals(1, tdf.FindStrKey("B.JS"));

        // typed getters fall back to their defaults: wrong type, unknown field, line out of range
        assertEquals("", tdf.GetStr(0, "size"));
        assertEquals(0, tdf.GetInt(0, "path"));
        // The third argument replaces the built-in default, here for a field name that no column
        // has.
        assertEquals(-1, tdf.GetInt(0, "nothing", -1));
        assertEquals("none", tdf.GetStr(5, "path", "none"));
        assertTrue(tdf.GetArray(0, "path").isEmpty());

        // Each table must be refused: the first has an unknown version line, the second an unknown
        // type letter x, and the third two type letters against one field name.
        assertFalse(new TDF().LoadFromStr("TDF2.0\ns\npath\n\"a\"\n", "bad"));
        assertFalse(new TDF().LoadFromStr("TDF1.0\ns,x\npath,size\n", "bad"));
        assertFalse(new TDF().LoadFromStr("TDF1.0\ns,d\npath\n", "bad"));
    }

    @Test
    public void tdfFilesWithAByteOrderMarkDecodeByIt() throws Exception {
        File utf8 = tmp.newFile("utf8.tdf");
        // The same text goes out once as UTF-8 and once as UTF-16LE, each led by U+FEFF. In
        // UTF-16LE every ASCII character is followed by a zero byte, so only the mark tells the
        // loader how to decode the header.
        Files.write(utf8.toPath(), ("\uFEFFTDF1.0\ns\nname\n\"飞机\"\n").getBytes(StandardCharsets.UTF_8));
        File utf16 = tmp.newFile("utf16.tdf");
        Files.write(utf16.toPath(), ("\uFEFFTDF1.0\ns\nname\n\"飞机\"\n").getBytes(StandardCharsets.UTF_16LE));
        for (File f : new File[] {utf8, utf16}) {
            TDF tdf = new TDF();
            assertTrue(f.getName(), tdf.LoadFile(f.getPath()));
            assertEquals("飞机", tdf.GetStr(0, "name"));
        }
        // A file that does not exist is expected to give false rather than throw.
        assertFalse(new TDF().LoadFile(new File(tmp.getRoot(), "missing.tdf").getPath()));
    }

    @Test
    public void gtpRoundTripsEveryValueType() {
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("n", 7);
        inner.put("list", new ArrayList<Object>(Arrays.asList("é飞", 2L)));
        ArrayList<Object> values = new ArrayList<Object>(Arrays.asList(
                true, false, (byte) -3, -123456, 1L << 40, 3.25, "café 飞机", new Date(1700000000123L), inner));
        ByteArray out = new ByteArray();
        assertTrue(GTP.encode(values, out));
        assertTrue(GTP.encode(new byte[] {1, 2, 3}, out));
        assertTrue(GTP.encode("tail", out));
        assertFalse(GTP.encode(new Object(), out));

        // Reading starts from a new ByteArray over the written bytes, so decode begins at the
        // first value.
        ByteArray in = new ByteArray(out.cloneRawData());
        assertEquals(values, GTP.decode(in));
        // A byte[] is expected to decode as a ByteArray, not as a byte[].
        assertArrayEquals(new byte[] {1, 2, 3}, ((ByteArray) GTP.decode(in)).cloneRawData());
        assertEquals("tail", GTP.decode(in));
        assertEquals(0, in.bytesAvailable());
    }

    @Test
    public void gtpKeepsAListWithNullsAndAnyMapAligned() {
        TreeMap<String, Object> sorted = new TreeMap<>();
        sorted.put("k", 1);
        ByteArray out = new ByteArray();
        // The list keeps its length of four. The null and the unencodable Object both come back as
        // null, and the 3 stays in fourth place. Decoding "tail" last shows the stream stays
        // aligned after the list and after a TreeMap, which decodes to a map equal to it.
        assertTrue(GTP.encode(new ArrayList<Object>(Arrays.asList("a", null, new Object(), 3)), out));
        assertTrue(GTP.encode(sorted, out));
        assertTrue(GTP.encode("tail", out));

        ByteArray in = new ByteArray(out.cloneRawData());
        assertEquals(Arrays.asList("a", null, null, 3), GTP.decode(in));
        assertEquals(sorted, GTP.decode(in));
        assertEquals("tail", GTP.decode(in));
    }

    @Test
    public void str2KeyHashesUtf8Bytes() {
        // The hash rule alone would give the seed 0xAAAAAAAA cast to int for an empty string, not
        // 0, so Make treats empty and null input as a separate case.
        assertEquals(0, Str2Key.Make(""));
        assertEquals(0, Str2Key.Make(null));
        // The three inputs are one ASCII byte, a path, and Chinese characters of three UTF-8 bytes
        // each, so hashing chars instead of UTF-8 bytes would fail.
        for (String s : new String[] {"a", "game1/index.html", "飞机"}) {
            assertEquals(s, expectedKey(s), Str2Key.Make(s));
        }
    }

    /** The key's rule written out again over the string's UTF-8 bytes. */
    private static int expectedKey(String s) {
        // Worked for "a" (byte 0x61, index 0, the even rule): 0xAAAAAAAA << 7 masked is
        // 0x55555500, XOR 0x61 gives 0x55555561, and XOR with v >> 3 (0x15555555) gives
        // 0x40000034. XOR with v then leaves 0xEAAAAA9E.
        long v = 0xAAAAAAAAL;
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // The byte is sign-extended, so UTF-8 bytes of 0x80 and above are negative and the XOR
            // sets the high bits of v. The ~ on odd steps does the same. The shifts read v before
            // masking, so those high bits still reach later steps.
            long b = bytes[i];
            if (i % 2 == 1) v ^= ~(((v << 11) & 0xFFFFFFFFL) + (((v >> 5) & 0xFFFFFFFFL) ^ b));
            else v ^= (((v << 7) & 0xFFFFFFFFL) ^ b) ^ ((v >> 3) & 0xFFFFFFFFL);
        }
        // The cast keeps only the low 32 bits of v.
        return (int) v;
    }

    @Test
    public void aesDecryptsWithAKeyPaddedTo32Bytes() throws Exception {
        // Android has PKCS7Padding built in; the plain JVM gets it from BouncyCastle.
        Security.addProvider(new BouncyCastleProvider());
        // The key is the six UTF-8 bytes of "secret" followed by 26 zero bytes, giving a 32-byte
        // AES-256 key. AES.decrypt is expected to pad a string key the same way.
        byte[] key = Arrays.copyOf("secret".getBytes(StandardCharsets.UTF_8), 32);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // The result is the ciphertext in Base64, the form AES.decrypt takes.
        String sealed = Base64.getEncoder().encodeToString(cipher.doFinal("config 配置".getBytes(StandardCharsets.UTF_8)));

        assertEquals("config 配置", AES.decrypt("secret", sealed));
        // A different key is expected to give null rather than throw.
        assertNull(AES.decrypt("other", sealed));
    }
}
