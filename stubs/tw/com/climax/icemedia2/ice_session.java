// Stand-in for the climax P2P camera SDK's ICE video session (native): no camera is reachable,
// so no frame ever arrives: Read waits briefly as the native read does, then returns 0 bytes.
package tw.com.climax.icemedia2;

public class ice_session {
    public ice_session() {
    }

    public long Read(byte[] buf, long[] timestamp, int[] nalType, int[] incomplete) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }
}
