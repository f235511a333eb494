package fm.last.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
