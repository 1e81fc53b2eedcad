/*
 * A Command built from bytes must survive being printed and read back from its line, with 0xfe and
 * 0xff covering byte values above 127. A blank line must parse to null.
 */
package dmp.smarthome.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CommandTest {

    @Test
    public void bytesTravelAsBase64AndReadBackFromTheLine() {
        byte[] bytes = {0, 1, (byte) 0xfe, (byte) 0xff, 42};
        Command read = Command.buildForLine(Command.build("accessrequest", bytes).toString());

        assertEquals("accessrequest", read.getCommandString());
        assertArrayEquals(bytes, read.getArgumentsDecoded());
        assertNull(Command.buildForLine("  "));
    }
}
