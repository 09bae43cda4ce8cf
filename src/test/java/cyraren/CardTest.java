package cyraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.PlainCard;
import standin.usb.UsbReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class CardTest {

    @Test
    public void cardReadsTheReaderAndExchangesApdus() {
        Application app = RuntimeEnvironment.getApplication();
        UsbReaderStandIn reader = UsbReaderStandIn.plugIn(app);
        Card card = new Card((UsbManager) app.getSystemService(Context.USB_SERVICE), reader.device());
        assertEquals(0, card.open());
        assertEquals("galriNex 301MP", card.getReaderName());
        assertEquals(UsbReaderStandIn.MANUFACTURER, card.getManufacturerName());
        assertEquals(2, card.getcardStatus()); // no card
        assertEquals(612, card.PowerOn());

        reader.insertCard();
        assertEquals(1, card.getcardStatus()); // present, not powered
        assertEquals(0, card.PowerOn());
        assertArrayEquals(PlainCard.ATR, card.getAtr());
        assertEquals(1, card.getProtocol());
        assertEquals(254, card.getIfsc());
        assertEquals("galriNex", new String(Arrays.copyOf(card.getHistory(), 8)));
        assertEquals(0, card.getcardStatus());

        byte[] out = new byte[258];
        int[] outLen = new int[1];
        byte[] challenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        assertEquals(0, card.transApdu(challenge.length, challenge, outLen, out));
        assertEquals(10, outLen[0]);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(out, 8, 10));

        assertEquals(0, card.PowerOff());
        assertEquals(1, card.getcardStatus());
        assertEquals(0, card.close());
        assertEquals(-1, card.close());
    }
}
