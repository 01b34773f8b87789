/*
 * Stand-in for the phone's microphone in a room (a device): a Robolectric shadow of AudioRecord,
 * registered in robolectric.properties in place of Robolectric's own. Each recording started hears
 * the room's sound that a test sets (16-bit samples as the microphone gives them) once, then silence.
 * Its minimum buffer is whole frames, as a device's is (Robolectric's is half a frame short for
 * 44.1 kHz stereo, a size that AudioRecord refuses).
 */
package fake;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(AudioRecord.class)
public class RoomMicrophone {
    /** What the microphone hears in the room; empty: silence. */
    public static volatile byte[] room = new byte[0];
    private ByteBuffer heard = ByteBuffer.allocate(0);

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 4 * 2 * channelCount;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        heard = ByteBuffer.wrap(room);
        return 0;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) throws InterruptedException {
        if (!heard.hasRemaining()) {
            Thread.sleep(5);
            return 0;
        }
        int n = Math.min(size, heard.remaining());
        heard.get(data, offset, n);
        return n;
    }
}
