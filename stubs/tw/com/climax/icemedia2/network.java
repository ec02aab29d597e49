// Stand-in for the climax P2P camera SDK class tw.com.climax.icemedia2.network (native, pjsip/ICE):
// with no native library behind it there are no globals to set up and no threads to register.
package tw.com.climax.icemedia2;

public class network {
    private network() {
    }

    public static void p2p_init_globals() {
    }

    public static void check_pj_thread(String name) {
    }
}
