/*
 * Checks that the one shared MD5 instance gives 32-character lower-case hex digests, padded with
 * leading zeroes. It also checks that four threads, each hashing its own text 20,000 times through
 * that instance, always get the digest computed beforehand.
 */
package fm.last.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MD5Test {

    @Test
    public void hashIsTheLowerCaseHexDigest() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5.getInstance().hash(""));
        assertEquals("5d41402abc4b2a76b9719d911017c592", MD5.getInstance().hash("hello"));
    }

    @Test
    public void leadingZeroesArePaddedToThirtyTwoCharacters() {
        assertEquals("0000000018e6137ac2caab16074784a6", MD5.getInstance().hash("jk8ssl"));
    }

    @Test
    public void threadsSharingTheInstanceEachGetTheirOwnHash() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // The expected digest is taken on the test thread before the pool starts, so any
            // mismatch inside a task means hashes from different threads mixed inside the shared
            // instance.
            final String text = "listener" + t, expected = MD5.getInstance().hash(text);
            results.add(pool.submit(() -> {
                for (int i = 0; i < 20000; i++)
                    if (!expected.equals(MD5.getInstance().hash(text)))
                        return false;
                return true;
            }));
        }
        // get() rethrows an exception from a task, so a crash fails the test just as a false
        // result does.
        for (Future<Boolean> r : results)
            assertTrue(r.get());
        pool.shutdown();
    }
}
